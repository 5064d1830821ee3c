package com.caltavik.kalimosodo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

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

/**
 * The jobs of every joined screen, each run through the screen as a user runs it, against the
 * stand-in media server. A screen is driven only through what all screens share: its layouts'
 * view ids, the menu ids, the context menu groups, the broadcasts and the services.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return screens("Audio481444", "Audio481658", "Audio481442", "Audio481438");
    }

    /** The named screens that are in the build. */
    private static Collection<Object[]> screens(String... names) {
        List<Object[]> screens = new ArrayList<>();
        for (String name : names) {
            try {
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

    public ScreenTest(String name, Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @BeforeClass
    public static void startServer() throws Exception {
        ScreenTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        ScreenTestSupport.stopServer();
    }

    @Before
    public void setUp() {
        support = new ScreenTestSupport();
    }

    /** This screen's string or array resource named Audio<N>_<suffix>. */
    private int res(String type, String suffix) {
        return support.app.getResources().getIdentifier(screen.getSimpleName() + "_" + suffix, type,
                support.app.getPackageName());
    }

    /** Opens the screen with the intent and waits for its list of tracks, feed expanded. */
    private Activity open(Intent intent) throws InterruptedException {
        controller = Robolectric.buildActivity(screen, intent).setup();
        support.await(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() > 4);
        return controller.get();
    }

    private RecyclerView rows() {
        return (RecyclerView) controller.get().findViewById(R.id.recycler);
    }

    private String rowTitle(int position) {
        rows().scrollToPosition(position);
        support.idle();
        View row = rows().getLayoutManager().findViewByPosition(position);
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void opensFromTheStartScreenWithItsRowsAndGoesUp() throws Exception {
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        ListView list = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        String[] classes = start.getResources().getStringArray(R.array.start_screen_classes);
        int entry = Arrays.asList(classes).indexOf(screen.getName());
        list.performItemClick(null, entry, entry);
        Activity activity = open(shadowOf(start).getNextStartedActivity());

        assertEquals(activity.getString(res("string", "activity_title")), activity.getTitle().toString());
        String[] titles = activity.getResources().getStringArray(res("array", "track_titles"));
        assertEquals(titles[0], rowTitle(0));
        assertEquals(titles[1], rowTitle(1));
        assertEquals(titles[2], rowTitle(2));
        // The feed's three episodes follow.
        assertEquals(6, rows().getAdapter().getItemCount());
        assertEquals("tone_659hz", rowTitle(5));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
