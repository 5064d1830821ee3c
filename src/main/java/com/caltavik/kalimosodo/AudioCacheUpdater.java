/*
 * Each request is handled on the IntentService worker thread: it finds the map, applies three
 * setters to KEY, then rewrites the whole file with MODE_PRIVATE and broadcasts the outcome
 * locally.
 */
package com.caltavik.kalimosodo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download that finished for a cache file other than AudioCacheService's current one:
 * KEY is marked downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else
 * the one in its file), and that map is written to its file. SAVED or ERROR echoes the request's
 * extras, KEY, PATH and the autoplay ones among them. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Distinct from AudioCacheSaver's 2, so both services can hold foreground notifications at
     * once.
     */
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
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
        String fileName = intent.getStringExtra("com.caltavik.kalimosodo.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.caltavik.kalimosodo.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            // With no registered map and no file yet, a fresh empty map is used, so the file is
            // created holding just this entry.
            if (map == null) {
                map = new AudioCacheMap(null);
                if (getFileStreamPath(fileName).exists()) {
                    try (InputStream in = openFileInput(fileName)) {
                        // A map read here is not registered with AudioCacheService and lasts only
                        // for this request.
                        map = AudioCacheMap.read(in);
                    }
                }
            }
            map.setPath(key, intent.getStringExtra("com.caltavik.kalimosodo.extra.PATH"));
            map.setCached(key, true);
            // The state is set last, so path and flag are already in place when a statusListener
            // hears the change.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.write(out);
            }
            result = "SAVED";
        } catch (IOException | IllegalArgumentException e) {
            // reported as ERROR
        }
        Intent resultIntent = new Intent("com.caltavik.kalimosodo.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
