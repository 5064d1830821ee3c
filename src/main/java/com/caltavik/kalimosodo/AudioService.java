/*
 * Plays a playlist's tracks with one MediaPlayer at a time and keeps the screens, the notification
 * and the playlist in step with it. Commands arrive as intents in onStartCommand; play and
 * playTrack choose, release and prepare a player, and the MediaPlayer callbacks move on when a
 * track completes or fails. Every state change passes through setState, which also switches
 * foreground mode and the notification and broadcasts the new state locally. Playlists loaded
 * elsewhere arrive through the static onPlaylistLoaded and onPlaylistExpanded, which hop to the
 * main thread and reach the running instance through a weak reference; playCached and the pending
 * fields tie such a playlist to the PLAY that waited for it.
 */
package com.caltavik.kalimosodo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * A {@link Service} that plays the tracks of a {@link Playlist}. The screens bind it with the
 * START or PLAY intent, command it with the actions its getters return and follow it through
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing is set before prepareAsync and Playing only in onPrepared; hasTrack counts only
     * Playing and Paused, so position and duration are never read from a player that is still
     * preparing.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    static final String ACTION_PLAY =
            "com.caltavik.kalimosodo.audio.action.PLAY";
    static final String ACTION_PAUSE =
            "com.caltavik.kalimosodo.audio.action.PAUSE";
    static final String ACTION_STOP =
            "com.caltavik.kalimosodo.audio.action.STOP";
    static final String ACTION_PREVIOUS =
            "com.caltavik.kalimosodo.audio.action.PREVIOUS";
    static final String ACTION_NEXT =
            "com.caltavik.kalimosodo.audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX =
            "com.caltavik.kalimosodo.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE =
            "com.caltavik.kalimosodo.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID =
            "com.caltavik.kalimosodo.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "com.caltavik.kalimosodo.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE =
            "com.caltavik.kalimosodo.extra.TITLE";
    static final String EXTRA_STATE =
            "com.caltavik.kalimosodo.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT =
            "com.caltavik.kalimosodo.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION =
            "com.caltavik.kalimosodo.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE =
            "com.caltavik.kalimosodo.extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED =
            "com.caltavik.kalimosodo.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.caltavik.kalimosodo.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED =
            "com.caltavik.kalimosodo.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED =
            "com.caltavik.kalimosodo.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR =
            "com.caltavik.kalimosodo.broadcast.ERROR";
    /**
     * Id of the notification channel that onCreate creates on Android O and later, where every
     * notification needs a channel.
     */
    private static final String CHANNEL_ID = "audio_player";

    /**
     * The running service, which the playlist managers' static calls reach on the main thread.
     */
    private static WeakReference<AudioService> running = new WeakReference<AudioService>(null);

    /**
     * Tracks that failed in a row. A failed track is skipped to the next one until as many tracks
     * as the playlist holds have failed; a track that starts playing clears it.
     */
    public int errorCount;
    /**
     * Set while a PLAY from a finished download waits for its playlist to be loaded. The track is
     * played only if this is still set when the playlist arrives, so a screen's own command turns
     * the waiting playback off.
     */
    private boolean playCached;
    /**
     * Id and track index of the playlist a PLAY waits for; onPlaylistReady clears the id once a
     * matching playlist arrives.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private MediaPlayer player;
    /**
     * The playlist that commands act on. setPlaylist can make it differ from currentPlaylist,
     * which is how play tells a new list from the one playing.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    /** The playlist the current item was started from. */
    private Playlist currentPlaylist;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Set in playTrack: false for assets and cached copies, true when the player reads the URL.
     */
    private boolean streaming;
    private String nowPlayingText;

    @Override
    public void onCreate() {
        super.onCreate();

        // Published first so that hand-over posts run after this point reach this instance;
        // onDestroy clears it.
        running = new WeakReference<AudioService>(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nowPlayingText = getString(R.string.no_track);

        // Channels exist only from API 26; IMPORTANCE_LOW shows the notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Bound with the START or the PLAY intent. A PLAY intent is also sent with startService, which
     * plays it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();

        // Unknown actions fall through to START_NOT_STICKY, so the system does not recreate the
        // service on its own after killing it.
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause is ignored in any other state; when Stopped the player has been released and
            // is null.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            releasePlayer();
            setState(PlaybackState.Stopped);
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // The playlist chooses the next index; playTrack stops playback when that index is
                // not valid.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                playTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    private void play(Intent intent) {
        // Without the extra, the track at index 0 is asked for.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        // A PLAY from a finished download names its playlist. If that is not the one held here,
        // its manager is asked to load it, and onPlaylistLoaded plays the track.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            playCached = true;
            // The title shows as the now playing text while the playlist loads, before any track
            // is prepared.
            final String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                setNowPlayingText(title);
            }
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    // The sender's PendingIntent starts the load; the result comes back through
                    // the static callbacks below.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {

                }
            }
            // The player is left as it is, so whatever plays now keeps playing until the playlist
            // arrives.
            return;
        }

        // A list without a current track (-1) starts at the beginning of its play order.
        if (index == -1 && playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            index = playlist.getCurrentIndex();
        }

        // The track already loaded is resumed rather than started over, if it is of this playlist.
        if (state != PlaybackState.Stopped && playlist != null
                && playlist.isSamePlaylist(currentPlaylist)
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            // A Playing or Preparing track is left untouched; only a Paused one is restarted.
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playTrack(index);
    }

    /**
     * Starts preparing the track at the index of the playlist; a bad index stops playback. The
     * track's title becomes the now playing text before the Preparing broadcast.
     */
    private void playTrack(int index) {
        // The old player is released before the index check, so a bad index also ends the current
        // track.
        releasePlayer();
        if (playlist == null || !playlist.isValidIndex(index)) {
            setState(PlaybackState.Stopped);
            return;
        }
        // The playlist's current index follows the track actually started, so next and previous
        // step from it.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        currentPlaylist = playlist;
        nowPlayingText = getTitle(currentItem);

        player = new MediaPlayer();
        // This service handles all three callbacks. The player is always created on the main
        // thread, from onStartCommand, a callback or a hand-over post, so they arrive there too.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        setState(PlaybackState.Preparing);
        setNowPlayingText(nowPlayingText);
        // TRACK_CHANGED carries no extras; receivers read getCurrentItem.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));

        try {
            if (currentItem.isAsset()) {
                streaming = false;
                // Asset tracks are opened under the playlist's folder, e.g. folder "songs" and uri
                // "a.mp3" give "songs/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // Closed as soon as setDataSource returns, whether it succeeded or threw.
                    fd.close();
                }
            } else {
                // A remote file plays from its downloaded copy when the audio cache holds one; a
                // live stream always plays from its URL.
                String path = currentItem.type.isLiveStream() ? null : getCachedPath(currentItem);
                streaming = (path == null);
                player.setDataSource(streaming ? currentItem.uri : path);
            }
            // Preparation continues in the background; onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure here takes the same path as a player error: it is reported, counted and
            // skipped.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * The downloaded copy of a remote track, or null when the audio cache holds none.
     */
    private static String getCachedPath(AudioItem item) {
        // A null map counts as no cached copy.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cacheMap != null && cacheMap.isCached(item.uri)) {
            String path = cacheMap.getPath(item.uri);
            // A map entry whose file is gone counts as not cached, so the URL is streamed instead.
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private static String getTitle(AudioItem item) {
        // A null or empty title falls back to the URI, e.g. a track with title "" shows its URL.
        return (item.title != null && item.title.length() > 0) ? item.title : item.uri;
    }

    private void releasePlayer() {
        // Does nothing when no player exists, so callers release without checking first.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Only a track that reached the prepared state resets the run of failures.
        errorCount = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Moves on by the playlist's repeat and shuffle modes; past the last track without repeat,
     * playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
            playTrack(playlist.getCurrentIndex());
        } else {
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
    }

    /**
     * Reports the track that cannot be played and skips to the next one, unless every track of
     * the playlist has failed in a row.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        // E.g. with 3 tracks, the third failure in a row makes errorCount 3, which is not below
        // size, so playback stops instead of cycling over failing tracks.
        ++errorCount;
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track,
                getTitle(currentItem)));
        broadcast(intent);

        if (playlist != null && errorCount < playlist.size()) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playTrack(playlist.getCurrentIndex());
        } else {
            setState(PlaybackState.Stopped);
        }
        // Returning true tells MediaPlayer the error was handled, so it does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // From here on, the hand-over finds no service and drops late playlists.
        running.clear();
        stopForeground(true);
        notificationManager.cancel(R.id.audio_player_notification);
        super.onDestroy();
    }

    /**
     * Broadcasts the new state. The service is in the foreground while it prepares or plays; when
     * paused the notification stays, when stopped it goes.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        // The playlist's rows offer pause, stop and reset position by it.
        if (playlist != null) {
            playlist.playerState = state;
        }
        if (state == PlaybackState.Stopped) {
            // stopForeground(true) removes a foreground notification; cancel also removes one that
            // was only posted with notify while Paused.
            stopForeground(true);
            notificationManager.cancel(R.id.audio_player_notification);
        } else if (state == PlaybackState.Paused) {
            // The service leaves the foreground but keeps its notification, which is reposted with
            // the pause icon.
            stopForeground(false);
            notificationManager.notify(R.id.audio_player_notification, buildNotification());
        } else {
            // Preparing and Playing both go through startForeground, which also refreshes the
            // notification's title and icon.
            startForeground(R.id.audio_player_notification, buildNotification());
        }

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        broadcast(intent);
    }

    /**
     * A tap on the notification opens the playlist's screen, whose class name is the playlist id.
     */
    private Notification buildNotification() {
        // The title is the now playing text at build time; the notification is rebuilt only on
        // state changes.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(nowPlayingText)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setSmallIcon(state == PlaybackState.Paused
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setShowWhen(false);
        if (playlist != null && playlist.id != null) {
            Intent intent = new Intent();
            // E.g. a playlist id equal to an activity's full class name opens that activity.
            intent.setClassName(this, playlist.id);
            intent.putExtra("fromNotification", true);
            // FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent with request
            // code 0; FLAG_IMMUTABLE exists from API 23 and is required from Android 12.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags));
        }
        return builder.build();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // An intent's categories must all be matched, so receivers' filters have to list
        // CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called by the playlist managers, on their worker threads, with a playlist read from its
     * file.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called by the playlist managers with the expanded playlist.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        // The managers call from worker threads, so the work is posted to the main looper, where
        // the service's player and fields are otherwise used.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                // The service may be destroyed or not yet created; the playlist is then dropped.
                AudioService service = running.get();
                if (service != null) {
                    service.onPlaylistReady(playlist);
                }
            }
        });
    }

    /**
     * Plays the track a PLAY from a finished download waits for, once its playlist arrives with
     * that track, unless a screen turned the waiting playback off.
     */
    private void onPlaylistReady(Playlist loaded) {
        // A playlist with another id, or one lacking the waited-for index, is ignored, and the
        // wait goes on.
        if (loaded != null && loaded.id != null && loaded.id.equals(pendingPlaylistId)
                && loaded.isValidIndex(pendingTrackIndex)) {
            // The wait ends even when playCached was turned off, so a later load of the same
            // playlist does not start it.
            pendingPlaylistId = null;
            if (playCached) {
                playCached = false;
                // Only here does a loaded playlist replace the one held.
                playlist = loaded;
                playTrack(pendingTrackIndex);
            }
        }
    }

    public final void setPlayCached(boolean playCached) {
        this.playCached = playCached;
    }

    /**
     * Replacing the playlist does not stop the current track; play compares it with
     * currentPlaylist to decide whether to resume.
     */
    public final void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public final Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The track last started, or null before the first.
     */
    public final AudioItem getCurrentItem() {
        return currentItem;
    }

    public final PlaybackState getState() {
        return state;
    }

    /**
     * The title of the current track, or the no_track text before the first.
     */
    public final String getNowPlayingText() {
        return nowPlayingText;
    }

    public final String getPlayAction() {
        return ACTION_PLAY;
    }

    public final String getPauseAction() {
        return ACTION_PAUSE;
    }

    public final String getStopAction() {
        return ACTION_STOP;
    }

    public final String getNextAction() {
        return ACTION_NEXT;
    }

    public final String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * True while a prepared track is playing or paused.
     */
    public final boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public final boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public final boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public final boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True when the current track plays from its URL rather than from a packaged or downloaded
     * file.
     */
    public final boolean isStreaming() {
        return streaming;
    }

    /**
     * The position in the current track in ms, -1 without a prepared track.
     */
    public final int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * The length of the current track in ms, -1 without a prepared track.
     */
    public final int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /**
     * Ignored while Preparing or Stopped; the broadcast carries the requested position, not the
     * one the player reaches.
     */
    public final void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    /**
     * Without a playlist the mode is dropped, and getRepeatMode reports OFF.
     */
    public final void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public final Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public final Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
