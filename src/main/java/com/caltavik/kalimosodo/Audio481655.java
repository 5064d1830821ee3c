/*
 * Drives one playlist screen from loading to playback. onCreate either builds the playlist
 * straight from resource arrays or asks the playlist manager to load it, and the PLAYLIST_LOADED
 * or PLAYLIST_EXPANDED broadcast later puts the result into the adapter and the service. Buttons,
 * menus and context items act by sending action intents to AudioService. The service's broadcasts
 * and a one-second progress runnable push state back into the seek bar, time texts, title and
 * play/pause buttons. The playlist and audioService fields are the shared state: handlers check
 * them for null and call isPlayingCurrentPlaylist to decide whether the service is working on the
 * list shown here. Shuffle and repeat modes are kept in shared preferences and copied into the
 * playlist and the service whenever they change.
 */
package com.caltavik.kalimosodo;

import android.Manifest;
import android.app.Activity;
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

import java.io.File;
import java.io.IOException;

/**
 * Screen for one audio playlist. It shows the track list and player controls, binds to
 * AudioService for playback, and reaches Audio481655_PlaylistManager through startService intents
 * and local broadcasts. The service bindings and the four broadcast receivers are set up in
 * onStart and released in onStop.
 */
public class Audio481655 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * -1 means not yet resolved. onCreate fills it from AppIdentity, and the share paths use it
	 * for the generic "listening to" text when no track can be described.
	 */
	int appNameResId = -1;
	private int rotation = -1;

	/**
	 * Inflated when dialog 2 is created. onPrepareDialog fills its fields, and onSaveInstanceState
	 * reads its scroll position while the dialog is showing.
	 */
	private View trackInfoView;

	/**
	 * Set in onToolbarSwatchReady only when a real swatch arrives, that is, any value other than
	 * 0xFFFFFFFF.
	 */
	private int swatchColor;

	/**
	 * Looked up lazily, here and in updatePlayPauseButtons, which shows exactly one of the two
	 * buttons at a time.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	private int accentColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * serviceBound becomes true only in onServiceConnected. bindRequested is set as soon as
	 * bindService is called. onStop unbinds if either flag is set, so a bind that has not
	 * connected yet is still released.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Holds bindService's return value. When a bind fails it stays false, and the next onStart
	 * tries again.
	 */
	private boolean cacheBound;

	/**
	 * True when the tracks must go through the playlist manager (load, or expand then save) rather
	 * than being built directly in onCreate. It is saved and restored with the instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the activity hands over a non-configuration instance, and cleared in the next
	 * onPause.
	 */
	private boolean retainingConfig;

	/**
	 * Non-null only when onCreateOptionsMenu kept the refresh item, that is, when needRefresh is
	 * set. showRefreshProgress and hideRefreshProgress expand or collapse its action view.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a progress request made before the options menu existed. onCreateOptionsMenu
	 * starts the progress once refreshItem is found.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefresh;

	// Which context menu and share options are offered
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * A non-null receiver means it is registered with broadcastManager. onStart creates and
	 * registers each one only when it is null, and onStop unregisters and clears all four.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	// Used on the activity to try to avoid toast flooding
	private Toast toast = null;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it,
	 * such as the track info results, run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	// Used to blink the current time while playback is paused
	private BlinkController blinkHelper = new BlinkController(new Runnable() {
		//Change the visibility of the blinking item (next run cycle will restore visibility)
		public final void run() {
			// Each run flips the time text. titleBlinkVisible starts false, so the first run hides
			// the text, the second shows it again, and so on. stopBlinking forces it visible
			// afterwards.
			if (currentTimeView != null) {
				if (titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	// The following are set to configure the track info dialog
	int trackInfoScrollY;
	/**
	 * The track info fields are filled by showTrackInfo or the info helpers, applied to dialog 2
	 * by onPrepareDialog, and saved across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while dialog 2 is open. The dialog's OK button and cancel listener set it back to
	 * false.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose details are being fetched. If it is still set on recreation, onCreate counts
	 * it as a lookup in progress and onPrepareDialog for dialog 3 restarts the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * The running or not-yet-started lookup. It is kept so that cancelling the progress dialog or
	 * destroying the activity can cancel it, and so the playlist receiver can start a task left
	 * pending.
	 */
	LoadTask pendingTask;
	/**
	 * URL compared by differsFromLastBadUrl. It is saved under the key "LastBad7Html", which
	 * onCreate must read back with the same spelling.
	 */
	volatile String lastBadHtml;

	/**
	 * The playlist shown in the list. It is null until onCreate builds it or the manager's
	 * broadcast delivers it. onServiceConnected can replace it with the service's own instance
	 * when both are the same playlist.
	 */
	private Playlist playlist;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioTask cacheSession;

	// The UI references the service - not the other way around
	private AudioService audioService;
	/**
	 * Set when the cache connection is made. The context menu download, cancel and delete actions
	 * use it directly when present, and otherwise fall back to intents.
	 */
	private AudioCacheService cacheService;

	// Used on the main page
	private SeekBar progressBar;
	/**
	 * Looked up lazily. onStop clears titleView and progressBar so they are found again after a
	 * restart.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	// Used when asking for permission to use external storage
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode (1 ringtone, 2 notification, 3 alarm), this carries the
	 * chosen track across permission dialogs and the settings screen. -1 in either field means no
	 * request is pending.
	 */
	private int pendingRequestIndex = -1;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Refreshed from the podcast preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Index of a track to start once both the playlist and the service are ready. -1 means none.
	 * refreshPlaylistView or onServiceConnected, whichever finds both ready first, consumes it and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;

	/**
	 * The last text passed to setTrackTitle. It is kept even when no title view exists, is saved
	 * across recreation, and lets several handlers tell whether the title currently shows the
	 * no_track string.
	 */
	private String statusText;


	/**
	 * Shared by every instance of this screen.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();


	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio481655_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Concatenates the lower-cased "Audio" with "_event", giving "audio_event".
	 */
	private static String getEventName() {
		String args[] = new String[] {
				"Audio".toLowerCase(), "_event"
		};
		StringBuilder result = new StringBuilder();
		for (String arg : args) {
			result.append(arg);
		}
		return result.toString();
	}


	@Override
	protected boolean isDetailActivity() {
		return false;
	}


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here. Controls are inflated before their listeners are set, the
		// RecyclerView is ready before any playlist is attached, and saved state is restored
		// before the playlist is loaded, because the restored flags decide the load's maximum age.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio481655_activity_title);

		// See if we should show music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);

			// With NO_ID the inflated root keeps the id given in its own layout, so later lookups
			// of the control views work on it.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				// Failed to inflate the music controls... hide the stub instead
				stub.setVisibility(View.GONE);
			}
		}

		// Set the music control button listeners
		if (playButton == null) {
			// Both buttons get this activity as listener, so every control click ends in onClick,
			// which branches on the view id.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Create the playlist view
		playlistView = (RecyclerView) findViewById(R.id.recycler);

		// improve performance if you know that changes in content do not change the layout size
		// of the RecyclerView
		playlistView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		// The adapter is attached later, by refreshPlaylistView, once a playlist exists.
		playlistView.setLayoutManager(layoutManager);

		// Resolved only once per instance.
		if (appNameResId == -1) {
			appNameResId = AppIdentity.getAppNameResId(this);
		}

		// Configure from saved state
		boolean createdTask = false;

		// A recreated screen restores the dialog and refresh flags first. A dialog that was
		// showing, or a lookup that was in progress, marks createdTask, which makes the load below
		// ask for age 0 instead of 24 hours.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			createdTask = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				createdTask = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The restored title is shown at once, before any service state arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// These flags let a recreated screen show refresh progress again and keep the refresh
			// menu item. They are saved under the same keys in onSaveInstanceState.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
		}


		Intent startIntent = getIntent();
		// Only a fresh start reads the intent extra, so recreation does not overwrite the restored
		// autoPlayTrack.
		if (startIntent != null && savedInstanceState == null) {
			// See if the other activity wants to auto-play a particular track; a recreated screen
			// keeps the one not yet played instead.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		// Nothing in the shown code sets this back to true, so only an explicit autoPlayTrack
		// leads to auto-play.
		autoPlayPending = false;

		// Load the playlist, unless the playlist manager is already loading or expanding it
		if (!Audio481655_PlaylistManager.isLoadingOrExpanding(this)) {
			// Maximum age of a cached playlist before it is reloaded (24 hours)
			final long LOAD_MAX_TIME = 24 * 3600 * 1000;

			// Determine how to load the playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio481655_track_types, R.array.Audio481655_track_files);
			if (playlistExpandable) {

				// Auto-refresh if we need to refresh
				needRefresh = true;
				// Example: a first start with no dialog pending passes 24 * 3600 * 1000 =
				// 86,400,000 ms, which fits in an int before it widens to long. A recreated screen
				// with track info showing passes 0L instead.
				loadPlaylist(!showingTrackInfo && !createdTask ? LOAD_MAX_TIME : 0L);

			} else {
				// Folder and id match those set in expandPlaylist, so a playlist built here and
				// one built by the manager carry the same folder and the same id, the activity
				// class name.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio481655/playlist_912670_653135_481655";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio481655_track_files, R.array.Audio481655_track_titles,
						R.array.Audio481655_track_descriptions,
						R.array.Audio481655_track_types);
				// Shuffle and repeat come from the saved preferences via getShuffleMode and
				// getRepeatMode, so the new playlist starts in the user's last chosen modes.
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.id = getClass().getName();
				playlist = tracks.build();

				// The adapter and any pending auto-play are handled at once, since no broadcast
				// will follow on this route.
				refreshPlaylistView();
			}
		} else {
			// While the manager is busy, a fresh start only recomputes the flags. A recreated
			// screen keeps its restored ones. The manager's broadcast delivers the playlist later.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio481655_track_types, R.array.Audio481655_track_files);
				needRefresh = playlistExpandable;
			}

			// The options menu may not exist yet, in which case showRefreshProgress only sets
			// startProgressWhenReady for onCreateOptionsMenu.
			if (Audio481655_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}


		// Set the volume control buttons to control the music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			// Read once when the screen is created.
			rotation = display.getRotation();
		}

		// Initialize the control colors from the toolbar theme
		int currentToolbarColor = 0xFFFFFFFF;
		// 0xFFFFFFFF equals -1 as an int, so applyToolbarColors takes the colour from the toolbar
		// theme instead of using it literally.
		applyToolbarColors(currentToolbarColor);
	}


	// Applies the toolbar color (or, for -1, the toolbar theme's color) to the player controls
	private void applyToolbarColors(int toolbarColor)
	{
		// The accent colour changes only if the theme attribute resolves, or if a real colour is
		// passed. Otherwise the previous value stays.
		if (toolbarColor == 0xFFFFFFFF) {
			int theme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (theme != 0) {
				accentColor = ThemeUtils.getToolbarTextColor(ThemeUtils.wrapTheme(this, theme));
			}
		} else {
			accentColor = toolbarColor;
		}
		// The secondary colour defaults to the accent colour. A resolved toolbar theme then
		// derives its own secondary colour from the accent.
		secondaryColor = accentColor;

		int theme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeUtils.getToolbarSecondaryColor(ThemeUtils.wrapTheme(this, theme), accentColor);
		}

		// Play/pause, prev/next and the texts use the accent color; shuffle and repeat
		// use the secondary color
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Change the various text colors on the player
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}


	/**
	 * Runs when the toolbar swatch is ready. The music controls background is changed only for a
	 * real swatch, and the control tints are then applied again from toolbarColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
		if (swatchColor != 0xFFFFFFFF) {
			this.swatchColor = swatchColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarColors(toolbarColor);
	}


	@Override
	protected void onStart() {
		super.onStart();

		// Determine what player is used (since could have changed in preference)
		PlayerType newPlayerType = PodcastPreferences.getPlayerType(this);
		// Stored on each start because the preference may have changed while the screen was
		// hidden.
		playerType = newPlayerType;

		// Create or get the audio service
		if (!serviceBound && !bindRequested) {
			// The flag is set before bindService so that onStop can unbind even when the
			// connection callback has not arrived yet.
			bindRequested = true;
			Intent intent = new Intent("com.caltavik.kalimosodo.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.caltavik.kalimosodo.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// Only the return value marks the cache as bound. onServiceConnected for the cache
			// then starts CacheStatusTask.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register to get messages from the audio service
		if (audioReceiver == null) {
			// AudioServiceReceiver handles all five service actions. The null guard keeps a second
			// onStart from registering a duplicate receiver.
			IntentFilter statusUpdateFilter = new IntentFilter("com.caltavik.kalimosodo.broadcast.STATE_CHANGED");
			statusUpdateFilter.addAction("com.caltavik.kalimosodo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusUpdateFilter.addAction("com.caltavik.kalimosodo.broadcast.POSITION_CHANGED");
			statusUpdateFilter.addAction("com.caltavik.kalimosodo.broadcast.TRACK_CHANGED");
			statusUpdateFilter.addAction("com.caltavik.kalimosodo.broadcast.ERROR");
			statusUpdateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Audio481655.AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, statusUpdateFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.caltavik.kalimosodo.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.caltavik.kalimosodo.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio481655.SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.caltavik.kalimosodo.Audio481655.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.caltavik.kalimosodo.Audio481655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.caltavik.kalimosodo.Audio481655.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.caltavik.kalimosodo.Audio481655.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.caltavik.kalimosodo.Audio481655.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio481655.PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistManagerFilter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.caltavik.kalimosodo.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new Audio481655.AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}

		// audioService is cleared only in onDestroy, so after a restart this may still see the
		// earlier service object before the new connection calls updatePlayerUi again.
		updatePlayerUi();
	}


	/**
	 * When the screen comes back, an expandable playlist is refreshed from the manager's status:
	 * EXPANDED triggers a new expansion, SAVED a reload of the saved file with a 24-hour maximum
	 * age. Other statuses leave the current playlist as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// An expanded playlist is expanded again; a saved one is reloaded
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio481655_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// The return keeps a saved-file load from starting as well as the expansion.
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 3600 * 1000);
			}
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The list position and playlist state are written on every pause, so refreshPlaylistView can
	 * scroll back to the same row later.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();

		retainingConfig = false;
	}


	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	@Override
	protected void onStop() {
		super.onStop();

		// Save any pending playlist changes before unbinding from the service
		if (playlistExpandable && !Audio481655_PlaylistManager.isSavingOrExpanding(this)) {
			// The save is skipped while the manager is already saving or expanding.
			savePlaylist();
		}

		// Cancelling makes CacheStatusTask's loops stop at their next isCancelled check, and its
		// result is then ignored.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind still pending is undone too. Both flags are cleared so the next onStart binds
		// again.
		if (serviceBound || bindRequested) {
			// One unbind covers both a connected service and one still being bound. Clearing both
			// flags lets the next onStart bind again.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Invalidate any controls that may have referenced the service
		titleView = null;
		// The next updatePlayerUi or setTrackTitle looks these views up again.
		progressBar = null;

		// Stop showing "working on it" progress
		hideRefreshProgress();
	}


	/**
	 * Cancels a running track info lookup so its callback does not report into a destroyed
	 * activity, then drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept through a configuration change. onPause clears the
		// mark.
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Every key written here is read back in onCreate under the same name. The defaults there are
	 * 0 for TrackInfoScrollY and -1 for AutoPlayTrack.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is taken from the live dialog only while it is showing. Otherwise
		// the key is left out and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putInt("AutoPlayTrack", autoPlayTrack);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	/**
	 * Asks the manager to rebuild the playlist from the resource arrays. The playlist built here
	 * gets folder, id and modes but no addTracks call. The track arrays travel as resource ids in
	 * the intent. With SAVE_AFTER_EXPANDING the manager is also asked to save, and the result
	 * returns as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		// The application context outlives this activity, which suits an intent handled by a
		// service.
		final Context context = getApplicationContext();
		Intent intent = new Intent("com.caltavik.kalimosodo.Audio481655.PlaylistManager.action.EXPAND", null, context,
				Audio481655_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio481655/playlist_912670_653135_481655";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Playlist runtimePlaylist = expander.build();

		// The manager receives the playlist through a static setter, not through the intent.
		Audio481655_PlaylistManager.setPlaylist (runtimePlaylist);

		intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio481655_track_files);
		intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio481655_track_titles);
		intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio481655_track_descriptions);
		intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio481655_track_types);
		intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME", "Audio481655_playlist.json");
		intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.SAVE_AFTER_EXPANDING",  true);
		startService(intent);

		// The progress stops again when PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
		showRefreshProgress();
	}


	// Populates the control with the playlist contents and handles any pending auto-play
	private void refreshPlaylistView() {
		// Puts the current playlist into the adapter, scrolls to the saved row and carries out a
		// pending auto-play when the service is already connected.
		if (playlistView == null) {
			return;
		}

		// The adapter is created once. Later calls only swap its playlist, which keeps the scroll
		// state and the click wiring.
		if (playlistView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio481655);
			playlistView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Position the playlist view at the last saved list position
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			// "listIndex" is written by savePlaylistState. 0 is used when nothing has been saved
			// yet.
			int selectionIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(selectionIndex);
			}
		}

		// Do any auto-play request
		if (playlist != null && audioService != null) {
			// Without a connected service the request waits for onServiceConnected, which plays it
			// without the stopped/paused check used here.
			if (autoPlayTrack >= 0) {
				// If either not paused or paused and not the same playlist, go ahead and play the selected track
				boolean samePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: the service is playing another playlist, so it is neither stopped nor
				// paused, and nothing plays. The request is still cleared, so it is not tried
				// again later.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				// If either not paused or paused and not the same playlist, go ahead and play the selected track
				boolean samePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaying)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}


	/**
	 * Row taps come here from the adapter. Negative indexes are ignored before playTrack.
	 */
	@Override
	public final void onItemClick(int index) {
		// Sanity check
		if (index < 0) {
			return;
		}
		playTrack(index);

		final String eventName = getEventName();
		final String activityName = getActivityTitleForAnalytics();
	}


	/**
	 * Sets the playlist's current index, gives the whole playlist to the service with a reset
	 * error count and cached playback off, then sends the service's own play action with the
	 * index. The adapter must return an item for the index, otherwise nothing is sent.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setPlayCached(false);

			// The action string and the component both come from the service object, so the intent
			// reaches the same service class that is bound.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.caltavik.kalimosodo.extra.TRACK_INDEX", index);
			startService(intent);

			// Clear the title view so that it gets looked up again
			titleView = null;

			// Only establish a binding if the service was not already bound
			if (!serviceBound) {
				// The same play intent is used for binding, and bindRequested is set first so
				// onStop can undo the bind.
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				// The progress bar, times and buttons are refreshed at once instead of waiting for
				// the service's broadcasts.
				updatePlayerUi();
			}
		}
	}


	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The service object comes from the binder's reference. Later checks allow it to be
			// null.
			final ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.reference.get();
			serviceBound = true;

			updatePlayerUi();

			// Start the blinking if the service is paused on this playlist
			if (audioService != null && isPlayingCurrentPlaylist()) {
				// A paused service on this playlist starts the time text blinking right away, the
				// same as a later Paused broadcast would.
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkHelper != null) {
						blinkHelper.start();
					}
				}
			}

			// Use the service's playlist if it is the same as the displayed one,
			// else give the displayed playlist to an empty service
			if (playlist != null && audioService != null) {
				// Three cases: a service with no tracks takes the displayed playlist; a service on
				// the same playlist has its instance adopted here, so both share the index and
				// state; a service on another playlist is left alone.
				Playlist realPlaylist = audioService.getPlaylist();
				if (realPlaylist == null || realPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setPlayCached(false);
				} else if (playlist.isSamePlaylist(realPlaylist)) {
					playlist = realPlaylist;
					audioService.errorCount = 0;
					audioService.setPlayCached(false);

					PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(realPlaylist);
					}
				}

				// Handle auto-play requests
				if (autoPlayTrack >= 0) {
					// playTrack needs the adapter, which refreshPlaylistView has already set up
					// for the displayed playlist.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The icons follow the saved preferences, now that the service is available.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// audioService is not cleared, so handlers may still reach the old object until the
			// next connection.
			serviceBound = false;
		}
	};


	/**
	 * When the cache service connects, it first switches to "audio_cache.dat", then merges
	 * "Audio481655_cache.dat" into it, and only then starts the reconciliation task. The task
	 * needs that merged data.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			final ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.reference.get();
			cacheBound = true;

			// Set the file to use as the cache database
			cacheService.switchCache("audio_cache.dat");

			cacheService.loadAndMerge("Audio481655_cache.dat");

			// The cache entries are then brought in line with the playlist and the player.
			cacheTask = new CacheStatusTask();
			// The task reads this activity's playlist, services and views through this field.
			cacheTask.activity = Audio481655.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// cacheService itself is kept. Only the bound flag and cacheSession are reset.
			cacheBound = false;

			cacheSession = null;
		}
	};


	/**
	 * Called by the lookup callbacks when metadata arrives, or directly with StreamInfo.empty().
	 * The pending fields are cleared first, and the dialog work is posted to the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
		this.pendingTask = null;
		pendingItem = null;

		// Show the result dialog on the UI thread
		if (uiHandler != null) uiHandler.post(new Runnable() {
			@Override
			public final void run() {
				// Closes the "getting details" progress dialog before the result dialog opens.
				removeDialog(3);

				// StreamInfo.empty() is compared by reference and marks the absence of metadata.
				if (metadata != null && metadata != StreamInfo.empty()) {
					String lineSep = System.getProperty("line.separator");
					// Example: item title "A" with song title "B" gives "A", two line separators,
					// then "B". An empty song title leaves just "A".
					if (metadata.getSongTitle().length() > 0) {
						trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
					} else {
						trackInfoTitle = item.title;
					}
					// A non-zero streamStatus selects the online text. The listener counts and the
					// bitrate follow, one per line.
					trackInfoShoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
							getString(R.string.metadata_current_listeners,
									metadata.currentListeners, metadata.uniqueListeners) + lineSep +
							getString(R.string.metadata_peak_listeners,
									metadata.peakListeners) + lineSep +
							getString(R.string.metadata_max_listeners,
									metadata.maxListeners) + lineSep +
							getString(R.string.metadata_bitrate,
									metadata.bitrate);
				} else {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}

				// Artist, album and year are emptied so onPrepareDialog hides their sections for
				// this item.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				// showDialog(2) runs onPrepareDialog, which copies the fields just set into the
				// dialog.
				showDialog(2);
				differsFromLastBadUrl(item.uri);
			}
		});
	}


	/**
	 * True when url is non-null and differs from lastBadHtml. With lastBadHtml null, every
	 * non-null url counts as new.
	 */
	private boolean differsFromLastBadUrl(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}


	/**
	 * Called by the track info helpers before they fill the fields: the lookup is over.
	 */
	void stopTrackInfoTask() {
		pendingTask = null;
		pendingItem = null;
	}


	/**
	 * Called by the track info helpers after they fill the fields: new info opens at the top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Dialog 2 shows the track info and dialog 3 shows progress while it is fetched. Other ids
		// go to the superclass.
		switch (id) {
			case 2:
				LayoutInflater li = LayoutInflater.from(this);

				// The view is kept so onPrepareDialog and onSaveInstanceState can reach its
				// children.
				trackInfoView = li.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						// We only support dismissal of dialog
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			case 3:
				// Show "getting details" dialog
				ProgressDialog progressDlg = new ProgressDialog(this);
				// Cancelling this dialog also cancels the running lookup and forgets its item, so
				// no result dialog follows.
				dialog = progressDlg;
				progressDlg.setMessage(getString(R.string.getting_track_info));
				progressDlg.setIndeterminate(true);
				progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog, so the dialog always reflects the current fields, also after
		// recreation.
		super.onPrepareDialog(id, dialog);

		// Show the current values of the instance properties
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or missing title shows the track_has_no_title text instead of a
					// blank line.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Handle the Artist header
				View heading, line;

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section (artist, album, year, shoutcast, description) shows its heading,
				// divider and text only for a non-empty value, and hides all three with GONE
				// otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Handle the Album header
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Handle the Year header
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Handle the shoutcast information
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Handle the Description header
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new text has been laid out.
						// The restored trackInfoScrollY is applied only when a description is
						// present.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Start a task to get the track information of the requested item
			final AudioItem item = this.pendingItem;
			// A missing item, for example when dialog 3 is shown without a pending item, posts the
			// error runnable instead of starting a task.
			if (item != null) {
				// For live streams, metadata is fetched only when the URL differs from
				// lastBadHtml. Otherwise the dialog opens at once with StreamInfo.empty().
				if (item.type.isLiveStream()) {
					// Get the internet stream metadata
					if (differsFromLastBadUrl(item.uri)) {
						this.pendingItem = item;

						// The live stream route fetches stream metadata through AudioLoadListener,
						// and its callback ends in showTrackInfo.
						AudioLoadCallback infoCallback = new AudioLoadCallback(this, item);
						AudioLoadListener task = new AudioLoadListener(infoCallback);
						// Stored so that cancelling the progress dialog or destroying the activity
						// can stop it.
						this.pendingTask = task;
						task.execute(item.uri);
					} else {
						// A repeat of the last bad URL opens the result dialog without a network
						// request.
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					this.pendingItem = item;

					// Asset and local files share one callback. The task chosen depends on where
					// the file lives.
					TrackInfoCallback infoCallback = new TrackInfoCallback(this, item);

					if (item.isAsset()) {
						// Asset file
						AssetMetadataTask task = new AssetMetadataTask(infoCallback);
						// The task is recorded before the playlist check, so a task left unstarted
						// still counts as pending for the receiver.
						this.pendingTask = task;
						// A dialog restored on recreation may come before the playlist: the task then
						// waits, unstarted, for the playlist's broadcast.
						if (playlist == null) {
							// The task is left in AsyncTask.Status.PENDING. The playlist receiver
							// then removes and shows dialog 3 again, which comes back here with a
							// playlist.
							return;
						}
						try {
							// Make sure to add the folder
							String fileSpec = item.uri;
							// Example: folder "f" and uri "t" open the asset "f/t". A null or
							// empty folder opens "t" alone.
							String folderPath = playlist.folder;
							if (folderPath != null && !"".equals(folderPath)) {
								fileSpec = folderPath + "/" + fileSpec;
							}
							AssetFileDescriptor fd = getAssets().openFd(fileSpec);
							task.execute(fd);
						} catch (IOException ioe) {
							// When the asset cannot be opened, the pending state is cleared and
							// ShowTrackRunnable is posted for the item.
							ioe.printStackTrace();
							this.pendingTask = null;
							pendingItem = null;
							if (uiHandler != null) {
								uiHandler.post(new ShowTrackRunnable(this, item));
							}
						}
					} else {
						// Local audio file
						final String fileSpec = item.uri;
						// Local files are read by path in the background.
						LocalMetadataTask task = new LocalMetadataTask(infoCallback);
						this.pendingTask = task;
						task.execute(fileSpec);
					}
				}
			} else {
				// This is an error. Notify the user
				if (uiHandler != null) {
					uiHandler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Must match reasonCode in requestWriteSettings, which starts the system settings screen
		// with it.
		final int kRequestPermissionsReason = 50;

		if (requestCode == kRequestPermissionsReason) {
			// Back from the settings screen: if writing settings is now allowed, the stored
			// request goes on to the storage permission step; otherwise it is dropped.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingRequestIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play always hands over the displayed playlist. Unlike playTrack, cached playback
				// is not reset here.
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Without a playlist, track 0 is requested.
				intent.putExtra("com.caltavik.kalimosodo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.caltavik.kalimosodo.extra.PLAYER_TYPE", 0);
				startService(intent);

				final String eventName = getEventName();
				final String activityName = getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// If the service plays this playlist, the service moves to the previous track.
			// Otherwise only the displayed selection moves and the rows are redrawn. Without a
			// playlist a toast is shown.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// Just set the currently selected track
				playlist.previous();

				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF :
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK :
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS :
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}


	/**
	 * Applies the mode to the service and the displayed playlist, updates the icon, stores it
	 * under "REPEAT_MODE" (read back by getRepeatMode) and shows the message when there is one.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// Update the active connection and playlist
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Update the icon
		updateRepeatIcon(mode);

		// Update the preference
		SharedPreferences settings = getSettingsPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so getRepeatMode reads the new value right after.
				editor.commit();
			}
		}

		// Show toast. If an empty string, then nothing displayed
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}


	/**
	 * Applies the mode to the displayed playlist and to the service's playlist, updates the icon,
	 * and stores it under "PLAYLIST_MODE", which getShuffleMode reads. Choosing SHUFFLE reshuffles
	 * the displayed playlist every time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// Update the playlist and active connection
		Playlist realPlaylist = null;
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if (audioService != null) {
			realPlaylist = audioService.getPlaylist();
		}
		if (realPlaylist != null) {
			realPlaylist.shuffleMode = mode;
			// Shuffle the service's playlist unless it matches the displayed one
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shouldShuffle = true;
				if (playlist != null) {
					shouldShuffle = !realPlaylist.hasSameOrder(playlist);
				}
				if (shouldShuffle) {
					realPlaylist.shuffle();
				}
			}
		}

		// Update the icon
		updateShuffleIcon(mode);

		SharedPreferences settings = getSettingsPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Show toast. If an empty string, then nothing displayed
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}


	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of the ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context intentContext, Intent intent) {
			String action = intent.getAction();

			if (!"com.caltavik.kalimosodo.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.caltavik.kalimosodo.SetRingtoneService.ERROR".equals(action);
			}
		}
	}


	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED install the new playlist,
	 * NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING ends the refresh progress.
	 * PLAYLIST_SAVED is registered but has no branch.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context intentContext, Intent intent) {
			String action = intent.getAction();

			if ("com.caltavik.kalimosodo.Audio481655.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only hand the loaded playlist to the service if the service is not
				// using a different playlist
				boolean updateService = true;
				// The check runs against the playlist shown before the reload replaces it.
				// Example: service present with a null playlist gives true; service on a different
				// playlist gives false; no service gives false.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}

				// The modes are read from preferences and applied to the loaded playlist, so the
				// saved choices replace whatever it carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist refreshedPlaylist = Audio481655_PlaylistManager.getPlaylist();
				if (refreshedPlaylist != null) {
					playlist = refreshedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// A track info lookup waiting for the playlist (onPrepareDialog) starts now.
					if (pendingTask != null && pendingTask.getStatus() == AsyncTask.Status.PENDING) {
						// Showing dialog 3 again re-runs onPrepareDialog, which now finds a
						// playlist and starts the asset lookup.
						removeDialog(3);
						showDialog(3);
					}
					// The track the service is on stays current in the reloaded list, and the
					// service is given the new playlist when it plays the same one.
					mergeServiceState(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The freshly loaded playlist, now carrying the current modes, is handed back
					// to the manager to be saved.
					savePlaylist();
					if (updateService) {
						// audioService cannot be null here, because updateService is true only
						// when the service exists.
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updatePlayerUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			} else if ("com.caltavik.kalimosodo.Audio481655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be used, so it is rebuilt from the resource arrays, and
				// PLAYLIST_EXPANDED follows.
				expandPlaylist();
			} else if ("com.caltavik.kalimosodo.Audio481655.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as the LOADED branch but without savePlaylist (the expand request
				// already asked for a save after expanding), and the refresh progress ends
				// afterwards.
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist refreshedPlaylist = Audio481655_PlaylistManager.getPlaylist();
				if (refreshedPlaylist != null) {
					playlist = refreshedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// A track info lookup waiting for the playlist (onPrepareDialog) starts now.
					if (pendingTask != null && pendingTask.getStatus() == AsyncTask.Status.PENDING) {
						removeDialog(3);
						showDialog(3);
					}
					mergeServiceState(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				hideRefreshProgress();
			} else if ("com.caltavik.kalimosodo.Audio481655.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.caltavik.kalimosodo.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for a name that is not a PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						// Saving and loading errors return without any visible change. Only an
						// expansion error hides the refresh progress.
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


	// Keeps the track the service was on as the current track of a reloaded playlist and
	// hands the playlist to the service
	private void mergeServiceState(Playlist newPlaylist) {
		// Callers have already set playlist to newPlaylist. Example: the service's list has index
		// 2, but its current item is no longer at index 2. The item is then searched for in
		// newPlaylist by equality and then by URI, and setCurrentIndex is called only when
		// isValidIndex accepts the index found.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.equals(playlist)) {
					// A service on a different playlist is left alone, and with the early return
					// it is not given newPlaylist either.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						// Try to pick up the same track as the audio service was last loaded with
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes over the player's state. In every case that does not return
				// early, the service then receives newPlaylist with its error count reset.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}


	/**
	 * Any cache status change redraws all rows, since the adapter shows each track's cache state.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context intentContext, Intent intent) {
			// A track's download state changed: the rows show it.
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}


	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context intentContext, Intent intent) {
			// All service broadcasts are ignored unless the service's playlist is the same as the
			// displayed one.
			String action = intent.getAction();

			// Broadcasts are only acted on if they are for the currently displayed playlist
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.caltavik.kalimosodo.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.caltavik.kalimosodo.extra.STATE");
				intent.getIntExtra("com.caltavik.kalimosodo.extra.PLAYER_TYPE", 0);

				// valueOf throws for a missing or unknown state name. The PLAYER_TYPE extra is
				// read but not used.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing shows the pause button and resets the progress and time to zero,
					// before any position arrives.
					case Preparing :
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						break;

					case Stopped :
						// Stopped resets the progress bar and time text and shows the play button.
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();

						// Clear the title unless it already shows that there is no track
						if (statusText != null) {
							if (statusText.equals(getString(R.string.no_track))) {
								// Do nothing
							} else {
								setTrackTitle("");
							}
						}

						break;

					case Playing :
						// Playing reloads the whole player UI, which also sets the duration and
						// restarts the one-second progress updates.
						updatePlayerUi();

						// Set to play
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Paused blinks the current time until stopBlinking runs on a later state.
					case Paused :
						updatePlayPauseButtons(false);
						if (blinkHelper != null) {
							blinkHelper.start();
						}
						break;
				}
				// Rows are redrawn for every state, so the playing marker follows the service.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.caltavik.kalimosodo.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					// The progress bar's maximum was set to the service duration in
					// updatePlayerUi, so the position and the bar use the same units.
					int seekPosition = intent.getIntExtra("com.caltavik.kalimosodo.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.caltavik.kalimosodo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// This local variable shadows the statusText field. The field is reached as
				// Audio481655.this.statusText below.
				String statusText = intent.getStringExtra("com.caltavik.kalimosodo.extra.NOW_PLAYING_TEXT");
				// Example: an empty text becomes the no_track string. A non-empty text arriving
				// while the service is stopped becomes "", unless the title already shows
				// no_track.
				if (statusText == null || statusText.length() == 0) {
					statusText = getString(R.string.no_track);
				} else {
					// While stopped, the text is cleared unless the title shows that there is no track
					if (audioService != null) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Stopped) {
							if (Audio481655.this.statusText != null) {
								if (Audio481655.this.statusText.equals(getString(R.string.no_track))) {
									// Do nothing
								} else {
									statusText = "";
								}
							}
						}
					}
				}
				setTrackTitle(statusText);
			} else if ("com.caltavik.kalimosodo.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.caltavik.kalimosodo.broadcast.ERROR".equals(action)) {
				// Errors replace the track title. A missing message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.caltavik.kalimosodo.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}


	/**
	 * Asks the manager to load the saved JSON file unless it is older than the given age. The
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.caltavik.kalimosodo.Audio481655.PlaylistManager.action.LOAD", null, this,
				Audio481655_PlaylistManager.class);
		intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME", "Audio481655_playlist.json");
		intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}


	private void savePlaylist() {
		Intent intent = new Intent("com.caltavik.kalimosodo.Audio481655.PlaylistManager.action.SAVE", null, this,
				Audio481655_PlaylistManager.class);
		intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME", "Audio481655_playlist.json");
		// The playlist goes to the manager through the static setter before the intent, and it
		// must be set before the save runs.
		Audio481655_PlaylistManager.setPlaylist (playlist);
		startService(intent);
	}


	/**
	 * Per-screen settings that hold the shuffle and repeat modes.
	 */
	private SharedPreferences getSettingsPrefs() {
		return getSharedPreferences("com.caltavik.kalimosodo.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// Use the saved preference; else the playlist's or the service's mode
		Playlist.RepeatMode mode = null;

		// First try to get the preference
		SharedPreferences settings = getSettingsPrefs();
		if (settings != null) {
			// With OFF as the default, this branch yields a mode whenever the preferences object
			// exists. valueOf throws if the stored name is not a RepeatMode constant.
			String name = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(name);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Use the saved preference; else the playlist's or the service's mode
		Playlist.ShuffleMode mode = null;

		SharedPreferences settings = getSettingsPrefs();
		if (settings != null) {
			// Same pattern as getRepeatMode, with SEQUENTIAL as the default name.
			String name = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(name);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}


	private void savePlaylistState() {
		// Save the list position and the state of the playlist, if any
		if (layoutManager != null) {
			// The first fully visible row is stored. NO_POSITION (for example an empty list) is
			// stored as 0.
			int selectionIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (selectionIndex == RecyclerView.NO_POSITION) {
				selectionIndex = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					// The player state and current index are written only when a playlist exists.
					// The list position is written regardless.
					editor.putInt("listIndex", selectionIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is on, the share item is forced into the toolbar with its icon; otherwise
		// it is removed.
		if (shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. A progress request made before
		// the menu existed starts here.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The inflater is passed on and false is given as the third argument to the superclass's
		// own menu setup.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Be sure submenu radio buttons marked as selected
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Marks the radio item that matches the saved shuffle mode. Unknown repeat modes
				// fall back to the off item below.
				int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkItem = subMenu.findItem(itemId);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = 0;
				switch (repeatMode) {
					case OFF :
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK :
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS :
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkItem = subMenu.findItem(itemId);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;
		// Only items that set handled return true here. The others go to the superclass.
		switch (item.getItemId()) {
			case R.id.refresh:
				// The list position is saved before expansion, so the rebuilt list can scroll back
				// to it.
				savePlaylistState();

				expandPlaylist();

				final String eventName = getEventName();
				final String activityName = getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.share:
				String logMessage = "";

				// Describe the track the service has, else the current playlist track
				if (audioService != null && audioService.hasTrack()) {
					// Example: now playing "X" with a shareable current item gives listening_to
					// applied to "X", followed by a space and the item's URI. A title equal to
					// no_track is skipped and leaves only the URI.
					String currentTitle = audioService.getNowPlayingText();
					if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
						logMessage = getString(R.string.listening_to, currentTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.shouldShareUri()) {
						if (logMessage.length() > 0) {
							logMessage += " ";
						}
						logMessage += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a service track, the playlist's current track is described instead,
					// using the format in describeItem.
					logMessage = describeItem(playlist.getCurrentItem());
				}

				// If nothing could be described then send a generic message
				if (logMessage.length() == 0) {
					logMessage = getString(R.string.listening_to, AppIdentity.getAppName(this, appNameResId));
				}

				// We have the message, so send it
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, logMessage);
				startActivity(sendIntent);

				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				// Shuffle items do not set handled, so after changing the mode the call also
				// reaches the superclass, and its result is returned.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// Repeat items do nothing, and fall through to the superclass, when no playlist is
			// shown.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			// Reports that there is no current track to go to.
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}


	// The audio service playlist is only treated as the real playlist when it is the
	// same as the displayed playlist.
	private boolean isPlayingCurrentPlaylist() {
		// Both references must exist. The answer then rests on isSamePlaylist, so a service
		// working on another playlist counts as not playing this one.
		if (audioService == null || playlist == null) {
			return false;
		}
		Playlist realPlaylist = audioService.getPlaylist();
		boolean played = playlist.isSamePlaylist(realPlaylist);
		return played;
	}


	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		// The group id carries the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
		// and the item id carries the track index, which onContextItemSelected decodes.
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Add set as ringtone item if supported (unsupported on devices without phone)
			if (ringtoneEnabled && isPhoneCapable()) {
				// The ringtone entry also requires a phone-capable device. The other sound types
				// do not.
				menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index set in onCreateItemContextMenu. -1 marks an item that
		// does not belong to a track.
		int itemIndex = item.getItemId();
		if (itemIndex == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {
			// Groups 1 to 3 become request codes 1 to 3. If writing settings is allowed, the
			// storage permission step follows; otherwise the settings screen is offered first.
			case 1 :
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, itemIndex);
					} else {
						requestWriteSettings(1, itemIndex);
					}
				}
				break;

			case 2 :
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, itemIndex);
					} else {
						requestWriteSettings(2, itemIndex);
					}
				}
				break;

			case 3 :
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, itemIndex);
					} else {
						requestWriteSettings(3, itemIndex);
					}
				}
				break;

			// Shares the chosen row's item, not the service's current track, with the generic text
			// when the item cannot be described.
			case 4 :
				if (shareEnabled) {
					String logMessage = "";
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							// Note that what is shared is the audio item (not the running audio service selection)
							logMessage = describeItem(audioItem);
							if (logMessage.length() == 0) {
								logMessage = getString(R.string.listening_to, AppIdentity.getAppName(this, appNameResId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, logMessage);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			// Stores the item and shows dialog 3, whose onPrepareDialog starts the matching
			// lookup.
			case 6 :
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingItem = audioItem;

						showDialog(3);
					}
				}
				break;

			// Group 11 downloads a track and plays it when done. The play request is wrapped in a
			// PendingIntent handed to the cache service or the download intent.
			case 11 : {
				// Download the track and play it once it is available
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						// Live streams and items that are not downloadable are ignored.
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// The play intent and the load intent each get a fresh code from
							// RequestCodes.next, so their PendingIntents are not merged with
							// earlier ones.
							int autoPlayRequestCode = RequestCodes.next();

							Playlist currentPlaylist = playlist;
							int trackIndex = itemIndex;
							String title = audioItem.title;
							PendingIntent updatePlaylistIntent = null;

							Intent playerIntent = new Intent("com.caltavik.kalimosodo.audio.action.PLAY", null, this, AudioService.class);
							playerIntent.putExtra("com.caltavik.kalimosodo.extra.TRACK_INDEX", trackIndex);
							playerIntent.putExtra("com.caltavik.kalimosodo.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playerIntent.putExtra("com.caltavik.kalimosodo.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							// The player is told the playlist id and the manager's action prefix,
							// so it can find the right playlist.
							playerIntent.putExtra("com.caltavik.kalimosodo.extra.PLAYLIST_MANAGER_PREFIX", Audio481655_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playerIntent.putExtra("com.caltavik.kalimosodo.extra.TITLE", title);
							}
							// A PendingIntent to reload the saved playlist file travels with the
							// play request.
							Intent loadPlaylistIntent = Audio481655_PlaylistManager.createLoadIntent(this, "Audio481655_playlist.json");

							updatePlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
							playerIntent.putExtra("com.caltavik.kalimosodo.extra.PLAYLIST_LOAD_INTENT", updatePlaylistIntent);

							// Create the pending play intent (to start the service playing at the correct track)
							PendingIntent playTrackIntent = PendingIntent.getService(this, autoPlayRequestCode, playerIntent, 0);

							if (playTrackIntent != null) {
								// Request download in the audio cache service
								if (cacheService != null) {
									// A bound cache service takes the request directly. Otherwise
									// a DOWNLOAD intent with AUTOPLAY true starts the service.
									cacheService.startDownload(audioItem.uri, false, true, playTrackIntent);
								} else {
									// Create the download request to the intent service
									final Context appContext = getApplicationContext();
									Intent downloadIntent = new Intent("com.caltavik.kalimosodo.AudioCache.action.DOWNLOAD", null, appContext,
											AudioCacheService.class);
									downloadIntent.putExtra("com.caltavik.kalimosodo.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.caltavik.kalimosodo.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.caltavik.kalimosodo.extra.AUTOPLAY_INTENT", playTrackIntent);
									startService(downloadIntent);
								}

								final String eventName = getEventName();
								final String activityName = getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
			break;

			case 12 : {
				// Download the track to the device
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						// Group 12 downloads only, with AUTOPLAY false on the intent route.
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.requestDownload(audioItem.uri);
							} else {
								// Create the download request to the intent service
								final Context appContext = getApplicationContext();
								Intent downloadIntent = new Intent("com.caltavik.kalimosodo.AudioCache.action.DOWNLOAD", null,
										appContext, AudioCacheService.class);
								downloadIntent.putExtra("com.caltavik.kalimosodo.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.caltavik.kalimosodo.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
			}
			break;

			// Cancelling needs the bound cache service. There is no intent fallback for it.
			case 13 : {
				// Cancel the download of the track
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
			}
			break;

			// Groups 14 and 15 both play the chosen row, the same as a tap.
			case 14 : {
				playTrack(itemIndex);

				final String eventName = getEventName();
				final String activityName = getActivityTitleForAnalytics();
			}
			break;

			case 15 : {
				playTrack(itemIndex);

				final String eventName = getEventName();
				final String activityName = getActivityTitleForAnalytics();
			}
			break;

			case 16 : {
				if (audioService != null && playlist != null) {
					// Pause and stop (groups 16 and 17) act only when the row is the current track
					// of the playlist the service is playing.
					boolean isPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);

					// Pause the player if it is on this track
					if (isPlayingTrack) {
						audioService.errorCount = 0;
						audioService.setPlayCached(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
			}
			break;

			case 17 : {
				if (audioService != null && playlist != null) {
					boolean isPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);

					// Stop the player if it is on this track
					if (isPlayingTrack) {
						audioService.errorCount = 0;
						audioService.setPlayCached(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
			}
			break;

			case 18 : {
				// Rewind: for the track being played, the service seeks to 0 and its cached
				// progress is cleared. For any other row only the cached progress is reset. Either
				// way the rows are redrawn.
				boolean needRepaint = false;
				if (audioService != null && playlist != null) {
					boolean isPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);

					// Rewind the track to the start
					if (isPlayingTrack) {
						audioService.errorCount = 0;
						audioService.setPlayCached(false);

						audioService.seekTo(0);
						if (cacheService != null) {
							String url = playlist.getUri(itemIndex);
							cacheService.setItemProgress(url, 0);
						}

						needRepaint = true;
					} else if (cacheService != null) {
						String url = playlist.getUri(itemIndex);
						cacheService.setItemProgress(url, 0);

						needRepaint = true;
					}

					if (needRepaint) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;

			// Deletes the cached file, directly or through a DELETE intent.
			case 19 : {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCache(audioItem.uri);
						} else {
							// Create the delete request to the intent service
							final Context appContext = getApplicationContext();
							Intent deleteIntent = new Intent("com.caltavik.kalimosodo.AudioCache.action.DELETE", null,
									appContext, AudioCacheService.class);
							deleteIntent.putExtra("com.caltavik.kalimosodo.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
			}
			break;

			default :
				return super.onContextItemSelected(item);
		}

		return true;
	}


	/**
	 * Brings the cache service's per-track records in line with the files on disk and with the
	 * player, off the UI thread. The owning activity must be set before execute. The result is a
	 * Boolean that tells onPostExecute whether rows need redrawing.
	 */
	final class CacheStatusTask extends AsyncTask {
		Audio481655 activity;

		@Override
		protected final void onCancelled() {
		}

		// Background task that brings the cache state of each track in line with the
		// cached files and the player state.
		//
		// Running on background thread (do not access Views here)
		@Override
		protected final Object doInBackground(Object[] params) {
			// Stays false when nothing changed, so the UI is left alone.
			boolean isDirty = false;

			// Nothing to do if no tracks or no cache service
			if (activity.playlist == null || activity.cacheService == null) {
				// Without a playlist or a cache service there is nothing to check, and the task
				// reports no change.
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}
			} else {
				// autoLoadEnabled decides whether a recorded path counts as present on disk.
				// autoRemoveEnabled decides whether QUEUED tracks are sent for download.
				boolean autoLoadEnabled = CacheSettings.isCacheEnabled();
				boolean autoRemoveEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean hasService;
					AudioItem currentAudioItem;
					hasService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// If the service plays another playlist, AudioItem.empty() is used, so no row
					// counts as the current track.
					currentAudioItem = hasService ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Iterate over the tracks to find if any cache files are available
					for (int i = 0, trackCount = activity.playlist.size(); i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String url = item.uri;
						boolean isCurrentTrack = item.isSameTrack(currentAudioItem);

						// See if there is an item in the cache for the track
						if (activity.cacheService.isTracked(url)) {
							// Two repairs: a record flagged as downloaded whose file is missing
							// loses the flag; a DOWNLOADED state without the flag becomes NONE if
							// the file is missing, or gets the flag if the file is present.
							CacheItem cached = activity.cacheService.getItem(url);
							if (cached.downloaded) {
								boolean cachedOnDisk = autoLoadEnabled && activity.cacheService != null && cached.path != null && cached.path.length() > 0 &&
										new File(activity.cacheService.getItemPath(cached.path)).exists();
								if (!cachedOnDisk) {
									// The file data has changed - update the in-memory cache
									activity.cacheService.setItemFlag(url, false);
									isDirty = true;
								}
							} else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
								boolean removedFromCache = !(autoLoadEnabled && activity.cacheService != null && cached.path != null && cached.path.length() > 0 &&
										new File(activity.cacheService.getItemPath(cached.path)).exists());
								if (removedFromCache) {
									// File data has changed (removed) - update the in-memory cache
									activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
								} else {
									activity.cacheService.setItemFlag(url, true);
								}
								isDirty = true;
							}

							// Download queued tracks, and mark tracks that are no longer played as stopped
							CacheItem.CacheState cacheState = cached.state;
							// QUEUED tracks are requested again when that setting allows. A
							// PLAYING or STREAMING record that is not the service's current track
							// becomes STOPPED.
							if (autoRemoveEnabled && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.requestDownload(item.uri);
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								if (!hasService || !isCurrentTrack) {
									activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									isDirty = true;
								}
							}
						}

						// The state of the current track follows the player
						if (hasService && isCurrentTrack) {
							// The current track's record mirrors the player as STREAMING, PLAYING
							// or PAUSED. Any other player state skips the dirty mark.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
								}
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
							} else {
								continue;
							}
							isDirty = true;
						}
					}
				} else {
					// If no service, then there are no tracks playing or streaming. Show the
					// other tracks as being cached if they really are.
					for (int i = 0, trackCount = activity.playlist.size(); i < trackCount && !isCancelled(); i++) {
						// Without a player service only the on-disk repairs apply. Rows that need
						// no change are skipped, so isDirty stays false for them.
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String url = item.uri;

						if (activity.cacheService.isTracked(url)) {
							CacheItem cached = activity.cacheService.getItem(url);
							if (cached.downloaded) {
								boolean cachedOnDisk = autoLoadEnabled && activity.cacheService != null && cached.path != null && cached.path.length() > 0 &&
										new File(activity.cacheService.getItemPath(cached.path)).exists();
								if (!cachedOnDisk) {
									// File is not cached
									activity.cacheService.setItemFlag(url, false);
								} else {
									continue;
								}
							} else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
								boolean removedFromCache = !(autoLoadEnabled && activity.cacheService != null && cached.path != null && cached.path.length() > 0 &&
										new File(activity.cacheService.getItemPath(cached.path)).exists());
								if (removedFromCache) {
									// Moved or removed
									activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
								} else {
									activity.cacheService.setItemFlag(url, true);
								}
							} else {
								continue;
							}
							isDirty = true;
						}
					}
				}
			}
			return new Boolean(isDirty);
		}


		// Running on UI thread
		protected final void onPostExecute(Object result) {
			// Update the displayed playlist if not cancelled and anything changed
			boolean isDirty = ((Boolean) result).booleanValue();
			// A cancelled task does not touch the list, and an unchanged one avoids a needless
			// redraw.
			if (!this.isCancelled() && isDirty) {
				if (activity.playlistView != null) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Set when the cache service connects, and cancelled and cleared in onStop.
	 */
	private CacheStatusTask cacheTask;


	@Override
	protected void onUserLeaveHint() {
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// These codes match the context menu groups and the codes passed to requestPermissions in
		// setSoundWithPermission.
		final int WRITE_STORAGE_FOR_RINGTONE = 1;
		final int WRITE_STORAGE_FOR_NOTIFICATION = 2;
		final int WRITE_STORAGE_FOR_ALARM = 3;

		switch (requestCode) {
			case WRITE_STORAGE_FOR_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The result does not carry the track index, so the one stored in
					// pendingRequestIndex is used.
					setAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case WRITE_STORAGE_FOR_NOTIFICATION:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case WRITE_STORAGE_FOR_ALARM:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared after any result, including a denial and codes handled by
		// the superclass.
		pendingRequestCode = -1;
		pendingRequestIndex = -1;
	}


	private void setSoundWithPermission(int requestCode, int itemIndex)
	{
		// Check that it has permission. Request the permission if it hasn't; the
		// request code tells which sound to set once it is granted
		pendingRequestCode = requestCode;
		// Both values are stored before any dialog, because the permission answer arrives later
		// through callbacks that do not carry them.
		pendingRequestIndex = itemIndex;
		final Activity activity = this;

		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int permissionCheck = ContextCompat.checkSelfPermission(activity, permission);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When the user has already refused once, an explanation dialog comes first. Its OK
			// button asks for the permission with the stored code, and its cancel clears it.
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				String msg = getString(R.string.file_save_permission_request);

				// After they read why, then ask them
				DialogInterface.OnClickListener readyToAskHandler = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(activity, new String[]{permission},
									pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancelHandler = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestIndex = -1;
					}
				};

				showPermissionDialog(msg, readyToAskHandler, onCancelHandler);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(activity, new String[]{permission},
					requestCode);
			}
		} else {
			// Previously granted. Set the sound type that belongs to the request code
			switch (requestCode) {
			// Already granted: the sound is set at once, and the pending values are cleared since
			// no callback will follow.
			case 1 :
				setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2 :
				setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3 :
				setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingRequestIndex = -1;
		}
	}


	// Shows a permission dialog using the same handler for both buttons
	private void showPermissionDialog(String msg,
									  DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelListener)
	{
		// The same handler serves both buttons and tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, clickHandler)
				.setNegativeButton(android.R.string.cancel, clickHandler)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}


	private void requestWriteSettings(final int requestCode, final int position)
	{
		// Stored for onActivityResult, which retries after the system settings screen returns.
		pendingRequestCode = requestCode;
		pendingRequestIndex = position;

		final int reasonCode = 50;
		final Activity thisActivity = this;

		final DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The settings screen is opened for this app's package, and its result
						// comes back with code 50.
						intent.setData(Uri.parse("package:" + "com.caltavik.kalimosodo"));
						thisActivity.startActivityForResult(intent, reasonCode);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestIndex = -1;
						break;
				}
			}
		};

		final DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestIndex = -1;
			}
		};

		String msg = getString(R.string.write_settings_permission_request);

		showPermissionDialog(msg, clickHandler, cancelHandler);
	}


	private boolean canWriteSettings()
	{
		boolean writeSettings = true;
		// Before Android 6.0 the check is skipped and writing settings counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			writeSettings = Settings.System.canWrite(this);
		}
		return writeSettings;
	}


	private boolean isPhoneCapable()
	{
		// A device whose phone type is not "none" is a phone and supports ringtones
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A device with no TelephonyManager is treated as phone-capable.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}


	/**
	 * Before asking SetRingtoneService to install the track, this checks, in order, that external
	 * storage is mounted, that a playlist exists, that the index is valid, that the item is not a
	 * live stream, and that the device is a phone when a ringtone is wanted. Each failed check
	 * shows its own toast.
	 */
	private void setAsSound(final int itemIndex, final int notificationType)
	{
		// Ask the ringtone service to set the track as the given sound type
		boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

		if (externalStorageMounted) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String typeName = getRingtoneTypeLabel(notificationType);
						String errMsg = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
					} else if (!isPhoneCapable() && notificationType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.caltavik.kalimosodo.SetRingtoneService.AUDIO_ITEM", item);
						// The folder goes with the item, since asset tracks live under the
						// playlist's folder.
						intent.putExtra("com.caltavik.kalimosodo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.caltavik.kalimosodo.SetRingtoneService.RINGTONE_TYPE", notificationType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getRingtoneTypeLabel(notificationType);
			String errMsg = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
		}
	}


	private String getRingtoneTypeLabel(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			default:
				// Callers pass only the ringtone, notification or alarm type.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}


	/**
	 * Builds the share text. For example, title "T", album "A", artist "B" and url "u" give "T (A,
	 * B) u"; with only a year "Y" it gives "T (Y) u". Without a title only the URL is used. The
	 * result is passed through listening_to unless it is empty, which is returned as it is.
	 */
	private String describeItem(AudioItem item) {
		String logMessage = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Format: title (album, artist, year), leaving out the missing parts
				if (!hasAlbum && !hasArtist && !hasYear) {
					// Nothing to decorate title with.
				} else {
					String remark = " (";
					if (hasAlbum) {
						remark = remark + album;
						if (hasArtist) {
							remark = remark + ", " + artist;
						}
						if (hasYear) {
							remark = remark + ", " + year;
						}
					} else if (hasArtist) {
						remark = remark + artist;
						if (hasYear) {
							remark = remark + ", " + year;
						}
					} else if (hasYear) {
						remark = remark + year;
					}
					remark += ")";
					trackTitle = trackTitle + remark;
				}

				logMessage = trackTitle;
				if (item.shouldShareUri()) {
					if (logMessage.length() > 0) {
						logMessage += " ";
					}
					logMessage += item.uri;
				}
			} else {
				String resource = item.uri;
				if (resource != null && resource.length() > 0) {
					logMessage = item.uri;
				}
			}
		}
		if (logMessage.length() > 0) {
			logMessage = getString(R.string.listening_to, logMessage);
		}
		return logMessage;
	}


	/**
	 * Expands the refresh item's action view to show progress. Without the item, the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			// If we can't start it now, then start it ASAP
			startProgressWhenReady = true;
		}
	}


	private void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// Also clears the remembered request, so a menu created later does not start the progress.
		startProgressWhenReady = false;
	}


	private void updatePlayerUi() {
		// Without a progress bar there is no player to update
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		// The seek bar is looked up anew on each call, which picks it up again after onStop
		// cleared it. Without it nothing is updated.
		if (progressBar == null) {
			return;
		}

		// Show the service's progress if it is playing tracks of this playlist
		if (audioService != null && isPlayingCurrentPlaylist()) {
			// The bar is live only while the service plays this playlist. Otherwise it is disabled
			// and shows the idle state below.
			progressBar.setEnabled(true);

			if (audioService.hasTrack()) {
				progressBar.setMax(audioService.getDuration());
				// Only set the track title if it is not already set
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getPosition();
				// A position of -1 shows 0:00 at the start of the bar. A duration of -1 shows 0:00
				// as the total.
				if (currentPosition != -1) {
					progressBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				} else {
					progressBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTimeText(TimeFormatter.format(duration));
				} else {
					setTotalTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					// Starts the one-second updater only while playing. The updater keeps
					// rescheduling itself while playback continues.
					progressBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				progressBar.setProgress(0);
			}

			// A fresh listener is installed on every refresh.
			progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek. Changes made by the updater or by broadcasts pass
					// through without seeking, and a drag seeks only when the service is on this
					// playlist.
					if (fromUser) {
						if (audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			// Idle state: disabled bar, zero times, the play button, the no_track title and no
			// blinking, followed by a redraw of the rows.
			progressBar.setEnabled(false);
			progressBar.setProgress(0);

			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();

			final RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}


	/**
	 * Used on Stopped. It finds the seek bar if needed and shows the start position.
	 */
	private void resetProgress() {
		if (progressBar == null) {
			progressBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (progressBar != null) {
			progressBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}


	private void setTrackTitle(String title) {
		// The text is stored even without a view, so statusText checks and the saved state still
		// see it.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}


	private void stopBlinking() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			// Blinking may have left the time hidden, so it is made visible again.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Flipped on each blink step. See the comment on the blink runnable.
	 */
	private boolean titleBlinkVisible = false;

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Show pause while this playlist is playing, else play
		isPlaying = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility( View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Refreshes the position every 1000 ms while the service is playing. It stops when playback
	 * stops, or when onStop has cleared the progress bar or there is no service.
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						progressBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						progressBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};


	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			// SHUFFLE only re-tints the current image with the accent colour. SEQUENTIAL resets
			// the shuffle drawable and uses the secondary colour.
			switch (mode) {
				case SHUFFLE :
					shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL :
				default :
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}


	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (mode) {
				case OFF :
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK :
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				// ALL_TRACKS uses the same drawable as OFF and differs from it only by the accent
				// tint that ends up applied.
				case ALL_TRACKS :
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					repeatView.setColorFilter(primaryColor);
					repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default :
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}


	/**
	 * One Toast is reused, so quick mode changes replace its text instead of queueing toasts.
	 * Empty or null messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// Reuse a single toast
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			// Set the toast to the new text and show
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}


	/**
	 * Looked up lazily. Calls are skipped quietly when the layout has no such view.
	 */
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}


	/**
	 * Looked up lazily. The blink runnable and stopBlinking act on this same view once it is set.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

}
