/*
 * Runs playlist jobs in a background IntentService and reports each result through in-process
 * broadcasts and a status saved in SharedPreferences. Callers send LOAD, EXPAND, SAVE or CANCEL
 * intents. onHandleIntent handles the first three one at a time on the worker thread.
 * onStartCommand catches CANCEL on the main thread, so it can flag the loader or expander that is
 * running. A successful load or expansion becomes the static current playlist. EXPAND and a bare
 * SAVE act on that playlist, so they depend on an earlier load or setCurrentPlaylist call.
 */
package com.caltavik.kalimosodo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio481440_PlaylistManager extends IntentService
{

    /**
     * The name given to super names the worker thread. The in-memory status starts as UNKNOWN, but
     * it is only written to preferences at the first setStatus call.
     */
    public Audio481440_PlaylistManager()
    {
        super("Audio481440_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE requests use. A successful load or
     * expansion also overwrites it.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here rather than in the constructor because the service needs a live context.
        // Every result broadcast goes through this manager, so receivers must register with it,
        // not with the system.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // An active loader is marked cancelled unless status is SAVING, which lets a save finish
        // writing. A pending or running expander is always cancelled.
        if(status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning()))
            storage.state = (Playlist.PlaylistLoader.LoadState.CANCELLED);
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // CANCEL is handled here because this method runs on the main thread as soon as the intent
        // arrives. onHandleIntent would only see it after the current job ends. The cancelled flag
        // is never reset, so any LOAD or EXPAND already queued on this instance ends as cancelled.
        if(intent != null && "com.caltavik.kalimosodo.Audio481440.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(storage != null)
                storage.state = (Playlist.PlaylistLoader.LoadState.CANCELLED);
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String action = intent.getAction();
        if("com.caltavik.kalimosodo.Audio481440.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME");
            // A null filename gives an error broadcast with STATUS but no FILENAME extra.
            if(filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Without the extra, the maximum age defaults to one day. createLoadIntent passes 0,
            // which turns off the age check. If cancellation came first, the load is skipped.
            Playlist playlist = cancelled ? null : loadPlaylist(filename, intent.getLongExtra("com.caltavik.kalimosodo.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS));
            // Cancellation is checked again after loading, because CANCEL can arrive on the main
            // thread while the load is running. It takes priority, so a playlist loaded in time is
            // discarded and does not become current.
            if(cancelled || storage != null && storage.isCancelled() || expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else
            if(playlist != null)
            {
                if(playlist != null)
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.caltavik.kalimosodo.Audio481440.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Storing the playlist here is what later EXPAND and SAVE requests act on.
                    currentPlaylist = playlist;
                    broadcast.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else
            {
                // The status set by loadPlaylist tells receivers why nothing loaded: STALE,
                // NOT_FOUND or ERROR_LOADING. If the loader reported failure without throwing, the
                // status is still LOADING.
                Intent broadcast = new Intent();
                broadcast.setAction("com.caltavik.kalimosodo.Audio481440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
            }
            return;
        }
        if("com.caltavik.kalimosodo.Audio481440.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Works on a snapshot of the current playlist taken now. The id is kept apart so error
            // broadcasts can name it.
            Playlist playlist = currentPlaylist;
            if(playlist != null)
            {
                Playlist expandedPlaylist = null;
                String playlistId = playlist.id;
                // Each resource id defaults to 0. The caller must supply all four, because
                // Resources.getStringArray throws Resources.NotFoundException for an id that does
                // not exist.
                int filesResId = intent.getIntExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.caltavik.kalimosodo.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.caltavik.kalimosodo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.caltavik.kalimosodo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding;
                // Saving happens only when the flag is set and the filename is not empty. A null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                if(!"".equals(filename) && intent.getBooleanExtra("com.caltavik.kalimosodo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                    saveAfterExpanding = true;
                else
                    saveAfterExpanding = false;
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else
                if(playlist != null)
                {
                    Resources resources = getResources();
                    if(resources != null)
                    {
                        // A new expander is made for each request and kept in the field so
                        // onStartCommand and onDestroy can cancel it. Folder, load, shuffle and
                        // repeat modes are copied so the expanded playlist keeps the source
                        // settings.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if(expander != null)
                        {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);
                            expander.folder = playlist.folder;
                            expander.loadMode = playlist.loadMode;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // As with loading, a cancel that arrives during expansion wins over any result
                // that was built.
                if(expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else
                if(expandedPlaylist != null)
                {
                    // EXPANDED is set before AudioService is notified. The expanded playlist then
                    // becomes current. If a save was asked for, it runs last, moving status on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if(expandedPlaylist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.caltavik.kalimosodo.Audio481440.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if(saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else
            {
                // With no current playlist there is nothing to expand, so the error carries
                // neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else
        {
            if("com.caltavik.kalimosodo.Audio481440.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves whatever playlist is current. savePlaylist turns a null playlist or
                // filename into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
                return;
            }
            if("com.caltavik.kalimosodo.Audio481440.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the loader was not cancelled, did not fail, and the saved
     * timestamp is fresh enough. For example, with a limit of 86,400,000 ms and a file saved two
     * hours ago, age is 7,200,000, so the result is FRESH. A file saved 30 hours ago gives
     * 108,000,000, so the result is STALE and null is returned. A negative age (timestamp in the
     * future) also counts as stale, unless the limit is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        // Kept in the field so a cancel arriving during load() can reach it.
        storage = new Playlist.PlaylistLoader();
        if(storage != null)
        {
            try
            {
                // Taking the time before loading means load time does not count toward the age.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if(!storage.isCancelled() && !storage.hasFailed())
                {
                    long age = now - storage.timestamp;
                    if(maxAgeMillisecs <= 0L || age >= 0L && age <= maxAgeMillisecs)
                    {
                        playlist = storage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch(FileNotFoundException filenotfoundexception)
            {
                // Caught before IOException because it is a subclass. Callers can then tell a
                // missing file from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * On success, sets SAVED, broadcasts PLAYLIST_SAVED with the filename, and returns. Bad
     * arguments or an IOException fall through to ERROR_SAVING and an error broadcast. The new
     * loader replaces the storage field while it writes.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);
            if(storage == null)
                return;
            try
            {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.caltavik.kalimosodo.Audio481440.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Stores the status both in the field and in preferences. commit writes synchronously, so
     * getStatus in other components sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.caltavik.kalimosodo.Audio481440.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if the service has never written a status. Otherwise it parses the stored
     * enum name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus;
        SharedPreferences sharedpreferences;
        playliststatus = PlaylistStatus.UNKNOWN;
        sharedpreferences = contextwrapper.getSharedPreferences("com.caltavik.kalimosodo.Audio481440.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while the persisted status shows a load or expansion under way.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        boolean flag;
        if (playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING)
            flag = true;
        else
            flag = false;
        return flag;
    }

    /**
     * True while the persisted status shows a save or expansion under way.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        boolean flag;
        if (playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING)
            flag = true;
        else
            flag = false;
        return flag;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.caltavik.kalimosodo.Audio481440.PlaylistManager.action.LOAD", null, context, Audio481440_PlaylistManager.class);
        intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Always includes the status name. Filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.caltavik.kalimosodo.Audio481440.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * All action and broadcast strings here begin with this prefix; the extra keys do not.
     */
    public static String getActionPrefix()
    {
        return "com.caltavik.kalimosodo.Audio481440.PlaylistManager.";
    }

    /**
     * Set on the main thread and read on the worker, so it is volatile.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy cancel it from the main thread while the
     * worker uses it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it survives when the service stops and is re-created for the next request.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status;
    /**
     * Holds the loader from the latest load or save, so cancellation can reach it from the main
     * thread.
     */
    private volatile Playlist.PlaylistLoader storage;
}
