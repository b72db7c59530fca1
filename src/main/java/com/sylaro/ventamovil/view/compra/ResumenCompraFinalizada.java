/*
 * A purchase-summary fragment: pressing the button registered in the constructor starts
 * PasarelaPagoActivity with the buyer's email. The payment result comes back in onActivityResult
 * under request code 107, where it is cast to ServerBuyRefReply and logged. loadArguments must run
 * first. It gathers the contact data, either from the logged-in user or from the bundle, and
 * stores the bundle as previousInfo. It also reads route, services, seats and fares into the
 * fields inherited from ResumenCompraParent. getDataBundle hands out a copy of that stored bundle.
 */
package com.sylaro.ventamovil.view.compra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sylaro.activities.BasicWebviewActivity;
import com.sylaro.utils.NicePrinting;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.model.Asiento;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.model.Servicio;
import com.sylaro.ventamovil.model.User;
import com.sylaro.ventamovil.server.ErrorCodes;
import com.sylaro.ventamovil.server.MyHandler;
import com.sylaro.ventamovil.server.serverObjects.ServerBuyRefReply;
import com.sylaro.ventamovil.server.serverObjects.ServerSetRefReply;
import com.sylaro.ventamovil.view.elements.DatosContacto;

import java.io.Serializable;

import org.json.JSONException;

@Deprecated
public class ResumenCompraFinalizada extends ResumenCompraParent
{
	
	/**
	 * Registers Finalizar under the read button's id in the inherited idFunciones map, so pressing
	 * that button launches the payment screen.
	 */
	public ResumenCompraFinalizada()
	{
		super();
		idFunciones.put(R.id.resumenButtonLeer, new Finalizar());
	}

	@Override
	protected void restoreState(){
		// nothing for the moment
	}
	
	/**
	 * Passes resumen_compra explicitly to the parent's four-argument onCreateView, so the value of
	 * getIdLayout is not what this screen inflates; createdView is kept for later view lookups.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		createdView = super.onCreateView(inflater, container, savedInstanceState,
				R.layout.resumen_compra);
		
		return createdView;
	}

	/**
	 * Returns a copy of the bundle kept by loadArguments, or an empty bundle before any arguments
	 * arrived, so callers editing the result do not change previousInfo.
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
	 * Repeats the parent's steps but does not call super and never reads tipoVuelta. When a user
	 * is logged in, their name, surname, DNI and email are written into the caller's own bundle b
	 * before it is kept.
	 */
	@Override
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
				//TODO: ver ID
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
			// Any exception here, such as a ClassCastException from a wrongly typed Serializable,
			// stops the remaining reads. Fields assigned before it keep their new values and the
			// rest keep their old ones.
			try
			{
				idOrigen=b.getString("msgOrigen"); 
				idDestino=b.getString("msgDestino"); 
				nameOrigen=b.getString("msgOrigenName"); 
				nameDestino=b.getString("msgDestinoName");
				vuelta=b.getBoolean("msgIsVuelta");
				servicioIda = (Servicio) b.getSerializable(SeleccionHorarios.msgEtapaIda);
				// On a one-way trip the return service and seats are not assigned and keep earlier
				// values, which are null on a fresh fragment.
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
			}
			catch (Exception e) {
				Log.e("ResumenCompra", "Algo no se leyó bien de args..." + e.getMessage());
				NicePrinting.printStackTraceToLog("ResumenCompra", e);
			}
		}
	}
	
	/**
	 * Handler for "SETREFREPLY" replies: a null reply is ignored, an error reply shows the text
	 * ErrorCodes gives for its ERROR code through parentTab, and a success is only logged.
	 */
	MyHandler<ServerSetRefReply> handlerCheckRef = new MyHandler<ServerSetRefReply>(ServerSetRefReply.class, "SETREFREPLY") {
		
		@Override
		public void onNullReply() {}
		
		@Override
		public void onError(ServerSetRefReply r) {
			ResumenCompraFinalizada.this.parentTab.showMessage(ErrorCodes.getErrorStringForCode(r.ERROR));
		}
		
		@Override
		public void doAction(ServerSetRefReply r) throws IllegalStateException, JSONException, NullPointerException {
			Log.i("ResumenCompra", "Handler 2 No hubo error");
		}
	};
	
	/**
	 * Sends the buyer's email under msgEmail, taken from the logged user or else from
	 * previousInfo. With no user logged in, loadArguments must already have stored previousInfo.
	 */
	class Finalizar extends Functor{
		@Override
		public void execute() {
			Log.i("ResumenCompra", "Aceptar Compra");
			Intent i=new Intent(getActivity(), PasarelaPagoActivity.class);
			
			if(LogedUser.isLogedIn())
				i.putExtra(msgEmail, LogedUser.getUser().EMA);
			else
				i.putExtra(msgEmail, previousInfo.getString(DatosContacto.msgMail));
			ResumenCompraFinalizada.this.startActivityForResult(i, RECALL_BILLING_INFO);
		}
	}
	
	/**
	 * Opens BasicWebviewActivity on the cancellation-conditions URL from the global configuration,
	 * passed under the WebviewUrl message key.
	 */
	class LeerCondiciones extends Functor{
		@Override
		public void execute() {
			Log.i("ResumenCompra", "Leer condiciones");
			Intent i=new Intent(getActivity(), BasicWebviewActivity.class);
			Bundle b=new Bundle();
			b.putString(BasicWebviewActivity.Messages.WebviewUrl.toString(), TabsActivity.getCONFIGURACION().getCondicionesAnulacion());
			i.putExtras(b);
			startActivity(i);
		}
	}
	
	/**
	 * Request code that ties the payment activity's answer back to this fragment in
	 * onActivityResult.
	 */
	private static final int RECALL_BILLING_INFO=107;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK answer to this request is read; other codes and results are ignored. A
		// failed cast or a null BILLETES array is caught and logged.
		if (requestCode == RECALL_BILLING_INFO) {
			if (resultCode == Activity.RESULT_OK) {
				Serializable result = data.getSerializableExtra(PasarelaPagoActivity.MSG_RESULT);
				try{
					ServerBuyRefReply buyResult=(ServerBuyRefReply) result;
					Log.i("ResumenCompra", "Resultado reasign: "+buyResult.REASIGN);
					Log.i("ResumenCompra", "Resultado billetes: "+buyResult.BILLETES.length);
				}
				catch(Exception e)
				{
					Log.e("ResumenCompra","Error cast: "+e.getMessage());
					NicePrinting.printStackTraceToLog("ResumenCompra", e);
				}
			}
		}
		
	}


	@Override
	public int getIdLayout() {
		return R.layout.resumen_compra_fin;
	}


	/**
	 * Always reports false, whatever state the fragment is in.
	 */
	@Override
	public boolean isOK() {
		return false;
	}
}
