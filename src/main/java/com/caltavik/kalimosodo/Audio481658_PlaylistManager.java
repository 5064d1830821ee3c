/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step writes a PlaylistStatus both to a
 * volatile field and to shared preferences, so the static getStatus helpers can read progress from
 * any context without a service instance. The current playlist lives in a static field: load and
 * expand replace it on success, and expand and save read it, so a SAVE or EXPAND needs an earlier
 * successful LOAD or setPlaylist. Cancel requests are caught in onStartCommand on the main thread,
 * which flags the loader and expander that the worker thread polls.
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
 */
public class Audio481658_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name starts with PREFIX, which getActionPrefix hands out so
	 * receivers can match these names.
	 */
	private static final String PREFIX = "com.caltavik.kalimosodo.Audio481658.PlaylistManager.";
	private static final String ACTION_PATH = PREFIX + "action.";
	private static final String ACTION_LOAD = ACTION_PATH + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PATH + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PATH + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PATH + "CANCEL";

	// ---------------- Extra parameters sent to the intent service

	private static final String EXTRA_PATH = "com.caltavik.kalimosodo.PlaylistManager.extra.";

	// LOAD or SAVE parameters
	private static final String EXTRA_FILENAME = EXTRA_PATH + "FILENAME";
	// LOAD parameters
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PATH + "MAX_AGE_MILLISECS";
	// EXPAND parameters
	private static final String EXTRA_FILES_RES_ID = EXTRA_PATH + "FILES_RES_ID";
	/**
	 * Each *_RES_ID extra holds the id of a string array resource; onHandleIntent reads it with a
	 * default of 0 and passes it to Resources.getStringArray.
	 */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PATH + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PATH + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PATH + "TRACK_TYPES_RES_ID";
	/**
	 * Saving after an expand is skipped only for an empty filename; a missing filename still
	 * passes that test and then ends in ERROR_SAVING inside savePlaylist.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PATH + "SAVE_AFTER_EXPANDING";

	/**
	 * The status is kept in this preferences file so other components can read it after the
	 * service instance is gone.
	 */
	private static final String PREFS_FILENAME = "com.caltavik.kalimosodo.Audio481658.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	// ---------------- Extra parameters sent back from the intent service

	private static final String BROADCAST_PATH = PREFIX + "broadcast.";
	/**
	 * These broadcasts go through LocalBroadcastManager, so only receivers registered in the same
	 * process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PATH + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PATH + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PATH + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PATH + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PATH + "ERROR";

	/**
	 * This is the same text as EXTRA_PATH, so result keys share one namespace with request keys
	 * and EXTRA_FILENAME means the same thing in both directions.
	 */
	private static final String EXTRA_RESULT_PATH = "com.caltavik.kalimosodo.PlaylistManager.extra.";
	// all results
	private static final String EXTRA_STATUS = EXTRA_RESULT_PATH + "STATUS";
	// load & expand results
	private static final String EXTRA_PLAYLIST_ID = EXTRA_RESULT_PATH + "PLAYLIST_ID";

	// ---------------- Listen for cancel within the intent service

	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand and onDestroy set cancellation on the main thread while the
	 * worker thread is using these objects.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// current playlist (only kept in memory, not persisted)
	private static Playlist playlist;
	// current status, also stored in the shared preferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	/**
	 * Static so the playlist outlives any one service instance; the worker thread also assigns it
	 * after a successful load or expand.
	 */
	static void setPlaylist(Playlist p) {
		playlist = p;
	}

	static Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio481658_PlaylistManager() {
		super("Audio481658_PlaylistManager");
	}

	/**
	 * Set in onCreate, which runs before any intent is handled, so every broadcast in this class
	 * can use it.
	 */
	private LocalBroadcastManager broadcaster;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save also sits in the loader field, so the loader is only cancelled when no
		// save is in progress; the expander is cancelled in every case.
		if (status == PlaylistStatus.SAVING) {
			// don't cancel a save in progress
		} else {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches the worker at once instead of waiting behind the current request. The
			// cancelled flag is never cleared, so later LOAD and EXPAND requests handled by this
			// instance report cancellation.
			if (ACTION_CANCEL.equals(action)) {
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
		// The cancel intent is still queued here, so onHandleIntent receives it later and ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This method is invoked on the worker thread with a request to process. Only one Intent is
	 * processed at a time, but the processing happens on a worker thread that runs independently
	 * from other application logic. So, if this code takes a long time,
	 * it will hold up other requests to the same IntentService, but it will not hold up
	 * anything else. When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Intents with no action, or an unknown one, are dropped without any status change or
			// broadcast.
			if (action != null) switch(action) {
				case ACTION_LOAD:
					// LOADING is written first so isLoadingOrExpanding reports it for the whole
					// load.
					setStatus(PlaylistStatus.LOADING);
					final String lname = intent.getStringExtra(EXTRA_FILENAME);
					// one day
					final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

					// An empty or missing filename goes straight to ERROR_LOADING.
					if (lname != null && !"".equals(lname)) {
						final Playlist loaded = cancelled ? null : loadPlaylist(lname, maxage);
						// Cancellation counts from three sources; the expander may still be one
						// left from an earlier EXPAND, and its cancelled state also counts here.
						if (cancelled
							|| (loader != null
								&& loader.isCancelled())
							|| (expander != null
								&& expander.isCancelled())
						) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(lname, null);
						} else if (loaded == null) {
							final Intent results = new Intent();
							results.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							results.addCategory(Intent.CATEGORY_DEFAULT);
							results.putExtra(EXTRA_STATUS, status.name());
							results.putExtra(EXTRA_FILENAME, lname);
							broadcaster.sendBroadcast(results);
						} else {
							if (loaded != null) {
								// post a broadcast
								final Intent results = new Intent();
								results.setAction(BROADCAST_PLAYLIST_LOADED);
								results.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced only on success; FRESH was
								// already set inside loadPlaylist.
								playlist = loaded;
								results.putExtra(EXTRA_FILENAME, lname);
								results.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
								broadcaster.sendBroadcast(results);
							}
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(lname, null);
					}
					break;
				case ACTION_EXPAND:
					setStatus(PlaylistStatus.EXPANDING);
					Playlist to_expand = getPlaylist();
					final String pid;
					// Expanding needs a current playlist; without one the error broadcast carries
					// neither filename nor id.
					if (to_expand != null) {
						pid = to_expand.id;
						final int files_res = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						final int titles_res = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						final int descriptions_res = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int track_types_res = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

						final String ename = intent.getStringExtra(EXTRA_FILENAME);
						final boolean save_after_expanding = !"".equals(ename)
															&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


						final Playlist expanded;
						// A cancel received before the build starts returns here without creating
						// an expander.
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, to_expand.id);
							return;
						} else if (to_expand != null) {
							final Resources r = getResources();
							if (r != null) {
								// The new expander takes the id, name, folder and modes of the
								// current playlist, so only the track list changes; tracks come
								// from the four string arrays, read as parallel lists.
								expander = new Playlist.PlaylistExpander(to_expand.id, to_expand.name);

								if (expander != null) {
									final String[] files = r.getStringArray(files_res);
									final String[] titles = r.getStringArray(titles_res);
									final String[] descriptions = r.getStringArray(descriptions_res);
									final String[] types = r.getStringArray(track_types_res);
									expander.folder = to_expand.folder;
									expander.loadMode = to_expand.loadMode;
									expander.shuffleMode = to_expand.shuffleMode;
									expander.repeatMode = to_expand.repeatMode;
									expanded = expander.addTracks(files, titles, descriptions, types).build();
								} else {
									expanded = null;
								}
							} else {
								expanded = null;
							}
						} else {
							expanded = null;
						}

						// The expander is checked after build, so a cancel that arrives during
						// addTracks or build is reported as CANCELLED_EXPANDING even if build
						// still returned a playlist.
						if (expander != null
								&& expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, pid);
						} else if (expanded == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, pid);
						} else {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told about the new playlist before the static field
							// is replaced and before the broadcast goes out.
							AudioService.onPlaylistExpanded(expanded);
							if (expanded != null) {
								// post a broadcast
								final Intent results = new Intent();
								results.setAction(BROADCAST_PLAYLIST_EXPANDED);
								results.addCategory(Intent.CATEGORY_DEFAULT);
								playlist = expanded;
								results.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								broadcaster.sendBroadcast(results);
							}

							// savePlaylist then overwrites EXPANDED with SAVING and then SAVED or
							// ERROR_SAVING.
							if (save_after_expanding) {
								savePlaylist(expanded, ename);
							}
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
					break;
				// Saves whatever the current playlist is; a null playlist or an empty or missing
				// name ends in ERROR_SAVING.
				case ACTION_SAVE:
					setStatus(PlaylistStatus.SAVING);
					final Playlist to_save = getPlaylist();
					final String sname = intent.getStringExtra(EXTRA_FILENAME);
					savePlaylist(to_save, sname);
					break;
				case ACTION_CANCEL:
					// already handled in onStartCommand
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Load the playlist saved under the provided name.
	 * Returns the playlist only if it was loaded and is not older than the given maximum age.
	 * Returns null otherwise.
	 *
	 * @param name name of the playlist resource to load
	 * @param maxage maximum age in milliseconds; not checked if not positive
	 * @return the playlist that's loaded
	 */
	private Playlist loadPlaylist(final String name, final long maxage) {
		Playlist loaded = null;

		// Each load stores a fresh loader in the field, so a cancel from the main thread reaches
		// the one in use.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {
				// The clock is read before load, so time spent reading the file does not add to
				// the playlist's age.
				final long now = System.currentTimeMillis();

				loader.load(this, name);

				final boolean can_load = !loader.isCancelled() && !loader.hasFailed();

				final long loaded_age;
				if (can_load) {
					loaded_age = now - loader.timestamp;

					// The age check runs only when maxage is positive. Example: maxage 86400000
					// and a timestamp two days old gives loaded_age 172800000, which is more than
					// maxage, so the status is STALE and null is returned. A timestamp in the
					// future also gives a negative age and counts as STALE.
					if (0 <  maxage && (0 > loaded_age || loaded_age > maxage)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh playlist is built; AudioService hears of it before
						// onHandleIntent stores it.
						loaded = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loaded);
					}
				}
			} catch (FileNotFoundException fe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loaded;
	}

	private void savePlaylist(final Playlist tosave, final String fname) {
		boolean can_save = false;

		if (tosave != null
				&& fname != null
				&& !"".equals(fname)) {
			can_save = true;
			setStatus(PlaylistStatus.SAVING);

			// The save also uses the loader field, which is why onDestroy does not cancel it while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(tosave);
			if (loader != null) {
				try {
					loader.save(this, fname);
					setStatus(PlaylistStatus.SAVED);

					// post a broadcast
					final Intent results = new Intent();
					results.setAction(BROADCAST_PLAYLIST_SAVED);
					results.addCategory(Intent.CATEGORY_DEFAULT);
					results.putExtra(EXTRA_FILENAME, fname);
					broadcaster.sendBroadcast(results);
				} catch (IOException e) {
					e.printStackTrace();
					// A failed write clears can_save, so it falls into the same error broadcast as
					// a bad argument.
					can_save = false;
				}
			}
		}

		if (!can_save) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fname, null);
		}
	}

	/**
	 * The field and the stored copy are always updated together; commit writes at once, so a
	 * reader on another thread sees the new value straight away.
	 */
	private void setStatus(PlaylistStatus sts) {
		status = sts;

		final SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE /* Context.MODE_PRIVATE */);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, sts.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads only the stored copy, so it works from any context; UNKNOWN is returned when nothing
	 * has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus sts = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE /* Context.MODE_PRIVATE */);
		if (prefs != null
			&& prefs.contains(PREFS_KEY_STATUS)) {
			sts = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return sts;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return PlaylistStatus.EXPANDING.equals(getStatus(ctx));
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus sts = getStatus(ctx);
		return PlaylistStatus.LOADING.equals(sts)
			|| PlaylistStatus.EXPANDING.equals(sts);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus sts = getStatus(ctx);
		return PlaylistStatus.SAVING.equals(sts)
				|| PlaylistStatus.EXPANDING.equals(sts);
	}

	/**
	 * A max age of 0 turns off the staleness check, so a load from this intent accepts a saved
	 * playlist of any age.
	 */
	static Intent createLoadIntent(Context ctx, String lname) {
		final Intent load = new Intent(ACTION_LOAD, null, ctx, Audio481658_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, lname);
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return load;
	}

	/**
	 * The current status goes into the error broadcast so receivers can tell which step failed and
	 * how; the filename and id are added only when they are non-null.
	 */
	private void broadcastError(final String fname, final String playlistId) {
		// post a broadcast
		final Intent results = new Intent();
		results.setAction(BROADCAST_ERROR);
		results.addCategory(Intent.CATEGORY_DEFAULT);
		results.putExtra(EXTRA_STATUS, status.name());
		if (fname != null) {
			results.putExtra(EXTRA_FILENAME, fname);
		}
		if (playlistId != null) {
			results.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(results);
	}

	public static String getActionPrefix() {
		return PREFIX;
	}
}
