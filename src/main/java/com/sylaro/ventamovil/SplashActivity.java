/*
 * Shows a splash screen while three server queries run: a version check, a request for notices and
 * the initial configuration. A background thread waits until the configuration reply clears the
 * shared `active` flag or about ten seconds pass. The reply handlers store their results in
 * fields. When the wait ends, `onEndedThread` reads those fields on the UI thread and chooses, in
 * order, a forced-update dialog, an optional-update prompt, a notice dialog or the tabs activity.
 * Login state read from shared preferences decides which tab opens first.
 */
package com.sylaro.ventamovil;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;

import com.sylaro.utils.BoxOfUtils;
import com.sylaro.utils.NicePrinting;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.server.MyHandler;
import com.sylaro.ventamovil.server.ServerParentController;
import com.sylaro.ventamovil.server.serverObjects.AvisosReply;
import com.sylaro.ventamovil.server.serverObjects.ServerInitConfigReply;
import com.sylaro.ventamovil.server.serverObjects.VersionReply;
import com.sylaro.ventamovil.view.tabs.TabCompras;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class SplashActivity extends ParentActivity {

	/**
	 * Must be assigned before `onCreate` runs, because `onCreate` dereferences it before any
	 * server work starts. `goToNextActivity` later takes the target activity class from it.
	 */
	protected static ValoresConfigurables CONFIGURACION;
	public static ValoresConfigurables getCONFIGURACION(){return CONFIGURACION;}

	public static final String MSG_FIRSTTAB = "msg_firstTab",
			SHARED_BILLETE_KEY = "SHARED_BILLETE_KEY";

	protected ServerParentController server;

	/**
	 * The configuration handler writes this flag and the splash thread polls it, so `volatile`
	 * makes the handler's write visible to the waiting loop.
	 */
	protected volatile boolean active = true;
	/**
	 * The loop adds 100 ms per pass, so 10000 allows at most 100 sleeps before giving up on the
	 * server.
	 */
	protected int splashTime = 10000; // time to display the splash screen in ms | Será tiempo de espera varado si no llegan rsuespuesta al servidor
	
	
	protected TabsActivity.EachTab firstTab = TabsActivity.EachTab.USUARIO;
	protected String serverInitConfig = "";
	/**
	 * Set when the installed version is below the server's critical version. `onEndedThread` gives
	 * this priority over every other outcome.
	 */
	protected boolean cupdate = false;
	/**
	 * Set when the installed version is at or above the critical version but below the latest one.
	 */
	protected boolean lupdate = false;
	private String aviso = null;
	/**
	 * Stays -1 if the package info cannot be read. In that case no version query is sent, and
	 * `handlerVersion` would clear both update flags.
	 */
	private int app_version = -1;
	
	
	public SplashActivity(){
		super();
		Log.i("SplashActivity", "Haciendo referencia estatica de instancia SplashActivity");
	}
	
	static{
		Log.i("SplashActivity", "Haciendo referencia estatica de clase SplashActivity");
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			getActionBar().hide();
			getActionBar().setDisplayShowTitleEnabled(false);
		}catch(Exception e){
			Log.e("SplashActivity", "No existe action bar");
		}
		setContentView(R.layout.splash);

		CONFIGURACION.getTabsActivityClass();
		server = new ServerParentController();
		ServerParentController.uid = "UNIQUEID " + BoxOfUtils.getUniquePsuedoID();
		
		// Obtener versión y consultar servidor
		try{
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(
				this.getPackageName(), 0);
			this.app_version = info.versionCode;
			// For example, versionCode 12 produces "GETVERSION plataforma='android',version='12'".
			this.makeConsulta(new String[] {"GETVERSION plataforma='android',version='"+this.app_version+"'"}, handlerVersion);
		}catch(PackageManager.NameNotFoundException e){
			Log.e("Splash","Error obteniendo versión: "+e.getMessage());
			this.cupdate = false;
			this.lupdate = false;
		}
		
		// Chequear avisos
		this.makeConsulta(new String[] {"GETAVISOS"}, handlerAvisos);
		
		// Only this reply ends the wait early. The version and notice replies just set fields, and
		// `onEndedThread` only sees whatever values they hold when the thread finishes.
		this.makeConsulta(server.getConfigInitParams(), handlerInitInfo);
		
		// Waits until the init config arrives or splashTime elapses
		Thread splashTread = new Thread() {
			@Override
			public void run() {
					try {
						Log.i("Splash", "Iniciar hilo."); 
						int waited = 0;
						// While `active` stays true, `waited` counts up. For example, if the
						// configuration arrives at 2.35 s, the check after the next sleep sees
						// `active` false and the loop exits after 24 sleeps.
						while (active && (waited < splashTime)) {
							sleep(100);
							if (active) {
								waited += 100;
							}
						}
						} catch (InterruptedException e) {
							Log.e("Splash", "Error del hilo "+e.getMessage()); 
						} finally {
							// This block runs on timeout, on reply and on interrupt alike, so
							// `onEndedThread` is always posted to the UI thread once. After a
							// timeout, `serverInitConfig` is still "" when passed on.
							active = false;
							Log.i("Splash", "Din del hilo"); 
							runOnUiThread(new Runnable(){
								@Override
								public void run() {
									onEndedThread();
								}
							});
						}
				}
			};
			
			// Runs synchronously before the thread starts, so `firstTab` is already set when
			// `goToNextActivity` reads it.
			loadInitInfo(savedInstanceState);
			
			 splashTread.start();
			 Log.d("Splash", "Ejecutando en modo debug= "+ ParentActivity.DEBUG);
	}
	

	protected void makeConsulta( String[] params, final Handler handler ) {
		try {
			
			server.downloadParameters( params, handler );
			Log.i("SplashActivity", "parametros consultados");
		} catch ( final Exception e ) {
			Log.e("VentaMovil", e.getMessage());
			NicePrinting.printStackTraceToLog("VentaMovil",e);
		}
	}

	MyHandler<ServerInitConfigReply> handlerInitInfo = new MyHandler<ServerInitConfigReply>( ServerInitConfigReply.class, "" ) {
		@Override
		public void doAction(final ServerInitConfigReply reply)
		throws IllegalStateException, JSONException,  NullPointerException {
			// The raw reply text is kept, not the parsed object, and is forwarded to the tabs
			// activity as an extra.
			serverInitConfig = this.getReceivedText();
			if(reply!=null)TabsActivity.setDescuentos(reply.GETDESCUENTOSREPLY);
			active = false;
		};

		@Override
		public void onError(ServerInitConfigReply reply) {
			
		}

		@Override
		public void onNullReply() {
			
		}
	};
	
	
	MyHandler<VersionReply> handlerVersion = new MyHandler<VersionReply>(VersionReply.class,"") {
		@Override
		public void doAction(VersionReply reply) throws IllegalStateException, JSONException, NullPointerException {
			int lv = reply.getLastVersion();
			int cv = reply.getCriticalVersion();
			// Example with cv 6 and lv 8: an app version of 5 sets `cupdate`, 7 sets `lupdate`,
			// and 8 or above clears both.
			if(app_version >= 0){
				Log.i("Splash","Mi versión: "+app_version+" -lv: "+lv+" cv: "+cv);
				if(app_version < cv){
					cupdate = true;
					lupdate = false;
				}else if(app_version < lv){
					cupdate = false;
					lupdate = true;
				}else{
					cupdate = false;
					lupdate = false;
				}
			}
			else{
				cupdate = false;
				lupdate = false;
			}
		}

		@Override
		public void onError(VersionReply reply) {
			Log.e("Splash","Error obteniendo versión del servidor."+reply.ERROR);
			cupdate = false;
			lupdate = false;
		}

		@Override
		public void onNullReply() {
			Log.e("Splash","Error obteniendo versión del servidor.");
			cupdate = false;
			lupdate = false;
		}
	};
	
	MyHandler<AvisosReply> handlerAvisos = new MyHandler<AvisosReply>(AvisosReply.class,"") {
		@Override
		public void doAction(final AvisosReply reply) throws IllegalStateException, JSONException, NullPointerException {

			Log.i( "VentaMovil","Splash handlerAvisos "+(reply != null ? reply : "ini null") );
			if( reply != null ){
				try{
					// A null or empty notice leaves `aviso` null, so no notice dialog is shown.
					if(reply.GETAVISOSREPLY != null && !reply.GETAVISOSREPLY.isEmpty())
						aviso = reply.GETAVISOSREPLY;
				}catch(Exception e){
					Log.e("Splash", "Error obteniendo avisos doaction: "+e.getMessage());
				}
			}
		}

		@Override
		public void onError(AvisosReply reply) {
			Log.e("Splash","Error obteniendo avisos del servidor: "+reply.ERROR);
		}

		@Override
		public void onNullReply() {
			Log.e("Splash","Error null reply obteniendo avisos del servidor.");
		}
	};
	
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true consumes every touch on the splash screen.
		return true;
	}
		
	/**
	 * Only one branch runs. If the user declines an optional update, that path still shows the
	 * notice before moving on.
	 */
	protected void onEndedThread() {
			if( cupdate ) onCriticalUpdate();
			else{
				if(lupdate)onUpdate();
				else{
					if(aviso != null){
						onShowAviso();
					}else{
						goToNextActivity();
					}
				}
			}
		}

	protected void goToNextActivity(){
		Log.i("SplashTime", "Cambiando a otra actividad");
		Intent intento = new Intent(SplashActivity.this,
				CONFIGURACION.getTabsActivityClass());
		
		
		// The next activity gets the first tab chosen from login state and the configuration JSON,
		// or "" if none arrived.
		intento.putExtra(SplashActivity.MSG_FIRSTTAB, firstTab);
		intento.putExtra( TabCompras.Messages.serverInitConfigJSON.toString(), serverInitConfig );

		this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		startActivity(intento);
		finish();
	}

	protected void onShowAviso(){
		this.showTitledMessage(aviso,"Notificación",new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				goToNextActivity();
			}
			});
	}
	
	protected void onUpdate(){
			showYesNoMessage("Existe una versión más reciente de esta aplicación, ¿desea actualizarla?", null,
				new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The `returning` argument is only logged. Both store paths finish this
					// activity.
					goToMarket(true);
				}
			},
			new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(aviso != null){
						onShowAviso();
					}else{
						goToNextActivity();
					}
				}
			});
	}

	protected void onCriticalUpdate(){
		showMessage("Esta versión está obsoleta y no puede continuar comprando, por favor actualícela para su correcto funcionamiento.",
			new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// A critical update offers only this button, so there is no path from here into
				// the tabs activity.
				goToMarket(false);
			}
		});
	}

	protected void goToMarket(boolean returning){
		Log.i("Splash", "Ir al market con vuelta: "+returning);

		String mmurl = "market://details?id=" + "com.sylaro.ventamovil";
		try {
			SplashActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mmurl)));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=" + "com.sylaro.ventamovil")));
		}
		finish();
	}
	
	private void loadInitInfo(Bundle savedInstanceState){
		Log.i("SplashActivity", "Cargar información necesaria.");

		SharedPreferences shr = PreferenceManager.getDefaultSharedPreferences(this);
		// Loads the saved user into static state. A logged-in user starts on the purchase tab
		// instead of the user tab.
		LogedUser.getUserFromSharedMemory(shr);
		if(LogedUser.isLogedIn()){
			firstTab = TabsActivity.EachTab.COMPRA;
			Log.i("SplashActivity", "LastAction "+LogedUser.getLastActionTime());
		}
	}
	
	public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
	    // The result is positive when `date2` is later. `TimeUnit.convert` truncates, so 90,000 ms
	    // converted to MINUTES gives 1.
	    long diffInMillies = date2.getTime() - date1.getTime();
	    return timeUnit.convert(diffInMillies,TimeUnit.MILLISECONDS);
	}
}
