/*
 * Shows one audio screen's track list and drives two bound services from it: a playback service
 * and a cache service that tracks downloads. onStart binds both and registers four local
 * receivers, and onStop undoes this, so service callbacks and broadcasts act only between the two.
 * An expandable list is loaded or expanded by Audio481658_PlaylistManager, whose broadcasts
 * install it in `playlist`, hand it to the service and redraw the RecyclerView; other lists are
 * built at once from resource arrays. Player state reaches the controls by broadcasts and by a
 * once-a-second poll while playing. Context menu groups start track info lookups, ringtone
 * setting, sharing and cache actions.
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
 * The activity is its own click target for the player buttons and is passed to PlaylistAdapter as
 * both the row click listener and the row context menu listener. Row positions from the adapter
 * are used directly as playlist indexes throughout.
 */
public class Audio481658
       extends AndromoActivity
       implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * One file name is shared by the load, save and expand requests to the playlist manager and by
     * the reload intent attached to download-and-play requests, so all of them read and write the
     * same saved list.
     */
    private static final String SAVED_PLAYLIST_FILENAME = "Audio481658_playlist.json";
    /**
     * Dialog ids for showDialog and removeDialog. GET_TRACK_INFO_DIALOG is the spinner shown while
     * a lookup runs; preparing it is what starts the lookup. TRACK_INFO_DIALOG then shows the
     * result.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GET_TRACK_INFO_DIALOG = 3;
    /**
     * Matched in onActivityResult to resume a ringtone request after the system write-settings
     * screen returns.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is the max age passed to loadPlaylist on a fresh
     * start and on restart; a recreated screen showing track info passes 0 instead.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    /**
     * Static, so one helper serves every instance; it is only consulted by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Almost every control
     * path checks it for null, because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * serviceBinding is true from the bindService call until onStop, so onStart does not bind a
     * second time while a connection is still pending; onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Content view of the track info dialog, kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * These fields hold what the track info dialog shows. They are written into the saved Bundle
     * and read back in onCreate, so an open dialog is rebuilt with the same text and scroll after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is open; the OK button and cancel both clear it.
     * onPrepareDialog fills nothing while it is false.
     */
    boolean showingTrackInfo;

    /**
     * The track whose info is being looked up. It is saved under "GettingTrackInfo", so a lookup
     * interrupted by recreation is started again when the restored progress dialog is prepared.
     */
    AudioItem pendingItem;
    /**
     * The running lookup. The progress dialog's cancel and onDestroy cancel it; the playlist
     * broadcasts start the dialog again when it is still PENDING, that is, created but never
     * executed.
     */
    LoadTask pendingTask;
    /**
     * Compared with live stream uris by differsFromLastBadUrl: a stream whose uri equals this
     * value gets no network lookup and shows empty stream info. It is saved and restored under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Receives the result of a stream lookup and shows it. All field writes and dialog calls are
     * posted to `handler`, which was created with the activity on its main thread, so this may be
     * called from another thread.
     */
    void fetchTrackInfo(AudioItem item, StreamInfo streamInfo) {
        // Cleared before posting, so a later cancel of the progress dialog finds no task and does
        // not cancel anything.
        pendingTask = null;
        pendingItem = null;

        final AudioItem fItem = item;
        final StreamInfo fStreamInfo = streamInfo;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // dismiss the progress dialog
                    removeDialog(GET_TRACK_INFO_DIALOG);

                    // StreamInfo.empty() is compared by reference; onPrepareDialog passes exactly
                    // that value when it skips the lookup, and then only the item title and
                    // description are shown.
                    if (fStreamInfo != null && fStreamInfo != StreamInfo.empty()) {
                        // set dialog fields from stream info
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title goes below the item title after a blank line:
                        // title "Show" and song "Tune" give "Show", an empty line, then "Tune".
                        if (fStreamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = fItem.title + lineSeparator + lineSeparator + fStreamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = fItem.title;
                        }

                        // Five lines joined by the line separator with none after the last: online
                        // or offline (online when streamStatus is not 0), current and unique
                        // listeners, peak listeners, max listeners and bitrate.
                        trackInfoShoutcast =
                            (fStreamInfo.streamStatus != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + lineSeparator +
                            getString(R.string.metadata_current_listeners, fStreamInfo.currentListeners, fStreamInfo.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, fStreamInfo.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, fStreamInfo.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, fStreamInfo.bitrate);
                    } else {
                        // no stream info available for this track
                        trackInfoTitle = fItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those rows; the
                    // description comes from the list item and the view opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = fItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses the dialog if it was already created; onPrepareDialog
                    // fills it from the fields just set every time it is shown.
                    showDialog(TRACK_INFO_DIALOG);

                    differsFromLastBadUrl(fItem.uri);
                }
            });
        }
    }

    /**
     * Called by the track-info helpers before they show the info: the lookup is over.
     */
    void stopTrackInfoTask() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Called by the track-info helpers once the info is filled in: it opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml. A null uri gives false, and a
     * null lastBadHtml lets every non-null uri through.
     */
    private boolean differsFromLastBadUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Resolved once in onCreate and used by both share paths to name the app when no track text is
     * available.
     */
    int appNameResId = -1;

    /**
     * Each tick shows currentTimeView when titleBlinkVisible is true and hides it when false, then
     * flips the flag, so ticks alternate. Starting from false, the first tick hides the time.
     * hideTitleBlink stops the ticks and forces the time visible.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Ticks do nothing until setCurrentTimeText has looked up the time view.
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

    /**
     * onCreate calls methods on the recycler view with no null check, so this layout must contain
     * it; the music controls come from a stub inside it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio481658_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Used to restore the list scroll from the "listIndex" preference and to read the first fully
     * visible row when saving it.
     */
    protected LinearLayoutManager layoutManager;

    private Toast toast = null;
    /**
     * True when the track arrays describe a list that the playlist manager must load or expand. It
     * selects the broadcast-driven path over the static build, enables the refresh menu item and
     * is saved across recreation.
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Set when the instance is retained for a configuration change and reset in onPause.
     */
    private boolean changingConfiguration;
    /**
     * When true and no specific track was requested, the first point at which both list and
     * service are ready plays track 0. onCreate starts it as false.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent, -1 for none. It is consumed, and reset to -1, by
     * refreshPlaylistView or onServiceConnected, whichever first has both a list and a bound
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * Keeps the refresh item in the options menu; true for expandable lists and saved across
     * recreation.
     */
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the menu existed; onCreateOptionsMenu starts
     * it once refreshMenuItem is found, and it is also saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * The list shown by the adapter. It can be replaced by the service's list object when both are
     * the same list, or by the playlist manager's result.
     */
    private Playlist playlist;

    /**
     * Sets up views, restores state, then obtains the list: an expandable list is requested from
     * the playlist manager (unless it is already busy) and arrives later by broadcast; a static
     * list is built and shown here. The service is not bound yet, so autoplay waits for
     * onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the LocalBroadcastManager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio481658_activity_title);

        // inflate music controls view stub
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // With NO_ID the inflated controls keep the id from their own layout instead of taking one
        // from the stub; onToolbarSwatchReady looks them up by R.id.music_controls.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseVisibility toggles them
        // often; the other buttons only need their click listener. Missing buttons are skipped.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // Find the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the list, so the recycler view can skip relayout of itself
        // when the adapter changes.
        recyclerView.setHasFixedSize(true);
        // Use a LinearLayoutManager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name resource id as not yet looked up; it is resolved once per instance.
        if (appNameResId == -1) {
            appNameResId = AppIdentity.getAppNameResId(this);
        }

        // activity parameters
        boolean changingConfig;
        // changingConfig starts from ShowingTrackInfo and also becomes true when a lookup was
        // pending; together with showingTrackInfo it decides the max age given to loadPlaylist
        // below.
        if (savedInstanceState != null) {
            changingConfig = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = changingConfig;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) { changingConfig = true; }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back into the title view and into statusText, so
            // refreshPlayerControls later sees a known title.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
        } else {
            changingConfig = false;
        }
        Intent intent = getIntent();
        // The intent extras are read only on a fresh start; on recreation the saved AutoPlayTrack
        // wins.
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested. A recreated screen keeps the one not yet played
            // instead.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is sent; its result
        // arrives as a broadcast once onStart has registered the receiver.
        if (!Audio481658_PlaylistManager.isLoadingOrExpanding(this)) {
            // check if playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio481658_track_types, R.array.Audio481658_track_files);

            if (playlistExpandable) {
                // load dynamic playlist from saved file
                refreshNeeded = true;
                // Max age 0 when the screen is recreated with track info open or pending, one day
                // otherwise.
                loadPlaylist((changingConfig || showingTrackInfo) ? 0L : ONE_DAY_MILLIS);
            } else {
                // build playlist from static track arrays
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                // Same folder as in expandPlaylist; both ways of building the list carry it.
                playlistBuilder.folder = "Audio481658/playlist_912670_653135_481658";
                // The four parallel resource arrays give each track's file, title, description and
                // type; addTracks returns the builder, which is reassigned.
                playlistBuilder = playlistBuilder
                    .addTracks(this,
                        R.array.Audio481658_track_files,
                        R.array.Audio481658_track_titles,
                        R.array.Audio481658_track_descriptions,
                        R.array.Audio481658_track_types);

                playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Modes come from the saved preferences; the id is the class name, which also tags
                // download-and-play intents as PLAYLIST_ID.
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();

                // Installs the adapter now; the autoplay part of refreshPlaylistView does nothing
                // until the service is bound.
                refreshPlaylistView();
            }
        } else {
            // A restored instance keeps the saved playlistExpandable and refreshNeeded; only a
            // fresh start recomputes them here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio481658_track_types, R.array.Audio481658_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio481658_PlaylistManager.isExpanding(this)) {
                // The menu does not exist yet, so this only sets startProgressWhenReady for
                // onCreateOptionsMenu.
                startRefreshAnimation();
            }
        }

        // use STREAM_MUSIC as default audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current display rotation is stored in oldRotation.
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            oldRotation = display.getRotation();
        }

        // initialize toolbar colors from the theme
        applyToolbarColors(-1);
    }

    /**
     * On connect the cache service switches to the shared cache file, merges this screen's file
     * into it, and only then starts CacheSyncTask, so the sync sees the merged entries. The task
     * is cancelled in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            final ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService)serviceBinder.reference.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");

            // merge loaded cache into default cache
            audioCacheService.loadAndMerge("Audio481658_cache.dat");
            // The cache entries are brought in line with the playlist and the player.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio481658.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection is lost while bound; the flag lets the next onStart bind
            // again.
            cacheServiceBound = false;
            cacheCallback = null;
        }
    };

    /**
     * Set from the binder on connect. Many cache actions fall back to explicit service intents
     * when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return value in onStart and true on connect; onStop unbinds only
     * while it is true.
     */
    boolean cacheServiceBound;
    private AudioTask cacheCallback;
    /**
     * Ringtone type (1, 2 or 3) and row index kept while a permission prompt or settings screen is
     * open; -1 means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private int oldRotation = -1;

    /**
     * Reconciles the cache entries of this list with the files on disk and with the player's state
     * on a background thread. doInBackground returns a Boolean that is true when any entry
     * changed; onPostExecute then redraws the rows. `activity` must be set before execute.
     */
    final class CacheSyncTask
        extends AsyncTask {

        Audio481658 activity;

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            // A cancelled task skips the redraw; onStop cancels it before the views go away.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    // update playlist status icons
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(final Object[] items) {
            // With no list or no bound cache service the task changes nothing and returns false.
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.audioCacheService != null) {

                // When file checks are off every existence test counts as missing: downloaded
                // flags are cleared and DOWNLOADED states become NONE.
                final boolean checkFiles = CacheSettings.isCacheEnabled();
                final boolean syncQueue = CacheSettings.isAutoDownloadEnabled();

                // With a bound player the loop also corrects queued, playing and paused states;
                // without one only the download flags and states are repaired.
                if (activity.audioService != null) {
                    // check if player is actually playing playlist
                    boolean playerListing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playerItem = playerListing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayerItem = item.isSameTrack(playerItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                // cache entry exists
                                final CacheItem ci = activity.audioCacheService.getItem(uri);
                                // A flagged entry whose file is gone is unflagged. An unflagged
                                // entry in state DOWNLOADED is flagged when its file exists and
                                // reset to NONE when it does not; both cases count as a change.
                                if (ci.downloaded) {
                                    // unmark pinned items if they're not available
                                    if (!(checkFiles && activity.cacheFileExists(ci.path))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // repair download status if file is not available
                                    if (checkFiles && activity.cacheFileExists(ci.path)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = ci.state;
                                // Queued entries are resubmitted only when auto download is on and
                                // the track is downloadable and not a live stream; this does not
                                // mark a change.
                                if (syncQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playerListing || !isPlayerItem)) {
                                    // update incorrect playing status
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // For the player's own track: playing gives STREAMING or PLAYING,
                            // paused gives PAUSED, and any other state skips the row without
                            // marking a change.
                            if (playerListing && isPlayerItem) {
                                if (activity.audioService.isPlaying()) {
                                    // cache status should be 'playing' or 'streaming'
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    // cache status should be 'paused'
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Same file repair as above; rows that need no repair continue before
                    // `changed` is set.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                // cache entry exists
                                final CacheItem ci = activity.audioCacheService.getItem(uri);
                                if (ci.downloaded) {
                                    // unmark pinned items if they're not available
                                    if (checkFiles && activity.cacheFileExists(ci.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    // repair download status if file is not available
                                    if (checkFiles && activity.cacheFileExists(ci.path)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boxed result is unboxed by onPostExecute.
            return new Boolean(changed);
        }
    }

    protected RecyclerView recyclerView;
    /**
     * Cached title view. onStop and playTrack clear it, which also makes refreshPlayerControls
     * reload the title from the service.
     */
    private TextView trackTitleView;
    /**
     * Looked up again by refreshPlayerControls and resetSeekBar after onStop clears it; every user
     * checks it for null.
     */
    private SeekBar seekBar;
    private boolean titleBlinkVisible = false;

    /**
     * Binds the player with a START intent and the cache service, then registers the four
     * receivers. Each receiver is created only when its field is null, and onStop unregisters and
     * nulls it, so each start registers one instance.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // PLAYER_TYPE 0 is sent with the bind intent.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.caltavik.kalimosodo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.caltavik.kalimosodo.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // A failed bind leaves the flag false, so onStop will not unbind a connection that was
            // never made.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.caltavik.kalimosodo.broadcast.STATE_CHANGED");
            filter.addAction("com.caltavik.kalimosodo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.caltavik.kalimosodo.broadcast.POSITION_CHANGED");
            filter.addAction("com.caltavik.kalimosodo.broadcast.TRACK_CHANGED");
            filter.addAction("com.caltavik.kalimosodo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            // Registers the AudioServiceReceiver and its intent filters
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.caltavik.kalimosodo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.caltavik.kalimosodo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            // Registers the SetRingtoneReceiver and its intent filters
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.caltavik.kalimosodo.Audio481658.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.caltavik.kalimosodo.Audio481658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.caltavik.kalimosodo.Audio481658.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.caltavik.kalimosodo.Audio481658.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.caltavik.kalimosodo.Audio481658.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            // Registers the PlaylistManagerReceiver and its intent filters
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.caltavik.kalimosodo.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Before the service connects this shows the idle state: no track, times at 0:00, play
        // button.
        refreshPlayerControls();
    }

    /**
     * On return from stopped, an expandable list is expanded again when the manager reports
     * EXPANDED, or reloaded with a one-day max age when it reports SAVED; any other status, and
     * any static list, is left alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio481658_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLIS);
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
     * Saves the list scroll, player state and current index into the activity preferences on every
     * pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        changingConfiguration = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the list first, then tears down in reverse of onStart. Cancelling the sync task means
     * onPostExecute will not run against views that are about to go.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio481658_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager reports it is saving or expanding.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A pending bind counts too, because bindService was already called with this connection.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // clear cached widget pointers
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so the animation does not resume on its own at the
        // next menu creation.
        stopRefreshAnimation();
    }

    /**
     * Cancels a running track info lookup and drops the service reference before the activity
     * goes.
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
        changingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every field that onCreate reads back. The scroll position is read from the live
     * dialog only while it is showing; otherwise the last stored value is written by whatever
     * earlier call saved it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save activity state
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Publishes a builder-made list with folder, modes and id through the manager's static setter,
     * then starts the EXPAND action. Track arrays travel as resource ids, and the manager saves
     * the result and replies with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.caltavik.kalimosodo.Audio481658.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio481658_PlaylistManager.class);

        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.folder = "Audio481658/playlist_912670_653135_481658";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio481658_PlaylistManager.setPlaylist(playlistBuilder.build());

        intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio481658_track_files);
        intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio481658_track_titles);
        intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio481658_track_descriptions);
        intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio481658_track_types);
        intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Installs or swaps the adapter's list, restores the scroll, then handles autoplay.
     * `isStopped() || isPaused() && !listMatches` reads as stopped, or paused on another list:
     * with autoPlayTrack 3 and a stopped service track 3 plays; paused on this same list it does
     * not play, but the request is still consumed.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // specify an adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio481658));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // scroll list to last saved position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int lastTrackIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastTrackIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean listMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !listMatches) {
                    // play requested track
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a requested track and without a pending first-track request there is
                // nothing to consume.
                if (!autoPlayPending) {
                    return;
                }
                boolean listMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !listMatches) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // item click handler from PlaylistAdapter
    @Override
    public final void onItemClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the list to the position, then hands the whole list to the service and sends its play
     * action with TRACK_INDEX. The recycler view is dereferenced without a check. Without a bound
     * service only the index moves.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            Intent intent;
            audioService.setPlaylist(playlist);
            // Every new play resets the service error count and turns off cached playback.
            audioService.errorCount = 0;
            audioService.setPlayCached(false);
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.caltavik.kalimosodo.extra.TRACK_INDEX", position);
            startService(intent);

            // mark title controls for reloading
            trackTitleView = null;

            // When not bound the same play intent is used to bind again; otherwise the controls
            // are refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerControls();
            }
        }
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE under a fixed file name, apart from the activity
     * preferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.caltavik.kalimosodo.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service, the list and the icon, then saves it with commit,
     * which writes synchronously. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // show toaster message if necessary
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * Applies the mode to both the activity list and the service list. When shuffling, the service
     * list is shuffled separately only if hasSameOrder reports it is not the list just shuffled
     * above.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Only switching to SHUFFLE reorders; SEQUENTIAL just sets the mode.
                playlist.shuffle();
            }
        }
        Playlist list = (audioService != null)
            ? audioService.getPlaylist()
            : null;
        if (list != null) {
            list.shuffleMode = shuffleMode;
            // With no activity list the service list is shuffled without the order check.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                && ((playlist != null) ? !list.hasSameOrder(playlist) : true)) {
                list.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // show toaster message if necessary
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * The saved name goes through valueOf, which throws IllegalArgumentException for an unknown
     * name, so the fallback chain below runs only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                // use current list's repeat mode
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                // use audio service's repeat mode
                repeatMode = audioService.getRepeatMode();
            } else {
                // use default repeat mode
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same rule as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                // use current list order
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                // use audio service's list order
                shuffleMode = audioService.getShuffleMode();
            } else {
                // use default shuffle mode
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible (NO_POSITION is -1),
     * plus the list's player state and current index when a list exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int completelyVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (completelyVisibleIndex == RecyclerView.NO_POSITION) completelyVisibleIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", completelyVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share item is always shown as an action with its icon while shareMenuVisible is set. The
     * refresh item is kept only while refreshNeeded; finding it here also starts an animation that
     * was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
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

        if (refreshNeeded) {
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

    /**
     * Checks the submenu entries that match the saved modes every time the menu opens: ONE_TRACK
     * marks repeat_mode_single, ALL_TRACKS marks repeat_mode_all, and OFF or any other value marks
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                menuItem = submenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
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
                        // use default ID
                        break;
                }

                menuItem = submenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true. The shuffle entries leave handled false, so they also reach
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // respond to menu item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast.
                String noPlayback = getString(R.string.no_current_track);
                Toast.makeText(this, noPlayback, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll and player state are saved before the expansion replaces the list.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Three sources, in order: the service's now playing text plus the item's uri when
                // it should be shared; else the list's current item through buildShareText; else
                // the app name. A now playing text equal to no_track is not used.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {

                    final String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 &&
                        !titleText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, titleText);
                    }

                    // add URL if current track is remote
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (shareText.length() > 0) {
                            shareText  = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // build share text of current track from list only
                    shareText = buildShareText(playlist.getCurrentItem());
                }

                // add default share text
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppIdentity.getAppName(this, appNameResId));
                }

                // launch share activity
                final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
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
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    // handle received broadcasts
    public class AudioServiceReceiver
        extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the service plays this screen's list. STATE_CHANGED
         * updates the buttons, blink and seek bar, then redraws the rows; the state name goes
         * through valueOf, which throws for a null or unknown name.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // ignore broadcasts if the service is not playing this playlist
            if (!isPlayingPlaylist()) return;

            if ("com.caltavik.kalimosodo.broadcast.STATE_CHANGED".equals(action)) {

                final String state = intent.getStringExtra("com.caltavik.kalimosodo.extra.STATE");
                intent.getIntExtra("com.caltavik.kalimosodo.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        hideTitleBlink();
                        // seekBar is null between onStop and the next refreshPlayerControls.
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Stopping blanks the title unless it already reads no_track: "Song" becomes
                    // "".
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseVisibility(false);
                        hideTitleBlink();
                        // reset now playing text if necessary
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Re-reads duration, position and title from the service and restarts the
                        // progress poll.
                        refreshPlayerControls();
                        updatePlayPauseVisibility(true);
                        hideTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // update status-dependent list item controls
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.caltavik.kalimosodo.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same value is used for the seek bar and the time text, so its units
                    // match the seek bar's max, which is the service's duration.
                    final int position = intent.getIntExtra("com.caltavik.kalimosodo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.caltavik.kalimosodo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.caltavik.kalimosodo.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped and the title is not
                // already no_track, the text is blanked, matching the Stopped state handling.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null &&
                    !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.caltavik.kalimosodo.broadcast.TRACK_CHANGED".equals(action)
                && "com.caltavik.kalimosodo.broadcast.ERROR".equals(action)) {
                // update error status
                final String message = intent.getStringExtra("com.caltavik.kalimosodo.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Mirrors the last text given to setTrackTitle, even when no view was found; it is saved
     * across recreation and compared with no_track to decide whether to reset or reload the title.
     */
    private String statusText;

    /**
     * Registered only for STATUS_CHANGE from the cache service.
     */
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A track's download state changed: the rows show it.
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Created when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Registered for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.caltavik.kalimosodo.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.caltavik.kalimosodo.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED install the manager's list with the saved modes, restart a lookup that
     * waited for the list, pass the list to the service and redraw; LOADED also resaves and
     * refreshes the controls. NOT_LOADED falls back to expansion; ERROR stops the animation only
     * for expansion errors.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.caltavik.kalimosodo.Audio481658.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // pass the new list to the service only if it isn't playing another list
                boolean notifyService = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The saved modes replace whatever modes the loaded list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist list = Audio481658_PlaylistManager.getPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // A track info lookup waiting for the playlist (onPrepareDialog) starts now.
                    if (pendingTask != null && pendingTask.getStatus() == AsyncTask.Status.PENDING) {
                        removeDialog(GET_TRACK_INFO_DIALOG);
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                    // syncServicePlaylist hands the list to a bound service itself, after carrying
                    // over the service's position and state.
                    syncServicePlaylist(playlist);

                    // reload recycler view with playlist
                    refreshPlaylistView();

                    // update shuffle and repeat status icons
                    updateModeIcons();

                    // resave the playlist
                    savePlaylist();

                    // notifyService was computed against the list shown before the replacement.
                    if (notifyService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    // refresh playback button states
                    refreshPlayerControls();

                    // A paused service on this list resumes the blinking time after the reload.
                    if (audioService != null && isPlayingPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.caltavik.kalimosodo.Audio481658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that did not succeed falls back to building the list from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.caltavik.kalimosodo.Audio481658.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // pass the new list to the service only if it isn't playing another list
                boolean notifyService = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist list = Audio481658_PlaylistManager.getPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // A track info lookup waiting for the playlist (onPrepareDialog) starts now.
                    if (pendingTask != null && pendingTask.getStatus() == AsyncTask.Status.PENDING) {
                        removeDialog(GET_TRACK_INFO_DIALOG);
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                    syncServicePlaylist(playlist);

                    // reload recycler view with playlist
                    refreshPlaylistView();

                    // update shuffle and repeat status icons
                    updateModeIcons();

                    if (notifyService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // Runs even when the manager had no list, so the animation always ends on this
                // broadcast.
                stopRefreshAnimation();
            } else if (!"com.caltavik.kalimosodo.Audio481658.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.caltavik.kalimosodo.Audio481658.PlaylistManager.broadcast.ERROR".equals(action)) {
                // update error status
                final String status = intent.getStringExtra("com.caltavik.kalimosodo.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status name goes through valueOf, which throws for an unknown name;
                    // saving and loading errors end handling silently.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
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

    // keeps the service's position when it gets the newly loaded list
    private void syncServicePlaylist(Playlist newList) {
        // Call sites assign playlist = newList first, so equals compares the service list
        // with the list being installed. When they differ but still match, the service's position
        // is carried over to the new list before it is handed on.
        if (audioService != null && newList != null) {
            // The position search: when the service list's own current index still points at the
            // service's current item, that index is reused on newList as it stands; otherwise
            // newList is searched for the current item, first as an item and then by uri. Example:
            // service index -1 and its current track at position 5 of newList gives 5.
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            if (index == -1) {
                                index = newList.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index, including -1, leaves newList's own index untouched.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied whenever the service had a list, even one
                // equal to the new list.
                newList.playerState = audioService.getState();
            }
            // Also reached when the service had no list at all; errorCount is reset to 0 with
            // every list hand-over, as elsewhere in this class.
            audioService.setPlaylist(newList);
            audioService.errorCount = 0;
        }
    }

    /**
     * Both icons follow the saved preferences, not the list's own modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Every entry uses the row position as its item id and the group id as the action: 6 track
     * info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. A position outside the list
     * adds nothing; a null item still gets the other entries under a generic header.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                int group = 6;
                menu.add(group, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices whose telephony manager reports a phone type.
            if (ringtoneMenuEnabled && isPhoneDevice()) {
                int group = 1;
                menu.add(group, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                int group = 2;
                menu.add(group, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                int group = 3;
                menu.add(group, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                int group = 4;
                menu.add(group, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Each context action can be switched off by its flag; all are set true here, and
     * shareMenuVisible also controls the share item in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * The item id is the row position from onCreateItemContextMenu and the group id picks the
     * action; groups 11 to 19 handle download, playback and cache actions on that row. An id of -1
     * and unknown groups go to super; every handled group returns true even when its checks fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(item.getItemId());
                    if (selected != null) {
                        selected.type.isLiveStream();
                        // fetch track metadata
                        pendingItem = selected;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                break;
            case 1:
                if (ringtoneMenuEnabled) {
                    // With write-settings already granted the storage permission flow starts at
                    // once; otherwise the system settings screen is opened first and
                    // onActivityResult resumes the request.
                    if (canWriteSettings()) {
                        requestPermissionAndSet(1, item.getItemId());
                    } else {
                        requestWriteSettingsAndSet(1, item.getItemId());
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionAndSet(2, item.getItemId());
                    } else {
                        requestWriteSettingsAndSet(2, item.getItemId());
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionAndSet(3, item.getItemId());
                    } else {
                        requestWriteSettingsAndSet(3, item.getItemId());
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(item.getItemId());
                        if (track != null) {
                            // build share text of selected track from list only
                            String shareText = buildShareText(track);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppIdentity.getAppName(this, appNameResId));
                            }

                            sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Download, then play when done: a PLAY intent for the player carries index, player
            // type 0, playlist id, manager prefix, title and a PendingIntent that reloads the
            // saved list. It is wrapped in another PendingIntent that the cache service fires,
            // given directly when bound or inside a DOWNLOAD intent otherwise. Each PendingIntent
            // gets its own request code from RequestCodes.next().
            case 11:
                if (playlist != null) {
                    final int position = item.getItemId();
                    final AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        final int reqNum = RequestCodes.next();
                        final Playlist pl = playlist;
                        final String audioTitle = track.title;
                        final Intent intent = new Intent("com.caltavik.kalimosodo.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.caltavik.kalimosodo.extra.TRACK_INDEX", position);
                        intent.putExtra("com.caltavik.kalimosodo.extra.PLAYER_TYPE", 0);

                        if (pl != null) {
                            intent.putExtra("com.caltavik.kalimosodo.extra.PLAYLIST_ID", pl.id);
                        }
                        intent.putExtra("com.caltavik.kalimosodo.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio481658_PlaylistManager.getActionPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            intent.putExtra("com.caltavik.kalimosodo.extra.TITLE", audioTitle);
                        }
                        Intent loadIntent = Audio481658_PlaylistManager.createLoadIntent(this, SAVED_PLAYLIST_FILENAME);
                        intent.putExtra("com.caltavik.kalimosodo.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlay = PendingIntent.getService(this, reqNum, intent, 0);
                        // A null PendingIntent shows an error toast instead of starting the
                        // download.
                        if (autoPlay != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(track.uri, false, true, autoPlay);
                            } else {
                                final Intent fallbackIntent = new Intent("com.caltavik.kalimosodo.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                fallbackIntent.putExtra("com.caltavik.kalimosodo.extra.FROM_URI", track.uri);
                                fallbackIntent.putExtra("com.caltavik.kalimosodo.extra.AUTOPLAY", true);
                                fallbackIntent.putExtra("com.caltavik.kalimosodo.extra.AUTOPLAY_INTENT", autoPlay);
                                startService(fallbackIntent);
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
            // Queues a download with no autoplay; live streams and tracks that are not
            // downloadable are skipped.
            case 12:
                if (playlist != null) {
                    final int position = item.getItemId();
                    final AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(track.uri);
                        } else {
                            final Intent intent = new Intent("com.caltavik.kalimosodo.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.caltavik.kalimosodo.extra.FROM_URI", track.uri);
                            intent.putExtra("com.caltavik.kalimosodo.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    final int position = item.getItemId();
                    final AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the selected row through playTrack.
            case 14:
                playTrack(item.getItemId());
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(item.getItemId());
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service plays this list and the row is its current
            // track.
            case 16:
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId())) {
                    audioService.errorCount = 0;
                    audioService.setPlayCached(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId())) {
                    audioService.errorCount = 0;
                    audioService.setPlayCached(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                // restart the selected track from the beginning
                if (audioService != null && playlist != null) {
                    // Set when a cached position was reset, so the rows are redrawn afterwards.
                    // For another row, or another list, only the cached position is reset, and
                    // only with a bound cache service.
                    boolean pendingDownload = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId())) {
                        audioService.errorCount = 0;
                        audioService.setPlayCached(false);
                        audioService.seekTo(0);

                        // update cached playback position
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(item.getItemId()), 0);
                        }
                        pendingDownload = true;
                    } else if (audioCacheService != null) {
                        // update cached playback position
                        audioCacheService.setItemProgress(playlist.getUri(item.getItemId()), 0);
                        pendingDownload = true;
                    }
                    if (pendingDownload) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            // update cached item's progress indicator
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // it is not bound.
            case 19:
                if (playlist != null) {
                    final int position = item.getItemId();
                    final AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(track.uri);
                        } else {
                            final Intent intent = new Intent("com.caltavik.kalimosodo.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.caltavik.kalimosodo.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets the chosen track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE
     * is held. requestCode (1, 2 or 3) and itemId stay in pendingPermissionType and
     * pendingTrackIndex until the result arrives, and every exit path resets both to -1.
     */
    private void requestPermissionAndSet(int requestCode, int itemId) {
        // save request parameters for rationale dialog
        pendingPermissionType = requestCode;
        pendingTrackIndex = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial the rationale dialog comes first, and its OK button asks
            // again using pendingPermissionType, which equals requestCode here, as the request
            // code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain permission to user before requesting it again
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio481658.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // reset pending request parameters
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // reset pending request parameters
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // launches the permission dialog
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // The permission is already held, so it acts at once; pendingTrackIndex equals
            // itemId here.
            switch (requestCode) {
                case 1:
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // reset pending request parameters
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener that tells them apart by `which`; the cancel listener
     * covers back and outside touches, so every way out reaches a handler.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Request codes 1 to 3 map to ringtone, notification and alarm; an empty result (a cancelled
     * request) or a denial sets nothing. The pending pair is reset after every result, including
     * codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // reset pending request parameters
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request, then explains why the system settings screen is needed. The screen is
     * opened for this package with WRITE_SETTINGS_REQUEST_CODE, and onActivityResult rechecks the
     * grant and re-enters requestPermissionAndSet, which may still ask for storage.
     */
    private void requestWriteSettingsAndSet(int requestCode, int itemId) {
        // save request parameters for rationale dialog
        pendingPermissionType = requestCode;
        pendingTrackIndex = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // launch the permission activity
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // ACTION_MANAGE_WRITE_SETTINGS takes a "package:" uri naming the app
                            // whose setting is shown.
                            intent.setData(Uri.parse("package:com.caltavik.kalimosodo"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // reset pending request parameters
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // reset pending request parameters
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so it counts as held.
     */
    final private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * A missing telephony manager counts as a phone; only PHONE_TYPE_NONE, as on devices without a
     * radio, returns false.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = ((TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE));
        return (telephonyManager == null ||
            (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Checks in order that external storage is mounted, a list exists, the index is valid, the
     * track is not a live stream and, for a ringtone, that the device is a phone; each failure
     * shows its own toast. Otherwise SetRingtoneService receives the item, the list folder and the
     * type.
     */
    private void setRingtoneOfType(int itemId, int type) {

        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem selected = (playlist.isValidIndex(itemId)) ? playlist.getItem(itemId) : null;
                if (selected != null) {
                    if (selected.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.caltavik.kalimosodo.SetRingtoneService.AUDIO_ITEM", selected);
                        intent.putExtra("com.caltavik.kalimosodo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.caltavik.kalimosodo.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the type inside the failure toasts; only the three RingtoneManager types used by the
     * callers are accepted, anything else throws.
     */
    private String getRingtoneTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds "title (artist, album, year)", skipping empty parts, and adds the uri for remote
     * items; the result is then wrapped in listening_to. Title "Song", artist "A" and album "B"
     * give "Song (A, B)". With no title, the uri is used alone and not appended again. A null item,
     * or one with neither title nor uri, yields "".
     */
    private String buildShareText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Separators go only between present parts: album "B" and year "1999" with no
                // artist give "Song (B, 1999)", and only a year gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    shareText = title + " (";
                    if (hasArtist) {
                        shareText = shareText + artist;
                        if (hasAlbum) {
                            shareText = shareText + ", " + album;
                            if (hasYear) {
                                shareText = shareText + ", " + year;
                            }
                        } else if (hasYear) {
                            shareText = shareText + ", " + year;
                        }
                    } else if (hasAlbum) {
                        shareText = shareText + album;
                        if (hasYear) {
                            shareText = shareText + ", " + year;
                        }
                    } else {
                        shareText = shareText + year;
                    }
                    shareText = shareText + ")";
                } else {
                    shareText = title;
                }
                if (item.shouldShareUri()) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + item.uri;
                }
            } else {
                // fall back to the file uri
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = item.uri;
                }
            }
        }

        // add share text preamble
        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : shareText;
    }

    /**
     * False while unbound or without a list; receivers, buttons and controls use it to tell
     * whether the service is playing this screen's list.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Play hands this list to the service and plays its current index, or 0 without a list. Prev
     * and next go through the service when it plays this list; otherwise they only move the list's
     * own index and redraw the rows. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.caltavik.kalimosodo.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.caltavik.kalimosodo.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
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
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        // update status-dependent list item controls
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        // update status-dependent list item controls
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not the
                // list's.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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
     * Expands the refresh item's action view as the progress indicator. Before the menu exists the
     * request is kept in startProgressWhenReady and started by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        // start the refresh progress icon
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the indicator if shown and clears any deferred request.
     */
    private void stopRefreshAnimation() {
        // remove the refresh progress icon
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar on every call and does nothing without one. When the service is
     * missing or plays another list the controls show the idle state and the rows redraw.
     * Otherwise the bar takes the service's duration and position (-1 shows 0:00), the title is
     * reloaded only when unknown or no_track, and the poll starts while playing.
     */
    private void refreshPlayerControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || (!isPlayingPlaylist())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideTitleBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // update status-dependent list item controls
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);

            // get service playback status if it's running
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                // initialize seek bar
                final int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                final int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is replaced on every call. Dragging seeks only while the service plays
            // this list, but the time text follows the thumb in any case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * maxAge is in milliseconds; the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent("com.caltavik.kalimosodo.Audio481658.PlaylistManager.action.LOAD", null, this,
            Audio481658_PlaylistManager.class);
        intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The manager takes the list through its static setter before the SAVE action runs, so the
     * current `playlist` must be assigned before this call.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.caltavik.kalimosodo.Audio481658.PlaylistManager.action.SAVE", null, this,
            Audio481658_PlaylistManager.class);
        intent.putExtra("com.caltavik.kalimosodo.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        Audio481658_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Pause is shown only when asked for and the service plays this list; in every other case play
     * is shown, so exactly one of the two found buttons is visible.
     */
    private void updatePlayPauseVisibility(boolean showPause) {
        boolean isPlaying = showPause && isPlayingPlaylist();

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only recolors with primaryColor and keeps the current drawable; SEQUENTIAL and any
     * other value reset the drawable and use secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one drawable; ONE_TRACK and ALL_TRACKS use primaryColor, OFF
     * and anything else secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is created on first use and reused with new text on each call; empty or null text
     * shows nothing.
     */
    private void showMessage(String text) {
        if (text == null || text.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private TextView totalTimeView;

    /**
     * The view is looked up on first use and cached; a missing view makes this a no-op.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private TextView currentTimeView;

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated first, so the text is remembered and saved even when the title view is
     * missing.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Does nothing until the time view has been looked up; otherwise stops the ticks and leaves
     * the time visible.
     */
    private void hideTitleBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Returns the bar and time text to the start of the track.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * False while the cache service is unbound or the name is empty; otherwise the service maps
     * the name to a path that is tested on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Created with the activity on its main thread; track info work is posted to it.
     */
    private final Handler handler = new Handler();

    /**
     * Re-posts itself every 1000 ms on the seek bar while the service reports playing, so it stops
     * by itself when playback stops or when onStop clears seekBar. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                final int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Starting values, replaced by applyToolbarColors from onCreate and again from
     * onToolbarSwatchReady.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * A value of -1 means that part has no swatch: the controls keep their background, and the
     * toolbar colors come from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int colorControls, int colorToolbar) {
        if (colorControls != -1) {
            this.controlsColor = colorControls;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsColor);
            }
        }

        applyToolbarColors(colorToolbar);
    }

    private int controlsColor;

    // -1 takes the control color from the toolbar theme
    private void applyToolbarColors(int colorToolbar) {
        // The primary color comes from the given toolbar color or the toolbar theme's text color.
        // The secondary color equals it unless the theme has a toolbar style, which then derives
        // it from the primary. Buttons and times take the primary, the two mode indicators the
        // secondary.
        if (colorToolbar == -1) {
            int toolbarStyle = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                primaryColor = ThemeUtils.getToolbarTextColor(ThemeUtils.wrapTheme(this, toolbarStyle));
            }
        } else {
            primaryColor = colorToolbar;
        }
        secondaryColor = primaryColor;
        int toolbarStyle = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            secondaryColor = ThemeUtils.getToolbarSecondaryColor(ThemeUtils.wrapTheme(this, toolbarStyle), primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    /**
     * Read from the podcast preferences in onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    // async callbacks to service
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Refreshes the controls, resumes the blink for a paused service on this list, then
        // reconciles lists: a non-empty service list that is the same list replaces `playlist` as
        // the one shared object; an empty or missing one receives this list; a different non-empty
        // list is left playing. A pending autoplay runs last, since it needs both.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            final ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.reference.get();
            serviceBound = true;

            refreshPlayerControls();

            if (audioService != null &&
                isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // check if service is using different playlist
            if (playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // lists match: just use service's list
                        playlist = serviceList;

                        audioService.errorCount = 0;
                        audioService.setPlayCached(false);

                        // update the list view
                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setPlayCached(false);
                }

                // The requested track wins over the first-track request, and both are cleared.
                if (autoPlayTrack >= 0) {
                    // start supplied track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // start first track
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // update shuffle and repeat status icons
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Built once per id until removeDialog. The info dialog keeps trackInfoView for
     * onPrepareDialog and for scroll saving; closing it either way clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
            case GET_TRACK_INFO_DIALOG:
                final ProgressDialog trackInfoDialog = new ProgressDialog(this);
                dialog = trackInfoDialog;
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the lookup, clears the pending item and
                        // removes the dialog, so a later show builds a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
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
     * Runs on every showDialog. For the info dialog each heading, line and text row is shown only
     * when its field is non-empty, and an empty title shows track_has_no_title. The saved scroll
     * is applied after layout by a posted scroll, and only when a description is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // update track info dialog fields
            if (!showingTrackInfo || trackInfoView == null) return;
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                    titleText.setText(getString(R.string.track_has_no_title));
                } else {
                    titleText.setText(trackInfoTitle);
                }
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistText != null) artistText.setVisibility(View.GONE);
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (albumText != null) albumText.setVisibility(View.GONE);
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (yearText != null) yearText.setVisibility(View.GONE);
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null) descriptionText.setVisibility(View.GONE);
            }
        } else if (id == GET_TRACK_INFO_DIALOG) {
            // Starts the metadata task for pendingItem; stream info arrives in fetchTrackInfo, file
            // details in TrackInfoLoadedCallback.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams with a usable uri get a stream metadata task whose result
                    // reaches fetchTrackInfo; a uri equal to lastBadHtml, or null, shows the empty
                    // stream info at once.
                    if (differsFromLastBadUrl(item.uri)) {
                        // request stream metadata
                        pendingItem = item;
                        TrackDataListener callback = new TrackDataListener(this, item);
                        AudioLoadListener streamTask = new AudioLoadListener(callback);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    fetchTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoLoadedCallback callback = new TrackInfoLoadedCallback(this, item);
                // Assets open through the list folder: folder
                // "Audio481658/playlist_912670_653135_481658" and uri "a.mp3" open
                // "Audio481658/playlist_912670_653135_481658/a.mp3"; an empty or null folder opens
                // the uri alone.
                if (item.isAsset()) {
                    // read metadata of a bundled asset
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    pendingTask = assetTask;
                    // A dialog restored on recreation may come before the playlist: the task then
                    // waits, unstarted, for the playlist's broadcast.
                    if (playlist == null) {
                        return;
                    }
                    try {
                        String fileUri = item.uri;
                        String assetDir = playlist.folder;
                        final String path = (assetDir != null && !"".equals(assetDir))
                            ? assetDir + "/" + fileUri
                            : fileUri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // retrieve local file metadata
                LocalMetadataTask localTask = new LocalMetadataTask(callback);
                pendingTask = localTask;
                localTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                // no track selected: close the progress dialog and tell the user
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Returning from the write-settings screen: if the grant now holds and a request is pending,
     * it continues into the storage permission flow; if not, the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    // continue processing original request now that permission is granted
                    requestPermissionAndSet(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                // reset pending request parameters
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
