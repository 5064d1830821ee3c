/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a CANCEL action is caught on the main thread in onStartCommand so it can flag work that is
 * already running. Each request records its progress through setStatus, which writes the status
 * name to SharedPreferences so the static query methods can read it without a service instance.
 * Results go out as local broadcasts carrying the filename or playlist id. A successful load or
 * expand replaces the static current playlist and notifies AudioService. EXPAND works on whatever
 * playlist is current, so it needs an earlier load or setCurrentPlaylist call.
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

public class Audio481444_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by callers through the static accessors; here only a successful
     * LOAD or EXPAND replaces it, so it outlives the service between requests.
     */
    private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by CANCEL; nothing in this class clears it, so any later LOAD or EXPAND handled by the
	 * same service instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio481444_PlaylistManager() {
		super("Audio481444_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getActionPrefix() {
		return "com.caltavik.kalimosodo.Audio481444.PlaylistManager.";
	}
	
	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Marks an unfinished loader cancelled unless the status is SAVING, so a save in progress is
	 * not interrupted, and cancels an unfinished expander.
	 */
	@Override public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, which lets CANCEL reach a loader or
	 * expander the worker thread is still using; the CANCEL intent is still passed on to the
	 * queue, where onHandleIntent does nothing with it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.caltavik.kalimosodo.Audio481444.PlaylistManager.action.CANCEL".equals(action)) {
				// Params: none
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			String filename;
			String id;
			if ("com.caltavik.kalimosodo.Audio481444.PlaylistManager.action.LOAD".equals(action)) {
				// Get data from intent
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME");
				// With no extra the limit is one day (86,400,000 ms); createLoadIntent sends 0,
				// which loadPlaylist treats as no age limit.
				long maxAgeMillisecs = intent.getLongExtra("com.caltavik.kalimosodo.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A null filename reaches this error broadcast without a FILENAME extra, since
				// broadcastError adds it only when non-null.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Load
				final Playlist newPlaylist = cancelled ? null : loadPlaylist(filename,maxAgeMillisecs);
				// Cancellation wins over any result: a playlist loaded just before CANCEL arrived
				// is dropped and the current playlist stays as it was.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Broadcast result
				if (newPlaylist != null) {
					if (newPlaylist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction("com.caltavik.kalimosodo.Audio481444.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						loadedIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME", filename);
						loadedIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {	// newPlaylist == null
					// loadPlaylist has left the reason in status, such as STALE, NOT_FOUND or
					// ERROR_LOADING; a loader that reports failure without throwing leaves it at
					// LOADING.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction("com.caltavik.kalimosodo.Audio481444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.STATUS", status.name());
					notLoadedIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else if ("com.caltavik.kalimosodo.Audio481444.PlaylistManager.action.EXPAND".equals(action)) {
				// Get data from intent
				setStatus(PlaylistStatus.EXPANDING);
				id = null;
				// Read once into a local so a concurrent setCurrentPlaylist cannot swap the
				// playlist partway through expanding.
				Playlist expandingPlaylist = currentPlaylist;
				if (expandingPlaylist != null) {
					id = expandingPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist newPlaylist = null;
				// Each id must name a string-array resource; an absent extra gives 0, and
				// Resources.getStringArray throws Resources.NotFoundException for an id with no
				// resource.
				int nameRes = intent.getIntExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILES_RES_ID", 0);
				int titleRes = intent.getIntExtra("com.caltavik.kalimosodo.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionRes = intent.getIntExtra("com.caltavik.kalimosodo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypeRes = intent.getIntExtra("com.caltavik.kalimosodo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off, while a null one passes this test and later
				// makes savePlaylist report ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.caltavik.kalimosodo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				} else {
					// Expand
					if (expandingPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander gets the current playlist's id and name, plus the
							// settings copied below, so the expanded playlist keeps the same
							// identity and playback modes.
							playlistExpander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.name);
							if (playlistExpander != null) {
								// Get details of all files in playlist
								String[] names = resources.getStringArray(nameRes);
								String[] titles = resources.getStringArray(titleRes);
								String[] descriptions = resources.getStringArray(descriptionRes);
								String[] trackTypes = resources.getStringArray(trackTypeRes);
								// Expand playlist
								playlistExpander.folder = expandingPlaylist.folder;
								playlistExpander.loadMode = expandingPlaylist.loadMode;
								playlistExpander.shuffleMode = expandingPlaylist.shuffleMode;
								playlistExpander.repeatMode = expandingPlaylist.repeatMode;
								newPlaylist = playlistExpander.addTracks(names,titles,descriptions,trackTypes).build();
							} else {	// playlistExpander == null
								newPlaylist = null;
							}
						} else {	// if (resources == null)
							newPlaylist = null;
						}
					} else {	// if (expandingPlaylist == null)
						newPlaylist = null;
					}
				}
				// A cancelled expander discards whatever build returned and leaves the current
				// playlist unchanged.
				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService hears of the new playlist before the broadcast goes out and
					// before any save, so a failing save does not undo the expansion.
					AudioService.onPlaylistExpanded(newPlaylist);
					// Broadcast result
					if (newPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.caltavik.kalimosodo.Audio481444.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						expandedIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// Save the playlist if requested
					if (saveAfterExpanding)
						savePlaylist(newPlaylist,filename);
				} else {	// newPlaylist == null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if ("com.caltavik.kalimosodo.Audio481444.PlaylistManager.action.SAVE".equals(action)) {
				// Get data from intent
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME");
				// With no current playlist, or a null or empty filename, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist,filename);
			} else if ("com.caltavik.kalimosodo.Audio481444.PlaylistManager.action.CANCEL".equals(action)) {
				// Params: none
			}
		}
	}
	
	/**
	 * Returns the loaded playlist only when the file is fresh enough; otherwise it returns null
	 * and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist newPlaylist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null)
			return newPlaylist;
		try {
			// Load playlist
			long now = System.currentTimeMillis();
			// The time was taken before reading, so the time spent loading does not count toward
			// the file's age.
			playlistFile.load(this, filename);
			if (playlistFile.isCancelled() || playlistFile.hasFailed())
				return newPlaylist;
			// Age must lie in 0..maxAge inclusive unless maxAge is 0 or less: with a one-day
			// limit, a file written two hours ago (7,200,000 ms) is FRESH, one written 25 hours
			// ago is STALE, and a timestamp later than now gives a negative age and is also STALE.
			long ageMillisecs = now - playlistFile.timestamp;
			// Check file age
			if ((maxAgeMillisecs <= 0) || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))) {
				// Get result
				newPlaylist = playlistFile.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(newPlaylist);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException fnfe) {
			// Playlist file not found
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return newPlaylist;
	}

	private void savePlaylist(Playlist playlistToSave,String filename) {
		if ((playlistToSave != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the playlistFile field; because status is already SAVING, onDestroy leaves
			// this loader alone.
			playlistFile = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistFile == null)
				return;
			try {
				// Save
				playlistFile.save(this,filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast
				Intent intent = new Intent();
				intent.setAction("com.caltavik.kalimosodo.Audio481444.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// Reached both when the inputs are rejected and when save throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the status is stored before any broadcast that follows and a
	 * receiver calling getStatus sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFSNAME,Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS,status.name());
				prefsEditor.commit();
			}
		}
	}
	
	//
	// Static methods
	//
	
	static PlaylistStatus getStatus(ContextWrapper appContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = appContext.getSharedPreferences(PREFSNAME, Context.MODE_PRIVATE);
		// Returns UNKNOWN when nothing has been stored yet; the stored string must be a
		// PlaylistStatus name, as setStatus writes it, or valueOf throws IllegalArgumentException.
		if ((prefs != null) && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper appContext) {
		return getStatus(appContext) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper appContext) {
		PlaylistStatus status = getStatus(appContext);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper appContext) {
		PlaylistStatus status = getStatus(appContext);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	// Create intent for loading playlist
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component targets this service, and a maximum age of 0 accepts the saved
		// playlist however old it is.
		Intent intent = new Intent("com.caltavik.kalimosodo.Audio481444.PlaylistManager.action.LOAD", null, context, Audio481444_PlaylistManager.class);
		intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * The STATUS extra is whatever setStatus last stored, and every caller sets it just before, so
	 * receivers learn which operation failed and why.
	 */
	private void broadcastError(String filename, String id) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.caltavik.kalimosodo.Audio481444.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			errorIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME", filename);
		if (id != null)
			errorIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.PLAYLIST_ID", id);
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	/**
	 * Preference file and key shared by setStatus and the static status queries.
	 */
	private static final String PREFSNAME = "com.caltavik.kalimosodo.Audio481444.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
}
