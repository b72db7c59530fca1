/*
 * Runs the Billetes tab of the app under Robolectric against the TicketServer from
 * AppRun.server(). Each test creates tickets with BilletesPrueba, launches the app through AppRun,
 * taps the tab and reads the view tree by its texts. The @Before method logs in a new user whose
 * ID, idu, the helpers use as ticket owner. The activity field is set by abreBilletes or
 * AppRun.launch and must be set before pantalla, fila, click targets or mensaje are used. The last
 * two tests skip the screen: they check how BilletesGuardados splits stored tickets, and that
 * deleting one from memory keeps the rest.
 */
package com.sylaro.plm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.model.Billete;
import com.sylaro.ventamovil.model.BilletesGuardados;
import com.sylaro.ventamovil.model.Descuento;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.model.User;
import com.sylaro.ventamovil.view.elements.ListLinearLayoutBilletes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ticketserver.BilletesPrueba;
import ticketserver.ServerControl;
import ticketserver.TicketServer;

/** The Billetes tab against the ticket-server stand-in, and how the stored tickets are split. */
@RunWith(RobolectricTestRunner.class)
public class BilletesTest {

	/**
	 * One server per test, used both for BilletesPrueba calls and for the live data that
	 * ServerControl.datos returns.
	 */
	private TicketServer server;
	private String idu;
	private Activity activity;

	/** A new user of the stand-in, logged in. */
	@Before
	public void usuario() throws Exception {
		// Ends any session left by an earlier test before the new user is set, so LogedUser holds
		// only this test's user.
		LogedUser.closeSession();
		server = AppRun.server();
		// The System.nanoTime suffix gives each run its own user name, so tickets that earlier
		// tests left on the same server never appear in this user's lists.
		User user = User.populateFromJSONServer(BilletesPrueba.usuario(server, "billetes" + System.nanoTime()));
		idu = user.getUserID();
		LogedUser.setUser(user);
	}

	@Test
	public void listaLosBilletesPendientesDelUsuario() throws Exception {
		// Two tickets belong to idu and a third belongs to user "0", so the pending list must hold
		// exactly 2 rows.
		BilletesPrueba.billete(server, idu, "101", "1", "3", 2);
		BilletesPrueba.billete(server, idu, "401", "1", "5", 4);
		BilletesPrueba.billete(server, "0", "501", "5", "1", 3);
		List<String> lista = AppRun.texts(abreBilletes("BURGOS"));
		assertEquals(2, ((ListLinearLayoutBilletes) activity.findViewById(R.id.billetesPendientesBillete)).getChildCount());
		// The row order is checked through the positions of the two destination texts in the
		// flattened text list.
		assertTrue(lista.indexOf("VALLADOLID") < lista.indexOf("BURGOS"));
	}

	@Test
	public void muestraUnBillete() throws Exception {
		JSONObject b = BilletesPrueba.billete(server, idu, "101", "1", "3", 2);
		click(fila(abreBilletes("VALLADOLID"), "VALLADOLID"));
		String numref = b.getString("NUMREF");
		List<String> datos = AppRun.texts(AppRun.waitFor(() -> AppRun.withText(pantalla(), numref) != null ? pantalla() : null));
		String fecha = b.getString("SALIDA");
		// SALIDA is yyyyMMdd, so its characters 6-8, 4-6 and 0-4 give day, month and year, shown
		// as dd/MM/yyyy.
		for (String dato : new String[] { "MADRID", "VALLADOLID", fecha.substring(6, 8) + "/" + fecha.substring(4, 6) + "/" + fecha.substring(0, 4),
				"08:00", b.getString("PLZ"), "Ana", "Prueba Billetes", "12345678Z", "NORMAL", "Sin descuento", "15.00 €", b.getString("BIL") })
			assertTrue(dato + " en " + datos, datos.contains(dato));
	}

	@Test
	public void listaBilletesConUnHuecoEnLosDescuentos() throws Exception {
		BilletesPrueba.billete(server, idu, "101", "1", "3", 2);
		activity = AppRun.launch();
		// The loaded discounts are copied one slot to the right, which leaves index 0 null, and
		// the array is set on the running app; pestanaBilletes is then used instead of
		// abreBilletes so the same activity is kept and no second launch happens.
		Descuento[] cargados = TabsActivity.getDescuentos(), conHueco = new Descuento[cargados.length + 1];
		System.arraycopy(cargados, 0, conHueco, 1, cargados.length);
		TabsActivity.setDescuentos(conHueco);
		pestanaBilletes("VALLADOLID");
		List<String> lista = AppRun.texts(pantalla());
		assertTrue(lista.toString(), lista.contains("NORMAL\nSIN DTO.."));
	}

	@Test
	public void agregaUnBilletePorReferencia() throws Exception {
		// The ticket belongs to user "0" and not to the logged-in user, so the list starts empty
		// and the ticket can only be added by number and reference.
		JSONObject b = BilletesPrueba.billete(server, "0", "101", "1", "3", 3);
		abreBilletes("No tiene billetes comprados.");
		click(activity.findViewById(R.id.buttonCompradosAddBillete));
		TextView bil = AppRun.waitFor(() -> (TextView) activity.findViewById(R.id.editTextAddNumBillete));
		TextView ref = (TextView) activity.findViewById(R.id.editTextAddNumReferencia);
		bil.setText(b.getString("BIL"));
		// First attempt with the reference field still empty; no dialog is read for it.
		click(activity.findViewById(R.id.buttonAddBillete));
		bil.setText("999999");
		ref.setText(b.getString("NUMREF"));
		click(activity.findViewById(R.id.buttonAddBillete));
		assertEquals("El número de billete o referencia introducidos no son válidos o el billete ya no existe.", mensaje());
		// Only one dialog has been shown so far, so the attempt with an empty reference showed
		// none.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		bil.setText(b.getString("BIL"));
		click(activity.findViewById(R.id.buttonAddBillete));
		assertEquals("Billete " + b.getString("BIL") + " agregado correctamente. Consulte su lista de billetes.", mensaje());
		// Volver goes back to the list, which now holds the added ticket.
		click(activity.findViewById(R.id.buttonAddBilleteVolver));
		AppRun.waitFor(() -> AppRun.withText(pantalla(), "VALLADOLID"));
	}

	@Test
	public void anulaUnBilleteYLiberaSuPlaza() throws Exception {
		JSONObject b = BilletesPrueba.billete(server, idu, "101", "1", "3", 5);
		click(fila(abreBilletes("VALLADOLID"), "VALLADOLID"));
		click(AppRun.waitFor(() -> activity.findViewById(R.id.buttonAnularBillete)));
		View reembolso = AppRun.waitFor(() -> AppRun.withText(pantalla(), "Reembolso: 14.00 €"));
		// The only ticket that can be cancelled comes selected; a tap deselects it, another selects it.
		View anular = activity.findViewById(R.id.buttonBorrarBilletes);
		assertTrue(anular.isEnabled());
		// fila climbs from the refund text up to its row, and tapping that row toggles its
		// selection.
		click(fila(reembolso, null));
		assertFalse(anular.isEnabled());
		click(fila(reembolso, null));
		click(anular);
		String nota = mensaje();
		assertTrue(nota, nota.startsWith("Anulación correcta por importe 14.00 €."));
		AppRun.waitFor(() -> AppRun.withText(pantalla(), "No tiene billetes comprados."));
		assertNull(AppRun.withText(pantalla(), "VALLADOLID"));
		// After the cancellation, the seat named by PLZ reports STATE "0" in the occupancy reply,
		// so the seat has been released.
		assertEquals("0", estadoPlaza(b));
	}

	@Test
	public void modificaLaFechaDeUnBillete() throws Exception {
		BilletesPrueba.billete(server, idu, "101", "1", "3", 6);
		click(fila(abreBilletes("VALLADOLID"), "VALLADOLID"));
		// The 15.00 ticket is now worth 14.00 toward its change: the difference to pay is 1.00.
		JSONObject config = ServerControl.datos(server).getJSONObject("config");
		// The config object is the server's live data and is changed in place; the finally block
		// puts "0" back so later tests on the same server pay no modification fee.
		config.put("GASTOSMODIF", "100");
		try {
			click(AppRun.waitFor(() -> activity.findViewById(R.id.buttonModificarBillete)));
			assertEquals("¿Está seguro de modificar este billete?", mensaje());
			AppRun.fecha(activity, AppRun.waitFor(() -> activity.findViewById(R.id.buttonIdaFecha)), AppRun.dia(7));
			click(activity.findViewById(R.id.buttonOrigenSiguiente));
			click(fila(AppRun.waitFor(() -> AppRun.withText(pantalla(), "08:00")), null));
			assertEquals("1.00 €", ((TextView) activity.findViewById(R.id.textViewHorariosDatosPrecio)).getText().toString());
			click(activity.findViewById(R.id.buttonHorariosSiguiente));
			click(AppRun.waitFor(() -> AppRun.enabled(activity, R.id.buttonAutobusSiguiente)));
			click(AppRun.waitFor(() -> AppRun.enabled(activity, R.id.resumenButtonAcepto)));
			// The test plays the gateway with a payment that succeeds.
			AppRun.pay(activity, true);
		} finally {
			config.put("GASTOSMODIF", "0");
		}
		// The summary's Acepto button is looked up before the success dialog is read, and it is
		// tapped afterwards to return to the list.
		View acepto = activity.findViewById(R.id.resumenButtonAcepto);
		assertEquals("Modificación finalizada con éxito", mensaje());
		click(acepto);
		// The list shows the departure as dd/MM/yy, a newline, then the time.
		String nueva = new SimpleDateFormat("dd/MM/yy").format(AppRun.dia(7).getTime()) + "\n08:00";
		AppRun.waitFor(() -> AppRun.withText(pantalla(), nueva));
		// Still one row: the modification replaced the ticket and did not add a second one.
		assertEquals(1, ((ListLinearLayoutBilletes) activity.findViewById(R.id.billetesPendientesBillete)).getChildCount());
	}

	@Test
	public void modificaAUnPrecioConCentimos() throws Exception {
		BilletesPrueba.billete(server, idu, "101", "1", "3", 6);
		click(fila(abreBilletes("VALLADOLID"), "VALLADOLID"));
		// The fare is now 16.40: 16.4 times 100 is just below 1640 as a double.
		JSONObject tarifas = ServerControl.datos(server).getJSONObject("tarifas");
		// The fare of route "1-3" is in cents; the finally block restores 1500.
		tarifas.put("1-3", 1640);
		try {
			click(AppRun.waitFor(() -> activity.findViewById(R.id.buttonModificarBillete)));
			// Accepts the confirmation dialog without checking its text.
			mensaje();
			AppRun.fecha(activity, AppRun.waitFor(() -> activity.findViewById(R.id.buttonIdaFecha)), AppRun.dia(7));
			click(activity.findViewById(R.id.buttonOrigenSiguiente));
			click(fila(AppRun.waitFor(() -> AppRun.withText(pantalla(), "08:00")), null));
			// The difference must read 1.40 € (16.40 minus the 15.00 paid), not a cent less from
			// rounding down.
			assertEquals("1.40 €", ((TextView) activity.findViewById(R.id.textViewHorariosDatosPrecio)).getText().toString());
		} finally {
			tarifas.put("1-3", 1500);
		}
	}

	@Test
	public void sinSesionMuestraNoIniciado() {
		// Closes the session that @Before opened, so the tab shows the logged-out message.
		LogedUser.closeSession();
		abreBilletes("Necesita iniciar sesión para ver esta sección.");
		click(activity.findViewById(R.id.button_necesita_iniciar));
		// The button switches the action bar to navigation index 3.
		assertEquals(3, activity.getActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void separaPendientesPasadosYAbiertos() {
		BilletesGuardados soloPasado = guardados(billete("1", -1), billete("2", -400));
		// Both tickets arrived 1 and 400 days ago, so none is pending, and billetesPendientes is
		// null rather than an empty array.
		assertNull(soloPasado.billetesPendientes);
		assertEquals(2, soloPasado.billetesPasados.length);
		// Arrivals in 2, -2, 0 and 30 days: "3" is open, "2" is past, and "1" then "4" are
		// pending.
		BilletesGuardados todos = guardados(billete("1", 2), billete("2", -2), billete("3", 0), billete("4", 30));
		assertEquals("3", todos.billetesAbiertos[0].BIL);
		assertEquals("2", todos.billetesPasados[0].BIL);
		assertEquals("1", todos.billetesPendientes[0].BIL);
		assertEquals("4", todos.billetesPendientes[1].BIL);
		BilletesGuardados soloAbierto = guardados(billete("1", 0));
		assertEquals(1, soloAbierto.billetesAbiertos.length);
		// A single open ticket also leaves the pending array null.
		assertNull(soloAbierto.billetesPendientes);
	}

	@Test
	public void unBilleteAnuladoDejaDeGuardarse() {
		guardados(billete("1", 3), billete("2", 4)).storeBilletesToMemory(RuntimeEnvironment.getApplication());
		// A new Billete with the same fields is passed, so the deletion matches by content and not
		// by the same object.
		BilletesGuardados.deleteBilleteFromMemory(new Billete[] { billete("1", 3) }, RuntimeEnvironment.getApplication());
		BilletesGuardados quedan = BilletesGuardados.retrieveBilletesFromMemory(RuntimeEnvironment.getApplication());
		assertEquals(1, quedan.billetesPendientes.length);
		assertEquals("2", quedan.billetesPendientes[0].BIL);
	}

	/** A ticket of the user arriving that many days from now; 0 = open (no date). */
	private Billete billete(String bil, int dias) {
		Billete b = new Billete();
		b.IDU = idu;
		b.NUMREF = "R" + bil;
		b.BIL = bil;
		b.FIDA = dias == 0 ? "19000101" : "20250101";
		b.PLZ = b.EXP = dias == 0 ? "-1" : "1";
		// The offset is computed as a long: 400 days is 400 × 86400000 = 34,560,000,000 ms, which
		// does not fit in an int.
		b.LLEGADA = dias == 0 ? "19000101 0:00" : new SimpleDateFormat("yyyyMMdd H:mm").format(new Date(System.currentTimeMillis() + dias * 86400000L));
		return b;
	}

	private BilletesGuardados guardados(Billete... billetes) {
		return new BilletesGuardados(billetes, RuntimeEnvironment.getApplication());
	}

	/** Launches the app, taps the Billetes tab and waits for the text. */
	private View abreBilletes(String texto) {
		activity = AppRun.launch();
		return pestanaBilletes(texto);
	}

	/** Taps the Billetes tab of the launched app and waits for the text. */
	private View pestanaBilletes(String texto) {
		ArrayList<View> pestana = new ArrayList<View>();
		// The tab is found by its content description; its parent is the view that takes the tap.
		activity.getWindow().getDecorView().findViewsWithText(pestana, "Pestaña de billetes", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		click((View) pestana.get(0).getParent());
		// Waits until a view with the text is on screen and returns that view.
		return AppRun.waitFor(() -> AppRun.withText(pantalla(), texto));
	}

	private View pantalla() {
		return activity.getWindow().getDecorView();
	}

	/** The row of a ticket list holding the view (or the row with that text). */
	private View fila(View v, String texto) {
		if (texto != null)
			v = AppRun.withText(pantalla(), texto);
		// Climbs parents until the list is the direct parent; the view has to be inside a
		// ListLinearLayoutBilletes, because at the top of the tree the parent is no longer a View
		// and the cast fails.
		while (!(v.getParent() instanceof ListLinearLayoutBilletes))
			v = (View) v.getParent();
		return v;
	}

	private void click(View v) {
		// A missing view fails here with an assertion instead of a NullPointerException.
		assertNotNull(v);
		v.performClick();
		AppRun.waitFor(() -> true);
	}

	/** The text of the dialog shown next, which is then accepted. */
	private String mensaje() {
		// Only a dialog that is still showing counts, so a dialog already dismissed by an earlier
		// call is skipped.
		AlertDialog dialog = AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing() ? ShadowAlertDialog.getLatestAlertDialog() : null);
		String texto = Shadows.shadowOf(dialog).getMessage().toString();
		// Tapping the positive button dismisses the dialog, so the next call waits for a new one.
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		return texto;
	}

	private String estadoPlaza(JSONObject b) throws Exception {
		// Asks the server for the seat occupancy of the ticket's expedition on the 1 to 3 route,
		// then returns the STATE of the seat whose NAME equals the ticket's PLZ, or null if no
		// seat matches.
		org.json.JSONArray a = BilletesPrueba.llamada(server, "GETBUSOCUPACION IDRET='1',NBILLETES='1',EXPEDICIONCODE='" + b.getString("EXP")
				+ "',ORIGENCODE='1',DESTINOCODE='3'").getJSONObject("GETBUSOCUPACIONREPLY").getJSONArray("A");
		for (int i = 0; i < a.length(); i++)
			if (a.getJSONObject(i).getString("NAME").equals(b.getString("PLZ")))
				return a.getJSONObject(i).getString("STATE");
		return null;
	}
}
