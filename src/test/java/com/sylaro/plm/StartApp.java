/*
 * A runnable entry rather than a check: it launches the app, prints the activity class, each
 * action-bar tab with its content description and which one is selected, and every text on screen,
 * then draws the decor view into a bitmap written as PNG. GraphicsMode NATIVE makes Robolectric
 * render real pixels, which the screenshot needs.
 */
package com.sylaro.plm;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: the app from its launcher against the ticket-server stand-in,
 * printing what the screen shows and saving a screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity activity = AppRun.launch();
        View screen = activity.getWindow().getDecorView();
        ActionBar bar = activity.getActionBar();
        System.out.println("Activity: " + activity.getClass().getName());
        for (int i = 0; i < bar.getTabCount(); i++)
            System.out.println("Tab " + i + (i == bar.getSelectedNavigationIndex() ? " (selected)" : "")
                    + ": " + bar.getTabAt(i).getContentDescription());
        System.out.println("Texts: " + AppRun.texts(screen));
        // The bitmap takes the decor view's laid-out width and height, so the screenshot is the
        // full window as drawn.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream throws if the target
        // directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }
}
