/*
 * Robolectric test of the generated playlist manager for one screen. With the HTTP media server
 * running, it expands the screen's track arrays into a playlist and checks that a pending PLAY in
 * the audio service is served from it. It then saves the playlist to a file, loads it back, and
 * finally sees a file that is too old refused. Intents go straight to onHandleIntent on the test
 * thread, and the last broadcast each one causes is inspected.
 */
package com.caltavik.kalimosodo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action and broadcast names share this prefix; extras use the shorter one below.
     */
    private static final String PREFIX = "com.caltavik.kalimosodo.Audio481438.PlaylistManager.";
    private static final String EXTRA = "com.caltavik.kalimosodo.PlaylistManager.extra.";
    private static final String FILE = "Audio481438_playlist.json";

    private final List<Intent> received = new ArrayList<>();
    private Audio481438_PlaylistManager manager;

    /** Hands the intent to the manager as its worker thread would, then delivers its broadcasts. */
    private Intent send(Intent intent) {
        // Cleared first so the returned broadcast belongs to this intent; get throws if the intent
        // sent none.
        received.clear();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return received.get(received.size() - 1);
    }

    private static List<String> tracks(Playlist playlist) {
        List<String> tracks = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            // One "TYPE uri title" string per track, so lists compare as plain text.
            tracks.add(playlist.getItem(i).type + " " + playlist.getItem(i).uri + " " + playlist.getItem(i).title);
        }
        return tracks;
    }

    @Test
    public void expandSaveAndLoadTheScreensPlaylist() throws Exception {
        // The shipped arrays name the stand-in server on port 8765; another test may already run one.
        Process server = new ProcessBuilder("java", "stubs/MediaServer.java", "8765", "stubs/media")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            // Waits up to 101 connection attempts, 200 ms apart, for the server to listen,
            // retrying each refused probe.
            for (int tries = 0; ; tries++) {
                try (Socket probe = new Socket("localhost", 8765)) {
                    break;
                } catch (Exception e) {
                    if (tries == 100) throw e;
                    Thread.sleep(200);
                }
            }
            Context context = RuntimeEnvironment.getApplication();
            // The intent service is created but never started; send drives its handler.
            manager = Robolectric.buildIntentService(Audio481438_PlaylistManager.class).create().get();
            LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    received.add(intent);
                }
            }, filter("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"));

            // A PLAY from a finished download of the first episode waits for this playlist.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
            AudioService audio = Robolectric.buildService(AudioService.class).create().get();
            // No playlist exists yet, so the audio service holds this request for index 3 until
            // one is handed over.
            audio.onStartCommand(new Intent("com.caltavik.kalimosodo.audio.action.PLAY")
                    .putExtra("com.caltavik.kalimosodo.extra.PLAYLIST_ID", "com.caltavik.kalimosodo.Audio481438")
                    .putExtra("com.caltavik.kalimosodo.extra.TRACK_INDEX", 3), 0, 1);

            // As the screen does it: a track-less list with its folder and id, then EXPAND.
            Playlist.PlaylistExpander source = new Playlist.PlaylistExpander(context);
            source.folder = "Audio481438/playlist_912670_653135_481438";
            source.loadMode = Playlist.LoadMode.AUTOMATIC;
            source.id = "com.caltavik.kalimosodo.Audio481438";
            // The current playlist must be set before EXPAND, which fills it from the resource
            // arrays named in the extras.
            Audio481438_PlaylistManager.setCurrentPlaylist(source.build());
            Intent expand = new Intent(PREFIX + "action.EXPAND")
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio481438_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio481438_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio481438_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio481438_track_types)
                    .putExtra(EXTRA + "FILENAME", FILE);
            // EXPAND answers with EXPANDED, carrying the screen's playlist id.
            Intent expanded = send(expand);
            assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
            assertEquals("com.caltavik.kalimosodo.Audio481438", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist playlist = Audio481438_PlaylistManager.getCurrentPlaylist();
            String[] files = context.getResources().getStringArray(R.array.Audio481438_track_files);
            String[] titles = context.getResources().getStringArray(R.array.Audio481438_track_titles);
            // The first three entries come from the arrays; the three FILE entries point at the
            // local server and are titled by file name without extension.
            assertEquals(List.of(
                    "ASSET " + files[0] + " " + titles[0],
                    "ASSET " + files[1] + " " + titles[1],
                    "STREAM " + files[2] + " " + titles[2],
                    "FILE http://localhost:8765/files/tone_440hz.wav tone_440hz",
                    "FILE http://localhost:8765/files/tone_523hz.wav tone_523hz",
                    "FILE http://localhost:8765/files/tone_659hz.wav tone_659hz"), tracks(playlist));
            assertEquals(source.folder, playlist.folder);
            // The audio service is handed the expanded list and plays the episode from it.
            assertSame(playlist, audio.getPlaylist());
            assertEquals(3, audio.getPlaylist().getCurrentIndex());

            assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED",
                    send(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE)).getAction());
            assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED",
                    send(Audio481438_PlaylistManager.createLoadIntent(context, FILE)).getAction());
            // The reloaded list matches the saved one track for track.
            assertEquals(tracks(playlist), tracks(Audio481438_PlaylistManager.getCurrentPlaylist()));

            // Sleeping past the 10 ms maximum age makes the saved file count as stale.
            Thread.sleep(20);
            Intent stale = send(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE)
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
            assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
            // The refusal comes as NOT_LOADED with status STALE instead of as an error broadcast.
            assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        } finally {
            server.destroy();
        }
    }

    private static IntentFilter filter(String... broadcasts) {
        IntentFilter filter = new IntentFilter();
        for (String broadcast : broadcasts) {
            filter.addAction(PREFIX + "broadcast." + broadcast);
        }
        // Needed so that broadcasts carrying the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }
}
