/*
 * Robolectric tests of the audio playback service. Each test builds the service with a START
 * intent, gets the instance back through its binder, hands it small playlists of packaged tracks
 * and sends playback actions straight to onStartCommand. Every media source is reported as a one
 * second track, so advancing the looper clock by a second ends a track. A local receiver turns the
 * service's state, now-playing and error broadcasts into short strings, so whole sequences of
 * events can be compared.
 */
package com.caltavik.kalimosodo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /** The broadcasts received, as "ACTION value" with the extra each action carries. */
    private final List<String> received = new ArrayList<>();
    private AudioService service;

    @Before
    public void bind() {
        // Every data source, asset file descriptors included, is a one second track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction("com.caltavik.kalimosodo.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Strips the shared prefix, then picks the extra that matches the action: the
                // state for STATE_CHANGED, the message for ERROR and the text otherwise.
                String action = intent.getAction().substring("com.caltavik.kalimosodo.broadcast.".length());
                received.add(action + " " + intent.getStringExtra(action.equals("STATE_CHANGED")
                        ? "com.caltavik.kalimosodo.extra.STATE" : action.equals("ERROR")
                        ? "com.caltavik.kalimosodo.extra.ERROR_MESSAGE"
                        : "com.caltavik.kalimosodo.extra.NOW_PLAYING_TEXT"));
            }
        }, filter);

        Intent start = new Intent("com.caltavik.kalimosodo.audio.action.START", null, context, AudioService.class);
        start.putExtra("com.caltavik.kalimosodo.extra.PLAYER_TYPE", 0);
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        // The tests talk to the instance held by the binder's reference, cast back to
        // AudioService.
        service = (AudioService) ((ServiceBinder) created.onBind(start)).reference.get();
    }

    private static Playlist playlist(String... files) {
        // The playlist id names a screen class; the notification test checks that this class is
        // what a tap opens.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                "com.caltavik.kalimosodo.Audio481438", "Playlist 1");
        expander.folder = "Audio481438/playlist_912670_653135_481438";
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + (i + 1);
            types[i] = "asset";
        }
        // Titles double as descriptions and every track is typed "asset"; track n is titled "Track
        // n".
        return expander.addTracks(files, titles, titles, types).build();
    }

    /** Sends the action as a screen does, then runs the main looper. */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, service.getClass());
        intent.putExtra("com.caltavik.kalimosodo.extra.TRACK_INDEX", trackIndex);
        // onStartCommand is called directly instead of through startService, so no start is
        // recorded; the idle that follows delivers the broadcasts.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsAPackagedTrackInTheForeground() {
        service.setPlaylist(playlist("tone_a.wav", "tone_b.wav"));
        service.errorCount = 0;
        service.setPlayCached(false);
        // Track index 1 is the second track, hence "Track 2" in the expected broadcasts.
        send(service.getPlayAction(), 1);

        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Track 2",
                "STATE_CHANGED Playing"), received);
        assertEquals("Track 2", service.getNowPlayingText());
        assertTrue(service.isPlaying() && !service.isStreaming());
        // A tap on the notification opens the playlist's screen.
        PendingIntent tap = shadowOf(service).getLastForegroundNotification().contentIntent;
        Intent opened = shadowOf(tap).getSavedIntent();
        assertEquals("com.caltavik.kalimosodo.Audio481438", opened.getComponent().getClassName());
        // The opened intent marks itself as coming from the notification.
        assertTrue(opened.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void nextAtTheLastTrackStopsUnlessRepeatingAll() {
        service.setPlaylist(playlist("tone_a.wav", "tone_b.wav"));
        send(service.getPlayAction(), 1);
        // Next at index 1 of two tracks, with no repeat set, ends playback.
        send(service.getNextAction(), 0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // With repeat all, next from the last track wraps round to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        send(service.getNextAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Track 1", service.getNowPlayingText());
    }

    @Test
    public void theEndOfATrackRepeatingOneTrackPlaysItAgain() {
        service.setPlaylist(playlist("tone_a.wav", "tone_b.wav"));
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        // Cleared so that only the events of the replay are compared.
        received.clear();
        // Moving the clock by the one second duration completes the track; the second idle runs
        // whatever the completion posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Track 1",
                "STATE_CHANGED Playing"), received);
    }

    @Test
    public void theSameFileTappedInAnotherPlaylistIsPlayedFromThatPlaylist() {
        service.setPlaylist(playlist("tone_a.wav"));
        send(service.getPlayAction(), 0);
        Playlist other = playlist("tone_a.wav");
        other.id = "com.caltavik.kalimosodo.Audio481440";
        // A playlist with a different id but the same file: playing again must switch to this
        // list's item instead of keeping the old one.
        service.setPlaylist(other);
        send(service.getPlayAction(), 0);
        assertSame(other.getItem(0), service.getCurrentItem());
    }

    @Test
    public void aTrackThatCannotBeOpenedGivesAnErrorAndIsSkipped() {
        service.setPlaylist(playlist("missing.wav", "tone_a.wav"));
        send(service.getPlayAction(), 0);

        // The failed open is reported, then playback moves on to the next track.
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Track 1",
                "ERROR Unable to play Track 1", "STATE_CHANGED Preparing",
                "NOW_PLAYING_TEXT_CHANGED Track 2", "STATE_CHANGED Playing"), received);
    }

    @Test
    public void aDownloadedTrackWaitsForItsPlaylistToBeLoaded() {
        // A PLAY that carries a pending load intent, as a finished download sends it, arrives
        // while the service has no playlist.
        Intent load = Audio481438_PlaylistManager.createLoadIntent(context, "Audio481438_playlist.json");
        Intent play = new Intent("com.caltavik.kalimosodo.audio.action.PLAY", null, context, AudioService.class);
        play.putExtra("com.caltavik.kalimosodo.extra.TRACK_INDEX", 1);
        play.putExtra("com.caltavik.kalimosodo.extra.PLAYLIST_ID", "com.caltavik.kalimosodo.Audio481438");
        play.putExtra("com.caltavik.kalimosodo.extra.TITLE", "Track 2");
        play.putExtra("com.caltavik.kalimosodo.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, 1, load, 0));
        service.onStartCommand(play, 0, 1);

        // The service fires the load intent and shows the title from the PLAY extras before the
        // playlist exists.
        assertEquals(load.getAction(), shadowOf(context).getNextStartedService().getAction());
        assertEquals("Track 2", service.getNowPlayingText());
        // Handing over the loaded playlist resumes the pending play at index 1.
        AudioService.onPlaylistLoaded(playlist("tone_a.wav", "tone_b.wav"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }
}
