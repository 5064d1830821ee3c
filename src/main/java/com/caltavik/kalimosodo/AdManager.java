/*
 * Screens call loadAd after their layout is set and again on a delayed load, and call refresh when
 * they restart. GONE, unlike INVISIBLE, gives the container's space back to the surrounding
 * layout.
 */
package com.caltavik.kalimosodo;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the code names no ad SDK, so no ad is loaded. The screens' ad
 * container is hidden instead of being left as an empty gap.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load an ad into the container; hides it here. The container may be null. */
    public static void loadAd(Activity activity, LinearLayout contentAdLayout) {
        if (contentAdLayout != null) {
            contentAdLayout.setVisibility(View.GONE);
        }
    }

    /** Would refresh the loaded ads when a screen restarts; nothing to refresh here. */
    public static void refresh() {
    }
}
