/*
 * Runs the example splash under Robolectric against a local ticket server and prints what it shows
 * and does. The server is started first, then the splash is built and its texts printed, and the
 * main looper runs until the splash either finishes or opens an alert. The matching log lines are
 * printed next. Last comes either the alert's message or the activity the splash started, with its
 * texts.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sylaro.plm.AppRun;
import com.sylaro.servercomm.MyHandler;
import com.sylaro.splashview.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's example command: the support library's example splash against the ticket-server
 * stand-in, printing the version answer and what follows it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        // Starting the server sets the ventamovil.server property, which the splash's server reads
        // as its address, so this must come before the splash is built.
        AppRun.server();
        Activity splash = Robolectric.buildActivity(EjemploSplashActivity.class).setup().get();
        System.out.println("Splash: " + AppRun.texts(splash.getWindow().getDecorView()));
        // Finishing means the splash moved on to its next activity, and an alert means the update
        // notice. waitFor fails after 20 seconds if neither happens.
        AppRun.waitFor(() -> splash.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
        for (ShadowLog.LogItem log : ShadowLog.getLogs())
            if (log.tag.equals(MyHandler.TAG) || log.msg.startsWith("Mi versión"))
                System.out.println(log.msg);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // No started intent means the splash stopped at the alert that ended the wait, so its
        // message is printed.
        if (next == null) {
            System.out.println("Message: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        } else {
            Activity started = AppRun.start(next);
            System.out.println("Next activity: " + started.getClass().getName());
            System.out.println("Texts: " + AppRun.texts(started.getWindow().getDecorView()));
        }
    }
}
