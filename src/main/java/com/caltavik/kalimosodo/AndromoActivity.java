/*
 * Subclasses supply the layout, toolbar choice and parent class names through the abstract hooks,
 * which this class calls itself. onCreate runs the subclass's setContentView() before it touches
 * the action bar. The Up arrow appears only when isParentReachable holds, and the same check gates
 * Up handling in onOptionsItemSelected.
 */
package com.caltavik.kalimosodo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's content and action bar, and returns Up to the first
 * parent class the screen names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen to go up to.
     */
    public static class ActivityHelper {
        /**
         * The style argument is not read. A screen counts as having a parent when it is an
         * AndromoActivity whose getParentClassNamesArray returns at least one name.
         */
        public boolean isReachable(Activity activity, String style) {
            return activity instanceof AndromoActivity
                    && ((AndromoActivity) activity).getParentClassNamesArray().length > 0;
        }
    }

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract void onToolbarSwatchReady(int swatchColor, int accentColor);

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // getSupportActionBar returns null under a theme without an action bar, and then neither
        // branch runs.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
        return true;
    }

    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // setClassName with this context builds an explicit intent for the first parent name.
            // CLEAR_TOP brings back an existing instance of that screen by removing the screens
            // above it, and finish removes this one.
            Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
