/*
 * Covers start-up: the splash's version and notice checks, the tab activity it opens, the tab
 * chosen for a stored user, and recreation after a turn of the device. setUp closes the session
 * and takes the server's data object from ServerControl.datos; tests change its "version" or
 * "avisos" before AppRun.splash() makes the start-up request. tearDown puts LASTVERSION and
 * CRITICALVERSION back to "1" and clears the notice, since edits to this shared object would
 * otherwise carry into the next test. The helper next waits for the intent an activity starts.
 */
package com.sylaro.plm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.view.tabs.TabCompras;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ticketserver.ServerControl;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private JSONObject datos;

    @Before
    public void setUp() throws Exception {
        LogedUser.closeSession();
        datos = ServerControl.datos(AppRun.server());
    }

    @After
    public void tearDown() throws Exception {
        datos.put("version", new JSONObject().put("LASTVERSION", "1").put("CRITICALVERSION", "1"));
        datos.put("avisos", "");
    }

    @Test
    public void launcherOpensTabsWithStartUpConfig() {
        Activity tabs = AppRun.launch();

        // The launcher must open the TabsActivityPlm subclass with four tabs, and with no session
        // the Usuario tab selected.
        assertTrue(tabs instanceof TabsActivityPlm);
        assertEquals(4, tabs.getActionBar().getTabCount());
        assertEquals(TabsActivity.EachTab.USUARIO.ordinal(), tabs.getActionBar().getSelectedNavigationIndex());
        AppRun.waitFor(() -> AppRun.withText(tabs.getWindow().getDecorView(), "Iniciar sesión"));
        // TabsActivity keeps the discount list statically; its first entry must carry code "0".
        assertEquals("0", TabsActivity.getDescuentos()[0].code);
        // The start-up reply travels as an intent extra keyed by serverInitConfigJSON and must
        // include the stations answer.
        assertTrue(tabs.getIntent().getStringExtra(TabCompras.Messages.serverInitConfigJSON.toString()).contains("GETESTACIONESREPLY"));
    }

    @Test
    public void turnedScreenShowsTheTabsAgain() {
        Activity tabs = AppRun.launch();
        // A second controller is built from the same intent because recreate needs an
        // ActivityController, which AppRun.launch does not return.
        ActivityController<TabsActivityPlm> girada = Robolectric.buildActivity(TabsActivityPlm.class, tabs.getIntent()).setup();

        // Turning the device: Android makes the activity again, its tab's fragment restored.
        girada.recreate();
        // Idling the main looper runs the work posted by the recreation so the restored fragment
        // is attached before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4, girada.get().getActionBar().getTabCount());
        AppRun.waitFor(() -> AppRun.withText(girada.get().getWindow().getDecorView(), "ORIGEN Y DESTINO"));
    }

    @Test
    public void storedUserStartsOnCompra() {
        // Storing a user id and JSON before launch acts as a session kept from an earlier run;
        // commit writes at once, so the launch reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(LogedUser.SHARED_USR_ID_KEY, "1")
                .putString(LogedUser.SHARED_USR_JSON_KEY, "{\"ID\":\"1\",\"NOM\":\"Demo\"}").commit();

        Activity tabs = AppRun.launch();

        assertEquals(TabsActivity.EachTab.COMPRA.ordinal(), tabs.getActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void newerVersionOffersUpdate() throws Exception {
        datos.getJSONObject("version").put("LASTVERSION", "2");

        Activity splash = AppRun.splash();
        AlertDialog dialog = AppRun.waitFor(ShadowAlertDialog::getLatestAlertDialog);
        assertTrue(shadowOf(dialog).getMessage().toString().contains("versión más reciente"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(TabsActivityPlm.class.getName(), next(splash).getComponent().getClassName());

        Activity again = AppRun.splash();
        // The second splash shows a new dialog object; waiting until the latest dialog differs
        // keeps the first one's button from being pressed again.
        AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent market = next(again);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertTrue(market.getDataString().startsWith("market://details"));
    }

    @Test
    public void criticalVersionStops() throws Exception {
        // A CRITICALVERSION of 2 makes the dialog speak of an obsolete version; accepting opens
        // the store and the splash finishes.
        datos.getJSONObject("version").put("CRITICALVERSION", "2");

        Activity splash = AppRun.splash();
        AlertDialog dialog = AppRun.waitFor(ShadowAlertDialog::getLatestAlertDialog);
        assertTrue(shadowOf(dialog).getMessage().toString().contains("obsoleta"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(Intent.ACTION_VIEW, next(splash).getAction());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void noticeIsShownBeforeTabs() throws Exception {
        // A non-empty "avisos" text is shown in a dialog titled "Notificación" before the tabs;
        // its OK button then opens TabsActivityPlm.
        datos.put("avisos", "Obras en la estación");

        Activity splash = AppRun.splash();
        AlertDialog dialog = AppRun.waitFor(ShadowAlertDialog::getLatestAlertDialog);
        assertEquals("Notificación", shadowOf(dialog).getTitle().toString());
        assertEquals("Obras en la estación", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(TabsActivityPlm.class.getName(), next(splash).getComponent().getClassName());
    }

    /**
     * Robolectric's getNextStartedActivity removes the intent it returns, so each call gives one
     * started after the last.
     */
    private static Intent next(Activity activity) {
        return AppRun.waitFor(() -> shadowOf(activity).getNextStartedActivity());
    }
}
