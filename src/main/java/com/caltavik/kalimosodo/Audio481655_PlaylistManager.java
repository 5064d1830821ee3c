/*
 * Runs playlist work on a background worker: LOAD reads a saved playlist and checks how old it is,
 * EXPAND builds a new playlist from string-array resources on top of the current one, and SAVE
 * writes the current playlist to a file. Being an IntentService, it handles one intent at a time,
 * in order, so an EXPAND or SAVE sent after a LOAD works on the playlist that LOAD stored in the
 * static currentPlaylist. Each step records its status in a private SharedPreferences file, which
 * the static helpers read back for other components. Results go out as local broadcasts that carry
 * only a filename or playlist ID. CANCEL is handled on the main thread in onStartCommand, so it
 * can stop work already running on the worker.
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

/** Loads, expands, and saves playlists in the background using a service */
public class Audio481655_PlaylistManager extends IntentService {
	/**
	 * Last status passed to setStatus. It is volatile because the worker thread writes it while
	 * onDestroy and onStartCommand read it on the main thread. broadcastError copies it into the
	 * STATUS extra, so callers must set the status first.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader used by the last load or save, kept so the main thread can cancel it. onDestroy
	 * checks status SAVING before touching it, because saving reuses this field.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Keeps the last EXPAND's expander even after that intent finishes, so its cancelled state is
	 * still seen by a later LOAD check.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by CANCEL and never cleared in this instance. Once set, every later LOAD or EXPAND
	 * handled by the same instance reports a cancelled status instead of doing its work.
	 */
	private volatile boolean cancelled;
        /**
       * The current playlist, held statically; broadcasts carry only its ID.
       */
      private static Playlist currentPlaylist;
      private LocalBroadcastManager broadcaster;
      /** Sets the current playlist. */
      static void setPlaylist(Playlist playlist) { currentPlaylist = playlist; }
      /** Returns the current playlist. */
      static Playlist getPlaylist() {  return currentPlaylist; }
      
	public Audio481655_PlaylistManager() {
		super("Audio481655_PlaylistManager");
	}
	
	   @Override
      public void onCreate() {
		   super.onCreate();
		   // Created here, before any intent is handled, because every result path sends its
		   // broadcast through this manager.
		   broadcaster = LocalBroadcastManager.getInstance(this);
      }
	   /** 
       * Cancels loading or expanding that is still in progress, unless saving.
       */
      @Override 
      public void onDestroy() {
    	  // The loader is marked cancelled only while it is pending or running and not saving, so
    	  // a save in progress can finish writing its file.
    	  if (status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
    		  playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	  }
    	  if (this.playlistExpander != null) {
    		  if (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
        		  playlistExpander.cancel();
        	  }
    	  }
    	  super.onDestroy();
      }
      
      @Override
	  public int onStartCommand(Intent intent, int flags, int startId) {
    	  if (intent != null) {
		      final String action = intent.getAction();
		      // CANCEL is caught here because onHandleIntent would only see it after the current
		      // intent finished. This call runs on the main thread at once and flags the loader
		      // and expander that the worker is using.
		      if ("com.caltavik.kalimosodo.Audio481655.PlaylistManager.action.CANCEL".equals(action)) {
		    	  cancelled = true;
		    	  if (playlistLoader != null) {
		    		  playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		    	  }
		    	  if (playlistExpander != null) {
		    		  playlistExpander.cancel();
		    	  }
		    	  stopSelf();
		      }
    	  }
		   // The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
		   return super.onStartCommand(intent, flags, startId);
	   }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.caltavik.kalimosodo.Audio481655.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is missing. A value of 0 or less turns off
				// the age check in loadPlaylist.
				final long maxAge = intent.getLongExtra("com.caltavik.kalimosodo.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The load is skipped if a CANCEL has already arrived, and the check below then
				// reports CANCELLED_LOADING.
				Playlist playlist = cancelled ? null : loadPlaylist(filename, maxAge);
				// A cancel is seen from any of three sources: the flag, the loader, or a leftover
				// expander from an earlier EXPAND.
				if (cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} 
				else if (playlist != null) {
	    			// Broadcast a message so Activities know the playlist was loaded.
	    			if (playlist != null) {
	        			Intent broadcastIntent = new Intent();
	        			broadcastIntent.setAction("com.caltavik.kalimosodo.Audio481655.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			// The playlist is stored before the broadcast, so a receiver that calls
	        			// getPlaylist() with the broadcast ID finds it.
	        			currentPlaylist = playlist;
	        			broadcastIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME", filename);
	        			broadcastIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	        			broadcaster.sendBroadcast(broadcastIntent);
	        		}
	    		}
				else {
					// The STATUS extra explains the failure: NOT_FOUND, STALE or ERROR_LOADING. It
					// stays LOADING when the loader failed without throwing.
					Intent broadcastIntent = new Intent();
	    			broadcastIntent.setAction("com.caltavik.kalimosodo.Audio481655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			broadcastIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.STATUS", status.name());
	    			broadcastIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME", filename);
	    			broadcaster.sendBroadcast(broadcastIntent);

				}
			} 
			else if ("com.caltavik.kalimosodo.Audio481655.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion builds on whatever playlist a previous LOAD, EXPAND or setPlaylist
				// left behind. With none, the result is ERROR_EXPANDING and a broadcast with no
				// IDs.
				final Playlist sourcePlaylist = getPlaylist();
				if (null != sourcePlaylist) {
					final String playlistID = sourcePlaylist.id;
					// Callers must supply all four array IDs. The 0 default is not a valid
					// resource ID.
					final int audioResID = intent.getIntExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titleResID = intent.getIntExtra("com.caltavik.kalimosodo.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionResID = intent.getIntExtra("com.caltavik.kalimosodo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypeResID = intent.getIntExtra("com.caltavik.kalimosodo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveFilename = intent.getStringExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME");
					// Saving needs a non-empty filename and the flag. A null filename passes this
					// test, so with the flag set, savePlaylist receives null and reports
					// ERROR_SAVING.
					final boolean save = ("".equals(saveFilename) ? false : intent.getBooleanExtra("com.caltavik.kalimosodo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (null != playlistExpander) {
								final String[] audioURLs = resources.getStringArray(audioResID);
								final String[] titles = resources.getStringArray(titleResID);
								final String[] descriptions = resources.getStringArray(descriptionResID);
								final String[] trackTypes = resources.getStringArray(trackTypeResID);
								// The folder and the load, shuffle and repeat modes are copied so
								// the expanded playlist behaves like its source.
								playlistExpander.folder = sourcePlaylist.folder;
								playlistExpander.loadMode = sourcePlaylist.loadMode;
								playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
								playlistExpander.repeatMode = sourcePlaylist.repeatMode;
								playlist = playlistExpander.addTracks(audioURLs, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Reports the source playlist's ID, because the expanded playlist may not have
					// been built.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears of the new playlist first. Then it replaces the
						// current playlist before receivers get the broadcast.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
		        			Intent broadcastIntent = new Intent();
		        			broadcastIntent.setAction("com.caltavik.kalimosodo.Audio481655.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        			setPlaylist(playlist);
		        			broadcastIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		        			broadcaster.sendBroadcast(broadcastIntent);
		        		}
						// Saving happens after the EXPANDED broadcast, so the stored status moves
						// on to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, saveFilename);
						} 
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.caltavik.kalimosodo.Audio481655.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static current playlist. A missing playlist or filename gives
				// ERROR_SAVING.
				savePlaylist(getPlaylist(), intent.getStringExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME"));
			} 
			else if ("com.caltavik.kalimosodo.Audio481655.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns a playlist only when the load ends without cancellation, failure or exception and
	 * the saved data is fresh enough. Otherwise it returns null, with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		this.playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				final long ageStart = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				 if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
					 // The age is measured from the time just before loading began. For example,
					 // with maxAge 86,400,000 and a timestamp two days old, age is 172,800,000, so
					 // the result is STALE. A timestamp in the future gives a negative age, which
					 // is also STALE unless maxAge is 0 or less.
					 final long age = ageStart - this.playlistLoader.timestamp;
					 	if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					 		// Load playlist.
					 		playlist = this.playlistLoader.createPlaylist(this);
					 		setStatus(PlaylistStatus.FRESH);
					 		// AudioService receives the playlist before it is returned and
					 		// broadcast.
					 		AudioService.onPlaylistLoaded(playlist);
					 	}
					 	else { // not fresh enough
					 		setStatus(PlaylistStatus.STALE);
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
		}
		return playlist;
	}

	private void savePlaylist(final Playlist  playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Saving reuses the loader field, which is why onDestroy skips cancelling it while the
		// status is SAVING.
		this.playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (this.playlistLoader == null) { return; }
		try {
			this.playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.caltavik.kalimosodo.Audio481655.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	/**
	* Saves the current status in a user preference and allows
	* any app component to obtain the status from the preference.
	* */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		// commit() writes synchronously, so another component calling getStatus right after sees
		// the new value. The file name must match the one used in getStatus.
		SharedPreferences settings = getSharedPreferences("com.caltavik.kalimosodo.Audio481655.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	* Returns the status saved in the preferences.
	* */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		// Returns UNKNOWN when no status has ever been stored. Stored values come from setStatus
		// as enum names, so valueOf maps them back.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.caltavik.kalimosodo.Audio481655.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			final String strStatus = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(strStatus);
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (PlaylistStatus.EXPANDING == getStatus(context));
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
	}
	/**
	 * Passes max age 0, so a load started this way accepts a saved playlist of any age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent("com.caltavik.kalimosodo.Audio481655.PlaylistManager.action.LOAD", null, context, Audio481655_PlaylistManager.class);
		intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Reads the status field for the STATUS extra. Filename and playlist ID are added only when
	 * non-null, so receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistID) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.caltavik.kalimosodo.Audio481655.PlaylistManager.broadcast.ERROR");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.STATUS", status.name());
            if (filename != null) { broadcastIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME", filename); }
            if (playlistID != null) { broadcastIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.PLAYLIST_ID", playlistID); }
            broadcaster.sendBroadcast(broadcastIntent);
        }
	
	/** Gets the prefix used for the actions and broadcast messages belonging to Audio481655_PlaylistManager. */
	public static String getActionPrefix() {
		// Actions and broadcasts start with this prefix, but extra keys use
		// com.caltavik.kalimosodo.PlaylistManager.extra. instead.
		return "com.caltavik.kalimosodo.Audio481655.PlaylistManager.";
	}
}
