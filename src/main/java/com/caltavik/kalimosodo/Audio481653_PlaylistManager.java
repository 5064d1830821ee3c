/*
 * Runs playlist work on a background service queue: LOAD reads a playlist file and checks its age,
 * EXPAND builds a playlist from four string-array resources using the current playlist's settings,
 * and SAVE writes the current playlist to a file. Requests arrive as intents and are handled one
 * at a time in onHandleIntent, while CANCEL is caught earlier in onStartCommand so it can flag
 * work already running. Results go out as local broadcasts carrying a status name, filename or
 * playlist id. The latest loaded or expanded playlist sits in a static field that later requests
 * read, and each status change is stored in shared preferences for getStatus.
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
 * Intent service for doing the playlist management work: loading, expanding and saving playlists.
 * 
 * Data is sent in and out via intent extras and broadcasts.  See onHandleIntent for details.
 */
public class Audio481653_PlaylistManager extends IntentService {

	// 
	// Public static constants
	// 

	public static String getActionPrefix() {
		return "com.caltavik.kalimosodo.Audio481653.PlaylistManager.";
	}

	/**
	 * Actions of the local broadcasts this service sends, each with CATEGORY_DEFAULT; ERROR and
	 * PLAYLIST_NOT_LOADED carry the STATUS extra naming the reason.
	 */
	public static final class Broadcasts {

		private static String getNamePrefix() {
			return "com.caltavik.kalimosodo.Audio481653.PlaylistManager.";
		}

		/** The Playlist has been loaded. */
		public static final String PLAYLIST_LOADED = getNamePrefix() + "broadcast.PLAYLIST_LOADED";

		/** The Playlist has been saved. */
		public static final String PLAYLIST_SAVED = getNamePrefix() + "broadcast.PLAYLIST_SAVED";

		/** The Playlist has been expanded. */
		public static final String PLAYLIST_EXPANDED = getNamePrefix() + "broadcast.PLAYLIST_EXPANDED";

		public static final String PLAYLIST_NOT_LOADED = getNamePrefix() + "broadcast.PLAYLIST_NOT_LOADED";

		public static final String ERROR = getNamePrefix() + "broadcast.ERROR";
	}

	/**
	 * Intent actions that onHandleIntent dispatches on; CANCEL is acted on in onStartCommand
	 * instead.
	 */
	public static final class RequestActions {

		private static String MY_PREFIX = "com.caltavik.kalimosodo.Audio481653.PlaylistManager.";

		public static final String LOAD = MY_PREFIX + "action.LOAD";
		public static final String SAVE = MY_PREFIX + "action.SAVE";
		public static final String EXPAND = MY_PREFIX + "action.EXPAND";
		public static final String CANCEL = MY_PREFIX + "action.CANCEL";
	}

	/**
	 * Preferences file and key that hold the last status name, written by setStatus and read by
	 * getStatus.
	 */
	private static final String PREFS_NAME = "com.caltavik.kalimosodo.Audio481653.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// 
	// Private static data
	// 

	private static Playlist currentPlaylist;

	/**
	 * The playlist is static, so it outlives each service instance; a successful LOAD or EXPAND
	 * replaces it, and EXPAND and SAVE read it.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// 
	// Instance data
	// 

	private volatile Playlist.PlaylistLoader loader;
	/**
	 * These fields are set on the worker thread in onHandleIntent and read on the main thread by
	 * onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status;
	/**
	 * Set only by a CANCEL request; once true it stays true for this instance, so LOAD and EXPAND
	 * requests still queued on it end as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	// 
	// Implementation
	// 

	public Audio481653_PlaylistManager() {
		// The name labels the worker thread; status starts as UNKNOWN in memory only, and the
		// stored value is untouched until setStatus runs.
		super(Audio481653_PlaylistManager.class.getSimpleName());
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because onHandleIntent and the broadcast helpers need it, and onCreate runs
		// before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Stop any and all current work.
		
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Check to see if the action specified is one we handle here.

		if (intent != null) {
			// Runs on the main thread as the intent arrives, so a CANCEL reaches a load or expand
			// already running on the worker thread instead of waiting behind it in the queue.
			if (Audio481653_PlaylistManager.RequestActions.CANCEL.equals(intent.getAction())) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// The CANCEL intent is still passed to the superclass below and queued, where
				// onHandleIntent ignores it.
				stopSelf();
			}
		}

		// Pass the intent along to our superclass for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Runs on the single worker thread, one queued intent at a time, so requests never overlap;
	 * LOAD, EXPAND and SAVE each report through a broadcast, and EXPAND with saving can send two.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		// 
		// If we're given an Intent, handle it.
		// 

		Playlist resultPlaylist = null;

		if (intent != null) {
			final String action = intent.getAction();
			if (Audio481653_PlaylistManager.RequestActions.LOAD.equals(action)) {

				final String filename = intent.getStringExtra(Audio481653_PlaylistManager.RequestExtras.FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(Audio481653_PlaylistManager.RequestExtras.MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				setStatus(PlaylistStatus.LOADING);
				// A null or empty name fails at once; broadcastError then omits the FILENAME extra
				// when the name is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					resultPlaylist = cancelled ? null : loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over any result, so a playlist loaded just before a CANCEL
					// is dropped and currentPlaylist stays as it was.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (resultPlaylist != null) {
						onPlaylistLoaded(resultPlaylist, filename);
					} else {
						// STATUS tells why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
						// still LOADING when the loader reported failure without throwing.
						Intent broadcast = new Intent();
						broadcast.setAction(Audio481653_PlaylistManager.Broadcasts.PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(Audio481653_PlaylistManager.ResultExtras.STATUS, status.name());
						broadcast.putExtra(Audio481653_PlaylistManager.ResultExtras.FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (Audio481653_PlaylistManager.RequestActions.EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot taken once, so the whole expansion reads one playlist even if
				// setCurrentPlaylist replaces it meanwhile.
				final Playlist sourcePlaylist = currentPlaylist;

				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String sourcePlaylistId = sourcePlaylist.id;

					// A missing resource ID defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must supply all four.
					final int filesId = intent.getIntExtra(Audio481653_PlaylistManager.RequestExtras.FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(Audio481653_PlaylistManager.RequestExtras.TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(Audio481653_PlaylistManager.RequestExtras.DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(Audio481653_PlaylistManager.RequestExtras.TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Audio481653_PlaylistManager.RequestExtras.FILENAME);
					// Only an empty string turns saving off here; a null filename with the flag
					// set reaches savePlaylist, which reports ERROR_SAVING.
					final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(Audio481653_PlaylistManager.RequestExtras.SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								String[] files = r.getStringArray(filesId);
								String[] titles = r.getStringArray(titlesId);
								String[] descriptions = r.getStringArray(descriptionsId);
								String[] trackTypes = r.getStringArray(trackTypesId);
								// The expanded playlist keeps the source's folder and its load,
								// shuffle and repeat modes; only the tracks come from the
								// resources.
								expander.folder = sourcePlaylist.folder;
								expander.loadMode = sourcePlaylist.loadMode;
								expander.shuffleMode = sourcePlaylist.shuffleMode;
								expander.repeatMode = sourcePlaylist.repeatMode;
								resultPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A CANCEL arriving during expansion calls expander.cancel(), and its effect
					// is read back through isCancelled here.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else if (resultPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears of the new playlist before the PLAYLIST_EXPANDED
						// broadcast and before any save.
						AudioService.onPlaylistExpanded(resultPlaylist);
						if (resultPlaylist != null) {
							onPlaylistExpanded(resultPlaylist);
						}
						if (saveAfterExpand) {
							savePlaylist(resultPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
			} else if (Audio481653_PlaylistManager.RequestActions.SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static playlist holds; a null playlist or a null or empty
				// filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(Audio481653_PlaylistManager.RequestExtras.FILENAME));
			} else if (Audio481653_PlaylistManager.RequestActions.CANCEL.equals(action)) {
				// Cancel requests are handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns the playlist only when it is fresh; stale, missing, unreadable, failed or cancelled
	 * loads return null and leave the reason in status for onHandleIntent, and only a fresh
	 * playlist is passed to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (loader != null) {
			try {
				// Taken before the load, so time spent reading the file does not add to the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load leaves status at LOADING and returns null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAge = now - loader.timestamp;
					// A max age of zero or less disables the age check. A negative age, meaning a
					// modification time in the future, counts as stale. Example: now 100000,
					// timestamp 40000 gives an age of 60000, which is fresh under the one-day
					// default.
					if (maxAgeMillis <= 0 || playlistAge >= 0 && playlistAge <= maxAgeMillis) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader to write it, replacing the loader field. Success returns
	 * early with SAVED and a PLAYLIST_SAVED broadcast; a null playlist, a null or empty filename,
	 * or an IOException falls through to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				onPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets currentPlaylist before broadcasting, so a receiver that then sends EXPAND or SAVE works
	 * on this playlist.
	 */
	private void onPlaylistLoaded(Playlist playlist, String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(Audio481653_PlaylistManager.Broadcasts.PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		broadcast.putExtra(Audio481653_PlaylistManager.ResultExtras.FILENAME, filename);
		broadcast.putExtra(Audio481653_PlaylistManager.ResultExtras.PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void onPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(Audio481653_PlaylistManager.Broadcasts.PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio481653_PlaylistManager.ResultExtras.FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void onPlaylistExpanded(Playlist playlist) {
		Intent broadcast = new Intent();
		broadcast.setAction(Audio481653_PlaylistManager.Broadcasts.PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		broadcast.putExtra(Audio481653_PlaylistManager.ResultExtras.PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Keeps the status in memory for broadcasts and writes its name with commit, which stores it
	 * synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(Audio481653_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Reads the stored status from any context, so callers need no reference to a running service;
	 * gives UNKNOWN when nothing was stored. A stored name that is not a PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(Audio481653_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if (prefs != null
				&& prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Private, so only code in this class, such as createLoadIntent, can name these request keys.
	 */
	private static final class RequestExtras {

		private static final String PREFIX = "com.caltavik.kalimosodo.PlaylistManager.";

		private RequestExtras() {
		}

		public static final String FILENAME = PREFIX + "extra.FILENAME";
		public static final String MAX_AGE_MILLISECS = PREFIX + "extra.MAX_AGE_MILLISECS";

		public static final String FILES_RES_ID = PREFIX + "extra.FILES_RES_ID";
		public static final String TITLES_RES_ID = PREFIX + "extra.TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID = PREFIX + "extra.DESCRIPTIONS_RES_ID";
		public static final String TRACK_TYPES_RES_ID = PREFIX + "extra.TRACK_TYPES_RES_ID";
		public static final String SAVE_AFTER_EXPANDING = PREFIX + "extra.SAVE_AFTER_EXPANDING";
	}

	private static final class ResultExtras {

		private static final String PREFIX = "com.caltavik.kalimosodo.PlaylistManager.";

		private ResultExtras() {
		}

		public static final String FILENAME = PREFIX + "extra.FILENAME";
		public static final String STATUS = PREFIX + "extra.STATUS";
		public static final String PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	}

	/**
	 * Builds an explicit LOAD intent for this service, whose max age of 0 accepts a playlist file
	 * of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio481653_PlaylistManager.RequestActions.LOAD,
				null,
				context,
				Audio481653_PlaylistManager.class);
		intent.putExtra(Audio481653_PlaylistManager.RequestExtras.FILENAME,
				filename);
		// No age limit
		intent.putExtra(Audio481653_PlaylistManager.RequestExtras.MAX_AGE_MILLISECS,
				0L);
		return intent;
	}

	/**
	 * STATUS holds the status at send time, so callers set the error status first; filename and
	 * playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(Audio481653_PlaylistManager.Broadcasts.ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio481653_PlaylistManager.ResultExtras.STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(Audio481653_PlaylistManager.ResultExtras.FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(Audio481653_PlaylistManager.ResultExtras.PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
