package com.caltavik.kalimosodo;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.caltavik.kalimosodo.AudioService.PlaybackState;
import com.caltavik.kalimosodo.CacheItem.CacheState;
import com.caltavik.kalimosodo.Playlist.RepeatMode;
import com.caltavik.kalimosodo.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item click and
 * context menu listener for the playlist adapter, which is why updatePlaylistAdapter passes this
 * three times to the PlaylistAdapter constructor.
 */
public class Audio481662 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// Tags and constants
	static private final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	/**
	 * These keys are used by both onSaveInstanceState and onCreate, and each must be written and
	 * read with the same type: KEY_TRACK_INFO_SCROLL_Y as an int, KEY_GETTING_TRACK_INFO as a
	 * parcelable, the flags as booleans and the rest as strings.
	 */
	static private final String KEY_LAST_BAD7_HTML = "LastBad7Html";
	static private final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	static private final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	static private final String KEY_TRACK_INFO_DESCRIPTION= "TrackInfoDescription";
	static private final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	static private final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	static private final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	static private final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	static private final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	static private final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	static private final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	static private final String KEY_NEED_REFRESH = "NeedRefreshAction";
	/**
	 * These two keys are not bundle keys. They name the shuffle and repeat entries in the shared
	 * audio preferences, and the values are stored as enum names so that valueOf can read them
	 * back.
	 */
	static private final String KEY_AUDIO_PLAYIST_MODE = "PLAYLIST_MODE";
	static private final String KEY_AUDIO_REPEAT_MODE = "REPEAT_MODE";
	static private final String KEY_AUDIO_STATUS_TEXT = "StatusText";

	// Maximum age of the saved playlist: one day
	static private final long PLAYLIST_MAX_AGE_MILLISECONDS = 86400000L;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult to resume a
	 * pending ringtone request. It must stay distinct from RINGTONE_CODE, NOTIFICATION_CODE and
	 * ALARM_CODE, because those also serve as permission request codes.
	 */
	static private final int REQUEST_CODE_WRITE_SETTINGS = 50;

	// Context menu group codes
	static private final int TRACK_INFO_CODE = 6;
	/**
	 * These group ids also serve as request codes: requestRingtonePermission passes them to
	 * ActivityCompat.requestPermissions, and they return in onRequestPermissionsResult. Each menu
	 * item carries the track position in its item id instead.
	 */
	static private final int RINGTONE_CODE = 1;
	static private final int NOTIFICATION_CODE = 2;
	static private final int ALARM_CODE = 3;
	static private final int SHARE_CODE = 4;
	/**
	 * Cache and playback group codes routed by onContextItemSelected. Each acts on the track at
	 * the position stored in the menu item's id.
	 */
	static private final int QUEUE_DOWNLOAD_CODE = 11;
	static private final int DOWNLOAD_IMMEDIATELY_CODE = 12;
	static private final int CANCEL_DOWNLOAD_CODE = 13;
	static private final int PLAY_NOW_CODE = 14;
	static private final int PLAY_NEXT_CODE = 15;
	static private final int CACHE_PAUSE_CODE = 16;
	static private final int CACHE_STOP_CODE = 17;
	static private final int CACHE_REWIND_CODE = 18;
	static private final int DELETE_CACHED_FILE_CODE = 19;

	static private boolean defaultEnabled = true;

	/**
	 * Shared by all instances. isParentReachable asks it, with the "material" key, whether the
	 * parent screen can be reached.
	 */
	static private AndromoActivity.ActivityHelper reachabilityChecker = new AndromoActivity.ActivityHelper();

	// Application name index used for the share text
	int appNameIndex = -1;

	// UI colors
	private int primaryColor = -536870913;
	/**
	 * applyToolbarColors recomputes both colors. The primary color tints the play, pause, prev and
	 * next icons, the time and title texts, and the active mode indicators. The secondary color
	 * tints the inactive shuffle and repeat indicators.
	 */
	private int secondaryColor = -536870913;
	private int toolbarSwatchColor;

	// Audio service and cache service
	private AudioService audioService;
	/**
	 * serviceBound is set only by onServiceConnected. serviceBindPending marks a bindService call
	 * that has not connected yet, so onStart and playTrack do not bind a second time, and onStop
	 * still unbinds it.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	private AudioCacheService cacheService;
	/**
	 * Holds the return value of bindService, so it is true as soon as the system accepts the bind
	 * request, before cacheServiceConnection is called.
	 */
	private boolean cacheBound;
	private AudioTask cacheMonitor;
	/**
	 * Started by cacheServiceConnection on each connection and cancelled and cleared in onStop.
	 */
	private CacheUpdateTask cacheUpdateTask;
	private LocalBroadcastManager broadcastManager;

	// Data members
	private int pendingRequestCode = -1;
	/**
	 * Remembers which ringtone, notification or alarm request, and which track, is waiting on the
	 * storage permission dialog or the write-settings screen. -1 means nothing is pending, and
	 * every outcome path resets both fields to -1.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Read again from the podcast preferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created while the activity is constructed, so it is bound to the main looper. showTrackInfo
	 * and onPrepareDialog post to it so that their dialog and toast work runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Created lazily by showToast and reused afterwards, so quick mode toggles replace the visible
	 * text instead of queuing several toasts.
	 */
	private Toast toast = null;

	// Command extensions and menu options
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on every tick of titleBlinker to alternate the visibility of the current time view.
	 */
	private boolean blinkVisible = false;

	// Data members saved in onSaveInstanceState
	boolean showingTrackInfo;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Read from the live scroll view only when the state is saved while the info dialog is open.
	 * It is reset to 0 when new info is shown, and onPrepareDialog applies it after layout.
	 */
	int trackInfoScrollY;
	/**
	 * Mirrors the last text given to setTrackTitle. Several paths compare it with the no_track
	 * string to decide whether a real title should be kept or overwritten.
	 */
	private String statusText;
	/**
	 * Set when refresh progress is requested before the refresh menu item exists.
	 * onCreateOptionsMenu then starts the progress once the item has been found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh action. It is true only for expandable
	 * playlists.
	 */
	private boolean needsRefresh;
	/**
	 * True when the playlist comes from the playlist manager, by loading or expanding, rather than
	 * being built directly from the resource arrays. It controls saving in onStop and re-syncing
	 * in onRestart.
	 */
	private boolean playlistExpandable;

	// Display and orientation
	private int displayRotation = -1;

	// Current activity data
	private Playlist playlist;
	/**
	 * autoPlayFirstTrack and pendingAutoPlayTrack are used up by whichever of
	 * updatePlaylistAdapter or the player connection first has both a playlist and a service. A
	 * value of -1 means no specific track is waiting.
	 */
	private boolean autoPlayFirstTrack;
	private int pendingAutoPlayTrack = -1;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
	 */
	private boolean retainingInstance;

	// UI components
	private View trackInfoView;
	/**
	 * progressBar and titleView are set to null in onStop, so the next update finds them again
	 * through findViewById.
	 */
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Assigned in onCreate and dereferenced without null checks by many receivers and click paths,
	 * which therefore rely on onCreate having run.
	 */
	protected RecyclerView recyclerView;

	// Layout manager for list index scrolling
	protected LinearLayoutManager layoutManager;

	// Broadcast Receivers
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * The refresh menu item, or null before the options menu is created or when the refresh action
	 * was removed. showRefreshProgress falls back to the startProgressWhenReady flag while it is
	 * null.
	 */
	private MenuItem refreshItem;

	// Metadata loading
	AudioItem pendingItem;
	/**
	 * The metadata task currently running for the track info dialog. The progress dialog's cancel
	 * listener and onDestroy cancel it, and the playlist receiver checks whether it is still
	 * PENDING.
	 */
	LoadTask loadTask;
	/**
	 * Saved and restored with the instance state. differsFromLastBadUrl compares it with a live
	 * stream uri to decide whether stream metadata is fetched again.
	 */
	volatile String lastHtmlKey;

	@Override
	protected boolean isParentReachable()
	{
		boolean hasParentAccess;
		// The result comes from the shared helper, checked against the "material" key for this
		// activity.
		hasParentAccess = reachabilityChecker.isReachable(this, "material");
		return hasParentAccess;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		Resources res = getResources();
		// The parent class names come from a string array resource, not from code.
		String[] categoryArray = res.getStringArray(R.array.activity_000_classes);
		return categoryArray;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio481662_activity_title);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		boolean restoringTrackInfo;

		super.onCreate(savedInstanceState);

		// Set the event broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Build default toolbar
		setToolbarTitle(R.string.Audio481662_activity_title);
		
		// Attach the music controller after finding it
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// NO_ID as the inflated id leaves the inflated root with whatever id its own layout
		// declares. If inflation returns null, the stub is hidden so that it takes no space.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if ( controls == null )
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Set up shared UI components in the audio controller
		if ( playButton == null )
		{
			// Play and pause are kept in fields because updatePlayPauseButtons switches their
			// visibility later. The other buttons only need a click listener, which onClick
			// dispatches by view id.
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if ( playButton != null )
		{
			playButton.setOnClickListener(this);
		}
		if ( pauseButton == null )
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if ( pauseButton != null )
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if ( button != null )
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if ( button != null )
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if ( button != null )
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if ( button != null )
		{
			button.setOnClickListener(this);
		}

		// Set up the track list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Lets RecyclerView skip a relayout of itself when adapter content changes, because its
		// own size does not depend on how many rows there are.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Get the application name index used for the share text
		if ( appNameIndex == -1 )
		{
			// Looked up only once; -1 means not resolved yet. The index is used later to build the
			// share text fallback.
			appNameIndex = AppIdentity.getAppNameResId(this);
		}
		
		// Restore state if we are recreated after being killed
		if ( savedInstanceState != null )
		{
			// restoringTrackInfo also becomes true when a metadata lookup was still running at
			// save time, that is when pendingItem comes back. It chooses the playlist load timeout
			// below.
			restoringTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = restoringTrackInfo;
			lastHtmlKey = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
			pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if ( pendingItem != null )
			{
				restoringTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_AUDIO_STATUS_TEXT);
			// Puts back the last title text before any service connects, so a recreated screen
			// does not flash the placeholder.
			if ( statusText != null )
			{
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
			needsRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
			
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
			// A restored pending track takes precedence because the intent extra below is read
			// only when there is no saved state.
			pendingAutoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
		}
		else
		{
			restoringTrackInfo = false;
		}

		// Process the intent of this activity
		Intent intent = getIntent();
		if ( intent != null && savedInstanceState == null )
		{
			// -1 means the intent requested no autoplay track. A recreated screen keeps the one
			// not yet played instead.
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirstTrack = false;
		// When the manager is already loading or expanding, for example after a recreation, no new
		// request is sent; the manager's broadcast will deliver the playlist to
		// PlaylistManagerReceiver.
		if ( Audio481662_PlaylistManager.isLoadingOrExpanding(this) == false )
		{
			// Whether the playlist is expandable is decided from the track type and file arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio481662_track_types, R.array.Audio481662_track_files);
			if ( playlistExpandable == true )
			{
				needsRefresh = true;
				
				// Load the saved playlist. Accept any age only when not restoring track info.
				long loadTimeout = ( showingTrackInfo == false && restoringTrackInfo == false ) ? PLAYLIST_MAX_AGE_MILLISECONDS : 0L;
				// The result arrives as a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED,
				// which triggers expandPlaylist.
				loadPlaylist(loadTimeout);
			}
			else
			{
				// Build the playlist from the resource arrays
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

				// override the default location for audio content
				builder.folder = "Audio481662/playlist_912670_653135_481662";

				// The four resource arrays are parallel, so index i of each describes the same
				// track. Here the playlist is built synchronously, so updatePlaylistAdapter can
				// show it immediately.
				Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
						R.array.Audio481662_track_files,
						R.array.Audio481662_track_titles,
						R.array.Audio481662_track_descriptions,
						R.array.Audio481662_track_types);
				trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;

				// The playlist does not contain shuffle or repeat states, so get them from the
				// app preferences.
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				// The id is the activity class name, which is the same id expandPlaylist sets, so
				// playlists built on either path carry it.
				trackBuilder.id = getClass().getName();

				// Build the playlist object and display it.
				playlist = trackBuilder.build();
				// If the player service is already connected at this point, this call can also
				// start the pending autoplay.
				updatePlaylistAdapter();
			}
		}
		else
		{
			// Save the state of expandable playlists on first creation for later reference.
			if ( savedInstanceState == null )
			{
				// Only on first creation; a recreated activity has already restored these values
				// from the bundle.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio481662_track_types, R.array.Audio481662_track_files);
				needsRefresh = playlistExpandable;
			}
			
			// If the options menu does not exist yet, this only sets startProgressWhenReady, and
			// onCreateOptionsMenu starts the indicator later.
			if ( Audio481662_PlaylistManager.isExpanding(this) == true )
			{
				showRefreshProgress();
			}
		}
		// The hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the list banner ad into the top of the activity.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get the default display and record its rotation.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if ( display != null )
		{
			// Stays -1 when there is no default display.
			displayRotation = display.getRotation();
		}

		// Set the UI colors
		applyToolbarColors(-1);
	}

	// Set custom colors on activity toolbar children. -1 means the colors come from the toolbar theme.
	private void applyToolbarColors(int backgroundColor)
	{
		// -1 takes the text color from the toolbar theme. If the theme attribute does not resolve
		// (resId 0), primaryColor keeps its previous value. Any other argument, such as a swatch
		// background passed by onToolbarSwatchReady, is used directly as the primary color.
		if ( backgroundColor == -1 )
		{
			int resId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if ( resId != 0 )
			{
				primaryColor = ThemeUtils.getToolbarTextColor(ThemeUtils.wrapTheme(this, resId));
			}
		}
		else
		{
			primaryColor = backgroundColor;
		}
		// The secondary color starts equal to the primary one and is replaced by a theme-derived
		// secondary only when the toolbar theme resolves.
		secondaryColor = primaryColor;

		// Colorize the inactive indicators from the toolbar theme
		int resId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if ( resId != 0 )
		{
			secondaryColor = ThemeUtils.getToolbarSecondaryColor(ThemeUtils.wrapTheme(this, resId), primaryColor);
		}
		
		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if ( imageView != null )
		{
			// SRC_IN replaces every opaque pixel of the icon with the filter color and keeps the
			// icon's alpha, so the shape stays the same and only the color changes.
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if ( imageView != null )
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if ( textView != null )
		{
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if ( textView != null )
		{
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if ( imageView != null )
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if ( imageView != null )
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if ( imageView != null )
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if ( imageView != null )
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		textView = (TextView) findViewById(R.id.time_total);
		if ( textView != null )
		{
			textView.setTextColor(primaryColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int backgroundColor)
	{
		// A swatch value of -1 leaves the controls background as it was, but the icon and text
		// colors are still applied again from backgroundColor.
		if ( swatchColor != -1 )
		{
			toolbarSwatchColor = swatchColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if ( layout != null )
			{
				layout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColors(backgroundColor);
	}

	static private String getEventName()
	{
		String activityName;
		// Lowercasing "Audio" gives the event name "audio_event".
		activityName = "Audio".toLowerCase() + "_event";
		return activityName;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Refreshed on every start, so a preference changed elsewhere takes effect when the user
		// returns to this screen.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to the audio service
		if ( !serviceBound && !serviceBindPending )
		{
			// The flag is set before the bind call, so a second onStart, or a playTrack call, made
			// before onServiceConnected does not issue another bind.
			serviceBindPending = true;
			Intent bindIntent = new Intent("com.caltavik.kalimosodo.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.caltavik.kalimosodo.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if ( !cacheBound )
		{
			// Records whether the bind request was accepted, so onStop unbinds only a connection
			// that exists.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// sets the field back to null, so each start and stop pair registers exactly once.
		if ( audioReceiver == null )
		{
			// Get a filter for the audio service broadcasts
			IntentFilter audioFilter = new IntentFilter("com.caltavik.kalimosodo.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.caltavik.kalimosodo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.caltavik.kalimosodo.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.caltavik.kalimosodo.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.caltavik.kalimosodo.broadcast.ERROR");
			// An intent matches only when every category it carries is in the filter. Adding
			// DEFAULT lets broadcasts with no category or with the DEFAULT category through.
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Receiver will catch and handle own intents
			audioReceiver = new AudioServiceReceiver();
			if ( audioReceiver != null )
			{
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}
		if ( ringtoneReceiver == null )
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.caltavik.kalimosodo.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.caltavik.kalimosodo.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Receiver will catch and handle own intents
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
			{
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if ( playlistReceiver == null )
		{
			// Collect all events of the playlist manager
			IntentFilter filter = new IntentFilter("com.caltavik.kalimosodo.Audio481662.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.caltavik.kalimosodo.Audio481662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.caltavik.kalimosodo.Audio481662.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.caltavik.kalimosodo.Audio481662.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.caltavik.kalimosodo.Audio481662.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Receiver will catch and handle own intents
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null )
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		if ( cacheReceiver == null )
		{
			IntentFilter cacheFilter = new IntentFilter("com.caltavik.kalimosodo.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}
		// audioService is cleared only in onDestroy, so after a restart this call uses the
		// reference from the previous binding until onServiceConnected replaces it; on a first
		// start it shows the disabled controls.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only expandable playlists are re-synced. Status EXPANDED expands again, SAVED reloads
		// with the one-day limit, and any other status does nothing.
		if ( playlistExpandable == true )
		{
			AdManager.refresh();
			
			PlaylistStatus status = Audio481662_PlaylistManager.readStatus(this);
			if ( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if ( status == PlaylistStatus.SAVED )
			{
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECONDS);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Runs on every pause, so the list position is stored before the user leaves, and
		// updatePlaylistAdapter scrolls back to it later.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		//reloading the banner ad again
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Skipped while the manager is saving or expanding, so a second save does not overlap the
		// one already in progress.
		if ( playlistExpandable == true && Audio481662_PlaylistManager.isSavingOrExpanding(this) == false )
		{
			savePlaylist();
		}
		if ( cacheUpdateTask != null )
		{
			// cancel(true) makes isCancelled true, which ends the cache task's loops early, and
			// onPostExecute then does not run.
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		// A completed bind and one still pending (serviceBound false) are both undone here.
		if ( serviceBound || serviceBindPending )
		{
			// Unbinding removes the connection whether or not onServiceConnected has run yet.
			unbindService(playerServiceConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if ( cacheBound )
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if ( audioReceiver != null )
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if ( ringtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if ( playlistReceiver != null )
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if ( cacheReceiver != null )
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Cleared so that updatePlaybackUi and setTrackTitle look up the views again after a
		// restart.
		titleView = null;
		progressBar = null;

		// Don't leave the progress indicator running if the user navigates off the activity.
		hideRefreshProgress();
	}

	@Override
	protected void onDestroy()
	{
		// The metadata task is cancelled before the activity is destroyed, so it cannot deliver
		// results to a dead screen.
		if ( loadTask != null )
		{
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The flag is cleared again in the next onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		
		// Saved only while a lookup is outstanding. onCreate treats its presence as a sign that
		// track info is being restored.
		if ( pendingItem != null )
		{
			state.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
		}
		state.putString(KEY_LAST_BAD7_HTML, lastHtmlKey);
		state.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll position is read from the live view only while the dialog is showing.
		// Otherwise the key is left out, and onCreate reads the default 0.
		if ( showingTrackInfo == true && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if ( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		state.putString(KEY_TRACK_INFO_TITLE, trackTitle);
		state.putString(KEY_TRACK_INFO_ALBUM, trackAlbum);
		state.putString(KEY_TRACK_INFO_ARTIST, trackArtist);
		state.putString(KEY_TRACK_INFO_YEAR, trackYear);
		state.putString(KEY_TRACK_INFO_SHOUTCAST, trackShoutcast);
		state.putString(KEY_TRACK_INFO_DESCRIPTION, trackDescription);

		state.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		state.putBoolean(KEY_NEED_REFRESH, needsRefresh);

		state.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
		state.putInt("AutoPlayTrack", pendingAutoPlayTrack);
		state.putString(KEY_AUDIO_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	private void expandPlaylist()
	{
		// Builds the empty default playlist, hands it to the manager as the current one, and asks
		// the manager service to expand it from the same four arrays. The result arrives as
		// PLAYLIST_EXPANDED or as an ERROR broadcast.
		Intent intent = new Intent("com.caltavik.kalimosodo.Audio481662.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio481662_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		// override the default location for audio content
		builder.folder = "Audio481662/playlist_912670_653135_481662";

		builder.loadMode = Playlist.LoadMode.AUTOMATIC;

		// The playlist does not contain shuffle or repeat states, so get them from the
		// app preferences.
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();

		// Hand the current playlist to the playlist manager.
		Audio481662_PlaylistManager.setCurrentPlaylist(builder.build());
		
		// Set the parallel arrays we're using as the data source.
		intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio481662_track_files);
		// The manager gets resource ids rather than values, so it reads the same parallel arrays
		// that onCreate uses.
		intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio481662_track_titles);
		intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio481662_track_descriptions);
		intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio481662_track_types);
		
		// The same file name is used by loadPlaylist, savePlaylist and createLoadIntent. Changing
		// one of them without the others would split the saved state across two files.
		intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME", "Audio481662_playlist.json");
		intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The progress indicator stays up until PLAYLIST_EXPANDED or ERROR_EXPANDING calls
		// hideRefreshProgress, or until onStop hides it.
		showRefreshProgress();
	}
	
	private void updatePlaylistAdapter()
	{
		if ( recyclerView == null )
		{
			return;
		}
		
		// Build the adapter or give the existing adapter the new playlist.
		if ( recyclerView.getAdapter() == null )
		{
			// The adapter is created once. Later calls give it the new playlist, so the
			// RecyclerView keeps the same adapter instance.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio481662));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if ( adapter != null )
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		// Scroll the list to the visible position of the previous session.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if ( preferences != null )
		{
			// listIndex is written by savePlaybackState; 0, the top of the list, is used when it
			// is missing.
			int first = preferences.getInt("listIndex", 0);
			if ( layoutManager != null )
			{
				layoutManager.scrollToPosition(first);
			}
		}

		// Start the player once when we have the data ready for display.
		if ( playlist != null && audioService != null )
		{
			// A pending track index takes priority over first-track autoplay. A track plays only
			// if the service is stopped, or paused on a different playlist, so a playing service
			// is never interrupted, and the pending request is dropped either way. For example,
			// with AutoPlayTrack 3 and the service paused on this same playlist, nothing plays and
			// the field becomes -1.
			if ( pendingAutoPlayTrack >= 0 )
			{
				// There is an active autoplay intent
				boolean isUsingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if ( audioService.isStopped() || ( audioService.isPaused() && !isUsingPlaylist ) )
				{
					playTrack(pendingAutoPlayTrack);
				}
				pendingAutoPlayTrack = -1;
			}
			else if ( autoPlayFirstTrack == true )
			{
				boolean isUsingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if ( audioService.isStopped() || ( audioService.isPaused() && !isUsingPlaylist ) )
				{
					playTrack(0);
				}
			}
			// Reached only when both a playlist and a service exist, so autoplay waits for that
			// moment instead of being dropped early.
			autoPlayFirstTrack = false;
		}
	}
	
	@Override
	public final void onItemClick(int position)
	{
		// Validate the position
		if ( position < 0 )
		{
			return;
		}

		// Negative positions, such as RecyclerView's NO_POSITION value of -1, never reach
		// playback.
		playTrack(position);

		// Set up the event analytics package
		String category = getEventName();
		String action = getActivityTitleForAnalytics();
	}

	// Utility to start the track identified by position in the playlist.
	private void playTrack(int position)
	{
		if ( playlist != null )
		{
			// The selection moves to the chosen track even when no service is connected.
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
		if ( item != null && audioService != null )
		{
			// The service gets this playlist, a reset error count and uncached playback before the
			// play command arrives, so the index in the intent refers to this playlist.
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setPlayCached(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.caltavik.kalimosodo.extra.TRACK_INDEX", position);

			startService(intent);

			titleView = null;
			// Without a connection, the same play intent is used to bind, and the flag keeps
			// onStart from binding again. Once connected, the controls are refreshed immediately.
			if ( !serviceBound )
			{
				serviceBindPending = true;
				bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	// Utility to get a handle on the shared preferences file that contains the repeat mode and shuffle mode.
	private SharedPreferences getAudioPreferences()
	{
		SharedPreferences preferences;
		// A fixed preferences file name shared across activities for the shuffle and repeat modes,
		// unlike getPreferences, which this class uses for its per-activity list position.
		preferences = getSharedPreferences("com.caltavik.kalimosodo.AudioActivity", MODE_PRIVATE);
		return preferences;
	}

	// Utility to set the repeat mode of the service, the playlist and the preferences.
	private void setRepeatMode(RepeatMode repeatMode, String msg)
	{
		// The mode is applied in four places: the service, the local playlist, the indicator, and
		// the preferences that later playlists read through getRepeatMode.
		if ( audioService != null )
		{
			audioService.setRepeatMode(repeatMode);
		}
		if ( playlist != null )
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getAudioPreferences();
		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null )
			{
				editor.putString(KEY_AUDIO_REPEAT_MODE, repeatMode.name());
				// commit writes synchronously, so the next getRepeatMode, for example from
				// onPrepareOptionsMenu, already sees the new value.
				editor.commit();
			}
		}
		
		if ( msg != null && msg.length() > 0 )
		{
			showToast(msg);
		}
	}

	private void setShuffleMode(ShuffleMode shuffleMode, String msg)
	{
		// The local playlist is shuffled first. The service's playlist is then shuffled only when
		// its order differs, so when both fields point to the same object it is shuffled once:
		// after shuffle(), hasSameOrder is true and the second shuffle is skipped.
		if ( playlist != null )
		{
			playlist.shuffleMode = shuffleMode;
			if ( shuffleMode == ShuffleMode.SHUFFLE )
			{
				playlist.shuffle();
			}
		}
		Playlist p = ( audioService != null ) ? audioService.getPlaylist() : null;
		if ( p != null )
		{
			p.shuffleMode = shuffleMode;
			if ( shuffleMode == ShuffleMode.SHUFFLE )
			{
				// Don't shuffle the same playlist twice
				if ( playlist != null ? !p.hasSameOrder(playlist) : true )
				{
					p.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = getAudioPreferences();
		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null )
			{
				editor.putString(KEY_AUDIO_PLAYIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		
		if ( msg != null && msg.length() > 0 )
		{
			showToast(msg);
		}
	}

	// Utility to get the currently expected repeat mode
	private RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;
		
		SharedPreferences preferences = getAudioPreferences();
		if ( preferences != null )
		{
			String repeatModeName = preferences.getString(KEY_AUDIO_REPEAT_MODE, RepeatMode.OFF.name());
			// The stored preference is the source of truth, and OFF is used when nothing is
			// stored. The fallback chain below applies only if no preferences object is returned.
			repeatMode = RepeatMode.valueOf(repeatModeName);
		}
		if ( repeatMode == null )
		{
			if ( playlist != null )
			{
				repeatMode = playlist.repeatMode;
			}
			else if ( audioService != null )
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}
	
	// Utility to get the currently expected shuffle mode
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = null;
		
		SharedPreferences preferences = getAudioPreferences();
		if ( preferences != null )
		{
			String shuffleModeName = preferences.getString(KEY_AUDIO_PLAYIST_MODE, ShuffleMode.SEQUENTIAL.name());
			// Same rule as getRepeatMode: the preference wins, with SEQUENTIAL as the stored
			// default.
			shuffleMode = ShuffleMode.valueOf(shuffleModeName);
		}
		if ( shuffleMode == null )
		{
			if ( playlist != null )
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if ( audioService != null )
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}
	
	// Utility to save the list position and the playback state in the activity preferences.
	private void savePlaybackState()
	{
		if ( layoutManager != null )
		{
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example when the list is empty, and that is stored as 0.
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( first == -1 )
			{
				first = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if ( preferences != null )
			{
				SharedPreferences.Editor editor = preferences.edit();
				if ( editor != null )
				{
					editor.putInt("listIndex", first);
					if ( playlist != null )
					{
						// The player state and current index are written in the same commit as the
						// list position, and only when a playlist exists.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is enabled, the share action always sits in the toolbar with its icon;
		// otherwise it is removed from the menu.
		if ( shareMenuEnabled == true )
		{
			MenuItem item = menu.findItem(R.id.share);
			if ( item != null )
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if ( item != null )
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Show the refresh action only on expandable playlists
		if ( needsRefresh == true )
		{
			// The refresh item is captured only when it is kept. A progress request that came
			// earlier, and was stored in startProgressWhenReady, starts now.
			refreshItem = menu.findItem(R.id.refresh);
			if ( startProgressWhenReady == true )
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			// With the item removed and refreshItem null, showRefreshProgress only sets the flag.
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		int itemId;

		// Try to set the shuffle option to the correct state.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if ( item != null )
		{
			SubMenu sub = item.getSubMenu();
			if ( sub != null )
			{
				// SEQUENTIAL checks the off entry; any other mode checks the on entry.
				ShuffleMode shuffleMode = getShuffleMode();
				itemId = ( shuffleMode == ShuffleMode.SEQUENTIAL ) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				item = sub.findItem(itemId);
				if ( item != null )
				{
					item.setChecked(true);
				}
			}
		}
			
		// Try to set the repeat option to the correct state.
		item = menu.findItem(R.id.repeat_mode);
		if ( item != null )
		{
			SubMenu sub = item.getSubMenu();
			if ( sub != null )
			{
				// The off entry is the default for OFF and for any mode without its own case.
				itemId = R.id.repeat_mode_off;
				RepeatMode repeatMode = getRepeatMode();
				switch ( repeatMode )
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				
				item = sub.findItem(itemId);
				if ( item != null )
				{
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// true means this method handled the item. false passes the item on to the base class at
		// the end.
		boolean processed = true;
		Intent intent;
		String msg;

		switch ( item.getItemId() )
		{
			case R.id.goto_current_track:
				// This entry only shows a no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
			{
				// The list position is saved first, so updatePlaylistAdapter can scroll back to it
				// after the expanded playlist arrives.
				savePlaybackState();
				expandPlaylist();

				// Set up the event analytics package
				String category = getEventName();
				String action = getActivityTitleForAnalytics();

				break;
			}

			case R.id.repeat_mode_off:
				// Without a playlist, the repeat entries are left to the base class.
				if ( playlist != null )
				{
					msg = null;
					setRepeatMode(RepeatMode.OFF, msg);
				}
				else
				{
					processed = false;
				}
				break;

			case R.id.repeat_mode_all:
				if ( playlist != null )
				{
					msg = null;
					setRepeatMode(RepeatMode.ALL_TRACKS, msg);
				}
				else
				{
					processed = false;
				}
				break;

			case R.id.repeat_mode_single:
				if ( playlist != null )
				{
					msg = null;
					setRepeatMode(RepeatMode.ONE_TRACK, msg);
				}
				else
				{
					processed = false;
				}
				break;
		
			case R.id.shuffle_mode_off:
				// After the mode changes, processed stays false, so the base class also receives
				// the item.
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				processed = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				processed = false;
				break;

			case R.id.share:
			{
				// When the service has a track, the share text is the now-playing text, unless it
				// is empty or the no_track placeholder, plus the item uri when the item allows
				// sharing it. For example, text "X" with uri "u" gives listening_to("X") followed
				// by " u". Otherwise the playlist's current item is used, and the app name is the
				// last fallback.
				String share = "";
				if ( audioService != null && audioService.hasTrack() == true )
				{
					String nowPlayingText = audioService.getNowPlayingText();
					if ( nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)) )
					{
						share = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem nowPlaying = audioService.getCurrentItem();
					if ( nowPlaying != null && nowPlaying.shouldShareUri() == true )
					{
						if ( share.length() > 0 )
						{
							share += " ";
						}
						share += nowPlaying.uri;
					}
				}
				else
				{
					// A current index of -1 means no track is selected, so nothing is built and
					// the app-name fallback applies.
					if ( playlist != null && playlist.getCurrentIndex() != -1 )
					{
						share = buildNowPlayingText(playlist.getCurrentItem());
					}
				}

				if ( share.length() == 0 )
				{
					share = getString(R.string.listening_to, AppIdentity.getAppName(this, appNameIndex));
				}

				// A plain-text ACTION_SEND goes straight to startActivity.
				Intent in = new Intent("android.intent.action.SEND");
				in.setType("text/plain");
				in.putExtra(Intent.EXTRA_TEXT, share);

				startActivity(in);
				break;
			}

			case R.id.stop:
				if ( audioService != null )
				{
					// Stopping is a command sent to the service, not a direct method call, so it
					// goes through the service's own action handling.
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			default:
				processed = false;
				break;
		}

		if ( processed != true )
		{
			processed = super.onOptionsItemSelected(item);
		}

		return processed;
	}

	private boolean isPlayingPlaylist()
	{
		// True only when a service reference exists and its playlist is the same as the one shown
		// here. The seek bar, play and pause state, prev and next, and all audio broadcasts depend
		// on it.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Add the track actions to the context menu if the playlist is ready
		if ( playlist != null && playlist.isValidIndex(position) )
		{
			// The position has already been checked with isValidIndex. A null item gives the
			// generic header and no track info entry.
			AudioItem item = playlist.getItem(position);
			if ( item != null )
			{
				menu.setHeaderTitle(item.title);
				// Each item stores the track position as its item id, which onContextItemSelected
				// reads back.
				menu.add(TRACK_INFO_CODE, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices with a phone radio; notification and
			// alarm sounds appear on any device.
			if ( ringtoneEnabled == true && isCellularPhone() == true )
			{
				menu.add(RINGTONE_CODE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if ( notificationEnabled == true )
			{
				menu.add(NOTIFICATION_CODE, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if ( alarmEnabled == true )
			{
				menu.add(ALARM_CODE, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if ( shareEnabled == true )
			{
				menu.add(SHARE_CODE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track position set in onCreateItemContextMenu. The -1 check drops items
		// that carry no position.
		int position = item.getItemId();
		if ( position != -1 )
		{
			// The group id, not the item id, tells which action was chosen.
			int groupId = item.getGroupId();
			if ( groupId != TRACK_INFO_CODE )
			{
				switch ( groupId )
				{
					case RINGTONE_CODE:
						if ( ringtoneEnabled == true )
						{
							// The write-settings check runs first. When it passes, the storage
							// permission step follows; otherwise the settings screen opens first,
							// and onActivityResult continues the request.
							if ( canWriteSettings() == true )
							{
								requestRingtonePermission(RINGTONE_CODE, position);
							}
							else
							{
								requestSettingsPermission(RINGTONE_CODE, position);
							}
						}
						break;

					case NOTIFICATION_CODE:
						if ( notificationEnabled == true )
						{
							if ( canWriteSettings() == true )
							{
								requestRingtonePermission(NOTIFICATION_CODE, position);
							}
							else
							{
								requestSettingsPermission(NOTIFICATION_CODE, position);
							}
						}
						break;

					case ALARM_CODE:
						if ( alarmEnabled == true )
						{
							if ( canWriteSettings() == true )
							{
								requestRingtonePermission(ALARM_CODE, position);
							}
							else
							{
								requestSettingsPermission(ALARM_CODE, position);
							}
						}
						break;

					case SHARE_CODE:
						if ( shareEnabled == true )
						{
							// in stays null on either failure, so only the toast is shown and no
							// share activity starts.
							Intent in = null;
							if ( playlist != null )
							{
								AudioItem audioItem = playlist.getItem(position);
								if ( audioItem != null )
								{
									String share = buildNowPlayingText(audioItem);
									// buildNowPlayingText returns an empty string only for an item
									// with neither a title nor a uri.
									if ( share.length() == 0 )
									{
										share = getString(R.string.listening_to, AppIdentity.getAppName(this, appNameIndex));
									}

									in = new Intent("android.intent.action.SEND");
									in.setType("text/plain");
									in.putExtra(Intent.EXTRA_TEXT, share);
								}
								else
								{
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}

							if ( in != null )
							{
								startActivity(in);
							}
						}
						break;

					case QUEUE_DOWNLOAD_CODE:
						if ( playlist != null )
						{
							AudioItem track = playlist.getItem(position);
							// Only downloadable tracks that are not live streams can be queued.
							if ( track != null && track.isDownloadable() == true && !track.type.isLiveStream() )
							{
								// Two request codes are drawn, one for the autoplay PendingIntent
								// and one for the load PendingIntent, so the system keeps them as
								// separate PendingIntents instead of merging them.
								int requestCode = RequestCodes.next();
								String title = track.title;
								Intent intent = new Intent(
										"com.caltavik.kalimosodo.audio.action.PLAY",
										null,
										this,
										AudioService.class);
								intent.putExtra("com.caltavik.kalimosodo.extra.TRACK_INDEX", position);
								intent.putExtra("com.caltavik.kalimosodo.extra.PLAYER_TYPE", 0);
								if ( playlist != null )
								{
									intent.putExtra("com.caltavik.kalimosodo.extra.PLAYLIST_ID", playlist.id);
								}
								intent.putExtra("com.caltavik.kalimosodo.extra.PLAYLIST_MANAGER_PREFIX", Audio481662_PlaylistManager.getActionPrefix());
								if ( title != null && title.isEmpty() == false )
								{
									intent.putExtra("com.caltavik.kalimosodo.extra.TITLE", title);
								}

								// Add an intent to load the playlist that will be sent when the track finishes downloading.
								Intent loadIntent = Audio481662_PlaylistManager.createLoadIntent(this, "Audio481662_playlist.json");
								intent.putExtra("com.caltavik.kalimosodo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

								// The cache service fires this PendingIntent to start playback of
								// the track once its download completes.
								PendingIntent pendingAutoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
								if ( pendingAutoPlayIntent != null )
								{
									// A bound cache service is called directly. Otherwise a
									// DOWNLOAD intent carrying the same uri, autoplay flag and
									// PendingIntent starts the service.
									if ( cacheService != null )
									{
										cacheService.startDownload(track.uri, false, true, pendingAutoPlayIntent);
									}
									else
									{
										Intent cacheIntent = new Intent("com.caltavik.kalimosodo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.caltavik.kalimosodo.extra.FROM_URI", track.uri);
										cacheIntent.putExtra("com.caltavik.kalimosodo.extra.AUTOPLAY", true);
										cacheIntent.putExtra("com.caltavik.kalimosodo.extra.AUTOPLAY_INTENT", pendingAutoPlayIntent);

										startService(cacheIntent);
									}

									// Set up the event analytics package
									String category = getEventName();
									String action = getActivityTitleForAnalytics();
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;

					case DOWNLOAD_IMMEDIATELY_CODE:
						if ( playlist != null )
						{
							AudioItem track = playlist.getItem(position);
							if ( track != null && track.isDownloadable() == true && !track.type.isLiveStream() )
							{
								// Same checks as the queued download, but without autoplay, so the
								// track is only fetched.
								if ( cacheService != null )
								{
									cacheService.requestDownload(track.uri);
								}
								else
								{
									Intent cacheIntent = new Intent("com.caltavik.kalimosodo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.caltavik.kalimosodo.extra.FROM_URI", track.uri);
									cacheIntent.putExtra("com.caltavik.kalimosodo.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
							}
						}
						break;

					case CANCEL_DOWNLOAD_CODE:
						// Cancelling needs a bound cache service; unlike download and delete,
						// there is no intent fallback.
						if ( playlist != null && cacheService != null )
						{
							AudioItem track = playlist.getItem(position);
							if ( track != null )
							{
								cacheService.cancelDownload(track.uri);
							}
						}
						break;

					case PLAY_NOW_CODE:
					{
						playTrack(position);

						// Set up the event analytics package
						String category = getEventName();
						String action = getActivityTitleForAnalytics();

						break;
					}

					case PLAY_NEXT_CODE:
					{
						playTrack(position);

						// Set up the event analytics package
						String category = getEventName();
						String action = getActivityTitleForAnalytics();

						break;
					}

					case CACHE_PAUSE_CODE:
						// Pause is sent only when the chosen row is the current track of the
						// playlist the service is playing.
						if ( audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position) )
						{
							audioService.errorCount = 0;
							audioService.setPlayCached(false);
							Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(service);
						}
						break;

					case CACHE_STOP_CODE:
						if ( audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position) )
						{
							audioService.errorCount = 0;
							audioService.setPlayCached(false);
							Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(service);
						}
						break;

					case CACHE_REWIND_CODE:
						if ( audioService != null && playlist != null )
						{
							// For the track that is playing, playback seeks to 0 and its saved
							// cache progress is reset. For any other track, only the saved
							// progress is reset, which needs the cache service. The rows are
							// redrawn only when one of these happened.
							boolean processed = false;
							if ( playlist.isSamePlaylist(audioService.getPlaylist()) == true && playlist.isCurrentIndex(position) == true )
							{
								audioService.errorCount = 0;
								audioService.setPlayCached(false);
								audioService.seekTo(0);
								if ( cacheService != null )
								{
									cacheService.setItemProgress(playlist.getUri(position), 0);
								}
								processed = true;
							}
							else if ( cacheService != null )
							{
								cacheService.setItemProgress(playlist.getUri(position), 0);
								processed = true;
							}
							if ( processed == true )
							{
								RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
								if ( listAdapter != null )
								{
									listAdapter.notifyDataSetChanged();
								}
							}
						}
						break;

					case DELETE_CACHED_FILE_CODE:
						if ( playlist != null )
						{
							AudioItem track = playlist.getItem(position);
							if ( track != null )
							{
								if ( cacheService != null )
								{
									cacheService.deleteCache(track.uri);
								}
								else
								{
									Intent cacheIntent = new Intent("com.caltavik.kalimosodo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.caltavik.kalimosodo.extra.FROM_URI", track.uri);
									startService(cacheIntent);
								}
							}
						}
						break;

					default:
						// Unknown groups go to the base class, skipping the return true below.
						return super.onContextItemSelected(item);
				}
			}
			else if ( playlist != null )
			{
				AudioItem track = playlist.getItem(position);
				if ( track != null )
				{
					boolean isLiveStream = track.type.isLiveStream();

					// Present a dialog for retrieving all track information.
					pendingItem = track;
					showDialog(3);
				}
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	private void requestRingtonePermission(int code, int position)
	{
		// The request is stored first, because the rationale dialog and onRequestPermissionsResult
		// finish it asynchronously.
		pendingRequestCode = code;
		pendingTrackIndex = position;
		if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
		{
			// should we show an explanation?
			if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) )
			{
				// Show the explanation asynchronously, then request the permission if the user agrees.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int result)
							{

								// The positive button asks for the permission with the stored
								// code. Any other button clears the pending request.
								switch ( result )
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio481662.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;

								}

							}
						},

						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Audio481662.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						code);
			}
		}
		else
		{
			// The permission is already granted: the sound is set at once and the pending state is
			// cleared.
			switch ( code )
			{
				case RINGTONE_CODE:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case NOTIFICATION_CODE:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case ALARM_CODE:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the button constant it
		// receives.
		AlertDialog alert = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();

		alert.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults)
	{
		// requestCode is the group code passed to requestPermissions. A grant sets the sound for
		// the stored track index, and every outcome, the default branch included, clears the
		// pending state below.
		switch ( requestCode )
		{
			case RINGTONE_CODE:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case NOTIFICATION_CODE:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case ALARM_CODE:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void requestSettingsPermission(int code, int position)
	{
		pendingRequestCode = code;
		// The request is stored so that onActivityResult can resume it after the settings screen
		// returns.
		pendingTrackIndex = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int result)
					{
						switch ( result )
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system write-settings page for this package. The
								// outcome returns through onActivityResult with
								// REQUEST_CODE_WRITE_SETTINGS.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.caltavik.kalimosodo"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								break;

							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;

						}
					}
				},

				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private boolean canWriteSettings()
	{
		// Before API 23 the setting was granted at install time. The short-circuit also keeps
		// Settings.System.canWrite, which needs API 23, from being called on older devices.
		boolean canWrite = ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) || Settings.System.canWrite(this);

		return canWrite;
	}

	void showTrackInfo(AudioItem item, StreamInfo trackData)
	{
		// The lookup state is cleared at once, while the dialog work is posted to the main-thread
		// handler, so the result is shown on the UI thread.
		loadTask = null;
		pendingItem = null;
		if ( handler != null )
		{
			final AudioItem finalItem = item;
			final StreamInfo finalTrackData = trackData;

			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Hide the indeterminate metadata loading progress
					removeDialog(3);

					// The fields are filled before dialog 2 is shown, because onPrepareDialog
					// reads them to populate the view.
					fillTrackInfo(finalItem, finalTrackData);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBadUrl(finalItem.uri);
				}
			});
		}
	}

	// Fill in the track info fields from the item and its stream metadata
	private void fillTrackInfo(AudioItem item, StreamInfo trackData)
	{
		// StreamInfo.empty() is compared by reference, so only that shared placeholder or null
		// skips the stream section. For example, title "Radio" with song "Tune" becomes "Radio", a
		// blank line, then "Tune".
		if ( trackData != null && trackData != StreamInfo.empty() )
		{
			// Uses the platform line separator.
			String newline = System.getProperty("line.separator");

			if ( trackData.getSongTitle().length() > 0 )
			{
				trackTitle = item.title + newline + newline + trackData.getSongTitle();
			}
			else
			{
				trackTitle = item.title;
			}

			// The status line reads online when streamStatus is nonzero and offline otherwise,
			// followed by the current and unique listeners, the peak, the maximum and the bitrate,
			// each separated by a newline, with none after the last line.
			trackShoutcast = new StringBuilder()
					.append(getString(trackData.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners, trackData.currentListeners, trackData.uniqueListeners)).append(newline)
					.append(getString(R.string.metadata_peak_listeners, trackData.peakListeners)).append(newline)
					.append(getString(R.string.metadata_max_listeners, trackData.maxListeners)).append(newline)
					.append(getString(R.string.metadata_bitrate, trackData.bitrate))
					.toString();
		}
		else
		{
			trackTitle = item.title;
			trackShoutcast = "";
		}

		// No other tags are known
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	private boolean differsFromLastBadUrl(String url)
	{
		// Returns true only for a non-null url that differs from lastHtmlKey. A null url gives
		// false, and a null lastHtmlKey with any non-null url gives true.
		boolean newHtml = false;
		if ( url != null )
		{
			newHtml = !( url.equals(lastHtmlKey) );
		}
		
		return newHtml;
	}

	// Called by the track-info helpers before they show the info: the lookup is over.
	void stopTrackInfoTask()
	{
		loadTask = null;
		pendingItem = null;
	}

	// Called by the track-info helpers once the info is filled in: it opens scrolled to the top.
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch ( id )
		{
			case 2:
				// The view is kept in trackInfoView, which onPrepareDialog fills and
				// onSaveInstanceState reads for the scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int which)
							{
								// OK and cancel both clear the flag, so a closed dialog is not
								// reopened after recreation.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						}).create();
				break;

			case 3:
				// An indeterminate spinner that stays up while a metadata task runs; cancelling it
				// stops the task.
				ProgressDialog loadingDialog = new ProgressDialog(this);
				dialog = loadingDialog;
				loadingDialog.setMessage(getString(R.string.getting_track_info));
				loadingDialog.setIndeterminate(true);
				loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					// Cancel per-track metadata loading
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Only an active task is cancelled. After cancellation the dialog is
						// removed, so the next showDialog(3) builds a new one.
						if ( loadTask != null )
						{
							loadTask.cancel(true);
							loadTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if ( id == 2 )
		{
			// Each section, made of a heading, a divider and a text, is shown only when its field
			// is non-empty, and all three views switch together.
			if ( showingTrackInfo == true && trackInfoView != null )
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if ( titleText != null )
				{
					// An empty or missing title shows the track_has_no_title text instead.
					if ( trackTitle != null && trackTitle.length() > 0 )
					{
						titleText.setText(trackTitle);
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View heading = null;
				View line = null;
				TextView infoText = null;
				
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				infoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				
				if ( trackArtist != null && trackArtist.length() > 0 )
				{
					if ( heading != null )
					{
						heading.setVisibility(View.VISIBLE);
					}
					if ( line != null )
					{
						line.setVisibility(View.VISIBLE);
					}
					if ( infoText != null )
					{
						infoText.setText(trackArtist);
						infoText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( heading != null )
					{
						heading.setVisibility(View.GONE);
					}
					if ( line != null )
					{
						line.setVisibility(View.GONE);
					}
					if ( infoText != null )
					{
						infoText.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				infoText = (TextView)trackInfoView.findViewById(R.id.album_text);
				
				if ( trackAlbum != null && trackAlbum.length() > 0 )
				{
					if ( heading != null )
					{
						heading.setVisibility(View.VISIBLE);
					}
					if ( line != null )
					{
						line.setVisibility(View.VISIBLE);
					}
					if ( infoText != null )
					{
						infoText.setText(trackAlbum);
						infoText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( heading != null )
					{
						heading.setVisibility(View.GONE);
					}
					if ( line != null )
					{
						line.setVisibility(View.GONE);
					}
					if ( infoText != null )
					{
						infoText.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				infoText = (TextView)trackInfoView.findViewById(R.id.year_text);
				
				if ( trackYear != null && trackYear.length() > 0 )
				{
					if ( heading != null )
					{
						heading.setVisibility(View.VISIBLE);
					}
					if ( line != null )
					{
						line.setVisibility(View.VISIBLE);
					}
					if ( infoText != null )
					{
						infoText.setText(trackYear);
						infoText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( heading != null )
					{
						heading.setVisibility(View.GONE);
					}
					if ( line != null )
					{
						line.setVisibility(View.GONE);
					}
					if ( infoText != null )
					{
						infoText.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				infoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				
				if ( trackShoutcast != null && trackShoutcast.length() > 0 )
				{
					if ( heading != null )
					{
						heading.setVisibility(View.VISIBLE);
					}
					if ( line != null )
					{
						line.setVisibility(View.VISIBLE);
					}
					if ( infoText != null )
					{
						infoText.setText(trackShoutcast);
						infoText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( heading != null )
					{
						heading.setVisibility(View.GONE);
					}
					if ( line != null )
					{
						line.setVisibility(View.GONE);
					}
					if ( infoText != null )
					{
						infoText.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				infoText = (TextView)trackInfoView.findViewById(R.id.description_text);
				
				if ( trackDescription != null && trackDescription.length() > 0 )
				{
					if ( heading != null )
					{
						heading.setVisibility(View.VISIBLE);
					}
					if ( line != null )
					{
						line.setVisibility(View.VISIBLE);
					}
					if ( infoText != null )
					{
						infoText.setText(trackDescription);
						infoText.setVisibility(View.VISIBLE);
						
						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if ( scrollView != null )
						{
							// Posting delays the scroll until after layout, when the content
							// height is known; scrolling earlier would be clamped to the top.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if ( heading != null )
					{
						heading.setVisibility(View.GONE);
					}
					if ( line != null )
					{
						line.setVisibility(View.GONE);
					}
					if ( infoText != null )
					{
						infoText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if ( id == 3 )
		{
			// Every showing of dialog 3 starts a new metadata load for pendingItem. With no
			// pending item, the dialog removes itself on the next loop pass and the failure is shown.
			AudioItem item = pendingItem;
			if ( item != null )
			{
				final AudioItem finalItem = item;

				// For a live stream, metadata is fetched only when its uri differs from
				// lastHtmlKey. A repeat request shows the info with an empty StreamInfo.
				if ( item.type.isLiveStream() == true )
				{
					// Read the stream metadata of a live stream unless it is already known.
					if ( differsFromLastBadUrl(item.uri) )
					{
						pendingItem = item;
						// The listener wraps the activity and the item, and the request task reads
						// the stream metadata from the item's uri.
						TrackLoadListener listener = new TrackLoadListener(this, item);

						AudioLoadListener request = new AudioLoadListener(listener);
						loadTask = request;
						request.execute(item.uri);
					}
					else
					{
						showTrackInfo(finalItem, StreamInfo.empty());
					}
				}
				else
				{
					pendingItem = item;
					// The same receiver gets the result of either the asset task or the local
					// task.
					TrackInfoReceiver receiver = new TrackInfoReceiver(this, item);

					if ( item.isAsset() == true )
					{
						// Read the metadata from the packaged asset
						AssetMetadataTask task = new AssetMetadataTask(receiver);
						// loadTask is set before the early return, so the playlist receivers find
						// a PENDING task, remove dialog 3 and show it again, which re-runs this
						// method with a playlist.
						loadTask = task;
						// A dialog restored on recreation may come before the playlist: the task then
						// waits, unstarted, for the playlist's broadcast.
						if ( playlist == null )
						{
							return;
						}
						try
						{
							// Asset path is the playlist folder joined to the item uri. For
							// example, folder "a" and uri "b.mp3" give "a/b.mp3". An empty or null
							// folder uses the uri alone. playlist is non-null here.
							String name = item.uri;
							String folder = playlist.folder;
							if ( folder != null && !"".equals(folder) )
							{
								name = folder + "/" + name;
							}
							// openFd throws an IOException, for example for a missing or
							// compressed asset, and that case is handled below.
							AssetFileDescriptor fd = getAssets().openFd(name);
							task.execute(fd);
						}
						catch ( IOException e )
						{
							// On failure the lookup state is cleared and the info is shown for the
							// item through ShowInfoRunnable on the handler.
							e.printStackTrace();
							loadTask = null;
							pendingItem = null;
							if ( handler != null )
							{
								handler.post(new ShowInfoRunnable(this, item));
							}
						}
					}
					else
					{
						// Read the metadata from the track uri
						LocalMetadataTask task = new LocalMetadataTask(receiver);
						loadTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				if ( handler != null )
				{
					// With no pending item, a failure runnable is posted to the handler instead.
					handler.post(new ToastFailureRunnable(this));
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch ( requestCode )
		{
			case REQUEST_CODE_WRITE_SETTINGS:
				// The grant is rechecked with canWriteSettings rather than taken from resultCode.
				// A pending request then continues to the storage permission step; a refusal
				// clears it.
				if ( canWriteSettings() == true )
				{
					if ( pendingRequestCode != -1 && pendingTrackIndex != -1 )
					{
						requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Does the device have a phone radio?
	 *
	 * @return True unless the phone type is none
	 */
	private boolean isCellularPhone()
	{
		TelephonyManager tm = ( TelephonyManager ) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is counted as a phone; only PHONE_TYPE_NONE counts as no
		// radio.
		return ( tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
	}

	/**
		Set a ringtone, notification or alarm sound from a playlist track.
		@param  position The current resource selection.
	*/
	private void setRingtone(int position, int intentType)
	{
		// "mounted" is the value of Environment.MEDIA_MOUNTED, so external storage must be mounted
		// and writable before any sound is set.
		if ( "mounted".equals(Environment.getExternalStorageState()) )
		{
			AudioItem item = null;
			if ( playlist != null )
			{
				if ( playlist.isValidIndex(position) )
				{
					item = playlist.getItem(position);
				}
				if ( item != null )
				{
					if ( item.type.isLiveStream() )
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(intentType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						// TYPE_RINGTONE needs a phone radio; notification and alarm sounds are
						// allowed on any device.
						if ( isCellularPhone() || intentType != RingtoneManager.TYPE_RINGTONE )
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.caltavik.kalimosodo.SetRingtoneService.AUDIO_ITEM", item);
							// The playlist folder is sent along with the item, so the service can
							// find the track's file.
							intent.putExtra("com.caltavik.kalimosodo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.caltavik.kalimosodo.SetRingtoneService.RINGTONE_TYPE", intentType);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(intentType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int intentType)
	{
		String name = null;
		switch ( intentType )
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;

			default:
				// Every caller passes one of the three RingtoneManager types, so this is reached
				// only with some other value.
				throw new IllegalArgumentException("Invalid type: " + intentType);
		}
		return name;
	}

	/**
	 * Builds share text from an item. For example, "Song" with artist "A" and year "1999" gives
	 * "Song (A, 1999)", and a shareable item then adds a space and its uri. Without a title, the
	 * uri alone is used. The result is wrapped in listening_to unless it is empty.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String content = "";
		if ( item != null )
		{
			String title = item.title;
			if ( title != null && title.length() > 0 )
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The parenthesised details join whatever fields are present with ", ". For
				// example, album "Alb" alone gives "Song (Alb)", artist "A" with year "1999" gives
				// "Song (A, 1999)", and no details at all leave "Song" unchanged.
				if ( hasArtist || hasAlbum || hasYear )
				{
					title += " (";
					if ( hasArtist)
					{
						title += artist;
						if ( hasAlbum )
						{
							title += ", " + album;
						}
						if ( hasYear )
						{
							title += ", " + year;
						}
					}
					else if ( hasAlbum )
					{
						title += album;
						if ( hasYear )
						{
							title += ", " + year;
						}
					}
					else if ( hasYear )
					{
						title += year;
					}
					title += ")";
				}

				content = title;
				if ( item.shouldShareUri() )
				{
					if ( content.length() > 0 )
					{
						content += " ";
					}
					content += item.uri;
				}
			}
			else
			{
				// Without a title, a non-empty uri alone is used, and the uri is not appended a
				// second time.
				String uri = item.uri;
				if ( uri != null && uri.length() > 0 )
				{
					content = item.uri;
				}
			}
		}

		if ( content.length() > 0 )
		{
			content = getString(R.string.listening_to, content);
		}
		
		return content;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		String category = "Audio";
		return category;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	// Click handler for all local buttons
	@Override
	public void onClick(View view)
	{
		if ( view != null )
		{
			// Views are dispatched by id, and a null view is ignored.
			int viewId = view.getId();
			if ( viewId == R.id.play )
			{
				if ( audioService != null )
				{
					// Play resumes at the playlist's current index, or at 0 with no playlist,
					// after handing the playlist to the service and resetting its error count.
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.caltavik.kalimosodo.extra.TRACK_INDEX", ( playlist != null ) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.caltavik.kalimosodo.extra.PLAYER_TYPE", 0);

					startService(intent);

					// Set up the event analytics package
					String category = getEventName();
					String action = getActivityTitleForAnalytics();
				}
			}
			else if ( viewId == R.id.pause )
			{
				if ( audioService != null )
				{
					Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(service);
				}
			}
			else if ( viewId == R.id.stop )
			{
				if ( audioService != null )
				{
					Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(service);
				}
			}
			else if ( viewId == R.id.prev )
			{
				// When the service plays this playlist, the service moves to the previous track.
				// Otherwise only the local selection moves and the rows redraw; nothing starts
				// playing.
				if ( isPlayingPlaylist() == true )
				{
					Intent service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(service);
				}
				else
				{
					if ( playlist != null )
					{
						playlist.previous();
						RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
						if ( listAdapter != null )
						{
							listAdapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ( viewId == R.id.next )
			{
				if ( isPlayingPlaylist() == true )
				{
					Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(service);
				}
				else
				{
					if ( playlist != null )
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
						if ( listAdapter != null )
						{
							listAdapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ( viewId == R.id.indicator_shuffle )
			{
				// The button toggles between SEQUENTIAL and SHUFFLE, and any mode other than
				// SEQUENTIAL switches back to SEQUENTIAL.
				ShuffleMode shuffleMode = getShuffleMode();
				if ( shuffleMode == ShuffleMode.SEQUENTIAL )
				{
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if ( viewId == R.id.indicator_repeat )
			{
				RepeatMode repeatMode = getRepeatMode();
				// Each tap cycles the repeat mode in order: OFF, then ONE_TRACK, then ALL_TRACKS,
				// then back to OFF, with a toast naming the new mode.
				switch ( repeatMode )
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}
	
	private void showRefreshProgress()
	{
		// Before the menu exists, the request is deferred through the flag, which
		// onCreateOptionsMenu checks.
		if ( refreshItem != null )
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress()
	{
		if ( refreshItem != null )
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// The deferred flag is also cleared, so a later menu creation does not restart the
		// indicator.
		startProgressWhenReady = false;
	}

	private ServiceConnection playerServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder is the service's ServiceBinder, and the service instance comes from its
			// reference.
			audioService = (AudioService)((ServiceBinder)binder).reference.get();
			serviceBound = true;

			updatePlaybackUi();
			logProgressState();
			
			// A paused service on this playlist starts the time blink at once, since no
			// STATE_CHANGED broadcast will arrive for a state that is not changing.
			if ( audioService != null && isPlayingPlaylist() == true && audioService.getState() == PlaybackState.Paused )
			{
				startTitleBlink();
			}
			
			if ( playlist != null && audioService != null )
			{
				// If the service already holds a non-empty copy of this same playlist, that object
				// is adopted, so both sides share the current index and shuffle order. A different
				// non-empty playlist in the service is left alone, and an empty or missing one is
				// replaced with ours.
				Playlist p = audioService.getPlaylist();
				if ( p != null && p.size() != 0 )
				{
					// Use the service's copy of the same playlist
					if ( playlist.isSamePlaylist(p) )
					{
						playlist = p;
						audioService.errorCount = 0;
						// updateCacheStates always returns false, so cached playback is switched off
						// here.
						audioService.setPlayCached(updateCacheStates());
						updateCacheStates();

						// Update the adapter data
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.setPlaylist(p);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setPlayCached(updateCacheStates());
				}
				updateCacheStates();
				// Unlike updatePlaylistAdapter, this path plays the pending track without checking
				// whether the service is already playing.
				if ( pendingAutoPlayTrack >= 0 )
				{
					playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoPlayFirstTrack = false;
				}
				else if ( autoPlayFirstTrack == true )
				{
					playTrack(0);
					autoPlayFirstTrack = false;
				}
			}

			// The indicators are redrawn from the stored preferences once the service is
			// available.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// audioService keeps its reference after a disconnect; only the bound flag changes.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).reference.get();
			cacheBound = true;

			// The cache service switches to the shared cache file, then merges in this activity's
			// own cache file, before the background sweep of the playlist starts.
			cacheService.switchCache("audio_cache.dat");
			cacheService.loadAndMerge("Audio481662_cache.dat");
			// A new sweep starts on each connection. onStop cancels it, and the task refers back
			// to this activity through its field.
			cacheUpdateTask = new CacheUpdateTask();
			cacheUpdateTask.activity = Audio481662.this;
			cacheUpdateTask.execute();
			updateCacheStates();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// cacheService keeps its reference; only the bound flag and the monitor are cleared.
			cacheMonitor = null;
			updateCacheStates();
		}
	};
	
	private void loadPlaylist(long maxAgeMillis)
	{
		// The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, or as ERROR
		// with status ERROR_LOADING.
		Intent intent = new Intent("com.caltavik.kalimosodo.Audio481662.PlaylistManager.action.LOAD", null, this, Audio481662_PlaylistManager.class);
		intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME", "Audio481662_playlist.json");

		// Reload the playlist if the saved copy is older than maxAgeMillis.
		intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.caltavik.kalimosodo.Audio481662.PlaylistManager.action.SAVE", null, this, Audio481662_PlaylistManager.class);
		intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME", "Audio481662_playlist.json");
		// The manager reads the playlist from its static holder, so it must be set before
		// startService sends the save command.
		Audio481662_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	// Bring the playback controls in line with the state of the audio service.
	private void updatePlaybackUi()
	{
		// Looked up again on every call, because onStop sets the field to null.
		progressBar = (SeekBar)findViewById(R.id.seekbar);
		if ( progressBar != null )
		{
			// The seek bar is enabled only while the service plays this playlist; otherwise the
			// reset branch below runs.
			if ( audioService != null && isPlayingPlaylist() == true )
			{
				progressBar.setEnabled(true);
				
				if ( audioService.hasTrack() == true )
				{
					// The maximum is the track duration, so seek positions and progress share the
					// service's units.
					progressBar.setMax(audioService.getDuration());

					// The title is replaced only when the view was dropped, there is no status
					// text, or the placeholder is showing, so an error message set by the receiver
					// is not overwritten.
					if ( titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) )
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int position = audioService.getPosition();
					if ( position != -1 )
					{
						progressBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						progressBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if ( duration != -1 )
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}
					if ( audioService.isPlaying() == true )
					{
						// Starts the once-per-second progressUpdater, which keeps posting itself
						// while the service is playing.
						progressBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					progressBar.setProgress(0);
				}
				// The listener is replaced on each call. It seeks only for user drags, and only
				// while this playlist is the one playing.
				progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar source, int progress, boolean fromUser)
					{
						// Only set playback position if it was the user who initiated the tick.
						if ( fromUser && audioService != null )
						{
							if ( isPlayingPlaylist() == true )
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar source)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar source)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			// The reset state: disabled bar, play button visible, zero times, placeholder title,
			// blink stopped and rows redrawn.
			progressBar.setEnabled(false);
			progressBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();
			RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
			if ( listAdapter != null )
			{
				listAdapter.notifyDataSetChanged();
			}
		}
	}
	
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Make play disappear when the player is playing, and pause disappear when it's not.
		isPlaying = isPlaying && isPlayingPlaylist();
		
		// Only one of play and pause is visible at a time, looked up lazily the same way as in
		// onCreate.
		if ( playButton == null )
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if ( playButton != null )
		{
			if ( isPlaying == true )
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if ( pauseButton == null )
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if ( pauseButton != null )
		{
			if ( isPlaying == true )
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void updateShuffleIndicator(ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if ( button != null )
		{
			// SEQUENTIAL and unknown modes use the secondary tint; SHUFFLE uses the primary tint
			// and keeps the current drawable.
			switch ( shuffleMode )
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				
				case SHUFFLE:
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if ( indicator != null )
		{
			switch ( repeatMode )
			{
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	// Utility to display transient messages to the user.
	private void showToast(String msg)
	{
		if ( msg != null && msg.length() > 0 )
		{
			if ( toast == null )
			{
				// Created with empty text, and each call sets the message before showing it.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if ( toast != null )
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void setTotalTime(String time)
	{
		if ( totalTimeView == null )
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if ( totalTimeView != null )
		{
			totalTimeView.setText(time);
		}
	}
	
	private void setCurrentTime(String time)
	{
		if ( currentTimeView == null )
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if ( currentTimeView != null )
		{
			currentTimeView.setText(time);
		}
	}
	
	private void setTrackTitle(String title)
	{
		// statusText is updated even when the title view is not available, so later comparisons
		// see the latest text.
		statusText = title;
		if ( titleView == null )
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if ( titleView != null )
		{
			titleView.setText(title);
		}
	}

	private void stopTitleBlink()
	{
		// Stopping the blink also makes the time view visible, so it does not stay hidden in the
		// off phase.
		if ( titleBlinker != null && currentTimeView != null )
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startTitleBlink()
	{
		if ( titleBlinker != null )
		{
			titleBlinker.start();
		}
	}

	private void resetProgress()
	{
		if ( progressBar == null )
		{
			progressBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if ( progressBar != null )
		{
			progressBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private boolean isFileAvailable(String path)
	{
		// False when there is no cache service or the path is null or empty; otherwise the cache
		// service's path for the item must exist on disk.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
	}

	// Carry the current track of the service over to a newly loaded playlist and hand it to the service.
	private void mergePlaylistState(Playlist newPlaylist)
	{
		if ( audioService != null && newPlaylist != null )
		{
			// If the service's playlist is a different object from the one shown and is not the
			// same playlist as the new one, the service is left untouched. When it is the object
			// shown here, no index mapping is done, but the player state is still copied.
			Playlist current = audioService.getPlaylist();
			if ( current != null )
			{
				if ( !current.equals(playlist) )
				{
					if ( !current.isSamePlaylist(newPlaylist) )
					{
						return;
					}
					// The service's current index is kept only if it still points at the item the
					// service is playing. Otherwise the playing item is searched in the new
					// playlist, first as an item and then by uri; for example, an item found only
					// by uri at 4 gives index 4.
					int index = current.getCurrentIndex();
					if ( index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()) )
					{
						AudioItem nowPlaying = audioService.getCurrentItem();
						if ( nowPlaying != null )
						{
							index = newPlaylist.indexOf(nowPlaying);
							if ( index == -1 )
							{
								index = newPlaylist.indexOfUri(nowPlaying.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1, or any index outside the new playlist, leaves its current
					// index unchanged.
					if ( newPlaylist.isValidIndex(index) )
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// The new playlist always ends with the service here, whether or not the index mapping
			// ran.
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	static private boolean prepareUiUpdate()
	{
		return true;
	}

	static private boolean logProgressState()
	{
		return false;
	}

	static private boolean logNowPlayingChange()
	{
		return true;
	}

	/**
	 * Always returns false; callers that pass its result to setPlayCached turn cached playback off.
	 */
	static private boolean updateCacheStates()
	{
		return false;
	}

	// Toggles the current time view while playback is paused
	private BlinkController titleBlinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			// Each run flips the visibility, so repeated runs make the time blink while paused.
			if ( currentTimeView != null )
			{
				if ( blinkVisible )
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if ( audioService != null )
			{
				// With no seek bar, for example after onStop, the chain ends because nothing is
				// posted again.
				if ( progressBar != null )
				{
					int position = audioService.getPosition();
					if ( position != -1 )
					{
						progressBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						progressBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// The runnable posts itself again only while playing, so pausing or stopping
					// ends the one-second updates.
					if ( audioService.isPlaying() == true )
					{
						progressBar.postDelayed(progressUpdater, 1000);
					}
					return;
				}
				logProgressState();
			}
		}
	};

	// Broadcast receiver for the audio service events
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Every audio broadcast is ignored unless the service is playing this screen's
			// playlist.
			if ( isPlayingPlaylist() == false )
			{
				return;
			}
			
			if ( "com.caltavik.kalimosodo.broadcast.STATE_CHANGED".equals(action) )
			{
				String stateName  = intent.getStringExtra("com.caltavik.kalimosodo.extra.STATE");
				intent.getIntExtra("com.caltavik.kalimosodo.extra.PLAYER_TYPE", 0);
				
				switch ( PlaybackState.valueOf(stateName) )
				{
					// Preparing already shows the pause button and a zero position while the track
					// loads.
					case Preparing:
						if ( audioService != null )
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if ( progressBar != null )
						{
							progressBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// On stop, the title is cleared unless the no_track placeholder is already
					// showing.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if ( statusText != null && !statusText.equals(getString(R.string.no_track)) )
						{
							setTrackTitle("");
						}
						break;

					// Playing redraws the whole control state, including the seek bar maximum and
					// the progress updates.
					case Playing:
						prepareUiUpdate();
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
						
					// Paused shows the play button and starts the time blink.
					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
						
					default:
						break;
				}

				// The rows are redrawn after every state change so they can show the playing
				// state.
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if ( listAdapter != null )
				{
					listAdapter.notifyDataSetChanged();
				}
			}
			else if ( "com.caltavik.kalimosodo.broadcast.POSITION_CHANGED".equals(action) )
			{
				if ( progressBar != null )
				{
					// The position extra defaults to 0 when it is missing.
					int position = intent.getIntExtra("com.caltavik.kalimosodo.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					logProgressState();
				}
			}
			else if ( "com.caltavik.kalimosodo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
			{
				logNowPlayingChange();
				String title = intent.getStringExtra("com.caltavik.kalimosodo.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the placeholder. A stopped service with a real
				// status text gets a blank title instead.
				if ( title == null || title.length() == 0 )
				{
					title = getString(R.string.no_track);
				}
				else if ( audioService != null )
				{
					if ( audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)) )
					{
						title = "";
					}
				}
				setTrackTitle(title);
			}
			else if ( !"com.caltavik.kalimosodo.broadcast.TRACK_CHANGED".equals(action)
					&& "com.caltavik.kalimosodo.broadcast.ERROR".equals(action) )
			{
				// ERROR shows the service's message in the title line; TRACK_CHANGED falls through
				// without any action.
				String message = intent.getStringExtra("com.caltavik.kalimosodo.extra.ERROR_MESSAGE");
				if ( message != null )
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ( "com.caltavik.kalimosodo.SetRingtoneService.RINGTONE_SET".equals(action) )
			{
			}
			else if ( "com.caltavik.kalimosodo.SetRingtoneService.ERROR".equals(action) )
			{
			}
		}
	}

	// Broadcast receiver for the playlist manager events
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// syncService turns false when there is no service or when the service holds a
			// different playlist, so the service then keeps its own playlist.
			boolean syncService = true;

			if ( "com.caltavik.kalimosodo.Audio481662.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
			{
				if ( audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist) )
				{
					syncService = false;
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				// The loaded playlist comes from the manager's static holder and then gets the
				// modes stored in preferences.
				Playlist loaded = Audio481662_PlaylistManager.getCurrentPlaylist();
				if ( loaded != null )
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// A track info lookup waiting for the playlist (onPrepareDialog) starts now.
					if ( loadTask != null && loadTask.getStatus() == AsyncTask.Status.PENDING )
					{
						removeDialog(3);
						showDialog(3);
					}
					// The playing track is mapped into the loaded playlist before the adapter
					// redraws, so the playing row and index stay consistent.
					mergePlaylistState(playlist);
					updatePlaylistAdapter();
					updateModeIndicators();
					// The loaded playlist is saved back to the same file right after it is
					// installed.
					savePlaylist();
					// When true, the service is non-null here, because a null service sets
					// syncService to false above.
					if ( syncService )
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					prepareUiUpdate();
					updatePlaybackUi();
					logProgressState();
					if ( audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused )
					{
						startTitleBlink();
					}
					updateCacheStates();
				}
				return;
			}
			if ( "com.caltavik.kalimosodo.Audio481662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
			{
				// No saved copy could be used, so the playlist is expanded again from the resource
				// arrays.
				expandPlaylist();
				return;
			}
			if ( "com.caltavik.kalimosodo.Audio481662.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
			{
				if ( audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist) )
				{
					syncService = false;
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Audio481662_PlaylistManager.getCurrentPlaylist();
				if ( expanded != null )
				{
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// A track info lookup waiting for the playlist (onPrepareDialog) starts now.
					if ( loadTask != null && loadTask.getStatus() == AsyncTask.Status.PENDING )
					{
						removeDialog(3);
						showDialog(3);
					}
					mergePlaylistState(playlist);
					updatePlaylistAdapter();
					updateModeIndicators();
					if ( syncService )
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updateCacheStates();
				}
				// The progress indicator is hidden even when no expanded playlist was available.
				hideRefreshProgress();
				return;
			}
			if ( !"com.caltavik.kalimosodo.Audio481662.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.caltavik.kalimosodo.Audio481662.PlaylistManager.broadcast.ERROR".equals(action) )
			{
				String statusName = intent.getStringExtra("com.caltavik.kalimosodo.PlaylistManager.extra.STATUS");
				if ( statusName != null )
				{
					// Only ERROR_EXPANDING hides the progress indicator; saving and loading errors
					// return without any UI change.
					switch ( PlaylistStatus.valueOf(statusName) )
					{
						case ERROR_SAVING:
							return;

						case ERROR_LOADING:
							return;

						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	// Broadcast receiver for the cache service
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			updateCacheStates();
			// A track's download state changed: the rows show it.
			RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
			// Any cache status change redraws every row.
			if ( listAdapter != null )
			{
				listAdapter.notifyDataSetChanged();
			}
		}
	}

	// Update the cache state of each track in the playlist
	final class CacheUpdateTask extends AsyncTask<Object, Integer, Boolean>
	{
		/**
		 * Set by cacheServiceConnection before execute. The task reads the playlist and both
		 * services through it from the background thread.
		 */
		Audio481662 activity;

		@Override
		protected Boolean doInBackground(Object... params)
		{
			boolean updated = false;
			// Runs only when both a playlist and a bound cache service exist; otherwise it returns
			// false.
			if ( activity.playlist != null && activity.cacheService != null )
			{
				boolean isCacheEnabled = CacheSettings.isCacheEnabled();
				boolean isAutoDownload = CacheSettings.isAutoDownloadEnabled();

				String uri;

				if ( activity.audioService != null )
				{
					boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is not playing this playlist, current is AudioItem.empty(),
					// and the playing-track marking below is skipped because isPlaying is false.
					AudioItem current = ( isPlaying == true ) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();

					for ( int i = 0; i < size && isCancelled() == false; i++ )
					{
						AudioItem item = activity.playlist.getItem(i);
						if ( item != null )
						{
							uri = item.uri;
							boolean currentTrack = item.isSameTrack(current);

							if ( activity.cacheService.isTracked(uri) )
							{
								CacheItem cached = activity.cacheService.getItem(uri);
								// A track flagged as downloaded loses the flag when caching is off
								// or its file is missing.
								if ( cached.downloaded == true )
								{
									boolean fileUsable = ( isCacheEnabled && activity.isFileAvailable(cached.path) );
									if ( fileUsable == false )
									{
										activity.cacheService.setItemFlag(uri, false);
										updated = true;
									}
								}
								else if ( cached.state == CacheState.DOWNLOADED )
								{
									// A DOWNLOADED state without the flag gets the flag back when
									// the file is usable, and is reset to NONE otherwise; either
									// way the rows need a redraw.
									boolean fileUsable = ( isCacheEnabled && activity.isFileAvailable(cached.path) );
									if ( fileUsable == true )
									{
										activity.cacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.cacheService.setItemState(uri, CacheState.NONE);
									}
									updated = true;
								}
								
								// Start the queued track downloads if auto download is set
								CacheState state = cached.state;
								// With auto download on, a queued track that is downloadable and
								// not a live stream starts downloading now.
								if ( isAutoDownload && state == CacheState.QUEUED )
								{
									if ( item.isDownloadable() == true && !item.type.isLiveStream() )
									{
										activity.cacheService.requestDownload(item.uri);
									}
								}
								else if ( state == CacheState.PLAYING || state == CacheState.STREAMING )
								{
									// Mark the track stopped if it is not the one playing
									if ( isPlaying == false || currentTrack == false )
									{
										// A PLAYING or STREAMING mark left on any track other than
										// the one now playing is changed to STOPPED.
										activity.cacheService.setItemState(uri, CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// Mark the current track
							if ( isPlaying == true && currentTrack == true )
							{
								// The playing track is marked STREAMING or PLAYING according to
								// the service, or PAUSED. Any other service state leaves its mark
								// as it is.
								if ( activity.audioService.isPlaying() )
								{
									if ( activity.audioService.isStreaming() )
									{
										activity.cacheService.setItemState(uri, CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setItemState(uri, CacheState.PLAYING);
									}
									updated = true;
								}
								else if ( activity.audioService.isPaused() == true )
								{
									activity.cacheService.setItemState(uri, CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else
				{
					// Without an audio service only the download flags are checked, and continue
					// skips setting updated for tracks that need no change.
					for ( int i = 0, max = activity.playlist.size(); i < max && isCancelled() == false; i++ )
					{
						AudioItem track = activity.playlist.getItem(i);
						if ( track != null )
						{
							uri = track.uri;
							if ( activity.cacheService.isTracked(uri) )
							{
								CacheItem cachedItem = activity.cacheService.getItem(uri);
								if ( cachedItem.downloaded == true )
								{
									boolean fileUsable = ( isCacheEnabled && activity.isFileAvailable(cachedItem.path) );
									if ( fileUsable == false )
									{
										activity.cacheService.setItemFlag(uri, false);
									}
									else
									{
										continue;
									}
								}
								else if ( cachedItem.state == CacheState.DOWNLOADED )
								{
									boolean fileUsable = ( isCacheEnabled && activity.isFileAvailable(cachedItem.path) );
									if ( fileUsable == true )
									{
										activity.cacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.cacheService.setItemState(uri, CacheState.NONE);
									}
								}
								else
								{
									continue;
								}

								updated = true;
							}
						}
					}
				}
			}
			else if ( activity.playlist != null )
			{
				AudioCacheService localCacheService = activity.cacheService;
			}
			// The return value reaches onPostExecute on the main thread as the changed flag.
			return new Boolean(updated);
		}
		
		@Override
		protected void onCancelled()
		{
		}
		
		@Override
		protected void onPostExecute(Boolean changed)
		{
			// The rows are redrawn only for a run that was not cancelled and changed something.
			if ( isCancelled() == false && changed == true && activity.recyclerView != null )
			{
				RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
				if ( listAdapter != null )
				{
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
