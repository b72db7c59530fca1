/*
 * Abstract base for purchase-summary fragments that holds the trip being bought. loadArguments
 * fills the trip state from the incoming bundle, and onCreateView inflates the layout chosen by
 * getIdLayout into createdView. rellenaCampos then needs both: it writes name and DNI and adds one
 * block per traveler fare. It also fills the outbound passenger list and either fills or removes
 * the return list. The string constants are the shared extra keys.
 */
package com.sylaro.ventamovil.view.compra;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylaro.utils.NicePrinting;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.model.Asiento;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.model.Servicio;
import com.sylaro.ventamovil.model.User;
import com.sylaro.ventamovil.view.elements.AdaptadorListaTarifas;
import com.sylaro.ventamovil.view.elements.DatosContacto;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;
import com.sylaro.ventamovil.view.elements.ListLinearLayoutBilletes;
import com.sylaro.ventamovil.view.elements.MyThinTextView;

import java.util.ArrayList;

@Deprecated
abstract public class ResumenCompraParent extends InsideParentFragment {
	
	
	/**
	 * Trip state written by loadArguments and read by rellenaCampos; the arrays ending in 2 hold
	 * second-leg seats, which rellenaResumenViajeros does not list.
	 */
	protected String idOrigen;
	protected String idDestino;
	protected String nameOrigen;
	protected String nameDestino;
	protected Servicio servicioIda;
	protected Servicio servicioVuelta;
	protected Asiento[] asientosIda;
	protected Asiento[] asientosIda2;
	protected Asiento[] asientosVuelta;
	protected Asiento[] asientosVuelta2;
	protected String nombre;
	protected String apellido1;
	protected String dni;
	/**
	 * True for a round trip; it decides whether return values are read and whether the return
	 * layout is filled or removed.
	 */
	protected boolean vuelta;
	protected AdaptadorListaTarifas.InfoTarifas[] viajerosInfo;
	protected User usr;
	protected String tipoVuelta;
	
	/**
	 * Inflates the layout the subclass returns from getIdLayout and keeps it in createdView, which
	 * every fill method searches.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		createdView = super.onCreateView(inflater, container, savedInstanceState,
				getIdLayout());
		
		return createdView;
	}
	
	public abstract int getIdLayout();
	
	/**
	 * Hands out a copy of previousInfo, or an empty bundle when none is stored yet.
	 */
	@Override
	public Bundle getDataBundle()
	{
		Bundle result=new Bundle();
		if(previousInfo!=null)
			result=new Bundle(previousInfo);
		return result;
	}
	
	/**
	 * createdView must exist, and viajerosInfo, asientosIda and, for round trips, asientosVuelta
	 * must be non-null, since these steps are outside any try.
	 */
	protected void rellenaCampos() {
		((TextView) createdView.findViewById(R.id.textViewResumenNombre)).setText("Nombre: " + nombre + " " + apellido1);
		((TextView) createdView.findViewById(R.id.textViewResumenDNI)).setText("DNI: "+dni);
		LinearLayout info = (LinearLayout)createdView.findViewById(R.id.resumenDescripcionLayout);
		for (AdaptadorListaTarifas.InfoTarifas i : viajerosInfo) {
			info.addView(createInfoBilletes(i));
		}
		// drop the trailing separator line of the last block
		try {
			// With two fares, the last child of info is the second block, and its last child is
			// the 2-pixel line, so only the line between the blocks remains. If there is no last
			// child or it is not a ViewGroup, the exception is logged and the layout is left as
			// is.
			ViewGroup billetesInfo = (ViewGroup) info.getChildAt(info.getChildCount() - 1);
			billetesInfo.removeViewAt(billetesInfo.getChildCount() - 1);
		}
		catch(Exception e) {
			Log.e("ResumenCompra", "Error eliminando última línea "+e.getMessage());
			NicePrinting.printStackTraceToLog("ResumenCompra", e);
		}
		
		rellenaResumenViajeros(true);
		// For one-way trips the return layout is detached from its parent instead of filled; a
		// failure here is only logged.
		if (vuelta)
			rellenaResumenViajeros(false);
		else {
			Log.i("VentaMovil", "Eliminar layout vuelta de la pantalla. INTENTAR");
			try {
				LinearLayout delete=(LinearLayout)createdView.findViewById(R.id.resumenViajerosVueltaLayout);
				((LinearLayout)delete.getParent()).removeView(delete);
			} catch (Exception e) {
				Log.e("VentaMovil", "No se pudo eliminar layout "+e.getMessage());
			}
		}
	}
	
	/**
	 * Picks the views, header and first-leg seats for one direction. The return header swaps the
	 * ends, so a trip from A to B shows "VUELTA: B - A". The ticket list is set to non-bought and
	 * non-clickable items and is given the chosen service as its single entry. Then one passenger
	 * line is added per seat.
	 */
	private void rellenaResumenViajeros(boolean ida) {
		Servicio infoServicio;
		String header;
		int idTitleText;
		Asiento[] asientos;
		LinearLayout layoutViajeros;
		ListLinearLayoutBilletes billetes;
		
		if(ida) {
			layoutViajeros = (LinearLayout)createdView.findViewById(R.id.resumenViajerosIdaLayout);
			billetes = (ListLinearLayoutBilletes)createdView.findViewById(R.id.resumenBilleteIda);
			header = "IDA: " + nameOrigen + " - " + nameDestino;
			idTitleText = R.id.titleResumenIda;
			asientos = asientosIda;
		} else {
			layoutViajeros = (LinearLayout)createdView.findViewById(R.id.resumenViajerosVueltaLayout);
			billetes = (ListLinearLayoutBilletes)createdView.findViewById(R.id.resumenBilleteVuelta);
			header = "VUELTA: " + nameDestino + " - " + nameOrigen;
			idTitleText = R.id.titleResumenVuelta;
			asientos = asientosVuelta;
		}
		
		billetes.setBilletesComprados(false);
		billetes.setClickableItems(false);
		TextView titleText = (TextView)layoutViajeros.findViewById(idTitleText);
		titleText.setText(header);
		
		int i = 1;
		ArrayList<ListLinearLayoutBilletes.Listable> listaVacia = new ArrayList<ListLinearLayoutBilletes.Listable>(1);
		if (ida)	infoServicio = servicioIda;
		else		infoServicio = servicioVuelta;
		listaVacia.add(infoServicio);
		
		billetes.addDataList(listaVacia);
		
		for (Asiento a : asientos) {
			MyThinTextView viajero = new MyThinTextView(getActivity(), null);
			viajero.setText(getResources().getString(R.string.viajero) + " " + i + "\t\t\t " + getResources().getString(R.string.asiento) + ": " + a.NAME);
			layoutViajeros.addView(viajero);
			++i;
		}
	}
	
	/**
	 * Builds one vertical block: a white top separator, the fare text, the luggage text and the
	 * bicycle answer ("Sí" or the no string). An empty separator follows, and last comes a 2-pixel
	 * dark grey line, the child rellenaCampos drops from the final block.
	 */
	private View createInfoBilletes(AdaptadorListaTarifas.InfoTarifas info) {
		LinearLayout wrapper = new LinearLayout(getActivity());
		wrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		wrapper.setOrientation(LinearLayout.VERTICAL);
		MyThinTextView tarifaInfo = new MyThinTextView(getActivity(), null);
		tarifaInfo.setText(info.tarifaTexto);
		MyThinTextView equipajeInfo = new MyThinTextView(getActivity(), null);
		equipajeInfo.setText(info.getEquipaje());
		MyThinTextView bicis = new MyThinTextView(getActivity(), null);
		bicis.setText("¿Bicicleta? " + (info.isBicicletaIda() ? "Sí" : getResources().getString(R.string.no)));
		View linea = new View(getActivity());
		linea.setBackgroundColor(getResources().getColor(R.color.dark_grey));
		View separator = new View(getActivity());
		View separatorTop = new View(getActivity());
		separatorTop.setBackgroundColor(getResources().getColor(R.color.white));
		wrapper.addView(separatorTop);
		wrapper.addView(tarifaInfo);
		wrapper.addView(equipajeInfo);
		wrapper.addView(bicis);
		wrapper.addView(separator);
		wrapper.addView(linea, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
		
		return wrapper;
	}
	
	/**
	 * A null bundle leaves all state unchanged. For a logged-in user the contact keys in b itself
	 * are overwritten with that user's data and usr is that user. Otherwise a new User with ID "0"
	 * is built from the bundle's contact fields. The same bundle object, not a copy, becomes
	 * previousInfo.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void loadArguments(Bundle b)
	{
		if(b!=null)
		{
			if(LogedUser.isLogedIn())
			{
				b.putString(DatosContacto.msgNombre, LogedUser.getUser().NOM);
				b.putString(DatosContacto.msgApellido1, LogedUser.getUser().AP1);
				b.putString(DatosContacto.msgDNI, LogedUser.getUser().DNI);
				b.putString(DatosContacto.msgMail, LogedUser.getUser().EMA);
				usr = LogedUser.getUser();
			}
			else
			{
				usr = new User();
				usr.ID = "0";
				usr.NOM = b.getString(DatosContacto.msgNombre);
				usr.AP1 = b.getString(DatosContacto.msgApellido1);
				usr.AP2 = b.getString(DatosContacto.msgApellido2);
				usr.DNI = b.getString(DatosContacto.msgDNI);
				usr.TEL = b.getString(DatosContacto.msgTelefono);
				usr.DIR = b.getString(DatosContacto.msgNombre);
				usr.EMA = b.getString(DatosContacto.msgMail);
				usr.CDD = b.getString(DatosContacto.msgNombre);
				usr.CDP = b.getString(DatosContacto.msgNombre);
				usr.PRV = b.getString(DatosContacto.msgNombre);
				usr.PAI = b.getString(DatosContacto.msgNombre);
				usr.TIP = b.getString(DatosContacto.msgNombre);
			}
			this.previousInfo = b;
			
			try
			{
				Log.i("VentaMovil", "resumen "+b.getString("msgOrigenName"));
			}
			catch(Exception e)
			{
				Log.e("VentaMovil", "Mi fallo "+e.getMessage());
			}
			// Reading stops at the first exception, such as a ClassCastException from a wrongly
			// typed Serializable. Fields read before it keep their new values and later ones keep
			// their old ones. One-way trips leave the return fields untouched.
			try
			{
				idOrigen=b.getString("msgOrigen"); 
				idDestino=b.getString("msgDestino"); 
				nameOrigen=b.getString("msgOrigenName"); 
				nameDestino=b.getString("msgDestinoName");
				vuelta=b.getBoolean("msgIsVuelta");
				servicioIda = (Servicio) b.getSerializable(SeleccionHorarios.msgEtapaIda);
				if(vuelta)
					servicioVuelta = (Servicio)b.getSerializable(SeleccionHorarios.msgEtapaVuelta);
				asientosIda = (Asiento[]) b.getSerializable(AutobusView.msgPlazasIdaTramo1);
				asientosIda2 = (Asiento[]) b.getSerializable(AutobusView.msgPlazasIdaTramo2);
				if(vuelta)
					asientosVuelta = (Asiento[]) b.getSerializable(AutobusView.msgPlazasVueltaTramo1);
				if(vuelta)
					asientosVuelta2 = (Asiento[]) b.getSerializable(AutobusView.msgPlazasVueltaTramo2);
				viajerosInfo = TarifasEquipaje.extractInfoTarifasFromSerializable(b.getSerializable("msgInfoViajeros"));
				nombre = b.getString(DatosContacto.msgNombre);
				apellido1 = b.getString(DatosContacto.msgApellido1);
				dni = b.getString(DatosContacto.msgDNI);
				tipoVuelta = b.getString("msgTipoVuelta");
			}
			catch (Exception e) {
				Log.e("ResumenCompra", "Algo no se leyó bien de args..." + e.getMessage());
				NicePrinting.printStackTraceToLog("ResumenCompra", e);
			}
		}
	}
	
	/**
	 * Extra keys whose values equal their names; msgEmail carries the buyer's email to the payment
	 * activity.
	 */
	public static final String msgAnnoCad = "msgAnnoCad";
	public static final String msgMesCad = "msgMesCad";
	public static final String msgTarjeta = "msgTarjeta";
	public static final String msgUrlTpv = "msgUrlTpv";
	public static final String msgEmail = "msgEmail";
}
