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
 * A service to load and expand (or save and later load) the playlist.
 */
public class Audio481438_PlaylistManager extends IntentService {

    /** Volatile status readable from other threads. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Sets the current playlist.
     *
     * @param playlist The playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the playlist outlives this service instance. Successful loads and expansions
        // also replace it.
        currentPlaylist = playlist;
    }

    /**
     * Returns the current playlist
     *
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Volatile flag for cancellation. */
    private volatile boolean cancelled;

    /** The action prefix for intents and broadcasts. */
    static private final String ACTION_PREFIX =
            "com.caltavik.kalimosodo.Audio481438.PlaylistManager.";

    /** The shared preferences name holding the status. */
    static private final String PREFS_NAME =
            "com.caltavik.kalimosodo.Audio481438.PlaylistManager";

    /** Intent action to have the playlist loaded from {@link #EXTRA_FILENAME}.<br/>
     * Broadcasts a local {@link #ACTION_PLAYLIST_LOADED} intent on success,
     * {@link #ACTION_PLAYLIST_NOT_LOADED} when no playlist was read, or
     * {@link #ACTION_ERROR} on error or cancellation. */
    static final String ACTION_LOAD_PLAYLIST =
            ACTION_PREFIX + "action.LOAD";

    /** Intent action to have the current playlist expanded from the string array resources
     * {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID} and
     * {@link #EXTRA_TRACK_TYPES_RES_ID}.<br/>
     * Broadcasts a local {@link #ACTION_PLAYLIST_EXPANDED} intent on success or
     * {@link #ACTION_ERROR} on error or cancellation. With {@link #EXTRA_SAVE_AFTER_EXPANDING}
     * the expanded playlist is saved to {@link #EXTRA_FILENAME}. */
    static final String ACTION_EXPAND_PLAYLIST =
            ACTION_PREFIX + "action.EXPAND";

    /** Intent action to have the current playlist saved to {@link #EXTRA_FILENAME}.<br/>
     * Broadcasts a local {@link #ACTION_PLAYLIST_SAVED} intent on success or
     * {@link #ACTION_ERROR} on failure. */
    static final String ACTION_SAVE_PLAYLIST =
            ACTION_PREFIX + "action.SAVE";

    /** Intent action to have the load or expand action cancelled. */
    static final String ACTION_CANCEL_PLAYLIST =
            ACTION_PREFIX + "action.CANCEL";

    /**
     * Local broadcast when loading finished without a playlist, with
     * {@link #EXTRA_STATUS} and {@link #EXTRA_FILENAME}. */
    static final String ACTION_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Local broadcast on successful playlist expansion with {@link #EXTRA_PLAYLIST_ID}.
     * The expanded playlist is the current playlist at this point. */
    static final String ACTION_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Local broadcast on cancellation or on a load, save or expansion error with {@link #EXTRA_STATUS},
     * and {@link #EXTRA_PLAYLIST_ID} and {@link #EXTRA_FILENAME} if set. */
    static final String ACTION_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    /** Local broadcast on a playlist loaded from file, with {@link #EXTRA_FILENAME} and
     * {@link #EXTRA_PLAYLIST_ID}. The loaded playlist is the current playlist at this point. */
    static final String ACTION_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /** Local broadcast on a playlist saved to file, with {@link #EXTRA_FILENAME}. */
    static final String ACTION_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /** Intent int extra: string array resource id of the track files used in
     * {@link #ACTION_EXPAND_PLAYLIST ACTION_EXPAND_PLAYLIST}. */
    static final String EXTRA_FILES_RES_ID =
            "com.caltavik.kalimosodo.PlaylistManager.extra.FILES_RES_ID";

    /** Intent int extra: string array resource id of the track titles used in
     * {@link #ACTION_EXPAND_PLAYLIST ACTION_EXPAND_PLAYLIST}. */
    static final String EXTRA_TITLES_RES_ID =
            "com.caltavik.kalimosodo.PlaylistManager.extra.TITLES_RES_ID";

    /** Intent int extra: string array resource id of the track descriptions used in
     * {@link #ACTION_EXPAND_PLAYLIST ACTION_EXPAND_PLAYLIST}. */
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.caltavik.kalimosodo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Intent int extra: string array resource id of the track types used in
     * {@link #ACTION_EXPAND_PLAYLIST ACTION_EXPAND_PLAYLIST}. */
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.caltavik.kalimosodo.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Intent file name extra to be designated to load from or save to.<br/>
     * Used with {@link #ACTION_LOAD_PLAYLIST ACTION_LOAD_PLAYLIST} and
     * {@link #ACTION_SAVE_PLAYLIST ACTION_SAVE_PLAYLIST}
     * and optionally in {@link #ACTION_EXPAND_PLAYLIST ACTION_EXPAND_PLAYLIST}
     * as a save after expand option. */
    static final String EXTRA_FILENAME =
            "com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME";

    /**
     * Intent extra long to set the max. age in milliseconds of the playlist file with
     * {@link #ACTION_LOAD_PLAYLIST ACTION_LOAD_PLAYLIST}.
     * <p>
     * If &lt;= 0 then the age is not checked.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.caltavik.kalimosodo.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Intent string extra with the {@link PlaylistStatus} name, set in
     * {@link #ACTION_PLAYLIST_NOT_LOADED ACTION_PLAYLIST_NOT_LOADED} and
     * {@link #ACTION_ERROR ACTION_ERROR} broadcasts.
     */
    static final String EXTRA_STATUS =
            "com.caltavik.kalimosodo.PlaylistManager.extra.STATUS";

    /**
     * Intent {@link Playlist#id id} string extra.
     */
    static final String EXTRA_PLAYLIST_ID =
            "com.caltavik.kalimosodo.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Intent optional extra boolean for {@link #ACTION_EXPAND_PLAYLIST}
     * specifying that expanded playlist must be saved after
     * the expansion. Uses {@link #EXTRA_FILENAME} to save to.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.caltavik.kalimosodo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** The last loaded or expanded playlist. */
    private static Playlist currentPlaylist;

    /** The current playlist loader. */
    private volatile Playlist.PlaylistLoader loader;

    /** The current playlist expander. */
    private volatile Playlist.PlaylistExpander expander;

    /** The local broadcastManager. */
    private LocalBroadcastManager broadcastManager;

    /**
     * Returns the action prefix
     * {@code ACTION_PREFIX}.
     *
     * @return      The prefix.
     */
    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Creates a playlist manager service.
     */
    public Audio481438_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio481438_PlaylistManager.class.getSimpleName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts only reach receivers in this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saver, so it is not cancelled here and the save
        // can complete.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. That lets a cancel
        // reach a load or expansion already running in onHandleIntent on the worker thread, which
        // is why these fields are volatile.
        if (intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                Playlist playlist;
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // A missing or empty file name ends with ERROR_LOADING and an ACTION_ERROR
                // broadcast. The file name extra is omitted from that broadcast when null.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                } else {
                    playlist = cancelled ? null : loadPlaylist(fileName, maxAgeMillisecs);
                }
                // Cancellation is checked after loading and takes precedence over a playlist that
                // was read, replacing the status set during the load.
                if (cancelled || loader != null && loader.isCancelled() ||
                        expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast, so receivers see
                        // the loaded playlist.
                        Audio481438_PlaylistManager.currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        // indicate success and provide playlist ID
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // The status extra carries what loadPlaylist left behind: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the loader reported failure or
                    // cancellation without throwing.
                    final Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // indicate failure and provide the status as enum name
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so a replacement during the expansion does not
                // change which playlist is expanded.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    final String oldPlaylistId = oldPlaylist.id;
                    // All four resource ids are required in practice. A missing extra yields 0,
                    // which is never a valid resource id, and getStringArray throws
                    // Resources.NotFoundException for it.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this check, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist expandedPlaylist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before expanding so
                            // onStartCommand and onDestroy can cancel it.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander playlistExpander = expander;
                                // carry the playlist properties over to the expanded playlist
                                playlistExpander.folder = oldPlaylist.folder;
                                playlistExpander.loadMode = oldPlaylist.loadMode;
                                playlistExpander.shuffleMode = oldPlaylist.shuffleMode;
                                playlistExpander.repeatMode = oldPlaylist.repeatMode;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).
                                    build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // A cancellation during expansion is reported even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio481438_PlaylistManager.currentPlaylist = expandedPlaylist;
                            // provide playlist ID
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            // The save runs after the EXPANDED broadcast, so receivers get that
                            // first and then a SAVED or ERROR broadcast. The final status is SAVED
                            // or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist oldPlaylist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing file name ends with ERROR_SAVING and an
                // ACTION_ERROR broadcast.
                savePlaylist(oldPlaylist, fileName);
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Loads the playlist from the given file and sets the status.
     * @param fileName The file name.
     * @param maxAgeMillisecs If positive, a playlist file older than this (milliseconds)
     *                        is not read and the status is set to {@link PlaylistStatus#STALE}.
     * @return If failed, returns null, otherwise the playlist.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before loading, so the load duration does not add to the file
                // age.
                long nowTime = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // check the age of the playlist file
                    long age = nowTime - loader.timestamp;
                    // A negative age (file time in the future) also counts as stale. Example: with
                    // the default 86400000 ms, a file modified 25 h ago has an age of 90000000 and
                    // is not read.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before the caller sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the IOException catch.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves a playlist.
     * @param playlist The playlist.
     * @param fileName The file to save to.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Reuses the loader field, replacing any earlier loader. onDestroy checks for SAVING so it
        // does not cancel this one.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, fileName);
            // indicate success to enable playlist load
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Stores status (also in shared preferences).
     * @param newStatus The status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // commit() writes synchronously, so getStatus in other components
        // sees the new value at once. The stored value persists, so it still reads LOADING,
        // EXPANDING or SAVING if the process died mid-operation.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Queries the status.
     * @param context The context with application preferences.
     * @return The status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus statusRetVal = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant, so stored names must match the enum.
                statusRetVal = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return statusRetVal;
    }

    /**
     * Tells whether expanding is currently running.
     * @param activityContext The application context.
     * @return  True if expanding is currently running.
     */
    static boolean isExpanding(ContextWrapper activityContext) {
        // These checks reflect the last stored status, not whether the service is actually
        // running.
        return getStatus(activityContext) == PlaylistStatus.EXPANDING;
    }

    /**
     * Tells whether loading or expanding is currently running.
     * @param activityContext The application context.
     * @return  True if loading or expanding is currently running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper activityContext) {
        PlaylistStatus statusHere = getStatus(activityContext);
        return statusHere == PlaylistStatus.LOADING ||
                statusHere == PlaylistStatus.EXPANDING;
    }

    /**
     * Tells whether saving or expanding is currently running.
     * @param activityContext The application context.
     * @return  True if saving or expanding is currently running.
     */
    static boolean isSavingOrExpanding(ContextWrapper activityContext) {
        PlaylistStatus statusHere = getStatus(activityContext);
        return statusHere == PlaylistStatus.SAVING ||
                statusHere == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates a playlist load service intent for the given file.
     * @param context The context.
     * @param fileName The file name.
     * @return The load intent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent loadIntent = new Intent(
                Audio481438_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context,
                Audio481438_PlaylistManager.class);
        loadIntent.putExtra(Audio481438_PlaylistManager.EXTRA_FILENAME, fileName);
        // 0 disables the age check
        long maxAgeMillisecs = 0;
        loadIntent.putExtra(Audio481438_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                maxAgeMillisecs);
        return loadIntent;
    }

    /**
     * Converts the {@link #status status} to a {@link #ACTION_ERROR ACTION_ERROR}
     * broadcast with {@link #EXTRA_STATUS status name}, and also the {@link #EXTRA_PLAYLIST_ID Playlist ID}
     * and the {@link #EXTRA_FILENAME file name} if provided.
     * @param fileName The file name.
     * @param id The playlist ID.
     */
    private void broadcastError(String fileName, String id) {
        // The status is read when the broadcast is built, so setStatus must be called before this.
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

}
