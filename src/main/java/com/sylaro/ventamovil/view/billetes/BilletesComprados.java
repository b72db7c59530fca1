/*
 * Shows the user's purchased tickets in three sections: pending, past and open. On activity
 * creation it reuses the stored tickets when the user is not logged in or the parent tab's last
 * update is under ten minutes old; otherwise it sends a GETBILLETES request whose reply is
 * filtered, stored and shown. showBilletes renders whatever billetesGuardados holds and hides
 * empty sections. Tapping a pending or open ticket records its index and list and moves to the
 * next step, and getDataBundle then hands over the selected ticket from that same list.
 */
package com.sylaro.ventamovil.view.billetes;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sylaro.ventamovil.ParentTabFragment;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.model.Billete;
import com.sylaro.ventamovil.model.BilletesGuardados;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.server.ErrorCodes;
import com.sylaro.ventamovil.server.MyHandler;
import com.sylaro.ventamovil.server.serverObjects.ServerAnulaBilleteReply;
import com.sylaro.ventamovil.server.serverObjects.ServerGetBilletesReply;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;
import com.sylaro.ventamovil.view.elements.ListLinearLayoutBilletes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.StringTokenizer;

import org.json.JSONException;

public class BilletesComprados extends InsideParentFragment{
	
	public final static String msgBilleteIndividual = "msgBilleteIndividual";
	
	private ListLinearLayoutBilletes billetesPendientes;
	private ListLinearLayoutBilletes billetesPasados;
	private ListLinearLayoutBilletes billetesAbiertos;
	private LinearLayout layoutPasadosBillete;
	private LinearLayout layoutAbiertosBillete;

	private ArrayList<ListLinearLayoutBilletes.Listable> listaBilletesPendientes;
	private ArrayList<ListLinearLayoutBilletes.Listable> listaBilletesPasados;
	private ArrayList<ListLinearLayoutBilletes.Listable> listaBilletesAbiertos;
	
	/**
	 * Null means there are no tickets to show; it is set from stored tickets or a server reply,
	 * and cleared on a server error.
	 */
	private BilletesGuardados billetesGuardados = null;


	/**
	 * Index of the last tapped ticket within its list, -1 until a tap; the flag below tells which
	 * list it belongs to, and both getDataBundle and loadArguments read it.
	 */
	private int preseleccionado = -1;
	private boolean preseleccionadoEsAbierto = false;


	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup root, final Bundle savedInstanceState) {
		createdView = super.onCreateView(inflater, root, savedInstanceState, R.layout.billetes_comprados);

		// Runs before the list views are looked up, which is possible because loadArguments
		// touches only billetesGuardados and the selection fields.
		loadArguments(getArguments());

		billetesPendientes = (ListLinearLayoutBilletes) createdView.findViewById(R.id.billetesPendientesBillete);
		billetesPasados = (ListLinearLayoutBilletes) createdView.findViewById(R.id.billetesPasadosBillete);
		billetesAbiertos = (ListLinearLayoutBilletes) createdView.findViewById(R.id.billetesAbiertosBillete);
		

		billetesPendientes.setBilletesComprados(true);
		billetesPasados.setBilletesComprados(true);
		billetesAbiertos.setBilletesComprados(true);
		
		layoutPasadosBillete = (LinearLayout) createdView.findViewById(R.id.layoutPasadosBillete);
		layoutAbiertosBillete = (LinearLayout) createdView.findViewById(R.id.layoutAbiertosBillete);
		
		// Past tickets are shown but cannot be tapped, so only pending and open tickets lead to
		// the next step.
		billetesPasados.setClickableItems(false);
		billetesPasados.setPreselectIfOne(false);
		billetesPendientes.setPreselectIfOne(false);

		billetesPendientes.setOnItemClickListener(new View.OnClickListener(){			
			@Override
			public void onClick(View v) {
				// Index and list flag are saved before siguiente is called, so the data for the
				// next step reflects this tap.
				preseleccionado = billetesPendientes.getSelectedItemIndex();
				preseleccionadoEsAbierto = false;
				parentTab.siguiente(BilletesComprados.this);
			}
		});

		billetesAbiertos.setPreselectIfOne(false);
		billetesAbiertos.setShowIconAsiento(false);
		billetesAbiertos.setOnItemClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				preseleccionado = billetesAbiertos.getSelectedItemIndex();
				preseleccionadoEsAbierto = true;
				parentTab.siguiente(BilletesComprados.this);

			}
		});
		
		billetesAbiertos.setShowIconAsiento(false);
		
		idFunciones.put(R.id.buttonCompradosAddBillete, new OnAddBillete());

		return createdView;
	}
		
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if(LogedUser.isLogedIn()){
			Calendar anterior = Calendar.getInstance();
			// compareTo below is less than 1 when ten minutes ago is not after the last update;
			// with now at 12:00, a last update at 11:55 reuses stored tickets and one at 11:45
			// sends a request.
			anterior.add(Calendar.MINUTE, -10);

			/*Si la última actualización tiene menos de 10 minutos se usan los billetes guardados*/
			if(parentTab!=null && parentTab.getLastUpdate()!=null && anterior!=null && (anterior.compareTo(parentTab.getLastUpdate())<1)){
				Log.i("BilletesComprados", "No se hace nueva petición de billetes. Tomando de guardados.");
				billetesGuardados = BilletesGuardados.retrieveBilletesFromMemory(getActivity());
				showBilletes();
			}else{
				// A last update cleared after a cancellation in BilletesBorrar also lands here,
				// forcing a fresh request whose reply goes to handler.
				makeConsulta(new String[]{"GETBILLETES USER='"+LogedUser.getUser().getUserID()+"'"}, handler);
				// The toast is skipped if the fragment has already lost its activity.
				if(getActivity()!=null)Toast.makeText(getActivity(), getResources().getString(R.string.consultando_billetes), Toast.LENGTH_LONG).show();
			}
			Log.i("BilletesComprados", "Preseleccionado: " + preseleccionado);

		}else{
			billetesGuardados = BilletesGuardados.retrieveBilletesFromMemory(getActivity());
			showBilletes();
		}
	}

	
	MyHandler<ServerGetBilletesReply> handler = new MyHandler<ServerGetBilletesReply>(ServerGetBilletesReply.class, "") {
		public void doAction(ServerGetBilletesReply serverReply) throws IllegalStateException, JSONException,
		NullPointerException{	
			Log.i("BilletesGuardados", "Handler No hubo error");
			
			ArrayList<Billete> permitidos = new ArrayList<Billete>();
			
			/*Se descartan los billetes con ALLOWANUL igual a 2 o -2*/
			if (serverReply!=null && serverReply.GETBILLETESREPLY!=null && serverReply.GETBILLETESREPLY.length>0){
				for(Billete b: serverReply.GETBILLETESREPLY){
					// Unlike the cancel screen, tickets with ALLOWANUL "0" stay in this list.
					if(!b.ALLOWANUL.equals("-2") && !b.ALLOWANUL.equals("2")){
						permitidos.add(b);
					}
				}
			
				// Only a non-empty result is written to memory; if every ticket was filtered out,
				// the stored copy is left as it was but nothing is shown.
				if(permitidos.size()>0){
					billetesGuardados = new BilletesGuardados(permitidos.toArray(new Billete[0]),getActivity());
					billetesGuardados.storeBilletesToMemory(getActivity());
				}else billetesGuardados = null;
			}
			
			showBilletes();
			// Set even when the reply was empty, so a visit within the next ten minutes reads the
			// stored tickets.
			parentTab.setLastUpdate(Calendar.getInstance());
		}

		public void onError(ServerGetBilletesReply errorReply){
			Log.i("BilletesGuardados", "Handler error");
			parentTab.showMessage(ErrorCodes.getErrorStringForCode(errorReply.ERROR));
			// On a server error nothing is shown, even if stored tickets exist.
			billetesGuardados = null;
			showBilletes();
		}

		public void onNullReply(){
			Log.i("BilletesGuardados", "Handler null reply");
			// With no reply at all, the stored tickets are shown instead.
			billetesGuardados = BilletesGuardados.retrieveBilletesFromMemory(getActivity());
			showBilletes();
		}
	};


	/**
	 * Each section is filled and shown only when billetesGuardados reports tickets of that kind,
	 * and the pending section also toggles the no-tickets text. With billetesGuardados null every
	 * section is hidden and the text shown, each view being checked for null first.
	 */
	private void showBilletes() {
		if(billetesGuardados!=null){

			if(billetesGuardados.billetes!=null){
				Log.i("Billetes", "Total billetes: "+billetesGuardados.billetes.length);
			}
			if(billetesGuardados.hayPasados()){
				Log.i("Billetes", "Hay pasados: "+billetesGuardados.billetesPasados.length);

				listaBilletesPasados = new ArrayList<ListLinearLayoutBilletes.Listable>(Arrays.asList(billetesGuardados.billetesPasados));
				billetesPasados.addDataList(listaBilletesPasados);
				billetesPasados.refreshDrawableState();
				layoutPasadosBillete.setVisibility(View.VISIBLE);
			}else{
				layoutPasadosBillete.setVisibility(View.GONE);
			}
			if(billetesGuardados.hayAbiertos()){
				Log.i("Billetes", "Hay abiertos: "+billetesGuardados.billetesAbiertos.length);

				listaBilletesAbiertos = new ArrayList<ListLinearLayoutBilletes.Listable>(Arrays.asList(billetesGuardados.billetesAbiertos));
				billetesAbiertos.addDataList(listaBilletesAbiertos);
				billetesAbiertos.refreshDrawableState();
				layoutAbiertosBillete.setVisibility(View.VISIBLE);
			}else{
				layoutAbiertosBillete.setVisibility(View.GONE);
			}
			if(billetesGuardados.hayPendientes()){
				Log.i("Billetes", "Hay pendientes: " + billetesGuardados.billetesPendientes.length);

				listaBilletesPendientes = new ArrayList<ListLinearLayoutBilletes.Listable>(Arrays.asList(billetesGuardados.billetesPendientes));
				billetesPendientes.addDataList(listaBilletesPendientes);
				billetesPendientes.refreshDrawableState();
				billetesPendientes.setVisibility(View.VISIBLE);
				getActivity().findViewById(R.id.billetesNoCompradosTexto).setVisibility(View.GONE);
			}else{
				getActivity().findViewById(R.id.billetesNoCompradosTexto).setVisibility(View.VISIBLE);
				billetesPendientes.setVisibility(View.GONE);
			}
		}else{
			if(getActivity() != null && getActivity().findViewById(R.id.billetesNoCompradosTexto) != null){
				getActivity().findViewById(R.id.billetesNoCompradosTexto).setVisibility(View.VISIBLE);
			}
			if(billetesPendientes != null){
				billetesPendientes.setVisibility(View.GONE);
			}
			if(layoutPasadosBillete != null){
				layoutPasadosBillete.setVisibility(View.GONE);
			}
			if(layoutAbiertosBillete != null){
				layoutAbiertosBillete.setVisibility(View.GONE);
			}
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

			// This argument is present when a single ticket was cancelled; the entry at
			// preseleccionado is then removed from the loaded tickets. delete indexes the pending
			// list, so nothing is removed before tickets are loaded or for an open ticket.
			ServerAnulaBilleteReply msgBilleteIndividualEliminado = (ServerAnulaBilleteReply) arguments.get(BilleteIndividual.msgBilleteIndividualEliminado);
			if(msgBilleteIndividualEliminado!=null && billetesGuardados!=null && !preseleccionadoEsAbierto){
				billetesGuardados.delete(preseleccionado);
			}
		}
	}

	@Override
	protected void restoreState() {}
	
	class OnAddBillete extends Functor{
		OnAddBillete() {super();}
		public void execute() {
			// siguiente gets the REGISTRA action type here, while item taps call it without one.
			parentTab.siguiente(BilletesComprados.this,ParentTabFragment.MultipleActionType.REGISTRA);
		}
	}
	
	/**
	 * Only shows the modify text view; OnEliminar below hides the same view.
	 */
	class OnModificar extends Functor{
		OnModificar() {super();}
		public void execute() {
			getActivity().findViewById(R.id.billetesCompradosTextViewModificar).setVisibility(View.VISIBLE);
		}
	}


	class OnEliminar extends Functor{
		OnEliminar() {super();}
		public void execute() {
			getActivity().findViewById(R.id.billetesCompradosTextViewModificar).setVisibility(View.GONE);
		}
	}

	@Override
	public Bundle getDataBundle() {
		Bundle b = new Bundle();
		// Reads the flag set on tap to take the selection from the open or the pending list; the
		// bundle stays empty if that list view was never created.
		if(preseleccionadoEsAbierto){
			if(billetesAbiertos != null){
				b.putSerializable(msgBilleteIndividual, billetesAbiertos.getSelectedItem());
			}
		}else if( billetesPendientes != null ){
			b.putSerializable(msgBilleteIndividual, billetesPendientes.getSelectedItem());
		}
		return b;
	}
	
	@Override
	public boolean isOK(){
		return false;
	}
	

}
