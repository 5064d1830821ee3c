/*
 * Runs playlist loading, expansion and saving one request at a time on the service's worker
 * thread, and reports each outcome as a local broadcast. The static currentPlaylist carries data
 * between requests. LOAD fills it, EXPAND reads it and replaces it, and SAVE writes it out, so
 * EXPAND and SAVE need an earlier LOAD or a call to setCurrentPlaylist. Each status change is also
 * stored in shared preferences, so other components can poll progress through the static read
 * helpers. CANCEL is acted on in onStartCommand on the main thread, which marks the worker's
 * current loader or expander as cancelled.
 */
package com.caltavik.kalimosodo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 **/
public class Audio481662_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any single service instance and is shared with other code in the
     * package through the accessors below. A successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist = null;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio481662_PlaylistManager() {
        super("Audio481662_PlaylistManager");
    }

    /**
     * Holds the loader for the load in progress, or for the save in progress after savePlaylist
     * runs. It is volatile because onStartCommand and onDestroy read it on the main thread while
     * the worker thread writes it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Once set by a CANCEL intent, it stays true for the rest of this instance's life, so later
     * LOAD and EXPAND requests on the same instance skip their work.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last value written to shared preferences by setStatus. It starts as UNKNOWN
     * until the first request is handled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result and error broadcast goes through this manager, so only receivers inside the
        // app's own process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone during a save, because at that point it wraps the playlist
        // being written rather than a load that could be cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread instead of in the worker's queue, so it
            // takes effect while a long load or expansion is still running.
            if ("com.caltavik.kalimosodo.Audio481662.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The intent is still handed to super, so CANCEL is also queued and later reaches
        // onHandleIntent, which does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.caltavik.kalimosodo.Audio481662.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME");
                // When the extra is missing, files older than one day are rejected.
                // createLoadIntent passes 0 instead, which turns the age check off.
                final long maxage = intent.getLongExtra("com.caltavik.kalimosodo.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // If a cancel arrived before this request ran, the load is skipped, playlist
                    // stays null, and the check below reports CANCELLED_LOADING.
                    Playlist playlist = cancelled ? null : loadPlaylist(filename, maxage);
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            {
                                if (playlist != null) {
                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction("com.caltavik.kalimosodo.Audio481662.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // currentPlaylist is replaced before the broadcast goes out,
                                    // so a receiver calling getCurrentPlaylist sees the new
                                    // playlist. The status is left as FRESH, set by loadPlaylist.
                                    currentPlaylist = playlist;
                                    broadcastIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME", filename);
                                    broadcastIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                    broadcastManager.sendBroadcast(broadcastIntent);
                                }
                            }
                        }
                        else {
                            // The STATUS extra carries the reason loadPlaylist recorded, such as
                            // STALE or NOT_FOUND.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.caltavik.kalimosodo.Audio481662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else {

                if ("com.caltavik.kalimosodo.Audio481662.PlaylistManager.action.EXPAND".equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    Playlist playlist = null;
                    // This takes a snapshot of the static, so the expansion works from one source
                    // playlist even if another thread replaces currentPlaylist meanwhile.
                    final Playlist sourcePlaylist = currentPlaylist;
                    if (sourcePlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }
                    final String sourceId = sourcePlaylist.id;
                    // Callers must supply all four array resource IDs. A missing extra defaults to
                    // 0, which is not a valid resource ID.
                    final int filesId = intent.getIntExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILES_RES_ID", 0);
			        final int titlesId = intent.getIntExtra("com.caltavik.kalimosodo.PlaylistManager.extra.TITLES_RES_ID", 0);
			        final int descsId = intent.getIntExtra("com.caltavik.kalimosodo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			        final int typeId = intent.getIntExtra("com.caltavik.kalimosodo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME");
                    // The save runs only when SAVE_AFTER_EXPANDING is true and the filename is not
                    // the empty string. A null filename still passes this test, and savePlaylist
                    // then reports ERROR_SAVING.
                    boolean saveafter = !"".equals(filename);
                    if (intent.getBooleanExtra("com.caltavik.kalimosodo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) == false) {
                        saveafter = false;
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                        return;
                    }
                    else {
                        if (sourcePlaylist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // The expander takes the source's id and name, then copies its
                                // folder and its load, shuffle and repeat modes before the tracks
                                // from the four arrays are added and the new playlist is built.
                                expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
						        if (expander != null) {
                                    final String[] files = res.getStringArray(filesId);
                                    final String[] titles = res.getStringArray(titlesId);
							        final String[] descs = res.getStringArray(descsId);
							        final String[] types = res.getStringArray(typeId);
                                    expander.folder = sourcePlaylist.folder;
                                    expander.loadMode = sourcePlaylist.loadMode;
                                    expander.shuffleMode = sourcePlaylist.shuffleMode;
                                    expander.repeatMode = sourcePlaylist.repeatMode;
							        playlist = expander.addTracks(files, titles, descs, types).build();
						        }
                            }
                        }
                    }
                    // A cancel that reached the expander while it was building wins over any
                    // playlist it returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                    else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told about the new playlist before currentPlaylist
                            // is replaced and before the broadcast is sent.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.caltavik.kalimosodo.Audio481662.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
						        broadcastIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The status changes from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING, so a poller can see the save that follows the
                            // expansion.
                            if (saveafter) {
                                savePlaylist(playlist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sourceId);
                        }
                    }
                }
                else if ("com.caltavik.kalimosodo.Audio481662.PlaylistManager.action.SAVE".equals(action)) {
                    setStatus(PlaylistStatus.SAVING);
                    // If nothing has been loaded or set, this is null, and savePlaylist reports
                    // ERROR_SAVING.
                    final Playlist playlist = currentPlaylist;
                    final String filename = intent
                            .getStringExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME");

                    savePlaylist(playlist, filename);
                }
                else if ("com.caltavik.kalimosodo.Audio481662.PlaylistManager.action.CANCEL".equals(action)) {
                }
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxage) {
        Playlist playlist = null;
        // A fresh loader for each load, assigned to the field so a CANCEL can reach it while load
        // runs.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // The time is taken before the load, so the time spent reading the file does not count
            // toward the file's age.
            long thistime = System.currentTimeMillis();
            loader.load(this, filename);
            // If the load was cancelled, or failed without throwing, the method returns null and
            // leaves the status as LOADING.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = thistime - loader.timestamp;

                // A non-positive maximum age means the file is always accepted
                if (maxage > 0 && (age < 0 || age > maxage)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    // AudioService is notified here, before onHandleIntent sets currentPlaylist
                    // and broadcasts PLAYLIST_LOADED.
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Saves the given playlist to the named file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Each of these failures goes out as an ERROR broadcast. For a null playlist, the
        // broadcast carries the filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is written again here because this method is also reached from EXPAND, where the
        // status was EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        // The loader field now refers to the save, which makes onDestroy skip cancelling it while
        // the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // SAVED is recorded only after save returns without throwing. Any IOException leads to
            // ERROR_SAVING below.
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.caltavik.kalimosodo.Audio481662.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Set the status in this object and also in the shared preferences file.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences values = getSharedPreferences("com.caltavik.kalimosodo.Audio481662.PlaylistManager",
                Context.MODE_PRIVATE);
        if (values != null) {
            final SharedPreferences.Editor editor = values.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes the value synchronously, so a readStatus call made right after
                // setStatus returns already sees the new status.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences values = context.getSharedPreferences("com.caltavik.kalimosodo.Audio481662.PlaylistManager",
                Context.MODE_PRIVATE);
        if (values != null) {
            // Before the first setStatus there is no stored key, and the result stays UNKNOWN.
            if (values.contains("STATUS")) {
                String value = values.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // The stored text always comes from status.name() in setStatus, so valueOf maps it
                // back to the same constant.
                result = PlaylistStatus.valueOf(value);
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // These helpers read the persisted status rather than the field, so they work from any
        // component holding a context, not just the running service.
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent("com.caltavik.kalimosodo.Audio481662.PlaylistManager.action.LOAD", null, context, Audio481662_PlaylistManager.class);
        intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 makes loadPlaylist accept the file whatever its timestamp.
        intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastError(String filename, String sourceId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.caltavik.kalimosodo.Audio481662.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every caller sets the status just before calling this, so the STATUS extra names the
        // specific failure or cancellation.
        broadcastIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME", filename);
        }
        if (sourceId != null) {
            broadcastIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.PLAYLIST_ID", sourceId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Matches the action and broadcast names only. Extras use the shorter
     * "com.caltavik.kalimosodo.PlaylistManager." prefix.
     */
    public static String getActionPrefix() {
        return "com.caltavik.kalimosodo.Audio481662.PlaylistManager.";
    }

}
