/*
 * Robolectric tests of the audio cache service: they run a local HTTP media server in a separate
 * java process, drive the cache service and the loader, downloader and saver services it starts,
 * and check item states, files on disk and local broadcasts. Robolectric records startService
 * calls without running them, so each test starts the recorded services itself, in the order the
 * code under test asked for them. Waiting is done by polling while idling the main looper, since
 * the services work on their own threads.
 */
package com.caltavik.kalimosodo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.caltavik.kalimosodo.CacheItem.CacheState;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Set by startServer and read when the tests build URLs; it is static so the static helpers
     * can share it.
     */
    private static int port;

    /** Runs the main looper until the condition holds, while the services' threads work. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds of 50 ms, about 15 seconds; each idle delivers whatever the worker
        // threads posted to the main thread, broadcasts included.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked again after the loop so that a timeout fails the test instead of falling
        // through.
        assertTrue(condition.getAsBoolean());
    }

    /** Robolectric only records startService: this starts the next service so recorded. */
    private static <T extends Service> ServiceController<T> startNext(Class<T> type) {
        // Takes the oldest recorded start intent, so calls to this helper must follow the order in
        // which the services were started.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (AudioCacheService.ACTION_START.equals(intent.getAction())) {
            // A download starts the cache service itself first, to outlive its bindings.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private static Intent intent(String action, String fromUri) {
        return new Intent(action).putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
    }

    /** The broadcasts of one action, as they arrive. */
    private static List<Intent> receive(String action) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(action);
        // A broadcast that carries the default category only matches a filter that lists that
        // category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        received.add(intent);
                    }
                }, filter);
        return received;
    }

    /** Starts the stand-in media server on a free port of its own and waits until it listens. */
    private static Process startServer() throws Exception {
        // Port 0 asks the system for a free port; the socket is closed again so the server process
        // can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs the server's source file directly with the java launcher, passing it the port and
        // the media folder; its output is discarded.
        Process server = new ProcessBuilder("java", "stubs/MediaServer.java", "" + port, "stubs/media")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls with a connecting socket up to 101 times, 200 ms apart, and rethrows the last
        // failure if the server never listens.
        for (int tries = 0; ; tries++) {
            try (Socket probe = new Socket("localhost", port)) {
                return server;
            } catch (Exception e) {
                if (tries == 100) throw e;
                Thread.sleep(200);
            }
        }
    }

    @Test
    public void downloadIsSavedLoadedCancelledAndDeleted() throws Exception {
        Process server = startServer();
        try {
            List<Intent> saved = receive("com.caltavik.kalimosodo.AudioCache.broadcast.SAVED");

            // A feed episode, downloaded into the shared cache file's map.
            String episode = "http://localhost:" + port + "/files/tone_440hz.wav";
            ServiceController<AudioCacheService> controller =
                    Robolectric.buildService(AudioCacheService.class).create();
            AudioCacheService service = controller.get();
            // Switching to a cache file starts the loader service, which must be taken off the
            // recorded queue before the download's own start.
            service.switchCache("audio_cache.dat");
            startNext(AudioCacheLoader.class);
            // Delivers the DOWNLOAD action through onStartCommand, as startService would.
            controller.withIntent(intent(AudioCacheService.ACTION_DOWNLOAD, episode)).startCommand(0, 2);
            startNext(FileDownloader.class);
            await(() -> service.getItem(episode).state == CacheState.DOWNLOADED);
            File file = new File(service.getItem(episode).path);
            // The cached file must be exactly the size of the served file.
            assertEquals(new File("stubs/media/tone_440hz.wav").length(), file.length());

            // Saved once the last download is done; a new process's service loads it back.
            startNext(AudioCacheSaver.class);
            await(() -> !saved.isEmpty());
            controller.destroy();
            // Registering null under the file name is how the test mimics a fresh process, so the
            // next service has to read the saved file.
            AudioCacheService.registerMap("audio_cache.dat", null);
            ServiceController<AudioCacheService> loadedController =
                    Robolectric.buildService(AudioCacheService.class).create();
            AudioCacheService loaded = loadedController.get();
            loaded.switchCache("audio_cache.dat");
            startNext(AudioCacheLoader.class);
            await(() -> loaded.getItem(episode).state == CacheState.DOWNLOADED);
            assertTrue(loaded.isInCache(episode));
            assertEquals(file.getPath(), loaded.getItem(episode).path);

            // The endless stream is cancelled while it downloads.
            String stream = "http://localhost:" + port + "/stream";
            loaded.startDownload(stream, false, false, null);
            ServiceController<FileDownloader> downloader = startNext(FileDownloader.class);
            await(() -> loaded.getItem(stream).state == CacheState.DOWNLOADING);
            loaded.cancelDownload(stream);
            // cancelDownload reaches the downloader through another start intent, which the test
            // hands to the same downloader instance.
            downloader.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                    .startCommand(0, 2);
            await(() -> loaded.getItem(stream).state == CacheState.CANCELLED);
            // A cancelled download leaves no partial file behind.
            assertFalse(new File(loaded.getItem(stream).path).exists());

            // DELETE goes straight to onStartCommand; the removal finishes asynchronously, hence
            // the wait.
            loaded.onStartCommand(intent(AudioCacheService.ACTION_DELETE, episode), 0, 3);
            await(() -> !loaded.isInCache(episode));
            assertFalse(file.exists());
            loadedController.destroy();
        } finally {
            server.destroy();
        }
    }

    @Test
    public void anHtmlAnswerIsAnErrorNamingItsUri() throws Exception {
        Process server = startServer();
        try {
            ServiceController<AudioCacheService> controller =
                    Robolectric.buildService(AudioCacheService.class).create();
            AudioCacheService service = controller.get();
            // A request that starts nothing leaves no download notification behind.
            assertFalse(service.requestDownload(""));
            assertNull(shadowOf(service).getLastForegroundNotification());

            List<Intent> errors = receive("com.caltavik.kalimosodo.AudioCache.broadcast.ERROR");
            String page = "http://localhost:" + port + "/7.html";
            // The server answers /7.html with an HTML page, which the download treats as an error.
            service.requestDownload(page);
            startNext(FileDownloader.class);
            await(() -> service.getItem(page).state == CacheState.ERROR);
            // The ERROR broadcast names the failing URI and gives a message that mentions the
            // content type.
            assertEquals(page, errors.get(0).getStringExtra("com.caltavik.kalimosodo.extra.FILE"));
            assertTrue(errors.get(0).getStringExtra("com.caltavik.kalimosodo.extra.ERROR_MESSAGE").contains("text/html"));
            assertTrue(shadowOf(service).isForegroundStopped());
            controller.destroy();
        } finally {
            server.destroy();
        }
    }

    @Test
    public void entriesMadeBeforeTheFirstSwitchCarryOverIntoTheLoadedFile() throws Exception {
        // A map built with a null argument and written straight to the app's private file gives
        // the loader one cached entry to read.
        AudioCacheMap onDisk = new AudioCacheMap(null);
        onDisk.setCached("http://host/b.mp3", true);
        try (OutputStream out = RuntimeEnvironment.getApplication()
                .openFileOutput("first.dat", Context.MODE_PRIVATE)) {
            onDisk.write(out);
        }
        List<Intent> loaded = receive("com.caltavik.kalimosodo.AudioCacheLoader.broadcast.LOADED");
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();

        service.setItemState("http://host/a.mp3", CacheState.QUEUED);
        service.switchCache("first.dat");
        // The entry is still present right after the switch, before the loader has run.
        assertEquals(CacheState.QUEUED, service.getItem("http://host/a.mp3").state);
        startNext(AudioCacheLoader.class);
        await(() -> !loaded.isEmpty());
        // After loading, the earlier entry survives and the loaded one is merged in beside it.
        assertEquals(CacheState.QUEUED, service.getItem("http://host/a.mp3").state);
        assertTrue(service.isInCache("http://host/b.mp3"));
        controller.destroy();
    }

    @Test
    public void aDeleteEndingAfterDestroyUpdatesItsMap() throws Exception {
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        File directory = new File(service.cacheMap.getDirectory());
        directory.mkdirs();
        File file = File.createTempFile("kept", ".mp3", directory);
        // Kept in a local variable because the map must be checked after the service is destroyed.
        AudioCacheMap map = service.cacheMap;
        map.setPath("http://host/d.mp3", file.getPath());
        map.setCached("http://host/d.mp3", true);

        // deleteCache returns true once it accepts the delete; the service is destroyed at once,
        // yet the file removal and the map update still complete.
        assertTrue(service.deleteCache("http://host/d.mp3"));
        controller.destroy();
        await(() -> !map.isCached("http://host/d.mp3"));
        assertFalse(file.exists());
    }
}
