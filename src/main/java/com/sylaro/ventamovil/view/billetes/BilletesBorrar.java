/*
 * Lets the user cancel tickets bought under one purchase reference. Loading the arguments sends a
 * reference query whose reply fills a multi-select list with the tickets that can still be
 * cancelled, while a separate init config request supplies the cancellation fee shown in the info
 * label. Pressing the delete button sends the selected tickets, with any fee, in a cancellation
 * request. On success those tickets are dropped from the stored tickets, the parent tab's last
 * update time is cleared and the tab goes back once the refund note is dismissed. The config field
 * is shared by the argument bundle, the config reply, the label and the cancellation request.
 */
package com.sylaro.ventamovil.view.billetes;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sylaro.activities.BasicWebviewActivity;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.model.Billete;
import com.sylaro.ventamovil.model.BilletesGuardados;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.server.ErrorCodes;
import com.sylaro.ventamovil.server.MyHandler;
import com.sylaro.ventamovil.server.serverObjects.ConfigReply;
import com.sylaro.ventamovil.server.serverObjects.ServerAnulaBilleteReply;
import com.sylaro.ventamovil.server.serverObjects.ServerBuyRefReply;
import com.sylaro.ventamovil.server.serverObjects.ServerInitConfigReply;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;
import com.sylaro.ventamovil.view.elements.ListLinearLayoutBilletes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ListIterator;
import java.util.StringTokenizer;

import org.json.JSONException;

public class BilletesBorrar extends InsideParentFragment {
	
	public final static String msgBilleteIndividual = "msgBilleteIndividual";
	
	private ListLinearLayoutBilletes billetesLayout;
	private ArrayList<ListLinearLayoutBilletes.Listable> listaBilletes;

	/**
	 * Can come from the argument bundle, and is replaced by the init config reply when that reply
	 * has both parts; while null, no fee is shown or sent.
	 */
	private ConfigReply config;
	/**
	 * Stays null until delete is pressed, then holds the selection captured at that moment.
	 */
	private Billete[] aEliminar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The init config request runs alongside the reference query, which onCreateView sends;
		// both reply handlers call updateInfoLabel, so the fee notice appears once config is known.
		getInitConfig(handlerConfigReply);
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup root, final Bundle savedInstanceState) {
		createdView = super.onCreateView(inflater, root, savedInstanceState, R.layout.billetes_borrar);
		
		billetesLayout = (ListLinearLayoutBilletes) createdView.findViewById(R.id.billetesBorrarBillete);
		billetesLayout.setBilletesComprados(true);
		billetesLayout.setPreselectIfOne(true);
		billetesLayout.enableMultiselection(true);

		idFunciones.put(R.id.buttonBorrarBilletes, new OnEliminar());

		// loadArguments sends the reference query, so the list fills only after its reply arrives;
		// with no arguments nothing is requested and the list stays empty.
		loadArguments(getArguments());
		return createdView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		billetesLayout.setOnItemClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Re-checked on each item click, so the delete button is enabled only while at
				// least one ticket is selected.
				getActivity().findViewById(R.id.buttonBorrarBilletes).setEnabled(billetesLayout.isAnySelected());
			}
		});
		Button cond = (Button) getActivity().findViewById(R.id.billetesBorrarButtonCondiciones);
		cond.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i("BilletesBorrar",getActivity().getString(R.string.leer_condiciones));
				Intent i = new Intent(getActivity(),BasicWebviewActivity.class);
				Bundle extras = new Bundle();
				// The URL comes from the app-wide config held by TabsActivity, not from this
				// fragment's config field.
				extras.putString(BasicWebviewActivity.Messages.WebviewUrl.toString(), TabsActivity.getCONFIGURACION().getCondicionesAnulacion());
				
				i.putExtras(extras);
				startActivity(i);			
			}
		});
	}

	/*Oyente que carga los billetes de la referencia y descarta los que no se pueden anular*/
	MyHandler<ServerBuyRefReply> handlerGetRef = new MyHandler<ServerBuyRefReply>(ServerBuyRefReply.class, "BUYREFREPLY") {
		public void doAction(ServerBuyRefReply serverReply) throws IllegalStateException, JSONException,
		NullPointerException{	
			Log.i("BilleteBorrar", "handlerGetRef BUYREFREPLY No hubo error");

			// The reply-level flag decides for the whole reference: "1" lists its tickets, "0"
			// means cancellation is not allowed, and any other value is reported as probably
			// already cancelled; each refusal leaves the screen.
			if(serverReply.ALLOWANUL.equals("1")){
				// Copied into an ArrayList because the iterator below removes entries, which the
				// fixed-size list from Arrays.asList does not support.
				listaBilletes = new ArrayList<ListLinearLayoutBilletes.Listable>(Arrays.asList(serverReply.BILLETES));

				ListIterator<ListLinearLayoutBilletes.Listable> iter = listaBilletes.listIterator();
				ArrayList<Billete> toRemove = new ArrayList<Billete>();

				while(iter.hasNext()){
					Billete current = (Billete) iter.next();
					// Tickets whose own ALLOWANUL is "2", "-2" or "0" are removed and any other
					// value keeps them; for example flags "1", "0", "2" leave only the first
					// ticket.
					if(!current.ALLOWANUL.equals("2") && !current.ALLOWANUL.equals("-2") && !current.ALLOWANUL.equals("0")){
						if(current.isBilleteAbierto()) Log.i("BilleteBorrar", "Un billete abierto no se podía anular, pero ya sí. TVUELTA"+current.TVUELTA);
						continue;
					}
					Log.i("BilleteBorrar", "El valor de ALLOWANUL debe ser 1 para anular. ALLOWANUL: "+current.ALLOWANUL);
					toRemove.add(current);
					iter.remove();
				}
				// Tickets that can no longer be cancelled are also dropped from the stored
				// tickets.
				if(toRemove.size()>0)BilletesGuardados.deleteBilleteFromMemory(toRemove.toArray(new Billete[0]), getActivity());
				// If the filter removed every ticket, the user is told and sent back instead of
				// seeing an empty list.
				if(listaBilletes.size() == 0){
					parentTab.showMessage("No está permitida la anulación de estos billetes. Consulte las condiciones de anulación.");
					parentTab.goBack();
				}else{
					billetesLayout.setShowOutInfo(true);

					billetesLayout.addDataList(listaBilletes);
					billetesLayout.refreshDrawableState();
					updateInfoLabel();


				}
			}else if(serverReply.ALLOWANUL.equals("0")){
				parentTab.showMessage("No está permitida la anulación de este billete. Consulte las condiciones de anulación.");
				parentTab.goBack();
			}else{ 
				parentTab.showMessage("No está permitida la anulación de este billete. Posiblemente ya lo anuló anteriormente.");
				parentTab.goBack();
			}


		}

		public void onError(ServerBuyRefReply errorReply){
			// Errors from the reference query leave the screen, since there is nothing to cancel
			// without the list.
			parentTab.showMessage(ErrorCodes.getErrorStringForCode(errorReply.ERROR));
			parentTab.goBack();
		}

		public void onNullReply(){
			parentTab.showMessage("Hubo un problema comunicando con el servidor, vuelva a intentarlo.");
			parentTab.goBack();
		}
	}; 


	/*Oyente para la respuesta de anulación de los billetes seleccionados*/
	MyHandler<ServerAnulaBilleteReply> handlerAnulacion = new MyHandler<ServerAnulaBilleteReply>(ServerAnulaBilleteReply.class, "ANULABILLREPLY") {
		public void doAction(ServerAnulaBilleteReply serverReply) throws IllegalStateException, JSONException,
		NullPointerException{	
			Log.i("BilleteBorrar", "handlerAnulacion ANULABILLREPLY No hubo error");

			// Clearing the last update time makes BilletesComprados ask the server for tickets on
			// its next creation instead of reusing the stored ones.
			parentTab.setLastUpdate(null);
			// The tickets sent for cancellation are the ones dropped from memory, even if the
			// selection changed while the request was pending.
			BilletesGuardados.deleteBilleteFromMemory(aEliminar, getActivity());

			// The user returns to the previous screen only after dismissing the refund note.
			parentTab.showMessage(serverReply.getNotaReembolso(), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					parentTab.goBack();					
				}
			});
		}

		// Unlike the reference handler, failures here keep the screen open so the user can retry
		// with the same selection.
		public void onError(ServerAnulaBilleteReply errorReply){
			parentTab.showMessage(ErrorCodes.getErrorStringForCode(errorReply.ERROR));
		}

		public void onNullReply(){
			parentTab.showMessage("Hubo un problema comunicando con el servidor, vuelva a intentarlo.");
		}
	};



	class OnEliminar extends Functor{

		@Override
		public void execute() {
			aEliminar = billetesLayout.getMultiSelectedItem();
			Log.i("BilletesBorrar", "Seleccionados: "+Arrays.toString(aEliminar));

			// The fee is sent as an empty string when config is missing or reports no fee.
			String gastos = "";
			if(config != null && config.hasGastosAnul()){
				gastos = config.GASTOSANUL;
			}
			String[] query = new String[]{server.getAnulaBilletes(aEliminar, LogedUser.getUser(), gastos)};
			makeConsulta(query, handlerAnulacion);			
		}

	}

	/**
	 * Splits on ';' with StringTokenizer, which skips empty tokens: "a;;b;" gives {"a", "b"} and
	 * an empty string gives an empty array.
	 */
	protected String[] tokeniza(String s) {
		StringTokenizer st = new StringTokenizer(s,";");
		String[] ret = new String[st.countTokens()];
		int i=0;
		while (st.hasMoreElements()) {
			ret[i] = st.nextToken();
			i++;
		}	
		return ret;
	}

	@Override
	public void loadArguments(Bundle arguments) {
		Log.i("VentaMovil", "load arguments");
		if(arguments != null){
			String msgBilleteRef = arguments.getString(BilleteIndividual.msgBilleteRef); 
			String msgBilleteBil = arguments.getString(BilleteIndividual.msgBilleteBil);

			// The config passed in may be null; it is then set only when the init config reply
			// arrives.
			config = (ConfigReply) arguments.getSerializable("msgConfigReply");

			// Both values are read with getString and are null when their keys are absent from the
			// bundle.
			String[] query = new String[]{server.getAnulaRef(msgBilleteRef, msgBilleteBil)};
			makeConsulta(query, handlerGetRef);
		}
	}

	/**
	 * Builds the label from the fixed instructions plus, when config reports a fee, a sentence
	 * with config.getGastosAnulacion(). Any exception, such as getActivity() returning null after
	 * the fragment is detached, is caught and only logged.
	 */
	private void updateInfoLabel() {
		
		try{
			String gastos = "";
			if(config != null && config.hasGastosAnul()){
				gastos = " \nLa anulación supone un gasto de gestión de " + config.getGastosAnulacion() +
						" que se descontará al reembolso que le corresponda.";
			}
			TextView texto = (TextView) getActivity().findViewById(R.id.billetesBorrarTextView);
			texto.setText("Mostrando los billetes disponibles comprados en esta operación, seleccione los billetes que desea anular."+gastos);

		}catch(Exception e){
			Log.e("BilletesBorrar", "Error actualizando información de gastos de anulación.");
		}
	}
	
	@Override
	protected void restoreState() {}
	
	/**
	 * isOK always returns false and getDataBundle returns an empty bundle, so this screen hands no
	 * data forward.
	 */
	@Override
	public boolean isOK() {		
		return false;
	}

	@Override
	public Bundle getDataBundle() {
		
		return new Bundle();
	}

	/**
	 * Handles the init config request sent from onCreate. With both the discounts and config parts
	 * present it stores the raw reply text and the discounts in TabsActivity, replaces config and
	 * refreshes the label; a missing part shows a server-problem message when parentTab is set.
	 * Errors and empty replies are ignored, so the label keeps whatever config the arguments gave.
	 */
	MyHandler<ServerInitConfigReply> handlerConfigReply = new MyHandler<ServerInitConfigReply>(ServerInitConfigReply.class, "") {
		public void doAction(ServerInitConfigReply reply) throws IllegalStateException, JSONException,
		NullPointerException{
			
			if(reply != null){
				if(reply.GETDESCUENTOSREPLY == null || reply.GETCONFIGREPLY == null){
					if(parentTab != null){
						parentTab.showMessage("El servidor está experimentando problemas. Si la incidencia persiste, por favor contacte con el servicio técnico.");
					}
				}else{
					TabsActivity.setServerInitConfig(getReceivedText());
					config = reply.GETCONFIGREPLY;
					TabsActivity.setDescuentos(reply.GETDESCUENTOSREPLY);
					updateInfoLabel();
				}
			}else{
				Log.i("VentaMovil", "es nulo!! :(");
			}
		}

		public void onError(ServerInitConfigReply errorReply){
		}

		public void onNullReply(){
		}

	};
}
