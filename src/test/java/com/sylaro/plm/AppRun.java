package com.sylaro.plm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ticketserver.TicketServer;

/**
 * The host's part, as Android does it: the ticket-server stand-in on this machine, the app
 * started from the manifest's launcher activity, and the main looper run while it works.
 */
public final class AppRun {

    private static TicketServer server;
    private static int port;

    private AppRun() {
    }

    /** One stand-in per JVM: the app reads the server setting once, when its configuration is made. */
    public static synchronized TicketServer server() {
        if (server == null) {
            server = TicketServer.start(port);
            port = java.net.URI.create(server.getUrl()).getPort();
            System.setProperty("ventamovil.server", server.getUrl());
        }
        return server;
    }

    /** Stops the stand-in; the next server() starts a fresh one on the same port. */
    public static synchronized void stopServer() {
        server().stop();
        server = null;
    }

    /** Starts the launcher activity and runs it until it opens the next one, which is returned started. */
    public static Activity launch() {
        Activity splash = splash();
        return start(waitFor(() -> shadowOf(splash).getNextStartedActivity()));
    }

    /** Starts the manifest's launcher activity, as Android does. */
    public static Activity splash() {
        server();
        Context context = RuntimeEnvironment.getApplication();
        return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity started = Robolectric.buildActivity(activity, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return started;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the value is there (not null, not false); fails after 20 s. */
    public static <T> T waitFor(Supplier<T> value) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null && !Boolean.FALSE.equals(result))
                return result;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        throw new AssertionError("Timed out waiting");
    }

    /** The texts of the shown TextViews (buttons too) under the view, in screen order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** The shown view whose text is this one, or null. */
    public static TextView withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Clicks the button and picks the item with this text in the list dialog it opens. */
    public static void pick(Activity activity, int button, String item) {
        ShadowAlertDialog.reset();
        activity.findViewById(button).performClick();
        AlertDialog list = waitFor(ShadowAlertDialog::getLatestAlertDialog);
        List<CharSequence> items = Arrays.asList(shadowOf(list).getItems());
        if (!items.contains(item))
            throw new AssertionError(item + " not in " + items);
        shadowOf(list).clickOnItem(items.indexOf(item));
    }
}
