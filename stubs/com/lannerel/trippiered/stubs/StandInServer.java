/*
 * Answers each request by its path alone, building the feed and WAV bodies afresh on every call,
 * with the feed's enclosure links pointing back at this server's own port.
 */
package com.lannerel.trippiered.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the remote hosts that the sample tracks name (a podcast feed, audio files and a
 * SHOUTcast radio with its status page), which can't be had here. It serves them on this machine
 * (http://localhost:8765 by default): /podcast/feed.xml, /audio/NAME.wav, /live and /7.html.
 * Any other path answers 404. Run it with {@link #main} or start it from a test.
 */
public final class StandInServer
{
    public static final int DEFAULT_PORT = 8765;

    /** The SHOUTcast v1 status line: current, status, peak, max, unique listeners, bitrate, song. */
    static final String STATUS_LINE = "3,1,10,100,2,128,Stand-in Song";

    private final HttpServer server;

    public StandInServer(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new StandInServer(port).start();
        System.out.println("Stand-in server on http://localhost:" + port);
    }

    public StandInServer start()
    {
        server.start();
        return this;
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String base = "http://localhost:" + server.getAddress().getPort();
        if (path.equals("/podcast/feed.xml")) {
            reply(exchange, "application/rss+xml", feed(base).getBytes(StandardCharsets.UTF_8));
        }
        else if (path.startsWith("/audio/") && path.endsWith(".wav")) {
            reply(exchange, "audio/x-wav", tone(1, 440));
        }
        else if (path.equals("/live")) {
            // The live stream here is a finite 30-second WAV sent with a known length, unlike a
            // real SHOUTcast stream, which keeps sending audio with no end.
            reply(exchange, "audio/x-wav", tone(30, 330));
        }
        else if (path.equals("/7.html")) {
            String page = "<html><body>" + STATUS_LINE + "</body></html>";
            reply(exchange, "text/html", page.getBytes(StandardCharsets.UTF_8));
        }
        else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String feed(String base)
    {
        StringBuilder rss = new StringBuilder(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                + "<title>Stand-in Podcast</title>");
        for (int episode = 1; episode <= 2; episode++) {
            rss.append("<item><title>Episode ").append(episode).append("</title>")
               .append("<description>Stand-in episode ").append(episode).append("</description>")
               .append("<enclosure url=\"").append(base).append("/audio/episode").append(episode)
               .append(".wav\" type=\"audio/x-wav\"/></item>");
        }
        return rss.append("</channel></rss>").toString();
    }

    /** A mono 8 kHz 16-bit PCM WAV file holding a sine tone. */
    static byte[] tone(int seconds, int frequency)
    {
        int rate = 8000;
        int samples = rate * seconds;
        int dataSize = samples * 2;
        byte[] wav = new byte[44 + dataSize];
        java.nio.ByteBuffer buffer =
                java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize)
              .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
              .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
              .putShort((short) 2).putShort((short) 16)
              .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        for (int i = 0; i < samples; i++) {
            buffer.putShort((short) (Math.sin(2 * Math.PI * frequency * i / rate) * 8000));
        }
        return wav;
    }
}
