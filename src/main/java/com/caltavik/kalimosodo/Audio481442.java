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
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for the playlist rows, because refreshPlaylistView passes this for all of
 * these roles to the PlaylistAdapter.
 */
public class Audio481442 extends AndromoActivity
		implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean sharedFlag = true;
	/**
	 * Static, so all instances of this activity share one helper; it is only used to answer
	 * isParentReachable with the "material" key.
	 */
	private static AndromoActivity.ActivityHelper sStatusHolder = new AndromoActivity.ActivityHelper();

	/**
	 * Set only by serviceConnection once the bind completes and cleared in onDestroy, so it is
	 * null before the first connection and every use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set by cacheConnection; while it is null, the download, queue and delete actions fall back
	 * to sending intents to AudioCacheService with startService instead of direct calls.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Taken from the return value of bindService in onStart, so it is already true before
	 * onServiceConnected runs; it decides whether onStop unbinds the cache connection.
	 */
	private boolean cacheServiceBound;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private View trackInfoView;
	/**
	 * The running track info lookup; while it is non-null the "getting track info" dialog is
	 * waiting, and a PENDING status means the task was created but is waiting for the playlist to
	 * arrive.
	 */
	LoadTask infoTask;
	private AudioTask infoItemTask;
	/**
	 * Started by cacheConnection each time the cache service connects and cancelled in onStop, so
	 * a stopped activity does not keep syncing cache state.
	 */
	private CacheSyncTask syncTask;
	private LocalBroadcastManager broadcastManager;
	/**
	 * True when the track arrays must be expanded by the playlist manager; then the playlist comes
	 * from manager broadcasts and is saved on stop, instead of being built directly in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is saved
	 * across recreation because the manager may still be busy then.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a request to show refresh progress made before the refresh menu item existed;
	 * onCreateOptionsMenu applies it once the item is found.
	 */
	private boolean progressWhenReady;
	private MenuItem refreshMenuItem;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The last text passed to setTrackTitle; other methods compare it with the no_track string to
	 * decide whether to overwrite or blank the title, and it is saved across recreation.
	 */
	private String statusText;
	private int normalColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	private int toolbarBackgroundColor;
	/**
	 * A stream uri compared by differsFromLastBadUrl; a live stream whose uri equals it skips the
	 * network lookup and shows empty stream info. It is saved in the bundle under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * serviceBinding turns true as soon as bindService is called and serviceBound once the
	 * connection arrives; either one being true makes onStop unbind, and both false lets onStart
	 * bind again.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Flipped by blinkRunner on every tick to alternate the current-time text between visible and
	 * invisible while paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted Runnables run on the thread that created it; dialog
	 * work from task callbacks is posted here.
	 */
	private final Handler handler = new Handler();
	/**
	 * Index of a track to play once, taken from the starting intent; -1 means none. Whichever of
	 * refreshPlaylistView and onServiceConnected first has both a playlist and a service plays it
	 * and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static helper with the "material" key to decide whether the
		// parent screen can be reached.
		return sStatusHolder.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string array resource rather than being hard-coded
		// here.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio481442_activity_title);
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers all receivers through this local broadcast
		// manager.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Audio481442_activity_title);
		// The player controls live in a ViewStub; an inflated id of -1 leaves the root view of
		// music_controls with its own id, which onToolbarSwatchReady later looks up as
		// R.id.music_controls.
		ViewStub musicControlsViewStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (musicControlsViewStub != null) {
			musicControlsViewStub.setLayoutResource(R.layout.music_controls);
			musicControlsViewStub.setInflatedId(-1);
			View musicControls = musicControlsViewStub.inflate();
			if (musicControls == null) {
				musicControlsViewStub.setVisibility(View.GONE);
			}
		}
		// Buttons are cached in fields and looked up again lazily in setPlayPauseVisibility, so a
		// null here is tolerated and retried later.
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// The audio_main layout must contain R.id.recycler, since the next line uses the view
		// without a null check.
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// appNameResId starts at -1 and is resolved once, for the share text fallback that names
		// the app.
		if (this.appNameResId == -1) {
			this.appNameResId = AppIdentity.getAppNameResId(this);
		}

		// Becomes true when a track info dialog or pending lookup is being restored; then the
		// saved playlist is loaded with a maximum age of 0 instead of a day.
		boolean playlistLoading = false;

		// Restores the fields written by onSaveInstanceState under the same keys; missing keys
		// give false, null or the stated defaults.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			playlistLoading = this.showingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackItem != null) {
				playlistLoading = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// Putting the restored status text back into the title view makes the title survive
			// rotation before the service reconnects.
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			this.autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
		}

		// Get the intent that started this activity; a recreated screen keeps the auto-play track
		// not yet played instead.
		Intent intent = this.getIntent();
		if (intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Cleared so that neither refreshPlaylistView nor the service connection starts track 0 on
		// its own for this instance.
		this.needsPlaylistSync = false;

		// When the manager is idle, an expandable playlist is requested from it and arrives later
		// by broadcast, while a fixed playlist is built right here from the four resource arrays
		// and shown at once.
		if (Audio481442_PlaylistManager.isLoadingOrExpanding(this) == false) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio481442_track_types,
					R.array.Audio481442_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// reload the saved playlist only if it is less than a day old
				this.loadPlaylist(!this.showingTrackInfo && !playlistLoading ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// The folder is stored with the playlist and later prefixed to asset file names in
				// onPrepareDialog and passed to SetRingtoneService; the id is this class's name.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio481442/playlist_912670_653135_481442";
				Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
						R.array.Audio481442_track_files,
						R.array.Audio481442_track_titles,
						R.array.Audio481442_track_descriptions,
						R.array.Audio481442_track_types);
				// Shuffle and repeat modes come from the player preferences, so the user's last
				// choice applies to the freshly built playlist.
				trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackExpander.shuffleMode = this.getShuffleMode();
				trackExpander.repeatMode = this.getRepeatMode();
				trackExpander.id = this.getClass().getName();
				this.playlist = trackExpander.build();
				this.refreshPlaylistView();
			}
		} else {
			// The manager is already loading or expanding, so no new request is made and this
			// instance waits for its broadcast; on a fresh start the expandable flag is
			// recomputed, otherwise the restored values stand.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio481442_track_types,
						R.array.Audio481442_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			// If the menu does not exist yet, showRefreshProgress only sets progressWhenReady and
			// the spinner appears once the menu is created.
			if (Audio481442_PlaylistManager.isExpanding(this)) {
				this.showRefreshProgress();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		// Figure out what rotation the device has.
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) {
			Display d = wm.getDefaultDisplay();
			if (d != null) {
				this.rotation = d.getRotation();
			}
		}

		// -1 asks applyToolbarColors to take the control colors from the toolbar theme until a
		// swatch color arrives.
		this.applyToolbarColors(-1);
	}

	/**
	 * Colors the player controls; -1 means the color is taken from the toolbar theme.
	 */
	private void applyToolbarColors(int color) {
		// Because -1 is the sentinel, an explicit color equal to -1 also takes the theme path;
		// when the theme attribute does not resolve, normalColor keeps its previous value.
		if (color == -1) {
			int toolbarTextTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (toolbarTextTheme != 0) {
				this.normalColor = ThemeUtils.getToolbarTextColor(ThemeUtils.wrapTheme(this, toolbarTextTheme));
			}
		} else {
			this.normalColor = color;
		}

		// accentColor defaults to normalColor and becomes the theme's secondary toolbar color when
		// the theme resolves; the shuffle and repeat indicators use it, all other controls use
		// normalColor.
		this.accentColor = this.normalColor;
		int toolbarTextTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if (toolbarTextTheme != 0) {
			Context toolbarTheme = ThemeUtils.wrapTheme(this, toolbarTextTheme);
			this.accentColor = ThemeUtils.getToolbarSecondaryColor(toolbarTheme, this.normalColor);
		}

		ImageView playView = (ImageView) this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.normalColor);
		}

		TextView currentTime = (TextView) this.findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.normalColor);
		}

		ImageView prevView = (ImageView) this.findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) this.findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) this.findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.normalColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int contrastingColor) {
		// A swatch of -1 leaves the controls background untouched, but the contrasting color is
		// applied to the controls either way.
		if (swatchColor != -1) {
			this.toolbarBackgroundColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarBackgroundColor);
			}
		}
		this.applyToolbarColors(contrastingColor);
	}

	private static String buildEventName() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type is read from preferences on every start, so a change made elsewhere
		// applies the next time the screen comes back.
		this.streamType = PodcastPreferences.getPlayerType(this);

		// Binds only when no bind is in progress or done; BIND_AUTO_CREATE creates the service if
		// needed, and the START action carries player type 0.
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent audioIntent = new Intent("com.caltavik.kalimosodo.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.caltavik.kalimosodo.extra.PLAYER_TYPE", 0);
			this.bindService(audioIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// A failed bind leaves cacheServiceBound false, so the next onStart tries again.
		if (!this.cacheServiceBound) {
			this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only when null, and onStop sets them back to null, so each is
		// registered once per start and never twice.
		if (this.audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.caltavik.kalimosodo.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.caltavik.kalimosodo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.caltavik.kalimosodo.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.caltavik.kalimosodo.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.caltavik.kalimosodo.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.caltavik.kalimosodo.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.caltavik.kalimosodo.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
			}
		}

		// Listens for the manager's loaded, not loaded, saved, expanded and error results; these
		// drive the playlist whenever it is expandable.
		if (this.playlistManagerReceiver == null) {
			IntentFilter managerFilter = new IntentFilter("com.caltavik.kalimosodo.Audio481442.PlaylistManager.broadcast.PLAYLIST_LOADED");
			managerFilter.addAction("com.caltavik.kalimosodo.Audio481442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			managerFilter.addAction("com.caltavik.kalimosodo.Audio481442.PlaylistManager.broadcast.PLAYLIST_SAVED");
			managerFilter.addAction("com.caltavik.kalimosodo.Audio481442.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			managerFilter.addAction("com.caltavik.kalimosodo.Audio481442.PlaylistManager.broadcast.ERROR");
			managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, managerFilter);
			}
		}

		if (this.audioCacheServiceReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.caltavik.kalimosodo.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, cacheFilter);
		}

		// Before the service connects this shows the empty state with no_track and zero times; the
		// connection callback redraws it with real values.
		this.updatePlayerView();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart: an EXPANDED status starts a new
		// expansion and a SAVED one reloads the saved file when it is over a day old; other
		// statuses do nothing.
		if (this.playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio481442_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// refresh the playlist if it's more than a day since we got it
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
		// Saves the first fully visible row so refreshPlaylistView can scroll back to it;
		// retainingInstance is reset because it only matters during a configuration change.
		this.saveListPosition();
		this.retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Only expandable playlists are saved on stop, and the save is handed to the manager
		// through savePlaylist.
		if (this.playlistExpandable) {
			// The save is skipped while the manager saves or expands.
			if (Audio481442_PlaylistManager.isSavingOrExpanding(this) == false) {
				this.savePlaylist();
			}
		}
		// Cancelling the sync task keeps it from redrawing rows of a stopped screen.
		if (this.syncTask != null) {
			this.syncTask.cancel(true);
			this.syncTask = null;
		}
		// Unbinding also covers a bind still in progress, since the connection was already
		// registered by bindService.
		if (this.serviceBound == true || this.serviceBinding == true) {
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.cacheServiceBound) {
			this.unbindService(this.cacheConnection);
			this.cacheServiceBound = false;
		}
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		if (this.audioCacheServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
			this.audioCacheServiceReceiver = null;
		}
		// Dropping the cached views forces a fresh lookup on restart; a null trackTitleView also
		// lets updatePlayerView replace the title with the service's now-playing text.
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		// Cancels a pending track info lookup so its callback does not touch a destroyed activity,
		// then drops the item and service references.
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated through a configuration change; onPause
		// clears the mark again.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		// The pending item is parcelled so a recreated activity sees a lookup in progress and
		// passes a maximum age of 0 when loading the playlist.
		if (this.pendingTrackItem != null) {
			savedState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		savedState.putString("LastBad7Html", this.lastBadHtml);
		savedState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is only taken while the info dialog shows and its view exists;
		// otherwise no key is written and onCreate restores 0.
		if (this.showingTrackInfo && (this.trackInfoView != null)) {
			View sv = this.trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				this.trackInfoScrollY = sv.getScrollY();
				savedState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		savedState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedState.putString("TrackInfoYear", this.trackInfoYear);
		savedState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", this.trackInfoDescription);
		savedState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		savedState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		savedState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedState.putInt("AutoPlayTrack", this.autoPlayTrack);
		savedState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	/**
	 * Starts the playlist manager to expand the playlist in the background.
	 */
	private void expandPlaylist() {
		// Build an intent to load and expand the playlist in the background
		Intent expandIntent = new Intent("com.caltavik.kalimosodo.Audio481442.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio481442_PlaylistManager.class);
		// The expander carries only folder, modes and id; it is handed to the manager through the
		// static setCurrentPlaylist before the intent starts the service, which fills it from the
		// four resource arrays named in the extras.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio481442/playlist_912670_653135_481442";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.id = this.getClass().getName();
		Audio481442_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio481442_track_files);
		expandIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio481442_track_titles);
		expandIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio481442_track_descriptions);
		expandIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio481442_track_types);
		expandIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME", "Audio481442_playlist.json");
		// The manager saves to the JSON file after expanding, so the PLAYLIST_EXPANDED handler
		// does not save again; the result or an ERROR broadcast hides the progress shown here.
		expandIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(expandIntent);
		this.showRefreshProgress();
	}

	/**
	 * Populate the RecyclerView with data from the current playlist
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView == null) {
			return;
		}
		// The first call creates the adapter with this activity as click and context-menu
		// listener; later calls only swap the playlist so the existing view keeps its state.
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio481442));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		// Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int savedIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(savedIndex);
			}
		}

		// Auto-play needs both a playlist and a connected service. Example: autoPlayTrack 3 with
		// the service stopped, or paused on another playlist, plays track 3; if the service is
		// playing, or paused on this same playlist, nothing starts, but the index is still reset
		// to -1.
		if (this.playlist != null && (this.audioService != null)) {
			if (this.autoPlayTrack >= 0) {
				boolean differentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) == false;
				if (this.audioService.isStopped() || (this.audioService.isPaused() && differentPlaylist)) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				// Without a pending sync there is nothing else to do; this early return leaves
				// needsPlaylistSync as it is.
				if (this.needsPlaylistSync == false) {
					return;
				}
				boolean differentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) == false;
				if (this.audioService.isStopped() || (this.audioService.isPaused() && differentPlaylist)) {
					this.playTrack(0);
				}
			}
			this.needsPlaylistSync = false;
		}
	}

	/**
	 * When true, the next refreshPlaylistView or service connection starts track 0 if the player
	 * is stopped, or paused on another playlist in the refresh case; both clear it afterwards.
	 */
	private boolean needsPlaylistSync;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The user selected an item from the playlist. Start playing it.
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION for a row being removed, are
		// ignored.
		if (position < 0) {
			return;
		}
		this.playTrack(position);
		String eventName = buildEventName();
		String activityName = this.getActivityTitleForAnalytics();
	}

	private void playTrack(final int position) {
		// The index is set on the activity's playlist first, so even when no item or service is
		// found the selection still moves.
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if ((item == null) || (this.audioService == null)) {
			return;
		}

		// The service gets this playlist with its error count reset and cached playback off before
		// the play intent with the track index is sent.
		this.audioService.setPlaylist(this.playlist);
		this.audioService.errorCount = 0;
		this.audioService.setPlayCached(false);
		Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
		playIntent.putExtra("com.caltavik.kalimosodo.extra.TRACK_INDEX", position);
		this.startService(playIntent);
		// Clearing the cached title view makes the next updatePlayerView take the title from the
		// service.
		this.trackTitleView = null;
		// If the service is not bound yet, the play intent doubles as the bind intent and the
		// connection callback refreshes the player; otherwise the controls are refreshed right
		// away.
		if (this.serviceBound == false) {
			this.serviceBinding = true;
			this.bindService(playIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			this.updatePlayerView();
		}
	}

	/**
	 * Get the preferences file used by this activity
	 * 
	 * @return shared preferences for this activity's configuration values
	 */
	private SharedPreferences getPlayerPreferences() {
		// A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, kept apart from
		// getPreferences, which stores list position and player state for this activity.
		return this.getSharedPreferences("com.caltavik.kalimosodo.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Set the repeat mode, remember it, and show a message
	 * 
	 * @param repeatMode repeat mode to set
	 * @param message description of action, if any (null or empty means don't show a message)
	 */
	private void setRepeatModeWithMessage(Playlist.RepeatMode repeatMode, String message) {
		// The mode goes to the service, the playlist, the indicator and the preferences in turn;
		// commit writes synchronously so getRepeatMode reads the new value at once.
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = this.getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Set the shuffle mode, remember it, and show a message
	 * 
	 * @param shuffleMode shuffle mode to set
	 * @param message description of action, if any (null or empty means don't show a message)
	 */
	private void setShuffleModeWithMessage(Playlist.ShuffleMode shuffleMode, String message) {
		// Turning shuffle on reorders the activity's playlist; turning it off only records the
		// mode and does not call anything to restore the order here.
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		// The service may hold its own playlist object; it gets the same mode, and is shuffled
		// itself only when its order differs from the activity's after the shuffle above.
		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Only shuffle the service's playlist when it is not the one shuffled above
				if ((this.playlist == null) || !servicePlaylist.hasSameOrder(this.playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		this.updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = this.getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored as the enum name, which getShuffleMode reads back with valueOf.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * @return the current repeat mode being used
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = this.getPlayerPreferences();
		if (prefs != null) {
			// The stored name is converted with valueOf, which throws IllegalArgumentException for
			// a name that is not a RepeatMode. Example: nothing stored gives "OFF" and so OFF; the
			// fallbacks below only apply when no preferences object is returned.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * @return the current shuffle mode being used
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = this.getPlayerPreferences();
		if (prefs != null) {
			// Same scheme as getRepeatMode: nothing stored gives SEQUENTIAL, and an unknown stored
			// name makes valueOf throw.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * save the list position
	 */
	private void saveListPosition() {
		if (this.layoutManager != null) {
			// NO_POSITION, for example with an empty list or no fully visible row, is stored as 0
			// so the later scrollToPosition gets a valid index.
			int currentIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentIndex == RecyclerView.NO_POSITION) {
				currentIndex = 0;
			}
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentIndex);
					// The player state name and current index are stored along with the list
					// position whenever a playlist exists.
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// showShuffleAction decides whether the share item is kept, shown always as an action with
		// the share icon, or removed from the menu.
		if (this.showShuffleAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only while needRefreshAction is set and stored so
		// showRefreshProgress can expand it; a progress request made before the menu existed is
		// applied now.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady) {
				this.showRefreshProgress();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				// SEQUENTIAL checks the off option; any other shuffle mode checks the on option.
				MenuItem currentOption = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (currentOption != null) {
					currentOption.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				MenuItem currentOption;
				// Repeat modes other than ONE_TRACK and ALL_TRACKS check the off option.
				switch (repeatMode) {
					case ONE_TRACK:
						currentOption = subMenu.findItem(R.id.repeat_mode_single);
						break;

					case ALL_TRACKS:
						currentOption = subMenu.findItem(R.id.repeat_mode_all);
						break;

					default:
						currentOption = subMenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (currentOption != null) {
					currentOption.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {

			// With a track in the service, the text is listening_to around the now-playing title,
			// skipped when it equals no_track, followed by a space and the uri when the item
			// allows sharing it. Example: title "Song" with a shared uri gives the listening_to
			// text for "Song", a space, then the uri.
			case R.id.share:
				String text = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					String title = this.audioService.getNowPlayingText();
					if (title != null && (title.length() > 0) && (title.equals(this.getString(R.string.no_track)) == false)) {
						text = this.getString(R.string.listening_to, title);
					}
					AudioItem audioItem = this.audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.shouldShareUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				} else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
					AudioItem audioItem = this.playlist.getCurrentItem();
					text = this.buildShareText(audioItem);
				}
				// An empty text falls back to listening_to around the app name, so the share
				// intent never carries an empty string.
				if (text.length() == 0) {
					text = this.getString(R.string.listening_to, AppIdentity.getAppName(this, this.appNameResId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				this.startActivity(shareIntent);
				handled = true;
				break;

			// The shuffle items leave handled false, so after the mode is set the item is also
			// passed to the superclass.
			case R.id.shuffle_mode_off:
				this.setShuffleModeWithMessage(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				this.setShuffleModeWithMessage(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Repeat choices need a playlist; without one nothing is set and the item goes to the
			// superclass.
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatModeWithMessage(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatModeWithMessage(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatModeWithMessage(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			// Refresh saves the list position first so the rebuilt list can scroll back to it,
			// then starts a new expansion through the manager.
			case R.id.refresh:
				this.saveListPosition();
				this.expandPlaylist();
				String eventName = buildEventName();
				String activityName = this.getActivityTitleForAnalytics();
				handled = true;
				break;

			// This item only ever shows the no_current_track message.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(stopIntent);
				}
				handled = true;
				break;
		}
		if (handled == false) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private boolean isCurrentPlaylistPlaying() {
		// Despite the name, this only checks that the service holds the same playlist as the
		// activity, not that audio is playing; it is false when either side is null.
		return (this.audioService != null) && (this.playlist != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Fill the context menu for a playlist item
	 * 
	 * @param menu menu to update
	 * @param position list position of item
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Only valid indices get a menu. The item id is the row position and the group id names
		// the action, and onContextItemSelected reads both back; the track info entry uses group 6
		// and needs a non-null item.
		if ((this.playlist != null) && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is only offered on devices with phone service, as the same rule
			// is enforced again in setAsRingtone.
			if (this.allowRingtone && this.hasPhoneService()) {
				menu.add(SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.allowNotificationSound) {
				menu.add(SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.allowAlarmSound) {
				menu.add(SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.allowShare) {
				menu.add(SHARE_ITEM, position, 0, R.string.audio_context_menu_share);
			}

		}
	}

	/**
	 * Handles a selection from a playlist item's context menu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Menu item ids carry the row position; -1 marks an item not built by
		// onCreateItemContextMenu, which the superclass handles.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		boolean handled = false;
		int group = item.getGroupId();
		switch (group) {
			case SET_RINGTONE:
				if (this.allowRingtone) {
					// The sound actions first need permission to write system settings;
					// requestSettingsPermission leads through the settings screen and
					// onActivityResult back to requestStoragePermission, which finally calls
					// setAsRingtone.
					if (this.canWriteSettings()) {
						this.requestStoragePermission(SET_RINGTONE, position);
					} else {
						this.requestSettingsPermission(SET_RINGTONE, position);
					}
				}
				break;
			case SET_NOTIFICATION_SOUND:
				if (this.allowNotificationSound) {
					if (this.canWriteSettings()) {
						this.requestStoragePermission(SET_NOTIFICATION_SOUND, position);
					} else {
						this.requestSettingsPermission(SET_NOTIFICATION_SOUND, position);
					}
				}
				break;
			case SET_ALARM_SOUND:
				if (this.allowAlarmSound) {
					if (this.canWriteSettings()) {
						this.requestStoragePermission(SET_ALARM_SOUND, position);
					} else {
						this.requestSettingsPermission(SET_ALARM_SOUND, position);
					}
				}
				break;
			// Shares the chosen row rather than the current track, with the same app-name fallback
			// as the share menu item.
			case SHARE_ITEM:
				if (this.allowShare) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							String text = this.buildShareText(audioItem);
							if (text.length() == 0) {
								text = this.getString(R.string.listening_to, AppIdentity.getAppName(this, this.appNameResId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						this.startActivity(shareIntent);
					}
				}
				break;
			// Stores the item so onPrepareDialog for dialog 3 can start the lookup; the progress
			// dialog then stays until onTrackInfoLoaded or a cancel removes it.
			case 6: // track info
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						boolean valid = audioItem.type.isLiveStream();
						this.pendingTrackItem = audioItem; // save for onPrepareDialog
						this.showDialog(3);
					}
				}
				break;
			// Only downloadable items that are not live streams qualify. The PendingIntent built
			// here tells AudioService to play this track once the cache finishes downloading, and
			// carries a second PendingIntent that reloads the saved playlist.
			case 11: // download, then play
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from RequestCodes.next, so
						// the play and reload intents stay distinct and do not replace each other.
						int requestCode = RequestCodes.next();
						Playlist playlist = this.playlist;
						String name = audioItem.title;
						Intent playIntent = new Intent("com.caltavik.kalimosodo.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.caltavik.kalimosodo.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.caltavik.kalimosodo.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.caltavik.kalimosodo.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.caltavik.kalimosodo.extra.PLAYLIST_MANAGER_PREFIX", Audio481442_PlaylistManager.getActionPrefix());
						if ((name != null) && (name.isEmpty() == false)) {
							playIntent.putExtra("com.caltavik.kalimosodo.extra.TITLE", name);
						}
						Intent reloadIntent = Audio481442_PlaylistManager.createLoadIntent(this, "Audio481442_playlist.json");
						playIntent.putExtra("com.caltavik.kalimosodo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), reloadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with AUTOPLAY true and the play PendingIntent reaches the
							// service through startService.
							if (this.audioCacheService != null) {
								this.audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent("com.caltavik.kalimosodo.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.caltavik.kalimosodo.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.caltavik.kalimosodo.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.caltavik.kalimosodo.extra.AUTOPLAY_INTENT", autoplayIntent);
								this.startService(downloadIntent);
							}
							String eventName = buildEventName();
							String activityName = this.getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Queues the download without auto-play, by direct call when bound or by a DOWNLOAD
			// intent with AUTOPLAY false otherwise.
			case 12: // queue download
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.requestDownload(audioItem.uri);
						} else {
							Intent downloadIntent = new Intent("com.caltavik.kalimosodo.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.caltavik.kalimosodo.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.caltavik.kalimosodo.extra.AUTOPLAY", false);
							this.startService(downloadIntent);
						}
					}
				}
				break;
			// Cancelling needs a bound cache service; without one the action does nothing.
			case 13: // cancel download
				if ((this.playlist != null) && (this.audioCacheService != null)) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						this.audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 19: // delete cached file
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCache(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.caltavik.kalimosodo.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.caltavik.kalimosodo.extra.FROM_URI", audioItem.uri);
							this.startService(deleteIntent);
						}
					}
				}
				break;
			// Groups 14 and 15 both play the chosen row through playTrack.
			case 14: // play
			case 15:
				this.playTrack(position);
				String eventName = buildEventName();
				String activityName = this.getActivityTitleForAnalytics();
				handled = true;
				break;
			// Pause and stop act only when the row is the current track of the playlist the
			// service holds; other rows are ignored.
			case 16: // pause
				if ((this.audioService != null) && (this.playlist != null)) {
					if (this.isCurrentPlaylistPlaying() && this.playlist.isCurrentIndex(position)) {
						this.audioService.errorCount = 0;
						this.audioService.setPlayCached(false);
						Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						this.startService(pauseIntent);
					}
				}
				break;
			case 17: // stop
				if ((this.audioService != null) && (this.playlist != null)) {
					if (this.isCurrentPlaylistPlaying() && this.playlist.isCurrentIndex(position)) {
						this.audioService.errorCount = 0;
						this.audioService.setPlayCached(false);
						Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						this.startService(stopIntent);
					}
				}
				break;
			// Rewinding seeks the player to 0 only for the current track; in both cases the stored
			// progress for the row's uri is reset in the cache, and handled only decides whether
			// the list is redrawn, since every matched group returns true.
			case 18: // go to beginning
				handled = false;
				if ((this.audioService != null) && (this.playlist != null)) {
					if (this.isCurrentPlaylistPlaying() && this.playlist.isCurrentIndex(position)) {
						this.audioService.errorCount = 0;
						this.audioService.setPlayCached(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
						}
						handled = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
						handled = true;
					}
					if (handled) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/** Item context menu group ID representing "set as ringtone" option */
	private final static int SET_RINGTONE = 1;

	/** Item context menu group ID representing "set as notification" option */
	private final static int SET_NOTIFICATION_SOUND = 2;

	/** Item context menu group ID representing "set as alarm" option */
	private final static int SET_ALARM_SOUND = 3;

	/** Item context menu group ID representing "share" option */
	private final static int SHARE_ITEM = 4;

	/**
	 * Request storage permission for Android 6+ devices
	 */
	private void requestStoragePermission(int requestCode, int position) {
		// The action and row are stored first, because the permission dialogs and system results
		// answer asynchronously and read them back.
		this.pendingPermissionRequest = requestCode;
		this.pendingTrackIndex = position;
		// With the permission already granted, the action runs at once and the pending pair is
		// cleared.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// After an earlier refusal, a rationale dialog comes first: OK requests the
			// permission, while Cancel or dismissing clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String rationale = this.getString(R.string.file_save_permission_request);
				this.showPermissionDialog(rationale, new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio481442.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio481442.this.pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio481442.this.pendingPermissionRequest = -1;
								Audio481442.this.pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio481442.this.pendingPermissionRequest = -1;
						Audio481442.this.pendingTrackIndex = -1;
					}
				});
			} else {
				// The request code equals the action constant, which lets
				// onRequestPermissionsResult pick the ringtone type from it.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			switch (requestCode) {
				case SET_RINGTONE:
					this.setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case SET_NOTIFICATION_SOUND:
					this.setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case SET_ALARM_SOUND:
					this.setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.pendingPermissionRequest = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Show permission dialog
	 * 
	 * @param rationaleMessage text to display
	 * @param clickListener listener for button presses
	 * @param cancelListener listener for cancellation
	 */
	private void showPermissionDialog(String rationaleMessage, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(rationaleMessage).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The row comes from pendingTrackIndex; an empty or denied result does nothing, and the
		// pending pair is cleared afterwards in every case.
		switch (requestCode) {
			case SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingPermissionRequest = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Request settings permission for Android 6+ devices
	 */
	private void requestSettingsPermission(int requestCode, int position) {
		this.pendingPermissionRequest = requestCode;
		this.pendingTrackIndex = position;
		String rationale = this.getString(R.string.write_settings_permission_request);
		// OK opens the system write-settings screen for this package with request code 50;
		// onActivityResult continues from there, while Cancel or dismissing clears the pending
		// pair.
		this.showPermissionDialog(rationale, new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writeSettingsIntent.setData(Uri.parse("package:com.caltavik.kalimosodo"));
						Audio481442.this.startActivityForResult(writeSettingsIntent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Audio481442.this.pendingPermissionRequest = -1;
						Audio481442.this.pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio481442.this.pendingPermissionRequest = -1;
				Audio481442.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Check if the App is allowed to change settings (Android 6+)
	 */
	private boolean canWriteSettings() {
		// Change settings option for Android 6+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean differsFromLastBadUrl(String trackUrl) {
		// A null uri also yields false, so it is treated like the recorded bad uri and gets no
		// lookup.
		return trackUrl != null && !trackUrl.equals(this.lastBadHtml);
	}

	/**
	 * Action constant and row waiting for a permission result; -1 in both means nothing is
	 * pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;

	/**
	 * True while the track info dialog is meant to be shown; onPrepareDialog skips filling dialog
	 * 2 when it is false, and it is saved across recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * Texts shown by the track info dialog, filled by fillTrackInfo and saved across recreation so
	 * a restored dialog shows the same content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The row whose info is being fetched; it is set before showDialog(3) and cleared when the
	 * lookup ends or is cancelled.
	 */
	AudioItem pendingTrackItem;

	/**
	 * Called by the track-info helpers before they show the info: the lookup is over.
	 */
	void stopTrackInfoTask() {
		this.infoTask = null;
		this.pendingTrackItem = null;
	}

	/**
	 * Called by the track-info helpers once the info is filled in: it opens scrolled to the top.
	 */
	void prepareTrackInfoDialog() {
		this.trackInfoScrollY = 0;
	}

	void onTrackInfoLoaded(final AudioItem track, final StreamInfo info) {
		// Task state is cleared right away, and the dialog work is posted so it runs on the
		// handler's thread after the current callback.
		this.infoTask = null;
		this.pendingTrackItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {

				@Override
				public void run() {
					// Order matters: the progress dialog goes first, the fields are filled, and
					// showingTrackInfo is set before showDialog(2) because onPrepareDialog returns
					// early while it is false.
					Audio481442.this.removeDialog(3); // remove "getting track info" dialog.
					Audio481442.this.fillTrackInfo(track, info);
					Audio481442.this.trackInfoScrollY = 0;
					Audio481442.this.showingTrackInfo = true;
					Audio481442.this.showDialog(2);
					Audio481442.this.differsFromLastBadUrl(track.uri);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem track, StreamInfo info) {
		// With no or empty stream info, only the track title is shown and the stream section is
		// blanked, which hides it.
		if ((info == null) || (info == StreamInfo.empty())) {
			this.trackInfoTitle = track.title;
			this.trackInfoShoutcast = "";
		} else {
			String lineSeparator = System.getProperty("line.separator");
			// Example: track "Radio One" with song title "Tune" gives "Radio One", two line
			// separators, then "Tune".
			if (info.getSongTitle().length() > 0) {
				this.trackInfoTitle = track.title + lineSeparator + lineSeparator + info.getSongTitle();
			} else {
				this.trackInfoTitle = track.title;
			}
			// A streamStatus of 0 shows offline. Any other value shows online.
			this.trackInfoShoutcast =
					this.getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
							+ this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
							+ this.getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
							+ this.getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
							+ this.getString(R.string.metadata_bitrate, info.bitrate);
		}
		// Artist, album and year are always cleared here, so their sections are hidden; the
		// description comes from the item.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = track.description;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Dialog 2 inflates its view once and keeps it in trackInfoView, which onPrepareDialog
			// fills and onSaveInstanceState reads the scroll offset from; OK and cancel both clear
			// showingTrackInfo.
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Audio481442.this.showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								Audio481442.this.showingTrackInfo = false;
							}
						}).create();
				break;
			// Dialog 3 is an endless spinner; cancelling it stops the lookup and removes the
			// dialog so a later showDialog(3) builds a fresh one.
			case 3:// getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true); // want infinite spinner
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (Audio481442.this.infoTask != null) {
							Audio481442.this.infoTask.cancel(true);
							Audio481442.this.infoTask = null;
							Audio481442.this.pendingTrackItem = null;
							Audio481442.this.removeDialog(3); // remove "getting track info" dialog.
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
		super.onPrepareDialog(id, dialog);

		// Each section below follows one rule: its heading, divider line and text are visible only
		// when the matching field is non-empty, and are hidden with GONE otherwise.
		if (id == 2) { // Track info
			if (!this.showingTrackInfo || (this.trackInfoView == null)) {
				return;
			}
			TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
					titleText.setText(this.trackInfoTitle);
				} else {
					titleText.setText(this.getString(R.string.track_has_no_title));
				}
			}

			View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
			View lineView = this.trackInfoView.findViewById(R.id.artist_line);
			TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
			if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(this.trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headingView = this.trackInfoView.findViewById(R.id.album_heading);
			lineView = this.trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
			if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(this.trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headingView = this.trackInfoView.findViewById(R.id.year_heading);
			lineView = this.trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
			if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(this.trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
			if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(this.trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headingView = this.trackInfoView.findViewById(R.id.description_heading);
			lineView = this.trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
			if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				// The scroll offset is only restored when a description is shown, and it is posted
				// so it runs after the view has been laid out.
				if (textView != null) {
					textView.setText(this.trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					// Scroll the window
					final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
					if (scroll != null) {
						// Properly force scrolling after it finally gets laid out
						scroll.post(new Runnable() {

							@Override
							public void run() {
								scroll.scrollTo(0, Audio481442.this.trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) { // Getting track info
			// With no pending item, the progress dialog is removed and the error toast shown
			// through a posted Runnable, after preparation has returned.
			if (this.pendingTrackItem != null) {
				final AudioItem item = this.pendingTrackItem;
				// Live streams get a stream info lookup for their uri, unless the uri matches the
				// last bad one, in which case the dialog opens at once with empty info.
				if (item.type.isLiveStream()) {
					if (this.differsFromLastBadUrl(item.uri)) {
						this.pendingTrackItem = item;
						this.infoTask = new AudioLoadListener(new Audio481442_StreamInfoListener(this, item));
						this.infoTask.execute(new String[] { item.uri });
					} else {
						this.onTrackInfoLoaded(item, StreamInfo.empty());
					}
				} else {
					this.pendingTrackItem = item;
					InfoCallback listener = new Audio481442_TrackDetailsCallback(this, item);
					// Asset files need the playlist's folder to build their path. Example: folder
					// "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder opens
					// "a.mp3".
					if (item.isAsset()) {
						this.infoTask = new AssetMetadataTask(listener);
						// A dialog restored on recreation may come before the playlist: the task then
						// waits, unstarted, for the playlist's broadcast.
						if (this.playlist == null) {
							return;
						}
						try {
							String filename = item.uri;
							String folder = this.playlist.folder;
							String assetPath = folder == null || "".equals(folder) ? filename : folder + "/" + filename;
							AssetFileDescriptor afd = this.getAssets().openFd(assetPath);
							this.infoTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							// On failure the pending state is cleared and the item's own title and
							// description are shown, so the spinner does not stay up.
							e.printStackTrace();
							this.infoTask = null;
							this.pendingTrackItem = null;
							if (this.handler != null) {
								this.handler.post(new Audio481442_ShowItemInfoRunnable(this, item));
							}
						}
					} else {
						// Other files are read by uri with the local metadata task.
						this.infoTask = new LocalMetadataTask(listener);
						this.infoTask.execute(new String[] { item.uri });
					}
				}
			} else if (this.handler != null) {
				this.handler.post(new Audio481442_TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request 50 is the write-settings screen; if writing is now allowed and a pending pair
		// survives, the storage step continues, otherwise the pair is cleared. The superclass sees
		// every result.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
					this.requestStoragePermission(this.pendingPermissionRequest, this.pendingTrackIndex);
				}
			} else {
				this.pendingPermissionRequest = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Check if the phone has communication services (e.g. mobile)
	 * 
	 * @return true if the phone has a mobile connection
	 */
	private boolean hasPhoneService() {
		// A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE reports
		// no service.
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Sets the item at the given position as a ringtone, notification or alarm sound.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		// Checks run in order: external storage mounted, a playlist, a valid index, not a live
		// stream, and phone service for the ringtone type; each failure shows its own message
		// instead of starting the service.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(position)) {
					item = this.playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						if (!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// SetRingtoneService gets the item, the playlist folder and the type;
							// its results come back as broadcasts to SetRingtoneReceiver.
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.caltavik.kalimosodo.SetRingtoneService.AUDIO_ITEM", item);
							setRingtoneIntent.putExtra("com.caltavik.kalimosodo.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							setRingtoneIntent.putExtra("com.caltavik.kalimosodo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							this.startService(setRingtoneIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Get the name of the ringtone type
	 * 
	 * @param ringtoneType Ringtone type to get the name for
	 * 
	 * @return ringtone type name
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name = null;
		// Only the three RingtoneManager types used by this class are named; any other value
		// throws IllegalArgumentException.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = this.getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = this.getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				name = this.getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	private String buildShareText(AudioItem audioItem) {
		String text = "";
		String audioText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0)) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// Album, artist and year are added in that order inside parentheses, each only
				// when non-empty. Example: title "Song", album "LP", artist "Band" gives "Song
				// (LP, Band)"; with only an artist, "Song (Band)".
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				audioText = title;
				// The uri follows after a space when the item allows sharing it.
				if (audioItem.shouldShareUri()) {
					if (audioText.length() > 0) {
						audioText += " ";
					}
					audioText += audioItem.uri;
				}
			} else {
				// Without a title, the uri alone is shared when it is non-empty.
				String url = audioItem.uri;
				if ((url != null) && (url.length() > 0)) {
					url = audioItem.uri;
					audioText = url;
				}
			}
		}
		// Wrapped in the listening_to string; an empty audioText stays empty, for the caller's
		// app-name fallback.
		text = audioText.length() > 0 ? this.getString(R.string.listening_to, audioText) : audioText;
		return text;
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play hands this playlist to the service with a reset error count and starts at the
		// playlist's current index, or 0 without a playlist.
		if (id == R.id.play) {
			if (this.audioService == null) {
				return;
			}

			this.audioService.setPlaylist(this.playlist);
			this.audioService.errorCount = 0;
			Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			int currentTrack = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
			playIntent.putExtra("com.caltavik.kalimosodo.extra.TRACK_INDEX", currentTrack);
			playIntent.putExtra("com.caltavik.kalimosodo.extra.PLAYER_TYPE", 0);
			this.startService(playIntent);
			String eventName = buildEventName();
			String activityName = this.getActivityTitleForAnalytics();
		} else if (id == R.id.pause) {
			if (this.audioService == null) {
				return;
			}
			Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
			this.startService(pauseIntent);
		} else if (id == R.id.stop) {
			if (this.audioService == null) {
				return;
			}
			Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
			this.startService(stopIntent);
		} else if (id == R.id.prev) {
			if (this.isCurrentPlaylistPlaying()) {
				Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
				this.startService(prevIntent);
			} else if (this.playlist != null) {
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (this.isCurrentPlaylistPlaying()) {
				Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
				this.startService(nextIntent);
			} else if (this.playlist != null) {
				this.playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a message for each.
			Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleModeWithMessage(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			} else {
				this.setShuffleModeWithMessage(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = this.getRepeatMode();
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a message for each
			// step.
			switch (repeatMode) {
				case OFF:
					this.setRepeatModeWithMessage(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatModeWithMessage(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatModeWithMessage(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Show a progress icon on the refresh menu item
	 */
	private void showRefreshProgress() {
		// Without a menu item yet, the request is remembered in progressWhenReady and
		// onCreateOptionsMenu shows it later.
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.progressWhenReady = false;
		} else {
			this.progressWhenReady = true;
		}
	}

	/**
	 * Stop showing progress on refresh menu item
	 */
	private void hideRefreshProgress() {
		// progressWhenReady is cleared even without a menu item, so a pending request is dropped
		// too.
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressWhenReady = false;
	}

	/**
	 * Updates the player controls from the audio service state.
	 */
	private void updatePlayerView() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			// With no service, or a service holding another playlist, the controls show the empty
			// state: disabled seek bar, zero times, no_track title, no blinking, and the list is
			// redrawn.
			if ((this.audioService == null) || (this.isCurrentPlaylistPlaying() == false)) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.setPlayPauseVisibility(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlinking();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					int duration = this.audioService.getDuration();
					this.seekBar.setMax(duration);
					// The title is refreshed from the service only when the view is not cached yet
					// or the status is empty or no_track, so text from a recent broadcast is not
					// overwritten.
					if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(this.getString(R.string.no_track)))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					int position = this.audioService.getPosition();
					// A position of -1 means unknown and shows as 0:00; the duration is read again
					// for the total time with the same rule.
					if (position != -1) {
						this.seekBar.setProgress(position);
						this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
					duration = this.audioService.getDuration();
					if (duration != -1) {
						this.setTotalTimeText(TimeFormatter.format(duration));
					} else {
						this.setTotalTimeText("0:00");
					}
					// While playing, progressRunner is scheduled one second later and keeps
					// rescheduling itself.
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressRunner, 1000);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				// The listener is replaced on each call; a user drag seeks only when the service
				// holds this playlist, but the current time text follows the drag either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (Audio481442.this.audioService != null)) {
							if (Audio481442.this.isCurrentPlaylistPlaying()) {
								Audio481442.this.audioService.seekTo(progress);
							}
							Audio481442.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				this.setPlayPauseVisibility(this.audioService.isPlaying());
			}
		}
	}

	private void loadPlaylist(long maxAge) {
		// The manager loads the saved JSON file if it is younger than maxAge and answers with
		// PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist
		// instead.
		Intent loadIntent = new Intent("com.caltavik.kalimosodo.Audio481442.PlaylistManager.action.LOAD", null, this, Audio481442_PlaylistManager.class);
		loadIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME", "Audio481442_playlist.json");
		loadIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(loadIntent);
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.caltavik.kalimosodo.Audio481442.PlaylistManager.action.SAVE", null, this, Audio481442_PlaylistManager.class);
		saveIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME", "Audio481442_playlist.json");
		// The playlist reaches the manager through its static setter, which must happen before
		// startService so the save sees it; the value may be null.
		Audio481442_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(saveIntent);
	}

	/**
	 * Shows the pause button while playing and the play button otherwise.
	 */
	private void setPlayPauseVisibility(boolean playing) {
		// The pause button shows only while playing this playlist; exactly one of the two buttons
		// is visible whenever both exist.
		boolean showPause = playing && this.isCurrentPlaylistPlaying();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			this.pauseButton.setVisibility(View.GONE);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			// Only SHUFFLE is drawn in normalColor; sequential and any other mode use accentColor
			// with the plain shuffle icon.
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					return;
				case SHUFFLE:
					shuffleButton.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			// OFF uses accentColor; ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain
			// icon, both ending with normalColor.
			switch (repeatMode) {
				case OFF:
					repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					return;
				case ONE_TRACK:
					repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
					return;
				case ALL_TRACKS:
					repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The service comes from the binder's reference; it is marked bound and the controls
			// redrawn, and blinking starts if it is paused on this playlist.
			Audio481442.this.audioService = (AudioService) ((ServiceBinder) binder).reference.get();
			Audio481442.this.serviceBound = true;
			Audio481442.this.updatePlayerView();
			if ((Audio481442.this.audioService != null) && Audio481442.this.isCurrentPlaylistPlaying()
					&& Audio481442.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				Audio481442.this.startBlinking();
			}
			if ((Audio481442.this.playlist != null) && (Audio481442.this.audioService != null)) {
				Playlist listToUse = Audio481442.this.audioService.getPlaylist();
				// A service with no or an empty playlist takes the activity's; if it already holds
				// the same playlist, the activity adopts the service's object so both share one
				// index and state. A different playlist is left playing.
				if ((listToUse == null) || (listToUse.size() == 0)) {
					Audio481442.this.audioService.setPlaylist(Audio481442.this.playlist);
					Audio481442.this.audioService.errorCount = 0;
					Audio481442.this.audioService.setPlayCached(false);
				} else {
					if (Audio481442.this.playlist.isSamePlaylist(listToUse)) {
						Audio481442.this.playlist = listToUse;
						Audio481442.this.audioService.errorCount = 0;
						Audio481442.this.audioService.setPlayCached(false);
						PlaylistAdapter adapter = (PlaylistAdapter) Audio481442.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(listToUse);
						}
					}
				}
				// A pending auto-play track is played here, otherwise a pending sync starts track
				// 0; both clear needsPlaylistSync.
				if (Audio481442.this.autoPlayTrack >= 0) {
					Audio481442.this.playTrack(Audio481442.this.autoPlayTrack);
					Audio481442.this.autoPlayTrack = -1;
					Audio481442.this.needsPlaylistSync = false;
				} else if (Audio481442.this.needsPlaylistSync) {
					Audio481442.this.playTrack(0);
					Audio481442.this.needsPlaylistSync = false;
				}
			}
			// Indicators are redrawn from the stored modes once the service is known.
			Audio481442.this.updateShuffleIndicator(Audio481442.this.getShuffleMode());
			Audio481442.this.updateRepeatIndicator(Audio481442.this.getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only serviceBound is cleared; serviceBinding stays set, so onStop still unbinds the
			// connection, and audioService keeps its last reference.
			Audio481442.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// Switches to the shared cache file, merges this activity's cache file into it, and
			// only then starts the sync task, so the sync sees the merged entries.
			Audio481442.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
			Audio481442.this.cacheServiceBound = true;
			Audio481442.this.audioCacheService.switchCache("audio_cache.dat");
			Audio481442.this.audioCacheService.loadAndMerge("Audio481442_cache.dat");
			// The cache entries are then brought in line with the playlist and the player.
			Audio481442.this.syncTask = new CacheSyncTask();
			Audio481442.this.syncTask.activity = Audio481442.this;
			Audio481442.this.syncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			Audio481442.this.cacheServiceBound = false;
			// A disconnect clears the bound flag, so onStop skips unbinding the cache connection.
			Audio481442.this.infoItemTask = null;
		}
	};

	private int appNameResId = -1;

	/**
	 * Any cache status change redraws every row, since the rows show each track's download state.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A track's download state changed: the rows show it.
			RecyclerView.Adapter adapter = Audio481442.this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.caltavik.kalimosodo.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.caltavik.kalimosodo.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// For a loaded playlist, whether the service should get it is decided before
			// this.playlist is replaced, as the test compares against the old one. Example: no
			// service gives false; a service without a playlist gives true; a service on another
			// playlist gives false.
			if ("com.caltavik.kalimosodo.Audio481442.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service gets the new playlist only when it had none or had the same one
				boolean updateService = true;
				if (Audio481442.this.audioService == null
						|| (Audio481442.this.audioService.getPlaylist() != null
						&& !Audio481442.this.audioService.getPlaylist().isSamePlaylist(Audio481442.this.playlist))) {
					updateService = false;
				}
				// Modes come from the player preferences, so the user's choices override those
				// stored with the loaded playlist.
				Playlist.RepeatMode repeatMode = Audio481442.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio481442.this.getShuffleMode();
				Playlist newPlaylist = Audio481442_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio481442.this.playlist = newPlaylist;
					Audio481442.this.playlist.repeatMode = repeatMode;
					Audio481442.this.playlist.shuffleMode = shuffleMode;
					// A track info lookup waiting for the playlist (onPrepareDialog) starts now.
					if (Audio481442.this.infoTask != null && Audio481442.this.infoTask.getStatus() == AsyncTask.Status.PENDING) {
						Audio481442.this.removeDialog(3);
						Audio481442.this.showDialog(3);
					}
					// The service is synced before the view refresh so auto-play sees the
					// service's state; the loaded playlist is saved again and the controls
					// redrawn.
					Audio481442.this.syncWithServicePlaylist(Audio481442.this.playlist);
					Audio481442.this.refreshPlaylistView();
					Audio481442.this.updateShuffleIndicator(Audio481442.this.getShuffleMode());
					Audio481442.this.updateRepeatIndicator(Audio481442.this.getRepeatMode());
					Audio481442.this.savePlaylist();
					if (updateService) {
						Audio481442.this.audioService.setPlaylist(Audio481442.this.playlist);
						Audio481442.this.audioService.errorCount = 0;
					}
					Audio481442.this.updatePlayerView();
					if ((Audio481442.this.audioService != null) && Audio481442.this.isCurrentPlaylistPlaying()
							&& Audio481442.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						Audio481442.this.startBlinking();
					}
				}
			} else if ("com.caltavik.kalimosodo.Audio481442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved playlist, expansion starts; its result arrives as
				// PLAYLIST_EXPANDED.
				Audio481442.this.expandPlaylist();
			} else if ("com.caltavik.kalimosodo.Audio481442.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as for a loaded playlist, without the save, since the manager saves
				// after expanding, and without redrawing the controls; the progress spinner is
				// hidden even when no playlist came back.
				boolean updateService = true;
				if (Audio481442.this.audioService == null
						|| (Audio481442.this.audioService.getPlaylist() != null
						&& !Audio481442.this.audioService.getPlaylist().isSamePlaylist(Audio481442.this.playlist))) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Audio481442.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio481442.this.getShuffleMode();
				Playlist newPlaylist = Audio481442_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio481442.this.playlist = newPlaylist;
					Audio481442.this.playlist.repeatMode = repeatMode;
					Audio481442.this.playlist.shuffleMode = shuffleMode;
					// A track info lookup waiting for the playlist (onPrepareDialog) starts now.
					if (Audio481442.this.infoTask != null && Audio481442.this.infoTask.getStatus() == AsyncTask.Status.PENDING) {
						Audio481442.this.removeDialog(3);
						Audio481442.this.showDialog(3);
					}
					Audio481442.this.syncWithServicePlaylist(Audio481442.this.playlist);
					Audio481442.this.refreshPlaylistView();
					Audio481442.this.updateShuffleIndicator(Audio481442.this.getShuffleMode());
					Audio481442.this.updateRepeatIndicator(Audio481442.this.getRepeatMode());
					if (updateService) {
						Audio481442.this.audioService.setPlaylist(Audio481442.this.playlist);
						Audio481442.this.audioService.errorCount = 0;
					}
				}
				Audio481442.this.hideRefreshProgress();
			} else if ("com.caltavik.kalimosodo.Audio481442.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved
			} else if ("com.caltavik.kalimosodo.Audio481442.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status is an enum name; valueOf throws for an unknown name, and only
				// ERROR_EXPANDING hides the refresh progress.
				String errorName = intent.getStringExtra("com.caltavik.kalimosodo.PlaylistManager.extra.STATUS");
				if (errorName != null) {
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorName);
					switch (errorStatus) {
						case ERROR_EXPANDING:
							Audio481442.this.hideRefreshProgress();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about a playlist other than this activity's are ignored, so they never
			// change these controls.
			if (!Audio481442.this.isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.caltavik.kalimosodo.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.caltavik.kalimosodo.extra.STATE");
				int playerType = intent.getIntExtra("com.caltavik.kalimosodo.extra.PLAYER_TYPE", 0);
				// A missing STATE extra makes valueOf throw. Stopped resets progress and shows
				// play, Paused starts blinking, Playing redraws fully, which restarts
				// progressRunner, and Preparing shows the new title with zeroed progress.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateName);
				switch (playerState) {
					case Stopped:
						Audio481442.this.stopProgress();
						Audio481442.this.setPlayPauseVisibility(false);
						Audio481442.this.stopBlinking();
						// On stop the title is blanked unless it already reads no_track.
						if ((Audio481442.this.statusText != null) && (Audio481442.this.statusText.equals(Audio481442.this.getString(R.string.no_track)) == false)) {
							Audio481442.this.setTrackTitle("");
						}
						break;

					case Paused:
						Audio481442.this.setPlayPauseVisibility(false);
						Audio481442.this.startBlinking();
						break;

					case Playing:
						Audio481442.this.updatePlayerView();
						Audio481442.this.setPlayPauseVisibility(true);
						Audio481442.this.stopBlinking();
						break;

					case Preparing:
						if (Audio481442.this.audioService != null) {
							Audio481442.this.setTrackTitle(Audio481442.this.audioService.getNowPlayingText());
						}
						Audio481442.this.setPlayPauseVisibility(true);
						Audio481442.this.stopBlinking();
						if (Audio481442.this.seekBar != null) {
							Audio481442.this.seekBar.setProgress(0);
						}
						Audio481442.this.setCurrentTimeText("0:00");
						break;

					default:
						break;
				}
				// Every state change redraws the rows, which show each track's play state.
				RecyclerView.Adapter adapter = Audio481442.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.caltavik.kalimosodo.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio481442.this.seekBar != null) {
					int seekPosition = intent.getIntExtra("com.caltavik.kalimosodo.extra.SEEK_POSITION", 0);
					Audio481442.this.seekBar.setProgress(seekPosition);
					Audio481442.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.caltavik.kalimosodo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.caltavik.kalimosodo.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows no_track; a non-empty one arriving while the
				// service is stopped blanks the title, unless it already reads no_track.
				if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
					nowPlaying = Audio481442.this.getString(R.string.no_track);
				} else {
					if ((Audio481442.this.audioService != null) && (Audio481442.this.audioService.getState() == AudioService.PlaybackState.Stopped)) {
						if ((Audio481442.this.statusText != null) && (Audio481442.this.statusText.equals(Audio481442.this.getString(R.string.no_track)) == false)) {
							nowPlaying = "";
						}
					}
				}
				Audio481442.this.setTrackTitle(nowPlaying);
			} else if ("com.caltavik.kalimosodo.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.caltavik.kalimosodo.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.caltavik.kalimosodo.extra.ERROR_MESSAGE");
				if (errorText != null) {
					Audio481442.this.setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * Replaced in onStart with the player type from preferences.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * One toast is reused, so quick repeated taps replace its text instead of queueing new toasts.
	 */
	private Toast toast = null;

	/**
	 * Shows a short toast with the given text.
	 */
	private void showToast(String text) {
		if ((text == null) || (text.length() <= 0)) {
			return;
		}

		if (this.toast == null) {
			this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (this.toast != null) {
			this.toast.setText(text);
			this.toast.show();
		}
	}

	/**
	 * These flags decide which context menu entries appear and whether their selections are acted
	 * on.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean showShuffleAction = true;

	private void setTotalTimeText(String timeText) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(timeText);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(timeText);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is recorded even when the title view cannot be found, so later comparisons
		// and the saved state stay correct.
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Resets the seek bar and the current time.
	 */
	private void stopProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTimeText("0:00");
	}

	private void startBlinking() {
		if (this.blinkRunner != null) {
			this.blinkRunner.start();
		}
	}

	private void stopBlinking() {
		// Stopping only happens once the time view has been cached; the view is then made visible,
		// since a blink could have left it invisible.
		if ((this.blinkRunner != null) && (this.currentTimeView != null)) {
			this.blinkRunner.stop();
			if (this.currentTimeView != null) {
				this.currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private boolean isCachedFilePresent(String path) {
		// False without a cache service or for a null or empty path; otherwise it checks that the
		// file at the cache's path for it exists.
		return this.audioCacheService != null && path != null && path.length() > 0
				&& new File(this.audioCacheService.getItemPath(path)).exists();
	}

	/**
	 * Hands the new playlist to the audio service, keeping the track it is currently playing.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new playlist; with a service that has no playlist it
		// goes straight to handing over newPlaylist.
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Callers assign this.playlist to the new list before calling, so this compares
				// the service list with newPlaylist. When they are equal, the index step is
				// skipped and only the player state is copied.
				if (!servicePlaylist.equals(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when its item matches what the service
					// is playing; otherwise the playing item is searched in the new list, first as
					// an item and then by uri. Example: the playing uri sits at row 4 of the new
					// list, so index 4 becomes current.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem current = this.audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied in every case that reaches here, including the
				// equal-list case.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.errorCount = 0;
		}
	}

	private int rotation = -1;
	/**
	 * Each tick toggles the current-time text between visible and invisible; BlinkController
	 * decides when ticks happen.
	 */
	private BlinkController blinkRunner = new BlinkController(new Runnable() {

		@Override
		public void run() {
			if (Audio481442.this.currentTimeView != null) {
				if (Audio481442.this.blinkVisible) {
					Audio481442.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio481442.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio481442.this.blinkVisible = !Audio481442.this.blinkVisible;
			}
		}
	});
	/**
	 * Reads the position once a second while playing; it stops rescheduling when playback stops or
	 * after onStop has dropped the seek bar.
	 */
	private Runnable progressRunner = new Runnable() {

		@Override
		public void run() {
			if (Audio481442.this.audioService == null) {
				return;
			}
			if (Audio481442.this.seekBar != null) {
				int position = Audio481442.this.audioService.getPosition();
				// Unknown positions (-1) show 0:00 as the time text.
				if (position != -1) {
					Audio481442.this.seekBar.setProgress(position);
					Audio481442.this.setCurrentTimeText(TimeFormatter.format(position));
				} else {
					Audio481442.this.seekBar.setProgress(position);
					Audio481442.this.setCurrentTimeText("0:00");
				}
				if (Audio481442.this.audioService.isPlaying()) {
					Audio481442.this.seekBar.postDelayed(Audio481442.this.progressRunner, 1000);
				}
			}
		}
	};

	@Override
	protected String getActivityTypeForAnalytics() {
		// Used as the activity type reported to the base class for analytics.
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	protected void onUserLeaveHint() {
	}

	/**
	 * Brings the cache state of the playlist's items in line with the files on disk and the player state.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, since both doInBackground and onPostExecute read the
		 * activity's fields through it.
		 */
		Audio481442 activity;

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task never redraws; otherwise the rows are redrawn only when some cache
			// entry changed.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			// Needs both a playlist and a bound cache service; otherwise nothing is checked and
			// false is returned.
			if (playlist != null && activity.audioCacheService != null) {
				// storageReady reflects whether the cache is enabled; while it is false every
				// downloaded entry is treated as missing its file.
				boolean storageReady = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// With a different playlist, current is AudioItem.empty(). Below, isCurrent is
					// only ever used together with samePlaylist, so no row counts as current then.
					AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String url = track.uri;
							boolean isCurrent = track.isSameTrack(current);
							// Only tracked entries are reconciled: a downloaded flag whose file is
							// gone is cleared, and a DOWNLOADED state without the flag gets the
							// flag when its file exists or falls back to NONE.
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									if (!(storageReady && activity.isCachedFilePresent(cacheItem.path))) {
										activity.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReady && activity.isCachedFilePresent(cacheItem.path)) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// With auto-download allowed, queued downloadable non-stream
								// tracks are requested again; PLAYING or STREAMING entries that
								// are not the current track become STOPPED.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.audioCacheService.requestDownload(track.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's entry becomes STREAMING or PLAYING while playing
							// and PAUSED while paused; a stopped player leaves it unchanged.
							if (samePlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// Without an audio service only the file checks run; play states are left as
					// they are.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String url = track.uri;
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									if (storageReady && activity.isCachedFilePresent(cacheItem.path)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && activity.isCachedFilePresent(cacheItem.path)) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// The Boolean tells onPostExecute whether any entry changed and the rows need
			// redrawing.
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
