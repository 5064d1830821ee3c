/*
 * Runs every screen class that can be loaded through the same user-level jobs under Robolectric,
 * one run of each test per screen. Each test opens the screen through open, which builds the
 * activity on controller and waits until the feed has been added to the list. The helpers then
 * reach rows, menus and context menu entries only through ids shared by all screens.
 * ScreenTestSupport supplies the bound services and delivers started service intents while it
 * idles the main looper. One media server process is started for the whole class; tests that stop
 * it start it again before they end.
 */
package com.caltavik.kalimosodo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of every joined screen, each run through the screen as a user runs it, against the
 * stand-in media server. A screen is driven only through what all screens share: its layouts'
 * view ids, the menu ids, the context menu groups, the broadcasts and the services.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    /**
     * The run label {0} is the first array element, the screen's simple name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return screens("Audio481444", "Audio481440", "Audio481658", "Audio481442", "Audio481438", "Audio481655", "Audio481662", "Audio481653", "Audio481664", "Audio481665");
    }

    /** The named screens that are in the build. */
    private static Collection<Object[]> screens(String... names) {
        List<Object[]> screens = new ArrayList<>();
        for (String name : names) {
            try {
                // Each entry pairs the name, used only as the run's label, with the class loaded
                // from the package. Names whose class cannot be loaded are dropped, so the
                // returned list can be shorter than the names given, or empty.
                screens.add(new Object[] {name, Class.forName("com.caltavik.kalimosodo." + name)});
            } catch (ClassNotFoundException e) {
                // left out of this build
            }
        }
        return screens;
    }

    private final Class<? extends Activity> screen;
    private ScreenTestSupport support;
    private ActivityController<? extends Activity> controller;

    /**
     * The name is taken only so the runner can label the run; only the class is kept.
     */
    public ScreenTest(String name, Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @BeforeClass
    public static void startServer() throws Exception {
        ScreenTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        ScreenTestSupport.finish();
    }

    @Before
    public void setUp() {
        // A new support object per test creates new service instances and binds them again, so the
        // services of one test are not the ones of the next.
        support = new ScreenTestSupport();
    }

    /** This screen's string or array resource named Audio<N>_<suffix>. */
    private int res(String type, String suffix) {
        // Builds names such as Audio481444_track_titles from the screen's simple name.
        // getIdentifier returns 0 when no resource has that name, and getString or getStringArray
        // with 0 then throws.
        return support.app.getResources().getIdentifier(screen.getSimpleName() + "_" + suffix, type,
                support.app.getPackageName());
    }

    /** Opens the screen with the intent and waits for its list of tracks, feed expanded. */
    private Activity open(Intent intent) throws InterruptedException {
        // setup takes the activity through create, start and resume and makes it visible, so the
        // views exist before awaitRows polls them.
        controller = Robolectric.buildActivity(screen, intent).setup();
        awaitRows();
        return controller.get();
    }

    private void awaitRows() throws InterruptedException {
        // Requiring more than four rows, not just an adapter, waits until the feed's episodes have
        // been added; opensFromTheStartScreen finds six rows at that point.
        support.await(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() > 4);
    }

    private RecyclerView rows() {
        return (RecyclerView) controller.get().findViewById(R.id.recycler);
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.title)).getText().toString();
    }

    /** The row of the track, scrolled into view. */
    private View row(int position) {
        // A RecyclerView has views only for laid-out positions. Scrolling, then idling so the
        // layout runs, keeps findViewByPosition from giving null for far rows such as 5.
        rows().scrollToPosition(position);
        support.idle();
        return rows().getLayoutManager().findViewByPosition(position);
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        controller.get().findViewById(id).performClick();
        support.idle();
    }

    /** The options menu in the action bar. */
    private Menu menu() {
        // The menu is looked up again on every call because recreate replaces the activity and its
        // toolbar.
        return ((Toolbar) controller.get().findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private void menuItem(int id) {
        menu().performIdentifierAction(id, 0);
        support.idle();
    }

    /** Long-presses the row and picks its context menu entry of the group; nothing runs after. */
    private void contextItem(int position, int group) {
        // The long press must be handled; otherwise no context menu dialog opens, and the latest
        // dialog below would be an older one.
        assertTrue(row(position).performLongClick());
        support.idle();
        // Robolectric shows the context menu as a platform AlertDialog whose list entries are the
        // MenuItems. The group id therefore picks the entry whatever its position or title.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (((MenuItem) entries.getItem(i)).getGroupId() == group) {
                // Only the first entry of the group is clicked. The helper returns without idling,
                // so callers decide whether to idle, take intents or wait.
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    /** Makes the screen again, as on rotation. */
    private void recreate() throws InterruptedException {
        // The controller stays the same but holds a new activity, so rows and the menu must be
        // found again afterwards.
        controller.recreate();
        awaitRows();
    }

    @Test
    public void opensFromTheStartScreenWithItsRowsAndGoesUp() throws Exception {
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        // The start screen's list is the first child of its content view.
        ListView list = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        String[] classes = start.getResources().getStringArray(R.array.start_screen_classes);
        // The row to click is this screen's position in start_screen_classes, found by full class
        // name, so each screen must be listed there.
        int entry = Arrays.asList(classes).indexOf(screen.getName());
        list.performItemClick(null, entry, entry);
        // The intent StartActivity started is used to build the screen, so whatever it carries
        // reaches the screen.
        Activity activity = open(shadowOf(start).getNextStartedActivity());

        assertEquals(activity.getString(res("string", "activity_title")), activity.getTitle().toString());
        String[] titles = activity.getResources().getStringArray(res("array", "track_titles"));
        assertEquals(titles[0], rowTitle(0));
        assertEquals(titles[1], rowTitle(1));
        assertEquals(titles[2], rowTitle(2));
        // The feed's three episodes follow.
        assertEquals(6, rows().getAdapter().getItemCount());
        // Row 5 is the last episode, and its title comes from the feed, not from track_titles.
        assertEquals("tone_659hz", rowTitle(5));

        // Going up both starts StartActivity and finishes this screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playsATappedRowWithItsControls() throws Exception {
        Activity activity = open(new Intent());
        String[] titles = activity.getResources().getStringArray(res("array", "track_titles"));
        row(0).performClick();
        support.idle();
        assertTrue(support.audioService.isPlaying());
        assertEquals(titles[0], text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        // The 3:00 total comes from ScreenTestSupport's media info, which gives every track 180000
        // ms.
        assertEquals("3:00", text(R.id.time_total));

        click(R.id.pause);
        assertTrue(support.audioService.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        // While paused, the current time blinks: it is hidden after 500 ms and shown again 500 ms
        // later.
        support.idleFor(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        support.idleFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.play);
        assertTrue(support.audioService.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // After play resumes, 1500 ms of looper time must leave the time shown, so the blinking
        // has stopped.
        support.idleFor(1500);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.next);
        assertEquals(titles[1], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(titles[0], text(R.id.track_title));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it. 90000 ms is
        // then shown as 1:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 90000, true);
        support.idle();
        assertEquals(90000, support.audioService.getPosition());
        assertEquals("1:30", text(R.id.time_current));

        menuItem(R.id.stop);
        assertTrue(support.audioService.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void autoPlaysTheIntentsTrackOnceNotAgainWhenRecreated() throws Exception {
        // AutoPlayTrack 1 plays the second track once the list is loaded.
        Activity activity = open(new Intent().putExtra("AutoPlayTrack", 1));
        support.await(() -> support.audioService.isPlaying());
        assertEquals(activity.getResources().getStringArray(res("array", "track_titles"))[1], text(R.id.track_title));
        menuItem(R.id.stop);
        // The recreated screen has the same intent and extra, yet the player must stay stopped:
        // the auto-play runs only once.
        recreate();
        assertTrue(support.audioService.isStopped());
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsAndHold() throws Exception {
        Activity activity = open(new Intent());
        // Each tap toasts the new mode. Repeat starts off, then goes to one track, all tracks and
        // back to off.
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

        // Modes chosen from the menu must outlast recreate, both as checked menu items and as the
        // repeat indicator's drawable.
        menuItem(R.id.shuffle_mode_on);
        menuItem(R.id.repeat_mode_single);
        recreate();
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
        ImageView repeat = (ImageView) controller.get().findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void trackInfoShowsDetailsAndStreamStatus() throws Exception {
        Activity activity = open(new Intent());
        String[] titles = activity.getResources().getStringArray(res("array", "track_titles"));
        String[] files = activity.getResources().getStringArray(res("array", "track_files"));
        // The packaged file's tags, as the retriever reads them.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor fd = activity.getAssets().openFd(
                screen.getSimpleName() + "/playlist_912670_653135_" + screen.getSimpleName().substring(5) + "/" + files[0]);
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Dialog info = trackInfo(0);
        assertEquals(titles[0], text(info, R.id.title_text));
        assertEquals("Artist", text(info, R.id.artist_text));
        assertEquals("Album", text(info, R.id.album_text));
        assertEquals("2019", text(info, R.id.year_text));

        info = trackInfo(2);
        // Row 2 is a stream. Its title gains the stream's current title after a blank line, and
        // the status text shows listener counts, here 0 and 0.
        assertEquals(titles[2] + "\n\ntone_440hz", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_current_listeners, 0, 0)));

        // Down, the status page is not had; up again, the kept URL is not asked again.
        ScreenTestSupport.stopServer();
        info = trackInfo(2);
        // The server is started again right after the request so later steps and tests have it.
        // The dialog was already built while the server was down.
        ScreenTestSupport.startServer();
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        recreate();
        info = trackInfo(2);
        // After recreate neither the stream title nor the status text comes back, even though the
        // server is up again.
        assertEquals(titles[2], text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoAskedBeforeRecreationShowsOnceThePlaylistIsBack() throws Exception {
        Activity activity = open(new Intent());
        String title = activity.getResources().getStringArray(res("array", "track_titles"))[0];
        // Group 6 is the entry trackInfo also uses. While the info loads, dialog 3 is the one
        // showing.
        contextItem(0, 6);
        // Android keeps the showing progress dialog in the saved state and makes it again on
        // restore, before the playlist is loaded again; Robolectric's dialogs leave that out.
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        Bundle dialogs = new Bundle();
        // The bundle is completed by hand in the layout Activity uses for managed dialogs: the ids
        // under android:savedDialogIds, and each dialog's state under android:dialog_<id>.
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", shadowOf(activity).getDialogById(3).onSaveInstanceState());
        state.putBundle("android:savedDialogs", dialogs);
        controller.pause().stop().destroy();
        // Restoring from the bundle makes dialog 3 again before the playlist is loaded. The info
        // dialog, id 2, must still appear once the list is back.
        controller = Robolectric.buildActivity(screen, new Intent()).setup(state);
        support.await(() -> shadowOf(controller.get()).getDialogById(2) != null);
        assertEquals(title, text(shadowOf(controller.get()).getDialogById(2), R.id.title_text));
    }

    /** Asks for the row's track info and waits for it; the dialog is closed with OK. */
    private Dialog trackInfo(int position) throws InterruptedException {
        contextItem(position, 6);
        // The info dialog counts only once it has a title_text view and is showing; an earlier
        // dialog without that view is not taken for it.
        support.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric prepares a managed dialog only when it makes it, where Android prepares it at
        // each show: it is made again for the next request.
        controller.get().removeDialog(2);
        support.idle();
        return info;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void sharesWhatPlaysAndARow() throws Exception {
        Activity activity = open(new Intent());
        String[] titles = activity.getResources().getStringArray(res("array", "track_titles"));
        String[] files = activity.getResources().getStringArray(res("array", "track_files"));
        row(0).performClick();
        support.idle();
        // Share from the menu names the track that is playing, which is why row 0 is played first.
        menuItem(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(activity.getString(R.string.listening_to, titles[0]), sent.getStringExtra(Intent.EXTRA_TEXT));

        // Sharing a row through context group 4 puts the row's file after its title.
        contextItem(2, 4);
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.listening_to, titles[2] + " " + files[2]),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsSoundsAfterAskingForPermissions() throws Exception {
        Activity activity = open(new Intent());
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        // Writing system settings is denied at the start, so setting a sound has to go through the
        // system settings screen first.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The ringtone: the system settings screen, then the storage permission.
        contextItem(0, 1);
        support.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        support.idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The op is allowed before the result arrives, as if the user had granted it on that
        // screen. The screen then asks for the storage permission.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The permission is granted in the app as well as in the result, so any later check of it
        // also passes.
        shadowOf(support.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The ringtone is set off the main thread, so the test polls until the system setting
        // holds a URI.
        support.await(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE) != null);

        contextItem(1, 2);
        support.await(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION) != null);
        // Row 2 is a live stream, so setting it as the alarm is refused with a toast and no alarm
        // URI is written.
        contextItem(2, 3);
        support.idle();
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refreshExpandsTheFeedAndTheListIsSavedAndLoaded() throws Exception {
        Activity activity = open(new Intent());
        // Called directly, not through menuItem, because menuItem idles, and idling would run the
        // started intent before it could be taken.
        menu().performIdentifierAction(R.id.refresh, 0);
        Intent expand = support.takeStarted();
        assertTrue(expand.getAction().endsWith("action.EXPAND"));
        // The expand intent is held back so the expanded refresh view can be seen. It is then run
        // by hand, and the view collapses once the expansion is done.
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
        support.start(expand);
        support.await(() -> !menu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(6, rows().getAdapter().getItemCount());

        // Once the manager has saved the expanded list, the file goes; stopping saves it again.
        SharedPreferences manager = activity.getSharedPreferences(
                "com.caltavik.kalimosodo." + screen.getSimpleName() + ".PlaylistManager", 0);
        // Waiting for SAVED makes sure the file is there to delete. Its return after stop then
        // shows that stopping writes it again.
        support.await(() -> "SAVED".equals(manager.getString("STATUS", null)));
        File saved = new File(activity.getFilesDir(), screen.getSimpleName() + "_playlist.json");
        assertTrue(saved.delete());
        controller.pause().stop();
        support.await(saved::exists);
        controller.destroy();
        // Made again within the day, the screen loads the saved list: the feed is not fetched.
        ScreenTestSupport.stopServer();
        open(new Intent());
        ScreenTestSupport.startServer();
        assertEquals("tone_659hz", rowTitle(5));
    }

    @Test
    public void downloadsCancelsDeletesAndPlaysAnEpisodeThroughTheCache() throws Exception {
        Activity activity = open(new Intent());
        String downloaded = activity.getString(R.string.status_downloaded);
        // Group 12 downloads row 3. Its cache item's path must then exist on disk, and group 19
        // must remove both the file and the downloaded status.
        contextItem(3, 12);
        support.await(() -> description(3).contains(downloaded));
        String episode = ((PlaylistAdapter) rows().getAdapter()).getItem(3).uri;
        File file = new File(support.cacheService.getItem(episode).path);
        assertTrue(file.exists());
        contextItem(3, 19);
        support.await(() -> !file.exists() && !description(3).contains(downloaded));

        // Cancelled while its download is still queued.
        contextItem(4, 12);
        // Taking the intent keeps the download queued. The cancel, group 13, runs first, and only
        // then does the queued download run, which must end CANCELLED.
        Intent queued = support.takeStarted();
        assertTrue(description(4).contains(activity.getString(R.string.status_queued)));
        contextItem(4, 13);
        support.idle();
        support.start(queued);
        support.await(() -> support.cacheService.getItem(((PlaylistAdapter) rows().getAdapter()).getItem(4).uri).state
                == CacheItem.CacheState.CANCELLED);
        assertFalse(description(4).contains(activity.getString(R.string.status_queued)));

        // Downloaded, then played from its file; its position is reset.
        contextItem(5, 11);
        support.await(() -> support.audioService.isPlaying());
        assertFalse(support.audioService.isStreaming());
        assertEquals(rowTitle(5), text(R.id.track_title));
        assertTrue(description(5).contains(downloaded));
        // 5000 ms of looper time moves the position at least that far, so the reset by group 18
        // below can be seen.
        support.idleFor(5000);
        assertTrue(support.audioService.getPosition() >= 5000);
        contextItem(5, 18);
        support.idle();
        assertTrue(support.audioService.getPosition() < 1000);
    }

    private String description(int position) {
        return ((TextView) row(position).findViewById(R.id.description)).getText().toString();
    }
}
