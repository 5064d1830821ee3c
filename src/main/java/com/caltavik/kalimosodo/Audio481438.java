/*
 * Runs a music player screen: it builds or loads a playlist from the app's track resource arrays,
 * lists it in a RecyclerView through PlaylistAdapter, and drives playback through a bound
 * AudioService, while AudioCacheService handles downloads of single tracks. The playlist field,
 * audioService and audioCacheService are the shared state that the service connections, media
 * buttons, menus and four local broadcast receivers read and replace. onCreate sets up the views
 * and either builds the playlist at once or asks Audio481438_PlaylistManager to load or expand it,
 * with the result arriving later as a broadcast. onStart binds the services and registers the
 * receivers, and onStop saves, unbinds and unregisters them. Per-track context menu entries show
 * track info in dialogs, share a track, or set it as ringtone, notification or alarm sound once
 * the write-settings and storage permissions are granted.
 */
package com.caltavik.kalimosodo;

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
 * Music player screen showing a playlist and the media controls.
 */
public class Audio481438 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Types passed on to the SetRingtoneService
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    /**
     * Together with RINGTONE_TYPE_RINGTONE these are the only values getRingtoneLabel accepts; any
     * other type reaching it throws IllegalArgumentException, so a new type needs a case there as
     * well as in setAsRingtone's callers.
     */
    private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
    private static final int RINGTONE_TYPE_ALARM_SOUND = 4;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * The group id chooses the action in onContextItemSelected, while the item id of every entry
     * carries the track index. onCreateItemContextMenu in this class adds only the track info,
     * ringtone, notification, alarm and share groups; the download, play, pause, stop, reset and
     * delete groups are handled by the nested switch in onContextItemSelected.
     */
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_NOW = 14;
    private static final int MENU_GROUP_SELECT = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * These codes go both to ActivityCompat.requestPermissions and into pendingRequestCode, and
     * onRequestPermissionsResult maps each one back to a ringtone type. REQUEST_WRITE_SETTINGS is
     * the activity-result code for the system write-settings screen and sits apart from the 1 to 3
     * range so onActivityResult can tell it apart.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; the progress dialog starts
     * the info lookup and the info dialog shows its result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean defaultEnabled = true;

    /**
     * A single static helper shared by every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker
            = new AndromoActivity.ActivityHelper();

    /**
     * Resolved once in onCreate and passed to AppIdentity.getAppName when a share has no track
     * text and falls back to the app name.
     */
    int appNameResId = -1;

    /**
     * Hold a ringtone request while the permission dialogs, the settings screen and the permission
     * callback run; -1 in either field means nothing is pending, and each path that finishes or is
     * cancelled resets both to -1. onActivityResult resumes a request only when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences at the start of each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Just initialized if it is required.
    private Toast toast = null;

    // Colors
    private int swatchColor;
    /**
     * Replaced by applyColors from the toolbar theme or the swatch. Icons for an active shuffle or
     * repeat mode are tinted with primaryColor, inactive ones with accentColor.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    // Binding and receiving intents
    private AudioService audioService;
    /**
     * serviceBinding turns true as soon as bindService is issued and serviceBound only in
     * onServiceConnected; onStart checks both so a second bind is not started while the first is
     * pending, and onStop unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Intent receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Null means not registered: onStart creates and registers each one only when null, and onStop
     * unregisters it and sets it back to null, so each receiver is registered once per started
     * period.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    // Views to track and update
    private SeekBar seekBar;
    /**
     * Looked up lazily by the setter methods. trackTitleView and seekBar are set to null in
     * onStop, and trackTitleView also in playTrackAt, so the next update looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Context menu entries
    private boolean ringtoneEnabled = true;
    /**
     * Each flag gates both adding its entry in onCreateItemContextMenu and acting on it in
     * onContextItemSelected.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    // Whether to show the share button.
    private boolean showShareAction = true;

    // Audio cache service connection
    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return value in onStart and again in onServiceConnected; onStop
     * unbinds only when it is true.
     */
    private boolean cacheBound;
    private CacheSyncTask syncTask;
    private LocalBroadcastManager broadcastManager;

    /**
     * playlistExpandable is true when the track arrays must be expanded by the playlist manager
     * service; the playlist then arrives through PlaylistManagerReceiver and is saved to a JSON
     * file. resumeOnLoad, when true, plays track 0 once both the playlist and the service are
     * present, and is consumed at that point.
     */
    private boolean playlistExpandable;
    private boolean resumeOnLoad;

    /**
     * Index of a track to start once the playlist and service are ready, -1 for none; it is
     * written into the saved state so a pending auto-play survives recreation.
     */
    private int autoPlayTrack = -1;

    // Metadata
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog and read by onPrepareDialog to fill the sections and by
     * onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * pendingItem is the item whose info is being fetched and is written into the saved state, so
     * onCreate can tell that a lookup must restart; metadataTask is the running lookup, cancelled
     * from the progress dialog and in onDestroy.
     */
    AudioItem pendingItem;
    LoadTask metadataTask;
    /**
     * Compared with a live stream's URI in differsFromLastBadUrl: when they match, the info dialog
     * shows empty metadata without a network lookup. volatile makes a write from another thread
     * visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Filled by fillTrackInfo, kept across recreation in the saved state and shown by
     * onPrepareDialog, which hides any section whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's text, saved while the dialog is up and applied
     * by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The last text passed to setTrackTitle. Comparing it with the no_track string decides whether
     * updatePlayerUi and the broadcast handlers may replace the displayed title.
     */
    private String statusText;

    // Refresh playlist data
    private boolean needRefreshAction;
    /**
     * startProgressWhenReady records a refresh animation asked for before the menu item existed;
     * onCreateOptionsMenu starts it once the item is created. retainingInstance turns true in
     * onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean startProgressWhenReady;
    private boolean retainingInstance;

    // Refresh menu action
    private MenuItem refreshMenuItem;

    // For the view blinking
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so the dialog work posted to it runs on that
     * thread's looper.
     */
    private final Handler handler = new Handler();

    // Playlist to create view for
    private Playlist playlist;

    // Views
    protected RecyclerView recyclerView;
    /**
     * Kept so savePlaylistPosition can read the first fully visible row and refreshAdapter can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    private AudioTask serviceTask;

    private int lastRotation = -1;

    // Player Service Methods

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Adopts the service's playlist when it holds the same list, so the rows show the
        // service's current track and state; when the service has no list, or an empty one, this
        // screen's playlist is handed to it instead. Any pending auto-play is then started, and
        // the shuffle and repeat icons are synced with the stored modes.
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            serviceBound = true;
            updatePlayerUi();
            // A paused service on this list resumes the blinking time display, as it does after a
            // playlist load.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // A different non-empty list in the service is left alone, so opening this
                    // screen does not interrupt another playlist.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setPlayCached(false);
                        final PlaylistAdapter adapter
                                = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // errorCount is reset and cached playback is turned off each time this screen
                    // hands a playlist to the service.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setPlayCached(false);
                }

                // autoPlayTrack takes precedence over resumeOnLoad; both are consumed here so a
                // later reconnection does not start a track again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumeOnLoad = false;
                } else if (resumeOnLoad) {
                    playTrackAt(0);
                    resumeOnLoad = false;
                }
            }

            // Sync the shuffle and repeat icons
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService field keeps its value until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    // Audio Cache Service

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Switches the cache service to the shared cache file, merges this screen's own cache file
        // into it, and starts a CacheSyncTask that reconciles the records with the playlist.
        // onStop cancels that task.
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio481438_cache.dat");
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio481438.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            serviceTask = null;
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible, so successive runs make
     * it blink while playback is paused; stopBlinking stops it and leaves the view visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Music Player update logic
    private Runnable progressUpdater = new Runnable() {
        // Polls the service position into the seek bar and time label, and reschedules itself
        // after 1000 ms only while the service reports playing. The loop ends once the service is
        // null or seekBar is null, which onStop brings about by dropping seekBar. A position of -1
        // means none is known and shows 0:00.
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                final int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // The key passed to the shared helper selects the style under which the parent screen is
        // checked.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screen class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio481438_activity_title);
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

    /**
     * A swatch of -1 means none was found and keeps the current control background. The
     * alternative colour goes to applyColors, where -1 means fall back to the toolbar theme's text
     * colour.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor,
            final int swatchAlternative) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyColors(swatchAlternative);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the views, then restores saved state, reads the auto-play request and picks the
     * playlist source: a direct build for fixed tracks, or a load or expansion through the
     * playlist manager for expandable ones. The order matters: saved flags such as
     * showingTrackInfo must be read before the load age is chosen.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio481438_activity_title);

        // Inflate the stubbed music controls
        ViewStub stubbedController = (ViewStub) findViewById(R.id.music_controls);
        // setInflatedId(View.NO_ID) leaves the inflated layout with its own root id rather than
        // giving it the stub's id.
        if (stubbedController != null) {
            stubbedController.setLayoutResource(R.layout.music_controls);
            stubbedController.setInflatedId(View.NO_ID);
            final View controllerView = stubbedController.inflate();
            if (controllerView == null) {
                stubbedController.setVisibility(View.GONE);
            }
        }
        // The button fields are filled here and looked up again lazily in updatePlayPauseButtons
        // if they are still null.
        if (playButton == null) {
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Create the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The rows do not change the RecyclerView's size, so setHasFixedSize lets it skip a full
        // layout pass when the adapter data changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the app name resource id if it's not set
        if (appNameResId == -1) {
            // -1 marks the app name resource id as not yet resolved.
            appNameResId = AppIdentity.getAppNameResId(this);
        }

        // Set when a track info lookup was in progress at save time; together with
        // showingTrackInfo it forces a playlist load with zero maximum age.
        boolean needRestartTrackDataTask = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here must match those written in onSaveInstanceState, including the
            // spelling of LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            needRestartTrackDataTask = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also restores statusText, which later
            // updates compare against.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // startProgressWhenReady is restored so the refresh animation resumes once the new
            // menu is created.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
        }

        // Get the track to auto-play during initialization, if required
        Intent intent = getIntent();
        // Read only on first creation; after recreation the value from the saved state is used
        // instead of the intent's.
        if (intent != null && savedInstanceState == null) {
            // -1 means no track to auto-play. The value is consumed once the service connects or
            // the adapter refreshes; one not yet consumed is kept across recreation instead.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Any previous resume request is dropped; only an explicit autoPlayTrack starts playback.
        resumeOnLoad = false;

        // If the manager is still loading or expanding for an earlier instance, no new request is
        // sent here; its broadcast will deliver the playlist to PlaylistManagerReceiver.
        if (!Audio481438_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable tracks need the manager service to build the list; fixed tracks are built
            // right here from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio481438_track_types,
                    R.array.Audio481438_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the saved playlist file if it has been saved
                final long maxAgeMillis = !showingTrackInfo && !needRestartTrackDataTask
                        ? 24 * 60 * 60 * 1000 : 0;
                // The saved file may be one day old, 24 * 60 * 60 * 1000 = 86,400,000 ms; while
                // track info is shown or being fetched the age is 0 instead.
                loadPlaylistFile(maxAgeMillis);
            } else {
                // The fixed-track list is built synchronously from the file, title, description
                // and type arrays, and refreshAdapter shows it straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio481438/playlist_912670_653135_481438";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio481438_track_files,
                        R.array.Audio481438_track_titles, R.array.Audio481438_track_descriptions,
                        R.array.Audio481438_track_types);
                // Shuffle and repeat modes come from the stored preferences; the id is the
                // activity class name, which the download-and-play intent later passes on as
                // PLAYLIST_ID.
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();

                // Update the adapter with the newly loaded playlist
                refreshAdapter();
            }
        } else {
            // Only on first creation are the flags computed here; after recreation the saved
            // values are kept.
            if (savedInstanceState == null) {
                needRefreshAction =
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio481438_track_types,
                        R.array.Audio481438_track_files);
            }
            // startRefreshAnimation defers itself through startProgressWhenReady when the menu
            // does not exist yet, as at this point in onCreate.
            if (Audio481438_PlaylistManager.isExpanding(this)) {
                // The playlist is expanding so start the refresh action, if possible
                startRefreshAnimation();
            }
        }

        // Bind to volume keys.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad if necessary
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the current rotation in case we need to respond to changes
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display rotation at creation is kept in lastRotation.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's colours; onToolbarSwatchReady later reapplies them with
        // the swatch's alternative colour.
        applyColors(-1);
    }

    /**
     * Works out primaryColor, from the alternative colour or from the toolbar theme when -1 is
     * passed, then accentColor as the theme's secondary colour for that primary, and tints each
     * control. Without a resolvable toolbar theme and with -1, primaryColor keeps its previous
     * value and accentColor equals it.
     */
    private void applyColors(final int alternativeColor) {
        // Get the text colors from the theme
        if (alternativeColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getToolbarTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
            }
        } else {
            primaryColor = alternativeColor;
        }
        // accentColor starts as primaryColor, so without a toolbar theme both tints are the same.
        accentColor = primaryColor;
        final int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getToolbarSecondaryColor(ThemeUtils.wrapTheme(this, toolbarTheme),
                    primaryColor);
        }

        // Play/Pause
        ImageView play = (ImageView) findViewById(R.id.play);
        // SRC_IN replaces the icon's colour with the filter colour while keeping its alpha shape.
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Track title and current time
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }

        // Skip previous/next track
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle/repeat
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start with the accent tint; updateShuffleIcon and updateRepeatIcon
        // switch an active mode to primaryColor.
        if (shuffle != null) {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Total Time
        final TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * Example: "Audio".toLowerCase() is "audio", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        // Binds the player with the START action and player type 0, binds the cache service,
        // registers the four receivers, then draws the controls; until onServiceConnected arrives
        // updatePlayerUi shows the disabled, no-track state.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.caltavik.kalimosodo.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.caltavik.kalimosodo.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService returns false when the service cannot be bound, leaving cacheBound false so
        // the next onStart tries again.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // The five actions here are the ones AudioServiceReceiver branches on.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.caltavik.kalimosodo.broadcast.STATE_CHANGED");
            filter.addAction("com.caltavik.kalimosodo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.caltavik.kalimosodo.broadcast.POSITION_CHANGED");
            filter.addAction("com.caltavik.kalimosodo.broadcast.TRACK_CHANGED");
            filter.addAction("com.caltavik.kalimosodo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            // The success and error broadcasts from SetRingtoneService arrive at
            // SetRingtoneReceiver.
            IntentFilter filter = new IntentFilter("com.caltavik.kalimosodo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.caltavik.kalimosodo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // These actions match the branches in PlaylistManagerReceiver; a new action needs both
            // a filter entry and a branch.
            IntentFilter filter = new IntentFilter(
                    "com.caltavik.kalimosodo.Audio481438.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.caltavik.kalimosodo.Audio481438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.caltavik.kalimosodo.Audio481438.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.caltavik.kalimosodo.Audio481438.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.caltavik.kalimosodo.Audio481438.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            // Every cache status change triggers a redraw of the rows in
            // AudioCacheServiceReceiver.
            IntentFilter filter = new IntentFilter("com.caltavik.kalimosodo.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // Runs before the connection is made, so the controls first show the idle state.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        // Only for expandable playlists: an EXPANDED status starts a fresh expansion, which also
        // saves the result, and a SAVED status reloads the file if it is at most one day old.
        // Other statuses do nothing here.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio481438_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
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
        // Stores the list scroll position and the player state before the screen loses focus.
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // the cache sync, unbinds both services, unregisters the receivers and drops the cached
        // title and seek bar views. With seekBar null the progressUpdater loop stops rescheduling
        // itself.
        super.onStop();
        if (playlistExpandable && !Audio481438_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        // cancel(true) makes isCancelled() true, and doInBackground checks it between tracks.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinding while only the bind is pending drops the pending connection, so a late
        // onServiceConnected does not arrive for a stopped screen.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // The running lookup is cancelled and pendingItem cleared before the base class tears the
        // activity down.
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
        // Marks that the instance is being recreated for a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes every value onCreate reads back. The scroll offset is read from the live view
        // only while the info dialog is shown; otherwise nothing is written and onCreate uses 0.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // LastBad7Html must match the key read in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Seeds the manager with a playlist that carries only the folder, load mode, shuffle and
     * repeat modes and id; the track arrays travel as resource ids in the intent. The manager
     * builds the list, saves it to the JSON file and reports back with PLAYLIST_EXPANDED or an
     * ERROR broadcast.
     */
    private void expandPlaylist() {
        // Kick off the service to expand the playlist and store it once built.
        Intent serviceIntent = new Intent("com.caltavik.kalimosodo.Audio481438.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio481438_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio481438/playlist_912670_653135_481438";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio481438_PlaylistManager.setCurrentPlaylist(expander.build());

        // The same four arrays are used for the direct build in onCreate, so they must stay in
        // step with each other.
        serviceIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio481438_track_files);
        serviceIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio481438_track_titles);
        serviceIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio481438_track_descriptions);
        serviceIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio481438_track_types);

        // The same file name is used by loadPlaylistFile, savePlaylistToFile and the load intent
        // in the download-and-play path; changing one means changing all of them.
        serviceIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME",
                "Audio481438_playlist.json");

        // Save the playlist after expanding it.
        serviceIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        // Indicate that the playlist is being loaded
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, otherwise gives it the new playlist, scrolls back to the
     * stored row and then consumes a pending auto-play or resume. Playback starts only when the
     * service is stopped, or paused on a different list; a playing service is left alone. Example:
     * autoPlayTrack 3 while the service plays another list plays nothing, yet autoPlayTrack still
     * becomes -1.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio481438));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore a previous position in the list
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePlaylistPosition; 0 scrolls to the top when nothing has
            // been stored.
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // When the service is not connected yet, autoPlayTrack and resumeOnLoad stay set for
        // onServiceConnected to consume.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !samePlaylist).
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                resumeOnLoad = false;
            } else if (resumeOnLoad) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                resumeOnLoad = false;
            }
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION which is -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // Start the specified track in the playlist.
    private void playTrackAt(final int trackIndex) {
        // The index is stored on the local playlist even when the service is absent, so it is kept
        // for the next play or save.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Nothing is sent when the adapter has no item at that index or the service is not
        // connected.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (selectedItem != null && audioService != null) {
            // Update the service's playlist to the new current playlist
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setPlayCached(false);

            // Tell the service to begin playing the selected item
            Intent startIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            // The service reads the track to start from this extra.
            startIntent.putExtra("com.caltavik.kalimosodo.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);

            // To update the track title.
            trackTitleView = null;
            // Bind to the service if we are not already bound.
            if (!serviceBound) {
                // If the service is not bound yet, the same intent is used to bind;
                // onServiceConnected then draws the controls, so the update below is skipped.
                serviceBinding = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private SharedPreferences getPlayerPrefs() {
        // One preferences file holds the player modes under REPEAT_MODE and PLAYLIST_MODE;
        // getRepeatMode and getShuffleMode read the same keys.
        return getSharedPreferences("com.caltavik.kalimosodo.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the local playlist, redraws the icon and stores the
     * name with a synchronous commit. A toast appears only for a non-empty message, so the options
     * menu passes null to stay silent.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        // Change the repeat settings
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        // Store the preference
        final SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffles the local playlist, then the service's list only when it does not already have the
     * same order. Example: when the service holds the very object that was just shuffled,
     * hasSameOrder is true and it is not shuffled a second time into a different order.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        // Change the shuffle settings
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // Store the preference
        final SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the stored name with OFF as default. The stored name must match a RepeatMode constant,
     * because valueOf throws IllegalArgumentException for any other string.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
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

    /**
     * Reads the stored name with SEQUENTIAL as default; valueOf throws IllegalArgumentException
     * for a string that names no ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Stores the first fully visible row, or 0 when none is fully visible and the call returns -1,
     * along with the playlist's player state name and current index.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == -1) {
                topIndex = 0; // Reset back to the first item
            }

            // Store the state of the playlist.
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", topIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            final MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeping the menu item lets startRefreshAnimation expand its action view; a request made
        // before this point is replayed from startProgressWhenReady.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the sub-menu entries that match the stored shuffle and repeat modes each time the
        // menu opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subItem = item.getSubMenu();
            if (subItem != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final MenuItem shuffle = subItem.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffle != null) {
                    shuffle.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subItem = item.getSubMenu();
            if (subItem != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatMenuItemId = R.id.repeat_mode_off;
                // ONE_TRACK and ALL_TRACKS map to their entries; OFF and any other mode keep
                // repeat_mode_off.
                switch (repeatMode) {
                case ONE_TRACK:
                    repeatMenuItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatMenuItemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                item = subItem.findItem(repeatMenuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // processed stays true for the actions handled here; the shuffle entries set it false, so
        // the base class also sees them after the mode is stored.
        boolean processed = true;
        switch (item.getItemId()) {
            // The list position is saved first, then a fresh expansion is requested, whose result
            // arrives as PLAYLIST_EXPANDED.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);  // No message
                processed = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);  // No message
                processed = false;
                break;
            case R.id.repeat_mode_off:
                // Without a playlist the repeat entries are passed on to the base class instead of
                // being stored.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);  // No message
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);  // No message
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);  // No message
                } else {
                    processed = false;
                }
                break;
            // Builds the share text from the service when it has a track: the now-playing title,
            // unless it equals the no_track string, followed by the item's URI if the item allows
            // sharing it. Without a service track, the local playlist's current item is used. An
            // empty result falls back to the app name wrapped in listening_to.
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else {
                    // getNowPlayingText already wraps its result in listening_to.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // If nothing is playing, just send a generic listening text.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppIdentity.getAppName(this, appNameResId));
                }

                // Share the message with the user
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;
            }
            default:
                processed = false;
        }

        // Unhandled items, and those left unprocessed on purpose, go on to the base class.
        return processed || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is connected, a playlist exists and the service holds the
        // same list.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isTelephonyAvailable()) {
                menu.add(MENU_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // -1 is the id of entries without a track index; they go straight to the base class.
        final int menuItemId = item.getItemId();
        if (menuItemId == -1) {
            return super.onContextItemSelected(item);
        }

        final int type = item.getGroupId();
        switch (type) {
        // pendingItem is set before showDialog because onPrepareDialog reads it to start the
        // lookup for the progress dialog.
        case MENU_GROUP_TRACK_INFO:
            if (playlist != null) {
                AudioItem curItem = playlist.getItem(menuItemId);
                if (curItem != null) {
                    curItem.type.isLiveStream();
                    // Save this item until the dialog loads its info
                    pendingItem = curItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        // Set as ringtone/notification tone/alarm tone
        case MENU_GROUP_RINGTONE:
            // Writing system settings is checked first; without it the settings screen opens, and
            // onActivityResult resumes with requestRingtonePermission for the same pending
            // request.
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, menuItemId);
                } else {
                    requestWriteSettingsPermission(
                            REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, menuItemId);
                }
            }
            break;
        case MENU_GROUP_NOTIFICATION_SOUND:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, menuItemId);
                } else {
                    requestWriteSettingsPermission(
                            REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, menuItemId);
                }
            }
            break;
        case MENU_GROUP_ALARM_SOUND:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, menuItemId);
                } else {
                    requestWriteSettingsPermission(
                            REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, menuItemId);
                }
            }
            break;
        case MENU_GROUP_SHARE:
            // A missing playlist or item shows an error toast and no share intent is started.
            if (shareEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem curItem = playlist.getItem(menuItemId);
                    if (curItem != null) {
                        String nowPlayingText = getNowPlayingText(curItem);

                        // If nothing is playing, just send a generic listening text.
                        if (nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.listening_to,
                                    AppIdentity.getAppName(this, appNameResId));
                        }

                        // Share the message with the user
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }

            break;
        default:
            // The groups in this inner switch are not added by onCreateItemContextMenu in this
            // class.
            switch (type) {
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                // Only downloadable, non-live items are downloaded here, and the download starts
                // playback when it finishes.
                if (playlist != null) {
                    AudioItem curItem = playlist.getItem(menuItemId);
                    if (curItem != null && curItem.isDownloadable() && !curItem.type.isLiveStream()) {
                        // Get a request code to track an intent
                        final int requestCode = RequestCodes.next();

                        final Playlist list = playlist;
                        final String title = curItem.title;

                        // Intent to play the file once it has been downloaded
                        Intent intent = new Intent("com.caltavik.kalimosodo.audio.action.PLAY", null,
                                this, AudioService.class);
                        // The same track index and player type 0 as the play button, so the
                        // service starts the downloaded track as if chosen in the list.
                        intent.putExtra("com.caltavik.kalimosodo.extra.TRACK_INDEX", menuItemId);
                        intent.putExtra("com.caltavik.kalimosodo.extra.PLAYER_TYPE", 0);

                        if (list != null) {
                            intent.putExtra("com.caltavik.kalimosodo.extra.PLAYLIST_ID", list.id);
                        }
                        // In case the playlist was unloaded by the system.
                        intent.putExtra("com.caltavik.kalimosodo.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio481438_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.caltavik.kalimosodo.extra.TITLE", title);
                        }

                        // Prepare an intent to restore the playlist if it was unloaded.
                        final Intent playlistIntent = Audio481438_PlaylistManager.createLoadIntent(
                                this, "Audio481438_playlist.json");
                        // This PendingIntent gets its own request code, different from the
                        // autoplay one, so the two are kept as separate PendingIntents.
                        intent.putExtra("com.caltavik.kalimosodo.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));

                        // The autoplay intent is wrapped as a PendingIntent that the cache service
                        // fires once the download completes.
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with the same URI and autoplay extras starts it.
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(curItem.uri, false,
                                        true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.caltavik.kalimosodo.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.caltavik.kalimosodo.extra.FROM_URI", curItem.uri);
                                downloadIntent.putExtra("com.caltavik.kalimosodo.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.caltavik.kalimosodo.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD:
                // Queues the download without autoplay, directly or through a DOWNLOAD intent when
                // the cache service is not bound.
                if (playlist != null) {
                    AudioItem curItem = playlist.getItem(menuItemId);
                    if (curItem != null && curItem.isDownloadable() && !curItem.type.isLiveStream()) {
                        // Queue the file in the cache for later playback
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(curItem.uri);
                        } else {
                            final Intent intent = new Intent("com.caltavik.kalimosodo.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.caltavik.kalimosodo.extra.FROM_URI", curItem.uri);
                            intent.putExtra("com.caltavik.kalimosodo.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem curItem = playlist.getItem(menuItemId);
                    if (curItem != null) {
                        audioCacheService.cancelDownload(curItem.uri);
                    }
                }
                break;
            case MENU_GROUP_PLAY_NOW:
                // Play now and select both start the chosen track through playTrackAt.
                playTrackAt(menuItemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_SELECT:
                playTrackAt(menuItemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_PAUSE:
                // Pause and stop apply only when the chosen track is the current one in the list
                // the service is playing.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(menuItemId)) {
                    audioService.errorCount = 0;
                    audioService.setPlayCached(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(menuItemId)) {
                    audioService.errorCount = 0;
                    audioService.setPlayCached(false);
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            case MENU_GROUP_RESET_POSITION:
                // For the current track of the playing list, playback seeks to 0 and the stored
                // cache progress is cleared; for any other track, only the cache progress is
                // cleared, which needs the bound cache service. The rows redraw only when one of
                // these happened.
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                        audioService.errorCount = 0;
                        audioService.setPlayCached(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(menuItemId), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(menuItemId), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_GROUP_DELETE:
                // Delete the cached data
                if (playlist != null) {
                    // A bound cache service deletes the cached data directly; otherwise a DELETE
                    // intent carries the URI.
                    AudioItem curItem = playlist.getItem(menuItemId);
                    if (curItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(curItem.uri);
                        } else {
                            final Intent intent = new Intent("com.caltavik.kalimosodo.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.caltavik.kalimosodo.extra.FROM_URI", curItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
        }

        // Every handled group consumes the selection, even when its guard skipped the action.
        return true;
    }

    /**
     * Records the request, then asks for storage permission: with a rationale dialog first when
     * the system says one should be shown, otherwise directly, and the answer arrives in
     * onRequestPermissionsResult. With the permission already granted, the track is set at once
     * and the pending fields are cleared.
     */
    private void requestRingtonePermission(final int requestCode, final int menuItemId) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = menuItemId;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user before asking again
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code comes from pendingRequestCode, which holds
                                    // the same value as the requestCode argument unless another
                                    // request has replaced it meanwhile.
                                    ActivityCompat.requestPermissions(Audio481438.this,
                                            new String[]{
                                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            },
                                            pendingRequestCode
                                    );
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining the rationale drops the pending request.
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No rationale needed: the system dialog is shown directly, with the answer
                // arriving in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode
                );
            }
        } else {
            // Permission already available
            switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                setAsRingtone(menuItemId, RINGTONE_TYPE_RINGTONE);
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                setAsRingtone(menuItemId, RINGTONE_TYPE_NOTIFICATION_SOUND);
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                setAsRingtone(menuItemId, RINGTONE_TYPE_ALARM_SOUND);
                break;
            default:
                break;
            }

            // Cleared after the immediate path so a later settings result does not repeat the
            // request.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(final String rationale,
            final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument;
        // cancelling with back or outside touch goes to cancelListener.
        new AlertDialog.Builder(this).setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
            final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
        case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
            }
            break;
        case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
            }
            break;
        case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM_SOUND);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(final int requestCode, final int menuItemId) {
        // Records the request and, after the user agrees, opens the system screen that lets this
        // app write settings; the result returns to onActivityResult under REQUEST_WRITE_SETTINGS.
        pendingRequestCode = requestCode;
        pendingTrackIndex = menuItemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.caltavik.kalimosodo"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        // Before API level 23 there is no separate runtime grant to write settings, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // Shows the track info dialog once the metadata for the item is available.
    void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
        // The task fields are cleared on the calling thread, while the dialog swap is posted to
        // handler so it runs on the activity's thread. The progress dialog is removed before the
        // info dialog is filled and shown, opening at the top with trackInfoScrollY reset to 0.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadUrl(item.uri);
                }
            });
        }
    }

    // Called by the track-info helpers before they show the info: the lookup is over.
    void stopTrackInfoTask() {
        metadataTask = null;
        pendingItem = null;
    }

    // Called by the track-info helpers once the info is filled in: it opens scrolled to the top.
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    private boolean differsFromLastBadUrl(String url) {
        // A null URL gives false; with lastBadHtml null, any non-null URL gives true.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog keeps its view in trackInfoView for onPrepareDialog, and both its OK
        // button and cancelling clear showingTrackInfo. Cancelling the progress dialog cancels a
        // running lookup.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // With no running lookup, cancelling just dismisses the progress dialog.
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, stream status and description follow the same pattern:
                // heading, divider and text are shown together or hidden together.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Album section, shown only for a non-empty trackInfoAlbum.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Year section, shown only for a non-empty trackInfoYear.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Stream status section, filled by fillTrackInfo from live stream metadata.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Description section; the stored scroll offset is applied only when this section
                // is visible.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Scrolling is posted so it happens after the dialog's layout has measured
                        // the text.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams get a network lookup unless their URI matches lastBadHtml, in which
            // case empty metadata is shown at once. Asset items are read through an asset file
            // descriptor, and any other item through LocalMetadataTask.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (differsFromLastBadUrl(item.uri)) {
                        pendingItem = item;
                        Audio481438_StreamInfoListener streamListener = new Audio481438_StreamInfoListener(this, item);
                        AudioLoadListener task = new AudioLoadListener(streamListener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // A stream whose URI matches lastBadHtml is not contacted again and opens the
                    // dialog with empty metadata.
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingItem = item;
                Audio481438_TrackDetailsCallback listener = new Audio481438_TrackDetailsCallback(this, item);
                // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null or empty
                // folder opens the URI alone.
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    metadataTask = task;
                    // A dialog restored on recreation may come before the playlist: the task then
                    // waits, unstarted, for the playlist's broadcast.
                    if (playlist == null) {
                        return;
                    }
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset cannot be opened this way, such
                        // as a missing file.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // On failure the lookup state is cleared and the posted runnable shows the
                        // item's info without metadata.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio481438_ShowItemInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are read from their URI by
                // LocalMetadataTask.
                LocalMetadataTask task = new LocalMetadataTask(listener);
                metadataTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to load, so the progress dialog is removed and
            // the failure reported.
            if (handler != null) {
                // Posted so the dialog change runs after onPrepareDialog has returned.
                handler.post(new Audio481438_TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen, a pending ringtone request continues to the storage
        // permission step if writing is now allowed, and is dropped otherwise.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks if the device supports voice calls.
     *
     * @return true or false indicating if the device has the capability.
     */
    private boolean isTelephonyAvailable() {
        // Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
        // manager counts as telephony present.
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for a ringtone, that the device has telephony; each failed
     * check shows a toast. Otherwise SetRingtoneService receives the item, the playlist folder and
     * the type, and reports back by broadcast.
     */
    private void setAsRingtone(final int menuItemId, final int type) {
        // Set the selected track as ringtone, notification or alarm sound
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem curItem = null;
                if (playlist.isValidIndex(menuItemId)) {
                    curItem = playlist.getItem(menuItemId);
                }
                if (curItem != null) {
                    // Disable for live streams.
                    if (curItem.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are still allowed on a device without
                    // telephony.
                    if (!isTelephonyAvailable() && type == RINGTONE_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.caltavik.kalimosodo.SetRingtoneService.AUDIO_ITEM", curItem);
                    intent.putExtra("com.caltavik.kalimosodo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.caltavik.kalimosodo.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneLabel(int type) {
        // Gives the label used in the storage and live-stream toasts; only the three ringtone
        // types are valid.
        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RINGTONE_TYPE_NOTIFICATION_SOUND:
                return getString(R.string.notification_sound);
            case RINGTONE_TYPE_ALARM_SOUND:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Example: title "Intro", artist "Band" and album "Live" give "Intro (Band, Live)"; album
     * alone gives "Intro (Live)". An item without a title falls back to its URI. A text left empty
     * is returned empty, so the caller shares the app name instead; any other is wrapped in
     * listening_to.
     */
    private String getNowPlayingText(final AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Example: artist "Band" and year "2001" without an album give "Intro (Band,
                // 2001)"; a year alone gives "Intro (2001)". With none of the three, the title
                // stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                nowPlayingText = trackTitle;
                // The URI is appended after a space only for items that allow sharing it.
                if (item.shouldShareUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // Non-empty text is wrapped in listening_to; an empty string is returned as is so the
        // caller can substitute the app name.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
    }

    // Change the playback for the media controls.
    @Override
    public void onClick(View v) {
        // Play hands the current playlist to the service and starts its current index, or 0
        // without a playlist; pause and stop send their service actions. Previous and next go to
        // the service only when it plays this list, and otherwise move the local index; shuffle
        // and repeat cycle the stored modes.
        if (v == null) {
            return;
        }

        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Handing over the playlist first makes TRACK_INDEX refer to this list even if the
                // service held another one.
                audioService.setPlaylist(playlist); // Ensure service has the most up to date list
                audioService.errorCount = 0;

                Intent startIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                startIntent.putExtra("com.caltavik.kalimosodo.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.caltavik.kalimosodo.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays another list, only the local current index moves and the rows
            // redraw to highlight it.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Advancing locally uses the MANUAL reason, as a user-requested skip.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                // Advance to the next track in the list
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                // Highlight the current song.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            switch (getRepeatMode()) {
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

    private void startRefreshAnimation() {
        // Without a menu item yet, the request is kept in startProgressWhenReady and
        // onCreateOptionsMenu replays it.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Also clears a deferred request so a later menu creation does not start the animation.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // UI Stuff

    private void updatePlayerUi() {
        // seekBar is looked up again on each call because onStop drops it. When the service plays
        // this list, the seek bar and labels follow the service's track; otherwise everything
        // resets to the idle, no-track state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                // Update the seek bar
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when the view has not been looked up again since it
                // was dropped, nothing has been displayed yet, or no_track is showing, so an error
                // or status text is kept otherwise.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Get the current time position
                int mSec = audioService.getPosition();
                if (mSec != -1) {
                    seekBar.setProgress(mSec);
                    setCurrentTimeText(TimeFormatter.format(mSec));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // Get the total time and populate the end label
                mSec = audioService.getDuration();
                if (mSec != -1) {
                    setTotalTimeText(TimeFormatter.format(mSec));
                } else {
                    setTotalTimeText("0:00");
                }

                // Starts the once-per-second progress loop while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only user drags react; the service seeks only when it plays this list, but the time
            // label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar,
                        int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        // Only seek if this playlist is the one being played.
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Update the play and pause buttons
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // The rows redraw too, since the playing marker may belong to another list.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver start an expansion.
     */
    private void loadPlaylistFile(final long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.caltavik.kalimosodo.Audio481438.PlaylistManager.action.LOAD", null,
                this, Audio481438_PlaylistManager.class);
        serviceIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME",
                "Audio481438_playlist.json");
        serviceIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * The intent carries only the file name, so the playlist is handed over through
     * setCurrentPlaylist before the service is started.
     */
    private void savePlaylistToFile() {
        Intent serviceIntent = new Intent("com.caltavik.kalimosodo.Audio481438.PlaylistManager.action.SAVE", null,
                this, Audio481438_PlaylistManager.class);
        serviceIntent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME",
                "Audio481438_playlist.json");
        Audio481438_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Exactly one of the two buttons is visible; pause shows only when playing is true and the
     * service plays this list.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean visible = false;
        // Only show the pause button if this playlist is the one playing.
        if (playing) {
            visible = isPlayingThisPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor; SEQUENTIAL and any other
     * mode reset the drawable and use the accent tint.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
            case SEQUENTIAL:
                shuffle.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffle.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both tinted
     * with primaryColor; OFF and any other mode use the plain drawable with the accent tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
            case OFF:
                repeat.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeat.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeat.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeat.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the current one instead of
     * queueing behind it.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Looks the view up once and keeps it; the text is dropped when the view is absent.
     */
    private void setTotalTimeText(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * currentTimeView is the same view the blinker toggles.
     */
    private void setCurrentTimeText(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so later comparisons still see the
     * latest title.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void stopBlinking() {
        // Visibility is forced back on because the blinker may have stopped while the view was
        // invisible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    // Whether the cached file with the given name exists on storage.
    private boolean isCachedFileAvailable(String fileName) {
        // Called from the CacheSyncTask background thread; a null or empty name, or an unbound
        // cache service, gives false.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    private void fillTrackInfo(AudioItem item, StreamInfo metadata) {
        // Live metadata adds the song title under the item title, separated by two line
        // separators, and builds a five-line stream status text. Without metadata only the title
        // is used and the status is empty. Artist, album and year are always cleared, so
        // onPrepareDialog hides those sections. Example: item "Station" with song "Live Set" gives
        // "Station", two separators, then "Live Set".
        if (metadata != null && metadata != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Hands the loaded playlist to the service, keeping the current track if it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A loaded list is handed to the service only when the service has no list, holds this
        // very list, or holds the same list; a different list in the service returns early and is
        // left untouched. For the same list, the new list's current index is moved to the
        // service's playing item. Example: the service plays track "b" at index 2 and the expanded
        // list has "b" at 5, so index 5 becomes current.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the playing item;
                    // otherwise the item is searched in the new list, first as an item and then by
                    // URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    // An index not found in the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so the rows show the right
                // marker.
                newPlaylist.playerState = audioService.getState();
            }
            // errorCount is reset with every playlist handed to the service.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    private void updateModeIcons() {
        // Icons follow the stored preferences, not the service's own modes.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.caltavik.kalimosodo.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.caltavik.kalimosodo.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Replaces the playlist with the one the manager loaded or expanded and updates the
         * service, adapter, icons and controls; a failed load triggers an expansion, and an
         * expansion error stops the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.caltavik.kalimosodo.Audio481438.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the service counts as attached when it
                // has no list or holds the old one.
                final boolean attached = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the playlist over through a static field rather than the
                // intent.
                Playlist loaded = Audio481438_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // The stored modes override those saved in the loaded file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // A track info lookup waiting for the playlist (onPrepareDialog) starts now.
                    if (metadataTask != null && metadataTask.getStatus() == AsyncTask.Status.PENDING) {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                    // The service is synced before the adapter refreshes, so refreshAdapter's
                    // auto-play check sees the updated service list.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // The loaded list is written back to the file with the stored modes applied.
                    savePlaylistToFile();

                    if (attached) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlayerUi();
                    // Continue the pause blinking if it is applicable
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.caltavik.kalimosodo.Audio481438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the playlist is built again by expansion.
                expandPlaylist();
            } else if ("com.caltavik.kalimosodo.Audio481438.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as a load, except that no save is requested here: the expand
                // intent already asked the manager to save.
                final boolean attached = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist merged = Audio481438_PlaylistManager.getCurrentPlaylist();
                if (merged != null) {
                    playlist = merged;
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

                    if (attached) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // The refresh animation stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.caltavik.kalimosodo.Audio481438.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.caltavik.kalimosodo.Audio481438.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, because valueOf throws for
                // any other string; only ERROR_EXPANDING changes the screen.
                final String errorStatus =
                        intent.getStringExtra("com.caltavik.kalimosodo.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Redraws the rows, which show each track's download state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // A track's download state changed: the rows show it.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Audio Service Methods

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.caltavik.kalimosodo.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.caltavik.kalimosodo.extra.STATE");
                intent.getIntExtra("com.caltavik.kalimosodo.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name a PlaybackState constant; valueOf
                // throws for a null or unknown value.
                switch (AudioService.PlaybackState.valueOf(state)) {
                // Preparing shows the pause button and resets the time, so the control can stop
                // loading before playback starts.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // The seek bar may have been dropped by onStop, so it is looked up again. A title
                // other than no_track is blanked.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // Playing redraws all controls, which also restarts the progress loop.
                case Playing:
                    updatePlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                // Paused shows the play button and starts the blinking time.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }
                // Change the play icon and text indicator
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The rows show the playing or paused marker, so they redraw on every state
                // change.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.caltavik.kalimosodo.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is in the same units as the seek bar's max, which
                // updatePlayerUi takes from getDuration.
                if (seekBar != null) {
                    final int position = intent.getIntExtra(
                            "com.caltavik.kalimosodo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.caltavik.kalimosodo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String text = intent.getStringExtra("com.caltavik.kalimosodo.extra.NOW_PLAYING_TEXT");
                final String textToDisplay;
                // While stopped, a title other than no_track is blanked, as in the Stopped case;
                // an empty text shows no_track.
                if (text != null && text.length() != 0) {
                    textToDisplay = audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)) ?
                            "" : text;
                } else {
                    textToDisplay = getString(R.string.no_track);
                }
                setTrackTitle(textToDisplay);
            } else if ("com.caltavik.kalimosodo.broadcast.TRACK_CHANGED".equals(action)) {
                // The title is set via the now playing text broadcast.
            } else if ("com.caltavik.kalimosodo.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.caltavik.kalimosodo.extra.ERROR_MESSAGE");

                // The error message replaces the title until the next title update.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache records of the playlist items in line with the files and the player state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by the caller before execute; doInBackground reads the playlist and both services
         * through it.
         */
        Audio481438 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean refreshRequired) {
            if (!isCancelled() && refreshRequired && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Reads the activity's fields from the background thread while the UI thread may
            // replace them.
            Playlist list = activity.playlist;
            boolean recordWasFixed = false;

            if (list != null && activity.audioCacheService != null) {
                // Cache settings are read once per run.
                boolean enableCache = CacheSettings.isCacheEnabled();
                boolean enableCacheQueue = CacheSettings.isAutoDownloadEnabled();
                // With the player connected, playing states are reconciled as well as download
                // flags; without it, only the downloaded flag and DOWNLOADED state are brought in
                // line with the files.
                if (activity.audioService != null) {
                    // When the service plays another list, AudioItem.empty() stands for the
                    // playing item.
                    boolean isListPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = isListPlaying
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackTotal = activity.playlist.size();
                    for (int i = 0; i < trackTotal && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isPlayingItem = item.isSameTrack(playingItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // See if the downloaded flag should be fixed
                                if (cacheItem.downloaded) {
                                    if (!(enableCache && activity.isCachedFileAvailable(cacheItem.path))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        recordWasFixed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enableCache && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    recordWasFixed = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items are requested again when auto-download is on and
                                // the item is downloadable and not live.
                                if (enableCacheQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                        && (!isListPlaying || !isPlayingItem)) {
                                    // A PLAYING or STREAMING state left on a track that is not
                                    // currently playing becomes STOPPED.
                                    activity.audioCacheService.setItemState(url,
                                            CacheItem.CacheState.STOPPED);
                                    recordWasFixed = true;
                                }
                            }

                            // Sync the state of the item being played
                            if (isListPlaying && isPlayingItem) {
                                // The playing track takes STREAMING or PLAYING from the service,
                                // or PAUSED; any other service state skips it without counting as
                                // a change.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemState(url,
                                            CacheItem.CacheState.PAUSED);
                                }
                                // This counts as a change on every run while a track of this list
                                // is playing or paused, so the rows redraw each time.
                                recordWasFixed = true;
                            }
                        }
                    }
                } else {
                    // Without the player, play states are left alone and only the downloaded
                    // records are reconciled.
                    final int trackTotal = activity.playlist.size();
                    for (int i = 0; i < trackTotal && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // See if the downloaded flag should be fixed
                                if (cacheItem.downloaded) {
                                    if (enableCache && activity.isCachedFileAvailable(cacheItem.path)) {
                                        // A downloaded record whose file is present with caching
                                        // on needs no change.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    // Records in any state other than DOWNLOADED are left as they
                                    // are.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (enableCache && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                recordWasFixed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Let the adapter update if any changes were made
            return new Boolean(recordWasFixed);
        }
    }
}
