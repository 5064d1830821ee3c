/*
 * Checks that the start screen lists ten entries and that tapping one starts the screen it names.
 */
package com.caltavik.kalimosodo;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void tappingAnEntryStartsThatScreen() {
        StartActivity activity = Robolectric.setupActivity(StartActivity.class);
        // Takes the list as the first child of the content view, so this cast fails if the
        // activity's layout ever puts anything else there.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(10, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.Audio481655_activity_title), list.getAdapter().getItem(5));
        // Position 5 is passed as both position and id; Robolectric records the started intent
        // instead of launching the screen.
        list.performItemClick(null, 5, 5);
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("com.caltavik.kalimosodo.Audio481655", started.getComponent().getClassName());
    }
}
