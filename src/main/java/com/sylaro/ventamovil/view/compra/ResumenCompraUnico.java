/*
 * Shows the summary screen for buying, or for changing or closing an existing ticket, and drives
 * the server exchange behind it. The arguments Bundle fills the route, services, seats, travellers
 * and contact fields. SETREF then fetches a reference and price through handlerCheckRef. In
 * purchase mode a chained CHECKREF through handlerRefTpv supplies the payment gateway URL, and
 * accepting opens PasarelaPagoActivity with request code 107. In modification mode accepting sends
 * MODIFREF or CERRARREF to handlerModify. Gateway results, and GETESTADOREF replies fed in by
 * handlerEstadoRef, all end in onActivityResult, which shares refBill, urltpv and viajerosInfo
 * with the rest of the flow.
 */
package com.sylaro.ventamovil.view.compra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sylaro.activities.BasicWebviewActivity;
import com.sylaro.utils.BoxOfUtils;
import com.sylaro.utils.NicePrinting;
import com.sylaro.ventamovil.GenericFunctions;
import com.sylaro.ventamovil.ParentTabFragment;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.SplashActivity;
import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.model.Asiento;
import com.sylaro.ventamovil.model.Billete;
import com.sylaro.ventamovil.model.BilletesGuardados;
import com.sylaro.ventamovil.model.Descuento;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.model.Servicio;
import com.sylaro.ventamovil.model.User;
import com.sylaro.ventamovil.server.ErrorCodes;
import com.sylaro.ventamovil.server.MyHandler;
import com.sylaro.ventamovil.server.serverObjects.ConfigReply;
import com.sylaro.ventamovil.server.serverObjects.ServerBuyRefReply;
import com.sylaro.ventamovil.server.serverObjects.ServerCheckRefByRefReply;
import com.sylaro.ventamovil.server.serverObjects.ServerSetRefReply;
import com.sylaro.ventamovil.view.elements.AdaptadorListaTarifas;
import com.sylaro.ventamovil.view.elements.AdaptadorListaTarifas.InfoTarifas;
import com.sylaro.ventamovil.view.elements.DatosContacto;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;
import com.sylaro.ventamovil.view.elements.ListItemViajeroDescResumen;
import com.sylaro.ventamovil.view.elements.ListLinearLayoutBilletes;
import com.sylaro.ventamovil.view.elements.ListLinearLayoutBilletes.Listable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ListIterator;

import org.json.JSONException;

public class ResumenCompraUnico extends InsideParentFragment {

	
	/**
	 * Server configuration read from "msgConfigReply"; it is passed to the fee and insurance
	 * calculations and stays null if the earlier argument reading returned early.
	 */
	private ConfigReply config;
	/**
	 * Chosen by "msgEsModificarCompra"; it switches titles, condition texts, price handling and
	 * what the accept button sends.
	 */
	private boolean isModificarCompra = false;

	/**
	 * Only assigned when a user is logged in; otherwise it keeps its previous value, which is null
	 * on a fresh fragment, and is still passed to setRef.
	 */
	private User	 usr;
	private String nameOrigen;
	private String nameDestino;
	/**
	 * Gateway URL delivered by handlerRefTpv and opened when the user accepts a purchase.
	 */
	private String urltpv;
	/**
	 * This stays empty until a SETREF reply sets it. It is sent in MODIFREF, CERRARREF and
	 * GETESTADOREF.
	 */
	private String refBill = "";
	
	private String 	idOrigen;
	private String 	idDestino;
	private boolean isVuelta;
	private boolean vueltaAbierta;
	/**
	 * Remains empty unless an open return is chosen and "msgVueltaAbiertaPlazo" is present; it is
	 * shown after the "Plazo vuelta abierta" label.
	 */
	private String 	plazoVueltaAbierta = "";
	private Asiento[] asientosIda;
	private Asiento[] asientosVuelta;
	/**
	 * Seats for the second leg of a connecting service; they are only read from the arguments when
	 * the outbound service has a connection.
	 */
	private Asiento[] asientosIda2;
	private Asiento[] asientosVuelta2;

	private Servicio servicioIda;
	private Servicio servicioVuelta;
	private Billete billeteModificar;
	private String tipoVuelta;
	private String nombre;
	private String apellido1;
	private String dni;
	private Descuento[] descuento;
	/**
	 * The single default entry is replaced by the names of the "msgDescuentos" discounts when that
	 * array can be read.
	 */
	private String[] listaDescuentos =  {"Sin descuento"};
	/**
	 * When set, the matching seat list shows "SN" instead of each seat's NAME.
	 */
	private boolean sinnumerarIda = false;
	private boolean sinnumerarVuelta = false;
	private boolean sinnumerarIda2 = false;
	private boolean sinnumerarVuelta2 = false;
	private boolean seguroViaje = false;
	
	/**
	 * Extra keys for the intent that opens PasarelaPagoActivity; abrirPasarela fills msgEmail and
	 * msgUrlTpv.
	 */
	public static final String msgTarjeta = "msgTarjeta";
	public static final String msgAnnoCad = "msgAnnoCad";
	public static final String msgMesCad = "msgMesCad";
	public static final String msgEmail = "msgEmail";
	public static final String msgUrlTpv = "msgUrlTpv";
	
	/**
	 * Maps each button id to the functor run on tap and creates the traveller list before any
	 * arguments are loaded.
	 */
	public ResumenCompraUnico() {
		
		idFunciones.put(R.id.resumenButtonLeer, new LeerCondiciones());
		idFunciones.put(R.id.resumenButtonAcepto, new AceptarCompra());
		
		viajerosInfo = new ArrayList<AdaptadorListaTarifas.InfoTarifas>();
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates resumen_compra through the parent. The traveller list is then re-created so
		// that loadArguments, which appends, starts from an empty list each time the view is
		// rebuilt.
		createdView = super.onCreateView(inflater, container, savedInstanceState,R.layout.resumen_compra);
		Log.i("VentaMovil","ResumenCompraUnico.onCreateView()");
		
		viajerosInfo = new ArrayList<AdaptadorListaTarifas.InfoTarifas>();
		return createdView;
	}
	

	/**
	 * The order matters: loadArguments must fill the services, seats and travellers before
	 * sendPetition uses them and before rellenaCampos draws them.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadArguments(previousInfo);
		setEnabledId(R.id.resumenButtonAcepto, false);
		sendPetition();
		rellenaCampos();
	}
	

	/**
	 * Nothing is restored here; the screen is rebuilt from previousInfo each time
	 * onActivityCreated runs.
	 */
	@Override
	protected void restoreState() {
		Log.i("VentaMovil","ResumenCompra restoreState() nada");
	}
	
	/**
	 * Always returns false, whatever the screen's state.
	 */
	@Override
	public boolean isOK() {
		return false;
	}
	
	/**
	 * Returns a new Bundle holding the same entries as previousInfo, or an empty Bundle when no
	 * arguments were loaded. This includes the keys that loadArguments wrote back in modification
	 * mode.
	 */
	@Override
	public Bundle getDataBundle() {
		Bundle result = new Bundle();
		if (previousInfo!=null){
			result = new Bundle(previousInfo);
		}
		return result;
	}
	
	/**
	 * Sends SETREF and "GETFLAG confirmacion" as one batch answered by handlerCheckRef. It is also
	 * called again after a cancelled payment to obtain a fresh reference. Any exception, such as a
	 * null servicioIda, is only logged and no request is sent.
	 */
	private void sendPetition() {

		try{			
			Log.i("VentaMovil", "ResumenCompra Haciendo consulta...");
			// The accept button stays disabled until a handler confirms there is a reference, and
			// in purchase mode also a gateway URL.
			setEnabledId(R.id.resumenButtonAcepto, false);			
			Log.i("VentaMovil", "ResumenCompra Fecha - " + servicioIda.getDateSalida());
			if (asientosIda!=null){
				Log.i("VentaMovil", "ResumenCompra Asientos- " +asientosIda.length + " - " + Asiento.arrayToString(asientosIda));
			}else{
				Log.i("VentaMovil", "ResumenCompra Asientos NULOOOOO");
			}
			Log.i("VentaMovil", "ResumenCompra Descuento- " + ((viajerosInfo!=null)?viajerosInfo.size():"VIAJEROS INFO NULO")+
					" - "+ ((viajerosInfo!=null)?Arrays.toString(viajerosInfo.toArray(new InfoTarifas[0])):"viajeros info NULO"));
			String consultas[] = {
				server.setRef(idOrigen, idDestino, isVuelta, vueltaAbierta, tipoVuelta,  servicioIda, servicioVuelta,
						asientosIda, asientosVuelta,asientosIda2,asientosVuelta2,
						viajerosInfo.toArray(new InfoTarifas[0]),usr,isModificarCompra,seguroViaje),
				"GETFLAG confirmacion"
			};
			makeConsulta(consultas, handlerCheckRef);
		}catch(Exception e){			
			Log.e("ResumenCompra", "Algo fue mal creando consulta..."+e.getMessage());
			NicePrinting.printStackTraceToLog("ResumenCompra", e);
		}
	}
	
	/**
	 * Fills the screen. First come the contact line and tariffs, then the outbound section, then
	 * the return section in one of three forms: the full section, the open-return deadline with
	 * the ticket box hidden, or for one-way trips the return layout removed from its parent. Last
	 * come the condition texts, which differ between purchase and modification.
	 */
	private void rellenaCampos() {		
		Log.i("VentaMovil", "ResumenCompra.rellenaCampos()");
		TextView nombreTextView = (TextView) createdView.findViewById(R.id.textViewResumenNombre);
		nombreTextView.setText("Nombre: "+this.nombre+" "+this.apellido1);
		
		TextView dniTextView = (TextView) createdView.findViewById(R.id.textViewResumenDNI);
		dniTextView.setText("DNI: "+this.dni);
		
		rellenaResumenTarifas();
		
		rellenaResumenViajeros(true);
		
		View vista;
		if (isVuelta){
			// An open return has no concrete service to list, so only a title and the deadline
			// text are shown.
			if (vueltaAbierta){
				//Cambiamos título
				String title = "Vuelta : "+nameDestino + " - "+nameOrigen;
				((TextView) ((LinearLayout) createdView.findViewById(R.id.resumenViajerosVueltaLayout)).findViewById(R.id.titleResumenVuelta)).setText(
						title);
				//Ocultamos la caja de billete
				vista = createdView.findViewById(R.id.resumenBilleteVuelta);
				vista.setVisibility(View.GONE);
				//Visibilizamos la información de tiempo
				vista = createdView.findViewById(R.id.textViewHorariosVueltaAbierta);
				if (vista!=null){
					((TextView)vista).setText("Plazo vuelta abierta "+plazoVueltaAbierta);
					vista.setVisibility(View.VISIBLE);
				}
				
			}else{
				rellenaResumenViajeros(false);
			}
		}else{
			Log.i("VentaMovil", "Eliminar layout vuelta de la pantalla.");
			// Removing the view leaves no empty return block; a failure here is logged and the
			// rest of the screen is still filled.
			try{
				LinearLayout vueltaLayout = (LinearLayout)createdView.findViewById(R.id.resumenViajerosVueltaLayout);
				((LinearLayout) vueltaLayout.getParent()).removeView(vueltaLayout);
			}catch(Exception e){
				Log.e("VentaMovil", "No se pudo eliminar layout "+e.getMessage());
			}
		}
		
		//Texto de condiciones para aceptar
		String textoCondiciones = ((this.isModificarCompra)?TabsActivity.getCONFIGURACION().getCondicionesResumenOnModificar():getResources().getString(R.string.lea_condiciones));
		TextView condTextv = (TextView) createdView.findViewById(R.id.resumen_compra_condicionesTextView);
		condTextv.setText(textoCondiciones);
		//Titulo de condiciones
		String textoTitulo = ((this.isModificarCompra)?"Condiciones de modificación":"Condiciones de compra");
		condTextv = (TextView) createdView.findViewById(R.id.resumen_compra_condicionesTitle);
		condTextv.setText(textoTitulo);

		// In modification mode the configuration decides whether the conditions box is visible,
		// and the wording is adapted to the operation.
		if (isModificarCompra){
			setVisibilityToId(((TabsActivity.getCONFIGURACION().getShowCondicionesResumenOnModificar())?View.VISIBLE:View.GONE),R.id.resumenCondicionesCompra);
			try{
				condTextv = (TextView) createdView.findViewById(R.id.resumen_compra_condicionesTextView);
				if (condTextv!=null){
					// Falls back to the condiciones_resumen_compra resource when the view has no
					// text.
					String t = (String) condTextv.getText();
					if (t==null || t.isEmpty()){
						t = getActivity().getString(R.string.condiciones_resumen_compra);
					}
					Log.i("VentaMovil","ResumenCompra.rellenaCampos() Texto condiciones: "+t);
					// For an open ticket "comprar" becomes "cerrar"; otherwise it becomes
					// "modificar". In both cases "los billetes" becomes "el billete". Example:
					// "... comprar los billetes" becomes "... cerrar el billete" when closing an
					// open ticket.
					String t0 = ((this.billeteModificar.isBilleteAbierto())?t.replace("comprar","cerrar").replace("los billetes", "el billete").replace("&apos;", "'"):t.replace("comprar","modificar").replace("los billetes", "el billete"));
					condTextv.setText(t0);
				}
			}catch(Exception e){
				// Any failure while adapting the text only prints the stack trace, leaving the
				// text already set.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Appends one row per entry of viajerosInfo, numbered from 1 in list order, with its tariff
	 * text and outbound and return bicycle flags. An empty or null list adds nothing.
	 */
	private void rellenaResumenTarifas(){
		Log.i("VentaMovil", "ResumenCompra.rellenaResumenTarifas() inicio");
		
		LinearLayout layout = (LinearLayout) createdView.findViewById(R.id.layoutTarifasResumen);
		if (viajerosInfo!=null && viajerosInfo.size()>0){		
			int i = 1;
			String nombreViajero = "";
			Log.i("VentaMovil", "ResumenCompra.rellenaResumenTarifas() viajero "+i);
			for (InfoTarifas info : viajerosInfo){
				nombreViajero = getResources().getString(R.string.viajero)+" "+i;
				ListItemViajeroDescResumen ld = new ListItemViajeroDescResumen(layout.getContext());
				ld.setValues(nombreViajero, info.tarifaTexto,info.isBicicletaIda(),info.isBicicletaVuelta());
				layout.addView(ld);
				i++;
			}
		}
		Log.i("VentaMovil", "ResumenCompra.rellenaResumenTarifas() fin");
	}
	
	/**
	 * Draws one direction: its title, its service as a single non-clickable ticket entry, and the
	 * seat lists for its first and second leg. esIda picks between the outbound and return
	 * layouts, seats and service.
	 */
	private void rellenaResumenViajeros(boolean esIda){
		LinearLayout layoutViajeros;
		String title;
		ListLinearLayoutBilletes layoutBilletes;
		//Extraemos layout, conexion y asientos en función del tipo de pantalla
		int viewIdTitle;
		Asiento[] asientos1;
		Asiento[] asientos2;
		Servicio serv;
		if (esIda){
			layoutViajeros = (LinearLayout) createdView.findViewById(R.id.resumenViajerosIdaLayout);
			layoutBilletes = (ListLinearLayoutBilletes) createdView.findViewById(R.id.resumenBilleteIda);
			// In modification mode the outbound title drops the "Ida: " prefix and shows only
			// origin and destination.
			title = ((this.isModificarCompra)?"":"Ida: ")+nameOrigen+" - "+nameDestino;
			viewIdTitle = R.id.titleResumenIda;
			asientos1 = asientosIda;
			asientos2 = asientosIda2;
			serv = servicioIda;
		}else{
			layoutViajeros = (LinearLayout) createdView.findViewById(R.id.resumenViajerosVueltaLayout);
			layoutBilletes = (ListLinearLayoutBilletes) createdView.findViewById(R.id.resumenBilleteVuelta);
			title = "Vuelta: "+nameDestino+" - "+nameOrigen;
			viewIdTitle = R.id.titleResumenVuelta;
			asientos1 = asientosVuelta;
			asientos2 = asientosVuelta2;
			serv = servicioVuelta;
		}
		((TextView) layoutViajeros.findViewById(viewIdTitle)).setText(title);
		//Añadir billetes 
		ArrayList<Listable> lst = new ArrayList<Listable>(1);
		lst.add((esIda?this.servicioIda:servicioVuelta));
		layoutBilletes.setBilletesComprados(false);
		layoutBilletes.setShowIconAsiento(false);
		layoutBilletes.setClickableItems(false);
		layoutBilletes.addDataList(lst);
		//Asientos
		String t1 = "";
		String t2 = "";
		// Leg titles are only built for a connecting service with at least two stages. Otherwise
		// both stay empty and rellenaAsientos prints no leg header.
		if (serv.hasEnlace() && serv.ETAPAS !=null && serv.ETAPAS.length>1){
			t1 = "Tramo 1: "+serv.ETAPAS[0].ORIGEN+" - "+serv.ETAPAS[0].DESTINO;
			t2 = "Tramo 2: "+serv.ETAPAS[1].ORIGEN+" - "+serv.ETAPAS[1].DESTINO;
		}
		if(esIda){
			rellenaAsientos(asientos1,R.id.resumenViajerosIdaAsientosLayout,sinnumerarIda,t1);
			rellenaAsientos(asientos2,R.id.resumenViajerosIdaAsientosLayout,sinnumerarIda2,t2);
			
		}else{
			rellenaAsientos(asientos1,R.id.resumenViajerosVueltaAsientosLayout,sinnumerarVuelta,t1);
			rellenaAsientos(asientos2,R.id.resumenViajerosVueltaAsientosLayout,sinnumerarVuelta2,t2);
		}
		
	}
	
	/**
	 * Adds nothing when the seat array is null or empty. Otherwise it adds an optional leg header
	 * and then one row per seat, numbered from 1. Example: two unnumbered seats give the viajero
	 * string followed by 1, then by 2, each with "SN" as the seat.
	 */
	private void rellenaAsientos(Asiento[] asientos, int viewId,boolean sinnumerar,String titulo){
		LinearLayout layoutViajeros = (LinearLayout) createdView.findViewById(viewId);
		if (asientos!=null && asientos.length>0){
			LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
			//Título del tramo
			if (titulo!=null && !titulo.isEmpty()){
				View tramo = layoutInflater.inflate(R.layout.underlined_title, null);
				((TextView) tramo.findViewById(R.id.textViewTitle)).setText(titulo);
				layoutViajeros.addView(tramo);
			}
			//Lista de asientos para el tramo
			int i = 1;
			for (Asiento asiento : asientos){
				View listaItem = layoutInflater.inflate(R.layout.listitem_viajero_plaza, null);
				TextView nViajeroTextView = (TextView) listaItem.findViewById(R.id.textViewViajeroN);
				nViajeroTextView.setText(getResources().getString(R.string.viajero)+" "+ i);
				String plaza = ((sinnumerar)?"SN":asiento.NAME);
				TextView plazaTextView = (TextView) listaItem.findViewById(R.id.textViewViajeroNPlaza);
				plazaTextView.setText(getResources().getString(R.string.plaza)+": "+plaza);
				layoutViajeros.addView(listaItem);
				i++;
			}
			}
	}

	private User retrieveUserDataOLD(Bundle args) {
		User user;
		// The user object comes from LogedUser when logged in; otherwise a new User is built.
		if (LogedUser.isLogedIn()){
			user = LogedUser.getUser();
		}else{
			user = new User();
		}
		if (args!=null){
			if (LogedUser.isLogedIn()){
				args.putString(DatosContacto.msgNombre, LogedUser.getUser().NOM);
				args.putString(DatosContacto.msgApellido1, LogedUser.getUser().AP1);
				args.putString(DatosContacto.msgDNI, LogedUser.getUser().DNI);
				args.putString(DatosContacto.msgMail, LogedUser.getUser().EMA);
			}else{
				user.ID = "0";
				user.NOM = args.getString(DatosContacto.msgNombre);
				user.AP1 = args.getString(DatosContacto.msgApellido1);
				user.AP2 = args.getString(DatosContacto.msgApellido2);
				user.DNI = args.getString(DatosContacto.msgDNI);
				user.TEL = args.getString(DatosContacto.msgTelefono);
				user.DIR = args.getString(DatosContacto.msgNombre);
				user.EMA = args.getString(DatosContacto.msgMail);
				user.CDD = args.getString(DatosContacto.msgNombre);
				user.CDP = args.getString(DatosContacto.msgNombre);
				user.PRV = args.getString(DatosContacto.msgNombre);
				user.PAI = args.getString(DatosContacto.msgNombre);
				user.TIP = args.getString(DatosContacto.msgNombre);
			}
		}
		return user;
	}

	/**
	 * Only a logged-in user is taken from LogedUser. Each contact field present in args overwrites
	 * the matching user field, and absent keys leave it unchanged. In modification mode
	 * loadArguments has already put the ticket's name and NIF into args, so those take priority.
	 * When nobody is logged in the current usr is returned untouched.
	 */
	private User retrieveUserData(Bundle args) {
		if (LogedUser.isLogedIn()){
			usr = LogedUser.getUser();
			if (args!=null){
				if (args.containsKey(DatosContacto.msgNombre)){
					usr.NOM = args.getString(DatosContacto.msgNombre);
				}
				if (args.containsKey(DatosContacto.msgApellido1)){
					usr.AP1 = args.getString(DatosContacto.msgApellido1);
				}
				if (args.containsKey(DatosContacto.msgApellido2)){
					usr.AP2 = args.getString(DatosContacto.msgApellido2);
				}
				if (args.containsKey(DatosContacto.msgDNI)){
					usr.DNI = args.getString(DatosContacto.msgDNI);
				}
				if (args.containsKey(DatosContacto.msgTelefono)){
					usr.TEL = args.getString(DatosContacto.msgTelefono);
				}
				if (args.containsKey(DatosContacto.msgMail)){
					usr.EMA = args.getString(DatosContacto.msgMail);
				}
			}
		}
		return usr;
	}

/*------------------------HandlerS---------------------------------*/
	
	MyHandler<ServerSetRefReply> handlerCheckRef = new MyHandler<ServerSetRefReply>(ServerSetRefReply.class,"SETREFREPLY") {
    			
    			@Override
    			public void doAction(ServerSetRefReply reply) throws IllegalStateException, JSONException, NullPointerException
    			{
    				Log.i("ResumenCompra", "Handler 2 No hubo error");
    				// In modification mode the reference is kept for MODIFREF or CERRARREF, and
    				// the price comes from the original ticket. In purchase mode it is kept for
    				// GETESTADOREF, a second request, CHECKREF with GETFLAG pasarela, is chained,
    				// and the button stays disabled until handlerRefTpv delivers the gateway URL.
    				if (isModificarCompra){
    					setEnabledId(R.id.resumenButtonAcepto, true);
    					refBill = reply.REF;
    					
    					// Stays 0 and the total is left untouched when no ticket to modify was
    					// loaded.
    					double importeCalculado = 0;
    					if (billeteModificar!=null){
    						// The amount shown comes from the original ticket, given the IMPORTE
    						// of this reply.
    						importeCalculado = billeteModificar.getImporteModificacion(reply.IMPORTE);
    						Log.i("VentaMovil","handlerCheckRef billeteModificar.getImporteModificacion() "+importeCalculado);
    						// Fees are added only when INCLUIRGATOS is present and not "0", and
    						// never when closing an open ticket.
    						boolean incluirGastos = (reply.INCLUIRGATOS !=null && !"0".equals(reply.INCLUIRGATOS) && !billeteModificar.isBilleteAbierto());
    						updatePrecioTotal(R.id.textViewResumenPrecioTotal, importeCalculado,incluirGastos);
    					}
    					setEnabledId(R.id.resumenButtonAcepto, true);
    				}else{
    					refBill = reply.REF;
    					String consultas[] = {
    							server.checkRefByRef(reply.REF),
    							"GETFLAG pasarela"
    					};

    					//Hacemos visible el total
    					getActivity().findViewById(R.id.linearResumenPrecioTotal).setVisibility(View.VISIBLE);
    					// In purchase mode fees are added whenever INCLUIRGATOS is present and not
    					// "0"; IMPORTE arrives in cents and is converted by the String overload.
    					boolean incluirGastos = (reply.INCLUIRGATOS !=null && !"0".equals(reply.INCLUIRGATOS));
    					updatePrecioTotal(R.id.textViewResumenPrecioTotal, reply.IMPORTE,incluirGastos);
    					setEnabledId(R.id.resumenButtonAcepto, false);
    					makeConsulta(consultas, handlerRefTpv);
    				}
    			}

    			// A failed SETREF only shows the mapped message. The accept button stays disabled
    			// because sendPetition disabled it.
    			@Override
    			public void onError(ServerSetRefReply errorReply) {
    				parentTab.showMessage( ErrorCodes.getErrorStringForCode(errorReply.ERROR));
    		
    			}

    			@Override
    			public void onNullReply() {
    				Log.i("ResumenCompra", "Handler null reply");
    				parentTab.showMessage("Ocurrió un error de comunicación con el servidor. Inténtelo de nuevo más tarde");
    			}
    	
    	};
    	
    	/**
    	 * Answers the chained CHECKREF. Storing URLTPV and enabling the button is the last step
    	 * before a purchase can be accepted.
    	 */
    	MyHandler<ServerCheckRefByRefReply> handlerRefTpv =	new MyHandler<ServerCheckRefByRefReply>(ServerCheckRefByRefReply.class,"CHECKREFREPLY") {    			
    			
    			@Override
    			public void doAction(ServerCheckRefByRefReply reply) throws IllegalStateException, JSONException, NullPointerException
    			{
    				Log.i("ResumenCompra", "Handler 3 No hubo error");
    				urltpv = reply.URLTPV;
    				setEnabledId(R.id.resumenButtonAcepto, true);
    			}

    			@Override
    			public void onError(ServerCheckRefByRefReply errorReply) {
    				parentTab.showMessage(ErrorCodes.getErrorStringForCode(errorReply.ERROR));
    		
    			}

    			@Override
    			public void onNullReply() {
    				Log.i("ResumenCompra", "Handler null reply");
    				parentTab.showMessage("Ocurrió un error de comunicación con el servidor. Inténtelo de nuevo más tarde");
    			}
    	
    	};
    	
    	/**
    	 * Handles the MODIFREF or CERRARREF reply. Returned tickets mean the operation finished. A
    	 * non-empty URLTPV means payment is still required, so the gateway is opened. Anything
    	 * else is reported as an incomplete operation. On errors the accept button stays disabled,
    	 * as AceptarCompra left it.
    	 */
    	MyHandler<ServerBuyRefReply> handlerModify =	new MyHandler<ServerBuyRefReply>(ServerBuyRefReply.class,"BUYREFREPLY") {    			
    			
			@Override
			public void doAction(ServerBuyRefReply reply) throws IllegalStateException, JSONException, NullPointerException
			{
				Log.i("ResumenCompra", "Handler No hubo error");
				Log.i("ResumenCompra", "Resultado: "+reply.REASIGN);
				if (reply.BILLETES != null){
					//Establecemos que hay que actualizar la consulta de billetes
	    			parentTab.setLastUpdate(null);
					// Builds "Modificación finalizada satisfactoriamente.", or "Cierre de billete
					// finalizada satisfactoriamente." for an open ticket.
					String q = "Modificación";
    			
	    			if (billeteModificar != null && billeteModificar.isBilleteAbierto()) {
			        	q = "Cierre de billete";
					}
					q += " finalizada";
					transacciónCorrecta(reply, q + " satisfactoriamente.");
				} else if (reply.URLTPV != null && !reply.URLTPV.isEmpty()) {
					//El servidor ha generado la url de pasarela
					abrirPasarela(reply.URLTPV);
				} else {
					Log.e("ResumenCompra","ResumenCompra handlerModify.doAction() --> BUYREF vacío!?!! ");
					//No se ha recibido la asignación de billetes que se supone que debe existir para una compra correcta.
					String q = "la modificación";
	    			if (billeteModificar != null && billeteModificar.isBilleteAbierto()) {
			        	q = "el cierre";
					}
					parentTab.showMessage("Ocurrió un error de comunicación con el servidor y no se completó " 
							+ q + " de su billete.");
				}
			}

			@Override
			public void onError(ServerBuyRefReply errorReply) {
				Log.i("ResumenCompra","Handler error");
				parentTab.showMessage(ErrorCodes.getErrorStringForCode(errorReply.ERROR));
		
			}

			@Override
			public void onNullReply() {
				Log.i("ResumenCompra","Handler null reply");
				parentTab.showMessage("Ocurrió un error de comunicación con el servidor. Inténtelo de nuevo más tarde");
			}
    	
    	};
    	
    	/**
    	 * Turns a GETESTADOREF reply into the same Intent shape the gateway activity returns and
    	 * passes it to onActivityResult with request code 107, so both paths share one result
    	 * branch. Success goes to the RESULT_OK branch. Errors and empty replies go to the
    	 * RESULT_CANCELED branch, which shows the message and sends a new SETREF.
    	 */
    	MyHandler<ServerBuyRefReply> handlerEstadoRef =	new MyHandler<ServerBuyRefReply>(ServerBuyRefReply.class,"BUYREFREPLY") {    			
    			
			@Override
			public void doAction(ServerBuyRefReply reply) throws IllegalStateException, JSONException, NullPointerException {
				Log.i("ResumenCompra", "Handler No hubo error");
				Log.i("ResumenCompra", "Resultado: "+reply.REASIGN);
				
				Intent resultIntent = new Intent();
				resultIntent.putExtra(PasarelaPagoActivity.MSG_RESULT, reply);
				onActivityResult(107, Activity.RESULT_OK, resultIntent);
			}

			@Override
			public void onError(ServerBuyRefReply errorReply) {
				Log.i("ResumenCompra","Handler error");
				Intent resultIntent = new Intent();
				resultIntent.putExtra(PasarelaPagoActivity.MSG_RESULT, errorReply.ERROR);
				onActivityResult(107, Activity.RESULT_CANCELED, resultIntent);
			}

			@Override
			public void onNullReply() {
				Log.i("ResumenCompra","Handler null reply");
				Intent resultIntent = new Intent();
				String errorMessage = "Hubo un error de comunicación con el servidor. Por favor, verifique " + 
			        			"que sus billetes han sido comprados correctamente.";
				resultIntent.putExtra(PasarelaPagoActivity.MSG_RESULT, errorMessage);
				onActivityResult(107, Activity.RESULT_CANCELED, resultIntent);
			}
    	
    	};

    	/**
    	 * Reads every argument into fields and keeps args as previousInfo. The modification block
    	 * and the descriptor block each catch their own exceptions. A failure in the general block
    	 * returns early, which skips reading config.
    	 */
    	@Override
    	public void loadArguments(Bundle args) {
    		Log.i("VentaMovil","ResumenCompraUnico.loadArguments()");
    		if (args!=null){
    			previousInfo = args;
    			isModificarCompra = args.containsKey("msgEsModificarCompra")?args.getBoolean("msgEsModificarCompra"):false;
    	    	try{
	    	    	Log.i("VentaMovil","ResumenCompraUnico.loadArguments() origen: "+args.getString("msgOrigenName"));
	    	    	if (isModificarCompra){
	    	    		
	    	    		// The ticket being changed arrives under the parent's tab argument key.
	    	    		billeteModificar = (Billete) args.getSerializable(ParentTabFragment.msgTabsArgument);
	    	    		
	    	    		//--------------------
	    	    		//Generamos los tipos de descuento y los viajeros info basándonos en el billete a modificar
	    	    		//---------------------
	    	    		Billete oldBillete = (Billete) args.getSerializable(ParentTabFragment.msgTabsArgument);
		    	    	// Modification mode has exactly one traveller, built from the ticket's
		    	    	// discount, bicycle flag ("1" means a bicycle) and discount document and
		    	    	// date.
		    	    	InfoTarifas[] viajerosInfoArgs = new InfoTarifas[]{
		    	    			new InfoTarifas(oldBillete.DTOVIAJEROS,0,oldBillete.BICIS.equals("1"),false) //bicis
		    	    	};
		    	    	Log.i("VentaMovil","ResumenCompraUnico.loadArguments() ismodificar: billeteModificar.DTOVIAJEROS "+oldBillete.DTOVIAJEROS);
		    	    	viajerosInfoArgs[0].tarifaTexto = oldBillete.getDescuentoName();
		    	    	viajerosInfoArgs[0].setDocumento(oldBillete.DTODOC);
		    	    	viajerosInfoArgs[0].setFechaFromServer(oldBillete.DTOFECHA);
		    	    	// The data is written back into args, which is also previousInfo. The
		    	    	// general reading below then treats it as if earlier screens had supplied
		    	    	// it, and getDataBundle passes it on.
		    	    	args.putSerializable("msgInfoViajeros", viajerosInfoArgs);
		    	    	args.putString(DatosContacto.msgNombre, oldBillete.NOM);
	    	    		args.putString(DatosContacto.msgApellido1, oldBillete.AP1);
	    	    		args.putString(DatosContacto.msgApellido2, oldBillete.AP2);
	    	    		args.putString(DatosContacto.msgDNI, oldBillete.NIF);
	    	    		
	    	    	}
    	    	}catch(Exception e){
    	    		Log.e("VentaMovil", "Mi fallo "+e.getMessage());
    	    	}
    			try{
	    			usr = retrieveUserData(args);
	 		     	idOrigen = args.getString("msgOrigen");
	 		     	idDestino = args.getString("msgDestino");
	 		     	nameOrigen =  args.getString("msgOrigenName");
	    	    	nameDestino = args.getString("msgDestinoName");
	    	    	isVuelta = args.getBoolean("msgIsVuelta");
	    	    	vueltaAbierta = args.getBoolean("msgIsVueltaAbierta");
	    	    	if (vueltaAbierta && args.containsKey("msgVueltaAbiertaPlazo")){
	    	    		plazoVueltaAbierta = args.getString("msgVueltaAbiertaPlazo");
	    	    	}
	    	    	// The return service, return seats and second-leg seats are read only when the
	    	    	// trip and connection flags call for them; otherwise they keep their defaults.
	    	    	servicioIda = (Servicio) args.getSerializable(SeleccionHorarios.msgEtapaIda);
	    	    	if (isVuelta){
	    	    		servicioVuelta = (Servicio) args.getSerializable(SeleccionHorarios.msgEtapaVuelta);
	    	    	}
	    	    	asientosIda = (Asiento[]) args.getSerializable(AutobusView.msgPlazasIdaTramo1);
	    	    	if (servicioIda!=null && servicioIda.hasEnlace()){
	    	    		asientosIda2 = (Asiento[]) args.getSerializable(AutobusView.msgPlazasIdaTramo2);
	    	    	}
	    	    	if (isVuelta){
	    	    		asientosVuelta = (Asiento[]) args.getSerializable(AutobusView.msgPlazasVueltaTramo1);
	    	    	}
	    	    	Log.i("VentaMovil", "ResumenCompraUnico.loadArguments() isVuelta "+isVuelta+" - ");
	    	    	// Second-leg return seats apply only to a closed return on a connecting
	    	    	// service, and they are assigned only when present in args.
	    	    	if (isVuelta && !vueltaAbierta && servicioVuelta !=null && servicioVuelta.hasEnlace()){
	    	    		Serializable s = args.getSerializable(AutobusView.msgPlazasVueltaTramo2);
	    	    		if (s!=null){
	    	    			asientosVuelta2 = (Asiento[]) s;
	    	    		}
	    	    	}
	    	    	tipoVuelta = args.getString("msgTipoVuelta");
	    	    	nombre = args.getString(DatosContacto.msgNombre);
	    	    	apellido1 = args.getString(DatosContacto.msgApellido1);
	    	    	dni = args.getString(DatosContacto.msgDNI);
	    	    	sinnumerarIda = args.getBoolean("msgSinNumerarIdaTramo1");
	    	    	sinnumerarVuelta = args.getBoolean("msgSinNumerarVueltatramo1");
	    	    	sinnumerarIda2 = args.getBoolean("msgSinNumerarIdaTramo2");
	    	    	sinnumerarVuelta2 = args.getBoolean("msgSinNumerarVueltaTramo2");
	    	    	seguroViaje = args.getBoolean("msgSeguroDeViaje");
	    	    	//Capturamos descuentos
	    	    	try{
	    	    		 // A missing discount array makes getDescuentosNames throw on its length;
	    	    		 // this is caught, and listaDescuentos keeps its default entry.
	    	    		 descuento = (Descuento[]) args.getSerializable("msgDescuentos");
	    	    		 listaDescuentos = getDescuentosNames(descuento);
	    	    	}catch(Exception e1){
	    	    		Log.e("VentaMovil", "ResumenCompra error capturando descuento "+e1.getMessage());
	    	    	}
	    	    	//Generamos viajerosInfo
	    	    	try{
	    	    		//Generamos viajerosInfo con los datos guardados en args y generados previamente en este método.
	    	    		InfoTarifas[] viajerosInfoArgs = TarifasEquipaje.extractInfoTarifasFromSerializable(args.getSerializable("msgInfoViajeros"));
	    	    		viajerosInfo.addAll(Arrays.asList(viajerosInfoArgs));
	    	    	}catch(Exception e2){
	    	    		Log.e("VentaMovil", "ResumenCompraUnico.loadArguments() - error asignando adapterViajeros dentro run "+e2.getMessage());
	    	    	}
    			}catch(Exception e){
    	    		Log.e("ResumenCompra", "Algo no se leyó bien de args..."+e.getMessage());
    	    		NicePrinting.printStackTraceToLog("ResumenCompra", e);
    	    		return;
    	    	}
    			try{
    				config = (ConfigReply) args.getSerializable("msgConfigReply");
    			}catch(Exception e){
    				Log.e("ResumenCompra", "Error capturando descuento "+e.getMessage());
    			}
    		}
    	}
    	
    	/**
    	 * Registra en el log las tarifas de los viajeros; no cambia ningún nombre
    	 */
    	private void changeNameTarifas0(){
    		ListIterator<InfoTarifas> it = viajerosInfo.listIterator();
    		while (it.hasNext()){
    			InfoTarifas info = it.next();
    			Log.i("VentaMovil","ResumenCompra.changeNameTarifas0 - "+info.getTarifa());
    			if (info.getTarifa().equals("0")){
    				Log.i("VentaMovil","ResumenCompra.changeNameTarifas0 - NO HACEMOS cambio "+info.tarifaTexto+" por "+listaDescuentos[0]);
    				Log.e("VentaMovil","ResumenCompra.changeNameTarifas0 - NO HACEMOS cambio "+info.tarifaTexto+" por "+listaDescuentos[0]);
    			}
    		}
    	}
    	
		/**
		 * Copies each discount's name in array order. Example: two discounts give a two-element
		 * array with their names in the same order.
		 */
		private String[] getDescuentosNames(Descuento[] descuento) {
			String[] result = new String[descuento.length];
			int i=0;
			for (Descuento d: descuento){
				result[i] = d.name;
				i++;
			}
			return result;
		}

		/**
		 * Runs on the accept button. In purchase mode it opens the gateway with the URL from
		 * handlerRefTpv. In modification mode it sends MODIFREF or CERRARREF with the original
		 * ticket number and refBill, picking between them from the total shown on screen.
		 */
		class AceptarCompra extends Functor{
    		
    		@Override
    		public void execute() {
    			// Disabled first so a second tap cannot send the request again while one is
    			// pending.
    			setEnabledId(R.id.resumenButtonAcepto, false);
    			//Gestionamos el caso de modificación/cierre
    			if (isModificarCompra) {
    				Log.i("VentaMovil", "ResumenCompraUnico MODIFICAR Compra");
    		        String[] consultas;
    		        //Buscamos el importe (con denominación de moneda).
    		        TextView tv = (TextView)getActivity().findViewById(R.id.textViewResumenPrecioTotal);
    		        // Recovers the amount from the text written by updatePrecioTotal. Example:
    		        // "12,50 €" loses " €", becomes "12.50" and parses to 12.5.
    		        String text = tv.getText().toString().replace(" "+SplashActivity.getCONFIGURACION().moneda, "");
    		        double importe = Double.parseDouble(text.replace(',', '.'));
    		        // An open ticket with nothing left to pay is closed with CERRARREF; any
    		        // positive amount, or a regular ticket, goes through MODIFREF.
    		        if (billeteModificar.isBilleteAbierto() && importe<=0) {
    		        	//Caso de cierre de billete abierto
    		        	consultas = new String[] {
    		        	    "CERRARREF NBILLETEORIGINAL='" + billeteModificar.BIL + "',REF='" + refBill + "'"
    		        	};
    		        }else{
	    		        consultas = new String[] {
	    		      	    "MODIFREF NBILLETEORIGINAL='" + billeteModificar.BIL + "',REF='" + refBill + "'"
	    		        	};
    		        	}
    		        makeConsulta(consultas, handlerModify);
    			}else{
    				Log.i("VentaMovil", "ResumenCompraUnico Aceptar Compra");
	    			abrirPasarela(urltpv);
        		}
    		}		
    	}
    	
		/**
		 * Final step for a completed purchase or modification. It shows q, hides the conditions,
		 * turns the accept button into "Continuar" wired to the next step, sets the title and
		 * stores the returned tickets. The button is enabled again even if storing fails.
		 */
		private void transacciónCorrecta(ServerBuyRefReply reply, String q) {
			parentTab.showMessage(q);
			parentTab.setLastUpdate(null);
	    	getActivity().findViewById(R.id.resumenCondicionesCompra).setVisibility(View.GONE);
				// Setting a new OnClickListener replaces the previous one, so later taps advance
				// the flow instead of repeating the operation.
				getActivity().findViewById(R.id.resumenButtonAcepto).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						parentTab.siguiente(ResumenCompraUnico.this);
					}
				});
			((Button) getActivity().findViewById(R.id.resumenButtonAcepto)).setText("Continuar");
	        // A null BILLETES or a storage failure is logged here and does not stop the button
	        // from being enabled below.
	        try {
				getActivity().setTitle("Compra satisfactoria");
				//Intentamos guardar las entradas devueltas
				storeBilletes(reply);
				Log.i("ResumenCompra","Resultado reasign: "+reply.REASIGN);
				Log.i("ResumenCompra","Resultado billetes: "+reply.BILLETES.length);
	        } catch (Exception e) {
				Log.e("ResumenCompra","Error cast: "+e.getMessage());
				NicePrinting.printStackTraceToLog("ResumenCompra",e);
	        }
	        setEnabledId(R.id.resumenButtonAcepto, true);
		}
		
		/**
		 * Guardamos los billetes recibidos del servidor
		 * @param reply Respuesta del servidor con los billetes
		 */
		private void storeBilletes(ServerBuyRefReply reply) {
			Log.i("Resumen", "Hemos recibido: " + reply.BILLETES.length);
	    	// The tickets from the reply are wrapped and persisted through BilletesGuardados; the
	    	// log shows the count it holds afterwards.
	    	BilletesGuardados bGuardados = new BilletesGuardados(reply.BILLETES,getActivity());
	    	Log.i("Resumen", "Billetes totales: " + bGuardados.billetes.length);
	    	bGuardados.storeBilletesToMemory(getActivity());
		}

		/**
		 * Opens a web view on the general-conditions URL taken from the configuration.
		 */
		class LeerCondiciones extends Functor{
    		
    		@Override
    		public void execute() {
    			Log.i("ResumenCompra","Leer condiciones");
    		    
    		    Intent peticion = new Intent(ResumenCompraUnico.this.getActivity(),BasicWebviewActivity.class);
    		    Bundle args = new Bundle();
    		    peticion.putExtra("randomShit", "random");
    		    args.putString(BasicWebviewActivity.Messages.WebviewUrl.toString(), TabsActivity.getCONFIGURACION().getCondicionesGenerales());
    		    peticion.putExtra("randomShit2", "more random");
        		peticion.putExtras(args);
    		    startActivity(peticion);
    		}
    	}
    	
    	/**
    	 * Launches the payment gateway with the contact email and URL. The email is the logged
    	 * user's, or otherwise the msgMail entry of previousInfo. Request code 107 ties the result
    	 * to onActivityResult.
    	 */
    	public void abrirPasarela(String tpvUrl) {
    		Intent intent = new Intent(getActivity(),PasarelaPagoActivity.class);
    		if (LogedUser.isLogedIn()){
    			intent.putExtra(msgEmail, LogedUser.getUser().EMA);
    		}else{
    			intent.putExtra(msgEmail, previousInfo.getString(DatosContacto.msgMail));
    		}
	        intent.putExtra("randomShit", "random");
    		intent.putExtra(msgUrlTpv, tpvUrl);
	        intent.putExtra("randomShit2", "more random");
    		startActivityForResult(intent, 107);
    	}
    	
		@Override
    	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	        Log.i("VentaMovil", "ResumenCompraUnico onActivityResult resultCode: " 
		        + resultCode + " - "+"(OK: "+Activity.RESULT_OK+" Canceled: "+Activity.RESULT_CANCELED+")");
    		// Only request 107 is handled, with three outcomes. RESULT_OK completes the operation.
    		// RESULT_CANCELED shows the error and sends a new SETREF. Any other code asks the
    		// server for the reference's state.
    		if (requestCode == 107) {
	        		String q = "Modificación";
				if (resultCode == Activity.RESULT_OK){
					 Serializable sreply = data.getSerializableExtra(PasarelaPagoActivity.MSG_RESULT);
					 try {
						 	
							ServerBuyRefReply reply = (ServerBuyRefReply)sreply;
							// Gives "Modificación finalizada con éxito" when modifying a loaded
							// ticket, else "Compra finalizada con éxito".
							q = (billeteModificar != null && isModificarCompra?q:"Compra") + " finalizada con éxito";
							// A REASIGN that is non-empty and not "0" replaces that text with the
							// notice that different seats were assigned. Example: REASIGN "2"
							// shows the reassignment notice.
							transacciónCorrecta(reply, (reply.REASIGN!=null && !reply.REASIGN.isEmpty() && !reply.REASIGN.equals("0")?
									"Las plazas que había seleccionado fueron vendidas durante el proceso de compra por lo que se le han " 
									+ "asignado otras lo más próximas posible.":q));
				     } catch (Exception e) {
						Log.e("ResumenCompra","Error cast: "+e.getMessage());
						NicePrinting.printStackTraceToLog("ResumenCompra",e);
				     }					 
				}else if (resultCode == Activity.RESULT_CANCELED){
					try{
						setEnabledId(R.id.resumenButtonAcepto, false);
						String errorCode = data.getStringExtra(PasarelaPagoActivity.MSG_ERROR_CODE);
						Log.i("VentaMovil","ResumenCompraUnico onActivityResult RESULT_CANCELED "
								+ "errorCode: "+errorCode);
						// A purely numeric code, after trimming, is mapped through ErrorCodes.
						// Otherwise a String under MSG_RESULT, such as the one handlerEstadoRef
						// sends, is shown with the title "Error".
						if (errorCode != null && !errorCode.isEmpty() && errorCode.trim().matches("\\d+")){
							//Mostraremos un mensaje de error y permitiremos reintentar la compra.
							parentTab.showMessage(ErrorCodes.getErrorStringForCode(errorCode.trim()));
						}else{
							String error = (String) data.getSerializableExtra(PasarelaPagoActivity.MSG_RESULT);
							if (error!=null){
								parentTab.showTitledMessage(error, "Error");
							}
						}
						// A new SETREF gives a fresh reference, and for purchases a new gateway
						// URL, so the user can retry.
						sendPetition();
					}catch(Exception ex){
						Log.e("ResumenCompra","Error obteniendo mensaje de error tras cancelar pago: "+ex.getMessage());
						// Reached when reading the result fails, for example with null data.
						// Example: in modification mode this shows "Modificación cancelada."
						// followed by the retry hint.
						parentTab.showMessage(((billeteModificar != null && isModificarCompra)?q:"Compra")+" cancelada.\n"+"Si lo desea, puede intentarlo de nuevo.");
					}
				}else{
					// For any other result code the outcome is unknown, so the state of refBill is
					// queried and the reply handled by handlerEstadoRef.
					Toast.makeText(getActivity(), "Consultando estado de la compra...", Toast.LENGTH_SHORT).show();
					String consultas[] = new String[] {
							"GETESTADOREF "+"REF='"+refBill+"'",
					};
					makeConsulta(consultas, handlerEstadoRef);
				}
			}
    	}

		/**
		 * Converts a cents string to currency units before showing it. A null or empty string
		 * counts as "0", and a parse failure leaves 0. Example: "1250" becomes 12.5.
		 */
		private void updatePrecioTotal(int viewId, String precio, boolean incluyeGastos) {
			if (precio == null || precio.isEmpty()){
				precio = "0";
			}
			double importeNew = 0;
			try{
				importeNew = Double.parseDouble(precio.trim())/100;//El importe llega en céntimos
			}catch(Exception ex){
				Log.e("VentaMovil","ConfigReply.getImporte() Error convirtiendo a double: "+precio);
			}
			updatePrecioTotal(viewId, importeNew, incluyeGastos);
		}
		
		/**
		 * Computes fees for the traveller count and trip shape and shows them when any exist. The
		 * total is raised to include them only when incluyeGastos is true. In purchase mode the
		 * travel insurance is then computed on that figure and its line is shown only when chosen.
		 * Example: 12.5 with no fees or insurance ends as "12.50" plus the currency.
		 */
		private void updatePrecioTotal(int viewId, double importeNew, boolean incluyeGastos) {
			GenericFunctions.InfoGastos infoGastos = GenericFunctions.importeConGastos(importeNew, viajerosInfo.size(), config,isModificarCompra, isVuelta, vueltaAbierta, servicioIda.hasEnlace(),servicioVuelta!=null && servicioVuelta.hasEnlace());
			TextView totalTextView = (TextView) createdView.findViewById(R.id.textViewResumenGastosTitle);
			if (incluyeGastos){
				importeNew = infoGastos.getTotal();
			}
			//Mostramos los gastos y luego el total
			totalTextView.setText(BoxOfUtils.parseDoubleToString(infoGastos.getGastos())+ SplashActivity.getCONFIGURACION().moneda + " de gastos incluidos");
			totalTextView.setVisibility((infoGastos.hasGastos())?View.VISIBLE:View.GONE);
			
			if (!isModificarCompra) {
				// The insurance input is the figure after the fee step, so with incluyeGastos set
				// the insurance total builds on the fee total.
				infoGastos = GenericFunctions.importeConSeguro(importeNew, viajerosInfo.size(), config, isModificarCompra, seguroViaje, servicioIda.hasEnlace(),servicioVuelta!=null && servicioVuelta.hasEnlace(),
						isVuelta||vueltaAbierta);
				TextView seguro = (TextView) createdView.findViewById(R.id.textViewResumenSeguroViaje);
				if (incluyeGastos){
					importeNew = infoGastos.getTotal();
				}
				seguro.setText(BoxOfUtils.parseDoubleToString(infoGastos.getGastos())+SplashActivity.getCONFIGURACION().moneda + 
						" del seguro incluido"+((viajerosInfo.size()>1)?"s":""));
				seguro.setVisibility((seguroViaje)?View.VISIBLE:View.GONE);
			}
			TextView t = (TextView) getActivity().findViewById(viewId);
			// Two-decimal total followed by the currency; AceptarCompra parses this exact text
			// back in modification mode.
			t.setText(String.format("%.2f "+SplashActivity.getCONFIGURACION().moneda,importeNew));
		}

		/**
		 * Reports whether the screen is changing an existing ticket rather than buying new ones.
		 */
		public boolean isModificar() {
			return isModificarCompra;
		}

		/**
		 * One entry per traveller, in the order shown on screen. It is filled only by
		 * loadArguments, and its size sets the traveller count used for fees and insurance.
		 */
		private ArrayList<InfoTarifas> viajerosInfo;
}
