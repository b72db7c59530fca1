/*
 * Collects a discount fare and related data for each traveller of a bus ticket purchase, and sends
 * a reference check to the server. The parent tab passes a Bundle, which loadArguments reads into
 * fields after onCreateView has built the list and footer. onActivityCreated then sends the
 * checkRef request, and handler reacts to the reply. Discount choices, birth dates from
 * DatePickerFragment, bikes and the travel insurance checkbox all write into viajerosInfo and
 * seguroViaje. getDataBundle hands those on to the next step only when every traveller passes
 * isOK.
 */
package com.sylaro.ventamovil.view.compra;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sylaro.activities.BasicWebviewActivity;
import com.sylaro.utils.BoxOfUtils;
import com.sylaro.utils.NicePrinting;
import com.sylaro.ventamovil.GenericFunctions;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.SplashActivity;
import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.model.Asiento;
import com.sylaro.ventamovil.model.Descuento;
import com.sylaro.ventamovil.model.Servicio;
import com.sylaro.ventamovil.server.ErrorCodes;
import com.sylaro.ventamovil.server.MyHandler;
import com.sylaro.ventamovil.server.serverObjects.BiciReply;
import com.sylaro.ventamovil.server.serverObjects.ConfigReply;
import com.sylaro.ventamovil.server.serverObjects.ServerCheckRefReply;
import com.sylaro.ventamovil.view.elements.AdaptadorListaTarifas;
import com.sylaro.ventamovil.view.elements.AdaptadorListaTarifas.InfoTarifas;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;
import com.sylaro.ventamovil.view.elements.MyThinTextView;
import com.sylaro.ventamovil.view.tabs.TabCompras;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.ListIterator;

import org.json.JSONException;

public class TarifasEquipaje extends InsideParentFragment {
	/**
	 * servicioVuelta, asientosVuelta and asientosVuelta2 are only read from the arguments for a
	 * round trip whose return is fixed (isVuelta and not vueltaAbierta); otherwise they stay null.
	 */
	private Servicio servicioIda;
	private Servicio servicioVuelta;
	private boolean isVuelta;
	private boolean vueltaAbierta;
	private Date fechaIda;
	private Date fechaVuelta;
	private Asiento[] asientosIda;
	/**
	 * The "2" arrays hold the seats for the second leg (tramo 2) of each direction, and are passed
	 * to checkRef beside the first-leg arrays.
	 */
	private Asiento[] asientosIda2;
	private Asiento[] asientosVuelta;
	private Asiento[] asientosVuelta2;
	private String idOrigen;
	private String idDestino;
	private String tipoVuelta;
	/**
	 * Bundle keys used only to pass dates and the round-trip flag from showCalendario into
	 * DatePickerFragment.
	 */
	private static final String msgDateIda = "msgDateIda";
	private static final String msgDateVuelta = "msgDateVuelta";
	private static final String msgIsVuelta = "msgIsVuelta";
	/**
	 * One entry per ticket, in list order; the adapter, isOK, sendPetition and getDataBundle all
	 * read this same list.
	 */
	protected ArrayList<InfoTarifas> viajerosInfo = new ArrayList<>();
	private Descuento[] descuento;
	private boolean isModificarCompra = false;
	protected AdaptadorListaTarifas adapterViajeros;
	private ConfigReply config = null;
	private boolean seguroViaje = false;
	/**
	 * Parallel to descuento: index i names descuento[i], so a dialog position can be used on both
	 * arrays. It keeps the one-item default when discounts fail to load.
	 */
	private String[] listaDescuentos={"Sin descuento"};
	private View createdView;
	private BiciReply biciIda;
	private BiciReply biciVuelta;

	private LinearLayout footerView;


	/**
	 * Handles the reply to the checkRef request sent by sendPetition; a successful reply is only
	 * logged.
	 */
	MyHandler<ServerCheckRefReply> handler = new MyHandler<ServerCheckRefReply>(ServerCheckRefReply.class, "CHECKREFREPLY") {
		@Override
		public void doAction(ServerCheckRefReply reply)
				throws IllegalStateException, JSONException,
				NullPointerException {
			Log.i("ResumenCompra", "Handler 1 correcto");
		}

		@Override
		public void onError(ServerCheckRefReply reply){
			TarifasEquipaje.this.parentTab.showMessage(ErrorCodes.getErrorStringForCode
					(reply.ERROR));
			// Error code "3008" inside a purchase tab goes back to the schedule selection; any
			// other error, or a parent tab that is not TabCompras, goes back one screen.
			if(reply.ERROR!=null && reply.ERROR.trim().equals("3008") &&
					TarifasEquipaje.this.parentTab instanceof TabCompras){
				((TabCompras)TarifasEquipaje.this.parentTab).goBackToHorarios();
			}else
				TarifasEquipaje.this.getActivity().onBackPressed();
		}

		@Override
		public void onNullReply(){
			TarifasEquipaje.this.parentTab.showMessage("Hubo un error revisando su solicitud, por favor vuelta a intentarlo.");
		}
    };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept in createdView; loadArguments, which runs later, looks up the
		// bike text through the activity instead.
		View parentView = super.onCreateView(inflater, container, savedInstanceState, R.layout.tarifas_equipaje);
		createdView=parentView;
		adapterViajeros = new AdaptadorListaTarifas(this.getActivity(), viajerosInfo, this);

		ListView listaTarifas=(ListView) parentView.findViewById(R.id.LstTarifasEquipajes);
		// Inflated with no parent, because ListView.addFooterView adds it to the list itself.
		footerView = (LinearLayout) inflater.inflate(R.layout.tarifas_footer, null);

		Button siguiente= (Button) footerView.findViewById(R.id.buttonGreySiguiente);
		siguiente.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("VentaMovil", "tarifas equipajes siguiente");
				if(isOK()){
					parentTab.siguiente(TarifasEquipaje.this);
				}
				else {
					// When validation fails, the message depends on whether every traveller has
					// chosen a fare. If all have, some other field (date or document) is missing;
					// if any has not, the user is asked for the fare.
					boolean todosSeleccionados = true;
					for (InfoTarifas info : viajerosInfo)
						if (!info.isSeleccionado())
							todosSeleccionados = false;
					String texto;
					if (todosSeleccionados)
						texto="Complete todos los campos por favor.";
					else texto="Por favor, seleccione su tipo de tarifa.";
					TarifasEquipaje.this.parentTab.showMessage(texto);
				}
			}
		});

		Button condiciones=(Button) footerView.findViewById(R.id.tarifasEquipajesButtonCondiciones);
		condiciones.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				new LeerCondiciones().execute();

			}
		});
		// The conditions button is shown only when the configuration enables luggage conditions.
		condiciones.setVisibility(TabsActivity.getCONFIGURACION().showCondicionesEquipaje()
				?View.VISIBLE:View.GONE);

		View seguroLayout = footerView.findViewById(R.id.tarifasSeguroViajeLayout);
		if(seguroLayout!=null) {
			seguroLayout.setVisibility(
					TabsActivity.getCONFIGURACION().isSeguroViajeEnabled()? View.VISIBLE : View.GONE);
			// The insurance listeners are attached only when insurance is enabled, so with it
			// disabled seguroViaje keeps the value loaded from the arguments.
			if (TabsActivity.getCONFIGURACION().isSeguroViajeEnabled()) {
				View seguroLeeme = seguroLayout.findViewById(R.id.tarifaButtonLeer);
				if (seguroLeeme != null) {
					((Button) seguroLeeme).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							new LeerCondicionesSeguro().execute();
						}
					});
				}
				// Each check change runs ToggleSeguro, which recomputes seguroViaje from the
				// checkbox rather than from isChecked.
				View checkseguro=footerView.findViewById(R.id.checkBoxTarifasSeguroViaje);
				if(checkseguro!=null){
					((CheckBox)checkseguro).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							new ToggleSeguro().execute();
						}
					});
				}
			}
		}
		// The footer is added before setAdapter, which older ListView versions require for footers
		// to appear.
		listaTarifas.addFooterView(footerView);

		listaTarifas.setAdapter(adapterViajeros);
		// Multiple choice and descendant focus let the editable fields inside each row take focus
		// and input.
		listaTarifas.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listaTarifas.setItemsCanFocus(true);
		listaTarifas.setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);
		return parentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		 // previousInfo was set by the parent before this point, so the fields are filled before
		 // the request below reads them.
		 loadArguments(previousInfo);

		// Sent on every activity creation, with the travellers' current fares.
		sendPetition();

		// Preselects discount index 0 for every traveller. itemSelected ignores this when no
		// discounts were loaded.
		if(viajerosInfo!=null &&
				 TabsActivity.getCONFIGURACION().isDescuentoSeleccionadoPorDefecto()) {
			Log.i("VentaMovil", "TarifasEquipaje marcando descuento seleccionado por defecto");
			for (int i=0;i<viajerosInfo.size();i++)
				itemSelected(0,i);
		}

	}

	private void sendPetition() {

		try {
			Log.i("VentaMovil", "TarifasEquipaje sendPetition()...");
			Log.i("VentaMovil", "TarifasEquipaje Fecha - " + servicioIda.getDateSalida());
			Log.i("VentaMovil", "TarifasEquipaje Asientos- " + asientosIda.length + " - " + Asiento.arrayToString(asientosIda));
			Log.i("VentaMovil", "TarifasEquipaje Descuento- " + viajerosInfo.size() + " - " + Arrays.toString(viajerosInfo.toArray(new InfoTarifas[]{})));

			// Two requests go together: the reference check built from all loaded trip data, and a
			// flag query. Both replies go to handler. Any exception while building them is logged
			// and nothing is sent; a null servicioIda or asientosIda already throws in the logging
			// lines above.
			String peticiones[]= new String[2];
			peticiones[0] = server.checkRef(false, idOrigen, idDestino, isVuelta, vueltaAbierta, tipoVuelta,
					servicioIda, servicioVuelta, asientosIda, asientosVuelta, asientosIda2, asientosVuelta2,
					viajerosInfo.toArray(new InfoTarifas[]{}), isModificarCompra, seguroViaje);
			peticiones[1] = "GETFLAG datosviajeros";

			makeConsulta(peticiones, handler);
		} catch (Exception e) {
			Log.e("ResumenCompra", "Algo fue mal creando consulta checkref en TarifasEquipajes..." + e.getMessage());
			NicePrinting.printStackTraceToLog("ResumenCompra", e);
		}

	}


	@Override
	public Bundle getDataBundle() {
		// Returns null while any traveller is incomplete, so the caller gets no data for this step
		// until isOK passes.
		Bundle toReturn=null;
		Log.i("VentaMovil", "Tarifas Get data bundle ESTAMOS TRABAJANDOLE");
		if (isOK()){
			toReturn = new Bundle(previousInfo);
			Log.i("VentaMovil", "Tarifas previous " + (previousInfo != null ? "no null" : "null"));


			changeNameTarifas0();

			// toArray() without a typed argument stores an Object[], not an InfoTarifas[]. That is
			// why extractInfoTarifasFromSerializable reads the elements one by one rather than
			// casting the array.
			toReturn.putSerializable("msgInfoViajeros", viajerosInfo.toArray());
			toReturn.putBoolean("msgSeguroDeViaje", seguroViaje);
		}

		return toReturn;
	}

	/**
	 * Walks the list and logs each fare code, with an extra log line for entries whose code is
	 * "0". Entries are not changed.
	 */
	private void changeNameTarifas0(){
		ListIterator<InfoTarifas> it = viajerosInfo.listIterator();
		while(it.hasNext()){
			InfoTarifas elem = it.next();
			Log.i("VentaMovil", "TarifasEquipaje.changeNameTarifas0 - "+elem.getTarifa());
			if(elem.getTarifa().equals("0")) {
				Log.i("VentaMovil", "TarifasEquipaje.changeNameTarifas0 - NO LO HACEMOS cambiamos " + elem.tarifaTexto  + " por " + listaDescuentos[0]);
				Log.e("VentaMovil", "TarifasEquipaje.changeNameTarifas0 - NO LO HACEMOS cambiamos " + elem.tarifaTexto  + " por " + listaDescuentos[0]);
			}
		}
	}

	@Override
	public boolean isOK()
	{
		// An empty traveller list counts as valid.
		boolean toReturn=true;

		for(InfoTarifas info: viajerosInfo)
			if(!info.isOK())
			{
				toReturn=false;
				break;
			}

		return toReturn;
	}

	@Override
	public void loadArguments(Bundle arguments)
	{
		Log.i("TarifasEquipaje", "load arguments");
		if(arguments!=null)
		{
			// Each group of keys is read inside its own try, so a bad value in one group leaves
			// the other fields loaded.
			previousInfo= arguments;
			try{
				Log.i("VentaMovil", "TarifasEquipaje.loadArguments() tarifas " + arguments.getString("msgOrigenName"));
				try{
					// Missing date keys make getLong return 0, which gives the epoch date rather
					// than null.
					fechaIda = new Date(arguments.getLong("msgFechaIda"));
					fechaVuelta = new Date(arguments.getLong("msgFechaVuelta"));
					isVuelta = arguments.getBoolean("msgIsVuelta");
					vueltaAbierta = arguments.getBoolean("msgIsVueltaAbierta");
					tipoVuelta = arguments.getString("msgTipoVuelta");
				}catch(Exception e4){
					Log.e("VentaMovil", "TarifasEquipaje.loadArguments() Error capturando fechas " + e4.getMessage());
				}
				idOrigen = arguments.getString("msgOrigen");
				idDestino = arguments.getString("msgDestino");
			try{
				servicioIda = (Servicio)arguments.getSerializable(SeleccionHorarios.msgEtapaIda);
				// Return schedule and seats are read only for a round trip with a fixed return; an
				// open return has no return service yet.
				if(isVuelta && !vueltaAbierta)
					servicioVuelta=(Servicio)arguments.getSerializable(SeleccionHorarios.msgEtapaVuelta);

				Log.i("VentaMovil", "TarifasEquipaje.loadArguments() horarios cargados");

				asientosIda=(Asiento[])arguments.getSerializable(AutobusView.msgPlazasIdaTramo1);
				asientosIda2=(Asiento[])arguments.getSerializable(AutobusView.msgPlazasIdaTramo2);
				if(isVuelta && !vueltaAbierta) {
					asientosVuelta = (Asiento[]) arguments.getSerializable(AutobusView.msgPlazasVueltaTramo1);
					asientosVuelta2=(Asiento[])arguments.getSerializable(AutobusView.msgPlazasVueltaTramo2);
				}

				Log.i("VentaMovil", "TarifasEquipaje.loadArguments() autobus cargado");
			}catch (Exception e2){
				Log.e("VentaMovil", "TarifasEquipaje.loadArguments() Error asientos "+e2.getMessage());
			}
			try {
				// A stored traveller array replaces the list. A null result from the extractor
				// makes Arrays.asList throw inside this try, which leaves viajerosInfo unchanged.
				Serializable ser = arguments.getSerializable("msgInfoViajeros");
				if(ser!=null) {
					viajerosInfo= new ArrayList<InfoTarifas>(Arrays.asList(extractInfoTarifasFromSerializable(ser)));
				}

			}catch (Exception ex){
				Log.e("VentaMovil", "TarifasEquipaje.loadArguments() Error viajerosInfo"+ex.getMessage());
			}

				// Bike availability is optional; a missing key leaves the previous BiciReply in
				// place.
				if(arguments.containsKey(TabCompras.Messages.msgBiciIda.toString()))
					biciIda= (BiciReply) arguments.getSerializable(TabCompras.Messages.msgBiciIda.toString());
				if(arguments.containsKey(TabCompras.Messages.msgBiciVuelta.toString()))
					biciVuelta= (BiciReply) arguments.getSerializable(TabCompras.Messages.msgBiciVuelta.toString());

			// The adapter is null when arguments arrive before onCreateView. It is then built
			// later from the fields already set here.
			if(adapterViajeros!=null)
				adapterViajeros.setBicisInfo(biciIda,biciVuelta);

			if(adapterViajeros!=null)
				adapterViajeros.setIsVuelta(isVuelta);

			if(adapterViajeros!=null)
				adapterViajeros.setIsVueltaAbierta(vueltaAbierta);

			// The bike text is built only for new purchases. Example with availability 3 out and 2
			// back on a round trip: "Espacio disponible para 3 bicicletas en el trayecto de ida."
			// plus a new line with "Espacio para 2 bicicletas en el trayecto de vuelta.". A
			// missing TextView ends in the caught NullPointerException.
			try {
				if (!isModificarCompra) {
					if (TabsActivity.getCONFIGURACION().isBicicletaEnabled()) {
							String textoBicis = "";
							if (biciIda != null) {
									textoBicis += "Espacio disponible para " + biciIda.DISPONIBLES;
									textoBicis += " bicicletas en ";

								if(isVuelta)
									textoBicis+="el trayecto de ida.";
								else textoBicis+="este trayecto.";
							}
							// The return line is added only for round trips that have return bike
							// data.
							if (isVuelta && biciVuelta != null) {
									textoBicis += "\n"; //Va a la línea
									textoBicis += "Espacio para " + biciVuelta.DISPONIBLES;
									textoBicis += " bicicletas en el trayecto de vuelta.";
							}
							((TextView) getActivity().findViewById(R.id.textViewTarifasBicisDisponibles)).setText(textoBicis);
					}
					else
					{
						View bicis = getActivity().findViewById(R.id.textViewTarifasBicisDisponibles);
						if(bicis!=null)
							bicis.setVisibility(View.GONE);
					}
				}
			}catch (NullPointerException en)
			{
				Log.e("VentaMovil", "TarifasEquipaje.loadArguments() algo no inicializado en bicis disponibles "+en.getMessage());
			}

			try{
				descuento= (Descuento[]) arguments.getSerializable("msgDescuentos");
				// Names are taken in the same order as descuento. A null array throws here and
				// keeps the default one-item list.
				listaDescuentos=getDescuentosNames(descuento);
			}catch (Exception ex){
				Log.e("VentaMovil", "TarifasEquipaje.loadArguments() Error capturando descuento " + ex.getMessage());
			}
			try{
				config=(ConfigReply)arguments.getSerializable("msgConfigReply");
			}catch (Exception ex){
				Log.e("VentaMovil", "TarifasEquipaje.loadArguments() Error obteniendo configReply "+ex.getMessage());
			}
			// A missing ticket count reads as 0.
			int numViajeros= arguments.getInt(TabCompras.Messages.msgNumBilletes.toString());

			seguroViaje = arguments.getBoolean("msgSeguroDeViaje", false);

			Log.i("VentaMovil", "TarifasEquipaje.loadArguments() Lista frente a argumento: "+viajerosInfo.size()+" - "+numViajeros);
			// The list is rebuilt with blank entries only when its size differs from the ticket
			// count. Example: 2 restored entries and 3 tickets give 3 blank entries, dropping
			// earlier choices; a count of 0 empties the list.
			if(viajerosInfo.size()!=numViajeros){
				viajerosInfo.clear();
				for(int i=numViajeros-1;i>=0;i--)
				{
					viajerosInfo.add(new InfoTarifas());
				}
			}

			// Before onCreateView has run the adapter is null, and the resulting exception is
			// expected.
			try{
				adapterViajeros.notifyDataSetChanged();
			}catch (NullPointerException en)
			{
				Log.i("VentaMovil", "TarifasEquipaje.loadArguments() adapter todavía no inicializado, normal "+en.getMessage());
			}

		}catch(Exception ex){
				Log.e("VentaMovil", "TarifasEquipaje.loadArguments() error loading arguments " + ex + ": " + ex.getMessage());
				ex.printStackTrace();
			}
		}
	}


	/**
	 * Returns null when the value is not an array, is empty, or its first element is not an
	 * InfoTarifas. Only the first element's type is checked, so a later element of another type
	 * throws ClassCastException, which is caught and also gives null.
	 */
	public static InfoTarifas[] extractInfoTarifasFromSerializable(Serializable serializable) {
		try{
			if(serializable.getClass().isArray()){
				if(Array.getLength(serializable)>0){
					if(Array.get(serializable,0) instanceof InfoTarifas){
						InfoTarifas []toRet=new InfoTarifas[Array.getLength(serializable)];

						for(int i=0; i<toRet.length; i++){
							toRet[i]=(InfoTarifas)Array.get(serializable,i);
							Log.i("TarifasEquipaje", i+" TarifasEquipaje.extractInfoTarifasFromSerializable() Recuperado InfoTarifas "+ toRet[i]);
						}
						return toRet;
					}
				}
				Log.e("VentaMovil", "TarifasEquipaje.extractInfoTarifasFromSerializable() El array no es InfoTarifas o está vacío!  "+serializable);
			}
			else
				Log.e("VentaMovil", "TarifasEquipaje.extractInfoTarifasFromSerializable() ¡Pero si no es un array!  "+serializable);
		}catch (Exception e){
			Log.e("VentaMovil", "TarifasEquipaje.extractInfoTarifasFromSerializable() Error extractInfoTarifasFromSerializable() " + e.getMessage());

		}
		return null;
	}


	/**
	 * Produces names at the same indexes as the Descuento array, so the dialog position maps
	 * straight to a discount.
	 */
	private String[] getDescuentosNames(Descuento[] descuento) {
		String toReturn[]=new String[descuento.length];
		int i=0;
		for(Descuento des : descuento) {
			toReturn[i]= des.name;
			i++;
		}
		return toReturn;
	}

	public void showTarifasList(final int posViajero) {
		AlertDialog.Builder builder;
		try{
			// Without a container the dialog is skipped silently after logging.
			builder = new AlertDialog.Builder(container.getContext());
		}
		catch (Exception en ){
			Log.e("TarifasEquipaje", "Error con selectlist"+en.getMessage());
			return;
		}
		
		builder.setTitle("Seleccione su descuento");


		// The chosen row index is both the index into descuento and the position stored on the
		// traveller.
		builder.setItems(listaDescuentos, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				itemSelected(item,posViajero);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void itemSelected(int item, int posViajero){
		Log.i("TarifasEquipaje", "ItemDescuento "+item+" --\t posViajero "+(posViajero+1));

		// Out-of-range travellers or discount indexes are ignored, including when descuento is
		// still null.
		if(viajerosInfo!=null && viajerosInfo.size()>posViajero)
			if(descuento!=null && descuento.length>item) {

				viajerosInfo.get(posViajero).setTarifa(descuento[item].code);
				viajerosInfo.get(posViajero).setTarifaPosition(item);
				// The code, the position and the display text must stay in step: showCalendario
				// later uses the stored position to pick the discount's date rule.
				viajerosInfo.get(posViajero).tarifaTexto = listaDescuentos[item];

				viajerosInfo.get(posViajero).setDocumentoHint(descuento[item].txtdocumento);
				viajerosInfo.get(posViajero).setFechaHint(descuento[item].txtfecha);

				if(adapterViajeros !=null)
					adapterViajeros.notifyDataSetChanged();
				// A discount carrying a notice shows it to the user right after it is chosen.
				if(descuento[item].hasAviso())
					parentTab.showMessage(descuento[item].aviso);
			}
	}

	@Override
	protected void restoreState() {
		Log.i("VentaMovil","Restaurando estado pasado..."                    );
		Log.i("VentaMovil",container!=null?" existe ":"es nulo .");
		// Refreshes the rows from the kept list, then updates the insurance footer when a
		// configuration reply is present.
		if(viajerosInfo!=null) {
			adapterViajeros.notifyDataSetChanged();
			for(InfoTarifas viajero:viajerosInfo) {
				Log.i("VentaMovil",viajero.getEquipaje()+" - "+viajero.getTarifa()+" - bicida: " + viajero.isBicicletaIda()+" - bicivuelta " + viajero.isBicicletaVuelta());
				Log.i("VentaMovil",viajero.toString());
			}


			if(config!=null && footerView!=null){
				//actualiza la información del footerView
				View leeme = footerView.findViewById(R.id.tarifaSeguroLeerTextview);

				if (leeme != null) {
					TextView leemeText = (TextView) leeme;

					// Replaces the "XXX" placeholder in the read-me text with the insurance price
					// from the configuration.
					leemeText.setText(leemeText.getText().toString().replace("XXX", config.getPrecioSeguro()));
				}

				View checkseguroViaje = footerView.findViewById(R.id.textViewTarifasSeguroViaje);
				String textoGasto = " (";
				// Computes the insurance cost for the number of travellers from a base amount of
				// 0. The return leg counts for both fixed and open round trips, and the link flag
				// is read from each service. servicioIda must be non-null here.
				double gastos = GenericFunctions.importeConSeguro(0, viajerosInfo.size(), config, isModificarCompra,
						true, servicioIda.hasEnlace(), servicioVuelta!=null&&servicioVuelta.hasEnlace(), isVuelta || vueltaAbierta).getGastos();

				textoGasto += BoxOfUtils.parseDoubleToString(gastos)+" "+ SplashActivity.getCONFIGURACION().moneda;
				textoGasto += ")";
				if(checkseguroViaje!=null && this.getResources()!=null)
					((TextView)checkseguroViaje).setText(this.getResources().getString(R.string.seguro_viaje_checkbox)+textoGasto);
				View checkseguro = footerView.findViewById(R.id.checkBoxTarifasSeguroViaje);
				// Restores the stored choice. If this changes the check state, the listener runs
				// ToggleSeguro, which reads the same value back.
				if(checkseguro!=null)
					((CheckBox) checkseguro).setChecked(seguroViaje);
			}
		}
		Log.i("VentaMovil","Restored!"                    );
	}

	public void showCalendario(MyThinTextView tv,int viajero)
	{
		// The traveller's stored discount position picks the Descuento whose check rule and years
		// drive the picker. It requires discounts and both dates to have been loaded.
		int index = viajerosInfo.get(viajero).getTarifaPosition();
		Log.i("Tarifas", "ShowCalendario con tarifa index: "+index);
		DialogFragment newFragment = new DatePickerFragment(this,tv, descuento[index],viajero);

		Bundle args=new Bundle();
		args.putLong(msgDateIda,fechaIda.getTime());
		args.putLong(msgDateVuelta,fechaVuelta.getTime());
		// The picker's "round trip" flag is true only for a fixed return date, so open returns are
		// checked against the outbound date.
		args.putBoolean(msgIsVuelta, isVuelta && !vueltaAbierta);
		newFragment.setArguments(args);

		newFragment.show(this.getFragmentManager(), "datePicker");
	}


	/**
	 * Date picker for a traveller's date field, with limits set by the chosen discount's check
	 * code and year count. On confirmation it writes the date back into the owning fragment's
	 * traveller entry and its text view.
	 */
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {


		private MyThinTextView textview;
		private int posViajero;
		/**
		 * comprobacion selects the limit rule ("1", "2", "3" or any other value); anos is the year
		 * count used by rules "2" and "3".
		 */
		private String comprobacion;
		private int anos;
		private TarifasEquipaje parentCompra;

		/**
		 * Android re-creates the picker with this constructor (e.g. when the device is rotated).
		 * The traveller and the discount are not known then, so onCreate closes it.
		 */
		public DatePickerFragment()
		{
			super();
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			if (parentCompra == null)
			{
				setShowsDialog(false);
				dismiss();
			}
		}

		public DatePickerFragment(TarifasEquipaje parentCompra,MyThinTextView tv, Descuento descuento, int position)
		{
			super();
			this.posViajero=position;
			this.parentCompra=parentCompra;
			textview= tv;
			Log.i("Tarifas","DatePicker para descuento: "+descuento.code+" - "+descuento.name);
			comprobacion= descuento.comprobacion;
			// The discount's year field must hold an integer string, otherwise parseInt throws and
			// the picker is not built.
			anos = Integer.parseInt(descuento.anos);


		}
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			DatePickerDialog toReturn;
			Bundle args = getArguments();
			long time=args.getLong(msgDateIda);
			Date dIda=new Date(time);
			time=args.getLong(msgDateVuelta);
			Date dVuelta= new Date(time);
			boolean isvuelta=args.getBoolean(msgIsVuelta);
			Log.i("ResumenCompra", "¿ida y vuelta? "+isvuelta);

			Log.i("ResumenCompra", "Años a restar "+anos);
			Log.i("ResumenCompra", "Fecha ida "+dIda);
			Log.i("ResumenCompra", "Fecha vuelta "+dVuelta);
			Log.i("ResumenCompra", "Comprobacion "+comprobacion);

			Date temp;
			// Rule "1" opens on, and cannot go before, the return date for a fixed round trip, or
			// else the outbound date.
			if(comprobacion.equals("1")) // la fecha debe ser mayor a la fecha de ida o de vuelta
			{
				temp=(isvuelta?dVuelta:dIda);
				int year= temp.getYear();
				year+=1900;
				int month = temp.getMonth();
				int day = temp.getDate();

				// Create a new instance of DatePickerDialog and return it
				toReturn=new DatePickerDialog(getActivity(), this, year, month, day);

				toReturn.getDatePicker().setMinDate(temp.getTime());

			}
			else if(comprobacion.equals("2")) // la fecha debe ser menor a la fecha de ida - anos
			{
				temp=dIda;
				int year = temp.getYear();
				// Date.getYear counts from 1900, so the offset is subtracted before the 1900 is
				// added back. With anos 18 the picker opens, and is capped, at the outbound day 18
				// years earlier.
				year-=anos;
				int month = temp.getMonth();
				int day = temp.getDate();

				toReturn=new DatePickerDialog(getActivity(), this, year+1900, month, day);
				// The deprecated Date constructor also takes a year counted from 1900, which
				// matches the adjusted year above.
				toReturn.getDatePicker().setMaxDate(new Date(year, month, day).getTime());

			}
			else if(comprobacion.equals("3")) // la fecha debe ser mayor a la fecha de ida - anos y menor a la fecha de ida (limite superior)
			{
				temp=(isvuelta?dVuelta:dIda);
				int year= temp.getYear();
				// The picker opens floor(anos/2) years back, one day after the travel day, and the
				// earliest date is a further ceil(anos/2) years back. Example with anos 5: it
				// opens 2 years back, the minimum is 5 years back plus a day, and the maximum is
				// the travel date itself.
				year-=(int)Math.floor(anos/2.0);
				int month = temp.getMonth();
				int day = temp.getDate()+1;
				Log.i("ResumenCompra", "Year "+year+" - Mindateyear: "+(year-(int)Math.ceil(anos/2.0)));
				toReturn=new DatePickerDialog(getActivity(), this, year+1900, month, day);
				
				toReturn.getDatePicker().setMinDate(new Date(year-(int)Math.ceil(anos/2.0), month, day).getTime());
				toReturn.getDatePicker().setMaxDate(temp.getTime());



			}
			else //por defecto
			{
				// Unknown check codes open on the outbound date with no limits.
				temp=dIda;
				int year= temp.getYear();
				year+=1900;
				int month = temp.getMonth();
				int day = temp.getDate();

				// Create a new instance of DatePickerDialog and return it
				toReturn=new DatePickerDialog(getActivity(), this, year, month, day);

				Log.e("TarifasEquipaje", "No existe el valor de comprobación "+comprobacion);
			}
			// Both settings stop the dialog from being dismissed without a date being set.
			setCancelable(false);
			toReturn.setCanceledOnTouchOutside(false);
			long temp2= toReturn.getDatePicker().getMinDate();
			Log.i("ResumenCompra", "dp min "+new Date(temp2));
			temp2 = toReturn.getDatePicker().getMaxDate();
			Log.i("ResumenCompra", "dp max "+new Date(temp2));

			return toReturn;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// The picker's month is zero-based like Date's, so only the year needs the 1900
			// offset.
			Date result = new Date(year-1900, month, day);
			Log.i("TarifasEquipaje", "fecha seleccionada "+(result.toString()));
			

			try{
				parentCompra.viajerosInfo.get(posViajero).setFecha(result);
				textview.setText(parentCompra.viajerosInfo.get(posViajero).getFechaForTarifas());
			}catch(Exception ex)
			{
				Log.e("TarifasEquipaje", "Error asignando fecha al textview: "+ex.getMessage());
			}
		}
	}


	/**
	 * Opens the luggage conditions page, whose URL comes from the configuration, in a web view
	 * activity.
	 */
	class LeerCondiciones extends Functor {

		@Override
		public void execute() {
			Log.i("TarifasEquipajes","Leer condiciones");

			Intent intent = new Intent(getActivity(), BasicWebviewActivity.class);
			Bundle b = new Bundle();

			b.putString(BasicWebviewActivity.Messages.WebviewUrl.toString(), TabsActivity.getCONFIGURACION().getCondicionesEquipaje());
			intent.putExtras(b);
			startActivity(intent);

		}

	}
	/**
	 * Opens the insurance conditions page, whose URL comes from the configuration, in the same web
	 * view activity.
	 */
	class LeerCondicionesSeguro extends Functor {

		@Override
		public void execute() {
			Log.i("TarifasEquipajes","Leer condiciones seguro");
			Intent intent = new Intent(getActivity(), BasicWebviewActivity.class);
			Bundle b = new Bundle();
			intent.putExtra("randomShit", "random");
			b.putString(BasicWebviewActivity.Messages.WebviewUrl.toString(), TabsActivity.getCONFIGURACION().getCondicionesSeguro());
			intent.putExtra("randomShit2", "more random");
			intent.putExtras(b);
			startActivity(intent);

		}

	}
	/**
	 * Keeps seguroViaje in step with the footer checkbox; it does nothing while the fragment is
	 * detached.
	 */
	class ToggleSeguro extends Functor {

		@Override
		public void execute() {
			if(getActivity()!=null){
				// Insurance counts only when the configuration enables it and the checkbox is
				// checked.
				TarifasEquipaje.this.seguroViaje =TabsActivity.getCONFIGURACION().isSeguroViajeEnabled() &&
						((CheckBox)getActivity().findViewById(R.id.checkBoxTarifasSeguroViaje)).isChecked();
			}
		}

	}
}
