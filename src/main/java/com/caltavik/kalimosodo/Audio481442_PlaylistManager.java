/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, and reports each outcome through in-process local broadcasts. Each step's status is
 * persisted to SharedPreferences, so other components can poll it through the static getters. The
 * static currentPlaylist is shared across requests: a successful load or expansion replaces it,
 * while expand and save read it, so one of those requests (or setCurrentPlaylist) must come first.
 * A cancel request is handled on the main thread in onStartCommand. It sets volatile flags that
 * the worker checks after each long step.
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

/*
 * A service for retrieving, expanding and saving playlists in the
 * background.  When a retrieval or expansion is finished, information
 * about it is broadcasted so that you don't have to know the exact
 * timing of when it finishes.
 */
public class Audio481442_PlaylistManager
		extends IntentService
{
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onStartCommand and
	 * onDestroy read it on the main thread. setStatus also persists it, so getStatus works
	 * without a running instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Every action and broadcast name begins with this prefix, which getActionPrefix exposes so
	 * receivers can match broadcasts.
	 */
	private static final String ACTION_PREFIX = "com.caltavik.kalimosodo.Audio481442.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_PREFIX = "com.caltavik.kalimosodo.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * Milliseconds; onHandleIntent treats zero or less as 'any age is acceptable'.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * Broadcast names become ACTION_PREFIX + "broadcast." + suffix, for example the prefix
	 * followed by "broadcast.ERROR".
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String PREFS_FILE_NAME = "com.caltavik.kalimosodo.Audio481442.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	/**
	 * Static so it survives between requests and service instances; IntentService stops itself
	 * once its queue is empty.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Held in fields rather than locals so onStartCommand and onDestroy on the main thread can
	 * reach the job that is in progress. savePlaylist also replaces loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so within this instance every later load or expand request reports
	 * cancellation.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	// --------------------------------------------------------------
	// Constructor
	// --------------------------------------------------------------

	public Audio481442_PlaylistManager()
	{
		// Names the worker thread that runs onHandleIntent.
		super( "Audio481442_PlaylistManager" );
	}

	// --------------------------------------------------------------
	// setCurrentPlaylist
	// --------------------------------------------------------------

	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}

	// --------------------------------------------------------------
	// getCurrentPlaylist
	// --------------------------------------------------------------

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	// --------------------------------------------------------------
	// onCreate
	// --------------------------------------------------------------

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set before any intent is handled, because every broadcast in this class goes through it.
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	// --------------------------------------------------------------
	// onDestroy
	// --------------------------------------------------------------

	@Override
	public void onDestroy()
	{
		// A loader is left untouched while saving so a write in progress is not abandoned;
		// otherwise any pending or running load or expansion is cancelled.
		if ( status != PlaylistStatus.SAVING && loader != null && ( loader.isPending() || loader.isRunning() ) )
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ( expander != null && ( expander.isPending() || expander.isRunning() ) )
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	// --------------------------------------------------------------
	// onStartCommand
	// --------------------------------------------------------------

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// Handling the ACTION_CANCEL intent right here rather than in
		// onHandleIntent means we can pre-empt whatever else that method
		// is doing.

		if ( intent != null )
		{
			final String action = intent.getAction();

			// This runs on the main thread while the worker may be inside loadPlaylist or
			// addTracks, so it only flips flags that the worker checks when those calls return.
			if ( ACTION_CANCEL.equals( action ) )
			{
				cancelled = true;

				if ( loader != null )
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if ( expander != null )
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The superclass queues the intent for onHandleIntent, including the cancel intent, which
		// is then ignored there.
		return super.onStartCommand( intent, flags, startId );
	}

	// --------------------------------------------------------------
	// onHandleIntent
	// --------------------------------------------------------------

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			String filename;

			if ( ACTION_LOAD.equals( action ) )
			{
				// Load a playlist from a file

				setStatus( PlaylistStatus.LOADING );

				filename = intent.getStringExtra( EXTRA_FILENAME );
				// The default applies when the extra is absent: 1000*60*60*24 = 86,400,000 ms,
				// which is one day.
				long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24 );

				if ( filename != null && !"".equals( filename ) )
				{
					// A cancel already received skips the file read entirely, leaving playlist
					// null.
					Playlist playlist = cancelled ? null : loadPlaylist( filename, maxAge );

					// Cancellation is checked after loading returns. A cancel that arrives
					// mid-load therefore produces CANCELLED_LOADING and an error broadcast instead
					// of a loaded or not-loaded broadcast. A cancelled expander left over from an
					// earlier request also takes this path.
					if ( !cancelled && ( loader == null || !loader.isCancelled() ) && ( expander == null || !expander.isCancelled() ) )
					{
						if ( playlist != null )
						{
							if ( playlist != null )
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
								broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
								// Assigned before sending so receivers that call
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra( EXTRA_FILENAME, filename );
								broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
								broadcastManager.sendBroadcast( broadcastIntent );
							}
						}
						else
						{
							// Reached when loadPlaylist returned null. EXTRA_STATUS tells why: for
							// example NOT_FOUND for a missing file, STALE for an old one, or still
							// LOADING if the loader reported failure.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
							broadcastIntent.putExtra( EXTRA_FILENAME, filename );
							broadcastManager.sendBroadcast( broadcastIntent );
						}
					}
					else
					{
						// Cancelled - broadcast an error

						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
				}
				else
				{
					// No file name given - broadcast an error

					setStatus( PlaylistStatus.ERROR_LOADING );
					// The filename was null or empty.
					broadcastError( filename, null );
				}
			}
			else if ( ACTION_EXPAND.equals( action ) )
			{
				// Expand a playlist

				setStatus( PlaylistStatus.EXPANDING );

				Playlist expandedPlaylist = null;
				// Read once so that a setCurrentPlaylist call during expansion does not change
				// which playlist is expanded.
				Playlist sourcePlaylist = currentPlaylist;

				if ( sourcePlaylist != null )
				{
					String sourcePlaylistId = sourcePlaylist.id;
					// All four IDs must name string-array resources. The default of 0 is not a
					// valid resource ID, so getStringArray would throw
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					filename = intent.getStringExtra( EXTRA_FILENAME );
					// A null filename passes this check, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

					if ( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, sourcePlaylist.id );
						return;
					}
					else if ( sourcePlaylist != null )
					{
						Resources resources = getResources();

						if ( resources != null )
						{
							// A fresh expander for each request. It keeps the source's id and name
							// and copies its folder and modes, so the expanded playlist behaves
							// like the source.
							expander = new Playlist.PlaylistExpander( sourcePlaylist.id, sourcePlaylist.name );

							if ( expander != null )
							{
								String[] resFiles = resources.getStringArray( filesResId );
								String[] resTitles = resources.getStringArray( titlesResId );
								String[] resDescriptions = resources.getStringArray( descriptionsResId );
								String[] resTrackTypes = resources.getStringArray( trackTypesResId );
								expander.folder = sourcePlaylist.folder;
								expander.loadMode = sourcePlaylist.loadMode;
								expander.shuffleMode = sourcePlaylist.shuffleMode;
								expander.repeatMode = sourcePlaylist.repeatMode;

								// The four arrays are parallel, one entry per track, taken in
								// resource order.
								expandedPlaylist = expander.addTracks( resFiles, resTitles, resDescriptions, resTrackTypes ).build();
							}
						}
					}

					// This is checked after build, so a cancel during addTracks wins even if a
					// playlist was produced.
					if ( expander != null && expander.isCancelled() )
					{
						// The expander was cancelled

						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, sourcePlaylistId );
					}
					else
					{
						if ( expandedPlaylist != null )
						{
							setStatus( PlaylistStatus.EXPANDED );

							// AudioService is notified before the broadcast goes out.
							AudioService.onPlaylistExpanded( expandedPlaylist );

							// Broadcast that the expanded playlist is available

							if ( expandedPlaylist != null )
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
								broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
								// Replacing the shared playlist means a later SAVE request writes
								// the expanded version.
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
								broadcastManager.sendBroadcast( broadcastIntent );
							}

							// Save the expanded playlist if requested

							if ( saveAfterExpanding )
							{
								// Runs on the same worker thread, so the final persisted status
								// becomes SAVED or ERROR_SAVING rather than EXPANDED.
								savePlaylist( expandedPlaylist, filename );
							}
						}
						else
						{
							// Expansion failed - broadcast an error

							setStatus( PlaylistStatus.ERROR_EXPANDING );
							broadcastError( null, sourcePlaylistId );
						}
					}
				}
				else
				{
					// No playlist to expand - broadcast an error

					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if ( ACTION_SAVE.equals( action ) )
			{
				// Save a playlist to a file

				setStatus( PlaylistStatus.SAVING );
				// Saves whatever is shared at this moment; if no playlist was loaded or set,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlistToSave = currentPlaylist;
				filename = intent.getStringExtra( EXTRA_FILENAME );
				savePlaylist( playlistToSave, filename );
			}
			else if ( ACTION_CANCEL.equals( action ) )
			{
				// Already handled in onStartCommand
			}
		}
	}

	// --------------------------------------------------------------
	// loadPlaylist
	// --------------------------------------------------------------

	private Playlist loadPlaylist( String filename, long maxAge )
	{
		Playlist playlist = null;

		// Stored in the field before loading so a cancel or onDestroy can mark it cancelled
		// mid-load.
		loader = new Playlist.PlaylistLoader();

		if ( loader != null )
		{
			try
			{
				// Sampled before the read so that time spent loading does not count toward the
				// playlist's age.
				long timeBeforeLoading = System.currentTimeMillis();

				loader.load( this, filename );

				if ( !loader.isCancelled() && !loader.hasFailed() )
				{
					// Ensure the playlist isn't too stale to use

					long playlistAge = timeBeforeLoading - loader.timestamp;

					// Zero or a negative maxAge disables the check. With maxAge 86,400,000 and a
					// stored timestamp 90,000,000 ms old, the result is STALE. A timestamp later
					// than the load start gives a negative age, which is also STALE.
					if ( maxAge <= 0 || playlistAge >= 0 && playlistAge <= maxAge )
					{
						// Only on this path is the status FRESH and AudioService notified. A
						// cancelled or failed loader returns null and leaves the status as it was.
						playlist = loader.createPlaylist( this );

						setStatus( PlaylistStatus.FRESH );
						AudioService.onPlaylistLoaded( playlist );
					}
					else
					{
						setStatus( PlaylistStatus.STALE );
					}
				}
			}
			catch ( FileNotFoundException e )
			{
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return playlist;
	}

	// --------------------------------------------------------------
	// savePlaylist
	// --------------------------------------------------------------

	private void savePlaylist( Playlist playlist, String filename )
	{
		// Stays false on every failure path (bad arguments or an IOException), so a single block
		// below reports all of them.
		boolean broadcastSaved = false;

		if ( playlist != null && filename != null && !"".equals( filename ) )
		{
			this.setStatus( PlaylistStatus.SAVING );
			// Wraps the playlist for writing. Because the status is SAVING at this point,
			// onDestroy will not cancel it.
			loader = new Playlist.PlaylistLoader( playlist );

			if ( loader == null )
			{
				return;
			}

			try
			{
				loader.save( this, filename );

				broadcastSaved = true;
				this.setStatus( PlaylistStatus.SAVED );

				Intent intent = new Intent();
				intent.setAction( BROADCAST_PLAYLIST_SAVED );
				intent.addCategory( Intent.CATEGORY_DEFAULT );
				intent.putExtra( EXTRA_FILENAME, filename );
				broadcastManager.sendBroadcast( intent );
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
		}

		if ( !broadcastSaved )
		{
			this.setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}

	// --------------------------------------------------------------
	// setStatus
	// --------------------------------------------------------------

	private void setStatus( PlaylistStatus status )
	{
		// The field is updated first, and broadcastError reads it, so callers set the status
		// before broadcasting an error.
		this.status = status;

		// commit writes synchronously, so getStatus elsewhere sees the new value at once. Callers
		// run on the worker thread.
		SharedPreferences prefs = getSharedPreferences( PREFS_FILE_NAME, Context.MODE_PRIVATE );

		if ( prefs != null )
		{
			final SharedPreferences.Editor editor = prefs.edit();

			if ( editor != null )
			{
				editor.putString( PREFS_KEY_STATUS, status.name() );
				editor.commit();
			}
		}
	}

	// --------------------------------------------------------------
	// getStatus
	// --------------------------------------------------------------

	static PlaylistStatus getStatus( ContextWrapper contextWrapper )
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences( PREFS_FILE_NAME, Context.MODE_PRIVATE );

		// Returns UNKNOWN until any status has been written. A stored name must match a
		// PlaylistStatus constant, or valueOf throws IllegalArgumentException.
		if ( prefs != null && prefs.contains( PREFS_KEY_STATUS ) )
		{
			String statusName = prefs.getString( PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name() );
			playlistStatus = PlaylistStatus.valueOf( statusName );
		}

		return playlistStatus;
	}

	// --------------------------------------------------------------
	// isExpanding
	// --------------------------------------------------------------

	static boolean isExpanding( ContextWrapper contextWrapper )
	{
		// Reflects only the last persisted status, which can come from an earlier service
		// instance.
		return Audio481442_PlaylistManager.getStatus( contextWrapper ) == PlaylistStatus.EXPANDING;
	}

	// --------------------------------------------------------------
	// isLoadingOrExpanding
	// --------------------------------------------------------------

	static boolean isLoadingOrExpanding( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = Audio481442_PlaylistManager.getStatus( contextWrapper );
		// An expand-then-save request moves through EXPANDING, EXPANDED, SAVING and SAVED, so this
		// is true only during the first step.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	// --------------------------------------------------------------
	// isSavingOrExpanding
	// --------------------------------------------------------------

	static boolean isSavingOrExpanding( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = Audio481442_PlaylistManager.getStatus( contextWrapper );
		// True during an expansion and during any save, including one that follows an expansion.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// --------------------------------------------------------------
	// broadcastError
	// --------------------------------------------------------------

	private void broadcastError( String filename, String sourcePlaylistId )
	{
		Intent intent = new Intent();
		intent.setAction( BROADCAST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		// Reports the status at the time of the call, which tells receivers whether the failure
		// was cancellation, loading, expanding or saving.
		intent.putExtra( EXTRA_STATUS, status.name() );

		if ( filename != null )
		{
			intent.putExtra( EXTRA_FILENAME, filename );
		}

		if ( sourcePlaylistId != null )
		{
			intent.putExtra( EXTRA_PLAYLIST_ID, sourcePlaylistId );
		}

		// Use LocalBroadcastManager, which sends it to receivers
		// registered in this process only.

		broadcastManager.sendBroadcast( intent );
	}

	// /////////////////////////////////////////////////////////////////
	// -----------------------------------------------------------------
	// STATIC METHODS
	// -----------------------------------------------------------------
	// /////////////////////////////////////////////////////////////////

	// --------------------------------------------------------------
	// createLoadIntent
	// --------------------------------------------------------------

	static Intent createLoadIntent( Context context, String filename )
	{
		// Addresses this service explicitly; the caller passes it to startService.
		Intent intent = new Intent( ACTION_LOAD, null, context, Audio481442_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		// Zero disables the staleness check, so a load started with this intent accepts a playlist
		// file of any age.
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );

		return intent;
	}

	// --------------------------------------------------------------
	// getActionPrefix
	// --------------------------------------------------------------

	public static String getActionPrefix()
	{
		// Lets receivers build filters for the broadcasts above, which all begin with this string.
		return ACTION_PREFIX;
	}
}
