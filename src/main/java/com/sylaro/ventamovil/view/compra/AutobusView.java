/*
 * Runs one step of a purchase flow in which the user picks seats on each leg (expedición) of the
 * outbound trip and, for a closed return, of the return trip. loadArguments builds one
 * ExpedicionInfo per etapa, outbound first, and an empty seat list per expedition code.
 * expActualCounter selects the current leg. serverPetition asks the server for that leg's bus plan
 * and occupancy, the bike price and, when configured, discounts. Each reply handler sets a flag,
 * and the Next button is enabled only once all three are set. Siguiente moves through the legs,
 * and getDataBundle packs the chosen seats per leg for the next step.
 */
package com.sylaro.ventamovil.view.compra;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.model.Asiento;
import com.sylaro.ventamovil.model.Etapa;
import com.sylaro.ventamovil.model.Servicio;
import com.sylaro.ventamovil.server.MyHandler;
import com.sylaro.ventamovil.server.serverObjects.AutobusReply;
import com.sylaro.ventamovil.server.serverObjects.BiciReply;
import com.sylaro.ventamovil.server.serverObjects.DescuentosReply;
import com.sylaro.ventamovil.server.serverObjects.ServerBusOcupacion;
import com.sylaro.ventamovil.server.serverObjects.ServerBusStruct;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;
import com.sylaro.ventamovil.view.tabs.TabCompras;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

import org.json.JSONException;

public class AutobusView extends InsideParentFragment {
	/**
	 * Bundle keys for the Asiento arrays chosen per leg; loadArguments reads the same keys back
	 * when the flow returns here backward.
	 */
	public static String msgPlazasIdaTramo1 = "msgPlazasIdaTramo1";	
	public static String msgPlazasVueltaTramo1 = "msgPlazasVueltaTramo1";	
	public static String msgPlazasIdaTramo2 = "msgPlazasIdaTramo2";	
	public static String msgPlazasVueltaTramo2 = "msgPlazasVueltaTramo2";
	private boolean isModificarCompra = false;
	/**
	 * Maps an expedition code to the seats chosen on that leg, in click order, so the first entry
	 * is the oldest and is the one evicted once the list grows past nViajeros.
	 */
	private HashMap<String, LinkedList<AsientoView>> expedicionesPlazas = null;
	/**
	 * Number of travellers; every numbered leg needs exactly this many seats.
	 */
	private int nViajeros;	
	private Servicio ida, vuelta;
	private boolean vueltaAbierta;
	private boolean isVuelta;	
	/**
	 * One entry per leg, outbound etapas first and then return etapas, indexed by
	 * expActualCounter.
	 */
	private ExpedicionInfo[] expediciones;
	private int expActualCounter = 0;
	/**
	 * These four arrays are only filled when the bundle's direction is BACKWARD.
	 */
	private Asiento[] asientosIda = null;
	private Asiento[] asientosVuelta = null;
	private Asiento[] asientosIda2 = null;
	private Asiento[] asientosVuelta2 = null;
	/**
	 * Next is enabled only when all three of these flags are true; serverPetition resets them for
	 * each leg.
	 */
	private boolean plazasRecibidas = false;
	private boolean biciRecibida = false;
	private boolean descuentosRecibidos = false;
	/**
	 * True while the current leg has unnumbered seating; seats then get no click listener and no
	 * name label.
	 */
	boolean sinNumerar = false;
	
	/**
	 * Registers Siguiente under the Next button id, so the parent fragment can dispatch the button
	 * to it.
	 */
	public AutobusView(){
		super();
		idFunciones.put(R.id.buttonAutobusSiguiente, new Siguiente());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		createdView = super.onCreateView(inflater, container, savedInstanceState, R.layout.autobus_view);
		return createdView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Must run before serverPetition, which indexes the expediciones array that loadArguments
		// builds.
		loadArguments(previousInfo);
		
		serverPetition();
		
	}
	
	
	/**
	 * Clears the plan, scales each element's plan coordinates to the bus image size, adds one
	 * AsientoView per drawable element, and preselects the first free seats for the current leg.
	 */
	private void addAsientos(ServerBusStruct struct, ServerBusOcupacion ocupacion)
		    throws IllegalStateException, NullPointerException{
		Log.i("VentaMovil", "Añadiendo asientos");
		AbsoluteLayout bus = (AbsoluteLayout)createdView.findViewById(R.id.layoutAutobus);
		bus.removeAllViews();
		
		ImageView myBus = (ImageView)createdView.findViewById(R.id.imageViewBus);
		
		double propX, propY;
		// The scale factors divide image size by plan size; for example, a 300-pixel-wide image
		// over a plan with H of 600 gives propX 0.5.
		propX = ((double)myBus.getWidth()) / ((double)struct.getH());
		propY = ((double)myBus.getHeight()) / ((double)struct.getW());
		
		Log.i("VentaMovil", "AutobusView mybus W: "+myBus.getWidth() +
							" - busstruct W: "+struct.getW());		
		Log.i("VentaMovil", "AutobusView mybus H: "+myBus.getHeight() +
				   			" - busstruct H: "+struct.getH());
		Log.i("VentaMovil", "AutobusView Props X: "+ propX + " - H:"+propY);
		Log.i("VentaMovil", "AutobusView SeatSize H: "+struct.getSeatH()+
							", W: " + struct.getSeatW());
		
		Drawable drawableDibujo = this.getResources().getDrawable(R.drawable.asiento_gris_claro);
		
		if(drawableDibujo != null){
			Log.i("VentaMovil", "AutobusView Dibujo H: " + drawableDibujo.getIntrinsicHeight() + 
								" - W: " + drawableDibujo.getIntrinsicWidth() );
		}
		
		// Seats are offset by the image's own x position and a fixed 10 pixels down.
		final int deltaX = (int)myBus.getX(), deltaY = 10;
		Log.i("VentaMovil", "AutobusView Bus getY() " + bus.getY());
		// Seat names the occupancy suggests for nViajeros travellers; these are selected
		// automatically below.
		ArrayList<String> asientosLibres = ocupacion.getFirstFreeSeats(nViajeros);
		for (Asiento a : struct.STRUCT){
			// Elements named FOND or L, and elements of type EL, are not drawn.
			if (a.NAME.equals("FOND") || a.NAME.trim().equals("L") || a.TYPE.equals("EL")){
				continue;
			}
				// El plano está girado: la X se escala con el alto y la Y con el ancho
				int newX = (int)(a.getX()*propY);
				int newY = (int)Math.floor(a.getY()*propX);
				AsientoView imageAsiento = new AsientoView(getActivity(), a, ocupacion);
				// Elements with a plan X below 40 are pushed 12 pixels further right.
				if (a.getX() < 40)
					newX += 12;
				bus.addView(imageAsiento, 
						new AbsoluteLayout.LayoutParams(
								imageAsiento.getDrawable().getIntrinsicWidth(), 
								imageAsiento.getDrawable().getIntrinsicHeight(), 
								deltaX + newX, deltaY + newY));
				// Selecting through myPersonalOnClick caps the leg's list at nViajeros. Earlier
				// entries for this code, such as views from a previous visit, are evicted oldest
				// first as the new preselections are appended.
				if ((a.TYPE.trim().equals("AS")) && (asientosLibres.contains(a.NAME.trim())))
					imageAsiento.myPersonalOnClick();
		}
		ScrollView scrollPlan = (ScrollView) createdView.findViewById(R.id.scrollViewAutobus);
		scrollPlan.smoothScrollTo(0, 0);
	}

	@Override
	public Bundle getDataBundle(){
		// Starts from a copy of previousInfo, so the bike and discount replies stored there travel
		// on with the seats.
		Bundle result = new Bundle(previousInfo);
		if (isOK()){
			// Index layout: 0 is the first outbound leg, 1 is the second outbound leg when there
			// is a connection, and the return legs follow.
			result.putSerializable(msgPlazasIdaTramo1, getAsientosList(expedicionesPlazas.get(expediciones[0].getCode())));
			result.putBoolean("msgSinNumerarIdaTramo1", expediciones[0].getSinNumerar());

			if (ida.hasEnlace() && (expediciones.length > 1)){
				result.putSerializable(msgPlazasIdaTramo2, getAsientosList(expedicionesPlazas.get(expediciones[1].getCode())));
				result.putBoolean("msgSinNumerarIdaTramo2", expediciones[1].getSinNumerar());
			}
			if (isVuelta && !vueltaAbierta){
				// For example, an outbound trip with a connection has two etapas, so the first
				// return leg is at index 2.
				int idx = (ida.hasEnlace()) ? 2 : 1;
				result.putSerializable(msgPlazasVueltaTramo1, getAsientosList(expedicionesPlazas.get(expediciones[idx].getCode())));
				result.putBoolean("msgSinNumerarVueltatramo1", expediciones[idx].getSinNumerar());
				if (vuelta.hasEnlace() && (expediciones.length > (idx+1))){
					result.putSerializable(msgPlazasVueltaTramo2, getAsientosList(expedicionesPlazas.get(expediciones[idx+1].getCode())));
					result.putBoolean("msgSinNumerarVueltaTramo2", expediciones[idx+1].getSinNumerar());
				}
			}
		}
		return result;
	}
	
	/*
	 * Comprueba si falta seleccionar alguna plaza.
	 */
	@Override
	public boolean isOK(){
		// Returns true when expediciones is null. A leg flagged sinNumerar passes whatever its
		// seat count is.
		Log.i("VentaMovil", "AutobusView.isOk() expediciones: " + ((expediciones != null) ? expediciones.length : "NULL") +
				" - expedicionesPlazas: "+((expedicionesPlazas != null) ? expedicionesPlazas.size() : "NULL"));
		if (expediciones != null){
			for (ExpedicionInfo e : expediciones){
				LinkedList<AsientoView> l = expedicionesPlazas.get(e.getCode());
				Log.i("VentaMovil", "AutobusView.isOk() "+e+ " - plazas " + ((l!=null) ? l.size(): "NULL") );
				if(!e.getSinNumerar() && (l == null || l.size() != nViajeros)){
					return false;
				}
			}	
		}
		return true;
	}
	
	/**
	 * Returns false after stepping back one leg and requesting its data again, and true on the
	 * first leg so the caller can leave this step.
	 */
	public boolean goBack(){
		if (expActualCounter > 0){
			expActualCounter--;
			serverPetition();
			return false;
		}else
			return true;
	}
	
	private void serverPetition(){
		String origen, destino;
		Log.i("Autobus", "Ida: " + ida);
		// The current leg decides the origin and destination sent to the server.
		ExpedicionInfo ei = expediciones[expActualCounter];
		Log.i("VentaMovil", "AutobusView.serverPetition() estamos en " + ei + " (expActualCounter "+expActualCounter+") de " +
				   			expediciones.length + " expediciones.");
		
		// With a connection, outbound leg 0 goes from the origin to ENLACECODE and later legs from
		// ENLACECODE to the destination. Return legs reuse the outbound endpoints reversed. For
		// example, with 2 outbound etapas, counter 2 goes from the destination to ENLACECODE and
		// counter 3 from ENLACECODE to the origin.
		if (ei.ida){//está en ida
			if (ida.hasEnlace()){
				origen = (expActualCounter > 0) 
						 ? ida.ENLACECODE
						 : ida.getOrigenID();
				destino = (expActualCounter > 0) 
						 ? ida.getDestinoID()
						 : ida.ENLACECODE;						 
			}else{
				origen = ida.getOrigenID();
				destino = ida.getDestinoID();
			}
		}else{//vuelta
			if (vuelta.hasEnlace()){
				origen = (expActualCounter == ida.getEtapasCount()) 
						 ? ida.getDestinoID()
						 : ida.ENLACECODE;
				destino = (expActualCounter == ida.getEtapasCount()) 
						 ? ida.ENLACECODE
						 : ida.getOrigenID();
			}else{
				origen = ida.getDestinoID();
				destino = ida.getOrigenID();
			}
		}
		// The server helper returns two query strings, the plan structure and the occupancy. They
		// are sent together with the plazas flag query in one makeConsulta handled by handler.
		String[] struct_ocupacion = server.getBusStructOcupacion(origen,destino,nViajeros,ei.getCode(),"1");
		//Carga el struct y la ocupación del autobús del servidor, y el flag de plazas
		final String busStruct = struct_ocupacion[0], busOcupacion = struct_ocupacion[1], flagPlazas = "GETFLAG plazas";
		String[] consultas = {busStruct, busOcupacion, flagPlazas};
		
		Button sigButton = (Button)createdView.findViewById(R.id.buttonAutobusSiguiente);
		
		// When discounts by concession are off, no discount request is made, so that flag starts
		// true and does not block Next.
		plazasRecibidas = false;
		biciRecibida = false;
		descuentosRecibidos = !TabsActivity.getCONFIGURACION().getDescuentosPorConcesion();
		
		// Next stays disabled until the replies arrive.
		if (sigButton != null)
			sigButton.setEnabled(false);
		
		setSinNumerar(ei.getSinNumerar(), ei.etapa.REFUERZO);
		makeConsulta(consultas, handler);
		
		//Petición Precios Bici
		if(ei.ida){
			// The bike price query covers all etapas of the current direction, not just the
			// current leg.
			String etapasString = Servicio.arrayToString(ida.getETAPAS());
			String precioBici ="GETPRECIOBICI ORIGEN="+ida.getOrigenID()+",DESTINO="+ida.getDestinoID()
									+",ENLACE="+ida.ENLACECODE+",IDEXP='"+etapasString+"'";
			makeConsulta(new String[]{precioBici}, handlerBici);
		}else{
			String etapasString = Servicio.arrayToString(vuelta.getETAPAS());
			String precioBici ="GETPRECIOBICI ORIGEN="+vuelta.getOrigenID()+",DESTINO="+vuelta.getDestinoID()
									+",ENLACE="+vuelta.ENLACECODE+",IDEXP='"+etapasString+"'";
			makeConsulta(new String[]{precioBici}, handlerBici);
		}
		
		//Petición Descuentos
		if (TabsActivity.getCONFIGURACION().getDescuentosPorConcesion()){
			// Discounts are requested for the outbound etapas, plus the return etapas when the
			// return is closed, joined with a comma.
			String descuentosString = Servicio.arrayToString(ida.getETAPAS());
			if (isVuelta && !vueltaAbierta && vuelta != null && vuelta.getETAPAS() != null
					&& vuelta.getETAPAS().length > 0){
				descuentosString = descuentosString+","+Servicio.arrayToString(vuelta.getETAPAS());
			}
			descuentosString = server.getDescuentosString(descuentosString);
			makeConsulta(new String[]{descuentosString}, handlerDescuentos);
		}
	}
	
	@Override
	public void loadArguments(Bundle args) {
		if (args != null){
			previousInfo = args;
			isModificarCompra = (args.containsKey("msgEsModificarCompra"))
		 						? args.getBoolean("msgEsModificarCompra")
		 						: false;
			
			try{
				Log.i("AutobusView", "autobus " + args.getString("msgOrigenName"));				
			}catch(Exception e){
				Log.i("AutobusView", "Mi fallo " +e.getMessage());
			}

			// Traveller count taken from the msgNumBilletes key.
			nViajeros = args.getInt(TabCompras.Messages.msgNumBilletes.toString());
			isVuelta = args.getBoolean("msgIsVuelta");
			vueltaAbierta = args.getBoolean("msgIsVueltaAbierta");
			
			ida = (Servicio)args.getSerializable(SeleccionHorarios.msgEtapaIda);
			Log.i("VentaMovil", "AutobusView.loadArguments() ida: " + ida);
			
			Log.i("VentaMovil", "AutobusView.loadArguments() bus pasajeros: " + nViajeros + " ¿isvuelta? "+isVuelta);

			// For one-way or open returns, vuelta holds a new Servicio with a single new Etapa, so
			// later calls on vuelta have an object to act on. That etapa is never added to
			// expediciones.
			vuelta = new Servicio();
			if (isVuelta && !vueltaAbierta){
				vuelta = (Servicio)args.getSerializable(SeleccionHorarios.msgEtapaVuelta);
				Log.i("AutobusView", "Vuelta: " + vuelta);
			}else{//añadimos una etapa vacía
				Etapa[] etapas = {new Etapa()};//etapa vacía
				etapas[0].EXPEDICIONCODE = "";
				vuelta.setETAPAS(etapas);
			}
			
			// Size is the outbound etapas plus the return etapas only when the return is closed.
			expediciones = new ExpedicionInfo[ida.getEtapasCount()
	                                          + ((isVuelta && !vueltaAbierta) ? vuelta.getEtapasCount() : 0)];
			
			String direccionString = args.containsKey(TabCompras.Messages.msgDirectionCompra.toString())
										 					 ? args.getString(TabCompras.Messages.msgDirectionCompra.toString()) : "";
			TabCompras.Direction direction = TabCompras.Direction.fromString(direccionString);
			Log.i("VentaMovil", "AutobusView.loadArguments() directionString: "+direccionString+" - direction enum: "+direction);
						
			// Resets to the first leg and discards every previous seat selection by replacing the
			// map.
			initPlazas();
			
			if(direction != null && direction.equals(TabCompras.Direction.BACKWARD)){
				asientosIda = (Asiento[])args.getSerializable(msgPlazasIdaTramo1);
				asientosIda2 = (Asiento[])args.getSerializable(msgPlazasIdaTramo2);
				if (isVuelta && !vueltaAbierta){
					asientosVuelta = (Asiento[])args.getSerializable(msgPlazasVueltaTramo1);
					asientosVuelta2 = (Asiento[])args.getSerializable(msgPlazasVueltaTramo2);
				}
			}
			int counter = 0;
			// Fills expediciones in order and gives each expedition code a new empty list; a
			// repeated code would replace the earlier list.
			for (Etapa e : ida.ETAPAS){
				expediciones[counter] = new ExpedicionInfo(e, true);
				expedicionesPlazas.put(e.EXPEDICIONCODE, new LinkedList<AsientoView>());				
				counter++;
			}
			if (isVuelta && !vueltaAbierta){
				for (Etapa e : vuelta.ETAPAS){
					expediciones[counter] = new ExpedicionInfo(e, false);
					expedicionesPlazas.put(e.EXPEDICIONCODE, new LinkedList<AsientoView>());				
					counter++;
				}				
			}
		}
	}
	
	@Override
	protected void restoreState() {
	}

	/**
	 * The map's initial capacity is the number of legs, or 0 before expediciones exists.
	 */
	public void initPlazas(){
		int ncounter = (expediciones != null) ? expediciones.length : 0; 
		expActualCounter = 0;
		expedicionesPlazas = new HashMap<String, LinkedList<AsientoView>>(ncounter);
	}	

	/**
	 * Receives the plan structure and the occupancy for the current leg and draws the seats when
	 * both are present.
	 */
	MyHandler<AutobusReply> handler = new MyHandler<AutobusReply>(AutobusReply.class,""){
		@Override
		public void doAction(AutobusReply ar) throws IllegalStateException, NullPointerException{
			ServerBusOcupacion ocupa = ar.GETBUSOCUPACIONREPLY;
			ServerBusStruct struct = ar.GETBUSSTRUCTREPLY;
			if (struct == null)
				Log.e("Autobus", "Struct es nulo!! :(");
			if (ocupa == null)
				Log.e("Autobus", "Ocupacion es nulo!! :(");
			boolean isNull = (struct == null || ocupa == null);
			//Si se ha creado la vista
			if (createdView != null){
				updateButtonNextText();
				updateButtonTitleText();
				
				// Re-applies the current leg's sinNumerar before addAsientos, because the
				// AsientoView constructor reads the field to decide on click listeners.
				setSinNumerar(expediciones[expActualCounter].getSinNumerar(), expediciones[expActualCounter].etapa.REFUERZO);	
				
				Button sigButton = (Button)createdView.findViewById(R.id.buttonAutobusSiguiente);
				
				if (!isNull){
		    		addAsientos(struct,ocupa);
		    		
		    		plazasRecibidas = true;
					// Enables Next only if the bike and discount replies have already arrived.
					sigButton.setEnabled(biciRecibida && descuentosRecibidos);
		    	}else{
		    		// A missing structure or occupancy shows an error message and navigates back.
		    		onError(ar);
		    	}
			}				
		}
		@Override
		public void onError(AutobusReply ar) {
			parentTab.showMessage("Hubo un error tratando de obtener las plazas, por favor vuelta a intentarlo.");
			getActivity().onBackPressed();
		}
		@Override
		public void onNullReply() {
			Log.w("AutobusView","Objeto ini nulo ");
			this.onError(null);
		}
	};
			
	/**
	 * Stores the bike reply in previousInfo under the outbound or return key, chosen by the
	 * current leg's direction, so getDataBundle passes it on.
	 */
	MyHandler<BiciReply> handlerBici = new MyHandler<BiciReply>(BiciReply.class, "SETDATOSBICI"){
		@Override
		public void doAction(BiciReply br) throws IllegalStateException, JSONException, NullPointerException{
			if (previousInfo != null){
				if(expediciones[expActualCounter].ida){
					previousInfo.putSerializable(TabCompras.Messages.msgBiciIda.toString(), br);
				}else{
					previousInfo.putSerializable(TabCompras.Messages.msgBiciVuelta.toString(), br);
				}
				Log.i("AutobusView", "PRECIO BICI ida: " + br.getPrecioBici());
			}

			
			Button sigButton = (Button)createdView.findViewById(R.id.buttonAutobusSiguiente);
			if(sigButton != null){
				// The button is set from the other two flags before biciRecibida is set true.
				sigButton.setEnabled(plazasRecibidas && descuentosRecibidos);
			}
			
			biciRecibida = true;
		}
		@Override
		public void onError(BiciReply br) {
			Button sigButton = (Button)createdView.findViewById(R.id.buttonAutobusSiguiente);
			if(sigButton != null)
				sigButton.setEnabled(false);
		}
		@Override
		public void onNullReply() {
			Button sigButton = (Button)createdView.findViewById(R.id.buttonAutobusSiguiente);
			if(sigButton != null)
				sigButton.setEnabled(false);
		}
	};
	
	/**
	 * Stores the discount list in previousInfo when present, then marks discounts as received even
	 * if the reply carried none.
	 */
	MyHandler<DescuentosReply> handlerDescuentos = new MyHandler<DescuentosReply>(DescuentosReply.class,""){
		@Override
		public void doAction(DescuentosReply dr) throws IllegalStateException, JSONException, NullPointerException{
			if(previousInfo != null && dr != null && dr.GETDESCUENTOSREPLY != null){
				Log.i("AutobusView", "GetDescuentos recibido: " + dr.GETDESCUENTOSREPLY.length);
				previousInfo.putSerializable("msgDescuentos", dr.GETDESCUENTOSREPLY);
			}
			Button sigButton = (Button)createdView.findViewById(R.id.buttonAutobusSiguiente);
			descuentosRecibidos = true;
			if(sigButton != null)
				sigButton.setEnabled(plazasRecibidas && biciRecibida);
		}
		@Override
		public void onError(DescuentosReply dr) {
			Button sigButton = (Button)createdView.findViewById(R.id.buttonAutobusSiguiente);
			if(sigButton != null)
				sigButton.setEnabled(false);
		}
		@Override
		public void onNullReply() {
			Button sigButton = (Button)createdView.findViewById(R.id.buttonAutobusSiguiente);
			if(sigButton != null)
				sigButton.setEnabled(false);
		}
	};
	
	/**
	 * Pairs a leg's Etapa with whether it belongs to the outbound trip; its code is the key into
	 * expedicionesPlazas.
	 */
	private class ExpedicionInfo{
		final Etapa etapa;
		final boolean ida;

		public ExpedicionInfo(Etapa e, boolean ida){
			this.ida = ida;
			this.etapa = e;
		}
		public String getCode(){
			return etapa.EXPEDICIONCODE;
		}
		public boolean getSinNumerar(){
			return etapa.isSinNumerar();
		}
		@Override
		public String toString(){
			return "ExpInfo "+getCode()+": "+etapa.ORIGEN+" - "+etapa.DESTINO;
		}
	}

	/*
	 * 	VISTA
	 * **/
	class AsientoView extends ImageView{
		/**
		 * AsientoView draws one plan element. isEspecial is true only for a free seat that the
		 * occupancy marks special, and it decides which image a deselected seat returns to.
		 */
		boolean isEspecial = false;
		private Asiento asiento;
		private TextView name = null;

		public AsientoView(Context myCon, Asiento asiento, ServerBusOcupacion ocupacion){
			super(myCon);
			this.asiento = asiento;
			// Elements of type ES show a stair image and never get a click listener.
			if (asiento.TYPE.trim().equalsIgnoreCase("ES")){
				this.setImageResource(R.drawable.escalera_medio);
			}else{
				// Occupied seats are dark, free special seats get the special image, and other
				// free seats are light.
				boolean ocupado = ocupacion.isOcupado(asiento.NAME);
				isEspecial = (ocupado) ? false : ocupacion.isEspecial(asiento.NAME);
				int resource = (ocupado) 
						? R.drawable.asiento_gris_oscuro 
						:(isEspecial)
						? R.drawable.asiento_especial
						: R.drawable.asiento_gris_claro;
				setImageResource(resource);
				// Because isEspecial is forced false for occupied seats, only free seats on a
				// numbered leg are clickable.
				final boolean anyadirClick = (!sinNumerar && (isEspecial || !ocupado));
				if (anyadirClick){
					this.setOnClickListener(new OnClickListener() {
			            @Override
			            public void onClick(View v) {
			            	myPersonalOnClick();
			            }
			        });
				}
			}
		}
		
		/**
		 * Removes the seat's name label from the plan if it has one, so a deselected seat shows no
		 * number.
		 */
		private void removeLabel(){
			if (name != null){
				AbsoluteLayout bus = (AbsoluteLayout)createdView.findViewById(R.id.layoutAutobus);
				bus.removeView(name);
				name = null;
			}
		}
		
		/**
		 * The label reuses the seat's own layout params, so the name sits over the seat image.
		 */
		private void addLabel(){
			AbsoluteLayout bus = (AbsoluteLayout)createdView.findViewById(R.id.layoutAutobus); 
			AbsoluteLayout.LayoutParams mParams =  (AbsoluteLayout.LayoutParams)this.getLayoutParams();
			name = new TextView(getActivity());
			Log.i("Autobus", "Asiento: -" + asiento.NAME + "-");
			name.setTextColor(Color.WHITE);
			name.setLayoutParams(getLayoutParams());
			name.setGravity(Gravity.CENTER_HORIZONTAL);
			name.setText(asiento.NAME.trim());
			bus.addView(name, mParams);
		}
		
		/**
		 * Adds this seat to the current leg's list if it is not already there; tapping a selected
		 * seat again changes nothing. For example, with nViajeros 2, selecting A, B and then C
		 * evicts A, restores its image and label, and leaves [B, C].
		 */
		public void myPersonalOnClick(){
			Log.i("VentaMovil", "AutobusView$AsientoView.myPersonalOnClick() expActualCounter"+expActualCounter+" Exp: "+expediciones[expActualCounter]);
        	LinkedList<AutobusView.AsientoView> expedicionActualLista = expedicionesPlazas.get(expediciones[expActualCounter].getCode());
        	if (!expedicionActualLista.contains(this)){
        		expedicionActualLista.add(this);
    			this.setImageResource(R.drawable.asiento_seleccionado);
    			if (!sinNumerar)
    				addLabel();
    			
        		if(expedicionActualLista.size() >= nViajeros + 1){
        			AutobusView.AsientoView obsoleto = expedicionActualLista.removeFirst(); 
        			obsoleto.setImageResource(obsoleto.isEspecial ? R.drawable.asiento_especial : R.drawable.asiento_gris_claro);
        			obsoleto.removeLabel();
        		}
        	}
        }
	}
	
	/**
	 * Advances only when the current leg is unnumbered or has exactly nViajeros seats; otherwise
	 * it shows a missing-seats message.
	 */
	class Siguiente extends Functor{
		public void execute(){
			Log.i("VentaMovil", "seleccion horarios siguiente");
			if(expediciones[expActualCounter].getSinNumerar() ||
			   expedicionesPlazas.get(expediciones[expActualCounter].getCode()).size() == nViajeros){
				// After the last leg, hands control to the parent tab's next step.
				if (expActualCounter < expediciones.length - 1){
					expActualCounter++;
					serverPetition();
				}else{
					Log.i("VentaMovil", "¿Todo correcto en bus?? " + isOK());
					parentTab.siguiente(AutobusView.this);
				}
			}else{
				parentTab.showMessage("Faltan plazas por seleccionar.");
			}
		}
	}
	
	/**
	 * When modifying a purchase, the label is always the plain next text. Otherwise it names the
	 * next leg; for example, outbound leg 0 followed by another outbound leg reads the second
	 * outbound leg text, and the last leg reads the fares text.
	 */
	private void updateButtonNextText(){
		if (createdView != null){
			Button sigButton = (Button)createdView.findViewById(R.id.buttonAutobusSiguiente);
			String irTarifa = getResources().getString(R.string.ir_tarifas), text = "";
			if(isModificarCompra){
				text = getResources().getString(R.string.siguiente);
			}else{
				ExpedicionInfo act = expediciones[expActualCounter];
				text = (expediciones.length > 1 && (expActualCounter != expediciones.length - 1))
						? ((act.ida)
							? (expediciones[expActualCounter+1].ida) 
							  ? "Ir a 2º tramo ida" 
							  : getResources().getString(R.string.ir_vuelta)
						  	: "Ir a 2º tramo de vuelta")
						: irTarifa;
			}
			sigButton.setText(text);
		}
	}
	
	/**
	 * Sets the title to the current leg's origin and destination.
	 */
	private void updateButtonTitleText(){
		if (createdView != null){
			TextView title = (TextView)createdView.findViewById(R.id.textViewBus);
			ExpedicionInfo act = expediciones[expActualCounter];
			title.setText(act.etapa.ORIGEN + " - " + act.etapa.DESTINO);
		}
	}

	/**
	 * Converts the chosen views to their Asiento objects, keeping the click order.
	 */
	public Asiento[] getAsientosList(LinkedList<AsientoView> asientos) {
		 Asiento lista[] = new Asiento[asientos.size()];
		 ListIterator<AsientoView> it = asientos.listIterator();
		 int count = 0;
		 while(it.hasNext()){
		 	lista[count++] = it.next().asiento;
		 }		 
		 return lista;
	 }
	
	/**
	 * Stores the current leg's flag and switches the orientation note between its numbered and
	 * unnumbered texts.
	 */
	private void setSinNumerar(boolean sinNumerar, String refuerzo){
		this.sinNumerar = sinNumerar;
		if(createdView != null){
			View notaOrientativa = createdView.findViewById(R.id.autobusViewNotaOrientativa);
			if(notaOrientativa != null){
				if(sinNumerar){
					((TextView)notaOrientativa).setText(R.string.plano_orientativo_sin_numerar);
				}else{
					((TextView)notaOrientativa).setText(R.string.plano_orientativo);
				}
					
			}
		}
	}
}
