/*
 * Binds each track of a Playlist to a row: its title, its description prefixed with the cache
 * state word, and a bold, activated look for the current track. The cache map is looked up again
 * for every bind and every menu, so rows show the state from the last bind. Row taps and long
 * presses go through the ViewHolder, which passes the adapter position on. For a long press, the
 * listener builds its own menu entries first and the adapter then adds the cache and player
 * entries whose conditions hold.
 */
package com.caltavik.kalimosodo;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist in a RecyclerView, one row of the screen's row layout per track: its title
 * (bold for the current track) and description, led by the download state the audio cache holds
 * for it. A tap reports the row's position; a long press opens the context menu that the listener
 * builds, to which the adapter adds the cache and player entries (groups 11 to 19) that apply.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    // Context-menu groups whose handlers are in the screens' onContextItemSelected.
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_NOW = 14;
    private static final int MENU_GROUP_SELECT = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * The cache map file name; SetRingtoneService passes the same name to getCacheMap.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, in which case getItemCount reports no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * notifyDataSetChanged rebinds every row, since nothing tracks which rows differ between the
     * two lists.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at the position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false lets RecyclerView attach the row itself while the parent still supplies
        // the layout params.
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        boolean current = playlist.isCurrentIndex(position);
        // The activated state lets the row layout's state lists mark the current track as well.
        holder.itemView.setActivated(current);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);

        String description = item.description != null ? item.description : "";
        String state = getDownloadState(item.uri);
        if (state != null) {
            // Example: a state word S with the description "Episode 4" shows "S - Episode 4"; with
            // an empty or null description only S shows.
            description = description.isEmpty() ? state : state + " - " + description;
        }
        holder.description.setText(description);
    }

    /** The cache's word for the track's download, or null when it has none. */
    private String getDownloadState(String uri) {
        // With no cache map, no state word is shown.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        if (cacheMap == null) {
            return null;
        }
        // Being cached takes precedence over any state the map reports.
        if (cacheMap.isCached(uri)) {
            return context.getString(R.string.status_downloaded);
        }
        switch (cacheMap.getState(uri)) {
        case DOWNLOADING:
            return context.getString(R.string.status_downloading);
        case QUEUED:
            return context.getString(R.string.status_queued);
        default:
            return null;
        }
    }

    /** Adds the entries of groups 11 to 19 whose handlers act on this track in its state. */
    private void addCacheAndPlayerItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        // Without a cache map the track counts as neither cached nor loading.
        boolean cached = cacheMap != null && cacheMap.isCached(item.uri);
        CacheItem.CacheState cacheState = cacheMap != null
                ? cacheMap.getState(item.uri) : CacheItem.CacheState.NONE;
        boolean loading = cacheState == CacheItem.CacheState.QUEUED
                || cacheState == CacheItem.CacheState.DOWNLOADING;
        // Player state counts only for the current track. Every other row gets null and is offered
        // no pause, stop or reset.
        AudioService.PlaybackState playerState = playlist.isCurrentIndex(position)
                ? playlist.playerState : null;
        boolean playing = playerState == AudioService.PlaybackState.Playing;
        boolean active = playing || playerState == AudioService.PlaybackState.Paused
                || playerState == AudioService.PlaybackState.Preparing;

        // The download entries appear only for downloadable, non-live tracks that are neither
        // cached nor already queued or downloading.
        if (item.isDownloadable() && !item.type.isLiveStream() && !cached && !loading) {
            menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
        }
        if (loading) {
            menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // Play now and select are always offered. Every entry uses the position as its item id, so
        // the handlers know which row was pressed.
        menu.add(MENU_GROUP_PLAY_NOW, position, 0, R.string.audio_context_menu_play_now);
        menu.add(MENU_GROUP_SELECT, position, 0, R.string.audio_context_menu_select);
        if (playing) {
            menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
        }
        if (active) {
            menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
        }
        if (active) {
            menu.add(MENU_GROUP_RESET_POSITION, position, 0, R.string.audio_context_menu_reset_position);
        }
        if (cached) {
            menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can return NO_POSITION (-1) while the adapter is updating, and
            // the listener receives that value unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The listener's entries are added first, so they come before the adapter's entries in
            // the menu.
            menuListener.onCreateItemContextMenu(menu, position);
            addCacheAndPlayerItems(menu, position);
        }
    }
}
