/*
 * Runs playlist loading, expanding and saving as an IntentService, one queued intent at a time on
 * a worker thread, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in a volatile field and in shared preferences, so the static helpers can
 * read progress from other components. The playlist that was last loaded or expanded is held in a
 * static field that LOAD and EXPAND replace and that EXPAND and SAVE read. A CANCEL intent is
 * acted on in onStartCommand on the main thread, setting flags that the worker checks after its
 * current load or expansion returns.
 */
package com.caltavik.kalimosodo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio481664_PlaylistManager extends IntentService {

	/**
	 * Written by the worker thread and read by onDestroy on the main thread, hence volatile;
	 * broadcastError copies its name into every error broadcast.
	 */
	private volatile PlaylistStatus status	= PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the most recent load or save, so cancel and onDestroy can reach
	 * whichever one is in flight.
	 */
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistExpander	expander;
	/**
	 * Once set, it stays true for the rest of this service instance, so later LOAD and EXPAND
	 * intents queued before stopSelf also end as cancelled.
	 */
	private volatile boolean			cancelled;
	private LocalBroadcastManager			broadcastManager;

	/**
	 * Static, so it outlives this service instance and is shared with any caller of the static
	 * accessors in the process.
	 */
	private static Playlist				currentPlaylist;


	public Audio481664_PlaylistManager() {
		super("Audio481664_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish, because savePlaylist also stores its loader in
		// this field and cancelling it could leave a partly written file.
		if (status != PlaylistStatus.SAVING &&
		    loader != null &&
		    (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null &&
		    (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread as soon as the intent arrives, before it is queued, which
		// is the only way a cancel can reach work already running in onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();

			if ((Audio481664_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}

		// The CANCEL intent is still queued, and its branch in onHandleIntent does nothing when it
		// comes up.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			String action = intent.getAction();

			if ((Audio481664_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				Playlist playlist = null;
				String filename = intent.getStringExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME");
				// Defaults to one day, 1000 * 60 * 60 * 24 = 86,400,000 ms, when the extra is
				// absent; createLoadIntent passes 0 instead, which loadPlaylist treats as no age
				// limit.
				long max_age_millisecs = intent.getLongExtra("com.caltavik.kalimosodo.PlaylistManager.extra.MAX_AGE_MILLISECS",
									     1000l * 60l * 60l * 24l);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Skips the read entirely when a cancel already came in, so the check below
				// reports CANCELLED_LOADING.
				playlist = cancelled ? null : loadPlaylist(filename, max_age_millisecs);

				// A cancel that arrives during the read is checked after it finishes, so a completed
				// load is not made current when a cancel arrived meanwhile.
				if (cancelled ||
				    (loader != null && loader.isCancelled()) ||
				    (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(Audio481664_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						i.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME", filename);
						i.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					// Here loadPlaylist has already set NOT_FOUND, STALE or ERROR_LOADING, and
					// that status name is sent so receivers can tell the cases apart.
					Intent i = new Intent();
					i.setAction(Audio481664_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.STATUS", status.name());
					i.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(i);
				}
			} else
			if ((Audio481664_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Playlist origPlaylist = getCurrentPlaylist();
				if (origPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept in a local so the error broadcasts below still name the playlist being
				// expanded.
				String origPlaylistId = origPlaylist.id;
				// A missing resource id arrives as 0, and getStringArray then fails with a
				// resource-not-found exception.
				int filesResId  = intent.getIntExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId  = intent.getIntExtra("com.caltavik.kalimosodo.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId  = intent.getIntExtra("com.caltavik.kalimosodo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId  = intent.getIntExtra("com.caltavik.kalimosodo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME");
				boolean saveAfterExpanding = false;
				// An empty filename turns saving off; a null filename still reads the flag, and
				// savePlaylist then rejects it with ERROR_SAVING.
				if (!"".equals(filename))
					saveAfterExpanding = intent.getBooleanExtra("com.caltavik.kalimosodo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylist.id);
					return;
				} else if (origPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
						if (expander != null) {
							String[] files		  = res.getStringArray(filesResId);
							String[] titles		  = res.getStringArray(titlesResId);
							String[] descriptions  = res.getStringArray(descriptionsResId);
							String[] trackTypes	= res.getStringArray(trackTypesResId);
							// The expanded playlist keeps the original playlist's folder and modes.
							expander.folder	 = origPlaylist.folder;
							expander.loadMode	 = origPlaylist.loadMode;
							expander.shuffleMode   = origPlaylist.shuffleMode;
							expander.repeatMode	 = origPlaylist.repeatMode;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checked after build returns, so an expansion cancelled midway is not made
				// current or saved.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(Audio481664_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						i.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(i);
					}
					// The save reuses the loader field, so from here on onDestroy leaves it
					// running.
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, origPlaylistId);
				}
			} else
			if ((Audio481664_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME"));
			} else
			if ((Audio481664_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
			}
		}
	}

	/**
	 * Returns the built playlist only when the file loaded, was not cancelled and is recent
	 * enough; otherwise it returns null with the reason left in the status.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so a slow read does not add to the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load leaves the status at LOADING and returns null.
				if (loader.isCancelled() ||
				    loader.hasFailed()) {
				} else {
					// Example: with the one-day limit and a timestamp 90,000,000 ms before now,
					// age exceeds 86,400,000 and the result is STALE; a timestamp later than now
					// gives a negative age, which is also STALE.
					long age = now - loader.timestamp;
					// a non-positive maximum age accepts a playlist of any age
					if (max_age_millisecs <= 0 ||
					    (age >= 0 && age <= max_age_millisecs)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else
						setStatus(PlaylistStatus.STALE);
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
	 * Writes the given playlist to the file, then broadcasts PLAYLIST_SAVED, or ERROR_SAVING when
	 * the input is missing or the write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null ||
		    filename == null ||
		    "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// This replaces the loader field, which onDestroy then treats as a save because the status
		// is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent i = new Intent();
			i.setAction(Audio481664_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(i);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// the status is also persisted so that other components can query it
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences sharedPrefs = getSharedPreferences(
						    "com.caltavik.kalimosodo.Audio481664.PlaylistManager",
						    MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored text names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = context.getSharedPreferences(
						    "com.caltavik.kalimosodo.Audio481664.PlaylistManager",
						    MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return result;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
		       status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Both statuses mark work that touches the current playlist or its file, so callers can avoid
	 * starting a conflicting request.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
		       status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The zero maximum age means a playlist loaded through this intent is accepted however old its
	 * timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent(Audio481664_PlaylistManager.getActionPrefix() + "action.LOAD",
				      null,
				      context,
				      Audio481664_PlaylistManager.class);
		i.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return i;
	}

	/**
	 * Either identifier is added only when non-null, so receivers must handle a broadcast that
	 * names neither file nor playlist.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(Audio481664_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			i.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			i.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
	 * broadcast.ERROR.
	 */
	public static String getActionPrefix()
	{
		return "com.caltavik.kalimosodo.Audio481664.PlaylistManager.";
	}

}
