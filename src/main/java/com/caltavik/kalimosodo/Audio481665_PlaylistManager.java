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
 * An {@link IntentService} subclass for handling asynchronous
 * Playlist operations on a service thread.
 */
public class Audio481665_PlaylistManager extends IntentService {
	// Prefix for intent actions
	private static final String ACTION_PREFIX =
			"com.caltavik.kalimosodo.Audio481665.PlaylistManager.";

	// Prefix for intent broadcasts
	private static final String BROADCAST_PREFIX =
			"com.caltavik.kalimosodo.Audio481665.PlaylistManager.broadcast.";

	private final static String PREFS_ID =
			"com.caltavik.kalimosodo.Audio481665.PlaylistManager";
	private final static String STATUS_PREF =
			"STATUS";

	// Intent broadcast actions
	private static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	// Intent actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Defaults
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;				// 1 day

	// Bundle extras
	public static final String EXTRA_FILENAME = "com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.caltavik.kalimosodo.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.caltavik.kalimosodo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID =
			"com.caltavik.kalimosodo.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.caltavik.kalimosodo.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.caltavik.kalimosodo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.caltavik.kalimosodo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS =
			"com.caltavik.kalimosodo.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
			"com.caltavik.kalimosodo.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Static, so it is shared by every instance of the service and by callers of the static
	 * accessors.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts are sent through LocalBroadcastManager and reach only receivers registered in
		// this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the loader created by savePlaylist, so it is left
		// running.
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null) && (loader.isPending() || loader.isRunning())) {
			// Cancel loading still in progress
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			// Cancel any expansion still in progress
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * This runs on the main thread as soon as the intent arrives, while onHandleIntent works
	 * through queued intents one at a time on the worker thread. Handling CANCEL here stops a
	 * running task instead of waiting behind it; the intent is still passed to super and reaches
	 * onHandleIntent as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Raise "cancelled" flag to stop promptly and exit
				cancelled = true;

				// If currently/already loading, cancel loading
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				// If currently/already expanding, cancel expanding
				if (expander != null) {
					expander.cancel();
				}

				// Stop the service ASAP
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Creates an intent that starts this service to perform action LOAD. If
	 * the service is already performing a task this action will be queued.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String fname) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio481665_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fname);
		// A max age of 0 turns the staleness check in loadPlaylist off, so the one-day default
		// applies only when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

		return intent;
	}

	public Audio481665_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio481665_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Update current status
				setStatus(PlaylistStatus.LOADING);

				// Get file name/ref to what we're loading
				final String fname =
						intent.getStringExtra(Audio481665_PlaylistManager.EXTRA_FILENAME);

				// Get maximum age of file data
				final long maxAgeMillisecs =
						intent.getLongExtra(Audio481665_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						                    DEFAULT_MAX_AGE_MILLISECS);

				Playlist playlist = null;
				if ((fname == null) || ("".equals(fname))) {
					// No file name/ref specified
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fname, null);
				} else {
					// Get a new loader and request the playlist identified by fname
					playlist = cancelled ? null : loadPlaylist(fname, maxAgeMillisecs);

					// Check for cancelation of this service before broadcasting success
					if (cancelled ||
						((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled())) {
						// Loading or expanding was cancelled (ostensibly by the user)
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fname, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Update the current playlist
							currentPlaylist = playlist;

							// Include file name/ref and unique playlist ID in broadcast!
							broadcast.putExtra(EXTRA_FILENAME, fname);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// Playlist not loaded but couldn't detect it was cancelled
						final Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Include playlist status to hint at reason/cause
						// of why the playlist is not loaded
						broadcast.putExtra(EXTRA_STATUS, status.name());

						// Include file name/ref
						broadcast.putExtra(EXTRA_FILENAME, fname);

						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Update current status
				setStatus(PlaylistStatus.EXPANDING);

				// Initialize playlist ID (for identification
				// in broadcasts, including error broadcasts)
				final Playlist playlist = currentPlaylist;
				Playlist expanded = null;
				String playlistId = null;

				if (playlist != null) {
					playlistId = playlist.id;
					final boolean shouldSave;

					// All four resource IDs must be supplied. The default of 0 is not a valid
					// resource ID, and getStringArray throws Resources.NotFoundException for it.
					final int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fname =
							intent.getStringExtra(
									Audio481665_PlaylistManager.EXTRA_FILENAME);
					// A null file name passes this test, and savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					shouldSave = (!"".equals(fname)) &&
							         intent.getBooleanExtra(
									         	Audio481665_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
										         false);

					// Check for cancellation of this service
					if (cancelled) {
						// Expanding was cancelled (ostensibly by the user)
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();

						if (resources != null) {
							// Get a new expander
							// then expand the playlist
							expander =
									new Playlist.PlaylistExpander(
											playlist.id,
											playlist.name);

							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] types = resources.getStringArray(typesResId);

								final Playlist.PlaylistExpander activeExpander = expander;
								activeExpander.folder = playlist.folder;
								activeExpander.loadMode = playlist.loadMode;
								activeExpander.shuffleMode = playlist.shuffleMode;
								activeExpander.repeatMode = playlist.repeatMode;
								expanded = activeExpander
										.addTracks(files, titles, descriptions, types)
										.build();
							}
						}
					}

					// Check whether the expander was cancelled
					if ((expander != null) && expander.isCancelled()) {
						// Expanding was cancelled (ostensibly by the user)
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						// Playlist expanded successfully
						setStatus(PlaylistStatus.EXPANDED);

						// Hand the expanded playlist to the audio service
						AudioService.onPlaylistExpanded(expanded);

						// Broadcast success
						if (expanded != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Update the current playlist
							currentPlaylist = expanded;

							// Include the ID of the expanded playlist
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									expanded.id);

							broadcastManager.sendBroadcast(broadcast);
						}

						// Save the expanded list (if warranted)
						if (shouldSave) {
							savePlaylist(expanded, fname);
						}
					} else {
						// Playlist did not expand
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Update current status
				setStatus(PlaylistStatus.SAVING);

				// Get file name or ref from which to save playlist
				final String fname =
						intent.getStringExtra(Audio481665_PlaylistManager.EXTRA_FILENAME);

				// Save the current playlist using fname as a file name
				// or reference
				savePlaylist(currentPlaylist, fname);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(final String fname, final long maxAgeMillisecs) {
		// Get a new loader and request the playlist identified by fname
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (loader != null) {
			try {
				// Clock time is the reference for file age
				final long time = System.currentTimeMillis();
				loader.load(this, fname);

				// Only go on if loading was neither cancelled nor failed
				if (loader.isCancelled() || loader.hasFailed()) {
					// Nothing loaded
				} else {
					// Playlist loaded.
					// If it's not stale, try processing it.

					// Check for data staleness
					final long dataAge = time - loader.timestamp;

					// A timestamp later than the start time (negative age) also counts as stale.
					// Example: with maxAge 86400000 and data saved 90000000 ms before the load
					// began, dataAge is 90000000, so the data is STALE.
					if ((maxAgeMillisecs > 0) &&
							((dataAge < 0) || (dataAge > maxAgeMillisecs))) {
						// Data STALE
						setStatus(PlaylistStatus.STALE);
					} else {
						// Data FRESH

						// Playlist loaded and is sufficiently new!
						// Try processing it!
						playlist = loader.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// Record the loaded playlist
						AudioService.onPlaylistLoaded(playlist);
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
	 * Also called after expanding, which is why SAVING is set again here. Every path that does not
	 * return after the SAVED broadcast ends in ERROR_SAVING: a null playlist, a null or empty
	 * name, or an IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String fname) {
		if (playlist != null) {
			if ((fname != null) && (!"".equals(fname))) {
				setStatus(PlaylistStatus.SAVING);

				// Get a new loader for the playlist
				// then save the playlist to the file location
				// identified by fname
				loader = new Playlist.PlaylistLoader(playlist);
				boolean saved = false;

				if (loader == null) {
					return;
				} else {
					try {
						loader.save(this, fname);
						saved = true;
						setStatus(PlaylistStatus.SAVED);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (saved) {
					// Playlist was saved
					final Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// Include the specified filename or reference to
					// the saved playlist
					broadcast.putExtra(EXTRA_FILENAME, fname);

					broadcastManager.sendBroadcast(broadcast);

					// A successful save will broadcast notice
					// that the playlist was saved
					return;
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fname, null);
	}

	/**
	 * Status is kept both in the field and in shared preferences. commit() writes synchronously so
	 * the static getStatus helpers, called from other components, see the change at once.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences sharedPrefs = getSharedPreferences(
				Audio481665_PlaylistManager.PREFS_ID, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(
						Audio481665_PlaylistManager.STATUS_PREF, newStatus.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(final ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences shared =
				wrapper.getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
		if (shared != null) {
			if (shared.contains(STATUS_PREF)) {
				// valueOf throws for any name not in PlaylistStatus; only setStatus writes this
				// key, and it always stores an enum name.
				status = PlaylistStatus.valueOf(shared.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static boolean isExpanding(final ContextWrapper wrapper) {
		final boolean expanding = getStatus(wrapper) == PlaylistStatus.EXPANDING;

		return expanding;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		final boolean loading = status == PlaylistStatus.LOADING;
		final boolean expanding = status == PlaylistStatus.EXPANDING;

		return (loading || expanding);
	}

	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		final boolean saving = status == PlaylistStatus.SAVING;
		final boolean expanding = status == PlaylistStatus.EXPANDING;

		return (saving || expanding);
	}

	/**
	 * Extras are added only when non-null. Load and save errors carry the file name, and expand
	 * errors carry the playlist ID.
	 */
	private void broadcastError(final String fname,
	                            final String id) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Include playlist status to hint at reason/cause
		// of error during fetch/expansion
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (fname != null) {
			// Attach file name/ref
			broadcast.putExtra(EXTRA_FILENAME, fname);
		}

		if (id != null) {
			// Attach unique ID from playlist that we
			// were performing operations on when the
			// error occurred
			broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	public static String getActionPrefix() { return ACTION_PREFIX; }
}
