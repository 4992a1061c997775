/*
 * Binds a Playlist to RecyclerView rows, reading the items, the count and the current index
 * straight from the playlist at every bind, so changes show after a notify call. Each ViewHolder
 * passes taps and context menu requests, by adapter position, to the two listeners given at
 * construction. The static addCacheMenuItems is the helper those listeners use to fill a row's
 * menu. It reads the item's cache entry and checks whether the AudioService is playing this
 * playlist at that row.
 */
package com.lannerel.trippiered;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * RecyclerView adapter for the track lists of both screens. Each row shows the track title and
 * an indicator on the playlist's current track. A tap is reported to the AudioItemClickListener;
 * a long press opens the row's context menu, filled by the ContextMenuListener (the cache entries
 * through addCacheMenuItems), and the selection then reaches the activity's onContextItemSelected.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder>
{
    /**
     * index is the adapter position, which is also the index into the playlist.
     */
    public interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    public interface AudioItemClickListener
    {
        void onAudioItemClick(int index);
    }

    private final LayoutInflater inflater;
    private final ContextMenuListener contextMenuListener;
    private final AudioItemClickListener itemClickListener;
    /**
     * Inflated for every row; the layout must contain views with ids row_title and row_indicator,
     * which ViewHolder looks up.
     */
    private final int rowLayoutRes;
    private Playlist playlist;

    public AudioListAdapter(Context context, ContextMenuListener contextMenuListener,
                            AudioItemClickListener itemClickListener, Playlist playlist,
                            int rowLayoutRes)
    {
        this.inflater = LayoutInflater.from(context);
        this.contextMenuListener = contextMenuListener;
        this.itemClickListener = itemClickListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * The playlist is kept by reference, so the indicator follows its cursor on every redraw.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds every row, since the new list may differ in size and in its
        // current track.
        notifyDataSetChanged();
    }

    /**
     * @return the AudioItem at position, or null without a playlist or for an invalid position
     */
    public Object getItem(int position)
    {
        // The result is typed Object, so callers cast it to AudioItem.
        return playlist != null ? playlist.get(position) : null;
    }

    /**
     * Adds a row's download, playback and delete entries (groups 11 to 19), each only where its
     * handler in the screens' onContextItemSelected acts on this row. The cache state is known only
     * while the cache service is bound; without it an item counts as not downloaded.
     */
    static void addCacheMenuItems(ContextMenu menu, int index, AudioItem item, Playlist playlist,
                                  AudioService audioService, AudioCacheService cacheService)
    {
        // Starting from CacheItem.empty lets the checks below run when the service is unbound or
        // has no entry; getCacheItem is only asked for a uri that hasCacheEntry knows.
        CacheItem cacheItem = CacheItem.empty();
        if (cacheService != null && cacheService.hasCacheEntry(item.uri)) {
            cacheItem = cacheService.getCacheItem(item.uri);
        }
        // QUEUED and DOWNLOADING both count as in progress, which offers stop instead of download.
        boolean downloading = cacheItem.state == CacheItem.CacheState.QUEUED ||
                cacheItem.state == CacheItem.CacheState.DOWNLOADING;

        // Example: a REMOTE item with no cache entry gets download-and-play, download and stream;
        // once its entry is downloaded it gets play and delete instead.
        if (item.isDownloadable() && !item.type.isLiveStream() && !cacheItem.downloaded &&
                !downloading)
        {
            // The group id names the action and the item id carries the row index, which lets
            // onContextItemSelected find the track.
            menu.add(Audio486603.CONTEXTMENU_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(Audio486603.CONTEXTMENU_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(Audio486603.CONTEXTMENU_STOP_DOWNLOAD, index, 0, R.string.audio_context_menu_stop_download);
        }
        // A downloaded entry takes precedence over streaming: play and delete replace stream, and
        // an ASSET item with no entry gets none of these.
        if (cacheItem.downloaded) {
            menu.add(Audio486603.CONTEXTMENU_PLAY, index, 0, R.string.audio_context_menu_play);
            menu.add(Audio486603.CONTEXTMENU_DELETE, index, 0, R.string.audio_context_menu_delete);
        }
        else if (item.isRemote()) {
            menu.add(Audio486603.CONTEXTMENU_STREAM, index, 0, R.string.audio_context_menu_stream);
        }
        // Pause, stop and rewind show only while the service is bound, holds this same playlist
        // and has its cursor on this row.
        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrent(index))
        {
            menu.add(Audio486603.CONTEXTMENU_DOWNLOADED_PAUSE, index, 0, R.string.audio_context_menu_pause);
            menu.add(Audio486603.CONTEXTMENU_DOWNLOADED_STOP, index, 0, R.string.audio_context_menu_stop);
            menu.add(Audio486603.CONTEXTMENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
        }
    }

    @Override
    public int getItemCount()
    {
        // With no playlist the list is empty rather than an error.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // Rows exist only for the playlist's items (getItemCount), so item is never null.
        AudioItem item = playlist.get(position);
        // Items without a title show their uri instead.
        holder.titleView.setText((item.title != null && item.title.length() > 0) ? item.title : item.uri);
        // GONE rather than INVISIBLE, so rows that are not current give up the indicator's space.
        holder.indicatorView.setVisibility(playlist.isCurrent(position) ? View.VISIBLE : View.GONE);
    }

    /**
     * One row. The position is read when the event happens, so rows recycled to another
     * position report the right track.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView titleView;
        final ImageView indicatorView;

        ViewHolder(View itemView)
        {
            super(itemView);
            titleView = itemView.findViewById(R.id.row_title);
            indicatorView = itemView.findViewById(R.id.row_indicator);
            itemView.setOnClickListener(this);
            // Setting a context menu listener also makes the row long-clickable, so a long press
            // opens the menu without registerForContextMenu.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // getAdapterPosition is NO_POSITION while a row is being removed or before the next
            // layout after a data change; such taps are dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                itemClickListener.onAudioItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo)
        {
            // Without a position the listener is not called, so no entries are added for that row.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                contextMenuListener.onCreateItemContextMenu(menu, position);
            }
        }
    }
}
