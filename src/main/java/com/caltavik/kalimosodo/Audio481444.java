/*
 * Shows a playlist of audio tracks in a RecyclerView with a bar of play, pause, previous, next,
 * shuffle and repeat controls, and drives playback by sending intents to a bound AudioService. In
 * onCreate the playlist is either built at once from resource arrays or, when it can be expanded,
 * requested from Audio481444_PlaylistManager; that service answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist for the list and the player. onStart binds the
 * player and cache services and registers four receivers, and onStop undoes each of these steps.
 * Shuffle and repeat modes are kept in a shared preferences file, while the scroll position,
 * player state and current index go into this activity's own preferences. A long press on a row
 * opens a context menu that can set the track as a phone sound through a chain of permission
 * requests, share it, or fetch its details in an async task whose result fills a managed dialog.
 */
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every control button, and as the row click and context menu
 * listener that PlaylistAdapter is given in refreshAdapter.
 */
public class Audio481444 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static final String AUDIO_TYPE = "Audio";
	/**
	 * Playlist file that the playlist manager loads, saves and expands into. It is also named in
	 * the load intent embedded in download-then-play requests, so that the player service can
	 * reload the same playlist.
	 */
	private static final String AUDIO_PLAYLIST_FILENAME = "Audio481444_playlist.json";
	/**
	 * Extra cache file that the cache service merges into its main cache each time it connects,
	 * before CacheSyncTask runs.
	 */
	private static final String ALTERNATE_CACHE_FILENAME = "Audio481444_cache.dat";
	/**
	 * Folder given to every playlist this screen builds. onPrepareDialog puts it before an asset
	 * track's uri, so a folder F and uri "a.mp3" are opened as "F/a.mp3".
	 */
	private static final String PLAYLIST_PATH_PREFIX = "Audio481444/playlist_912670_653135_481444";
	/**
	 * 86,400,000 ms, or one day. onCreate and onRestart pass it as the maximum age of the saved
	 * playlist file; onCreate passes 0 instead while a track info dialog is shown or pending.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MS = 86400000L;

	/**
	 * -1 means not yet resolved. onCreate replaces it with the app name resource, which the share
	 * actions use as a fallback text.
	 */
	int shareTitleRes = -1;

	/**
	 * Gives "audio_event", the lower-cased type name followed by "_event".
	 */
	private static String getEventPrefix() {
		return AUDIO_TYPE.toLowerCase() + "_event";
	}

	private static boolean enabled = true;
	/**
	 * Static helper, so one instance is shared by every instance of this activity;
	 * isParentReachable asks it whether the "material" parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		// Class names of the parent screens come from a string array resource rather than from
		// code.
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio481444_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return AUDIO_TYPE;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		// Hook called by the base activity to inflate the screen layout; the views looked up in
		// onCreate all come from it.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before onStart, which registers every receiver through it; onCreate always
		// runs first.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio481444_activity_title);
		// The control bar lives in a ViewStub. With the inflated id set to View.NO_ID, the
		// inflated root keeps the id from its own layout, which onToolbarSwatchReady looks up as
		// music_controls. If inflation yields nothing, the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility
		// later. The other buttons only need a click listener, so local variables are enough.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// The recycler view is used without a null check here and in several handlers, so the
		// layout must contain it. layoutManager is kept because savePlaybackState and
		// refreshAdapter read and set the scroll position through it.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (shareTitleRes == -1) {
			shareTitleRes = AppIdentity.getAppNameResId(this);
		}
		boolean trackInfoPending;
		// trackInfoPending becomes true when the info dialog was open or a lookup was still
		// running (pendingItem restored). It then sets the playlist load below to a maximum age of
		// 0 instead of one day.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
			pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			// The restored status text is written straight into the title view so it is visible
			// before the service reconnects.
			statusText = savedInstanceState.getString(STATUS_KEY);
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(PROGRESS_KEY);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
			// -1 means no track waits for auto-play; refreshAdapter or the player connection
			// consumes any other value.
			autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
		} else {
			trackInfoPending = false;
		}
		// A recreated screen keeps the auto-play track not yet played instead of the intent's.
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Reset on every creation; only refreshAdapter and the player connection read it.
		autoPlayPending = false;
		// When the playlist manager is idle, the track types and files decide whether the list
		// must be expanded by the service. If so, the refresh item is kept and a load is started
		// whose result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. If not, the playlist
		// is built here from the four resource arrays and shown at once.
		if (!Audio481444_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio481444_track_types,
					R.array.Audio481444_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DEFAULT_PLAYLIST_MAX_AGE_MS : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = PLAYLIST_PATH_PREFIX;
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio481444_track_files,
						R.array.Audio481444_track_titles,
						R.array.Audio481444_track_descriptions,
						R.array.Audio481444_track_types);
				// Built with the saved shuffle and repeat modes, and with the class name as id,
				// the same id expandPlaylist gives, so both ways of building describe one playlist
				// for this screen.
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.id = getClass().getName();
				playlist = tracks.build();
				refreshAdapter();
			}
		} else {
			// The manager is still busy, for example after a rotation. Only a fresh launch
			// recomputes expandability; a recreated screen keeps the flags it restored. While it
			// is expanding, the refresh spinner is shown until PLAYLIST_EXPANDED or an expand
			// error arrives.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio481444_track_types,
						R.array.Audio481444_track_files);
			}
			if (Audio481444_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}
		// Makes the hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 tells applyToolbarColors to take the accent from the toolbar theme until a swatch
		// colour arrives.
		applyToolbarColors(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
		// -1 means no swatch was found, so the control bar keeps its background; the accent is
		// applied in both cases.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.swatchColor);
			}
		}
		applyToolbarColors(accentColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the content ad again once the base class signals the delayed load.
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate. The auto-play track
	 * uses the literal "AutoPlayTrack" instead, the same name as the launch intent extra.
	 */
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String STATUS_KEY = "StatusText";

	private LocalBroadcastManager localBroadcastManager;
	private int swatchColor;

	/**
	 * Text shown in the track info dialog. onMetadataFetched or the track-info helpers fill it,
	 * and it is saved across recreation together with the dialog's scroll offset.
	 */
	boolean showingTrackInfo;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	int trackInfoScrollY;

	/**
	 * True from bindService until onStop. Together with serviceBound it keeps onStart from binding
	 * the player a second time while a connection is still on its way.
	 */
	private boolean serviceBinding = false;
	private String statusText;
	private View trackInfoView;
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * Null until onCreateOptionsMenu runs, or when the menu has no refresh item. startRefreshing
	 * then records the request in progressWhenReady instead.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. Only expandable playlists set
	 * it.
	 */
	private boolean needRefresh;
	private boolean autoPlayPending;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private static final String PLAYER_STATE_KEY = "playerState";

	/**
	 * Zero-based index to play once both the playlist and the player service exist; -1 means none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * The list shown in the recycler view. onServiceConnected may replace it with the service's
	 * own instance of the same playlist, so that both share the current index and player state.
	 */
	private Playlist playlist;
	private AudioTask cacheRefresher;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private boolean serviceBound = false;
	/**
	 * Taken from the binder in onServiceConnected; null before the first connection and after
	 * onDestroy. Every playback action checks it first.
	 */
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService cacheService;

	/**
	 * Read from podcast preferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Action and extra names used in intents sent to AudioService and in the local broadcasts it
	 * sends back; AudioServiceReceiver filters on the BROADCAST_ values.
	 */
	private static final String ACTION_START = "com.caltavik.kalimosodo.audio.action.START";
	private static final String ACTION_PLAY = "com.caltavik.kalimosodo.audio.action.PLAY";
	private static final String EXTRA_PLAYER_TYPE = "com.caltavik.kalimosodo.extra.PLAYER_TYPE";
	private static final String EXTRA_TRACK_INDEX = "com.caltavik.kalimosodo.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = "com.caltavik.kalimosodo.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.caltavik.kalimosodo.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = "com.caltavik.kalimosodo.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.caltavik.kalimosodo.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = "com.caltavik.kalimosodo.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.caltavik.kalimosodo.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.caltavik.kalimosodo.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.caltavik.kalimosodo.extra.ERROR_MESSAGE";
	private static final String BROADCAST_STATE_CHANGED = "com.caltavik.kalimosodo.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.caltavik.kalimosodo.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.caltavik.kalimosodo.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.caltavik.kalimosodo.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_AUDIO_ERROR = "com.caltavik.kalimosodo.broadcast.ERROR";

	/**
	 * Used to start AudioCacheService with an intent when it is not bound yet, so downloads and
	 * deletions still reach it.
	 */
	private static final String ACTION_CACHE_DOWNLOAD = "com.caltavik.kalimosodo.AudioCache.action.DOWNLOAD";
	private static final String ACTION_CACHE_DELETE = "com.caltavik.kalimosodo.AudioCache.action.DELETE";
	private static final String BROADCAST_CACHE_STATUS_CHANGE = "com.caltavik.kalimosodo.AudioCache.broadcast.STATUS_CHANGE";
	private static final String EXTRA_FROM_URI = "com.caltavik.kalimosodo.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.caltavik.kalimosodo.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.caltavik.kalimosodo.extra.AUTOPLAY_INTENT";

	/**
	 * Commands and extras for Audio481444_PlaylistManager; the resource ids tell it which arrays
	 * to expand.
	 */
	private static final String ACTION_PLAYLIST_EXPAND = "com.caltavik.kalimosodo.Audio481444.PlaylistManager.action.EXPAND";
	private static final String ACTION_PLAYLIST_LOAD = "com.caltavik.kalimosodo.Audio481444.PlaylistManager.action.LOAD";
	private static final String ACTION_PLAYLIST_SAVE = "com.caltavik.kalimosodo.Audio481444.PlaylistManager.action.SAVE";
	private static final String EXTRA_FILES_RES_ID = "com.caltavik.kalimosodo.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.caltavik.kalimosodo.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.caltavik.kalimosodo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.caltavik.kalimosodo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.caltavik.kalimosodo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.caltavik.kalimosodo.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Play list item click event handler.
	 *
	 * @param position The zero-based index of the play list item that was clicked
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored, such as RecyclerView.NO_POSITION, which is -1.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, plus the player state
	 * name and current index, in this activity's private preferences. refreshAdapter scrolls back
	 * to listIndex. commit writes synchronously, so the values are on disk before onPause returns
	 * or a refresh starts.
	 */
	private void savePlaybackState() {
		LinearLayoutManager lm;
		int listIndex = 0;
		if (layoutManager != null) {
			lm = layoutManager;
			listIndex = lm.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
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

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here means the position survives both leaving the screen and being killed in the
		// background.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * These two keys live in the file from getAudioPreferences, not in the activity's own
	 * preferences, which hold the scroll position.
	 */
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	private SharedPreferences getAudioPreferences() {
		return this.getSharedPreferences(
				"com.caltavik.kalimosodo.AudioActivity"
				, MODE_PRIVATE);

	}

	private int accentColor = 0xdfffffff;
	private int defaultColor = 0xdfffffff;

	/**
	 * An accent of -1 takes the toolbar theme's text colour, if the theme attribute resolves.
	 * defaultColor is the theme's secondary colour derived from that accent. Shuffle and repeat
	 * start in defaultColor; updateShuffleIcon and updateRepeatIcon later tint active modes in the
	 * accent. Every other control and time label is tinted with the accent.
	 */
	private void applyToolbarColors(int accentColor) {
		if (accentColor == -1) {
			int theme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (theme != 0) {
				this.accentColor = ThemeUtils.getToolbarTextColor(ThemeUtils.wrapTheme(this, theme));
			}
		} else {
			this.accentColor = accentColor;
		}
		this.defaultColor = this.accentColor;
		int theme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if (theme != 0) {
			this.defaultColor = ThemeUtils.getToolbarSecondaryColor(ThemeUtils.wrapTheme(this, theme), this.accentColor);
		}
		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(this.accentColor);
		}
		title = (TextView)findViewById(R.id.time_current);
		if (title != null) {
			title.setTextColor(this.accentColor);
		}
		iv = (ImageView)findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
		title = (TextView)findViewById(R.id.time_total);
		if (title != null) {
			title.setTextColor(this.accentColor);
		}
	}

	/**
	 * True only when the service exists and holds the same playlist as this screen. Broadcast
	 * handling, the seek bar and the previous and next buttons all depend on this check.
	 */
	private boolean isPlayingOwnPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Create options menu.
	 *
	 * @param menu The main menu
	 * @return Boolean indicating whether the menu was created
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is shown as an action when enabled and removed when not. The refresh item
		// stays only for expandable playlists. If a refresh began before the menu existed,
		// progressWhenReady starts the spinner now.
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Prepare options menu.
	 *
	 * @param menu The main menu
	 * @return Boolean indicating whether the menu was prepared
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before each display of the menu, so the checked entries follow the saved modes.
		// SEQUENTIAL checks "off" and any other shuffle mode checks "on"; a repeat mode that
		// matches no case checks "off".
		MenuItem item;
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleMenu = item.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem ctrl = shuffleMenu.findItem(id);
				if (ctrl != null) {
					ctrl.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatMenu = item.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem ctrl = repeatMenu.findItem(id);
				if (ctrl != null) {
					ctrl.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Options menu item selected event handler.
	 *
	 * @param item The selected menu item
	 * @return Boolean indicating whether an item in the menu was selected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			// Text is chosen in order of preference. First comes the service's now-playing text,
			// unless it is empty or the no-track text, followed by the stream uri when the item
			// allows sharing it. Next comes the playlist's current item formatted by
			// formatNowPlaying. Last comes "listening to" with the app name. Now-playing "Song"
			// with a shareable uri U gives the formatted "listening to Song", a space, then U.
			case R.id.share: {
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if ( (nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))) ) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.shouldShareUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri; // stream URI
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					shareText = formatNowPlaying(currentItem);
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppIdentity.getAppName(this, shareTitleRes));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				result = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved before the list is replaced, so that refreshAdapter
				// can scroll back to it once PLAYLIST_EXPANDED arrives.
				savePlaybackState();
				expandPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					// The service supplies its own stop action and the intent targets its class,
					// so a subclass of the service gets the action it expects.
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			}
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat items count as handled only when a playlist exists; otherwise the base
				// class gets the item.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			default:
				break;
		}

		return (result || super.onOptionsItemSelected(item));
	}

	/**
	 * Context menu creation event handler. Adds the track info, ringtone,
	 * notification sound, alarm sound and share items for a playlist entry.
	 *
	 * @param menu     The context menu to contain menu items
	 * @param position The position of the list item that was clicked
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The group id encodes the command and the item id carries the row position;
		// onContextItemSelected reads both back. Nothing is added for an invalid position, and the
		// info item needs a non-null track. The ringtone item appears only on devices with
		// telephony.
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Handle clicks on context menu items
	 *
	 * @param item menu item that has be chosen
	 * @return Boolean indicating whether the event was handled
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item id of -1 holds no position, so it goes to the base class; any unknown group does
		// too.
		int which = item.getItemId();
		if (which != -1) {
			int position = which;
			switch (item.getGroupId()) {
				// Groups 1 to 3 first need the system write-settings permission. Without it,
				// requestWriteSettings sends the user to the settings screen, and onActivityResult
				// resumes the request with the same type and track.
				case 1:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestTrackSound(P_RING, position);
						} else {
							requestWriteSettings(P_RING, position);
						}
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestTrackSound(P_NOT, position);
						} else {
							requestWriteSettings(P_NOT, position);
						}
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestTrackSound(P_ALARM, position);
						} else {
							requestWriteSettings(P_ALARM, position);
						}
					}
					break;
				case 4:
					if (shareMenuEnabled) {
						// Built only when both the playlist and the item exist; each missing piece
						// shows its own toast instead.
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String shareText = formatNowPlaying(audioItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppIdentity.getAppName(this, shareTitleRes));
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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
				// Only records the item and shows the progress dialog; onPrepareDialog then starts
				// the lookup that matches the item's type.
				case 6: {
					if (playlist == null) {
						break;
					}
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
					break;
				}
				// Download, then play. The play intent for this position and playlist, together
				// with a pending intent that reloads the playlist file, is wrapped in a
				// PendingIntent that the cache service fires when the download ends. Each pending
				// intent takes its own code from RequestCodes.next, so they do not match and
				// overwrite each other. Streams and items that cannot be downloaded are skipped.
				case 11: {
					if (playlist == null) {
						break;
					}
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem == null) {
						break;
					}
					if (!audioItem.isDownloadable()) {
						break;
					}
					if (audioItem.type.isLiveStream()) {
						break;
					}
					int reqCode = RequestCodes.next();
					Playlist pl = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent(ACTION_PLAY, null, this, AudioService.class);
					playIntent.putExtra(EXTRA_TRACK_INDEX, position);
					playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
					if (pl != null) {
						playIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					}
					playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
							Audio481444_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra(EXTRA_TITLE, title);
					}
					Intent loadIntent = Audio481444_PlaylistManager.createLoadIntent(this, AUDIO_PLAYLIST_FILENAME);
					PendingIntent loadPendingIntent;
					loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
					playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, loadPendingIntent);
					PendingIntent autoPlayIntent = PendingIntent.getService(this, reqCode, playIntent, 0);
					if (autoPlayIntent != null) {
						// A bound cache service is called directly; otherwise the same request
						// goes as a start intent with the autoplay extras.
						if (cacheService != null) {
							cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
						} else {
							Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
							intent.putExtra(EXTRA_AUTOPLAY, true);
							intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
							startService(intent);
						}
						getEventPrefix();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
					break;
				}
				// Same checks as group 11, but the download only fills the cache and nothing plays
				// afterwards.
				case 12: {
					if (playlist == null) {
						break;
					}
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem == null) {
						break;
					}
					if (!audioItem.isDownloadable()) {
						break;
					}
					if (audioItem.type.isLiveStream()) {
						break;
					}
					if (cacheService != null) {
						cacheService.requestDownload(audioItem.uri);
					} else {
						Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
						intent.putExtra(EXTRA_AUTOPLAY, false);
						startService(intent);
					}
					break;
				}
				case 13: {
					// Cancelling needs the bound service, since no intent form of this command is
					// sent.
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				case 14: {
					playTrack(position);
					getEventPrefix();
					getActivityTitleForAnalytics();
					break;
				}
				case 15: {
					playTrack(position);
					getEventPrefix();
					getActivityTitleForAnalytics();
					break;
				}
				// Pauses only when the row is the current track of the playlist the service is
				// playing; a press on any other row does nothing.
				case 16: {
					if (audioService != null && playlist != null) {
						Playlist otherPlaylist = audioService.getPlaylist();
						boolean playingOwnPlaylist = playlist.isSamePlaylist(otherPlaylist);
						boolean current = false;
						if (playingOwnPlaylist) {
							current = playlist.isCurrentIndex(position);
						}
						if (current) {
							audioService.errorCount = 0;
							audioService.setPlayCached(false);
							Intent intent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 17: {
					if (audioService != null && playlist != null) {
						Playlist otherPlaylist = audioService.getPlaylist();
						boolean playingOwnPlaylist = playlist.isSamePlaylist(otherPlaylist);
						boolean current = false;
						if (playingOwnPlaylist) {
							// if selected item is the current asset
							current = playlist.isCurrentIndex(position);
						}
						if (current) {
							audioService.errorCount = 0;
							audioService.setPlayCached(false);
							Intent intent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				// Resets the saved playback position. For the playing row the player also seeks to
				// 0 and the cache progress is zeroed. For any other row only the cache progress is
				// zeroed, which needs the bound cache service. Rows are redrawn only when
				// something was reset.
				case 18: {
					if (audioService != null && playlist != null) {
						boolean reset = false;
						Playlist otherPlaylist = audioService.getPlaylist();
						boolean playingOwnPlaylist = playlist.isSamePlaylist(otherPlaylist);
						boolean current = false;
						if (playingOwnPlaylist) {
							// if selected item is the current asset
							current = playlist.isCurrentIndex(position);
						}
						if (current) {
							audioService.errorCount = 0;
							audioService.setPlayCached(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getUri(position), 0);
							}
							reset = true;
						} else {
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getUri(position), 0);
								reset = true;
							}
						}
						if (reset) {
							RecyclerView.Adapter adapter = Audio481444.this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Deletes the track's cached file, directly when the cache service is bound and
				// through a start intent otherwise.
				case 19: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (cacheService != null) {
								String fromFilename = audioItem.uri;
								cacheService.deleteCache(fromFilename);
							} else {
								String fromFilename = audioItem.uri;
								Intent intent = new Intent(ACTION_CACHE_DELETE, null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI, fromFilename);
								startService(intent);
							}
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(item);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	// permission request codes, one per sound type
	private static final int P_RING = 1;
	private static final int P_NOT = 2;
	private static final int P_ALARM = 3;

	/**
	 * Request code for the write-settings screen, kept apart from the sound types 1 to 3, which
	 * are also used as permission request codes.
	 */
	private static final int Q_WRITE_SETTINGS = 50;

	/**
	 * The sound type and track waiting on a permission dialog, since the permission callbacks only
	 * return a request code. -1 means none; every path that finishes or abandons the request
	 * resets both.
	 */
	private int permissionRequestType = -1;
	private int permissionRequestTrack = -1;

	/**
	 * The pending type and track are recorded first, because the storage permission answer comes
	 * back later in onRequestPermissionsResult under pType as the request code. When the
	 * permission is already granted, the type maps at once to a RingtoneManager type and the
	 * pending fields are cleared.
	 */
	private void requestTrackSound(int pType, int pTrack) {
		permissionRequestType = pType;
		permissionRequestTrack = pTrack;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request)
						, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int button) {
								switch(button) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored type as the request code, so
										// onRequestPermissionsResult can tell which sound was
										// asked for.
										ActivityCompat.requestPermissions(Audio481444.this
												, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}
												, permissionRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestType = -1;
										permissionRequestTrack = -1;
										break;
								}
							}
						}
						, new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								permissionRequestType = -1;
								permissionRequestTrack = -1;
							}
						}
				);
			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						pType);
			}
		} else {
			// Permission has already been granted
			switch (pType) {
				case P_RING:
					setTrackSound(pTrack, RingtoneManager.TYPE_RINGTONE);
					break;
				case P_NOT:
					setTrackSound(pTrack, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case P_ALARM:
					setTrackSound(pTrack, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestType = -1;
			permissionRequestTrack = -1;
		}
	}

	private void showConfirmDialog(String message
			, DialogInterface.OnClickListener onClick
			, DialogInterface.OnCancelListener onCancel) {
		// Both buttons share one listener, which tells them apart by the button code it receives.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,
						onClick
				)
				.setNegativeButton(android.R.string.cancel,
						onClick
				)
				.setOnCancelListener(
						onCancel
				)
						.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Maps the request code back to the sound type and applies it to the stored track only
		// when the first result is a grant. The pending fields are cleared for every code,
		// including those handed to the base class.
		switch (requestCode) {
			case P_RING:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackSound(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case P_NOT:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackSound(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case P_ALARM:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackSound(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		permissionRequestType = -1;
		permissionRequestTrack = -1;
	}

	private void requestWriteSettings(int pType, int pTrack) {
		permissionRequestType = pType;
		permissionRequestTrack = pTrack;
		// A positive answer opens the system screen for this package's write-settings permission.
		// Its result comes back through onActivityResult with Q_WRITE_SETTINGS.
		showConfirmDialog(getString(R.string.write_settings_permission_request)
				, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int button) {
						switch(button) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.caltavik.kalimosodo"));
								startActivityForResult(intent, Q_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestType = -1;
								permissionRequestTrack = -1;
								break;
						}
					}
				}
				, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						permissionRequestType = -1;
						permissionRequestTrack = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		// Before Android M, write settings is granted at install, so only newer versions ask
		// Settings.System.canWrite.
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not used, because the settings screen does not report a grant. The
		// permission is checked again instead, and on success the flow goes on to the storage
		// permission through requestTrackSound.
		if (requestCode == Q_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (permissionRequestType != -1 && permissionRequestTrack != -1) {
					requestTrackSound(permissionRequestType, permissionRequestTrack);
				}
			} else {
				permissionRequestType = -1;
				permissionRequestTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having telephony. Only PHONE_TYPE_NONE, a device
		// without a voice radio, returns false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setTrackSound(int position, int type) {
		// Checks run in order: external storage mounted, a playlist present, a valid index, not a
		// live stream, and telephony when a ringtone is asked for. Each failure shows its own
		// toast and returns. The work itself happens in SetRingtoneService, which gets the item,
		// the playlist folder and the RingtoneManager type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra(EXTRA_AUDIO_ITEM, item);
					intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
					intent.putExtra(EXTRA_RINGTONE_TYPE, type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
				Toast.LENGTH_LONG).show();
	}

	private String getSoundTypeLabel(int type) {
		// Only the ringtone, notification and alarm types are accepted; any other value throws
		// IllegalArgumentException.
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					return getString(R.string.ringtone);
				case RingtoneManager.TYPE_NOTIFICATION:
					return getString(R.string.notification_sound);
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(R.string.alarm_sound);
	}

	/**
	 * Builds the "listening to" text for a track: title, optional details in
	 * parentheses and, for streams, the URI.
	 */
	private String formatNowPlaying(AudioItem item) {
		// Title "Song" with artist "A", no album and year "1999" gives "Song (A, 1999)"; with only
		// album "B" it gives "Song (B)". The uri follows after a space when the item allows
		// sharing it. An empty title falls back to the bare uri. An empty result stays empty,
		// without the "listening to" wrapper, so callers can supply their own fallback.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						String withArtist = details + artist;
						details = hasAlbum ? withArtist + ", " + album : withArtist;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}
				text = item.shouldShareUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Hands this playlist to the service and plays its current index, or index 0 when
			// there is no playlist. Nothing happens before the service is bound.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(intent);
					getEventPrefix();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist it steps itself. Otherwise only the local
				// current index moves and the rows are redrawn, without starting playback.
				if (isPlayingOwnPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isPlayingOwnPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				}
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Track whose details are being fetched. It is saved as a parcelable so that a recreated
	 * screen can restart the lookup, and it is cleared when the lookup ends, fails or is
	 * cancelled.
	 */
	AudioItem pendingItem;

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding is set before the call, so an onStart that comes before
		// onServiceConnected cannot start a second bind.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(ACTION_START, null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, playerConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// Only a successful bind sets cacheBound, so a failed one is tried again on the next
			// onStart.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and sets the field back to null.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
			intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			intentFilter.addAction(BROADCAST_POSITION_CHANGED);
			intentFilter.addAction(BROADCAST_TRACK_CHANGED);
			intentFilter.addAction(BROADCAST_AUDIO_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(BROADCAST_RINGTONE_SET);
			intentFilter.addAction(BROADCAST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
			intentFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
			intentFilter.addAction(BROADCAST_PLAYLIST_SAVED);
			intentFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
			intentFilter.addAction(BROADCAST_ERROR_Audio481444_PLAYLIST_MANAGER);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(BROADCAST_CACHE_STATUS_CHANGE);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}

		// Shows the idle "no track" state until the player connection delivers the service.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Coming back to a stopped screen with an expandable list, an EXPANDED status runs the
		// expansion again and a SAVED status reloads the file with a one-day maximum age. Any
		// other status changes nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio481444_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DEFAULT_PLAYLIST_MAX_AGE_MS);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio481444_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding is done even while the bind is still pending, and both flags are cleared so
		// the next onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false; // in case this call executed before onServiceConnected or onServiceDisconnected
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// The cached views are dropped so that the next update looks them up again;
		// progressUpdater also stops once seekBar is null.
		trackTitleView = null;
		seekBar = null;

		// Only the spinner stops; the expansion keeps running in the manager, and onRestart picks
		// it up again from the manager's status.
		this.stopRefreshing();

	}

	@Override
	protected void onDestroy() {
		// A running details lookup is cancelled so it cannot call back into a destroyed activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// pendingItem is saved only while a lookup is running. The scroll offset is read from the
		// dialog's scroll view only while the dialog is shown; otherwise the value from the last
		// fill is kept.
		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
		}
		outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackDescription);
		outState.putBoolean(PROGRESS_KEY, progressWhenReady);
		outState.putBoolean(NEED_REFRESH_KEY, needRefresh);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		outState.putInt("AutoPlayTrack", autoPlayTrack);
		outState.putString(STATUS_KEY, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}


	private void expandPlaylist() {
		// A playlist with this screen's folder, modes and id, but with no tracks added, is handed
		// to the manager as the current playlist. The manager is told which resource arrays to
		// expand and to save the result to the playlist file, and the spinner runs until
		// PLAYLIST_EXPANDED or an expand error arrives.
		Intent intent = new Intent(ACTION_PLAYLIST_EXPAND,
				null, getApplicationContext(), Audio481444_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = PLAYLIST_PATH_PREFIX;
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Playlist pl = expander.build();
		Audio481444_PlaylistManager.setCurrentPlaylist(pl);
		intent.putExtra(EXTRA_FILES_RES_ID,
				R.array.Audio481444_track_files);
		intent.putExtra(EXTRA_TITLES_RES_ID,
				R.array.Audio481444_track_titles);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID,
				R.array.Audio481444_track_descriptions);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID,
				R.array.Audio481444_track_types);
		intent.putExtra(EXTRA_FILENAME, AUDIO_PLAYLIST_FILENAME);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
		startRefreshing();
	}

	/**
	 * The first call creates the adapter, with this activity as all three listeners; later calls
	 * only swap its playlist. The list then scrolls to the row saved by savePlaybackState.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
							this
							, this
							, this
							, playlist
							, R.layout.audio_list_row_audio481444
					)
			);
		} else {
			PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
			if (pa != null) {
				pa.setPlaylist(playlist);
			}
		}
		SharedPreferences pref = Audio481444.this.getPreferences(Context.MODE_PRIVATE);
		if (pref != null) {
			int listIndex = pref.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Auto-play runs only when the service is stopped, or paused on another playlist, so a
		// paused track of this playlist is not restarted. autoPlayTrack is consumed whether or not
		// it was played; with no service or no playlist it waits for onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingOwn = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingOwn)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean playingOwn = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingOwn)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * The current index changes even when nothing can play. The item comes from the adapter, so
	 * the recycler view must exist. Without a service the call ends there.
	 */
	private void playTrack(int position) {
		AudioItem item = null;
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
		if (pa != null) {
			item = pa.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setPlayCached(false);
			Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			playIntent.putExtra(EXTRA_TRACK_INDEX, position); // 0-based index
			startService(playIntent);
			// Cleared so that setStatusText looks the title view up again.
			trackTitleView = null;
			// Binding again with the play intent covers a connection that dropped;
			// updatePlaybackUi then runs from onServiceConnected.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection,
						Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private CacheSyncTask cacheTask;

	/**
	 * Runs off the main thread to bring cache entries in line with the files on disk and with what
	 * the player is doing. It returns whether any entry changed, and onPostExecute redraws the
	 * rows only in that case. activity must be set before execute, as cacheConnection does.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio481444 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean modified = false;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean smallScreen = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				// With no player, each tracked item is checked on its own. An item marked
				// downloaded whose file is gone loses its flag. An item in state DOWNLOADED
				// without the flag gets the flag when the file exists, or falls back to NONE when
				// it does not. Items needing no change are skipped without setting modified.
				if (activity.audioService == null) {
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String uri = audioItem.uri;

						if (activity.cacheService.isTracked(uri)) {
							CacheItem item = activity.cacheService.getItem(uri);
							if (item.downloaded) {
								boolean cacheExists = false;
								// The file on disk is looked at only when
								// CacheSettings.isCacheEnabled() returns true.
								if (smallScreen) {
									if (activity.cacheService != null) {
										String fileName = item.path;
										if (fileName != null && fileName.length() > 0) {
											String cacheFilePath = activity.cacheService.getItemPath(fileName);
											File cacheFile = new File(cacheFilePath);
											if (cacheFile.exists()) {
												cacheExists = true;
											}
										}
									}
								}
								if (cacheExists) {
									continue;
								}
								activity.cacheService.setItemFlag(uri, false);
							} else {
								if (item.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								boolean cacheExists = false;
								if (smallScreen) {
									if (activity.cacheService != null) {
										String fileName = item.path;
										if (fileName != null && fileName.length() > 0) {
											String cacheFilePath = activity.cacheService.getItemPath(fileName);
											File cacheFile = new File(cacheFilePath);
											if (cacheFile.exists()) {
												cacheExists = true;
											}
										}
									}
								}
								if (cacheExists) {
									activity.cacheService.setItemFlag(uri, true);
								} else {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
							}
							modified = true;
						}
					}
				} else {
					// currentTrack is the service's item only when it plays this playlist;
					// otherwise AudioItem.empty() is compared instead.
					boolean alreadyPlayingOwn = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack = (alreadyPlayingOwn ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String uri = audioItem.uri;
						boolean currentAsset = audioItem.isSameTrack(currentTrack);
						if (activity.cacheService.isTracked(uri)) {
							CacheItem item = activity.cacheService.getItem(uri);
							if (item.downloaded) {
								boolean cacheExists = false;
								if (smallScreen) {
									if (activity.cacheService != null) {
										String fileName = item.path;
										if (fileName != null && fileName.length() > 0) {
											String cacheFilePath = activity.cacheService.getItemPath(fileName);
											File cacheFile = new File(cacheFilePath);
											if (cacheFile.exists()) {
												cacheExists = true;
											}
										}
									}
								}
								if (!cacheExists) {
									activity.cacheService.setItemFlag(uri, false);
									modified = true; // item flag is changed
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cacheExists = false;
								if (smallScreen) {
									if (activity.cacheService != null) {
										String fileName = item.path;
										if (fileName != null && fileName.length() > 0) {
											String cacheFilePath = activity.cacheService.getItemPath(fileName);
											File cacheFile = new File(cacheFilePath);
											if (cacheFile.exists()) {
												cacheExists = true;
											}
										}
									}
								}
								if (cacheExists) {
									activity.cacheService.setItemFlag(uri, true);
								} else {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
								modified = true; // item state or text is changed
							}
							// With auto-download on, queued downloadable non-stream items are
							// requested. Any other item left as PLAYING or STREAMING is set to
							// STOPPED, unless it is the current track of this playlist.
							CacheItem.CacheState cacheState = item.state;
							if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									activity.cacheService.requestDownload(audioItem.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) &&
									!(alreadyPlayingOwn && currentAsset)) {
								activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
								modified = true; // item state is changed
							}
						}
						// The current track of this playlist takes its state from the player:
						// STREAMING or PLAYING while playing, PAUSED while paused.
						if (alreadyPlayingOwn && currentAsset) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
								}
								modified = true; // item state is changed
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
								modified = true; // item state is changed
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			return new Boolean(modified);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// A cancelled task never touches the views, because onStop may already have run.
			if (isCancelled()) {
				return;
			}
			if (changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {

		}

	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are dropped unless the service plays this playlist, so playback of
			// another screen's playlist leaves this one's controls alone.
			boolean ignoreBroadcasts = !isPlayingOwnPlaylist();
			AudioService.PlaybackState playbackState = null;
			String action = intent.getAction();
			if (ignoreBroadcasts) {
				return;
			}
			if (BROADCAST_STATE_CHANGED.equals(action)) {
				String stateString = intent.getStringExtra(EXTRA_STATE);
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// valueOf throws when the state extra is missing or unknown, so the service must
				// always send a PlaybackState name.
				playbackState = AudioService.PlaybackState.valueOf(stateString);
				switch (playbackState) {
					// Paused shows the play button and blinks the time. Preparing shows the
					// now-playing text and zeroes the seek bar. Playing does a full refresh that
					// also starts progressUpdater. Stopped zeroes the bar and clears the status
					// unless it already shows the no-track text.
					case Paused: {
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					}
					case Preparing:
						if (audioService != null) {
							setStatusText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					}
					case Stopped: {
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setStatusText("");
						}
						break;
					}
					default:
						break;
				}
				RecyclerView.Adapter adapter = Audio481444.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (BROADCAST_POSITION_CHANGED.equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				// An empty text becomes the no-track text. While the player is stopped and the
				// status shows something else, the new text is blanked instead.
				String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setStatusText(text);
			} else if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_AUDIO_ERROR.equals(action)) {
				String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A track's download state changed: the rows show it.
			RecyclerView.Adapter adapter = Audio481444.this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Applied to the service and to the local list, then saved. The toast appears only for a
	 * non-empty message, and menu items pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences pref = getAudioPreferences();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Turning shuffle on shuffles the local list. The service's list is set to the same mode and
	 * is shuffled only when its order differs from the local one, or when there is no local list.
	 * Turning shuffle off only changes the mode and leaves the current order as it is.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist otherPlaylist = null;
		if (audioService != null) {
			otherPlaylist = audioService.getPlaylist();
		}
		if (otherPlaylist != null) {
			otherPlaylist.shuffleMode = shuffleMode;
			boolean reshuffle = false;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					reshuffle = !otherPlaylist.hasSameOrder(playlist);
				} else {
					reshuffle = true;
				}
				if (reshuffle) {
					otherPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences pref = getAudioPreferences();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The stored name, or OFF when none is stored, is turned back into the enum. valueOf throws on
	 * an unknown name. The fallback chain runs only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences pref = getAudioPreferences();
		if (pref != null) {
			String modeName = pref.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences pref = getAudioPreferences();
		if (pref != null) {
			String modeName = pref.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * SHUFFLE only tints the current drawable in the accent. Every other mode resets the drawable
	 * and uses defaultColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SHUFFLE: {
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SEQUENTIAL: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Active modes end up in the accent colour, with ONE_TRACK using the repeat-one drawable; OFF
	 * uses defaultColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
				case OFF: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					repeatButton.setColorFilter(colorPrimary);
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Display a Toast with custom text
	 *
	 * @param message The text to display
	 */
	private void showToast(String message) {
		// One Toast is reused, so quick toggles replace its text instead of queueing several
		// toasts.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				// Display toast message
				toast.show();
			}
		}
	}

	/**
	 * Set total time display
	 *
	 * @param totalTime Total track time
	 */
	private void setTotalTime(String totalTime) {
		// The view is looked up once, on first use, and kept in a field afterwards.
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * The text is also kept in statusText, which is saved across recreation and compared with the
	 * no-track text elsewhere.
	 */
	private void setStatusText(String statusText) {
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Hands the given playlist to the audio service, carrying over the current
	 * track and player state when the service already plays the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's playlist is a different instance from this screen's, a different
		// playlist leaves the service alone and returns. The same playlist carries over the
		// current track. The service list's index is used when it still points at the service's
		// current item; otherwise that item is searched in the new list, first by equality and
		// then by uri. For example, if the service list's index is 3 but its current item sits at
		// 5 in the new list, the new index is 5. The player state is copied before handing over.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				if (!currentPlaylist.equals(playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		// If the service has no playlist or an empty one, this one is given to it. If it holds the
		// same playlist, its instance is adopted and shown, so the index and state stay shared. A
		// different playlist is left playing. Pending auto-play runs afterwards; serviceBound is
		// already true, so playTrack does not bind again.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Get service.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.reference.get();

			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null && isPlayingOwnPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startTitleBlink();
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist otherPlaylist = audioService.getPlaylist();
					if (otherPlaylist == null || otherPlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
						audioService.setPlayCached(false);
					} else {
						if (playlist.isSamePlaylist(otherPlaylist)) {
							playlist = otherPlaylist;
							audioService.errorCount = 0;
							audioService.setPlayCached(false);
							PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
							if (pa != null) {
								pa.setPlaylist(otherPlaylist);
							}
						}
					}
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			updateModeIcons();

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// get service
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.reference.get();

			cacheBound = true;

			cacheService.switchCache("audio_cache.dat");
			cacheService.loadAndMerge(ALTERNATE_CACHE_FILENAME);
			// The cache entries are brought in line with the playlist and the player.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio481444.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheRefresher = null;
		}
	};

	private Toast toast = null;

	// Blinks the current time display while playback is paused
	private BlinkController titleBlinker = new BlinkController(new Runnable() {
		// Each tick flips the current time's visibility. titleVisible starts false, so the first
		// tick hides the time.
		public void run() {
			if (currentTimeView != null) {
				if (titleVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleVisible = !titleVisible;
			}
		}
	});

	private void startTitleBlink() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	/**
	 * Stopping also forces the time visible, so a blink never leaves it hidden. Nothing happens
	 * while the view is unknown.
	 */
	private void stopTitleBlink() {
		if (titleBlinker != null) {
			if (currentTimeView != null) {
				titleBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private boolean titleVisible = false;

	private final Handler handler = new Handler();

	private Runnable progressUpdater = new Runnable() {
		// Reschedules itself on the seek bar every 1000 ms while the player is playing. It stops
		// after a pause or stop, when onStop clears seekBar, or without a service. A position of
		// -1 shows 0:00.
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			int pos = audioService.getPosition();
			if (pos != -1) {
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.format(pos));
			} else {
				seekBar.setProgress(pos);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * With the menu ready, the refresh item's action view is expanded as a spinner. Otherwise the
	 * request waits in progressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshing() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshing() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	private void updatePlaybackUi() {
		// Looked up again on every call, because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		// When the service is missing or plays another playlist, the bar is disabled and shows
		// zero times and the no-track text.
		if (audioService == null || !isPlayingOwnPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setStatusText(getString(R.string.no_track));
			stopTitleBlink();
			RecyclerView.Adapter adapter = Audio481444.this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			seekBar.setEnabled(true);
			// The seek bar's maximum is the track duration, so positions from the service map
			// straight onto it. The status is replaced from the service only when it is empty or
			// shows the no-track text, or when the title view has been dropped.
			if (audioService.hasTrack()) {
				int duration = audioService.getDuration();
				seekBar.setMax(duration);
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					String title = audioService.getNowPlayingText();
					setStatusText(title);
				}
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int total = audioService.getDuration();
				if (total != -1) {
					setTotalTime(TimeFormatter.format(total));
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			// Only drags by the user seek, and only on this playlist; changes made by the code
			// have fromUser false and are ignored.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				public void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							if (isPlayingOwnPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager reuses the saved file when it is younger than maxAgeMillis and answers with
	 * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, after which the receiver expands the playlist
	 * instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(ACTION_PLAYLIST_LOAD,
				null, this, Audio481444_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, AUDIO_PLAYLIST_FILENAME);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
		startService(intent);
	}

	/**
	 * The playlist is published through the manager's static setter before the save command, which
	 * names only the file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(ACTION_PLAYLIST_SAVE,
				null, this, Audio481444_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, AUDIO_PLAYLIST_FILENAME);
		Audio481444_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when playing this playlist, and exactly one of the two
		// buttons is visible at any time.
		boolean showPause = (playing && isPlayingOwnPlaylist());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Ids for managed dialogs shown with showDialog; onCreateDialog builds each one once, and
	 * onPrepareDialog runs before every show.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * False for a null url or one equal to lastBadHtml; onPrepareDialog then skips the network
	 * lookup for that stream.
	 */
	private boolean differsFromLastBadUrl(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Cancelling stops the lookup and removes the dialog, so the next show builds it
			// fresh. This only happens while a task exists.
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			case DIALOG_TRACK_INFO: {
				// The inflated view is kept so that onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			// Starts the lookup for pendingItem. Live streams go to a stream info task on the uri,
			// unless the uri is the last bad one, in which case empty info is shown at once.
			// Assets are read from the asset file under the playlist folder, and other tracks
			// through a local metadata task on the uri.
			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (differsFromLastBadUrl(item.uri)) {
							pendingItem = item;
							Audio481444_StreamInfoListener streamListener = new Audio481444_StreamInfoListener(this, item);
							AudioLoadListener streamTask = new AudioLoadListener(streamListener);
							metadataTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						} else {
							onMetadataFetched(item, StreamInfo.empty());
						}
					} else {
						pendingItem = item;
						Audio481444_TrackDetailsCallback fileListener = new Audio481444_TrackDetailsCallback(this, item);
						if (item.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(fileListener);
							metadataTask = assetTask;
							// A dialog restored on recreation may come before the playlist: the task then
							// waits, unstarted, for the playlist's broadcast.
							if (playlist == null) {
								return;
							}
							try {
								String uri = item.uri;
								String rootPath = playlist.folder;
								String assetPath = uri;
								if (rootPath != null && !"".equals(rootPath)) {
									assetPath = rootPath + "/" + uri;
								}
								// A missing asset throws IOException. The lookup state is then
								// cleared and Audio481444_ShowItemInfoRunnable is posted with the
								// item.
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							} catch (IOException e) {
								e.printStackTrace();
								metadataTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Audio481444_ShowItemInfoRunnable(this, item));
								}
							}
						} else {
							LocalMetadataTask fileTask = new LocalMetadataTask(fileListener);
							metadataTask = fileTask;
							fileTask.execute(new String[]{item.uri});
						}
					}
				} else if (handler != null) {
					// With no pending item there is nothing to fetch. Removal and the error toast are
					// posted so they run after onPrepareDialog returns.
					handler.post(new Audio481444_TrackInfoErrorRunnable(this));
				}
				break;
			}
			// Runs on every show. Each of artist, album, year, stream status and description has a
			// heading, a line and a text that are hidden together when empty. An empty title shows
			// the no-title text.
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView trackTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (trackTitleView != null) {
						if (trackTitle != null && trackTitle.length() > 0) {
							trackTitleView.setText(trackTitle);
						} else {
							trackTitleView.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist == null || trackArtist.length() == 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum == null || trackAlbum.length() == 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackYear == null || trackYear.length() == 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if ((trackShoutcast == null || trackShoutcast.length() == 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackDescription == null || trackDescription.length() == 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (sv != null) {
								// Posted so the scroll runs after layout, when the text height is
								// known.
								sv.post(new Runnable() {
									public void run() {
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * The task state is cleared at once, and the view work is posted to the main thread. A
	 * non-empty result gives the item title, a blank line and the song title when one exists, plus
	 * the stream status, listener counts and bitrate on separate lines. StreamInfo.empty() is
	 * matched by identity and leaves only the title. Artist, album and year are blanked and the
	 * description comes from the item.
	 */
	void onMetadataFetched(final AudioItem item, final StreamInfo data) {
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					if (data != null && data != StreamInfo.empty()) {
						String eol = System.getProperty("line.separator");
						if (data.getSongTitle().length() > 0) {
							trackTitle = item.title + eol + eol + data.getSongTitle();
						} else {
							trackTitle = item.title;
						}
						trackShoutcast =
								getString(data.streamStatus != 0 ? R.string.metadata_status_online
										: R.string.metadata_status_offline) + eol +
										getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + eol +
										getString(R.string.metadata_peak_listeners, data.peakListeners) + eol +
										getString(R.string.metadata_max_listeners, data.maxListeners) + eol +
										getString(R.string.metadata_bitrate, data.bitrate);
					} else {
						trackTitle = item.title;
						trackShoutcast = "";
					}
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBadUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Called by the track-info helpers before they show the info: the lookup is over.
	 */
	void stopTrackInfoTask() {
		metadataTask = null;
		pendingItem = null;
	}

	/**
	 * Called by the track-info helpers once the info is filled in: it opens scrolled to the top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * volatile, so a write from another thread is seen here. It is saved and restored with the
	 * instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * The running lookup. A PENDING status means it was created but not started, as in the
	 * deferred asset case.
	 */
	LoadTask metadataTask;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!BROADCAST_RINGTONE_SET.equals(action)) {
				BROADCAST_ERROR.equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// restart is true only when a service exists and holds no playlist or this same
			// playlist, so the service is handed the new list only in that case.
			String action = intent.getAction();
			boolean restart = true;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			// The manager's playlist is adopted with the saved modes. A lookup that was deferred
			// for lack of a playlist is rerun by showing the dialog again, which lets
			// onPrepareDialog start a fresh task. The service, the adapter and its auto-play, the
			// icons and the saved file are all brought up to date.
			if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					restart = false;
				}
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				Playlist updatedPlaylist = Audio481444_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// A track info lookup waiting for the playlist (onPrepareDialog) starts now.
					if (metadataTask != null && metadataTask.getStatus() == AsyncTask.Status.PENDING) {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIcons();
					savePlaylist();
					if (restart) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingOwnPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startTitleBlink();
						}
					}
				}
			} else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				expandPlaylist();
			} else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				// Same as loading, but without saving, since the expand request already asked the
				// manager to save. It also stops the spinner, whether or not a playlist came back.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					restart = false;
				}
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				Playlist updatedPlaylist = Audio481444_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// A track info lookup waiting for the playlist (onPrepareDialog) starts now.
					if (metadataTask != null && metadataTask.getStatus() == AsyncTask.Status.PENDING) {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIcons();
					if (restart) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				stopRefreshing();
			} else if (!BROADCAST_PLAYLIST_SAVED.equals(action) && BROADCAST_ERROR_Audio481444_PLAYLIST_MANAGER.equals(action)) {
				// valueOf throws on an unknown status. Only an expand error stops the spinner;
				// load and save errors change nothing here.
				String statusName = intent.getStringExtra(EXTRA_STATUS);
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshing();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Broadcast names the receivers filter on, and the extras used by the ringtone service and the
	 * playlist manager; they must match what those services send and read.
	 */
	private static final String BROADCAST_RINGTONE_SET = "com.caltavik.kalimosodo.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = "com.caltavik.kalimosodo.SetRingtoneService.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.caltavik.kalimosodo.Audio481444.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.caltavik.kalimosodo.Audio481444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.caltavik.kalimosodo.Audio481444.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.caltavik.kalimosodo.Audio481444.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR_Audio481444_PLAYLIST_MANAGER = "com.caltavik.kalimosodo.Audio481444.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_AUDIO_ITEM = "com.caltavik.kalimosodo.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.caltavik.kalimosodo.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.caltavik.kalimosodo.SetRingtoneService.RINGTONE_TYPE";
	private static final String EXTRA_FILENAME = "com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.caltavik.kalimosodo.PlaylistManager.extra.STATUS";

	private int displayRotation = -1;
}
