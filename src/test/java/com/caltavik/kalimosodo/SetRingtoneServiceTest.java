/*
 * Checks that SetRingtoneService, started with an asset AudioItem, an asset folder and the
 * notification type, copies the asset into the media store as a notification sound and makes it
 * the default, or reports failure when the asset is absent. The helper registers a local receiver
 * that records each broadcast action into the shared list, starts the service the way the screens
 * do, then polls until a broadcast arrives. Each test then checks the recorded actions, the latest
 * toast and, on success, the stored copy.
 */
package com.caltavik.kalimosodo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * The asset folder the service reads from; the success test opens FOLDER plus "/tone_a.wav"
     * itself, so it expects the service to join folder and item name that way.
     */
    private static final String FOLDER = "Audio481438/playlist_912670_653135_481438";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by the receiver and read by the wait loop; JUnit builds a new test
     * instance per method, so each test starts with an empty list.
     */
    private final List<String> broadcasts = new ArrayList<>();

    /** Starts the service as the screens do and waits for its broadcast. */
    private void setNotificationSound(String asset) throws InterruptedException {
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager.sendBroadcast only posts delivery to the main thread, so the
        // receiver runs when the main looper is idled in the loop below, not while the service
        // sends.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM,
                        new AudioItem(asset, "Tone", "", AudioItem.TrackType.ASSET))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, FOLDER)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        // The service may finish after startCommand returns, so each pass below sleeps to let
        // other threads progress and then idles the main looper to deliver queued broadcasts and
        // toasts.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // At most 200 passes of 50 ms, about ten seconds; if nothing arrives the loop ends quietly
        // and the assertion on the list fails with an empty list.
        for (int i = 0; i < 200 && broadcasts.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void assetBecomesTheDefaultNotificationSound() throws Exception {
        setNotificationSound("tone_a.wav");

        // Exactly one action is expected, so a success that also sent ACTION_ERROR would fail
        // here.
        assertEquals(List.of(SetRingtoneService.ACTION_RINGTONE_SET), broadcasts);
        assertEquals("The notification sound is set", ShadowToast.getTextOfLatestToast());
        // The URI comes back from the system setting, so this proves the copy became the default,
        // and the query then checks that its row is marked as a notification and filed under
        // Notifications.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.MediaColumns.RELATIVE_PATH},
                null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getInt(0));
            assertTrue(cursor.getString(1).startsWith("Notifications"));
        }
        // Comparing every byte proves the whole asset was copied, not just that a row exists.
        try (InputStream copy = context.getContentResolver().openInputStream(uri);
             InputStream asset = context.getAssets().open(FOLDER + "/tone_a.wav")) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void missingAssetGivesError() throws Exception {
        setNotificationSound("missing.wav");

        assertEquals(List.of(SetRingtoneService.ACTION_ERROR), broadcasts);
        // Only the prefix is checked, so the toast may add detail after it.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to set the notification sound"));
    }
}
