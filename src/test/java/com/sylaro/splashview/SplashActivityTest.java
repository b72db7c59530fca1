/*
 * Checks that pressing back on the example splash right after setup finishes the activity and that
 * no next activity is ever started. It waits for the log entry "Din del hilo" and lets the main
 * looper run before making that check.
 */
package com.sylaro.splashview;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sylaro.plm.AppRun;

import example.EjemploSplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The support library's splash, through the example splash against the ticket-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void atrasAntesDeTerminarNoAbreLaSiguiente() throws Exception {
        AppRun.server();
        Activity splash = Robolectric.buildActivity(EjemploSplashActivity.class).setup().get();
        splash.onBackPressed();
        assertTrue(splash.isFinishing());
        // The sleep and the idle let anything the thread posted to the main looper run before the
        // check, so a late start of the next screen would still be caught.
        AppRun.waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> "Din del hilo".equals(l.msg)));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
