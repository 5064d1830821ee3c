/*
 * Looks up the activity class by name, builds it with Robolectric and, for any screen other than
 * the start screen, waits until its list has rows before drawing the whole window into a bitmap.
 * Native graphics mode makes the drawing produce real pixels, and the fixed 360 by 720 dp
 * qualifiers give every run the same window size.
 */
package com.caltavik.kalimosodo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric, its host here: opens the start screen, or the screen named by
 * -Dscreen=Audio<N>, and saves what it shows to target/<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The property is a simple class name in this package, for example Audio481655; an unknown
        // name throws ClassNotFoundException and a class that is not an Activity makes asSubclass
        // throw ClassCastException.
        String screen = System.getProperty("screen", "StartActivity");
        Class<? extends android.app.Activity> type =
                Class.forName("com.caltavik.kalimosodo." + screen).asSubclass(android.app.Activity.class);
        // A screen binds the player and the cache service and starts its playlist manager, which
        // the host runs for it; its rows are there once the manager has expanded the feed.
        ScreenTestSupport host = type == StartActivity.class ? null : new ScreenTestSupport();
        android.app.Activity activity = Robolectric.setupActivity(type);
        if (host != null) {
            RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
            // More than four rows is the sign that the feed has been expanded into the list.
            host.await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 4);
        }
        View view = activity.getWindow().getDecorView();
        // createBitmap throws when width or height is zero, so this relies on the window having
        // been laid out at the configured size.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if no target
        // folder exists there.
        File png = new File("target", screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }
}
