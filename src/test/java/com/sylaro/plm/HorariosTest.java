/*
 * Drives the app's Horarios and registration screens through Robolectric, each test starting from
 * a closed session so a kept user cannot change which tab or screen opens. The first test picks a
 * discount, reads the departures and the price of one, then goes back to the search form. The
 * second follows the registration screen's LOPD button into a web view and checks the page it
 * loads. The third captures the splash's start-up intent, strips the discounts from its server
 * reply, and only then opens the tabs, so the app starts as if the server had sent none.
 */
package com.sylaro.plm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.webkit.WebView;

import com.sylaro.activities.BasicWebviewActivity;
import com.sylaro.ventamovil.GenericFunctions;
import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.view.tabs.TabCompras;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Horarios tab against the ticket-server stand-in, and the conditions pages.
 */
@RunWith(RobolectricTestRunner.class)
public class HorariosTest {

    @Test
    public void buscaHorariosConDescuentoYVuelve() {
        LogedUser.closeSession();
        Activity activity = AppRun.launch();
        AppRun.busca(activity, TabsActivity.EachTab.HORARIOS, "MADRID", "VALLADOLID", 1);
        View screen = activity.getWindow().getDecorView();
        // On the Horarios tab the ticket-purchase block must be GONE rather than just invisible,
        // so only the search form takes space.
        assertEquals(View.GONE, activity.findViewById(R.id.compra_billetes_layout).getVisibility());


        // The discount is chosen before pressing next so the timetable request is priced with it;
        // the assertion after it checks the chosen label is now on screen.
        AppRun.pick(activity, R.id.compra_billetes_descuentos, "DESCUENTO JOVEN");
        assertNotNull(AppRun.withText(screen, "DESCUENTO JOVEN"));

        activity.findViewById(R.id.buttonOrigenSiguiente).performClick();
        // 1500 cents MADRID - VALLADOLID, 20 % off for DESCUENTO JOVEN.
        AppRun.waitFor(() -> AppRun.texts(screen).contains("08:00"));
        List<String> texts = AppRun.texts(screen);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("08:00", "10:45", "17:00", "19:45")));
        ((ViewGroup) activity.findViewById(R.id.LstOpcionesIda)).getChildAt(1).performClick();
        // Tapping the second row (index 1) of the outbound list selects that departure; 1500 cents
        // is 15.00, less 20 % gives 12.0, formatted with PrecioToStr so the check does not depend
        // on the currency format.
        assertEquals(GenericFunctions.PrecioToStr(12.0), AppRun.<TextView>waitFor(() -> activity.findViewById(R.id.textViewHorariosDatosPrecio)).getText().toString());
        // The timetable screen offers no way forward here: its next button must not be shown.
        assertFalse(activity.findViewById(R.id.buttonHorariosSiguiente).isShown());

        // Back must return to the search form: buttonOrigen reappears, the chosen origin is still
        // shown and the outbound list is gone from the view tree.
        activity.onBackPressed();
        AppRun.waitFor(() -> activity.findViewById(R.id.buttonOrigen));
        assertNotNull(AppRun.texts(screen).toString(), AppRun.withText(screen, "MADRID"));
        assertNull(activity.findViewById(R.id.LstOpcionesIda));
    }

    @Test
    public void lopdDelRegistroAbreSusCondiciones() {
        LogedUser.closeSession();
        Activity activity = AppRun.launch();
        // The tab is picked by the enum's ordinal, which holds only while the action-bar tabs are
        // added in EachTab order.
        activity.getActionBar().getTabAt(TabsActivity.EachTab.USUARIO.ordinal()).select();
        AppRun.<View>waitFor(() -> activity.findViewById(R.id.buttonRegistrar)).performClick();
        AppRun.<View>waitFor(() -> activity.findViewById(R.id.buttonDatoLopd)).performClick();

        // The LOPD button must start BasicWebviewActivity; AppRun.start then runs that intent so
        // its WebView can be inspected.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BasicWebviewActivity.class.getName(), intent.getComponent().getClassName());
        Activity condiciones = AppRun.start(intent);
        WebView web = (WebView) condiciones.findViewById(com.sylaro.androidutils.R.id.webview);
        // The loaded page is compared with the LOPD conditions URL from the start-up
        // configuration, read through the WebView shadow's last loaded URL.
        assertEquals(TabsActivity.getCONFIGURACION().getCondicionesLopd(), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void sinDescuentosDelServidorBuscaSinDescuento() throws Exception {
        LogedUser.closeSession();
        Activity splash = AppRun.splash();
        // The splash's next intent is captured and not yet run, so its extras can be changed
        // before the tab activity reads them.
        Intent tabs = AppRun.waitFor(() -> shadowOf(splash).getNextStartedActivity());
        // The server's start-up reply, as the splash hands it on, comes without discounts.
        String clave = TabCompras.Messages.serverInitConfigJSON.toString();
        JSONObject inicio = new JSONObject(tabs.getStringExtra(clave));
        // Without the GETDESCUENTOSREPLY key the discount list is empty from the server, yet a
        // "Sin descuento" choice must still exist and the search must still reach the 08:00
        // departure.
        inicio.remove("GETDESCUENTOSREPLY");
        tabs.putExtra(clave, inicio.toString());
        Activity activity = AppRun.start(tabs);
        AppRun.busca(activity, TabsActivity.EachTab.HORARIOS, "MADRID", "VALLADOLID", 1);

        AppRun.pick(activity, R.id.compra_billetes_descuentos, "Sin descuento");
        activity.findViewById(R.id.buttonOrigenSiguiente).performClick();
        AppRun.waitFor(() -> AppRun.texts(activity.getWindow().getDecorView()).contains("08:00"));
    }
}
