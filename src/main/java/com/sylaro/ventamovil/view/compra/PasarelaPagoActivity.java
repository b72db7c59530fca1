/*
 * Hosts the card-payment web page in a WebView and returns the outcome to the calling activity
 * through setResult and finish. onCreate sets the layout and calls loadWeb, which decodes the URL
 * from the intent, posts its query part as a POST body, and builds a script that
 * SSLStrictWebViewClient runs after every page load. The page reports back through
 * WebAppInterface, exposed to JavaScript as "Android". A successful payment triggers a server
 * request whose reply lands in handler. Errors, SSL problems and confirmed exits finish with
 * RESULT_CANCELED. onBackPressed picks its behaviour from the current page URL.
 */
package com.sylaro.ventamovil.view.compra;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.sylaro.ventamovil.ParentActivity;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.server.MyHandler;
import com.sylaro.ventamovil.server.ServerParentController;
import com.sylaro.ventamovil.server.serverObjects.ServerBuyRefReply;

import org.json.JSONException;

public class PasarelaPagoActivity extends ParentActivity {
	/**
	 * Intent extra key for the error field of a server reply; only handler.onError sets it.
	 */
	public static final String	MSG_ERROR_CODE	= "Msg_error_code";
	/**
	 * Intent extra key for the result. It holds the ServerBuyRefReply on success and a
	 * human-readable message string otherwise, so readers must check its type.
	 */
	public static final String	MSG_RESULT		= "Msg_result_activity";
	/**
	 * Static flag shared by all instances. When true, loadWeb pre-fills card data and rewrites the
	 * merchant return URLs, and URL and parameter logging is turned on.
	 */
	public static boolean		DEBUG;
	/**
	 * Created in loadWeb; pagoOK uses it to build the purchase request and makeConsulta uses it to
	 * send it.
	 */
	protected ServerParentController server;
	private WebView	wb;
	/**
	 * True until the first back press on a merchant result page; after that, back presses ask for
	 * confirmation instead of only warning.
	 */
	private boolean	primerMensaje	= true;
	/**
	 * Script built once in loadWeb and run by onPageFinished on each loaded page.
	 */
	private String javascript;
	
	/**
	 * Receives the reply to the purchase request sent from pagoOK. Each of its three callbacks
	 * sets a result and finishes the activity.
	 */
	MyHandler<ServerBuyRefReply> handler = new MyHandler<ServerBuyRefReply>(ServerBuyRefReply.class, "BUYREFREPLY") {

		@Override
		public void doAction(ServerBuyRefReply msg) throws IllegalStateException,
				JSONException, NullPointerException {
			Log.i("VentaMovil", "Pasarela Handler No hubo error");
			Log.i("VentaMovil", "Pasarela Resultado: " + msg.REASIGN);
			Intent intent = new Intent();
			intent.putExtra(MSG_RESULT, msg);	    		
    		setResult(Activity.RESULT_OK, intent);
    		finish();
		}

		@Override
		public void onError(ServerBuyRefReply msg) {
			Log.i("VentaMovil", "Pasarela Handler error " + msg.ERROR);
			// Only the error field is returned, under MSG_ERROR_CODE; MSG_RESULT is left unset.
			Intent intent = new Intent();
			intent.putExtra(MSG_ERROR_CODE, msg.ERROR);
    		setResult(Activity.RESULT_CANCELED, intent);
    		finish();    		
		}

		@Override
		public void onNullReply() {
			Log.i("VentaMovil", "Pasarela Handler null reply");
			// No reply object exists here, so a text warning that the purchase may still have gone
			// through is returned in its place.
			Intent intent = new Intent();
			intent.putExtra(MSG_RESULT,
					"Hubo un error de comunicación con el servidor. Por favor, verifique que sus billetes han sido comprados correctamente.");
    		setResult(Activity.RESULT_CANCELED, intent);
    		finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
				
		super.onCreate(savedInstanceState);
		try {
			getActionBar().setTitle("Pasarela de pago");
		} catch (Exception e) {
			Log.e("PasarelaPago", "No existe action bar");
		}

		// The layout must be set before loadWeb, which looks up the WebView by id.
		setContentView(R.layout.webview);
		loadWeb();
		try {
			showMessage("Para que el pago se realice con éxito, antes de salir de la pantalla del Banco debe pulsar el botón 'FINALIZAR OPERACIÓN'.\n" +
					"Después de hacerlo, se mostrará la página de resumen de compra del billete.\n" +
					"Evite pulsar el botón atrás durante todo el proceso.");
		} catch (Exception e) {
			Log.i("VentaMovil", "PasarelaPagoActivity.onCreate() error mostrante alert info inicial. "+e.getMessage());
		}
		
		
		Log.w("PasarelaPago", "Ejecutando en modo debug="+TabsActivity.getCONFIGURACION().getDebug());
		Log.w("PasarelaPago", "Ejecutando en modo debug="+TabsActivity.getCONFIGURACION().getDebug());
	}

	/**
	 * Configures the WebView, builds the injection script and starts the POST to the gateway. It
	 * reads the extras msgEmail and msgUrlTpv, treating a missing value as empty.
	 */
	private void loadWeb() {
		server = new ServerParentController();
		wb = (WebView) findViewById(R.id.webview);
		
		wb.getSettings().setLoadWithOverviewMode(true);
		wb.getSettings().setUseWideViewPort(true);
		
		Bundle extras = getIntent().getExtras();
		String email = extras.getString("msgEmail");
		String url = extras.getString("msgUrlTpv");
		if (null == email)
			email = "";
		if (null == url)
			url = "";

		String tarjeta = "";
		String mesCaducidad = "";
		String annoCaducidad = "";
		String CCV = "";
		
		// In debug mode, the card number and expiry come from the extras when present and
		// otherwise from the configuration's debug values. The CVV always comes from the
		// configuration, and an empty email is replaced by a placeholder address.
		if (DEBUG) {
			tarjeta = extras.getString("msgTarjeta");
			mesCaducidad = extras.getString("msgMesCad");
			annoCaducidad = extras.getString("msgAnnoCad");
			if (null == tarjeta)
				tarjeta = TabsActivity.getCONFIGURACION().getTarjetaNumDebug();
			if (null == mesCaducidad)
				mesCaducidad = TabsActivity.getCONFIGURACION().getTarjetaCaducidadMesDebug();
			if (null == annoCaducidad)
				annoCaducidad = TabsActivity.getCONFIGURACION().getTarjetaCaducidadAnnoDebug();
			CCV = TabsActivity.getCONFIGURACION().getTarjetaCCVDebug();
			
			if (email.equals(""))
				email = "usuario@correo.example";
			// Each fillJavascript call adds one field assignment, or nothing for an empty value;
			// cambiarTamanioCVV() is a page function called before the CVV field is filled. The
			// tail floats the 'BOT' element left. It also replaces the onclick of the first child
			// of the footer's second child, so that it calls Android.cancelaUsuario, which opens
			// the exit confirmation.
			javascript = "javascript:" +
					fillJavascript("numero_tarjeta", tarjeta) +
					fillJavascript("mes", mesCaducidad) +
					fillJavascript("anno", annoCaducidad) +
					fillJavascript(getString(R.string.email), email) +
					"cambiarTamanioCVV();" +
					fillJavascript("cvv_cvc", CCV) +
					" document.getElementById('BOT').style.cssFloat='left'; function myalert(){Android.cancelaUsuario();} document.getElementById('FOOTER').children[1].children[0].onclick=myalert;";
		} else {
			// Outside debug mode only the email field is pre-filled; the same layout change and
			// footer hook are still applied.
			javascript = "javascript:" +
					fillJavascript(getString(R.string.email), email) +
					" document.getElementById('BOT').style.cssFloat='left';function myalert(){Android.cancelaUsuario();} document.getElementById('FOOTER').children[1].children[0].onclick=myalert;";
		}
		
		
		// Adapt the web view :)

		wb.getSettings().setJavaScriptEnabled(true);
		wb.getSettings().setLoadWithOverviewMode(true);
		wb.getSettings().setUseWideViewPort(true);
		wb.setInitialScale(120);
		Log.i("Pararela", "Email utilizado : "+email);

		wb.setWebViewClient(new SSLStrictWebViewClient());
		// El servidor codifica "&" como "...." y "?" como "..."
		url = url.replaceAll("\\.\\.\\.\\.", "%26");
		url = url.replaceAll("\\.\\.\\.", "?");
		// In debug mode the merchant OK and KO return URLs are pointed at a local host.
		if (DEBUG){
			url = url.replaceAll("Ds_Merchant_UrlOK=http://www.operador-transporte.example", "Ds_Merchant_UrlOK=http://192.168.1.240");
			url = url.replaceAll("Ds_Merchant_UrlKO=http://www.operador-transporte.example", "Ds_Merchant_UrlKO=http://192.168.1.240");
		}

		if (DEBUG){
			String real = url.substring(0, url.indexOf("?"));
			Log.i("Pararela", "URL real: "+real);
		}
		
		wb.postUrl (url.substring(0, url.indexOf("?")), extractGetToPostData(url));
		
		// Registered under the name the injected script calls, 'Android'.
		wb.addJavascriptInterface(new WebAppInterface(this), "Android");
	}

	private byte[] extractGetToPostData(String url) {
		// Takes the text after the first '?' and encodes it with the platform default charset.
		// With no '?', indexOf gives -1 and the whole URL is returned.
		String data = url.substring(url.indexOf("?")+1);
		if (DEBUG)
			Log.i("Pararela", "Parámetros: "+data);
		return data.getBytes();
	}

	/**
	 * Builds one JavaScript statement that sets the first element with the given name attribute.
	 * Backslashes and single quotes in the value are escaped first, so O'Brien is written as
	 * O\'Brien. An empty value gives an empty string and leaves the field untouched.
	 */
	private String fillJavascript(String targetname, String value) {
		// El sigiente código javascript rellena el campo del formulario.
		String escaped = value.replace("\\", "\\\\").replace("'", "\\'");
		return (!value.equals("")) ? "document.getElementsByName('"
				+ targetname + "')[0].value='" + escaped + "';" : "";
	}

	/**
	 * Realiza una consulta al servidor
	 */
	protected void makeConsulta(String[] datos, Handler handle) {
		try {
			// Any exception from the download call is only logged; nothing is shown to the user.
			server.downloadParameters(datos, handle);
			Log.i("VentaMovil", "parametros consultados");
		} catch (Exception e) {
			Log.e("VentaMovil", e.getMessage());
		}
	}

	@Override
	public void onBackPressed() {
		// The current page decides what back does; a null URL is treated as empty and falls
		// through to the last branch.
		String url = wb.getUrl();
		if (null == url)
			url = "";
		if (DEBUG)
			Log.i("PasarelaPago", "OnBack: " + url);
		// Card entry pages of the gateway: leaving here cancels the purchase, so the user must
		// confirm first.
		if (url.startsWith("https://sis-t.redsys.es:25443/sis/realizarPago") ||
			url.startsWith("https://sis-t.redsys.es:25443/sis/pagoTarjeta")) {// primera ventana, introducir datos
			Log.i("PasarelaPago", "primera ventana, introducir datos");
			showOnCloseDialog();
		} else if (url.startsWith("https://sis-t.redsys.es:25443/sis/pago3DSecure")) {
			Log.i("PasarelaPago", "pendiente de finalizar");
			// On the 3-D Secure page, back does not leave; it runs the page's own abrirURL()
			// function instead.
			wb.loadUrl("javascript:abrirURL();");
		} else if (url.matches("^https?://192.168.1.240/VentaOnlinePruebas.*") ||
				url.matches("https?://www.operador-transporte.example/VentaOnlinePruebas.*")) {
				// Merchant result pages: the payment may be done but not yet confirmed. The first
				// press only warns, and later presses offer to leave with RESULT_CANCELED.
				if (primerMensaje) {
					Log.i("PasarelaPago", "operación finalizada, primer aviso");
					showMessage("Ha efectuado el pago, pero todavía no ha sido confirmado. Si sale ahora podría darse un comportamiento anómalo.");
					primerMensaje = false;
				} else {
					Log.i("PasarelaPago", "operación finalizada, aviso n");
					showYesNoMessage(
							"Si lleva mucho tiempo en esta ventana es posible que haya sucedido algún problema. "
									+ "Si no puede ver los billetes y se ha efectuado el pago, póngase en contacto con nuestro servicio de atención al cliente."
									+ " ¿Desea salir?",
							"¡Atención!", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									Intent intent = new Intent();
									intent.putExtra(MSG_RESULT,
											getResources()
													.getString(
															R.string.operacion_cancelada));
									setResult(Activity.RESULT_CANCELED, intent);

									finish();
								}
							},
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
				}
		} else {
			// Any other page: step back in the WebView history, or finish cancelled when there is
			// no history.
			Log.i("PasarelaPago", "¿qué web es ésta?");
			// Se intenta ir atrás
			if (wb.canGoBack())
				wb.goBack();
			else {
				// Si no podemos ir atrás devolvemos...
				Intent intent = new Intent();
				intent.putExtra(MSG_RESULT,
						getResources().getString(R.string.operacion_cancelada));
				setResult(Activity.RESULT_CANCELED, intent);
				finish();
			}
		}
	}

	private void showOnCloseDialog() {
		// Yes finishes with RESULT_CANCELED and the operation-cancelled text; No only closes the
		// dialog.
		showYesNoMessage(
				"Si sale ahora cancelará la operación y no comprará sus billetes. ¿Está seguro de que desea salir?",
				"¡Atención!", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent();
						intent.putExtra(MSG_RESULT,
								getResources().getString(
										R.string.operacion_cancelada));
						setResult(Activity.RESULT_CANCELED, intent);
						finish();
					}
				},
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
	}

	protected void realOnBackPressed() {
		// Bypasses the overridden onBackPressed and runs the default Activity behaviour.
		super.onBackPressed();

	}

	
	/**
	 * Bridge object exposed to page JavaScript as 'Android'; its methods are the callbacks the
	 * payment pages can invoke.
	 */
	class WebAppInterface {
	    Context mContext;
	    /**
	     * Set once pagoOK has sent the purchase request. After that, further pagoOK and pagoError
	     * calls return early, so a repeated call does not send a second request.
	     */
	    private boolean sent = false;

	    /** Instantiate the interface and set the context */
	    WebAppInterface(Context c) {
	        mContext = c;
	    }

	    /** Show a toast from the web page */
	    @JavascriptInterface
	    public void showToast(String toast) {
	    	Log.i("Interface", "Llamada desde web ");
	        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
	    }
	    
	    @JavascriptInterface
	    public void cancelaUsuario() {
	    	// Called by the footer hook that the injected script installs.
	    	showOnCloseDialog();
	    }
	    
	    @JavascriptInterface
	    public void pagoOK(String Ds_Order , String Ds_Signature, String Ds_Response, String Ds_AuthorisationCode, String Ds_Terminal) {
	    	String msg = "Web dice pago OK: "+Ds_Order; 
	        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	        Log.i("Pasarela", msg);
	        if (sent) {
	        	return;
	        }
			// The first entry is the purchase request built by the server controller from the
			// gateway's order, signature, response, authorisation code and terminal values.
			String[] datos = new String[]{
					server.serverbuyRef(Ds_Order, Ds_Signature, Ds_Response, Ds_AuthorisationCode, Ds_Terminal),
					"GETFLAGREPLY completandocompra"
			};
			// The flag is set before sending, so a second call that arrives while the request is
			// pending is ignored.
			sent = true;
			makeConsulta(datos, handler);
			Log.i("Pasarela", "Pago OK; sent:"+sent);
	    }
	    
	    @JavascriptInterface
	    public void pagoError(String Ds_Order , String Ds_ErrorDescription, String Ds_Signature, String Ds_Response, String Ds_AuthorisationCode, String Ds_Terminal) {
	       	Log.i("Pasarela", "Pago error; sent:"+sent);
	    	String msg = "Su operación "+Ds_Order+" finalizó con error. "+Ds_ErrorDescription; 
	        // Once a purchase request has gone out, a later error report is ignored and the server
	        // reply decides the result.
	        if (sent) {
	        	return;
	        }
	        
	        Intent intent = new Intent();
			intent.putExtra(MSG_RESULT, msg);
    		setResult(Activity.RESULT_CANCELED, intent);
    		finish();
	    }}
	
	
	
	/**
	 * WebView client that refuses any page with an SSL error and runs the prepared script when
	 * each page finishes loading.
	 */
	private class SSLStrictWebViewClient extends WebViewClient {

		@Override
		public void onReceivedSslError(WebView forView, SslErrorHandler handler,
				SslError error) {
			Log.w("Pararela", "onReceivedSslError: " + error.toString());
			super.onReceivedSslError(forView, handler, error);
			
			
			

			// The load is cancelled and the activity finishes, returning a message under
			// MSG_RESULT.
			handler.cancel();
			Intent intent = new Intent();
			intent.putExtra(MSG_RESULT,
					"La página a la que se ha conectado no es segura.\nPara evitar"
							+ " el robo de información sensible se "
							+ "ha cancelado la operación.");
			setResult(Activity.RESULT_CANCELED, intent);
			finish();
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			if (DEBUG) {
				Log.i("Pararela", "onpagefinished: url  - " + url);
				Log.i("Pararela", javascript);
			}
			// Runs on every finished page, not only the first form page, so the footer hook is
			// installed again after each navigation.
			wb.loadUrl(javascript);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			if (DEBUG)
				Log.i("Pararela", "onLoadResource: load " + url);
		}

	}
}
