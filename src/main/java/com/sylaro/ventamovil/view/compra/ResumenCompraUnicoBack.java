/*
 * Shows a summary of a bus ticket purchase or ticket modification: the traveller's name and ID,
 * the outbound and optional return services, the seats and the total price. It also drives the
 * server exchange that completes the operation. onActivityCreated loads the arguments, disables
 * the accept button and sends the reference request. For a new purchase, handlerCheckRef stores
 * the reference and asks for the payment URL; handlerRefTpv then enables the button, and accepting
 * opens PasarelaPagoActivity with request code 107, whose result onActivityResult handles. For a
 * modification, accepting sends MODIFREF or CERRARREF through handlerModify. The handlers
 * communicate through shared fields such as refBill, urltpv and viajerosInfo.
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
import com.sylaro.ventamovil.GenericFunctions.InfoGastos;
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
import com.sylaro.ventamovil.view.elements.ListLinearLayoutBilletes;
import com.sylaro.ventamovil.view.elements.ListLinearLayoutBilletes.Listable;
import com.sylaro.ventamovil.view.elements.ListLinearLayoutTarifas;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ListIterator;

import org.json.JSONException;

public class ResumenCompraUnicoBack extends InsideParentFragment{

	
	/**
	 * Set by the SETREF reply. MODIFREF, CERRARREF and GETESTADOREF send it.
	 */
	private String refBill = "";
	/**
	 * Becomes true only when the arguments carry msgEsModificarCompra set to true. It selects the
	 * modification path in the handlers, the price display and AceptarCompra.
	 */
	private boolean isModificarCompra = false;
	/**
	 * Read at the end of loadArguments and passed to the fee and insurance calculations in
	 * updatePrecioTotal. It stays null if the earlier argument reads threw and loadArguments
	 * returned early.
	 */
	private ConfigReply config;
	
	/**Hay servicio de vuelta*/
	private boolean 
	isVuelta;
	
	/**
	 * Open return: the return trip has no fixed service, so the return ticket list is hidden and
	 * no return second-leg seats are read.
	 */
	private boolean vueltaAbierta;
	/**
	 * Shown as the open-return deadline text. It is only replaced when vueltaAbierta is true and
	 * the key is present, so it otherwise stays empty.
	 */
	private String plazoVueltaAbierta = "";
	private String tipoVuelta;
	private String nombre,apellido1,dni;
	private String idOrigen;
	private String idDestino;
	private String nameOrigen;
	private String nameDestino;
	private Servicio servicioIda,servicioVuelta;
	/**
	 * Intent extra keys for PasarelaPagoActivity. abrirPasarela only puts msgEmail and msgUrlTpv.
	 */
	public static final String msgEmail = "msgEmail";
	public static final String msgMesCad = "msgMesCad";
	public static final String msgAnnoCad = "msgAnnoCad";
	public static final String msgTarjeta = "msgTarjeta";
	public static final String msgUrlTpv = "msgUrlTpv";
	/**
	 * Seat arrays per direction and leg: the fields ending in 2 hold the second leg when the
	 * service has a connection (hasEnlace). Any of them may stay null, which rellenaAsientos
	 * treats as no seats.
	 */
	private Asiento[] asientosIda;
	private Asiento[] asientosIda2;
	private Asiento[] asientosVuelta;
	private Asiento[] asientosVuelta2;
	private Descuento[] descuento;
	/**
	 * Holds one default entry until loadArguments replaces it with the names from the
	 * msgDescuentos argument.
	 */
	private String[] listaDescuentos = {"Sin descuento"};
	/**
	 * When a flag is true, the matching leg's seats are listed as "SN" instead of the seat name.
	 */
	private boolean sinnumerarIda = false,sinnumerarVuelta = false,sinnumerarIda2 = false,sinnumerarVuelta2 = false;
	/**
	 * Ticket being modified, taken from the arguments in modify mode. Its BIL is sent as
	 * NBILLETEORIGINAL, and isBilleteAbierto chooses between closing and modifying it.
	 */
	private Billete billeteModificar;
	private boolean seguroViaje = false;
	/**
	 * Never assigned in this class, so every block guarded by a null check on it is skipped.
	 */
	private ListLinearLayoutTarifas lstTarifasEquipajes;
	private AdaptadorListaTarifas adapterViajeros;
	/**
	 * One entry per traveller. Its size is the traveller count used in the fee and insurance
	 * calculations. loadArguments refills it in place with clear and addAll, so the instance
	 * handed to the adapter is kept.
	 */
	private ArrayList<InfoTarifas> viajerosInfo;
	/**
	 * Payment gateway URL from the CHECKREFREPLY reply. It is used when the user accepts a new
	 * purchase.
	 */
	private String urltpv;
	/**
	 * Filled by retrieveUserData and sent with the reference request.
	 */
	private User usr;
	
	private static final String TAG = "ResumenCompra";
	
	public ResumenCompraUnicoBack()
	{
		super();
		// Registers the read-conditions and accept button actions in idFunciones under their view
		// ids.
		this.idFunciones.put(R.id.resumenButtonLeer, new LeerCondiciones());
		this.idFunciones.put(R.id.resumenButtonAcepto, new AceptarCompra());
		viajerosInfo = new ArrayList<InfoTarifas>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Builds a new list and adapter on every view creation, so the traveller data must be
		// reloaded afterwards. loadArguments does this from onActivityCreated.
		createdView = super.onCreateView(inflater, container, savedInstanceState,R.layout.resumen_compra);
		
		Log.i("VentaMovil", "onCreateView - viajerosInfo: "+viajerosInfo+" - adapterViajeros: "+adapterViajeros+" - lstTarifasEquipajes: "+lstTarifasEquipajes);
		
		viajerosInfo = new ArrayList<InfoTarifas>();
		adapterViajeros = new AdaptadorListaTarifas(getActivity(), viajerosInfo,this);
		// The summary layout holds no fares list, so lstTarifasEquipajes stays null and is skipped.
		if(lstTarifasEquipajes!=null) {
			lstTarifasEquipajes.removeAllViews();
			lstTarifasEquipajes.setAdapter(adapterViajeros);
			lstTarifasEquipajes.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
			lstTarifasEquipajes.notifyDataSetChanged();
		}
		
		return createdView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Order matters here: sendPetition and rellenaCampos read the fields that loadArguments
		// sets. The accept button stays disabled until handlerRefTpv, or handlerCheckRef in modify
		// mode, enables it.
		loadArguments(previousInfo);
		setEnabledId(R.id.resumenButtonAcepto, false);
		sendPetition();
		rellenaCampos();
	}
	
	@Override
	public Bundle getDataBundle() {
		// Returns a copy of the received arguments, or an empty bundle when there are none, so
		// callers that modify the result do not change previousInfo.
		Bundle results = new Bundle();
		if (previousInfo != null) {
			results = new Bundle(previousInfo);
		}
		return results;
	}
	
	@Override
	protected void restoreState() {
		Log.i("VentaMovil", "ResumenCompra restoreState()");
	}

	/**
	 * Sends two commands in one request: the reference built by server.setRef from the trip,
	 * seats, travellers and user, followed by "GETFLAG confirmacion". The reply goes to
	 * handlerCheckRef. The logging dereferences servicioIda and asientosIda, so if either is null
	 * the exception is only logged and no request is sent.
	 */
	private void sendPetition()
	{
		try{
			Log.i("VentaMovil", "ResumenCompra Haciendo consulta...");
			Log.i("VentaMovil", "ResumenCompra Fecha - "+servicioIda.getDateSalida());
			Log.i("VentaMovil", "ResumenCompra Asientos- "+asientosIda.length+" - "+Asiento.arrayToString(asientosIda));
			// viajerosInfo is already filled at this point because loadArguments ran the fill
			// runnable through runOnUiThread from the UI thread, and Android runs the action
			// immediately in that case.
			Log.i("VentaMovil", "ResumenCompra Descuento- "+(viajerosInfo!=null?viajerosInfo.size():"VIAJEROS INFO NULO")+" - "+(viajerosInfo!=null?Arrays.toString(viajerosInfo.toArray(new InfoTarifas[0])):"viajeros info NULO"));
			//Compra
			

			String[] consulta = {server.setRef(idOrigen, idDestino,isVuelta,vueltaAbierta,tipoVuelta,servicioIda, servicioVuelta, asientosIda,
					asientosVuelta,asientosIda2,asientosVuelta2,
					viajerosInfo.toArray(new InfoTarifas[0]),usr,
					isModificarCompra,seguroViaje),"GETFLAG confirmacion"};
			makeConsulta(consulta, handlerCheckRef);
		}catch(Exception e){
			Log.e(TAG, "Algo fue mal creando consulta..."+e.getMessage());
			NicePrinting.printStackTraceToLog(TAG, e);
		}
	}
	
	/**
	 * Fills the contact lines and the outbound summary. For the return trip there are three cases:
	 * fixed return, open return (deadline text instead of a ticket list), or no return (the return
	 * layout is removed). It then sets the conditions text and title for purchase or modification
	 * mode.
	 */
	private void rellenaCampos()
	{
		Log.i(TAG, "rellenaCampos");
		TextView nombreTextView = (TextView) createdView.findViewById(R.id.textViewResumenNombre);
		nombreTextView.setText("Nombre: "+nombre+" "+apellido1);
		TextView dniTextView = (TextView) createdView.findViewById(R.id.textViewResumenDNI);
		dniTextView.setText("DNI: "+dni);

		rellenaResumenViajeros(true);
		if (isVuelta)
		{
			if(!this.vueltaAbierta)
				rellenaResumenViajeros(false);
			else
			{
				// Open return: only the title is set and the return ticket list is hidden, because
				// there is no fixed return service to list.
				LinearLayout layoutInternaVuelta = ((LinearLayout)createdView.findViewById(R.id.resumenViajerosVueltaLayout)); 
				String titleText = "Vuelta : "+this.nameDestino +" - "+this.nameOrigen;
				((TextView)layoutInternaVuelta.findViewById(R.id.titleResumenVuelta)).setText(titleText);
				createdView.findViewById(R.id.resumenBilleteVuelta).setVisibility(View.GONE);
				TextView tvPlazoVueltaAbierta = (TextView)createdView.findViewById(R.id.textViewHorariosVueltaAbierta); 
				if(tvPlazoVueltaAbierta!=null)
				{
					tvPlazoVueltaAbierta.setText("Plazo vuelta abierta "+this.plazoVueltaAbierta);
					tvPlazoVueltaAbierta.setVisibility(View.VISIBLE);
				}
			}
		}
		else
		{
			//Eliminar layouts de vuelta de la pantalla.
			Log.i("VentaMovil", "Eliminar layout vuelta de la pantalla.");
			// Any failure while removing the layout, such as a missing view, is only logged, and
			// the summary is still filled.
			try{
					LinearLayout layoutInternaVuelta = ((LinearLayout)createdView.findViewById(R.id.resumenViajerosVueltaLayout));
					LinearLayout layoutPadre = ((LinearLayout)layoutInternaVuelta.getParent());
					layoutPadre.removeView(layoutInternaVuelta);
			}
			catch(Exception e)
			{
				Log.e("VentaMovil", "No se pudo eliminar layout "+e.getMessage());
			}
			
		}
		String condiciones = this.isModificarCompra ? TabsActivity.getCONFIGURACION().getCondicionesResumenOnModificar() : this.getResources().getString(R.string.lea_condiciones);
		TextView textViewCondiciones =(TextView) createdView.findViewById(R.id.resumen_compra_condicionesTextView);
		textViewCondiciones.setText(condiciones);
		
		String vtitle = this.isModificarCompra ? "Condiciones de modificación" : "Condiciones de compra";
		TextView textViewTitleCond =(TextView) createdView.findViewById(R.id.resumen_compra_condicionesTitle);
		textViewTitleCond.setText(vtitle);
		
		// The conditions block is only hidden or shown in modify mode, as the configuration
		// decides. A purchase keeps the layout's own visibility.
		if(isModificarCompra)
			setVisibilityToId(TabsActivity.getCONFIGURACION().getShowCondicionesResumenOnModificar()?View.VISIBLE:View.GONE,R.id.resumenCondicionesCompra);
	}


	/**
	 * @param ida: true para ida, false para vuelta.
	 */
	private void rellenaResumenViajeros(boolean ida)
	{

		String tagText = "";
		Asiento[] asientos1 = null;
		Asiento[] asientos2 = null;
		boolean sinNumerar1 = false,sinNumerar2 = false;
		Servicio serv = null;
		LinearLayout layoutInterna = null;
		int resourceIdTitle = 0;
		ListLinearLayoutBilletes billete = null;
		if (ida)
		{
			// In modify mode the "Ida: " prefix is left out and only the route is shown.
			tagText = (this.isModificarCompra?"":"Ida: ")+this.nameOrigen +" - "+this.nameDestino;
			asientos1 = this.asientosIda;
			asientos2 = this.asientosIda2;
			serv =  this.servicioIda;
			
			layoutInterna = ((LinearLayout)createdView.findViewById(R.id.resumenViajerosIdaLayout));
			resourceIdTitle = R.id.titleResumenIda;
			billete = ((ListLinearLayoutBilletes)createdView.findViewById(R.id.resumenBilleteIda));
			sinNumerar1 = this.sinnumerarIda;
			sinNumerar2 = this.sinnumerarIda2;
		}
		else
		{
			tagText = "Vuelta: "+this.nameDestino +" - "+this.nameOrigen;
			asientos1 = this.asientosVuelta;
			asientos2 = this.asientosVuelta2;
			serv =  this.servicioVuelta;
			layoutInterna = ((LinearLayout)createdView.findViewById(R.id.resumenViajerosVueltaLayout));
			resourceIdTitle = R.id.titleResumenVuelta;
			billete = ((ListLinearLayoutBilletes)createdView.findViewById(R.id.resumenBilleteVuelta));
			sinNumerar1 = this.sinnumerarVuelta;
			sinNumerar2 = this.sinnumerarVuelta2;
		}
		
		((TextView)layoutInterna.findViewById(resourceIdTitle)).setText(tagText);
		

		// addDataList receives a one-element list holding the direction's service.
		ArrayList<Listable> lista = new ArrayList<Listable>(1);
		lista.add(serv);
		billete.setBilletesComprados(false);
		billete.setShowIconAsiento(false);
		billete.setClickableItems(false);
		billete.addDataList(lista);
		
		
		this.rellenaAsientos(asientos1, ida?R.id.resumenViajerosIdaAsientosLayout:R.id.resumenViajerosVueltaAsientosLayout,sinNumerar1);
		
		//Segundo tramo caso que haya.
		this.rellenaAsientos(asientos2, ida?R.id.resumenViajerosIdaAsientosLayout:R.id.resumenViajerosVueltaAsientosLayout,sinNumerar2);

		
	}
	
	/**
	 * @param sinasiento: true --> ponemos sn en vez del número de asiento.
	 */
	private void rellenaAsientos(Asiento[] asientos,int resourceIdLayout,boolean sinasiento)
	{
		LinearLayout layoutToPutTxtViews = ((LinearLayout)createdView.findViewById(resourceIdLayout));
		
		if ((asientos != null) && asientos.length > 0)
		{
			int nviajero = 1;
			String pretag = "";
			if (layoutToPutTxtViews.getChildCount() > 0)
				pretag = "**";
			
			
			
			for(Asiento a : asientos)
			{
				View plazaView = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_viajero_plaza, null);
				TextView t = (TextView) plazaView.findViewById(R.id.textViewViajeroN);
				
				t.setText(this.getResources().getString(R.string.viajero)+" "+nviajero++ + pretag);
				String aname = sinasiento?"SN":a.NAME;
				t = (TextView) plazaView.findViewById(R.id.textViewViajeroNPlaza);
				t.setText(pretag+this.getResources().getString(R.string.plaza)+": "+aname);
				layoutToPutTxtViews.addView(plazaView);
				
			}
		}
	}

	private User retrieveUserDataOLD(Bundle arguments) {
		User user = null; 
		if(LogedUser.isLogedIn()){
			user = LogedUser.getUser();
		}else{
			user = new User();
		}
		if(arguments != null){
			if(LogedUser.isLogedIn()){
				arguments.putString(DatosContacto.msgNombre, LogedUser.getUser().NOM);
				arguments.putString(DatosContacto.msgApellido1, LogedUser.getUser().AP1);
				arguments.putString(DatosContacto.msgDNI, LogedUser.getUser().DNI);
				arguments.putString(DatosContacto.msgMail, LogedUser.getUser().EMA);
			}else{
				//Prepare user from arguments.
				user.ID = "0";
				user.NOM = arguments.getString(DatosContacto.msgNombre);
				user.AP1 = arguments.getString(DatosContacto.msgApellido1);
				user.AP2 = arguments.getString(DatosContacto.msgApellido2);
				user.DNI = arguments.getString(DatosContacto.msgDNI);
				user.TEL = arguments.getString(DatosContacto.msgTelefono);
				user.DIR = arguments.getString(DatosContacto.msgNombre);
				user.EMA = arguments.getString(DatosContacto.msgMail);
				
				user.CDD = arguments.getString(DatosContacto.msgNombre);
				user.CDP = arguments.getString(DatosContacto.msgNombre);
				user.PRV = arguments.getString(DatosContacto.msgNombre);
				user.PAI = arguments.getString(DatosContacto.msgNombre);
				
				user.TIP = arguments.getString(DatosContacto.msgNombre);
			}
		}
		return user;
	}
	
/**
 * Only when a user is logged in: takes LogedUser.getUser() and overwrites each contact field whose
 * key is present in the arguments, writing into the returned object. Otherwise it returns the usr
 * field unchanged.
 */
private User retrieveUserData(Bundle arguments) {
		
		if(LogedUser.isLogedIn()){
			usr = LogedUser.getUser();
			if(arguments != null){
				if(arguments.containsKey(DatosContacto.msgNombre)) usr.NOM = arguments.getString(DatosContacto.msgNombre);
				if(arguments.containsKey(DatosContacto.msgApellido1))  usr.AP1 =arguments.getString(DatosContacto.msgApellido1); 
				if(arguments.containsKey(DatosContacto.msgApellido2))  usr.AP2 =arguments.getString(DatosContacto.msgApellido2); 
				if(arguments.containsKey(DatosContacto.msgDNI))  usr.DNI =arguments.getString(DatosContacto.msgDNI); 
				if(arguments.containsKey(DatosContacto.msgTelefono))  usr.TEL =arguments.getString(DatosContacto.msgTelefono); 
				if(arguments.containsKey(DatosContacto.msgMail))  usr.EMA =arguments.getString(DatosContacto.msgMail); 
			}
		}

		return usr;
	}

	@Override
	public void loadArguments(Bundle args)
	{
		Log.i("VentaMovil", "ResumenCompraUnico.loadArguments()");
		if (args != null)
		{
			previousInfo = args;
			isModificarCompra = (args.containsKey("msgEsModificarCompra"))?args.getBoolean("msgEsModificarCompra"):false;
			try{
				Log.i("VentaMovil", "ResumenCompraUnico.loadArguments() origen: "+args.getString("msgOrigenName"));
				// Modify mode builds a single traveller entry from the original ticket and writes
				// it and the ticket holder's contact data back into args. This must happen before
				// the reads below so that they pick up these values. Any failure here is only
				// logged and loading continues.
				if(isModificarCompra){
					billeteModificar = (Billete)args.getSerializable(ParentTabFragment.msgTabsArgument);
					Billete billeteModif = (Billete)args.getSerializable(ParentTabFragment.msgTabsArgument);
					// The second constructor argument is 0, and the third is true when the
					// ticket's BICIS equals "1".
					InfoTarifas[] iTarifas = new InfoTarifas[]{new InfoTarifas(billeteModif.DTOVIAJEROS, 0, billeteModif.BICIS.equals("1") , false)};
					Log.i("VentaMovil", "ResumenCompraUnico.loadArguments() ismodificar: billeteModificar.DTOVIAJEROS "+billeteModif.DTOVIAJEROS);
					iTarifas[0].tarifaTexto = billeteModif.getDescuentoName();
					iTarifas[0].setDocumento(billeteModif.DTODOC);
					iTarifas[0].setFechaFromServer(billeteModif.DTOFECHA);
					args.putSerializable("msgInfoViajeros",iTarifas);
					
					

					args.putString(DatosContacto.msgNombre,billeteModif.NOM);
					args.putString(DatosContacto.msgApellido1,billeteModif.AP1);
					args.putString(DatosContacto.msgApellido2,billeteModif.AP2);
					args.putString(DatosContacto.msgDNI,billeteModif.NIF);
				}
			}catch (Exception e) {
				Log.e("VentaMovil", "Mi fallo "+e.getMessage());
			}
			try
			{
				// Any exception in this block is logged and makes loadArguments return before the
				// configuration is read.
				usr = retrieveUserData(args);
				idOrigen 	= args.getString("msgOrigen");
				idDestino 	= args.getString("msgDestino");
				nameOrigen 	= args.getString("msgOrigenName");
				nameDestino = args.getString("msgDestinoName");
				isVuelta = args.getBoolean("msgIsVuelta");
				vueltaAbierta = args.getBoolean("msgIsVueltaAbierta");
				if(vueltaAbierta && args.containsKey("msgVueltaAbiertaPlazo")){
					plazoVueltaAbierta = args.getString("msgVueltaAbiertaPlazo");
				}
				
				servicioIda = (Servicio)args.getSerializable(SeleccionHorarios.msgEtapaIda);
				if (isVuelta)
				{
					servicioVuelta 	= (Servicio)args.getSerializable(SeleccionHorarios.msgEtapaVuelta);
				}
				asientosIda 	= (Asiento[])args.getSerializable(AutobusView.msgPlazasIdaTramo1);
				// The second outbound leg is only read when the outbound service has a connection.
				// The first return leg is read for any return, including an open one.
				if(servicioIda!=null&&servicioIda.hasEnlace())
					asientosIda2 	= (Asiento[])args.getSerializable(AutobusView.msgPlazasIdaTramo2);
				if(isVuelta)
					asientosVuelta 	= (Asiento[])args.getSerializable(AutobusView.msgPlazasVueltaTramo1);
				
				Log.i("VentaMovil", "ResumenCompraUnico.loadArguments() isVuelta "+isVuelta+" - ");
				if (isVuelta && !vueltaAbierta){
					// The second return leg is only read for a fixed return whose service has a
					// connection and only when the argument is present, so asientosVuelta2
					// otherwise keeps its previous value.
					if(servicioVuelta!=null&&servicioVuelta.hasEnlace()){
								Serializable plazasTramo2VueltaAux = args.getSerializable(AutobusView.msgPlazasVueltaTramo2);
						if(plazasTramo2VueltaAux!=null)
							asientosVuelta2 	= (Asiento[]) plazasTramo2VueltaAux;
					}
				}
				tipoVuelta 		= args.getString("msgTipoVuelta");
				
				nombre 			= args.getString(DatosContacto.msgNombre);
				apellido1 		= args.getString(DatosContacto.msgApellido1);
				dni 			= args.getString(DatosContacto.msgDNI);
				this.sinnumerarIda		= args.getBoolean("msgSinNumerarIdaTramo1");
				this.sinnumerarVuelta	= args.getBoolean("msgSinNumerarVueltatramo1");
				this.sinnumerarIda2		= args.getBoolean("msgSinNumerarIdaTramo2");
				this.sinnumerarVuelta2	= args.getBoolean("msgSinNumerarVueltaTramo2");
				this.seguroViaje		= args.getBoolean("msgSeguroDeViaje");
				
				try{
					Log.i("VentaMovil", "ResumenCompra stTarifasEquipajes: "+lstTarifasEquipajes+" - adapterViajeros: "+adapterViajeros);
					// The adapter exists because onCreateView runs before onActivityCreated.
					// Without it the traveller list stays empty and the reference request carries
					// no travellers.
					if(adapterViajeros!=null
							&&
						viajerosInfo!=null
					){
						try{
							descuento = (Descuento[])args.getSerializable("msgDescuentos");
							// A missing msgDescuentos throws NullPointerException inside
							// getDescuentosNames, which is caught so the default list stays.
							listaDescuentos = getDescuentosNames(descuento);
						}catch (Exception e) {
							Log.e("VentaMovil", "ResumenCompra error capturando descuento "+e.getMessage());
						}
						
						
						Runnable runnable = new Runnable() {
							
							@Override
							public void run() {
								
								try{
									InfoTarifas[] iTarifas = TarifasEquipaje.extractInfoTarifasFromSerializable(args.getSerializable("msgInfoViajeros"));
									Log.i("VentaMovil", "ResumenCompraUnico.loadArguments() - viajerosInfoAux length: "+iTarifas.length);
									adapterViajeros.setIsVuelta(isVuelta);
									adapterViajeros.setIsVueltaAbierta(vueltaAbierta);
									// Clears the list before adding, so repeated loads replace the
									// travellers instead of appending to them.
									viajerosInfo.clear();
									viajerosInfo.addAll(Arrays.asList(iTarifas));
									adapterViajeros.notifyDataSetChanged();
									
									if(lstTarifasEquipajes!=null)
									{
										lstTarifasEquipajes.invalidate();
										lstTarifasEquipajes.notifyDataSetChanged();
										lstTarifasEquipajes.refreshDrawableState();
									}
								
								
								}
								catch(Exception e){
									Log.e("VentaMovil", "ResumenCompraUnico.loadArguments() - error asignando adapterViajeros dentro run "+e.getMessage());
								}
							}
						};
						
						// With no attached activity the runnable never runs and viajerosInfo stays
						// empty.
						if(getActivity()!=null){
							getActivity().runOnUiThread(runnable);
						}
						
						
					}
				}catch(Exception e){
					Log.e("VentaMovil", "ResumenCompraUnico.loadArguments() - error asignando adapterViajeros  "+e.getMessage());
				}
			}catch (Exception e) {
				Log.e("ResumenCompra", "Algo no se leyó bien de args..."+e.getMessage());
				NicePrinting.printStackTraceToLog(TAG, e);
				return;
			}
			
			
			try{
				config = (ConfigReply) args.getSerializable("msgConfigReply");
			}catch (Exception e) {
				Log.e("ResumenCompra", "Error capturando descuento "+e.getMessage());
			}
			
			
		}
	}

	/**
	 * Walks the travellers and only logs those whose fare equals "0", together with the first
	 * discount name. The entries are not changed.
	 */
	private void changeNameTarifas0()
	{
		ListIterator<InfoTarifas> itera = viajerosInfo.listIterator();
		while(itera.hasNext())
		{
			InfoTarifas itarifas = itera.next();
			Log.i("VentaMovil", "ResumenCompra.changeNameTarifas0 - "+itarifas.getTarifa());
			if(itarifas.getTarifa().equals("0")){
				Log.i("VentaMovil", "ResumenCompra.changeNameTarifas0 - NO HACEMOS cambio "+itarifas.tarifaTexto+" por "+listaDescuentos[0]);
				Log.e("VentaMovil", "ResumenCompra.changeNameTarifas0 - NO HACEMOS cambio "+itarifas.tarifaTexto+" por "+listaDescuentos[0]);
			}
		}
	}
	
	/**
	 * Returns the discount names in the same order as the input. A null array throws
	 * NullPointerException.
	 */
	private String[] getDescuentosNames(Descuento[] list)
	{
		String[] namelist = new String[list.length];
		int i = 0;
		for(Descuento d : list)
		{
			namelist[i++] = d.name;
		}
		return namelist;
	}
	
	/*** Handler llamado al terminar la consulta de SETREF ***/
	MyHandler<ServerSetRefReply> handlerCheckRef = new MyHandler<ServerSetRefReply>(ServerSetRefReply.class, "SETREFREPLY")
	{
		// In modify mode the button is enabled right away and the price shown is the ticket's own
		// modification amount, or hidden for an open ticket. For a purchase, the reply's amount is
		// displayed, the button is disabled again, and the payment URL is requested with "GETFLAG
		// pasarela"; handlerRefTpv enables the button once it arrives.
		public void doAction(ServerSetRefReply res) throws IllegalStateException, JSONException, NullPointerException
		{
			Log.i(TAG, "Handler 2 No hubo error");
			
			if(isModificarCompra)
			{
				setEnabledId(R.id.resumenButtonAcepto, true);
				refBill = res.REF;
				
				//Si billete de vuelta abierta, no se muestra...
				if(billeteModificar!=null && billeteModificar.isBilleteAbierto()){
					getActivity().findViewById(R.id.linearResumenPrecioTotal).setVisibility(View.GONE);
				}
				else if(billeteModificar!=null)
				{
					double importemod = billeteModificar.getImporteModificacion();
					updatePrecioTotal(R.id.textViewResumenPrecioTotal, importemod);
					
					if(importemod > 0)
						Log.i("VentaMovil","impmod>0 = "+importemod);
					else
						Log.i("VentaMovil","impmod<0 escondemos importe");
					
				}
			}
			else
			{
				// Both branches store the new reference, because MODIFREF, CERRARREF and
				// GETESTADOREF send it later.
				refBill = res.REF;
				String[] consultas = {server.checkRefByRef(res.REF),"GETFLAG pasarela"};
				getActivity().findViewById(R.id.linearResumenPrecioTotal).setVisibility(View.VISIBLE);
				updatePrecioTotal(R.id.textViewResumenPrecioTotal, res.IMPORTE);
				
				setEnabledId(R.id.resumenButtonAcepto, false);
				makeConsulta(consultas, handlerRefTpv);
			}
		}
		
		public void onError(ServerSetRefReply errorReply)
		{	
			// On error or an empty reply the button stays disabled, since only the success paths
			// enable it.
			parentTab.showMessage(ErrorCodes.getErrorStringForCode(errorReply.ERROR));
		}
		
		public void onNullReply()
		{
			Log.i(TAG, "Handler null reply");
			parentTab.showMessage("Ocurrió un error de comunicación con el servidor. Inténtelo de nuevo más tarde");
		}
	};
	
	/*** Handler llamado al terminar la consulta de CHECKREF ***/
	MyHandler<ServerCheckRefByRefReply> handlerRefTpv = new MyHandler<ServerCheckRefByRefReply>(ServerCheckRefByRefReply.class, "CHECKREFREPLY")
	{
		// Stores the payment URL that AceptarCompra passes to abrirPasarela, then enables the
		// accept button. Failures leave the button disabled.
		public void doAction(ServerCheckRefByRefReply res) throws IllegalStateException, JSONException, NullPointerException
		{
			Log.i(TAG, "Handler 3 No hubo error");
			urltpv= res.URLTPV;
			setEnabledId(R.id.resumenButtonAcepto, true);
		}
		
		public void onError(ServerCheckRefByRefReply errorReply)
		{	
			parentTab.showMessage(ErrorCodes.getErrorStringForCode(errorReply.ERROR));
		}
		
		public void onNullReply()
		{
			Log.i(TAG, "Handler null reply");
			parentTab.showMessage("Ocurrió un error de comunicación con el servidor. Inténtelo de nuevo más tarde");
		}
	};
	
	/**
	 * Opens the payment activity with the contact email and the URL. The email comes from the
	 * logged user or, otherwise, from the arguments. Request code 107 must match the check in
	 * onActivityResult.
	 */
	public void abrirPasarela(String url)
	{
		
			Intent intent = new Intent(getActivity(), PasarelaPagoActivity.class);
			if(LogedUser.isLogedIn()){
				intent.putExtra(msgEmail,LogedUser.getUser().EMA);
			}else{
				intent.putExtra(msgEmail, previousInfo.getString(DatosContacto.msgMail));
			}
			intent.putExtra("randomShit", "random");
			intent.putExtra(msgUrlTpv, url);
			intent.putExtra("randomShit2", "more random");
			startActivityForResult(intent, 107);	
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Handles the payment result, and also results that handlerEstadoRef builds from a status
		// query. OK completes the operation, CANCELED shows the error and requests a new
		// reference, and any other code asks the server for the reference's state.
		Log.i("VentaMovil", "ResumenCompraUnico onActivityResult resultCode: "+resultCode+" - (OK: -1 Canceled: 0)");
		
		if (requestCode == 107)
		{
			Activity a = getActivity();
			{
				String compra = "Compra";
				if(billeteModificar!=null && isModificarCompra)
				{
					compra = "Modificación";
				}
				
				
				if (resultCode == Activity.RESULT_OK)
				{
					
					
					
					// The extra must be a ServerBuyRefReply. A failed cast or a null data intent
					// is only logged, and no success message is shown.
					Serializable s = data.getSerializableExtra(PasarelaPagoActivity.MSG_RESULT);  
					try
					{
						ServerBuyRefReply result = (ServerBuyRefReply)s; 
						
						String toastMsg = compra+ " finalizada con éxito";
					
						
						// A REASIGN value that is non-null, non-empty and not "0" means the seats
						// were changed, so that message replaces the success message.
						if(result.REASIGN!=null&&!result.REASIGN.isEmpty()&&!result.REASIGN.equals("0"))
							toastMsg = "Las plazas que había seleccionado fueron vendidas durante el proceso de compra por lo que se le han asignado otras lo más próximas posible.";
						
						transacciónCorrecta(result, toastMsg);	
					}
					catch(Exception e)
					{
						Log.e(TAG, "Error cast: "+e.getMessage());
						NicePrinting.printStackTraceToLog(TAG, e);
					}
				}
				else if (resultCode == Activity.RESULT_CANCELED)
				{
					try
					{
						// The old reference is dropped: sendPetition below requests a new one, and
						// its handlers enable the button again.
						setEnabledId(R.id.resumenButtonAcepto, false);//Se deshabilita hasta que se vuelve a obtener la referencia.
						String errorCode =  data.getStringExtra(PasarelaPagoActivity.MSG_ERROR_CODE);
						Log.i("VentaMovil", "ResumenCompraUnico onActivityResult RESULT_CANCELED errorCode: "+errorCode);
						// A numeric code, after trimming, is mapped to its error text. For
						// example, " 12 " becomes "12". Otherwise a message string under
						// MSG_RESULT is shown as a titled message, if one is present.
						if(errorCode!=null&&!errorCode.isEmpty()&&errorCode.trim().matches("\\d+"))
						{
							parentTab.showMessage(ErrorCodes.getErrorStringForCode(errorCode.trim()));
						}
						else
						{
							String errorMsg=  (String) data.getSerializableExtra(PasarelaPagoActivity.MSG_RESULT);
							if(errorMsg!=null)
								parentTab.showTitledMessage(errorMsg, "Error");
						}
						sendPetition();
					}catch (Exception e) {
						// A null data intent or an extra that is not a String ends up here. The
						// generic cancel message is shown and no new reference is requested.
						Log.e(TAG, "Error obteniendo mensaje de error tras cancelar pago: "+e.getMessage());
						parentTab.showMessage(compra+" cancelada.\nSi lo desea, puede intentarlo de nuevo.");
					}
				}
				
				else
				{
					// Other result codes query the reference's state. handlerEstadoRef feeds the
					// reply back into this method as an OK or CANCELED result.
					Toast.makeText(a, "Consultando estado de la compra...", Toast.LENGTH_SHORT).show();
					String[] consultas = {"GETESTADOREF REF='"+refBill+"'"};
					makeConsulta(consultas, handlerEstadoRef);
				}
			}
		}
	}
	
	/**
	 * Shows the message, clears the tab's last update, hides the conditions and repurposes the
	 * accept button as "Continuar", which advances the parent tab. It then saves the returned
	 * tickets. Failures while saving are only logged, after the UI has already changed.
	 */
	private void transacciónCorrecta(ServerBuyRefReply result,String msg)
	{
		parentTab.showMessage(msg);
		parentTab.setLastUpdate(null);
		getActivity().findViewById(R.id.resumenCondicionesCompra).setVisibility(View.GONE);
		getActivity().findViewById(R.id.resumenButtonAcepto).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				parentTab.siguiente(ResumenCompraUnicoBack.this);
			}
		});
		((Button)getActivity().findViewById(R.id.resumenButtonAcepto)).setText("Continuar");
		
		try{
			getActivity().setTitle("Compra satisfactoria");
			storeBilletes(result);
			Log.i(TAG, "Resultado reasign: "+result.REASIGN);
			Log.i(TAG, "Resultado billetes: "+result.BILLETES.length);
		}catch(Exception e){
			Log.e(TAG, "Error cast: "+e.getMessage());
			NicePrinting.printStackTraceToLog(TAG, e);
		}
	}
	
	/**
	 * Guarda billetes en el teléfono.
	 */
	private void storeBilletes(ServerBuyRefReply result) {
		Log.i("Resumen", "Hemos recibido: "+result.BILLETES.length);
		// Builds the stored-ticket set from the reply's tickets and the activity, then persists it
		// through storeBilletes' call below.
		BilletesGuardados bGuardados = new BilletesGuardados(result.BILLETES,getActivity());
		Log.i("Resumen", "Billetes totales: "+bGuardados.billetes.length);
		bGuardados.storeBilletesToMemory(getActivity());
	}


	/**
	 * Converts an amount in cents to units: "1250" gives 12.5. A null or empty value is treated as
	 * "0". An unparsable value is logged and shown as 0.
	 */
	private void updatePrecioTotal(int viewId,String importestr)
	{
			if(importestr==null||importestr.isEmpty())
			{
				importestr = "0";
			}
			double vimporte = 0d;
			
			try
			{
				vimporte = Double.parseDouble(importestr.trim())/100d;
			}catch(Exception e)
			{
				Log.e("VentaMovil", "ConfigReply.getImporte() Error convirtiendo a double: "+importestr);
			}
			updatePrecioTotal(viewId, vimporte);
	}

	/**
	 * Adds fees through importeConGastos based on the traveller count, mode, trip type and
	 * connections, and shows the fee line only when there are fees. For purchases it also fills
	 * the insurance line, which is shown only if seguroViaje is set. servicioIda must be non-null
	 * here.
	 */
	private void updatePrecioTotal(int viewId,double importe)
	{

		int nViajeros = viajerosInfo.size();
		

		
		InfoGastos gastos = GenericFunctions.importeConGastos(importe,nViajeros,config,isModificarCompra,isVuelta,vueltaAbierta,servicioIda.hasEnlace(),servicioVuelta!=null&&servicioVuelta.hasEnlace());
		
		// The displayed total is this fee-inclusive amount. gastos2 below only feeds the insurance
		// text.
		importe = gastos.getTotal();

		((TextView)createdView.findViewById(R.id.textViewResumenGastosTitle)).setText(BoxOfUtils.parseDoubleToString(gastos.getGastos())+SplashActivity.getCONFIGURACION().moneda+" de gastos incluidos");
		createdView.findViewById(R.id.textViewResumenGastosTitle).setVisibility(gastos.hasGastos()?View.VISIBLE:View.GONE);
		
		
		if(!isModificarCompra)
		{
			InfoGastos gastos2 = GenericFunctions.importeConSeguro(importe,nViajeros,config,isModificarCompra,seguroViaje,servicioIda.hasEnlace(),servicioVuelta!=null&&servicioVuelta.hasEnlace(),isVuelta||vueltaAbierta);
			
			((TextView)createdView.findViewById(R.id.textViewResumenSeguroViaje)).setText(BoxOfUtils.parseDoubleToString(gastos2.getGastos()) + SplashActivity.getCONFIGURACION().moneda+" del seguro incluido"+(viajerosInfo.size()>1?"s":""));
			createdView.findViewById(R.id.textViewResumenSeguroViaje).setVisibility(seguroViaje?View.VISIBLE:View.GONE);
		}
		
		
		// Formats with two decimals in the device's default locale, so 12.5 becomes "12.50" or
		// "12,50" followed by the currency.
		String str = String.format("%.2f "+SplashActivity.getCONFIGURACION().moneda, importe);	
		((TextView)getActivity().findViewById(viewId)).setText(str);
	}
	
	
	public boolean isModificar() {
		return isModificarCompra;
	}
	
	/**
	 * Runs when the accept button is pressed. Modify mode sends CERRARREF for an open ticket or
	 * MODIFREF otherwise, with the original ticket number and refBill, and the reply goes to
	 * handlerModify. A purchase opens the payment gateway with urltpv, which handlerRefTpv has set
	 * before enabling the button.
	 */
	class AceptarCompra extends Functor
	{
		@Override
		public void execute()
		{
			if(isModificarCompra)
			{
				Log.i("VentaMovil", "ResumenCompraUnico MODIFICAR Compra");
				if(billeteModificar.isBilleteAbierto())
				{
					String[] consultas = {"CERRARREF NBILLETEORIGINAL='"+billeteModificar.BIL+"',REF='"+refBill+"'"};
					makeConsulta(consultas, handlerModify);
				}
				else
				{
					String[] consultas = {"MODIFREF NBILLETEORIGINAL='"+billeteModificar.BIL+"',REF='"+refBill+"'"};
					makeConsulta(consultas, handlerModify);
				}

			}
			else
			{
				Log.i("VentaMovil", "ResumenCompraUnico Aceptar Compra");
				abrirPasarela(urltpv);
			}
		}
	}
	
	/**
	 * A reply with tickets completes the change. A reply without tickets but with a payment URL
	 * means the change has to be paid, so the gateway opens and the result returns through
	 * onActivityResult. With neither, an error naming modification or closing is shown.
	 */
	MyHandler<ServerBuyRefReply> handlerModify = new MyHandler<ServerBuyRefReply>(ServerBuyRefReply.class, "BUYREFREPLY")
	{
		public void doAction(ServerBuyRefReply res) throws IllegalStateException, JSONException, NullPointerException
		{
			Log.i(TAG, "Handler No hubo error");
			Log.i(TAG, "Resultado: "+res.REASIGN);
			if (res.BILLETES != null)
			{	
					//Necesitamos limpiar Tabs.last update aquí para reflejar el cambio.
					parentTab.setLastUpdate(null);
					String informaMsg = "Modificación finalizada";
					String cierra = "";
					if(billeteModificar!=null && billeteModificar.isBilleteAbierto()){
						cierra = "Cierre de billete finalizado";
						informaMsg = cierra;
					}
					transacciónCorrecta(res,informaMsg +" satisfactoriamente.");			
			} 
			else
			{
				if(res.URLTPV!=null&&!res.URLTPV.isEmpty())
				{
					abrirPasarela(res.URLTPV);
				}
				else
				{
					Log.e(TAG, "ResumenCompra handlerModify.doAction() --> BUYREF vacío!?!! ");
					String cierra = "la modificación";
					if(billeteModificar!=null && billeteModificar.isBilleteAbierto()){
						cierra = "el cierre";
					}
					parentTab.showMessage("Ocurrió un error de comunicación con el servidor y no se completó "+cierra+" de su billete.");
				}
			}
			
		}
		
		public void onError(ServerBuyRefReply errorReply)
		{
			Log.i(TAG, "Handler error");
			parentTab.showMessage(ErrorCodes.getErrorStringForCode(errorReply.ERROR));		
		}
		
		public void onNullReply()
		{
			Log.i(TAG, "Handler null reply");
			parentTab.showMessage("Ocurrió un error de comunicación con el servidor. Inténtelo de nuevo más tarde");
		}
	};
	
	/**
	 * Turns the state query's outcome into a synthetic request-107 result. A reply becomes
	 * RESULT_OK with the ticket data, and an error or empty reply becomes RESULT_CANCELED with a
	 * message under MSG_RESULT, so onActivityResult handles every outcome.
	 */
	MyHandler<ServerBuyRefReply> handlerEstadoRef = new MyHandler<ServerBuyRefReply>(ServerBuyRefReply.class, "BUYREFREPLY")
	{
		public void doAction(ServerBuyRefReply res) throws IllegalStateException, JSONException, NullPointerException
		{
			Log.i(TAG, "Handler No hubo error");
			Log.i(TAG, "Resultado: "+res.REASIGN);
			Intent i = new Intent();
			i.putExtra(PasarelaPagoActivity.MSG_RESULT, res);
			onActivityResult(107, Activity.RESULT_OK, i);
		}
		
		public void onError(ServerBuyRefReply errorReply)
		{
			Log.i(TAG, "Handler error");
			Intent i = new Intent();
			i.putExtra(PasarelaPagoActivity.MSG_RESULT, errorReply.ERROR);
			onActivityResult(107, Activity.RESULT_CANCELED, i);
		}
		
		public void onNullReply()
		{
			Log.i(TAG, "Handler null reply");
			Intent i = new Intent();
			i.putExtra(PasarelaPagoActivity.MSG_RESULT, "Hubo un error de comunicación con el servidor. Por favor, verifique que sus billetes han sido comprados correctamente.");
			onActivityResult(107, Activity.RESULT_CANCELED, i);
		}
	};

	/**
	 * Opens a web view on the cancellation-conditions URL from the configuration.
	 */
	class LeerCondiciones extends Functor
	{
		@Override
		public void execute()
		{
			Log.i(TAG, "Leer condiciones");
			Intent intent = new Intent(getActivity(),BasicWebviewActivity.class);
	        Bundle parametros = new Bundle();
	        parametros.putString(BasicWebviewActivity.Messages.WebviewUrl.toString() , TabsActivity.getCONFIGURACION().getCondicionesAnulacion());
	        intent.putExtras(parametros);
	        startActivity(intent);
		}
	}

	@Override
	public boolean isOK() {
		return false;
	}
	

}
