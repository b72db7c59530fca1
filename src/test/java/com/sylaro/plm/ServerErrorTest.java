/*
 * Checks that each failed server request reaches the screen as exactly one dialog: a timetable
 * search and a log-in after the server is stopped, and a log-in answered by an HTML page in place
 * of SOAP. setUp closes any session and launches the tabs; tearDown calls AppRun.server(), the
 * call StartTest uses to obtain the server, after tests that stopped it. Each test waits for a
 * first dialog, then settle() lets late messages of the same failure arrive before the count, so a
 * second dialog would be caught.
 */
package com.sylaro.plm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.model.LogedUser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A request to a stopped server reaches the screen once. */
@RunWith(RobolectricTestRunner.class)
public class ServerErrorTest {

    private Activity tabs;

    @Before
    public void setUp() {
        LogedUser.closeSession();
        tabs = AppRun.launch();
    }

    @After
    public void tearDown() {
        AppRun.server();
    }

    @Test
    public void timetableSearchShowsOneErrorAndGoesBackOnce() throws Exception {
        AppRun.busca(tabs, TabsActivity.EachTab.HORARIOS, "MADRID", "VALLADOLID", 1);
        // The search form is filled while the server still answers; only the request sent by the
        // next button meets the stopped server.
        AppRun.stopServer();
        // Clearing the recorded dialogs makes the later count include only those caused by this
        // request.
        ShadowDialog.reset();
        tabs.findViewById(R.id.buttonOrigenSiguiente).performClick();

        AppRun.waitFor(() -> !ShadowDialog.getShownDialogs().isEmpty());
        settle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0).contains("El servidor está experimentando problemas"));
        // After the error the search form is still there and the activity is not finishing, so the
        // failure goes back no further than once.
        assertNotNull(tabs.findViewById(R.id.buttonOrigen));
        assertFalse(tabs.isFinishing());
    }

    @Test
    public void logInShowsOneErrorDialog() throws Exception {
        AppRun.stopServer();
        logInShowsOneDialog();
        assertEquals("Hubo un error de conexión, por favor vuelva a intentarlo más tarde",
                AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0));
    }

    @Test
    public void unreadableReplyShowsOneErrorDialog() throws Exception {
        // Where the server was, a page that is no SOAP answer (e.g. a maintenance notice).
        AppRun.stopServer();
        // The new server binds the port taken from the ventamovil.server system property, so the
        // app reaches it at its configured address.
        HttpServer pagina = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(System.getProperty("ventamovil.server")).getPort()), 0);
        pagina.createContext("/", ex -> {
            byte[] html = "<html><body>En mantenimiento</body></html>".getBytes(StandardCharsets.UTF_8);
            // Status 200 with an HTML body: the failure comes from reading the reply, not from the
            // HTTP status.
            ex.sendResponseHeaders(200, html.length);
            ex.getResponseBody().write(html);
            ex.close();
        });
        pagina.start();
        try {
            logInShowsOneDialog();
        } finally {
            // Stopping in finally frees the port even when the dialog check fails.
            pagina.stop(0);
        }
    }

    /** Logs "demo" in on the Usuario tab, and one dialog shows once the failed request settles. */
    private void logInShowsOneDialog() throws InterruptedException {
        ((TextView) tabs.findViewById(R.id.editTextUser)).setText("demo");
        ((TextView) tabs.findViewById(R.id.editTextPass)).setText("demo1234");
        tabs.findViewById(R.id.buttonIniciar).performClick();

        AppRun.waitFor(() -> !ShadowDialog.getShownDialogs().isEmpty());
        settle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    /** Lets any further message of the failed request arrive. */
    private static void settle() throws InterruptedException {
        // 25 rounds of idling the main looper with 20 ms sleeps give background threads about half
        // a second to post further messages; any duplicate dialog shown then pushes the count
        // above 1.
        for (int i = 0; i < 25; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
