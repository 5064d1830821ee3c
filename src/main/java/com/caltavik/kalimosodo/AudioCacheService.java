/*
 * Keeps the audio cache's map of items, keyed by source URI, for the cache file in use
 * (currentFileName). It runs downloads, saves and loads by starting the FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services with intents. Their results
 * come back as local broadcasts to four inner receivers registered in onCreate, which update
 * cacheMap and re-announce the outcome as AudioCache broadcasts. Maps are handed to the helper
 * services through the static cacheMaps registry, so only a file name travels in each intent.
 * savingFileName and loadingFileName stop the same save or load from being started twice, and
 * lastChangeTime against lastSaveTime decides whether a save is due. Each download counted in
 * activeDownloads keeps the service in the foreground, and the result that ends the last one
 * saves, drops the notification and stops the service.
 */
package com.caltavik.kalimosodo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.caltavik.kalimosodo.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A {@link Service} for caching audio files.
 */
public class AudioCacheService extends Service implements AudioTask {

    /**
     * Actions accepted by onStartCommand, each matched by exact string comparison; any other
     * action falls through to the return.
     */
    static final String ACTION_START =
            "com.caltavik.kalimosodo.AudioCache.action.START";
    static final String ACTION_SAVE_CACHE =
            "com.caltavik.kalimosodo.AudioCache.action.SAVE_CACHE";
    static final String ACTION_LOAD_CACHE =
            "com.caltavik.kalimosodo.AudioCache.action.LOAD_CACHE";
    static final String ACTION_DOWNLOAD =
            "com.caltavik.kalimosodo.AudioCache.action.DOWNLOAD";
    static final String ACTION_DELETE =
            "com.caltavik.kalimosodo.AudioCache.action.DELETE";
    static final String ACTION_SET_ITEM =
            "com.caltavik.kalimosodo.AudioCache.action.SET_ITEM";
    /**
     * Name of a cache file, used in the intents to the saver and loader and in the LOADED, SAVED
     * and CANCELLED broadcasts.
     */
    static final String EXTRA_FILENAME =
            "com.caltavik.kalimosodo.extra.FILENAME";
    /**
     * Source URI of an item; it is the key of every entry in the map.
     */
    static final String EXTRA_FROM_URI =
            "com.caltavik.kalimosodo.extra.FROM_URI";
    /**
     * Local file path of a downloaded item, sent alongside EXTRA_FROM_URI.
     */
    static final String EXTRA_TO_PATH =
            "com.caltavik.kalimosodo.extra.TO_PATH";
    /**
     * Read by ACTION_SAVE_CACHE; when true the save is skipped unless hasChanged reports unsaved
     * changes.
     */
    private static final String EXTRA_ONLY_IF_CHANGED =
            "com.caltavik.kalimosodo.extra.ONLY_IF_CHANGED";
    /**
     * On ACTION_DOWNLOAD, true skips the already-in-cache check; the FileDownloader intent is
     * always given false here.
     */
    static final String EXTRA_OVERWRITE =
            "com.caltavik.kalimosodo.extra.OVERWRITE";
    /**
     * Autoplay flag and PendingIntent ride along with a download, and the PendingIntent is sent
     * when a DOWNLOADED or updater SAVED result carries the flag.
     */
    static final String EXTRA_AUTOPLAY =
            "com.caltavik.kalimosodo.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT =
            "com.caltavik.kalimosodo.extra.AUTOPLAY_INTENT";
    /**
     * Sent by internalStatusListener for every item state change, carrying the state name and the
     * item's URI.
     */
    private static final String ACTION_STATUS_CHANGE =
            "com.caltavik.kalimosodo.AudioCache.broadcast.STATUS_CHANGE";
    private static final String EXTRA_STATUS =
            "com.caltavik.kalimosodo.extra.STATUS";
    private static final String EXTRA_FILE =
            "com.caltavik.kalimosodo.extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE =
            "com.caltavik.kalimosodo.extra.ERROR_MESSAGE";
    /**
     * Name of the private SharedPreferences file that holds the "notfound_" flags written by
     * markNotFound.
     */
    private static final String SETTINGS = "AudioCacheService";
    /**
     * Static registry of maps by cache file name, shared by every instance in the process and kept
     * across onDestroy; created lazily by registerMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Set in onCreate; every broadcast this class sends or receives goes through it, so only
     * receivers in this process see them.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is non-null only while registered; onCreate registers it once and onDestroy
     * unregisters it and sets it back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * When non-null, it gets each status change after the status broadcast has been sent.
     */
    private StatusListener listener;
    /**
     * Key of the map held in cacheMap; empty until a file is chosen. It is the default file for
     * save and load commands, and it tags download intents so results can be matched to the map in
     * use.
     */
    private String currentFileName = "";
    /**
     * A load to start when the running save ends; startLoading clears it once that load starts.
     */
    private String pendingLoadFileName = "";
    /**
     * File of the save or load in flight, or empty when none runs; a request for the same name is
     * dropped while it is set. onCreate sets both to empty.
     */
    private String savingFileName;
    private String loadingFileName;
    /**
     * Turns AudioCacheMap delete results into a DELETED broadcast, or an ERROR broadcast with a
     * message naming the path.
     */
    private AudioCacheMap.DeleteResultListener mapDeleteListener = new AudioCacheMap.DeleteResultListener() {

        @Override
        public final void deleteResult(String fromUri, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorMessage(fromUri,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created with the instance, before onCreate. onDestroy sets it to null, which is why the
     * public accessors check it first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);
    /**
     * Attached to whichever map is current, so every item state change marks the cache as changed
     * and is broadcast.
     */
    private AudioTask.StatusListener internalStatusListener = new AudioTask.StatusListener() {

        @Override
        public final void onStatusChanged(String file, CacheState state) {
            // Moving this past lastSaveTime makes hasChanged true, so the next saveIfChanged
            // writes the map.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(ACTION_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state is sent as the enum constant's name, a String, not the enum itself.
            intent.putExtra(EXTRA_STATUS, state.name());
            intent.putExtra(EXTRA_FILE, file);
            broadcastManager.sendBroadcast(intent);

            // also fire callback
            if (listener != null) {
                listener.onStatusChanged(file, state);
            }
        }
    };
    /**
     * Millisecond times from System.currentTimeMillis; lastSaveTime holds the start time of the
     * last save that reported SAVED.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;
    private NotificationManager notificationManager;
    /**
     * Downloads started by startDownload that have not yet ended; the result that brings it to
     * zero stops the service.
     */
    private int activeDownloads;
    /**
     * URIs queued or downloading, with duplicates collapsed by the set; set back to null whenever
     * it empties, so readers check for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Records that a cache file was consumed or missing on a merge load, so loadAndMerge no longer
     * asks for it. A null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String fileName) {
        int nameLength = 0;
        if (fileName != null) {
            nameLength = fileName.length();
        }
        if (nameLength > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    // The key is the prefix plus the file name, so a file named "books" gets
                    // "notfound_books"; apply writes in the background.
                    edit.putBoolean("notfound_" + fileName, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Sets up the notification channel, the current map and the four result receivers; receivers
     * must be registered before any command starts a helper, or its first result would be missed.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; the id "audio_cache" must match the one in
        // getNotificationBuilder. Low importance with secret lock-screen visibility, no badge,
        // lights or vibration keeps download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelName = getString(R.string.audio_manager_notification_channel);
            final int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache", channelName, importance);
            notificationChannel.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Keeps the map made by the field initializer and replaces only a null map or the shared
        // EMPTY instance, which must not get this service's listeners.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }
        cacheMap.statusListener =
                internalStatusListener;

        // Listens for every FileDownloader result; the sent intents here and elsewhere add
        // CATEGORY_DEFAULT to match these filters.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.caltavik.kalimosodo.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.caltavik.kalimosodo.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.caltavik.kalimosodo.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.caltavik.kalimosodo.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.caltavik.kalimosodo.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.caltavik.kalimosodo.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.caltavik.kalimosodo.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.caltavik.kalimosodo.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared so the first save after creation is not mistaken for one already
                // running.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.caltavik.kalimosodo.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.caltavik.kalimosodo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.caltavik.kalimosodo.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.caltavik.kalimosodo.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Same as for saves: no load counts as running at creation.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.caltavik.kalimosodo.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.caltavik.kalimosodo.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.caltavik.kalimosodo.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    /**
     * Handles commands sent with startService; every branch returns START_NOT_STICKY, so the
     * system does not recreate the service by itself after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();

        // ACTION_START does no work: startDownload sends it only so the service counts as started
        // and outlives its bound clients.
        if (action.equals(ACTION_START)) {

        } else if (action.equals(ACTION_SAVE_CACHE)) {

            // A missing or empty name falls back to the current file; if both are empty,
            // startSaving receives an empty or null name and does nothing.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0)
                    && (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            // Absent extra defaults to false, meaning save unconditionally.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasChanged()) {
                saveCache(fileName);
            }

        } else if (action.equals(ACTION_LOAD_CACHE)) {

            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0)
                    && (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            // Same fallback as for saves; startLoading drops an empty name or one whose load is
            // already running.
            startLoading(fileName);

        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {

            // Missing booleans default to false and a missing PendingIntent is null, which
            // startDownload accepts.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals(ACTION_DELETE)) {

            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // The boolean result is discarded here; the outcome reaches listeners as a DELETED or
            // ERROR broadcast.
            deleteCache(fromUri);

        }
        return START_NOT_STICKY;
    }

    /**
     * Saves the current map under currentFileName only when a change came after the last completed
     * save. Called when the last download ends and from onDestroy.
     */
    private void saveIfChanged() {

        if (hasChanged()) {

            startSaving(currentFileName, cacheMap);
        }
    }

    private void saveCache(String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * Registers the map under fileName so it can be found with getCacheMap, then starts the saver
     * with just the name. Skips a null or empty name, a null map, or a name whose save is already
     * running.
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0
            && cacheMap != null && !(fileName.equals(savingFileName))) {

            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(fileName, cacheMap);
            intent.putExtra(EXTRA_FILENAME, fileName);
            // Set before starting so a second request for the same file, arriving before the SAVED
            // result, is dropped.
            savingFileName = fileName;
            // The start time, not the finish time, is what the SAVED handler copies into
            // lastSaveTime.
            saveStartTime = System.currentTimeMillis();
            // ContextCompat uses startForegroundService on API 26 and up and startService below.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts AudioCacheLoader for fileName; the outcome comes back to AudioCacheLoaderReceiver,
     * which clears loadingFileName again.
     */
    final void startLoading(String fileName) {
        if (fileName != null && fileName.length() > 0
            && !(fileName.equals(loadingFileName))) {

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            loadingFileName = fileName;
            startService(intent);

            // A load queued for after the save is now running, so it must not be started a second
            // time from the saver receiver.
            if (fileName.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * A null map removes the entry for key; a null or empty key is ignored. ConcurrentHashMap
     * rejects null keys and values, which these checks keep out.
     */
    public static void registerMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any map was registered, or when nothing is
     * registered under key.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key != null && key.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(key);
        }
        return null;
    }

    /**
     * Asks the loader to read fileName with MERGE_AND_DELETE set, so its LOADED result merges the
     * map in use into it and deletes the file. Skipped for a file flagged by markNotFound or for
     * the current file.
     */
    public final void loadAndMerge(String fileName) {
        if (fileName.length() > 0) {

            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }

            // For example, with current file "b", loadAndMerge("a") starts a merge load of "a"
            // once; after that load, "a" is flagged and later calls do nothing.
            if (!notFound && !fileName.equals(currentFileName)) {

                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);
                intent.putExtra("com.caltavik.kalimosodo.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Makes the map for fileName the current one. If no map is registered, the map in use (when
     * merge is set, else an empty one) is registered and a load is started, and the LOADED result
     * calls back here with merge on. If a map is registered, the listeners move onto it and, when
     * merge is set, the map in use is merged into it first.
     */
    private void setCurrentCache(String fileName, boolean merge) {

        AudioCacheMap loadMap = getCacheMap(fileName);
        if (loadMap == null) {

            // make sure this consumer has a map at least, even if it's empty
            if (!merge || cacheMap == null) {
                // A fresh map replaces the old one when not merging, so items of the previous file
                // do not carry over to the new one.
                cacheMap = new AudioCacheMap(mapDeleteListener);
            }
            cacheMap.statusListener = internalStatusListener;
            // Registering before loading lets the LOADED handler find this map under the new name.
            registerMap(fileName, cacheMap);

            // Does nothing if a load of this file is already running.
            startLoading(fileName);

        } else {

            loadMap.deleteListener = mapDeleteListener;
            loadMap.statusListener = internalStatusListener;

            // merge current map with new map
            if (merge && cacheMap != null && (loadMap != cacheMap)) {
                // The map in use is merged into the registered one, which then becomes current.
                loadMap.merge(cacheMap);
            }
            cacheMap = loadMap;
        }
        // Set last, and before any load result can be delivered, since the LOADED handler applies
        // a plain load only when the name equals currentFileName.
        currentFileName = fileName;
    }

    /**
     * Switches the current map to fileName. From a named file, the old map is registered and saved
     * first, then replaced without merging. From no file, or with no map after onDestroy, the
     * items in use are merged into the new file's map.
     */
    public final void switchCache(String fileName) {

        // A null name is not checked before this call.
        if (fileName.length() > 0) {

            if (cacheMap != null) {

                if (!fileName.equals(currentFileName)) {
                    if (!(currentFileName == null || currentFileName.length() <= 0)) {

                        // make sure the current map is registered under its current key
                        registerMap(currentFileName, cacheMap);

                        // save the map for the current file so it can be restored
                        // later if maps are simply swapped in and out of memory
                        saveCache(currentFileName);

                        // now switch the current map to the new map and load data from disk if available
                        setCurrentCache(fileName, false);
                    } else {
                        // With no current file, the items gathered so far are kept and become part
                        // of the new file's map.
                        setCurrentCache(fileName, true);
                    }

                } else {
                    // already there
                }

            } else {

                setCurrentCache(fileName, true);
            }
        }
    }

    /**
     * Both times start at zero, so a fresh service reports no change. lastChangeTime moves on
     * every status change and every applied load; lastSaveTime moves only on the saver's SAVED
     * result, to the time that save started.
     */
    private boolean hasChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Lazily creates the set; a URI already in it stays a single entry.
     */
    private void markQueued(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * A null URI or an empty (null) set counts as not pending.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null)
                && (fromUri != null) && (pendingDownloads.contains(fromUri));
    }

    /**
     * Plain download: no overwrite, no autoplay, no PendingIntent.
     */
    public final boolean requestDownload(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Built once by getNotificationBuilder and reused, so progress updates change only text and
     * progress on the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder
                    = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present
     * (announced by ALREADY_IN_CACHE), or newly queued. Returns false when there is no map, the
     * URI is null or empty, or caching is disabled.
     */
    public final boolean startDownload(String fromUri,
                                       boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // A second request for a queued or downloading URI is accepted without starting another
        // download.
        if (isPending(fromUri)) {
            return true;
        }

        // check argument
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {

                // check if this file is already in cache
                do {
                    // An item marked cached whose file is gone falls through and is downloaded
                    // again.
                    if ((!overwrite) && cacheMap.isCached(fromUri)) {

                        String toPath = cacheMap.getPath(fromUri);
                        File file = new File(toPath);
                        if (file.exists()) {
                            // Setting READY goes through the status listener, so a STATUS_CHANGE
                            // broadcast goes out before ALREADY_IN_CACHE.
                            cacheMap.setState(fromUri, CacheState.READY);
                            Intent intent = new Intent();
                            intent.setAction("com.caltavik.kalimosodo.AudioCache.broadcast.ALREADY_IN_CACHE");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra(EXTRA_FROM_URI, fromUri);
                            intent.putExtra(EXTRA_TO_PATH, toPath);
                            broadcastManager.sendBroadcast(intent);
                            return true;
                        }
                    }

                    // Checked after the cache lookup, so items already on disk are still reported
                    // when caching is disabled.
                    if (!CacheSettings.isCacheEnabled()) {
                        return false;
                    }

                    // start downloader
                    cacheMap.setState(fromUri, CacheState.QUEUED);

                    File file = new File(cacheMap.getDirectory());
                    // Creates the cache directory if missing; the result of mkdirs is not checked.
                    file.mkdirs();

                    // The target path is made and stored in the map before the download starts,
                    // and the same path goes into the downloader intent.
                    String toPath = cacheMap.createPath(fromUri);
                    cacheMap.setPath(fromUri, toPath);

                    Notification notification
                            = getNotificationBuilder()
                            .setContentText("")
                            .build();

                    // Started as well as bound, so the download's result still reaches the cache
                    // after the screen unbinds; it stops itself once no download is left.
                    startService(new Intent(ACTION_START, null, this, AudioCacheService.class));
                    // display the notification
                    ++activeDownloads;
                    // The same notification id is reused by the PROGRESS handler, so progress
                    // updates replace this notification.
                    startForeground(R.id.audio_download_notification, notification);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
                    intent.putExtra("com.caltavik.kalimosodo.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    // Tags the download with the current cache file, which FileDownloaderReceiver
                    // compares with currentFileName to tell whether the result belongs to the map
                    // in use.
                    intent.putExtra("com.caltavik.kalimosodo.extra.AUDIO_CACHE_FILENAME",
                            currentFileName);
                    intent.putExtra("com.caltavik.kalimosodo.extra.TIMESTAMP",
                            System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                    }

                    // disable file overwriting in FileDownloader
                    // because we have already handled it here
                    intent.putExtra(EXTRA_OVERWRITE, false);

                    // text/html is listed as an unacceptable content type for the download.
                    ArrayList<String> unacceptableContentTypes = new ArrayList<>();
                    unacceptableContentTypes.add("text/html");
                    intent.putStringArrayListExtra("com.caltavik.kalimosodo.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptableContentTypes);
                    startService(intent);

                    // Marked only after the downloader is started, so isPending and the result
                    // handlers treat it as a counted download.
                    markQueued(fromUri);
                    return true;

                } while (false);
            }
        }
        return false;
    }

    /**
     * Sends CANCEL to the downloader only for items in QUEUED or DOWNLOADING; the outcome arrives
     * later as a CANCELLED result, which updates the state and counters.
     */
    public final void cancelDownload(String fromUri) {

        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {

                CacheState cacheState = cacheMap.getState(fromUri);
                if (cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING) {

                    Intent intent = new Intent(
                            "com.caltavik.kalimosodo.FileDownloader.action.CANCEL", null,
                            getApplicationContext(),
                            FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra("com.caltavik.kalimosodo.extra.TIMESTAMP",
                            System.currentTimeMillis());
                    intent.putExtra("com.caltavik.kalimosodo.extra.AUDIO_CACHE_FILENAME",
                            currentFileName);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns false when there is no map, the URI is null or empty, caching is disabled or the
     * item is not cached; true otherwise. Success or failure is then announced as DELETED or
     * ERROR.
     */
    public final boolean deleteCache(final String fromUri) {

        do {
            if (cacheMap != null) {
                if (fromUri != null && fromUri.length() > 0) {

                    // check if this file has been cached
                    if (!CacheSettings.isCacheEnabled() || !cacheMap.isCached(fromUri)) {
                        break;
                    }

                    final String path = cacheMap.getPath(fromUri);
                    // The task may end after onDestroy has dropped cacheMap, so it updates this map.
                    final AudioCacheMap map = cacheMap;
                    if (path != null && path.length() > 0) {

                        File file = new File(path);
                        if (file.exists()) {

                            // The delete runs as an async task; its callback clears the cached
                            // flag, resets the state to READY and broadcasts DELETED, or
                            // broadcasts ERROR.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                                @Override
                                public void onDeleted(boolean success) {
                                    if (success) {
                                        map.setCached(fromUri, false);
                                        map.setState(fromUri, CacheState.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            // The file is already gone, so the entry is cleared at once; no
                            // DELETED broadcast is sent in this case.
                            cacheMap.setCached(fromUri, false);
                            cacheMap.setState(fromUri, CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        } while (false);

        return false;
    }

    /**
     * With no map, an empty item from CacheItem.empty is returned.
     */
    public final CacheItem getItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    /**
     * The read accessors answer false with no map; the setters below do nothing then.
     */
    public final boolean isTracked(String uri) {
        if (cacheMap != null) {
            return cacheMap.isTracked(uri);
        }
        return false;
    }

    public final boolean isInCache(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }
        return false;
    }

    public final void setItemFlag(String uri, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(uri, cached);
        }
    }

    public final void setItemProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    public final void setItemState(String uri, CacheState cacheState) {
        if (cacheMap != null) {
            cacheMap.setState(uri, cacheState);
        }
    }

    /**
     * Maps a cache item's path, or its file name, to that file in the cache directory.
     */
    public final String getItemPath(String path) {
        if (cacheMap != null) {
            // Keeps only the last name segment of path; for example, "x/y/song.mp3" with cache
            // directory "c" gives "c/song.mp3".
            return new File(cacheMap.getDirectory(), new File(path).getName()).getPath();
        }
        // Without a map there is no directory, so an empty string is returned.
        return "";
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Unregisters the receivers first, then saves any unsaved changes while cacheMap is still set,
     * then detaches the listeners and drops the map.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName lets the final saveIfChanged start even if another save of
            // the same file was running.
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The receivers are gone, so this save's result no longer updates lastSaveTime.
        saveIfChanged();

        if (cacheMap != null) {
            // Detached so later status changes or deletes on this map, which may still sit in
            // cacheMaps, do not reach this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind wraps this instance in a new ServiceBinder, so bound clients can call the
        // public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * The broadcast helpers send local intents with CATEGORY_DEFAULT so receivers filtering on
     * that category match them.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        final String intentAction = "com.caltavik.kalimosodo.AudioCache.broadcast.DOWNLOADED";
        Intent intent = new Intent();
        intent.setAction(intentAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        final String intentAction = "com.caltavik.kalimosodo.AudioCache.broadcast.LOADED";
        Intent intent = new Intent();
        intent.setAction(intentAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        final String intentAction = "com.caltavik.kalimosodo.AudioCache.broadcast.CANCELLED";
        Intent intent = new Intent();
        intent.setAction(intentAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        final String intentAction = "com.caltavik.kalimosodo.AudioCache.broadcast.DELETED";
        Intent intent = new Intent();
        intent.setAction(intentAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error without a message; EXTRA_FILE is set to an empty string.
     */
    final void broadcastError() {
        final String intentAction = "com.caltavik.kalimosodo.AudioCache.broadcast.ERROR";
        Intent intent = new Intent();
        intent.setAction(intentAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String errorMessage) {
        final String intentAction = "com.caltavik.kalimosodo.AudioCache.broadcast.ERROR";
        Intent intent = new Intent();
        intent.setAction(intentAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * isCurrent is true when the result was tagged with the file in use. Results are accepted when
     * current or when the map in use tracks the URI; others are passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            String audioCacheFilename =
                    intent.getStringExtra("com.caltavik.kalimosodo.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent =
                    (audioCacheFilename != null
                    && audioCacheFilename.equals(currentFileName));

            // Re-marks the URI as pending, so it counts as pending even if this download was not
            // queued by this instance.
            if ("com.caltavik.kalimosodo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {

                    if (isCurrent || cacheMap.isTracked(fromUri)) {

                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setState(fromUri, CacheState.DOWNLOADING);

                        markQueued(fromUri);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.caltavik.kalimosodo.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.caltavik.kalimosodo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {

                    if (isCurrent || cacheMap.isTracked(fromUri)) {

                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // The cached flag and the DOWNLOADED state are set before autoplay fires,
                        // so the played item already reads as cached.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setState(fromUri, CacheState.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored; the download is still
                                    // recorded.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }

                        // Computed before the URI is removed below; after removal isPending would
                        // report false.
                        boolean normalDownload = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // Only counted downloads decrement. For example, with two active, the
                        // first DOWNLOADED leaves one and the second saves the map, removes the
                        // notification and stops the service.
                        if (normalDownload) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                                stopSelf();
                            }
                        }
                    }

                    // A result tagged with another cache file, for a URI the map in use does not
                    // track, belongs to a map that is not in use. AudioCacheUpdater records it in
                    // that file, and its SAVED result finishes the bookkeeping in
                    // AudioCacheUpdaterReceiver. All of the original extras are copied, so the
                    // autoplay settings travel with it.
                    if (!isCurrent && !cacheMap.isTracked(fromUri)) {

                        // The extras are checked again because this path can run for a URI the map
                        // does not track.
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()) {
                            if (fromUri != null && !fromUri.isEmpty()) {
                                if (toPath != null && !toPath.isEmpty()) {
                                    Intent updaterIntent =
                                            new Intent("com.caltavik.kalimosodo.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // The original extras are copied first, then the updater
                                        // keys are written over them.
                                        updaterIntent.putExtras(intent.getExtras());
                                    }
                                    updaterIntent.putExtra("com.caltavik.kalimosodo.extra.AUDIO_CACHE_FILENAME",
                                            audioCacheFilename);
                                    updaterIntent.putExtra("com.caltavik.kalimosodo.extra.KEY", fromUri);
                                    updaterIntent.putExtra("com.caltavik.kalimosodo.extra.PATH", toPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            }

            // Updates the notification only; the map's progress is not changed here. Missing byte
            // counts default to 0.
            if ("com.caltavik.kalimosodo.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {

                    if (isCurrent || cacheMap.isTracked(fromUri)) {

                        long bytesSoFar =
                                intent.getLongExtra("com.caltavik.kalimosodo.extra.PROGRESS_BYTES", 0);
                        long totalBytes =
                                intent.getLongExtra("com.caltavik.kalimosodo.extra.TOTAL_BYTES", 0);
                        String contentText = "";
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (toPath != null) {
                            // The text is the last path segment, split on '/' or, if none, on
                            // '\\'; for example "dir/song.mp3" shows "song.mp3".
                            int index = toPath.lastIndexOf('/');
                            if (index < 0) {
                                index = toPath.lastIndexOf('\\');
                            }
                            contentText = (index >= 0) ? toPath.substring(index + 1) : toPath;
                        }

                        Notification notification
                                = getNotificationBuilder()
                                .setContentText(contentText)
                                .setProgress((int) totalBytes, (int) bytesSoFar, false)
                                .build();

                        notificationManager
                                .notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // Unlike DOWNLOADED, the pending entry is removed only for counted downloads.
            if ("com.caltavik.kalimosodo.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {

                    if (isCurrent || cacheMap.isTracked(fromUri)) {

                        cacheMap.setState(fromUri, CacheState.CANCELLED);

                        boolean normalDownload = isCurrent || isPending(fromUri);
                        if (normalDownload) {

                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                                stopSelf();
                            }
                        }
                    }
                }
            }

            if ("com.caltavik.kalimosodo.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {

                    if (isCurrent || cacheMap.isTracked(fromUri)) {

                        cacheMap.setState(fromUri, CacheState.ERROR);

                        String errorMessage =
                                intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A non-empty message is passed on with the URI; otherwise a bare error
                        // with no message is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            final String errorIntentAction = "com.caltavik.kalimosodo.AudioCache.broadcast.ERROR";
                            errorIntent.setAction(errorIntentAction);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            errorIntent.putExtra(EXTRA_FILE, fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        boolean normalDownload = isCurrent || isPending(fromUri);
                        if (normalDownload) {

                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                                stopSelf();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for the save now running, so a late result for an earlier file changes
     * nothing. Whatever the outcome, a load queued in pendingLoadFileName starts afterwards.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.caltavik.kalimosodo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {

                    // The save counts from when it started, so a status change made while the
                    // saver wrote the file still makes hasChanged true.
                    lastSaveTime = saveStartTime;

                    final String intentAction = "com.caltavik.kalimosodo.AudioCache.broadcast.SAVED";
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(intentAction);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Cleared before starting the queued load, so a save of the same file can be
                    // requested again.
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoading(pendingLoadFileName);
                        // startLoading already clears a matching name; this clears it even when
                        // the load was dropped as already running.
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.caltavik.kalimosodo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {

                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.caltavik.kalimosodo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {

                    broadcastError();
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A merge load folds the map in use into the loaded map and deletes
     * the file; a plain load is applied only to the current file. For merge loads, errors are
     * ignored and FILE_NOT_FOUND only sets the flag.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.caltavik.kalimosodo.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {

                    if (intent.getBooleanExtra("com.caltavik.kalimosodo.extra.MERGE_AND_DELETE", false)) {

                        boolean merged = false;
                        // Merging a file into itself is skipped, as loadAndMerge also does.
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // merge the given file with the current map

                            AudioCacheMap loadMap = getCacheMap(fileName);
                            if (loadMap != null) {

                                if (loadMap != null) {
                                    loadMap.deleteListener = mapDeleteListener;
                                    loadMap.statusListener = internalStatusListener;
                                    // The map in use is merged into the loaded one, which then
                                    // becomes current.
                                    if (loadMap != cacheMap && cacheMap != null) {
                                        loadMap.merge(cacheMap);
                                    }
                                    cacheMap = loadMap;

                                    // The registry entry for the current file is pointed at the
                                    // merged map, so the next save writes the merged items.
                                    registerMap(currentFileName, cacheMap);
                                }
                                // The consumed file lives in the app's private files directory; it
                                // is deleted in the background and the outcome is not checked.
                                File deleteFile = getFileStreamPath(fileName);
                                String deletePath = deleteFile.getAbsolutePath();
                                if (deleteFile.exists()) {

                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                                        @Override
                                        public void onDeleted(boolean success) {
                                        }
                                    });
                                    task.execute(deletePath);
                                }
                                // Flagged and unregistered so later loadAndMerge calls skip this
                                // file and the registry holds no stale map for it.
                                markNotFound(AudioCacheService.this, fileName);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }

                                merged = true;
                            }
                        }
                        if (merged) {
                            // Marks the merge as a change; for example, with lastSaveTime 1000 and
                            // this set to 1500, hasChanged turns true and the next saveIfChanged
                            // writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }

                    } else {
                        // A plain load result is applied only if its file is still the current
                        // one. A load for a file that was switched away from is dropped, and a new
                        // request for that file may start a load again.
                        if (fileName.equals(currentFileName)) {

                            // If the registry entry for this file is now a different map than
                            // cacheMap, the map in use is merged into it and it becomes current;
                            // if it is still cacheMap, nothing is merged.
                            setCurrentCache(fileName, true);


                            if (fileName.equals(pendingLoadFileName)) {
                                pendingLoadFileName = "";
                            }
                            // Marks the loaded data as a change, so hasChanged reports true until
                            // a later save completes.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);


                            loadingFileName = "";
                        } else if (fileName.equals(loadingFileName)) {
                            // The stale load has ended, so its name no longer blocks a new load of
                            // that file.
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.caltavik.kalimosodo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the running load's cancellation is announced; a stale one is ignored.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.caltavik.kalimosodo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra("com.caltavik.kalimosodo.extra.MERGE_AND_DELETE", false)) {
                    // A missing file on a merge load is flagged so loadAndMerge stops asking for
                    // it; no error is broadcast.
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.caltavik.kalimosodo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Errors on merge loads are dropped; the loadingFileName guard concerns plain
                // loads.
                if (!intent.getBooleanExtra("com.caltavik.kalimosodo.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Finishes downloads whose results were passed to AudioCacheUpdater because they belonged to a
     * cache file not in use. Counted downloads release their slot in activeDownloads as in
     * FileDownloaderReceiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.caltavik.kalimosodo.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.caltavik.kalimosodo.extra.KEY");
                if (key != null && key.length() > 0) {

                    String toPath = intent.getStringExtra("com.caltavik.kalimosodo.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra(
                            AudioCacheService.EXTRA_AUTOPLAY, false);
                    // Autoplay fires here rather than in FileDownloaderReceiver for these
                    // downloads, once the updater has saved the item.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }
                    // Only downloads this instance counted touch activeDownloads; others are just
                    // announced.
                    boolean normalDownload = isPending(key);
                    if (normalDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, toPath);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                            stopSelf();
                        }

                    } else {
                        broadcastDownloaded(key, toPath);
                    }
                }

            } else if ("com.caltavik.kalimosodo.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.caltavik.kalimosodo.extra.KEY");
                if (key != null && key.length() > 0) {

                    // A cancelled or failed update sends no broadcast; it only releases the
                    // download's slot when it was counted.
                    boolean normalDownload = isPending(key);
                    if (normalDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                            stopSelf();
                        }
                    }
                }

            } else if ("com.caltavik.kalimosodo.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.caltavik.kalimosodo.extra.KEY");
                if (key != null && key.length() > 0) {

                    boolean normalDownload = isPending(key);
                    if (normalDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                            stopSelf();
                        }
                    }
                }
            }
        }
    }

}
