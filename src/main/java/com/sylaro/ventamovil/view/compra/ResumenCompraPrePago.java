/*
 * Fragment that shows a purchase summary and opens a payment gateway for prepaid purchases. On
 * creation it disables the accept button and sends a reference request. The reply handler uses the
 * returned REF to make a second request, whose reply supplies the gateway URL and enables the
 * button. Pressing accept launches PasarelaPagoActivity with the email and that URL, and the
 * returned ServerBuyRefReply is only logged.
 */
package com.sylaro.ventamovil.view.compra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sylaro.activities.BasicWebviewActivity;
import com.sylaro.utils.NicePrinting;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.model.Asiento;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.server.ErrorCodes;
import com.sylaro.ventamovil.server.MyHandler;
import com.sylaro.ventamovil.server.serverObjects.ServerBuyRefReply;
import com.sylaro.ventamovil.server.serverObjects.ServerCheckRefByRefReply;
import com.sylaro.ventamovil.server.serverObjects.ServerSetRefReply;
import com.sylaro.ventamovil.view.elements.DatosContacto;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;

import java.io.Serializable;
import java.util.Arrays;

import org.json.JSONException;

@Deprecated
public class ResumenCompraPrePago extends ResumenCompraParent {

	/**
	 * Gateway URL taken from the CHECKREFREPLY reply and sent to the payment activity. It stays
	 * null until handlerRefTpv succeeds, and the accept button stays disabled until then.
	 */
	private String urltpv;
	private boolean isModificarCompra = false;
	boolean vueltaAbierta = false;
	
	public ResumenCompraPrePago() {
		
		// Each button id is mapped to the functor that runs when that button is pressed.
		idFunciones.put(R.id.resumenButtonLeer	, 	 new LeerCondiciones());
		idFunciones.put(R.id.resumenButtonAcepto	,new AceptarCompra());
		
	}
	

	@Override
	public int getIdLayout() {
		return R.layout.resumen_compra;
	}

	@Override
	protected void restoreState() {
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		loadArguments(previousInfo);
		
		// Disabled before the request chain starts, so accept cannot launch the gateway before
		// urltpv is set.
		setEnabledId(R.id.resumenButtonAcepto, false);
		sendPetition();
		
		//rellena la informacion de la compra
		rellenaCampos();
		
	}
	@Override
	public Bundle getDataBundle() {
		
		// Falls back to an empty Bundle when there is no previous info. Otherwise it returns a
		// copy of previousInfo built with the Bundle copy constructor.
		Bundle b = new Bundle();
		
		if(previousInfo!=null)
			b = new Bundle(previousInfo);
		
		return b;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data ) {
		
		// 107 is the request code used by AceptarCompra when it starts the gateway.
		if(requestCode == 107 ) {
			
			if(resultCode == Activity.RESULT_OK) {
				Serializable resultado;
				// A null data Intent or a result that is not a ServerBuyRefReply throws here, and
				// the exception is only logged.
				try {
				
					resultado = data.getSerializableExtra(PasarelaPagoActivity.MSG_RESULT); 
					
					ServerBuyRefReply reply = (ServerBuyRefReply) resultado;
					Log.i("ResumenCompra","Resultado reasign: "+reply.REASIGN);
					Log.i("ResumenCompra","Resultado billetes: "+reply.BILLETES.length);
					
				}  catch (Exception e) {
					Log.e("ResumenCompra","Error cast: "+e.getMessage());
					NicePrinting.printStackTraceToLog("ResumenCompra", e);
				}
				

			}
			
		}
		
	}
	

	@Override
	public boolean isOK() {
		
		return false;
	}


	protected void sendPetition() {

		try {
			Log.i("ResumenCompra", "Haciendo consulta..");
			Log.i("ResumenCompra", "Fecha - " + servicioIda.getDateSalida());
			Log.i("ResumenCompra", "Asientos- " + asientosIda.length + " - " + Asiento.arrayToString(asientosIda));
			Log.i("ResumenCompra", "Descuento- " + viajerosInfo.length + " - " + Arrays.toString(viajerosInfo));


			/** 
			 * usamos el handler para realizar consulta con checkref
			 */
			String[] peticion = { server.setRef(idOrigen, idDestino, vuelta, vueltaAbierta,
					tipoVuelta, servicioIda, servicioVuelta, asientosIda,
					asientosVuelta, asientosIda2, asientosVuelta2,
					viajerosInfo, usr, isModificarCompra, false),"GETFLAG confirmacion" };
			
			
			
			// The first string carries the setRef parameters built from the inherited trip, seat
			// and traveller fields. Its SETREFREPLY reply is handled by handlerCheckRef.
			makeConsulta(peticion,handlerCheckRef );
	

		} catch (Exception e) {
			Log.e("ResumenCompra", "Algo fue mal creando consulta..."+e.getMessage());
			NicePrinting.printStackTraceToLog("ResumenCompra", e);
		}
	}

	/**
	 * Second step of the chain: it turns the reference from setRef into a checkRefByRef request. A
	 * null reply does nothing and an error reply shows a message, and in both cases the accept
	 * button stays disabled.
	 */
	MyHandler<ServerSetRefReply> handlerCheckRef = new MyHandler<ServerSetRefReply>
	(ServerSetRefReply.class,"SETREFREPLY") {

		@Override
		public void doAction(ServerSetRefReply reply)
				throws IllegalStateException, JSONException, NullPointerException {
			Log.i("ResumenCompra", "Handler 2 No hubo error");

			
			
			String[] peticion = {server.checkRefByRef(reply.REF), "GETFLAG pasarela" } ;
			
			// Kept disabled while the second request is pending.
			setEnabledId(R.id.resumenButtonAcepto, false);
			makeConsulta(peticion, handlerRefTpv);
		}

		@Override
		public void onNullReply() {
		
		}

		@Override
		public void onError(ServerSetRefReply reply) {
			parentTab.showMessage(ErrorCodes.getErrorStringForCode(reply.ERROR));
		
		}
	};
	
	/**
	 * Last step of the chain: it stores the gateway URL. On a null or error reply urltpv stays
	 * unset and the button stays disabled.
	 */
	MyHandler<ServerCheckRefByRefReply> handlerRefTpv = new MyHandler<ServerCheckRefByRefReply>
	(ServerCheckRefByRefReply.class,"CHECKREFREPLY") {

		@Override
		public void doAction(ServerCheckRefByRefReply reply)
				throws IllegalStateException, JSONException, NullPointerException {
			Log.i("ResumenCompra", "Handler 3 No hubo error");

			urltpv = reply.URLTPV;
			
			// Only place that enables the accept button.
			setEnabledId(R.id.resumenButtonAcepto, true);
		}

		@Override
		public void onNullReply() {
		
		}

		@Override
		public void onError(ServerCheckRefByRefReply reply) {
			parentTab.showMessage(ErrorCodes.getErrorStringForCode(reply.ERROR));
		
		}
	};





	/*
	 * *************************************************************************
	 * ****** Funciones *********************************************************
	 ***************************************************************************
	 */

	
	class LeerCondiciones extends InsideParentFragment.Functor {
		
		@Override
		public void execute() {
			Log.i("ResumenCompra", "Leer condiciones");

			
			Intent i = new Intent(getActivity(), BasicWebviewActivity.class);
			Bundle b = new Bundle();
			b.putString(BasicWebviewActivity.Messages.WebviewUrl.toString(), TabsActivity.getCONFIGURACION().getCondicionesAnulacion());
			 
			i.putExtras(b);
			startActivity(i);
			
		}


		
	}

	class AceptarCompra extends InsideParentFragment.Functor {
		
		@Override
		public void execute() {
			Log.i("ResumenCompra", "Aceptar Compra");
			
			
			Intent i = new Intent(getActivity(), PasarelaPagoActivity.class);
			// A logged-in user's email takes precedence. Otherwise the mail entered in the contact
			// data is used.
			if (LogedUser.isLogedIn())
				i.putExtra(msgEmail, LogedUser.getUser().EMA);
			else
				
				i.putExtra(msgEmail, previousInfo.getString(DatosContacto.msgMail));
			i.putExtra(msgUrlTpv,urltpv);
			
			// The result is delivered to onActivityResult with request code 107.
			startActivityForResult(i,107);
		}


		
	}


}
