/*
 * Resolves the app's display name in two steps: callers first keep the application label's
 * resource id, then turn it into text. When that id is 0, the label is loaded from the package
 * manager instead.
 */
package com.caltavik.kalimosodo;

import android.content.Context;

/** The app's name, taken from the application label in the manifest. */
public final class AppIdentity {

    private AppIdentity() {
    }

    /** The string resource of the application label, or 0 when the label is not a resource. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app name from the given resource, or the application label when it is 0. */
    public static String getAppName(Context context, int appNameResId) {
        if (appNameResId != 0) {
            return context.getString(appNameResId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
