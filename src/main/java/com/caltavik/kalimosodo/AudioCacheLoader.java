/*
 * Runs on the IntentService worker thread, one request at a time, and sends the outcome as a local
 * broadcast whose action ends in FILE_NOT_FOUND, LOADED or ERROR.
 */
package com.caltavik.kalimosodo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map kept in the app's private file FILENAME and registers it under that name with
 * AudioCacheService before reporting LOADED. Every result echoes the request's extras, so
 * MERGE_AND_DELETE travels back with it.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        // A missing file is reported apart from a read failure, so a receiver can tell a cache
        // that was never saved from one that could not be read.
        if (!getFileStreamPath(fileName).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try (InputStream in = openFileInput(fileName)) {
                AudioCacheService.registerMap(fileName, AudioCacheMap.read(in));
                result = "LOADED";
            } catch (IOException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        Intent resultIntent = new Intent("com.caltavik.kalimosodo.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
