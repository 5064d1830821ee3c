/*
 * Shows one audio playlist as a scrolling list with play, pause, previous, next, shuffle, repeat
 * and seek controls, and drives playback through a bound AudioService while a bound
 * AudioCacheService tracks downloaded copies. The list is either built at once from resource
 * arrays or, when those arrays need expanding, requested from Audio481440_PlaylistManager, which
 * answers with local broadcasts that PlaylistManagerReceiver turns into a new list and passes on
 * to the service. onStart binds both services and registers four local receivers; onStop saves the
 * list, cancels the cache check and undoes both. onServiceConnected either gives the service this
 * list or adopts the service's matching one, then runs any pending auto-play. Shuffle and repeat
 * choices live in a named preferences file and are read back whenever needed, while scroll
 * position and current track go to the activity's own preferences.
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
 * Acts as the row click and row context-menu listener for PlaylistAdapter, since
 * refreshPlaylistAdapter passes this activity for both, and as the click listener for the
 * transport and indicator buttons wired up in onCreate.
 */
public class Audio481440 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Core variables

    int appNameResId = -1;

    // Services

    private AudioService audioService;
    /**
     * Set by cacheConnection once the cache service binds. CacheSyncTask reads it from its
     * background thread, and the context menu actions call it directly when it is non-null;
     * otherwise they start AudioCacheService with an intent instead.
     */
    private AudioCacheService cacheService;

    // Playlists

    private Playlist playlist;

    // Fields

    volatile String lastBadHtml;

    // Tasks

    LoadTask infoTask;

    // Views

    protected RecyclerView recyclerView;
    /**
     * Used in two directions: refreshPlaylistAdapter scrolls it to the stored "listIndex", and
     * savePlaylistIndex reads its first fully visible row to store that index again.
     */
    protected LinearLayoutManager layoutManager;

    // Menu items

    private MenuItem refreshMenuItem;

    // Dialog members

    int trackInfoScrollY;
    /**
     * These strings fill the sections of track info dialog 2 in onPrepareDialog, where a null or
     * empty value hides the whole section. onSaveInstanceState writes them out and onCreate reads
     * them back, so an open dialog shows the same content after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info dialog 3 is fetching. While it is non-null a lookup is pending; it is
     * saved under "GettingTrackInfo", and onCreate treats a restored one as a pending dialog so
     * that the playlist load is requested with no age limit.
     */
    AudioItem pendingItem;
    /**
     * Inflated in onCreateDialog(2) and kept so that onPrepareDialog can fill it and
     * onSaveInstanceState can read the scroll position of its scroll view.
     */
    private View trackInfoView;
    /**
     * Set by showTrackInfo just before dialog 2 opens, cleared by the dialog's OK button or
     * cancel, and saved across recreation.
     */
    boolean showingTrackInfo;

    // Menu item variables
    private boolean shareMenuVisible = true;
    /**
     * True when Playlist.isExpandable reports that the track arrays must go through the playlist
     * manager. It selects the load, expand and save paths in onCreate, onRestart and onStop, and
     * is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Records a refresh animation requested before refreshMenuItem existed. onCreateOptionsMenu
     * replays it once the menu item is found, and stopRefreshAnimation clears it.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable on
     * a fresh start and is restored from saved state otherwise.
     */
    private boolean needRefreshAction;

    // Flags

    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called for AudioService, before onServiceConnected has run.
     * onStop unbinds when this or serviceBound is set, so a bind still in flight is released too.
     */
    private boolean bindingInProgress = false;
    /**
     * Holds the result of bindService for the cache service, so a failed bind leaves it false and
     * onStop skips unbinding; the connection callbacks also set and clear it.
     */
    private boolean cacheBound = false;
    /**
     * These four flags gate both the entries added in onCreateItemContextMenu and the matching
     * handlers in onContextItemSelected; they start true and no code in this class assigns them
     * again.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Current blink phase, flipped by titleBlinker's runnable on each run.
     */
    private boolean titleBlinkOn = false;
    /**
     * When true, track 0 starts once both the playlist and the service exist; onServiceConnected
     * and refreshPlaylistAdapter clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a retained instance, which happens on a configuration
     * change, and cleared again in onPause.
     */
    private boolean retainingInstance;
    private static boolean defaultFlag = true;

    // Handlers / Receivers

    private final Handler uiHandler = new Handler();

    /**
     * A null receiver field means it is not registered. onStart creates and registers each one
     * only when null and onStop unregisters and nulls it, so repeated start and stop cycles never
     * register a receiver twice.
     */
    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Its handler only refreshes the list rows, since a cache status change can alter how any row
     * is drawn.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    // Broadcast managers

    private LocalBroadcastManager broadcastManager;

    // Helpers

    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Supplies the base class with the class names listed in a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Type label the base class attaches to this screen's analytics events.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The screen title doubles as the analytics title.
        return getString(R.string.Audio481440_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected void onUserLeaveHint() {
    }

    // Controller members

    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each run flips the elapsed-time view between visible and invisible, so while
            // BlinkController keeps calling it during pause the time blinks. The null check skips
            // runs before setCurrentTime has looked the view up; stopTitleBlink stops the blinker
            // and makes the view visible again.
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    // Widgets
    private TextView trackTitleView;
    /**
     * Widget fields are looked up lazily by the setters and cached. onStop clears trackTitleView
     * and seekBar so the next update looks them up again.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Other variables

    private String statusText;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private AudioTask pendingInfoTask;
    /**
     * Started after the cache service connects and cancelled in onStop; a new one is created on
     * every cache connection.
     */
    private CacheSyncTask cacheTask;
    /**
     * One toast is reused by showToast, so toggling shuffle or repeat quickly replaces the text
     * rather than queuing toasts.
     */
    private Toast toast = null;
    /**
     * Destination type (1 ringtone, 2 notification, 3 alarm) and row index waiting on a permission
     * answer; -1 means nothing is waiting. Every branch of the permission flow resets both to -1
     * once it finishes or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionArg = -1;
    /**
     * Background colour for the music controls bar, taken from the toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Defaults stay in effect until applyColorFilters resolves the toolbar theme. The primary
     * colour tints the main controls and any indicator whose mode is on; the secondary colour
     * tints indicators whose mode is off.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Display rotation read in onCreate; -1 when no display was returned.
     */
    private int rotation = -1;
    /**
     * Row index to start playing once both the playlist and the service exist, or -1 for none. A
     * fresh start takes it from the launching intent's "AutoPlayTrack" extra; a recreated activity
     * takes it from saved state so an unplayed request is not lost.
     */
    private int autoPlayTrack = -1;


    /**
     * Repeat and shuffle modes are stored in this named file, while list position and current
     * track go to getPreferences, which is tied to this activity.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("com.caltavik.kalimosodo.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode name, defaulting to OFF. valueOf throws
     * IllegalArgumentException when the stored name matches no RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        // The fallbacks to the playlist, then the service, then OFF apply when no preferences
        // object was returned.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode under the key "PLAYLIST_MODE", defaulting to SEQUENTIAL;
     * setShuffleMode writes the same key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }


    /**
     * Hook the base class calls to set this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
        return;
    }

    /**
     * Builds the controls, restores saved state, decides between building the playlist here or
     * through the playlist manager, and applies theme colours. The service binding itself happens
     * later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize service broadcaster

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio481440_activity_title);
        // The music controls are inflated from a stub. -1 is View.NO_ID, so the inflated root
        // keeps the id from its own layout; onToolbarSwatchReady later finds the bar by
        // R.id.music_controls.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Get local widgets

        if (playButton == null) {
            // Play and pause are kept in fields because updatePlayPauseButtons swaps their
            // visibility; the other buttons need only a click listener.
            playButton = (ImageButton) findViewById(R.id.play);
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
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that adapter content changes do not alter its own size, so it can
        // skip a full relayout when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a recreated activity starts with -1 again and repeats the lookup.
        if (appNameResId == -1) {
            appNameResId = AppIdentity.getAppNameResId(this);
        }

        // Restore instance state

        boolean pendingTrackInfo = false;
        // A non-null "GettingTrackInfo" item means a lookup was running when the activity was
        // destroyed, so the dialog also counts as pending; that makes the playlist load below use
        // a zero maximum age instead of a day.
        if (savedInstanceState != null) {
            pendingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = pendingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                pendingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the last status text at once, before the service reconnects and replaces it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
        }

        // Check whether we were launched with an auto-play track; a recreated screen keeps the one
        // not yet played instead.

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Check whether playlist loading or expanding are in progress.
        // If not build the default list.

        if (Audio481440_PlaylistManager.isLoadingOrExpanding(this) == false) {
            // When the manager is idle, the list is either expandable, and then loaded through the
            // manager, or built right here from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio481440_track_types, R.array.Audio481440_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Do not wait for refresh if there is a dialog to display.
                long interval = showingTrackInfo || pendingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
                // The value is the maximum age passed to the manager: DateUtils.DAY_IN_MILLIS,
                // 86,400,000 ms, normally, and 0 when a track info dialog is shown or pending.
                requestPlaylistLoad(interval);
            }
            else {
                // Builds the playlist from the files, titles, descriptions and types arrays inside
                // the given asset folder, with modes from preferences. The id is the activity's
                // class name, and expandPlaylist gives its list the same id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio481440/playlist_912670_653135_481440";
                expander = expander.addTracks(
                        this,
                        R.array.Audio481440_track_files,
                        R.array.Audio481440_track_titles,
                        R.array.Audio481440_track_descriptions,
                        R.array.Audio481440_track_types
                );
                // AUTOMATIC is also the load mode expandPlaylist sets, so both ways of building
                // the list agree.
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // The manager is busy. On a fresh start the expandable flag is computed here; on
            // recreation it was already restored from saved state together with needRefreshAction.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio481440_track_types,
                        R.array.Audio481440_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the refresh animation; if the menu does not exist yet,
            // startRefreshAnimation records the request in startProgressPending instead.
            if (Audio481440_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Specify that the music stream should be changed by the volume controls on the device.

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into the content ad container of the layout.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Assumes the window service is present; only a missing default display is tolerated.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyColorFilters to read the primary colour from the toolbar theme.
        applyColorFilters(-1);
    }

    /**
     * themeColor -1 means resolve the primary colour from the toolbar theme attribute; any other
     * value is used as given. When the theme attribute resolves to 0, the primary colour keeps its
     * previous value.
     */
    private void applyColorFilters(int themeColor) {
        if (themeColor == -1) {
            int themeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.primaryColor = ThemeUtils.getToolbarTextColor(ThemeUtils.wrapTheme(this, themeId));
            }
        } else {
            this.primaryColor = themeColor;
        }

        // The secondary colour starts equal to the primary, so it stays that way when no toolbar
        // theme is found.
        this.secondaryColor = this.primaryColor;

        // The theme is resolved again here because the earlier lookup sits inside the -1 branch;
        // the secondary colour is derived from the theme and the new primary colour.
        int themeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ThemeUtils.getToolbarSecondaryColor(ThemeUtils.wrapTheme(this, themeId), this.primaryColor);
        }

        // Widget color filters

        ImageView imageView = (ImageView) findViewById(R.id.play);
        // Play, pause, previous, next, track title and both time texts use the primary colour;
        // shuffle and repeat use the secondary one.
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            // This is the off tint. updateShuffleIndicator and updateRepeatIndicator switch to the
            // primary colour when their mode is on, so they must run after this method to show the
            // right state.
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Called by the base class once toolbar swatch colours are known. A title colour of -1 leaves
     * the controls bar background alone, and a body colour of -1 makes applyColorFilters use the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // Recolours every control with the swatch body colour.
        applyColorFilters(bodyTextColor);
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the audio and cache services, registers the four local receivers and refreshes the
     * controls; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Sync with settings.

        streamMode = PodcastPreferences.getPlayerType(this);

        // Initialize the service connection

        if (serviceBound == false) {
            // serviceBound only turns true inside onServiceConnected, so bindingInProgress keeps a
            // second onStart from calling bindService again while the first bind is still pending.
            if (bindingInProgress == false) {
                // Stays true until onStop unbinds, so a bind that is still pending is
                // not repeated.
                bindingInProgress = true;

                // The START action and player type 0 go on the bind intent. BIND_AUTO_CREATE
                // creates the service when it is not running, and the result of bindService is not
                // checked here.
                Intent intent = new Intent("com.caltavik.kalimosodo.audio.action.START",
                        null,
                        this,
                        AudioService.class);
                intent.putExtra("com.caltavik.kalimosodo.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (cacheBound == false) {
            // Storing the bind result means a failed bind leaves cacheBound false, and onStop then
            // does not call unbindService for it.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Register audio receiver

        if (audioReceiver == null) {
            // LocalBroadcastManager delivers these actions only within this process;
            // AudioServiceReceiver branches on state, position, now-playing text and error.
            IntentFilter filter = new IntentFilter("com.caltavik.kalimosodo.broadcast.STATE_CHANGED");
            filter.addAction("com.caltavik.kalimosodo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.caltavik.kalimosodo.broadcast.POSITION_CHANGED");
            filter.addAction("com.caltavik.kalimosodo.broadcast.TRACK_CHANGED");
            filter.addAction("com.caltavik.kalimosodo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // The receiver was just constructed, so registration happens whenever the field
                // was null.
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Register ringtone receiver

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.caltavik.kalimosodo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.caltavik.kalimosodo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register playlist receiver

        if (playlistReceiver == null) {
            // Actions from the playlist manager for load, failed load, save, expansion and error.
            IntentFilter filter = new IntentFilter("com.caltavik.kalimosodo.Audio481440.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.caltavik.kalimosodo.Audio481440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.caltavik.kalimosodo.Audio481440.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.caltavik.kalimosodo.Audio481440.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.caltavik.kalimosodo.Audio481440.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Register cache receiver

        if (cacheReceiver == null) {
            // A single status-change action covers all cache updates.
            IntentFilter filter = new IntentFilter("com.caltavik.kalimosodo.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Set play/pause and track text and handle other initializations

        updatePlaybackState();

    }

    /**
     * Only expandable lists are refreshed on return to the screen, and only when the manager
     * reports EXPANDED or SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // The ad is refreshed on the same condition, before the playlist work.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio481440_PlaylistManager.getStatus(this);

            // An EXPANDED status is followed by a new expansion, which also restarts the refresh
            // animation.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                // A SAVED list is reloaded with a one-day maximum age, 86,400,000 ms.
                long interval = DateUtils.DAY_IN_MILLIS;
                requestPlaylistLoad(interval);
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
        // Stores the first fully visible row, the current track and the player state so
        // refreshPlaylistAdapter can scroll back to the same place.
        savePlaylistIndex();
        // Cleared here and set again only if the framework retains an instance afterwards.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding; a
        // save during expansion could publish the older list.
        if (playlistExpandable && Audio481440_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }

        // cancel(true) may interrupt the background check; onPostExecute then drops its result.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect from the service

        if (serviceBound == true || bindingInProgress == true) {
            // Unbinding also covers a bind that has not connected yet. Both flags are cleared so
            // the next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        // Only a successful bind is undone, as recorded in cacheBound.
        if (cacheBound == true) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister audio receiver

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister ringtone receivers

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister playlist receiver

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Unregister cache receiver

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clear non-parcelable variables

        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh view and clears any deferred start, so a restarted activity does
        // not resume a stale animation.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A running track info task is cancelled so its callback does not fill a dialog for a
        // destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        // Only the reference is dropped; the binding was already released in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the framework is retaining an instance; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog state, track info texts, menu flags, auto-play request and status text that
     * onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog. When no info dialog is shown the key
        // is not written, and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // An auto-play request that has not run yet survives recreation, and onCreate prefers it
        // over the intent extra.
        savedInstanceState.putInt("AutoPlayTrack", autoPlayTrack);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Service connection

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service object; reference.get() may yield null,
            // which is why every later use of audioService checks for null.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)(binder.reference.get());
            // From here on onStop unbinds through serviceBound; bindingInProgress stays set until
            // then.
            serviceBound = true;

            // Refreshes the seek bar, times, title and buttons now that the service state can be
            // read.
            updatePlaybackState();

            // Reconnecting to a service paused on this list restarts the blinking time.
            if (audioService != null && isCurrentPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {

                // Hand the playlist to the audio service if it has none,
                // or adopt the service's playlist if it matches ours.

                Playlist audioPlaylist = audioService.getPlaylist();
                // An empty service playlist, size 0, is replaced outright with this one. A
                // matching one replaces this activity's list instead, so both share one object and
                // index changes made by either side are seen by the other.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setPlayCached(false);
                }
                else if (playlist.isSamePlaylist(audioPlaylist)) {
                    // The adapter is pointed at the adopted list so the rows show the service's
                    // current item.
                    playlist = audioPlaylist;
                    audioService.errorCount = 0;
                    audioService.setPlayCached(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // An explicit track index wins over the generic auto-play of track 0. Unlike
                // refreshPlaylistAdapter, this path plays regardless of whether the service is
                // stopped, paused or playing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are drawn from preferences, which may differ from what the service
            // list carries.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // bindingInProgress stays true here, so onStop still calls unbindService for this
            // connection.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // Same binder scheme as the audio service; the result is used without a null check.
            cacheService = (AudioCacheService)(binder.reference.get());
            cacheBound = true;

            // The cache file is switched first, then this screen's own cache file is merged in,
            // before CacheSyncTask reconciles track states against files on disk.
            cacheService.switchCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio481440_cache.dat");
            // A fresh task is needed because an AsyncTask can be executed once; the activity is
            // handed over through a field rather than a constructor.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio481440.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropping pendingInfoTask here keeps no task waiting on a service that has gone away.
            pendingInfoTask = null;
        }
    };

    // Broadcast receiver

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about a different playlist are ignored, so the controls describe only
            // this screen's list.
            if (isCurrentPlaylistActive() == false) {
                return;
            }

            if ("com.caltavik.kalimosodo.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.caltavik.kalimosodo.extra.STATE");
                intent.getIntExtra("com.caltavik.kalimosodo.extra.PLAYER_TYPE", 0);
                // The extra must name a PlaybackState constant; valueOf throws for null or for an
                // unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        // seekBar may have been nulled in onStop, so it is looked up again before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A real title is blanked on stop, but the "no track" text is left as it
                        // is.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            // While preparing, the title shows the service's now-playing text.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updatePlaybackState also reschedules progressUpdater, so the seek bar
                        // moves again.
                        updatePlaybackState();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        // While paused the time blinks.
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change because they show play state per track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.caltavik.kalimosodo.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored until the seek bar has been looked up again.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.caltavik.kalimosodo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.caltavik.kalimosodo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.caltavik.kalimosodo.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes "no track". A stopped service blanks the title
                // unless the status already reads "no track".
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                trackTitle = "";
                            }
                        }
                    }
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.caltavik.kalimosodo.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title text, and becomes statusText through
                // setTrackTitle.
                String errorMessage = intent.getStringExtra("com.caltavik.kalimosodo.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        // A track's download state changed, and the rows show it.
        @Override public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.caltavik.kalimosodo.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.caltavik.kalimosodo.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies lists loaded or expanded by the playlist manager, restarts a waiting info lookup,
     * and stops the refresh animation when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.caltavik.kalimosodo.Audio481440.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the list is replaced: it compares the service's list with the
                // old UI list, and a service with no list counts as a match.
                boolean playlistMatchesAudioServicePlaylist =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list is read from the manager's static current playlist, not from the
                // broadcast.
                Playlist remotePlaylist = Audio481440_PlaylistManager.getCurrentPlaylist();
                if (remotePlaylist != null) {
                    playlist = remotePlaylist;
                    // The stored repeat and shuffle choices override whatever the loaded list
                    // carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // A track info lookup waiting for the playlist (onPrepareDialog) starts now.
                    if (infoTask != null && infoTask.getStatus() == AsyncTask.Status.PENDING) {
                        // Removing the managed dialog forces showDialog to run onCreateDialog and
                        // onPrepareDialog again, and with the playlist now set onPrepareDialog
                        // executes the lookup.
                        removeDialog(3);
                        showDialog(3);
                    }

                    // Carry the audio service's current track and state over to the loaded playlist.

                    syncPlaylistState(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list back through the manager so it carries the current
                    // modes.
                    savePlaylist();

                    // If the playlist in the audioService is still the same as the playlist in the UI,
                    // replace it with the loaded playlist.

                    if (playlistMatchesAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    // Refresh the playback controls

                    updatePlaybackState();

                    // Blink the time if playback is paused

                    if (audioService != null && isCurrentPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.caltavik.kalimosodo.Audio481440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is built again from its sources.
                expandPlaylist();
            }
            else if ("com.caltavik.kalimosodo.Audio481440.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same hand-over as after loading, but without savePlaylist here, since
                // expandPlaylist asked the manager to save after expanding.
                boolean playlistMatchesAudioServicePlaylist =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist remotePlaylist = Audio481440_PlaylistManager.getCurrentPlaylist();
                if (remotePlaylist != null) {
                    playlist = remotePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // A track info lookup waiting for the playlist (onPrepareDialog) starts now.
                    if (infoTask != null && infoTask.getStatus() == AsyncTask.Status.PENDING) {
                        removeDialog(3);
                        showDialog(3);
                    }

                    // Carry the audio service's current track and state over to the expanded playlist.

                    syncPlaylistState(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // If the playlist in the audioService is still the same as the playlist in the UI,
                    // replace it with the expanded playlist.

                    if (playlistMatchesAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // Stop the animation on the UI

                stopRefreshAnimation();
            }
            else if ("com.caltavik.kalimosodo.Audio481440.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.caltavik.kalimosodo.Audio481440.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status leaves the error unhandled; a name that matches no
                // PlaylistStatus makes valueOf throw.
                String statusString = intent.getStringExtra("com.caltavik.kalimosodo.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Of the three error kinds, only an expansion failure changes the UI
                            // here, by stopping the animation.
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Playlist manager methods

    private void expandPlaylist() {

        // Build intent to expand the track list through the playlist manager.

        Intent intent = new Intent("com.caltavik.kalimosodo.Audio481440.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio481440_PlaylistManager.class);

        // Set playlist manager playlist

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The list given to the manager has no tracks added here; the track arrays travel as
        // resource ids in the intent extras. Folder, load mode, modes and id match the list
        // onCreate builds.
        expander.folder = "Audio481440/playlist_912670_653135_481440";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        Playlist newPlaylist = expander.build();
        // Published through the manager's static holder before the service is started, so the
        // manager finds it when it handles the intent.
        Audio481440_PlaylistManager.setCurrentPlaylist(newPlaylist);

        // Create the intent

        intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio481440_track_files);
        // The titles, descriptions and track types arrays go with the files array.
        intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio481440_track_titles);
        intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio481440_track_descriptions);
        intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio481440_track_types);
        intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME", "Audio481440_playlist.json");
        // Asks the manager to save after expanding, which is why the expanded branch of
        // PlaylistManagerReceiver does not call savePlaylist.
        intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Started with the application context, so the request does not hold on to this activity.
        startService(intent);

        // The refresh animation shows until PLAYLIST_EXPANDED or an expansion error arrives.
        startRefreshAnimation();
    }

    /**
     * Hands list to the audio service and carries the service's current track and playback state
     * over to it. If the service holds a different playlist that does not match list, the method
     * returns early and the service keeps playing its own list. If the service has no playlist,
     * list is handed over with no index or state carried across. Callers assign playlist = list
     * first, so the equals test compares the service's list with list itself.
     */
    private void syncPlaylistState(Playlist list) {
        if (audioService != null && list != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                // A service already holding this very object keeps its index; only its player
                // state is copied below.
                if (!audioPlaylist.equals(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(list)) {
                        return;
                    }
                    // The service's index is trusted when it points at the item being played.
                    // Otherwise the playing item is looked up in list, first as an item and then
                    // by uri; for example, a playing item whose uri sits at position 4 of list
                    // gives index 4.
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                        !AudioItem.areSame(
                                audioPlaylist.getItem(currentIndex),
                                audioService.getCurrentItem())
                        ) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = list.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = list.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1, when the item was not found, leaves list's own index
                    // untouched.
                    if (list.isValidIndex(currentIndex)) {
                        list.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied whenever the service has a playlist, equal or not.
                list.playerState = audioService.getState();
            }
            // Reached when the service has no playlist or holds an equal or matching one, so the
            // service then plays from list.
            audioService.setPlaylist(list);
            audioService.errorCount = 0;
        }
    }

    /**
     * Creates the adapter once, passing this activity as context and both listeners, then only
     * swaps in the current playlist. It also restores the scroll position and runs any pending
     * auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is given the current playlist field, which may still be null when the
        // manager has not answered yet.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio481440
            ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the stored recycler list position

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // "listIndex" is written by savePlaylistIndex; 0 is used on first run.
            int currentIndex = prefs.getInt("listIndex", 0);

            // Scroll in the layout manager itself rather than the recycler view.

            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentIndex);
            }
        }

        // Auto-start playing at the desired track in the playlist.

        if (playlist != null && audioService != null) {

            // Auto-play waits until both the playlist and the service exist, so if either is
            // missing nothing is consumed and onServiceConnected handles it later. The track
            // starts only if the service is stopped, or paused on a different playlist.
            // autoPlayTrack is cleared either way.
            if (autoPlayTrack >= 0) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean matchesAudioServicePlaylist =
                        playlist.isSamePlaylist(audioServicePlaylist);
                // Example: the service is paused on this same list, so the request is dropped
                // without playing and the paused track stays where it was; paused on another list
                // or stopped, the requested track starts.
                if (audioService.isStopped() || (audioService.isPaused() && !matchesAudioServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The request is consumed even when it did not start playback, so it cannot fire
                // again on a later refresh.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean matchesAudioServicePlaylist =
                        playlist.isSamePlaylist(audioServicePlaylist);
                // Same rule for generic auto-play, which starts at track 0.
                if (audioService.isStopped() || (audioService.isPaused() && !matchesAudioServicePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position means the row has no adapter position, so the click is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the track in the UI list, hands the list to the service and asks it to play that
     * index, binding first when not yet bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set before the list is handed over, so the service receives a list that
            // already points at the chosen track.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item comes from the adapter; without an adapter or an item at that index nothing
            // is sent to the service.
            item = adapter.getItem(index);
        }
        if (item == null) {
            return;
        }

        if (audioService != null) {
            // The error count is reset and cached play switched off before every explicit play
            // request.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setPlayCached(false);
            // The play action and class come from the service itself, and the track index travels
            // as an extra.
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );
            intent.putExtra("com.caltavik.kalimosodo.extra.TRACK_INDEX", index);
            startService(intent);

            // Look up the track title view again on the next update
            trackTitleView = null;

            // When not bound yet, binding with the same intent leads onServiceConnected to refresh
            // the controls; when bound, they are refreshed at once.
            if (serviceBound == false) {
                bindingInProgress = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackState();
            }
        }
    }

    /**
     * Applies the repeat mode to the service, the UI list and the indicator, stores it and shows
     * an optional toast. The mode must be non-null, since name() is called on it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save play mode to shared preferences

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the value is stored before a following
                // getRepeatMode call reads it.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the shuffle mode to the UI list and to the service's list, updates the indicator,
     * stores the choice and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

        Playlist audioServicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reshuffles the UI list; switching to SEQUENTIAL only changes
            // the mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service's list is reshuffled only when hasSameOrder reports its order
                    // differs from the UI list; with no UI list it is shuffled unconditionally.
                    if (!audioServicePlaylist.hasSameOrder(playlist)) {
                        audioServicePlaylist.shuffle();
                    }
                }
                else {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save play mode to shared preferences

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The key is "PLAYLIST_MODE" even though it holds a shuffle mode name;
                // getShuffleMode reads the same key.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that is
     * stored as 0. The current track and playback state are stored as well, and playerState must
     * be non-null for name().
     */
    private void savePlaylistIndex() {
        if (layoutManager != null) {
            // This is a list position for scrolling back, not the playing track.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            // Save current index using shared preferences

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // currentTrack holds the list's current index as reported by
                        // getCurrentIndex.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }

        }
    }

    /**
     * Builds the options menu and keeps or removes the share and refresh items according to
     * shareMenuVisible and needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            // The share item is forced into the toolbar as an always-shown action with its share
            // icon.
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // With sharing hidden, the item is removed from the menu entirely.
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // The refresh item is captured so startRefreshAnimation can expand it; a start
            // requested before this point is replayed here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio items that match the stored shuffle and repeat modes every time the
        // menu opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // SEQUENTIAL checks "off"; any other shuffle mode checks "on".
                int playModeId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(playModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    // An unexpected repeat mode falls through to the OFF case.
                    default:
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(repeatModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dispatches options menu picks; picks not marked handled fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            // Shows the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the list position before expanding, so refreshPlaylistAdapter scrolls back
            // there when the expanded list arrives.
            case R.id.refresh:
                // Expand the playlist again.

                savePlaylistIndex();
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle items leave handled false, so the base class also receives them
                // after the mode is changed.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat picks need a playlist; without one nothing changes and the base class
                // gets the pick.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                // Stop the audio service
                if (audioService != null) {
                    // Asks the service to stop through its own stop action; without a service the
                    // pick is still reported as handled.
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                String text = "";
                // With a current track in the service, the share text is the now-playing text in
                // the listening_to string, plus the uri when the item allows sharing it. Example:
                // now playing "Song" with a shareable uri u gives the listening_to text for
                // "Song", a space, then u.
                if (audioService != null && audioService.hasTrack()) {
                    String value = audioService.getNowPlayingText();
                    if (value != null && value.length() > 0 && !value.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, value);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null) {
                    // Without a service track, the UI list's current item is described by
                    // buildShareText.
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = buildShareText(currentItem);
                    }
                }
                // Falls back to the listening_to text built with the app name when nothing else
                // produced text.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppIdentity.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                break;
        }

        if (handled) {
            return handled;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The test many handlers use to decide whether the service's state belongs to this screen's
     * list.
     */
    private boolean isCurrentPlaylistActive() {
        return  audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds a row's context menu. The group id selects the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row index, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Invalid indexes produce an empty menu.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                        6,
                        index,
                        0,
                        R.string.audio_context_menu_track_info
                );
            }
            else {
                // An index that yields no item gets a generic header and no info entry, but the
                // other entries are still added.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also needs a phone radio, as checked by hasTelephony.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(
                        1,
                        index,
                        0,
                        R.string.audio_context_menu_ringtone
                );
            }
            if (notificationAllowed) {
                menu.add(
                        2,
                        index,
                        0,
                        R.string.audio_context_menu_notification_sound
                );
            }
            if (alarmAllowed) {
                menu.add(
                        3,
                        index,
                        0,
                        R.string.audio_context_menu_alarm_sound
                );
            }
            if (shareAllowed) {
                menu.add(
                        4,
                        index,
                        0,
                        R.string.audio_context_menu_share
                );
            }
        }
    }

    /**
     * Decodes the row index from the item id and the action from the group id; unknown groups go
     * to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // Snapshot of the cache service, so a disconnect during this call cannot change which path
        // is taken.
        AudioCacheService activeCacheService = cacheService;

        // onCreateItemContextMenu stores the row index as the item id.
        int index = menuItem.getItemId();

        if (index != -1) {
            Intent intent = null;
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 check the system-settings write permission first and go through
                // the settings screen when it is missing; with it granted, the storage permission
                // step follows.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                // Shares the chosen row rather than the playing track, with the same app-name
                // fallback as the options menu.
                case 4:
                    if (shareAllowed) {
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(index);
                            if (item != null) {
                                String text = buildShareText(item);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppIdentity.getAppName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(index);
                        if (item != null) {
                            item.type.isLiveStream();
                            // Setting pendingItem before showDialog(3) is what onPrepareDialog
                            // uses to start the lookup.
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Download and then play: a play intent for AudioService, wrapped in a
                // PendingIntent, goes to the cache service with the download so playback can start
                // once the file is in. Live streams and items that are not downloadable are
                // skipped.
                case 11:
                    if (this.playlist != null) {
                        AudioItem startItem = this.playlist.getItem(index);
                        if (startItem != null && startItem.isDownloadable() && !startItem.type.isLiveStream() ) {
                            // Separate request codes from RequestCodes.next keep the play and load
                            // PendingIntents apart.
                            int playRequestCode = RequestCodes.next();
                            Playlist localPlaylist = this.playlist;
                            String trackTitle = startItem.title;
                            Intent autoPlayIntent = new Intent(
                                    "com.caltavik.kalimosodo.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class
                            );
                            autoPlayIntent.putExtra("com.caltavik.kalimosodo.extra.TRACK_INDEX", index);
                            autoPlayIntent.putExtra("com.caltavik.kalimosodo.extra.PLAYER_TYPE", 0);
                            if (localPlaylist != null) {
                                autoPlayIntent.putExtra("com.caltavik.kalimosodo.extra.PLAYLIST_ID", localPlaylist.id);
                            }
                            String actionPrefix = Audio481440_PlaylistManager.getActionPrefix();
                            autoPlayIntent.putExtra("com.caltavik.kalimosodo.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                autoPlayIntent.putExtra("com.caltavik.kalimosodo.extra.TITLE", trackTitle);
                            }
                            // A load intent for the saved playlist file is attached as a
                            // PendingIntent extra for the component that later plays the track.
                            Intent loadIntent = Audio481440_PlaylistManager.createLoadIntent(
                                    this,
                                    "Audio481440_playlist.json"
                            );
                            autoPlayIntent.putExtra("com.caltavik.kalimosodo.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            RequestCodes.next(),
                                            loadIntent,
                                            0
                                    )
                            );
                            // Flags 0 create or reuse a PendingIntent with the given code.
                            PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, playRequestCode, autoPlayIntent, 0);
                            if (autoPlayPendingIntent != null) {
                                // A bound cache service takes the request directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true carries the same
                                // PendingIntent.
                                if (activeCacheService != null) {
                                    activeCacheService.startDownload(startItem.uri, false, true, autoPlayPendingIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.caltavik.kalimosodo.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.caltavik.kalimosodo.extra.FROM_URI", startItem.uri);
                                    downloadIntent.putExtra("com.caltavik.kalimosodo.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.caltavik.kalimosodo.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues a download without auto-play, with the same exclusions and the same
                // intent fallback as group 11.
                case 12:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream() ) {
                            if (activeCacheService != null) {
                                activeCacheService.requestDownload(item.uri);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.caltavik.kalimosodo.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.caltavik.kalimosodo.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.caltavik.kalimosodo.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; there is no intent fallback.
                case 13:
                    if (this.playlist != null) {
                        if (activeCacheService != null) {
                            AudioItem item = this.playlist.getItem(index);
                            if (item != null) {
                                activeCacheService.cancelDownload(item.uri);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                    playTrack(index);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(index);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop apply only when this list is the service's list and the row is
                // its current track; other rows are ignored.
                case 16:
                    if (audioService != null && this.playlist != null) {
                        boolean playlistMatchesAudioService =
                                this.playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playlistMatchesAudioService &&
                                playlist.isCurrentIndex(index)) {
                            audioService.errorCount = 0;
                            audioService.setPlayCached(false);
                            Intent svcIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );

                            startService(svcIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && this.playlist != null) {
                        boolean playlistMatchesAudioService =
                                this.playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playlistMatchesAudioService &&
                                playlist.isCurrentIndex(index)) {
                            audioService.errorCount = 0;
                            audioService.setPlayCached(false);
                            Intent svcIntent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );

                            startService(svcIntent);
                        }
                    }
                    break;
                // Rewind to the start: the current track of the active list is seeked to 0 and its
                // stored progress cleared; another row only has its stored progress cleared, and
                // only when the cache service is bound.
                case 18:
                    boolean doRefresh = false;
                    if (audioService != null && this.playlist != null) {
                        boolean playlistMatchesAudioService =
                                this.playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playlistMatchesAudioService &&
                                playlist.isCurrentIndex(index)) {
                            audioService.errorCount = 0;
                            audioService.setPlayCached(false);
                            audioService.seekTo(0);
                            if (activeCacheService != null) {
                                activeCacheService.setItemProgress(this.playlist.getUri(index), 0);
                            }
                            doRefresh = true;
                        }
                        else if (activeCacheService != null) {
                            // Any progress reset redraws the rows so the position shown by the
                            // adapter follows.
                            activeCacheService.setItemProgress(this.playlist.getUri(index), 0);
                            doRefresh = true;
                        }
                        if (doRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, directly or through a DELETE intent when the cache
                // service is not bound.
                case 19:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(index);
                        if (item != null) {
                            if (activeCacheService != null) {
                                activeCacheService.deleteCache(item.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.caltavik.kalimosodo.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.caltavik.kalimosodo.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // Handled groups return true below; unknown groups are left to the base class.
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }

        // An item id of -1 carries no row, so the base class handles it.
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Second step of the ringtone flow: makes sure storage writing is permitted, then sets the
     * sound.
     */
    private void requestRingtonePermission(int destinationType, int index) {

        // Stored first so that the asynchronous answers from the dialog, the permission result or
        // the settings screen know what to finish.
        pendingRequestCode = destinationType;
        pendingPermissionArg = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Not granted: either explains first or requests directly; setting the sound then waits
        // for onRequestPermissionsResult.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog asks again only when the user presses OK; negative or any other
            // button and cancel clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code equals the destination type, 1 to 3,
                                        // and onRequestPermissionsResult switches on it.
                                        ActivityCompat.requestPermissions(
                                                Audio481440.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingPermissionArg = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingPermissionArg = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingPermissionArg = -1;
                            }
                        });
            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        destinationType);
            }
        } else {
            // Already granted: 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
            // TYPE_ALARM, and the pending values are cleared afterwards.
            switch (destinationType) {
                case 1: {
                    setDeviceRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setDeviceRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setDeviceRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingPermissionArg = -1;
        }
    }

    /**
     * The same listener serves both buttons, so it tells them apart by the which argument; the
     * cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Finishes the storage permission step using the row index stored in pendingPermissionArg. An
     * empty result array or a denial sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setDeviceRingtone(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setDeviceRingtone(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setDeviceRingtone(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                // Codes other than 1 to 3 belong to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after any result, including codes passed to the base
        // class.
        pendingRequestCode = -1;
        pendingPermissionArg = -1;
    }

    /**
     * First step of the ringtone flow on devices that require it: explains, then opens the system
     * screen where the user can allow this app to modify system settings.
     */
    private void requestWriteSettingsPermission(int destinationType, int index) {
        pendingRequestCode = destinationType;
        pendingPermissionArg = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the settings page for this app.
                                intent.setData(Uri.parse("package:com.caltavik.kalimosodo"));
                                // Request code 50 is matched in onActivityResult, which resumes
                                // the flow.
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingPermissionArg = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingPermissionArg = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingPermissionArg = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no per-app write-settings check, so writing counts as allowed;
        // Settings.System.canWrite exists from API 23.
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Completion point of a track info lookup. It clears the task and pending item, then on the
     * handler's thread replaces progress dialog 3 with details dialog 2.
     */
    void showTrackInfo(AudioItem pendingItem, final StreamInfo info) {

        // Cleared at once, so a cancel of dialog 3 arriving later finds no task to cancel.
        infoTask = null;
        this.pendingItem = null;


        if (uiHandler != null) {
            // Posting runs the dialog work on the thread that owns uiHandler, created with the
            // activity, whatever thread delivered the result.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog before the details are built.
                    removeDialog(3);

                    String eol = System.getProperty("line.separator");

                    // Example: item "Radio X" whose stream reports song "Tune" gives a title of
                    // "Radio X", two line breaks, then "Tune"; an empty song title leaves just
                    // "Radio X".
                    if (info != null && info != StreamInfo.empty() ) {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = pendingItem.title + eol + eol + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = pendingItem.title;
                        }
                        // The stream section lists online or offline status (non-zero streamStatus
                        // means online), current and unique listeners, peak, maximum and bitrate,
                        // one per line.
                        trackInfoShoutcast = getString(info.streamStatus != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + eol + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                eol + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                eol + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                eol + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        // No stream info or the empty instance: only the item title, and an empty
                        // stream section, which hides it.
                        trackInfoTitle = pendingItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set empty, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the playlist item, not from the lookup.
                    trackInfoDescription = pendingItem.description;
                    trackInfoScrollY = 0;

                    // Flag set before showDialog, so onPrepareDialog(2) fills the view.
                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastBadUrl(pendingItem.uri);
                }
            });
        }
    }

    /**
     * A null uri gives false. With lastBadHtml null, any non-null uri gives true.
     */
    private boolean differsFromLastBadUrl(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Drops the task and the pending item without cancelling anything.
     */
    void stopTrackInfoTask() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * A fresh dialog starts scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Creates the two managed dialogs: 2 holds track details and 3 is the progress shown while a
     * lookup runs.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it each time the dialog is
                // shown.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both end the info state, so a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // The indeterminate progress dialog stays until showTrackInfo removes it or the
                // user cancels it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup, clears the pending item and removes
                        // the dialog so the next showDialog(3) builds it again.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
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

    /**
     * Fills dialog 2 from the saved texts, or starts the right lookup task for dialog 3 according
     * to the item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is filled unless showTrackInfo has set the flag and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        // An empty title shows the "track has no title" text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            view.setText(trackInfoTitle);
                        }
                        else {
                            view.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // The artist, album, year, stream and description sections share one rule:
                    // heading, divider and text appear together when the text is non-empty and are
                    // all gone otherwise.
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }


                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }


                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after the dialog has laid out its
                            // content; otherwise the restored offset could exceed the content
                            // height at that moment.
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Uses the offset restored from saved state, or 0 for a
                                        // new dialog.
                                        scroll.scrollTo(0, trackInfoScrollY);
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
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // There is nothing to fetch, so the dialog is removed on the next loop rather
                // than from inside onPrepareDialog, and the user is told.
                if (pendingItem == null) {
                    if (uiHandler != null) {
                        uiHandler.post(new Audio481440_TrackInfoErrorRunnable(this));
                    }
                    return;
                }

                // A live stream asks its server for stream info; other items read their file tags.
                if (pendingItem.type.isLiveStream()) {

                    // Stream info is fetched only when differsFromLastBadUrl allows it; otherwise the
                    // dialog opens at once with empty info.
                    if (differsFromLastBadUrl(pendingItem.uri)) {

                        // Start the infoTask for shoutcast info.

                        infoTask = new AudioLoadListener(new Audio481440_StreamInfoListener(this, pendingItem));

                        // The stream uri is the task's single argument;
                        // Audio481440_StreamInfoListener receives the result.
                        infoTask.execute(new String[]{pendingItem.uri});
                    }
                    else {
                        // A uri equal to lastBadHtml is not queried again; the dialog opens with
                        // empty info.
                        showTrackInfo(pendingItem, StreamInfo.empty());
                    }
                }
                else {

                    // Assets are read through a file descriptor from the asset manager, other
                    // files through their uri.
                    if (pendingItem.isAsset()) {

                        // Start the infoTask for asset file info.

                        infoTask = new AssetMetadataTask(new Audio481440_TrackDetailsCallback(this, pendingItem));
                        // A dialog restored on recreation may come before the playlist: the task then
                        // waits, unstarted, for the playlist's broadcast.
                        if (playlist == null) {
                            return;
                        }

                        // Asset paths are taken relative to the playlist folder when one is set;
                        // for example, folder "music" and uri "a.mp3" give "music/a.mp3". openFd
                        // throws IOException for missing or compressed assets, and in that case
                        // only the item's title and description are shown.
                        try {
                            String fromFilePath = pendingItem.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                fromFilePath = folder + "/" + fromFilePath;
                            }

                            AssetFileDescriptor assetFD = getAssets().openFd(fromFilePath);
                            infoTask.execute(new AssetFileDescriptor[]{assetFD});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio481440_ShowItemInfoRunnable(this, pendingItem));
                            }
                            pendingItem = null;
                        }
                    }
                    else {

                        // Start the infoTask for local file info.

                        infoTask = new LocalMetadataTask(new Audio481440_TrackDetailsCallback(this, pendingItem));

                        // Local files go to LocalMetadataTask with the uri as its argument.
                        infoTask.execute(new String[]{pendingItem.uri});
                    }
                }
                break;
        }
    }

    /**
     * Returning from the write-settings screen resumes the ringtone flow when permission is now
     * granted, and drops it otherwise.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Passing on to requestRingtonePermission performs the storage permission step next,
            // using the stored destination and row.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionArg != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingPermissionArg);
                }
            } else {
                // Not granted: the pending request is dropped.
                pendingRequestCode = -1;
                pendingPermissionArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // A device without a phone radio, like a tablet, has no ringtone to set
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony, so only PHONE_TYPE_NONE rules a
        // device out.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks storage, the item and its type, then asks SetRingtoneService to install the track as
     * the given RingtoneManager sound type; the outcome arrives as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setDeviceRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        // External storage must be mounted; otherwise a toast names the sound type that could not
        // be set.
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {

                    // Live streams cannot become a device sound.
                    if (item.type.isLiveStream()) {
                        String text = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are still allowed without a phone radio; only
                    // the ringtone is refused.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item, the playlist folder and the sound type travel to the service as
                    // extras.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.caltavik.kalimosodo.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.caltavik.kalimosodo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.caltavik.kalimosodo.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(ringtoneIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String text = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for the error toasts.
     */
    private String getRingtoneTypeName(int type) {
        String text = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                text = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                text = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                text = getString(R.string.alarm_sound);
                break;
            default:
                // Callers in this class pass one of the three RingtoneManager types used above.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return text;
    }

    /**
     * Examples: title "Intro" with album "Live" gives "Intro (Live)"; adding artist "Band" gives
     * "Intro (Band, Live)". The uri is appended only when a title exists. Without a title the uri
     * is used instead, or "" when it is empty. A non-empty result is wrapped in the listening_to
     * string; "" is returned as it is, for the caller's app-name fallback.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // More examples: year "2001" alone gives "Intro (2001)", album "Live" with that
                // year gives "Intro (Live, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            text += year;
                        }
                    }
                    text += ")";
                }
                if (item.shouldShareUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                // With no title, the uri alone is shared, or an empty text when it is missing or
                // empty.
                text = item.uri;
                if (text == null || text.length() == 0) {
                    text = "";
                }
            }
        }
        // A non-empty result is placed in the listening_to string; an empty one returns as it is,
        // for the caller's fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Background pass that reconciles the cache service's record of each playlist track with the
     * files on disk and with the service's play state, then redraws the rows when anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the task reads the activity's fields from its
         * background thread.
         */
        Audio481440 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean changeInList = false;

            // Taken once as a local, so the loop keeps working with the same service even if the
            // activity's field changes meanwhile.
            AudioCacheService cacheService = activity.cacheService;
            if (activity.playlist != null && cacheService != null) {
                // autoCache decides whether cached files count at all; autoQueue allows queued
                // downloads to be requested again.
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    // Get current track in service

                    boolean playlistMatchesAudioServicePlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When this list is not the service's list the current item is the empty item,
                    // so isSameTrack matches no row.
                    AudioItem currentItem = playlistMatchesAudioServicePlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    // The cancellation check in every iteration lets onStop's cancel end the pass
                    // between items.
                    for (int index = 0, max = activity.playlist.size(); index < max; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        // Marks the row the service is playing from this list.
                        boolean currentTrack = item.isSameTrack(currentItem);
                        if (cacheService.isTracked(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            // Example: a track flagged as downloaded whose file is missing, or any
                            // flagged track while autoCache is false, loses its flag.
                            if (cacheItem.downloaded) {
                                boolean fileExists = autoCache
                                        && activity.cacheService != null
                                        && cacheItem.path != null
                                        && cacheItem.path.length() > 0
                                        && new File(activity.cacheService.getItemPath(cacheItem.path)).exists();
                                if (!fileExists) {
                                    cacheService.setItemFlag(uri, false);
                                    changeInList = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = autoCache
                                        && activity.cacheService != null
                                        && cacheItem.path != null
                                        && cacheItem.path.length() > 0
                                        && new File(activity.cacheService.getItemPath(cacheItem.path)).exists();
                                if (fileExists) {
                                    cacheService.setItemFlag(uri, true);
                                } else {
                                    cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changeInList = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, a queued track is requested again, skipping
                            // live streams and items that are not downloadable.
                            if (autoQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cacheService.requestDownload(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING) {
                                // A track recorded as playing or streaming that is not the
                                // service's current track of this list is stale and becomes
                                // STOPPED.
                                if (!playlistMatchesAudioServicePlaylist || !currentTrack) {
                                    cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changeInList = true;
                                }
                            }
                        }
                        // The service's current track gets STREAMING, PLAYING or PAUSED from the
                        // service's live state, which overrides what the cache recorded.
                        if (playlistMatchesAudioServicePlaylist && currentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                }
                                changeInList = true;
                            } else if (activity.audioService.isPaused()) {
                                // A current track that is neither playing nor paused keeps its
                                // recorded state.
                                cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                changeInList = true;
                            }
                        }
                    }
                }
                else {

                    // Without the audio service, inspect and update the cache
                    // without regard to whether an item is current.

                    for (int index = 0, max = activity.playlist.size(); index < max; ++index) {
                        // Without the service no track counts as current, so only the file checks
                        // run.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (cacheService.isTracked(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                boolean fileExists = autoCache
                                        && activity.cacheService != null
                                        && cacheItem.path != null
                                        && cacheItem.path.length() > 0
                                        && new File(activity.cacheService.getItemPath(cacheItem.path)).exists();
                                if (!fileExists) {
                                    cacheService.setItemFlag(uri, false);
                                    changeInList = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = autoCache
                                        && activity.cacheService != null
                                        && cacheItem.path != null
                                        && cacheItem.path.length() > 0
                                        && new File(activity.cacheService.getItemPath(cacheItem.path)).exists();
                                if (fileExists) {
                                    cacheService.setItemFlag(uri, true);
                                } else {
                                    cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changeInList = true;
                            }
                        }
                    }
                }
            }

            // Returned boxed because the task uses raw generic types.
            return new Boolean(changeInList);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changeInList = (Boolean)result;
            // A cancelled task's result is dropped even if the pass had finished.
            if (isCancelled()) {
                return;
            }
            if (changeInList.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators registered in onCreate.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {

            int id = view.getId();

            if (id == R.id.play) {

                // If the service is initialized, request playback.

                if (audioService != null) {
                    // Play hands this list to the service and starts at its current index, or 0
                    // when there is no list; without a service the click does nothing.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    // Index and player type 0 travel as extras on the service's play action.
                    intent.putExtra("com.caltavik.kalimosodo.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.caltavik.kalimosodo.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {

                // If the service has been initialized, request a pause.

                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
            } else if (id == R.id.stop) {

                // If the service has been initialized, request a stop.

                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, previous and next are sent to the service;
                // otherwise only the UI list's current index moves and the rows are redrawn.
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        // The advance is marked as manual.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Tapping the shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a
                // toast for the new state.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String toastText;

                // Advance the state machine

                switch (repeatMode) {
                    // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS
                    // back to OFF.
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        toastText = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastText = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        toastText = getString(R.string.repeat_is_off);
                        break;
                    // A mode outside these three changes nothing.
                    default:
                        return;
                }

                setRepeatMode(repeatMode, toastText);
            }
        }
    }

    /**
     * Expands the refresh item's action view while the list is being expanded; with no menu item
     * yet the request is remembered in startProgressPending.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            // The request is fulfilled, so onCreateOptionsMenu will not start it again.
            startProgressPending = false;
        }
        else {
            startProgressPending = true;
        }
    }

    /**
     * Collapses the refresh view when it exists and always cancels a deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Polls the service position once a second while playing, moving the seek bar and the elapsed
     * time; it reschedules itself only while the service reports playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null ){
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the bar then receives -1, which the
                    // progress bar clamps into its range, and the time reads "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Once playback stops the runnable is not posted again, which ends the
                    // polling.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * seekBar is looked up on every call because onStop nulls it. While this list is active the
     * bar follows the service's duration and position. Otherwise every control is reset to the "no
     * track" state and the time stops blinking.
     */
    private void updatePlaybackState() {
        int duration = 0;
        // Looked up on every call, so a bar cleared by onStop is found again.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is active only while the service plays this list.
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced by the service's text only when no title view is
                    // cached, no status was set, or the status reads "no track", so a title set by
                    // a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts polling one second from now while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every refresh, so it always refers to the current
                // service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // A user drag seeks only while this list is active, while the
                                // elapsed time follows the drag whenever a service exists.
                                if (isCurrentPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // audioService is non-null in this branch, checked above.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Service missing or playing another list: every control shows the "no track"
                // state and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved list file; the result arrives as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maximumAgeMillisecs) {

        Intent intent = new Intent("com.caltavik.kalimosodo.Audio481440.PlaylistManager.action.LOAD",
                null,
                this,
                Audio481440_PlaylistManager.class);
        intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME", "Audio481440_playlist.json");
        // Maximum age of the saved file in milliseconds; 0 in onCreate when a dialog is shown or
        // pending, a day otherwise.
        intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAgeMillisecs);
        startService(intent);
    }

    /**
     * Publishes this list through the manager's static holder, then asks the manager to save it to
     * the playlist file.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.caltavik.kalimosodo.Audio481440.PlaylistManager.action.SAVE",
                null,
                this,
                Audio481440_PlaylistManager.class);
        intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME", "Audio481440_playlist.json");
        // Set before the service starts so the manager saves this list rather than an older one.
        Audio481440_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible: pause shows only when playing is reported and this
     * list is the service's list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // A service playing another list still shows the play button here.
        boolean isPlaying = playing && isCurrentPlaylistActive() ? true : false;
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the shuffle indicator in the primary colour when on, and restores the plain icon in
     * the secondary colour when off.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                // The on state only recolours, keeping whatever icon is set.
                case SHUFFLE:
                    shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                case SEQUENTIAL:
                    // Unknown modes fall through to the off appearance.
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat all shows the repeat icon in the primary colour, repeat one the repeat-one icon in
     * the primary colour, and off the repeat icon in the secondary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch(repeatMode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // The repeat-one icon is the only visual difference between single-track and
                    // all-track repeat.
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                case OFF:
                    // Unknown modes also get the off appearance.
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            // Created once with an empty text and then reused for each message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up on first use and cached.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Also provides the view the blinker and stopTitleBlink use, which stay idle until this has
     * run once.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Records the text in statusText, which other code compares with the "no track" string and
     * which is saved across recreation.
     */
    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so saved state still carries
        // the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The blink is not stopped until currentTimeView has been looked up. The view is made visible
     * because the blinker may stop during the hidden phase.
     */
    private void stopTitleBlink() {
        if (titleBlinker == null
                || currentTimeView == null) {
            return;
        }
        // Stopping first, then making the view visible, keeps a later blinker run from hiding it
        // again.
        titleBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }
}
