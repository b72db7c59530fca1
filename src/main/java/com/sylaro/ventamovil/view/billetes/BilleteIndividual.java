/*
 * Shows one purchased ticket in a fragment, fills its detail rows, draws its QR code and drives
 * the cancel and modify buttons. onCreateView asks the server for the initial configuration, reads
 * the ticket from the argument bundle and, for a user who is not logged in, asks the server to
 * verify that ticket; the verified copy then replaces the local one and the views are refilled.
 * fillViews runs from restoreState or after that verification, and it caches whether the ticket is
 * open, which the modify reply handler later reads. Cancel marks the fragment as done and hands
 * the delete action to the parent tab. Modify either confirms closing an open ticket's return
 * date, or first asks the server for permission and the modification amount.
 */
package com.sylaro.ventamovil.view.billetes;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sylaro.ventamovil.GenericFunctions;
import com.sylaro.ventamovil.ParentTabFragment;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.SplashActivity;
import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.model.Billete;
import com.sylaro.ventamovil.model.BilletesGuardados;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.server.ErrorCodes;
import com.sylaro.ventamovil.server.MyHandler;
import com.sylaro.ventamovil.server.serverObjects.ModifRefReply;
import com.sylaro.ventamovil.server.serverObjects.ServerAnulaBilleteReply;
import com.sylaro.ventamovil.server.serverObjects.ServerBuyRefReply;
import com.sylaro.ventamovil.server.serverObjects.ServerGetBilletesReply;
import com.sylaro.ventamovil.server.serverObjects.ServerInitConfigReply;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;
import com.sylaro.ventamovil.view.tabs.TabBillete;

import org.json.JSONException;

public class BilleteIndividual extends InsideParentFragment {
	public static final String msgBilleteIndividualEliminado = "msgBilleteIndividualEliminado"; 
	public static final String msgBilleteRef = "msgBilleteRef";
	public static final String msgBilleteBil = "msgBilleteBil";
	
	/**
	 * Set from the argument bundle in loadArguments and replaced by the server's copy after
	 * verification; getDataBundle, verificaBilleteDeslogueado and OnModificar read it without a
	 * null check.
	 */
	private Billete billete;
	/**
	 * Becomes true only in eliminaBillete and is what isOK reports.
	 */
	private boolean eliminado = false;

	/**
	 * Stays empty until handlerInitParams receives a valid configuration, so any ticket number
	 * drawn before then is built with the empty offset.
	 */
	public String offsetEmpresa = "";
	
	/**
	 * Cached by fillViews and read by handlerGetRefModif to gate the buttons; it keeps its false
	 * default until fillViews has run.
	 */
	private boolean isBilleteAbierto = false;
	
	/**
	 * Binds the modify and cancel button ids to the functors they run, through idFunciones.
	 */
	public BilleteIndividual(){
		idFunciones.put(R.id.buttonModificarBillete, new OnModificar());
		idFunciones.put(R.id.buttonAnularBillete, new OnEliminar());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		createdView = super.onCreateView(inflater, container, savedInstanceState, R.layout.billete_individual);
		
		// The configuration request goes out before the ticket is loaded; its handler only redraws
		// the ticket number, which updateNumBilleteValue skips while billete is null.
		getInitConfig(handlerInitParams);
		
		loadArguments(getArguments());

		// loadArguments must run before this check, because verificaBilleteDeslogueado reads
		// billete.NUMREF and billete.BIL.
		if(!LogedUser.isLogedIn())
			verificaBilleteDeslogueado();

		return createdView;
	}
	
	
	@Override
	public boolean isOK() {
		return eliminado;
	}
	
	@Override
	public Bundle getDataBundle() {
		// Identifies the ticket to the parent by its reference and BIL; it throws
		// NullPointerException if no ticket was loaded.
		Bundle bundle = new Bundle();
		bundle.putString(msgBilleteRef, billete.NUMREF);
		bundle.putString(msgBilleteBil, billete.BIL);
		return bundle;
	}
	
	@Override
	public void loadArguments(Bundle previousInfo) {
		// A null bundle leaves everything as it was; a failed read or cast is logged and billete
		// keeps its earlier value.
		if (previousInfo != null){
			this.previousInfo = previousInfo;
			try{
				billete = (Billete) previousInfo.getSerializable(BilletesComprados.msgBilleteIndividual);
			} catch(Exception e) {
				Log.e("billeteIndividual", "Error loadArguments " + e.getMessage());
			}
		}
	}
	
	@SuppressWarnings("static-access")
	private void fillViews() {
		// With no ticket this only logs an error and leaves every view untouched.
		if(billete != null){
 			Log.i("billteIndividual",billete.ORIGENDESC);
 			Log.i("billteIndividual",billete.DESTINODESC);
 			
			setValueToId(billete.NOM, R.id.billeteIndividualTextViewNombre);
			setValueToId(billete.AP1 + " " + billete.AP2, R.id.billeteIndividualTextViewApellidos);
			setValueToId(billete.ORIGENDESC, R.id.billeteIndividualTextViewOrigen);
			setValueToId(billete.DESTINODESC, R.id.billeteIndividualTextViewDestino);
			
			isBilleteAbierto = billete.isBilleteAbierto();
			Log.i("VentaMovil", "BilleteIndividual: billete.ALLOWANUL: " + billete.ALLOWANUL +
								" - isBilleteAbierto: " + isBilleteAbierto + " - " +
								TabsActivity.getCONFIGURACION().getAllowAnularBilletesAbiertos());
			// Cancel needs ALLOWANUL "1" and, for an open ticket, the configuration flag that
			// allows cancelling open tickets; modify is enabled for ALLOWMODIF "1" or for any open
			// ticket, where the button closes the return date instead.
			getActivity().findViewById(R.id.buttonAnularBillete).setEnabled(billete.ALLOWANUL.equals("1") &&
					(!isBilleteAbierto || TabsActivity.getCONFIGURACION().getAllowAnularBilletesAbiertos()
					));
			getActivity().findViewById(R.id.buttonModificarBillete).setEnabled(billete.ALLOWMODIF.equals("1") ||
					isBilleteAbierto);
			
			if(!isBilleteAbierto){//Billete con fecha de salida fijada
				((Button) getActivity().findViewById(R.id.buttonModificarBillete)).setText("Modificar");
				// SALIDA is matched as yyyyMMdd, a space, then the time, so yyyyMMdd HH:mm gives
				// dd/MM/yyyy for fecha and HH:mm for hora; a value that does not match is copied
				// whole into both fields.
				String fecha = billete.SALIDA.replaceAll("(\\d\\d\\d\\d)(\\d\\d)(\\d\\d) (.+)", "$3/$2/$1");
				String hora = billete.SALIDA.replaceAll("(\\d\\d\\d\\d)(\\d\\d)(\\d\\d) (.+)", "$4");

				setValueToId(fecha, R.id.billeteIndividualTextViewFecha);
				setValueToId(hora, R.id.billeteIndividualTextViewHora);
				// A null or empty seat is shown as unnumbered.
				setValueToId(billete.PLZ != null && !billete.PLZ.isEmpty()?billete.PLZ:"Sin numerar", R.id.billeteIndividualTextViewAsiento);
				setValueToId(billete.COCHE, R.id.billeteIndividualTextViewCoche);
				// The modification count is appended to the type only when NUMMODIF is present.
				setValueToId(
						billete.NUMMODIF!=null && !billete.NUMMODIF.isEmpty()? billete.TIPO.concat(billete.NUMMODIF): billete.TIPO,
						R.id.billeteIndividualTextViewTipo);
			} else {//Billete abierto
				((Button) getActivity().findViewById(R.id.buttonModificarBillete)).setText("Cerrar Vuelta");
				// Open tickets show the closing deadline from PLAZO as dd/MM/yyyy, with anything
				// after the first eight digits dropped, and hide the rows that apply only to a
				// fixed departure.
				String fechaPlazo = billete.PLAZO.replaceAll("(\\d\\d\\d\\d)(\\d\\d)(\\d\\d)(.*)", "$3/$2/$1");
				setValueToId("Plazo cierre", R.id.billeteIndividualTextViewFechaTitle);
				setValueToId(fechaPlazo, R.id.billeteIndividualTextViewFecha);
				setVisibilityToId(View.GONE, R.id.tableRowHora);
				setVisibilityToId(View.GONE, R.id.tableRowCoche);
				setVisibilityToId(View.GONE, R.id.tableRowTipo);
				setVisibilityToId(View.GONE, R.id.tableRowPlaza);
			}
			// The fare is filled from getSubSubtituloB first; the bike branch below may overwrite
			// it with the total minus the bike price.
			setValueToId(
					billete.getSubSubtituloB(),
					R.id.billeteIndividualTextViewImporte);
			setValueToId(billete.NIF, R.id.billeteIndividualTextViewDni);
			updateNumBilleteValue();
			setValueToId(billete.NUMREF, R.id.billeteIndividualTextViewReferencia);
			// A DTOVIAJEROS of "0" means no discount and hides the document rows; any other value
			// shows the discount name, the document and its date, reformatted like the departure
			// date.
			if(billete.DTOVIAJEROS.equals("0")){
				setValueToId("Sin descuento", R.id.billeteIndividualTextViewDescuento);
				getActivity().findViewById(R.id.tableRowDocumento).setVisibility(View.GONE);
				getActivity().findViewById(R.id.tableRowFechaDoc).setVisibility(View.GONE);
			} else {
				setValueToId(billete.getDescuentoName(), R.id.billeteIndividualTextViewDescuento);
				setValueToId(billete.DTODOC, R.id.billeteIndividualTextViewDocumento);
				setValueToId(billete.DTOFECHA.replaceAll("(\\d\\d\\d\\d)(\\d\\d)(\\d\\d).*", "$3/$2/$1"), R.id.billeteIndividualTextViewDescuentoFecha);
				getActivity().findViewById(R.id.tableRowDocumento).setVisibility(View.VISIBLE);
				getActivity().findViewById(R.id.tableRowFechaDoc).setVisibility(View.VISIBLE);
			}
			
			setValueToId(billete.OBSERVACIONES, R.id.billeteIndividualTextViewObs);
			
			// When BICIS is null none of the bike rows are touched, so they keep the visibility
			// the layout or an earlier fill gave them.
			if(billete.BICIS!=null)
				if(billete.BICIS.equals("1")){
					String datosBici =  billete.DATOSBICIS!=null && !billete.DATOSBICIS.isEmpty() ?  billete.DATOSBICIS:"Sí";
					// DATOSBICIS is split at its last space into a name and a price: "Bici 5.50"
					// gives the name "Bici" and the price " 5.50". Without a space the whole text
					// becomes the name and the price stays "0".
					String nombreBici = datosBici.contains(" ") ? datosBici.substring(0, datosBici.lastIndexOf(" ")):datosBici;
					getActivity().findViewById(R.id.tableRowImporteBici).setVisibility(View.VISIBLE);
					setValueToId(nombreBici, R.id.billeteIndividualTextViewBicicleta);
					
					String importeBici = "0";
					if(datosBici.contains(" ")){
						importeBici = datosBici.substring(datosBici.lastIndexOf(" "));
					}
					// Shown with a decimal comma followed by the configured currency, for example
					// " 5,50" and then moneda.
					setValueToId(importeBici.replace('.', ',').concat(" "+SplashActivity.getCONFIGURACION().moneda), R.id.billeteIndividualTextViewImporteBicicleta);
					
					//Mostrar el total pagado y el importe del billete sin la bici
					try{
						// IMPORTE is in cents and includes the bike: "1550" with a bike price of "
						// 5.50" shows a total of 15.50 and passes 10.0 as the fare, since
						// Double.parseDouble ignores the leading space. A bad IMPORTE leaves the
						// total row's visibility unchanged, while a bad bike price keeps the fare
						// from getSubSubtituloB; both are only logged.
						setValueToId(GenericFunctions.PrecioToStr(Double.parseDouble(billete.IMPORTE)/100), R.id.billeteIndividualTextViewImporteTotal);
						getActivity().findViewById(R.id.tableRowImporteTotal).setVisibility(View.VISIBLE);
						
						setValueToId(GenericFunctions.PrecioToStr(Double.parseDouble(billete.IMPORTE)/100 - Double.parseDouble(importeBici)), 
								R.id.billeteIndividualTextViewImporte);

					}catch(Exception e){
						Log.e("VentaMovil", "Error parseando importes de billete y bici: " + billete.IMPORTE + " - " + importeBici);
					}
				} else {
					setValueToId(getActivity().getString(R.string.no), R.id.billeteIndividualTextViewBicicleta);
					getActivity().findViewById(R.id.tableRowImporteBici).setVisibility(View.GONE);
					getActivity().findViewById(R.id.tableRowImporteTotal).setVisibility(View.GONE);
				}
			
			if(billete.hasSeguro()){
				setValueToId("Contratado", R.id.billeteIndividualTextViewSeguroViaje);
				getActivity().findViewById(R.id.tableRowSeguroViaje).setVisibility(View.VISIBLE);
			} else {
				getActivity().findViewById(R.id.tableRowSeguroViaje).setVisibility(View.GONE);
			}
			
			//Añadir numero de compra
			if(billete.NUMCOMPRAPASARELA != null && !billete.NUMCOMPRAPASARELA.isEmpty())
				setValueToId(billete.NUMCOMPRAPASARELA, R.id.billeteIndividualTextViewNumCompra);
			else
				getActivity().findViewById(R.id.tableRowNumCompra).setVisibility(View.GONE);

			//Añadir refuerzo
			if(billete.REFUERZO != null && !billete.REFUERZO.isEmpty() && billete.REFUERZO.equals("1"))
				setValueToId(billete.REFUERZO, R.id.billeteIndividualTextViewRefuerzo);
			else
				getActivity().findViewById(R.id.tableRowRefuerzo).setVisibility(View.GONE);
			
			
			
			ImageView img = (ImageView) getActivity().findViewById(R.id.billeteIndividualimageViewQR);
			// The QR code is drawn only when the configuration enables it and CODIGOQR is not
			// empty; otherwise the image is hidden.
			if (SplashActivity.getCONFIGURACION().mostrarCodigoQR && !billete.CODIGOQR.equalsIgnoreCase(""))
				img.setImageBitmap(generateQRBitMap(billete.CODIGOQR));
			else
				img.setVisibility(View.GONE);

		} else {
			Log.e("BillteIndividual","Problema en BilleteIndividual.fillViews() --> No se recibió billete");
		}
	}

	/**
	 * Encodes data as a QR matrix requested at 450 by 450 and copies it pixel by pixel into an
	 * RGB_565 bitmap, black for set modules and white for the rest. On WriterException it prints
	 * the trace and returns null.
	 */
	private Bitmap generateQRBitMap(String data) {
		QRCodeWriter writer = new QRCodeWriter();
		try {
			BitMatrix bitMatrix = writer.encode(data, BarcodeFormat.QR_CODE, 450, 450);
			int width = bitMatrix.getWidth();
			int height = bitMatrix.getHeight();
			Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			for (int x = 0; x < width; x++) {
				for (int y = 0; y < height; y++) {
					bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
				}
			}
			return bmp;
		} catch (WriterException e) {
			e.printStackTrace();
		}
		return null;
	}

	private void updateNumBilleteValue(){
		// The null check lets handlerInitParams call this whether or not a ticket has been loaded
		// yet.
		if(billete!=null)
			setValueToId(billete.getBilleteParaUsuario(offsetEmpresa), R.id.billeteIndividualTextViewNBillete);
	}
	
	private void verificaBilleteDeslogueado() {
		Log.i("billteIndividual","Verificar billete de usuarios no logueados");
		// Looks the ticket up by NUMREF and BIL; handlerGetRef decides from the reply whether it
		// is still valid.
		makeConsulta(new String[]{server.getBilleteRef(billete.NUMREF,billete.BIL)}, handlerGetRef);
		Toast.makeText(getActivity(), "Verificando billete...", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Handles the pair of queries sent by OnModificar for a fixed-date ticket. An ERROR inside
	 * BUYREFREPLY that is neither empty nor "0" shows the mapped message and leaves the screen.
	 */
	MyHandler<ModifRefReply> handlerGetRefModif = new MyHandler<ModifRefReply>(ModifRefReply.class,""){
		@Override
		public void doAction(ModifRefReply reply) throws IllegalStateException, JSONException, NullPointerException {
			Log.i("BilleteBorrar","handlerGetRefModif No hubo error");
			if(reply.BUYREFREPLY.ERROR != null && !reply.BUYREFREPLY.ERROR.isEmpty() && !reply.BUYREFREPLY.ERROR.equals("0")){
					Log.i("BilleteBorrar","handlerGetRefModif No hubo error --> PERO Sí dentro de ini.BUYREFREPLY");
					parentTab.showMessage(ErrorCodes.getErrorStringForCode(reply.BUYREFREPLY.ERROR));
					parentTab.goBack();
					return;
			}
			// The buttons are reset from the server's flags; here cancel also needs a ticket that
			// is not open.
			getActivity().findViewById(R.id.buttonAnularBillete).setEnabled(reply.BUYREFREPLY.ALLOWANUL.equals("1") && !isBilleteAbierto);
			getActivity().findViewById(R.id.buttonModificarBillete).setEnabled(reply.BUYREFREPLY.ALLOWMODIF.equals("1") || isBilleteAbierto);
			// A value of "2" or "-2" in either permission marks the ticket as voided: it is
			// removed from the saved tickets and the screen closes after the message.
			if(reply.BUYREFREPLY.ALLOWANUL.equals("-2") || reply.BUYREFREPLY.ALLOWMODIF.equals("-2") || reply.BUYREFREPLY.ALLOWANUL.equals("2") || reply.BUYREFREPLY.ALLOWMODIF.equals("2"))
				billeteAnulado(reply.BUYREFREPLY.BILLETES);
			else{
				if(reply.BUYREFREPLY.ALLOWMODIF.equals("1")){
					parentTab.showYesNoMessage("¿Está seguro de modificar este billete?", null, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									Log.i("VentaMovil","BilleteIndividual.handlerGetRefModif() - billete.importeanul = " 
												+ billete + " - GETIMPORTEMODIFREPLY recibido: " + reply.GETIMPORTEMODIFREPLY);

									// After confirmation, the return-trip value from the first
									// returned ticket and any non-empty modification amount are
									// copied into the local ticket, so modifyBillete receives
									// them; the parent must be a TabBillete or the cast throws.
									if(reply.BUYREFREPLY!= null && reply.BUYREFREPLY.BILLETES!=null && reply.BUYREFREPLY.BILLETES.length>0)
										billete.TVUELTA = reply.BUYREFREPLY.BILLETES[0].TVUELTA;
									if(reply.GETIMPORTEMODIFREPLY!=null && !reply.GETIMPORTEMODIFREPLY.isEmpty())
										billete.IMPORTEMODIF = reply.GETIMPORTEMODIFREPLY;
									
									Log.i("VentaMovil","BilleteIndividual.handlerGetRefModif() - BilleteIndividual.this.billete.TVUELTA " 
												+ BilleteIndividual.this.billete.TVUELTA);

									((TabBillete)(parentTab)).modifyBillete(BilleteIndividual.this.billete);
								}
							},new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
				
				} else 
					parentTab.showMessage("No está permitida la modificación este billete.");
				}
		}

		@Override
		public void onError(ModifRefReply reply) {
			// Shows the mapped error and goes back; with no parent tab it only logs.
			if(parentTab!=null){
				Log.i("VentaMovil","BilleteIndividual$handlerGetRefModif.onError() preshow");
				parentTab.showMessage(ErrorCodes.getErrorStringForCode(reply.ERROR));
				Log.i("VentaMovil","BilleteIndividual$handlerGetRefModif.onError() aftershow pregoback");
				parentTab.goBack();
				Log.i("VentaMovil","BilleteIndividual$handlerGetRefModif.onError() aftergoback");
			} else
				Log.e("VentaMovil","BilleteIndividual handlerGetRefModif NO HAY PARENTTAB onError: " + ErrorCodes.getErrorStringForCode(reply.ERROR));
		}

		@Override
		public void onNullReply() {
			if(parentTab!=null){
				parentTab.showMessage("Hubo un problema comunicando con el servidor, vuelva a intentarlo.");
				parentTab.goBack();
			} else 
				Log.e("VentaMovil","BilleteIndividual handlerGetRefModif NO HAY PARENTTAB onNullReply: Hubo un problema comunicando con el servidor, vuelva a intentarlo.");
		}
	};
	
	/**
	 * Handles the verification for logged-out users. A missing or empty ticket array is treated as
	 * a null reply, which shows a message but, unlike onError, does not leave the screen.
	 */
	MyHandler<ServerGetBilletesReply> handlerGetRef = new MyHandler<ServerGetBilletesReply>(ServerGetBilletesReply.class, "") {
		@Override
		public void doAction(ServerGetBilletesReply reply) throws IllegalStateException, JSONException, NullPointerException {
			Log.i("BilleteBorrar","Handler No hubo error");
			if(reply.GETBILLETESREPLY!= null && reply.GETBILLETESREPLY.length > 0 && reply.GETBILLETESREPLY[0] != null){
				
				// These flags are applied directly, with no open-ticket rule; for a valid ticket
				// fillViews below sets them again.
				getActivity().findViewById(R.id.buttonAnularBillete).setEnabled(reply.GETBILLETESREPLY[0].ALLOWANUL.equals("1"));
				getActivity().findViewById(R.id.buttonModificarBillete).setEnabled(reply.GETBILLETESREPLY[0].ALLOWMODIF.equals("1"));
				
					if(reply.GETBILLETESREPLY[0].ALLOWANUL.equals("-2") || reply.GETBILLETESREPLY[0].ALLOWMODIF.equals("-2") || reply.GETBILLETESREPLY[0].ALLOWANUL.equals("2") || reply.GETBILLETESREPLY[0].ALLOWMODIF.equals("2")){
						Log.i("BilleteBorrar","El billete ha sido anulado");
						billeteAnulado(reply.GETBILLETESREPLY);
					} else {
						// The server's copy replaces the local ticket before the views are filled
						// from it.
						billete = reply.GETBILLETESREPLY[0];
						fillViews();
					}
			}
			else {
				 onNullReply();
			}
		}
		
		@Override
		public void onError(ServerGetBilletesReply reply) {
			parentTab.showMessage(ErrorCodes.getErrorStringForCode(reply.ERROR));
			parentTab.goBack();
		}
		
		@Override
		public void onNullReply() {
			parentTab.showMessage("Hubo un problema comunicando con el servidor, vuelva a intentarlo.");
		}
	};
	
	/**
	 * Removes the given tickets from the saved ones, and goes back only once the user dismisses
	 * the message.
	 */
	private void billeteAnulado(Billete[] billeteAnulado) {
		BilletesGuardados.deleteBilleteFromMemory(billeteAnulado,getActivity());
		parentTab.showMessage("Éste es un billete no válido.", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				parentTab.goBack();
			}
		});
	}

	@Override
	protected void restoreState() {
		Log.i("billteIndividual","restorestate");
		// Refills every view from the current ticket; if none is loaded, fillViews only logs.
		fillViews();
	}
	private void eliminaBillete(){
		// isOK reports this flag. It is set here, before the delete step goes to the parent tab.
		eliminado = true;
		parentTab.siguiente(this, ParentTabFragment.MultipleActionType.ELIMINA);
	}
	MyHandler<ServerAnulaBilleteReply> handler = new MyHandler<ServerAnulaBilleteReply>(ServerAnulaBilleteReply.class, "ANULABILLREPLY") {
		@Override
		public void doAction(ServerAnulaBilleteReply reply) throws IllegalStateException, JSONException, NullPointerException {
			Log.i("BilleteIndividual","Handler No hubo error");
				parentTab.siguiente(BilleteIndividual.this, ParentTabFragment.MultipleActionType.ELIMINA);
		}
		
		@Override
		public void onNullReply() {
		}
		
		@Override
		public void onError(ServerAnulaBilleteReply reply) {
				parentTab.showMessage(ErrorCodes.getErrorStringForCode(reply.ERROR));
		}
	};

	MyHandler<ServerInitConfigReply> handlerInitParams = new MyHandler<ServerInitConfigReply>(ServerInitConfigReply.class, "") {
		@Override
		public void doAction(ServerInitConfigReply ini) throws IllegalStateException, JSONException, NullPointerException {
			// Without GETCONFIGREPLY it warns and returns, so offsetEmpresa stays empty.
			if(ini==null || ini.GETCONFIGREPLY==null){
				Log.e("VentaMovil","CompraOrigenDestino serverInitConfig reply uno de los dos nulo(ini == null || ini.GETCONFIGREPLY==null)");
				if(parentTab!=null)
					parentTab.showMessage("El servidor está experimentando problemas. Si la incidencia persiste, por favor contacte con el servicio técnico.");
				return;
			}
			// Stores the raw reply text and the discounts in TabsActivity, then takes the company
			// offset and redraws the ticket number with it.
			TabsActivity.setServerInitConfig(getReceivedText());
			TabsActivity.setDescuentos(ini.GETDESCUENTOSREPLY);
			offsetEmpresa = ini.GETCONFIGREPLY.OFFSETEMPRESA;
			updateNumBilleteValue();
		}
		
		@Override
		public void onError(ServerInitConfigReply reply) {
			// Shows the server's ERROR text when it is present, and a generic message otherwise.
			if(parentTab!=null)
				parentTab.showMessage(reply != null && reply.ERROR!=null && !reply.ERROR.isEmpty() ? 
						reply.ERROR:
				"El servidor está experimentando problemas. Si la incidencia persiste, por favor contacte con el servicio técnico.");
		}

		@Override
		public void onNullReply() {
		}
	};


	/**
	 * Cancel calls eliminaBillete straight away, with no confirmation and no server query.
	 */
	class OnEliminar extends InsideParentFragment.Functor{
		@Override
		public void execute() {
			Log.i("billteIndividual","OnEliminar");
			eliminaBillete();
		}
	}
	class OnModificar extends InsideParentFragment.Functor{
		@Override
		public void execute() {
			Log.i("billteIndividual","OnModificar");
			// The button is disabled before anything else. It is re-enabled if the user declines
			// to close an open ticket; for a fixed-date ticket, handlerGetRefModif sets it from
			// the reply.
			setEnabledId(R.id.buttonModificarBillete, false);
			// An open ticket needs no server check: confirming passes it to modifyBillete to close
			// its return date.
			if(billete.isBilleteAbierto()){
				parentTab.showYesNoMessage("¿Está seguro de que desea cerrar la fecha de vuelta de este billete?", null, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								((TabBillete)parentTab).modifyBillete(billete);
							}
						}, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								setEnabledId(R.id.buttonModificarBillete, true);
							}
						});
			} else {
				// Sends the modification reference query and the modification amount query
				// together; handlerGetRefModif reads both parts of the reply.
				makeConsulta(new String[]{server.getModifRef(billete.NUMREF,billete.BIL), server.getImporteModif(billete.NUMREF, billete.BIL)}, handlerGetRefModif);
				Toast.makeText(getActivity(), "Consultando la posibilidad de modificación...", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
}
