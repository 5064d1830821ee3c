/*
 * Supplies what the screen tests need around a screen: a media server run as a separate java
 * process, and the app's services. The server is reached through JVM proxy properties; startServer
 * must run before any screen opens, and finish after the last test. Each instance creates new
 * AudioService and AudioCacheService objects and registers them so bindService returns their
 * binders. take, start, idle and await share one map of services by class name, so every intent
 * for a service reaches the same instance, created on first use.
 */
package com.caltavik.kalimosodo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What Android does around a screen that Robolectric leaves out: the stand-in media server that
 * the shipped playlists name, bound services (AudioService, AudioCacheService), and the
 * services the app starts, each run by one instance as on a device.
 */
final class ScreenTestSupport {

    private static Process server;

    /**
     * Starts stubs/MediaServer.java on a free port. The shipped playlists name localhost:8765:
     * this JVM reaches the stand-in through the http proxy settings, so runs side by side never
     * share a port.
     */
    static void startServer() throws Exception {
        int port;
        // Binding port 0 lets the system choose a free port; the socket is closed so the server
        // process can take that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The server gets the port and the media folder as arguments. Its stderr is merged into
        // stdout, so the line read below is its first output from either stream.
        server = new ProcessBuilder("java", "stubs/MediaServer.java", "" + port, "stubs/media")
                .redirectErrorStream(true).start();
        // It says it serves once it holds the port.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(line, line != null && line.startsWith("MediaServer serving"));
        // An empty nonProxyHosts removes Java's default exemption for localhost, so requests to
        // localhost also go through the proxy port.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + port);
        System.setProperty("http.nonProxyHosts", "");
    }

    /** Stops the stand-in; the app's requests still go to its port, where nothing answers. */
    static void stopServer() throws Exception {
        server.destroy();
        // waitFor returns only once the process has ended, so the server is gone before the caller
        // goes on.
        server.waitFor();
    }

    /** Stops the stand-in and lets this JVM's requests go where they name again. */
    static void finish() throws Exception {
        stopServer();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
    }

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    ScreenTestSupport() {
        // Every track plays for three minutes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        AudioCacheService.registerMap("audio_cache.dat", null);
        audioService = create(AudioService.class);
        cacheService = create(AudioCacheService.class);
        // The screens bind the player with its START or PLAY intent, and the cache service.
        ComponentName player = new ComponentName(app, AudioService.class);
        for (String action : new String[] {"START", "PLAY"}) {
            Intent intent = new Intent("com.caltavik.kalimosodo.audio.action." + action).setComponent(player);
            // Each action gets its own binding, so bindService with either intent returns the one
            // audioService binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, player, audioService.onBind(intent));
        }
        // The cache service is bound by component alone, with the binder from onBind(null).
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cacheService.onBind(null));
    }

    private <T extends Service> T create(Class<T> type) {
        // create runs onCreate. The instance is kept under its class name so later intents for
        // that service are handed to it.
        T service = Robolectric.buildService(type).create().get();
        services.put(type.getName(), service);
        return service;
    }

    /** The next service intent the app started, or null; it is not run. The cache service's
     * start of itself (ACTION_START) asks nothing of the bound instance and is passed over. */
    Intent takeStarted() {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && AudioCacheService.ACTION_START.equals(intent.getAction()));
        return intent;
    }

    /** Hands a service intent to the one instance of its service, created on first use. */
    void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        if (service == null) {
            try {
                // A service first named by an intent is created here and kept, so its later
                // intents reach the same instance.
                service = create(Class.forName(name).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // Robolectric lists bindService's intents with the started ones: the cache service's
        // carries no action and starts nothing.
        if (intent.getAction() != null || service instanceof IntentService) {
            // startId counts up from 1 across all intents this instance delivers.
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs the started services and the main looper until the condition holds. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds with 50 ms sleeps, about 20 seconds plus idling time, before the
        // final assert fails.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle();
            // Checked again after idling, so no sleep follows a round that has met the condition.
            if (!condition.getAsBoolean()) {
                Thread.sleep(50);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the started services and then the main looper, until neither has work left. */
    void idle() {
        // Delivery and the looper alternate because each can produce work for the other. The loop
        // ends only when no intent is pending and the looper is idle.
        for (Intent intent; (intent = takeStarted()) != null || !shadowOf(Looper.getMainLooper()).isIdle(); ) {
            if (intent != null) {
                start(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets time pass on the main looper, as for the blinking time. */
    void idleFor(long millis) {
        // Moves the looper's clock forward, running delayed messages that fall due within the
        // span; started services are not run here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
