package com.lannerel.trippiered;

/**
 * Track info fetch handlers: Shows the track info dialog with only the item's own
 * title and description.
 */
final class Audio486603$18 implements Runnable {
  final Audio486603 outer;
  final AudioItem item;

  Audio486603$18(Audio486603 audio, AudioItem audioitem) {
    outer = audio;
    item = audioitem;
  }

  /*
   * @see java.lang.Runnable#run()
   */
  @Override
  public final void run() {
    // Fills the same fields as the listener does for null track info. Here access$5100 runs before
    // the fields are set, not after.
    outer.removeDialog(3);
    Audio486603.access$4900(outer);
    Audio486603.access$5100(outer);
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Audio486603.access$4700(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
