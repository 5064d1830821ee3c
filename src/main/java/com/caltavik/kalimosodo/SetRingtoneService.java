/*
 * Runs each request on IntentService's worker thread: it opens the track, copies it into the
 * public folder for the requested sound type, registers the copy in the MediaStore and makes that
 * entry the default. From Android 10 the MediaStore creates the file and receives the bytes
 * through the entry's stream. Earlier versions write the file directly and register it by path.
 * Any IOException or RuntimeException becomes the error broadcast, and the toast is posted to the
 * main thread because this thread has no looper.
 */
package com.caltavik.kalimosodo;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound. The track (a packaged
 * asset, or a remote file from its cached copy or downloaded) is copied to the shared folder for
 * that kind of sound and added to the MediaStore, and the new entry becomes the default. The
 * outcome is broadcast locally as RINGTONE_SET or ERROR (with ERROR_MESSAGE) and shown in a toast.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.caltavik.kalimosodo.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.caltavik.kalimosodo.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.caltavik.kalimosodo.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_ERROR_MESSAGE = "com.caltavik.kalimosodo.extra.ERROR_MESSAGE";
    public static final String ACTION_RINGTONE_SET = "com.caltavik.kalimosodo.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.caltavik.kalimosodo.SetRingtoneService.ERROR";

    private static final String CACHE_FILE = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Defaults to a ringtone when the extra is missing. Any type other than notification or
        // alarm is labelled and filed as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String label = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);

        Intent result;
        String message;
        try {
            Uri uri = addToMediaStore(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(ACTION_RINGTONE_SET);
            message = getString(R.string.sound_set, label);
        } catch (IOException | RuntimeException e) {
            result = new Intent(ACTION_ERROR);
            // String.valueOf turns a null message into the text "null" instead of failing.
            result.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
            message = getString(R.string.unable_to_set_sound, label, String.valueOf(e.getMessage()));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);

        final String text = message;
        // IntentService stops itself once the intent is handled, so the toast uses the application
        // context rather than this service.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Copies the track into the folder for its kind of sound and returns its MediaStore entry. */
    private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // The file name is the uri's last path segment; for example "a/b/song.mp3" gives
        // "song.mp3", and "mp3" is used for the MIME lookup.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        // An unknown extension gives a null MIME type, which is stored as it is.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // Only the flag that matches the type is set true; for any other type value none of them
        // is.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        // The track is opened before any MediaStore row exists, so a source that cannot be opened
        // fails without leaving an entry.
        InputStream in = openTrack(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the MediaStore creates the file in the shared folder.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // IS_PENDING keeps the new entry hidden from other apps until the copy finishes
                // and the flag is cleared below.
                values.put(MediaStore.MediaColumns.IS_PENDING, true);
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("MediaStore refused " + name);
                }
                // copy closes the output stream; the input is closed in finally.
                copy(in, resolver.openOutputStream(uri));
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, false);
                resolver.update(uri, done, null, null);
                return uri;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is ignored, so a folder that cannot be made shows up as a
            // FileNotFoundException from FileOutputStream.
            dir.mkdirs();
            // An existing file with the same name is overwritten.
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + file);
            }
            return uri;
        } finally {
            in.close();
        }
    }

    /** A packaged asset from the playlist folder; a remote file from its cached copy or the web. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder + "/" + item.uri);
        }
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        // A cache entry whose file is gone is ignored, and the track is fetched again from its
        // URL.
        if (cacheMap != null && cacheMap.isCached(item.uri)) {
            File cached = new File(cacheMap.getPath(item.uri));
            if (cached.exists()) {
                return new FileInputStream(cached);
            }
        }
        return new URL(item.uri).openStream();
    }

    /**
     * Closes only the output stream, even on error; the caller owns the input and closes it.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
