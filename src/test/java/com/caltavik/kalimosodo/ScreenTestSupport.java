package com.caltavik.kalimosodo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.net.Socket;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What Android does around a screen that Robolectric leaves out: the stand-in media server on the
 * port the shipped playlists name, bound services (AudioService, AudioCacheService), and the
 * services the app starts, each run by one instance as on a device.
 */
final class ScreenTestSupport {

    private static Process server;

    /** Starts stubs/MediaServer.java on 8765, waiting while another run still holds the port. */
    static void startServer() throws Exception {
        for (int tries = 0; server == null || !reachable(); tries++) {
            if (server == null || !server.isAlive()) {
                server = new ProcessBuilder("java", "stubs/MediaServer.java", "8765", "stubs/media")
                        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            }
            assertTrue("port 8765 stays busy", tries < 600);
            Thread.sleep(200);
        }
    }

    static void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
    }

    private static boolean reachable() {
        try (Socket probe = new Socket("localhost", 8765)) {
            return server.isAlive();
        } catch (Exception e) {
            return false;
        }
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
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, player, audioService.onBind(intent));
        }
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cacheService.onBind(null));
    }

    private <T extends Service> T create(Class<T> type) {
        T service = Robolectric.buildService(type).create().get();
        services.put(type.getName(), service);
        return service;
    }

    /** The next service intent the app started, or null; it is not run. */
    Intent takeStarted() {
        return shadowOf(app).getNextStartedService();
    }

    /** Hands a service intent to the one instance of its service, created on first use. */
    void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        if (service == null) {
            try {
                service = create(Class.forName(name).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // Robolectric lists bindService's intents with the started ones: the cache service's
        // carries no action and starts nothing.
        if (intent.getAction() != null || service instanceof IntentService) {
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs the started services and the main looper until the condition holds. */
    void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle();
            if (!condition.getAsBoolean()) {
                Thread.sleep(50);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the started services and then the main looper, until neither has work left. */
    void idle() {
        for (Intent intent; (intent = takeStarted()) != null || !shadowOf(Looper.getMainLooper()).isIdle(); ) {
            if (intent != null) {
                start(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets time pass on the main looper, as for the blinking time. */
    void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
