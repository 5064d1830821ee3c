/*
 * Runs each save request on the IntentService worker thread and sends the outcome as a local
 * broadcast whose action ends in SAVED or ERROR. It saves only a map already registered with
 * AudioCacheService; a name with no registered map gives ERROR without touching the file.
 */
package com.caltavik.kalimosodo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered with AudioCacheService under FILENAME to the app's private file
 * of that name, and reports SAVED or ERROR with FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Differs from AudioCacheUpdater's 3, so the two services' foreground notifications are kept
     * apart.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel is the one AudioCacheService creates before it starts this service.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (map != null) {
            // MODE_PRIVATE replaces any earlier content, so afterwards the file holds only this
            // map.
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.write(out);
                result = "SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        Intent resultIntent = new Intent("com.caltavik.kalimosodo.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME goes onto the result, whereas the loader and the updater echo every extra.
        resultIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
