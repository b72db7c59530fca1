/*
 * Stores the device's saved tickets in default shared preferences as a single JSON string. It also
 * splits the current user's tickets into open, past and pending arrays. Each load, store and
 * construction ends in sortList, which rebuilds those three arrays from billetes. billetes is the
 * only array that holds tickets of every user. The constructor merges stored and incoming tickets.
 * deleteBilleteFromMemory reads, removes and writes back. The hay methods and delete work on the
 * derived arrays. Which tickets count as the user's depends on LogedUser when sortList runs.
 */
package com.sylaro.ventamovil.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.sylaro.utils.MyJSONParser;
import com.sylaro.utils.NicePrinting;
import com.sylaro.ventamovil.server.MyHandler;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.ListIterator;

import org.json.JSONException;
import org.json.JSONObject;

public class BilletesGuardados implements Serializable {
	private static final long serialVersionUID = -4251678304256320937L;
	/**
	 * Preferences key under which the whole object is kept as JSON.
	 */
	public static final String STORED_BILLETES = "shared_info_billetes";
	public Billete[] billetes, billetesPendientes, billetesPasados,
			billetesAbiertos;

	/**
	 * Returns null when nothing is stored or when parsing throws, so callers must allow for null.
	 */
	public static BilletesGuardados retrieveBilletesFromMemory(Context context) {
		BilletesGuardados billetesGuardados = null;
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// "null" marks that nothing is stored, matching the default passed to getString.
		String billetesString = "null";
		
		if (sharedPrefs.contains(STORED_BILLETES))
			billetesString = sharedPrefs.getString(STORED_BILLETES, "null");
		MyHandler.truncateLog("BilletesGuardados", "Leyendo de memoria:: " + billetesString);
		if (billetesString.equals("null")) {
			Log.i("BilletesGuardados", "No hay información de billetes guardados");
		} else {
			try {
				billetesGuardados = MyJSONParser.populateObjectFromJSON(BilletesGuardados.class, new JSONObject(billetesString));
				// The category arrays are derived from the parsed billetes.
				if (billetesGuardados != null)
					billetesGuardados.sortList(null);
				else
					Log.e("BilletesGuardados", "El objeto billetesGuardados obtenido es nulo");
			} catch (JSONException e) {
				Log.e("BilletesGuardados", "Error JSON obteniendo billetes almacenados: " + e.getMessage());
			} catch (Exception e) {
				Log.e("BilletesGuardados", "Error obteniendo billetes almacenados: " + e.getMessage());
				NicePrinting.printStackTraceToLog("BilletesGuardados", e);
			}
		}
		return billetesGuardados;
	}
	
	/**
	 * Read-modify-write cycle. It expects tickets to be stored already, because the loaded object
	 * is used directly.
	 */
	public static void deleteBilleteFromMemory(Billete[] billetesABorrar, Context context) {
		BilletesGuardados billetesGuardados = retrieveBilletesFromMemory(context);
		billetesGuardados.deleteBilletes(billetesABorrar);
		billetesGuardados.storeBilletesToMemory(context);
	}
	
	protected void deleteBilletes(Billete[] billetesABorrar) {
		Log.i("BilletesGuardados", "Vamos a borrar " + billetesABorrar.length + " - Había " + billetes.length);
		// Works on a list copy so the iterator can remove entries. Each entry to delete removes
		// every stored ticket with the same NUMREF and BIL. Only billetes changes.
		ArrayList<Billete> billetes = new ArrayList<Billete>(Arrays.asList(this.billetes));
		for (Billete billeteABorrar : billetesABorrar) {
			for (ListIterator<Billete> it = billetes.listIterator(); it.hasNext();)
				if (it.next().compareRefAndNum(billeteABorrar))
					it.remove();
		}
		this.billetes = billetes.toArray(new Billete[]{});
		Log.i("BilletesGuardados", "Tras borrar tenemos: " + this.billetes.length);
	}
	
	public void storeBilletesToMemory(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		MyJSONParser.setPrivacyLevel(0);
		// Pending and past arrays are cleared before the JSON conversion. sortList rebuilds them
		// after the commit; billetesAbiertos is not cleared.
		billetesPendientes = null;
		billetesPasados = null;
		JSONObject jsonObj = MyJSONParser.parseObjectToJSONClass(this);
		
		Log.i("Resumen", "Guardando en editor: " + jsonObj.toString());
		editor.putString(STORED_BILLETES, jsonObj.toString());
		// commit writes synchronously, so this call blocks until the preferences are written.
		editor.commit();
		
		sortList(null);
	}

	public BilletesGuardados() {
		// Para serializar
	}

	/**
	 * The result holds the stored tickets plus the incoming ones, already split by sortList.
	 * Nothing is written to preferences here.
	 */
	public BilletesGuardados(Billete[] incomingBilletes, Context context) {
		BilletesGuardados billetesAlmacenados = retrieveBilletesFromMemory(context);
		Billete[] almacenados;
		if (billetesAlmacenados != null) {
			almacenados = billetesAlmacenados.billetes;
			Log.i("BilletesGuardados", "Había Billetes guardados en memoria: " + (almacenados != null?almacenados.length:0));
			combineFromArchive(billetesAlmacenados.billetes, incomingBilletes);
		} else {
			Log.i("BilletesGuardados", "NO Había guardados");
			combineFromArchive(null, incomingBilletes);
		}
	}

	private void combineFromArchive(Billete[] guardados, Billete[] incoming) {
		ArrayList<Billete> billetesTemp = new ArrayList<Billete>();

		if (guardados != null) {
			// When someone is logged in, that user's stored tickets are dropped so the incoming
			// list replaces them. Tickets of other users are kept. Without a login, every stored
			// ticket is kept and the incoming ones are appended.
			if (!LogedUser.isLogedIn()) {
				billetesTemp.addAll(Arrays.asList(guardados));
			} else {
				for (Billete billete : guardados)
					if (!billete.IDU.equals(LogedUser.getUser().getUserID()))
						billetesTemp.add(billete);
			}
		}
		if (incoming != null)
			billetesTemp.addAll(Arrays.asList(incoming));
		sortList(billetesTemp);
	}

	public boolean hayPendientes() {
		return billetesPendientes != null && billetesPendientes.length > 0;
	}

	public boolean hayPasados() {
		return billetesPasados != null && billetesPasados.length > 0;
	}

	public boolean hayAbiertos() {
		return billetesAbiertos != null && billetesAbiertos.length > 0;
	}

	/**
	 * Replaces billetes without recomputing the category arrays. They reflect the old list until a
	 * store or load runs sortList.
	 */
	public void updateServerBilletes(Billete[] recentBilletes) {
		billetes = recentBilletes;
	}

	/**
	 * A non-null list becomes the new billetes; with null, the current billetes is split again.
	 */
	private void sortList(ArrayList<Billete> incoming) {
		if (incoming != null)
			billetes = incoming.toArray(new Billete[] {});
		else
			incoming = new ArrayList<Billete>(Arrays.asList(billetes));
		billetesPasados = null;
		billetesAbiertos = null;
		billetesPendientes = null;
		ArrayList<Billete> billetesUsuario = new ArrayList<Billete>();
		for (ListIterator<Billete> it = incoming.listIterator(); it.hasNext();) {
			Billete billete = it.next();
			// Logged in, only tickets whose IDU equals the user id are kept; logged out, only IDU
			// "0". Other tickets stay in billetes but fall into no category.
			if (LogedUser.isLogedIn()) {
				if (LogedUser.getUser().getUserID().equals(billete.IDU)) {
					billetesUsuario.add(billete); // agrega los billetes compras por este usuario
					continue;
				}
			} else if (billete.IDU.equals("0")) {
				billetesUsuario.add(billete);  // agrega los billetes compras por usuarios sin registrar
			}
		}
		if (billetesUsuario.size() > 0) {
			// Sorted ascending by parsed LLEGADA through Billete.compareTo.
			Collections.sort(billetesUsuario);
			Date limiteAbiertos = null;
			try {
				// Tickets whose final date is before this parsed date go into billetesAbiertos. If
				// parsing fails, no ticket counts as open.
				limiteAbiertos = new SimpleDateFormat("yyyyMMdd").parse("19010202");
				Log.i("BilletesGuardados", "Fecha límite para billetes abiertos: " + limiteAbiertos);
			} catch (Exception e) {
				Log.w("VentaMovil", "Error parseando fecha para límite de billetes abiertos:  "  + e.getMessage());
			}
			Date hoy = new Date();
			Log.i("BilletesGuardados", "Fecha límite para billetes pasados/pendientes: " + hoy);
			// Abiertos primero, luego pasados; se para en el primer billete pendiente
			Billete billeteLimitePasado = null, billeteLimiteAbiertos = null;
			boolean hayPendiente = false;
			// After the loop, billeteLimitePasado is the first ticket later than now when
			// hayPendiente is true, and the last ticket otherwise. A ticket whose date fails to
			// parse stays among the past ones.
			for (ListIterator<Billete> it2 = billetesUsuario.listIterator(); it2.hasNext();) {
				billeteLimitePasado = it2.next();
				if (limiteAbiertos != null) {
					try {
						if (billeteLimitePasado.getFinalDate().before(limiteAbiertos)) {
							billeteLimiteAbiertos = billeteLimitePasado;
							continue;
						}
					} catch (ParseException e) {
						Log.e("BilletesGuardados", "Error obteniendo fecha  abiertos " + e.getMessage());
					}
				}
				try {
					// The assignment inside the condition records whether the loop stopped at a
					// future ticket.
					if (hayPendiente = billeteLimitePasado.getFinalDate().after(hoy))
						break;
				} catch (ParseException e) {
					Log.e("BilletesGuardados", "Error obteniendo fecha pasados " + e.getMessage());
				}
			}
			Log.i("BilletesGuardados", "billeteLimiteAbiertos: " + billeteLimiteAbiertos);
			// Example: five sorted tickets where index 0 is open, 1 and 2 are past and 3 is the
			// first future one. indexAbiertos is 1 and indexPasados is 3, giving open [0,1), past
			// [1,3) and pending [3,5). An array with no members stays null.
			int indexAbiertos = 0, indexPasados = 0;
			if (billeteLimiteAbiertos != null
					&& (indexAbiertos = billetesUsuario.indexOf(billeteLimiteAbiertos) + 1) > 0)
				billetesAbiertos = billetesUsuario.subList(0, indexAbiertos).toArray(new Billete[]{});
			// Without a future ticket, every non-open ticket counts as past and pendientes stays
			// null.
			indexPasados = hayPendiente ? billetesUsuario.indexOf(billeteLimitePasado) : billetesUsuario.size();
			if (indexPasados > indexAbiertos)
				billetesPasados = billetesUsuario.subList(indexAbiertos, indexPasados).toArray(new Billete[] {});
			if (indexPasados < billetesUsuario.size())
				billetesPendientes = billetesUsuario.subList(indexPasados,
						billetesUsuario.size()).toArray(new Billete[] {});
			Log.i("BilletesGuardados", "IndexAbiertos: " + indexAbiertos
								+ " - IndexPasados: " + indexPasados +", UserBil: " + billetesUsuario.size()
								+ ", (StoredBill: " + billetes.length
								+ ") - Pasados: "
								+ (billetesPasados != null?billetesPasados.length:0)
								+ " - Pendientes: "
								+ (billetesPendientes != null?billetesPendientes.length:0)
								+" - Abiertos: "
								+ (billetesAbiertos != null?billetesAbiertos.length:0));
		} else
			Log.i("BilletesGuardados", "Hay un total de " + billetes.length + " billetes almacenados, pero ninguno de este usuario");
	}

	/**
	 * Removes by index from billetesPendientes only; billetes and the stored JSON are unchanged.
	 * The position must lie within the array. The ends are cut with copyOfRange and any other
	 * position through a list.
	 */
	public void delete(int position) {
		if (position == 0)
			billetesPendientes = Arrays.copyOfRange(billetesPendientes, 1,
					billetesPendientes.length);
		else if (position == billetesPendientes.length - 1)
			billetesPendientes = Arrays.copyOfRange(billetesPendientes, 0,
					billetesPendientes.length - 1);
		else {
			ArrayList<Billete> list = new ArrayList<Billete>(
					Arrays.asList(billetesPendientes));
			list.remove(position);
			billetesPendientes = list.toArray(new Billete[] {});
		}
	}
}
