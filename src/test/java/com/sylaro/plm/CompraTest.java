/*
 * Drives the purchase flow of the Compra tab under Robolectric: search, timetables, seat plan,
 * fares, contact data, summary and payment, through AppRun helpers and the view ids of each step.
 * Every test starts logged out through arranca, and most also log in "demo" through inicia (entra
 * does both); the activity and screen fields are read by the later helpers. Changes made to the
 * server's config and sale window through ServerControl.datos are undone in finally blocks, so
 * tests that share AppRun.server() keep the default fees and dates. Results are checked on screen
 * texts, on dialog messages, and on the tickets BilletesGuardados stores under the booking
 * reference.
 */
package com.sylaro.plm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.sylaro.ventamovil.GenericFunctions;
import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.model.Billete;
import com.sylaro.ventamovil.model.BilletesGuardados;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.server.ErrorCodes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import ticketserver.BilletesPrueba;
import ticketserver.ServerControl;
import ticketserver.TicketServer;

/**
 * The Compra tab from the launcher against the ticket-server stand-in, the user "demo"
 * logged in through the Usuario tab; the test plays the payment gateway (AppRun.pay).
 */
@RunWith(RobolectricTestRunner.class)
public class CompraTest {

    /**
     * Replaced in girarElDispositivo by the activities it builds itself.
     */
    private Activity activity;
    /**
     * Set only by arranca, so after girarElDispositivo swaps the activity it still points at the
     * first activity's decor view.
     */
    private View screen;

    /** Starts the app logged out: it opens on the Usuario tab. */
    private void arranca() {
        LogedUser.closeSession();
        activity = AppRun.launch();
        screen = activity.getWindow().getDecorView();
    }

    /** Logs "demo" in on the Usuario tab (IniciaSesion). */
    private void inicia() {
        AppRun.<TextView>waitFor(() -> activity.findViewById(R.id.editTextUser)).setText("demo");
        ((TextView) activity.findViewById(R.id.editTextPass)).setText("demo1234");
        activity.findViewById(R.id.buttonIniciar).performClick();
        // Returns only once LogedUser reports a session, so the next steps run logged in.
        AppRun.waitFor(LogedUser::isLogedIn);
    }

    private void entra() {
        arranca();
        inicia();
    }

    private static String mensaje() {
        // Reads the latest alert dialog without dismissing it, so repeated calls return the same
        // text until another dialog is shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private View boton(int id) {
        // Waits until AppRun.enabled yields the view for that id.
        return AppRun.waitFor(() -> AppRun.enabled(activity, id));
    }

    /** The seat plan once drawn for the leg, with the names of the seats chosen (their labels). */
    private List<String> plazas(String tramo) {
        // Waits for both the Siguiente button and the textViewBus header matching the leg, so the
        // plan of the previous leg is never read.
        AppRun.waitFor(() -> AppRun.enabled(activity, R.id.buttonAutobusSiguiente) != null
                && tramo.equals(((TextView) activity.findViewById(R.id.textViewBus)).getText().toString()));
        return AppRun.texts(activity.findViewById(R.id.layoutAutobus));
    }

    /** The traveller's row of the fares list (or its footer), scrolled into view. */
    private View fila(int posicion) {
        ListView lista = AppRun.waitFor(() -> activity.findViewById(R.id.LstTarifasEquipajes));
        // setSelection scrolls the row into view; since the ListView holds only visible rows, the
        // child index is the position minus the first visible one, e.g. position 2 with row 1
        // first visible gives child 1.
        lista.setSelection(posicion);
        return AppRun.waitFor(() -> lista.getChildAt(posicion - lista.getFirstVisiblePosition()));
    }

    /** The payment screen the summary started last. */
    private Intent pago() {
        return AppRun.waitFor(() -> {
            // Returns null until the summary has started an activity for result, so waitFor keeps
            // polling.
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            return next == null ? null : next.intent;
        });
    }

    private List<Billete> guardados(String ref) {
        List<Billete> billetes = new ArrayList<Billete>();
        for (Billete b : BilletesGuardados.retrieveBilletesFromMemory(activity).billetes)
            if (b.NUMREF.equals(ref))
                billetes.add(b);
        return billetes;
    }

    @Test
    public void compraIdaDeUnViajeroPagada() {
        arranca();
        // Logged out, the Compra tab asks to log in and its button opens the Usuario tab.
        activity.getActionBar().getTabAt(TabsActivity.EachTab.COMPRA.ordinal()).select();
        AppRun.<View>waitFor(() -> activity.findViewById(R.id.button_necesita_iniciar)).performClick();
        assertEquals(TabsActivity.EachTab.USUARIO.ordinal(), activity.getActionBar().getSelectedNavigationIndex());
        inicia();

        // AppRun.buy returns the booking reference that the stored tickets carry in NUMREF.
        String ref = AppRun.buy(activity, "MADRID", "VALLADOLID", 3);
        assertEquals("Compra finalizada con éxito", mensaje());
        List<Billete> billetes = guardados(ref);
        assertEquals(1, billetes.size());
        // IMPORTE holds cents: "1500" is the 15.00 fare.
        assertEquals("1500", billetes.get(0).IMPORTE);
        // The Billetes tab lists it: origin, then day and time of departure.
        String salida = new SimpleDateFormat("dd/MM/yy").format(AppRun.dia(3).getTime()) + "\n08:00";
        AppRun.waitFor(() -> AppRun.withText(screen, salida));
        assertTrue(AppRun.texts(screen).contains("VALLADOLID"));
    }

    @Test
    public void idaYVueltaDeDosViajerosConDescuento() {
        entra();
        AppRun.busca(activity, "MADRID", "VALLADOLID", 4);
        // Switches to a return trip, sets the return date, and btn_plus raises the number of
        // travellers to the 2 checked below.
        activity.findViewById(R.id.toggleIdaVuelta).performClick();
        AppRun.fecha(activity, activity.findViewById(R.id.buttonVueltaFecha), AppRun.dia(5));
        activity.findViewById(R.id.btn_plus).performClick();
        activity.findViewById(R.id.buttonOrigenSiguiente).performClick();

        ViewGroup vuelta = AppRun.waitFor(() -> activity.findViewById(R.id.LstOpcionesVuelta));
        // Waits until both return services are listed.
        AppRun.waitFor(() -> vuelta.getChildCount() == 2);
        assertTrue(AppRun.texts(screen).containsAll(Arrays.asList("Vuelta: VALLADOLID - MADRID", "2 viajeros", "07:30", "16:00")));
        ((ViewGroup) activity.findViewById(R.id.LstOpcionesIda)).getChildAt(0).performClick();
        vuelta.getChildAt(1).performClick();
        // 2 travellers x 15.00 each way.
        assertEquals(GenericFunctions.PrecioToStr(60.0), ((TextView) activity.findViewById(R.id.textViewHorariosDatosPrecio)).getText().toString());
        activity.findViewById(R.id.buttonHorariosSiguiente).performClick();

        assertEquals(2, plazas("MADRID - VALLADOLID").size());
        // The button's label tells that the return leg still needs seats.
        assertEquals("Ir a vuelta", ((TextView) activity.findViewById(R.id.buttonAutobusSiguiente)).getText().toString());
        activity.findViewById(R.id.buttonAutobusSiguiente).performClick();
        assertEquals(2, plazas("VALLADOLID - MADRID").size());
        activity.findViewById(R.id.buttonAutobusSiguiente).performClick();

        // The second traveller's youth discount needs its document and birth date.
        View tarifa = fila(1).findViewById(R.id.textViewTarifasTarifa);
        // Reset so that getLatestAlertDialog returns the discount list and not an older dialog.
        ShadowAlertDialog.reset();
        tarifa.performClick();
        List<CharSequence> descuentos = Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        // The item is chosen by its label, so its place in the list does not matter.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(descuentos.indexOf("DESCUENTO JOVEN"));
        // Position 2 follows the two travellers' rows (0 and 1), so it is the list's footer
        // holding Siguiente.
        fila(2).findViewById(R.id.buttonGreySiguiente).performClick();
        assertEquals("Complete todos los campos por favor.", mensaje());
        ((TextView) fila(1).findViewById(R.id.editTextTarifasDocumento)).setText("J-123456");
        // Birth date twenty years before the travel day.
        Calendar nacimiento = AppRun.dia(4);
        nacimiento.add(Calendar.YEAR, -20);
        AppRun.fecha(activity, fila(1).findViewById(R.id.buttonIdaFecha), nacimiento);
        fila(2).findViewById(R.id.buttonGreySiguiente).performClick();

        // Contact data come from the user; an emptied field stops the purchase.
        TextView telefono = AppRun.waitFor(() -> activity.findViewById(R.id.editTextTelefono));
        // The phone number is filled in from the logged-in user's data.
        assertEquals("600000000", telefono.getText().toString());
        telefono.setText("");
        activity.findViewById(R.id.buttonDatoSiguiente).performClick();
        assertEquals("No puede haber campos vacíos", mensaje());
        telefono.setText("600000000");
        activity.findViewById(R.id.buttonDatoSiguiente).performClick();

        boton(R.id.resumenButtonAcepto);
        // 15.00 + 15.00, and 12.00 + 12.00 with 20 % off.
        assertTrue(AppRun.texts(screen).containsAll(Arrays.asList("Viajero 2", "DESCUENTO JOVEN", String.format("%.2f €", 54.0))));
        activity.findViewById(R.id.resumenButtonAcepto).performClick();
        String ref = AppRun.pay(activity, true);
        assertEquals("Compra finalizada con éxito", mensaje());
        List<Billete> billetes = guardados(ref);
        // Two travellers by two legs give 4 tickets, and the second traveller's two tickets carry
        // DTOVIAJEROS "1".
        assertEquals(4, billetes.size());
        int jovenes = 0;
        for (Billete b : billetes)
            jovenes += b.DTOVIAJEROS.equals("1") ? 1 : 0;
        assertEquals(2, jovenes);
    }

    @Test
    public void trasbordoPideAsientosDeCadaTramo() {
        entra();
        AppRun.busca(activity, "MADRID", "LEON", 5);
        activity.findViewById(R.id.buttonOrigenSiguiente).performClick();
        // The only service changes at VALLADOLID.
        AppRun.waitFor(() -> AppRun.texts(screen).contains("13:30"));
        assertTrue(AppRun.texts(screen).contains("VALLADOLID"));
        ((ViewGroup) activity.findViewById(R.id.LstOpcionesIda)).getChildAt(0).performClick();
        activity.findViewById(R.id.buttonHorariosSiguiente).performClick();

        assertEquals(1, plazas("MADRID - VALLADOLID").size());
        // With a connection, the button leads to the second outbound leg instead of the fares.
        assertEquals("Ir a 2º tramo ida", ((TextView) activity.findViewById(R.id.buttonAutobusSiguiente)).getText().toString());
        activity.findViewById(R.id.buttonAutobusSiguiente).performClick();
        assertEquals(1, plazas("VALLADOLID - LEON").size());
        activity.findViewById(R.id.buttonAutobusSiguiente).performClick();
        AppRun.<View>waitFor(() -> activity.findViewById(R.id.buttonGreySiguiente)).performClick();
        AppRun.<View>waitFor(() -> activity.findViewById(R.id.buttonDatoSiguiente)).performClick();

        boton(R.id.resumenButtonAcepto);
        // 15.00 to VALLADOLID + 11.00 to LEON.
        assertTrue(AppRun.texts(screen).containsAll(Arrays.asList("Tramo 1: MADRID - VALLADOLID", "Tramo 2: VALLADOLID - LEON", String.format("%.2f €", 26.0))));
        activity.findViewById(R.id.resumenButtonAcepto).performClick();
        List<Billete> billetes = guardados(AppRun.pay(activity, true));
        assertEquals(2, billetes.size());
        // Each leg's ticket has its own expedition.
        assertNotEquals(billetes.get(0).EXP, billetes.get(1).EXP);
    }

    @Test
    public void pagoNoRealizadoReservaDeNuevo() {
        entra();
        // AppRun.book stops at the payment, and pay(activity, false) makes it fail.
        AppRun.book(activity, "MADRID", "SEGOVIA", 2);
        String ref = AppRun.pay(activity, false);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(error).getTitle().toString());
        assertEquals("Su operación " + ref + " finalizó con error. Pago no realizado", mensaje());
        // A failed payment stores no tickets: the stored set is either absent or empty.
        assertTrue(BilletesGuardados.retrieveBilletesFromMemory(activity) == null
                || BilletesGuardados.retrieveBilletesFromMemory(activity).billetes.length == 0);

        // A new SETREF: Acepto opens the payment of another booking, which can be paid.
        boton(R.id.resumenButtonAcepto).performClick();
        String otra = AppRun.pay(activity, true);
        assertNotEquals(ref, otra);
        assertEquals("Compra finalizada con éxito", mensaje());
        assertEquals(1, guardados(otra).size());
    }

    @Test
    public void plazaVendidaEntretantoEligeOtra() throws Exception {
        entra();
        AppRun.busca(activity, "MADRID", "VALLADOLID", 6);
        activity.findViewById(R.id.buttonOrigenSiguiente).performClick();
        AppRun.waitFor(() -> {
            ViewGroup servicios = activity.findViewById(R.id.LstOpcionesIda);
            return servicios == null ? null : servicios.getChildAt(0);
        }).performClick();
        activity.findViewById(R.id.buttonHorariosSiguiente).performClick();
        String plaza = plazas("MADRID - VALLADOLID").get(0);

        // Meanwhile another customer books that seat.
        String expedicion = "101-" + new SimpleDateFormat("yyyyMMdd").format(AppRun.dia(6).getTime());
        JSONObject otro = BilletesPrueba.llamada(AppRun.server(), "SETREF NBILLETES='1',ORIGENCODE='1',DESTINOCODE='3',EXP1='"
                + expedicion + "',PLZ1='" + plaza + "',DTOVIAJEROS='0',TVUELTA='SIN',ID='0'");
        // ERROR "0" in the reply means the other booking went through.
        assertEquals("0", otro.getJSONObject("SETREFREPLY").getString("ERROR"));
        activity.findViewById(R.id.buttonAutobusSiguiente).performClick();

        // Polls until the latest dialog shows the message for code 3005.
        AppRun.waitFor(() -> ErrorCodes.getErrorStringForCode("3005").equals(mensaje()));
        // Back on the plan: that seat is taken (it cannot be chosen; seat N is drawn N-th) and another one is chosen.
        String nueva = plazas("MADRID - VALLADOLID").get(0);
        assertNotEquals(plaza, nueva);
        // parseInt relies on the seat label being its number.
        assertFalse(((ViewGroup) activity.findViewById(R.id.layoutAutobus)).getChildAt(Integer.parseInt(plaza) - 1).hasOnClickListeners());
        activity.findViewById(R.id.buttonAutobusSiguiente).performClick();
        AppRun.<View>waitFor(() -> activity.findViewById(R.id.buttonGreySiguiente)).performClick();
        AppRun.<View>waitFor(() -> activity.findViewById(R.id.buttonDatoSiguiente)).performClick();
        boton(R.id.resumenButtonAcepto);
        // The summary shows the newly chosen seat.
        assertNotNull(AppRun.withText(screen, "Plaza: " + nueva));
    }

    @Test
    public void fechaSinServicioVuelveALaBusqueda() throws Exception {
        entra();
        // The stand-in's timetable now ends 5 days from today, before the sale limit the app loaded.
        TicketServer server = AppRun.server();
        JSONObject datos = ServerControl.datos(server);
        // The old window is saved for the finally block; both writes hold the server's monitor.
        int dias = datos.getInt("diasVenta");
        synchronized (server) {
            datos.put("diasVenta", 5);
        }
        try {
            // The search goes 10 days ahead, past the 5-day window just set.
            AppRun.busca(activity, "MADRID", "VALLADOLID", 10);
            activity.findViewById(R.id.buttonOrigenSiguiente).performClick();
            AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ErrorCodes.getErrorStringForCode("2000").equals(mensaje()));
            // Waits for the search step's button, which shows the app went back to the search.
            AppRun.waitFor(() -> activity.findViewById(R.id.buttonOrigenSiguiente));
            assertNotNull(AppRun.withText(screen, "MADRID"));
        } finally {
            synchronized (server) {
                datos.put("diasVenta", dias);
            }
        }
    }

    @Test
    public void horariosMuestranLosGastosAntesDeElegir() throws Exception {
        JSONObject config = ServerControl.datos(AppRun.server()).getJSONObject("config");
        // Set before the app is launched; the finally block puts back "0".
        config.put("GASTOSCOMPRA", "150");
        try {
            entra();
            AppRun.busca(activity, "MADRID", "VALLADOLID", 2);
            activity.findViewById(R.id.buttonOrigenSiguiente).performClick();
            AppRun.waitFor(() -> AppRun.texts(screen).contains("08:00"));
            // No service chosen yet: only the fees of the purchase are shown.
            assertTrue(AppRun.texts(screen).toString(), AppRun.texts(screen).contains("1.50€ de gastos incluidos"));
        } finally {
            config.put("GASTOSCOMPRA", "0");
        }
    }

    @Test
    public void resultadoDePagoDesconocidoConsultaLaReserva() throws Exception {
        entra();
        AppRun.book(activity, "MADRID", "SEGOVIA", 4);
        Intent pago = pago();
        // The booking reference is the Ds_Merchant_Order parameter of the gateway URL the app
        // passes in msgUrlTpv.
        String ref = Uri.parse(pago.getStringExtra("msgUrlTpv")).getQueryParameter("Ds_Merchant_Order");
        // The gateway charged and the booking was bought, but the payment screen returns neither OK nor cancelled.
        ServerControl.pagar(AppRun.server(), ref);
        BilletesPrueba.llamada(AppRun.server(), "BUYREFTPV REF='" + ref + "'");
        ShadowAlertDialog.reset();
        // RESULT_FIRST_USER is neither RESULT_OK nor RESULT_CANCELED, so the app has to ask the
        // server about the booking; the reset before it makes the wait below catch only the dialog
        // that follows.
        shadowOf(activity).receiveResult(pago, Activity.RESULT_FIRST_USER, null);
        AppRun.waitFor(ShadowAlertDialog::getLatestAlertDialog);
        assertEquals("Compra finalizada con éxito", mensaje());
        assertEquals(1, guardados(ref).size());
    }

    @Test
    public void atrasEnLaPasarela() {
        entra();
        AppRun.book(activity, "MADRID", "SEGOVIA", 5);
        Intent pago = pago();
        // Back before the gateway's first page has loaded: the payment is left, cancelled.
        Activity pasarela = AppRun.start(pago);
        pasarela.onBackPressed();
        assertTrue(pasarela.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pasarela).getResultCode());
        // Back on the shop's page the gateway returns to (a path and a query): a warning, and the payment stays.
        Activity otra = AppRun.start(pago);
        ((WebView) otra.findViewById(R.id.webview)).loadUrl("http://www.operador-transporte.example/VentaOnlinePruebas/pagoOK.aspx?Ds_Order=1");
        otra.onBackPressed();
        // Back is held and a warning shown, so the activity keeps running.
        assertFalse(otra.isFinishing());
        assertEquals("Ha efectuado el pago, pero todavía no ha sido confirmado. Si sale ahora podría darse un comportamiento anómalo.", mensaje());
    }

    @Test
    public void girarElDispositivo() {
        arranca();
        Intent tabs = activity.getIntent();
        // A second activity built from the same intent, through a controller that can recreate it;
        // activity now points to it.
        ActivityController<TabsActivityPlm> girada = Robolectric.buildActivity(TabsActivityPlm.class, tabs).setup();
        activity = girada.get();
        inicia();
        // On the timetables step.
        AppRun.busca(activity, "MADRID", "VALLADOLID", 4);
        activity.findViewById(R.id.buttonOrigenSiguiente).performClick();
        AppRun.waitFor(() -> AppRun.texts(activity.getWindow().getDecorView()).contains("08:00"));
        // Recreating on the timetables step and running the queued main-looper work has no
        // assertion: the test fails only if either throws.
        girada.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        // A fresh activity, brought to the fares step through AppRun.tarifas.
        girada = Robolectric.buildActivity(TabsActivityPlm.class, tabs).setup();
        activity = girada.get();
        AppRun.tarifas(activity, "MADRID", "VALLADOLID", 4);
        // The fares step's pickers open (excess bags, birth date) when the device is turned: they close.
        fila(0).findViewById(R.id.textViewTarifasEquipaje).performClick();
        ShadowAlertDialog.reset();
        fila(0).findViewById(R.id.textViewTarifasTarifa).performClick();
        List<CharSequence> descuentos = Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(descuentos.indexOf("DESCUENTO JOVEN"));
        // Choosing the youth discount makes the birth date button usable, and this opens its
        // picker.
        fila(0).findViewById(R.id.buttonIdaFecha).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Turning the device: Android makes the activity, its screens and the open pickers again.
        girada.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        activity = girada.get();
        // After recreation, each picker fragment is either gone or has no dialog.
        for (String picker : new String[] {"timePicker", "datePicker"}) {
            DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag(picker);
            assertTrue(picker, f == null || f.getDialog() == null);
        }
    }
}
