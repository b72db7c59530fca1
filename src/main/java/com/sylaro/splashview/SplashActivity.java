/*
 * Splash screen base that shows a layout for a bounded time while subclasses load startup data and
 * query the server, then routes the user on. onCreate sets the layout, runs consultaInit and
 * loadInitInfo, and starts a background thread that waits until active turns false or
 * splashMaxTime elapses. That thread then posts onEndedThread to the UI thread. onEndedThread
 * reads the cupdate, lupdate and aviso state filled in by the version and notice handlers, and in
 * that priority picks a critical update, an optional update, a notice dialog or the next activity.
 * Subclasses supply the server, the next destination and the init steps.
 */
package com.sylaro.splashview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import com.sylaro.androidutils.R;
import com.sylaro.servercomm.MyHandler;
import com.sylaro.servercomm.serverobjects.AvisosReply;
import com.sylaro.servercomm.serverobjects.ServerInterface;
import com.sylaro.servercomm.serverobjects.ServerVersionReply;

import org.json.JSONException;

/**
 * Actividad que contiene una vista Splash. Consulta además información inicial
 * y la versión de la aplicación
 */
public abstract class SplashActivity extends ParentActivity {
	public static final String TAG = "AndroidUtils";
	public static final String MSG_FIRSTTAB = "msg_firstTab";
	
	static {
		Log.i(TAG, "Haciendo referencia estatica de clase SplashActivity");
	}
	
	protected boolean DEBUG = false;

	/**
	 * Volatile because the timer thread reads it while the UI thread can clear it on a debug
	 * touch; clearing it ends the wait early.
	 */
	protected volatile boolean active = true; // Used to control splash duration

	protected int splashMinTime = 3000; // Duración mínima del splash

	protected int splashMaxTime = 10000; // Duración máxima del splash

	protected String receivedOrigenes = ""; // Cadena que almacena los origenes
											// de datos.

	protected boolean cupdate = false; // Indica que existe una actualización
										// crítica de la aplicación

	protected boolean lupdate = false; // Indica que existe una actualización de
										// la aplicación

	private String aviso = null;

	private boolean firstCall = true;

	protected ServerInterface server;

	public SplashActivity() {
		Log.i(TAG, "Haciendo referencia estatica de instancia SplashActivity");
		server = getServer();
	}

	// Intent que se lanza. Si es null se cogerá el intent que indique
	// getNextActivity()
	protected abstract Intent getIntentForNextActivity();

	// Nueva actividad a la que se llamará si no se ha especificado un intent
	// distinto con getIntentForNextActivity
	protected abstract Class<? extends Activity> getNextActivity();

	protected abstract ServerInterface getServer();

	protected abstract void consultaInit();

	// Método al que se le pasará información inicial de la aplicación
	protected abstract void loadInitInfo(Bundle savedInstanceState);

	protected int getLayoutId() {
		return R.layout.splash;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideActionBar();
		setContentView(getLayoutId());
		// consultaInit and loadInitInfo both run on the UI thread before the timer thread starts,
		// so the wait counts from after they return.
		this.consultaInit();
		
		// Thread for showing splash screen
		Thread splashThread = new Thread() {
			@Override
			public void run() {
				try {
					Log.i(TAG, "Iniciar hilo.");
					int waited = 0;
					// Polls every 100 ms, and waited grows only while still active: with
					// splashMaxTime 10000 the loop ends after 100 active ticks, or at the first
					// check after active goes false.
					while (active && (waited < splashMaxTime)) {
						sleep(100L);
						if (active) {
							waited += 100;
						}
					}
				} catch (InterruptedException e) {
					Log.e(TAG, "Error del hilo " + e.getMessage());
				} finally {
					// Runs even after an interrupt, so onEndedThread is always posted to the UI
					// thread once the wait ends, unless the splash has been left (Back) by then.
					active = false;
					Log.i(TAG, "Din del hilo");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!isFinishing())
								onEndedThread();
						}
					});
				}
			}
		};
		loadInitInfo(savedInstanceState);
		splashThread.start();
		Log.d(TAG, "Ejecutando en modo debug= " + false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		// A touch skips the splash only when DEBUG is set; the event is always consumed.
		if (evt.getAction() == MotionEvent.ACTION_DOWN && DEBUG) {
			active = false;
		}
		return true;

	}

	/**
	 * A critical update blocks everything, an optional update comes next, then a pending notice,
	 * and only with none of these does it move on.
	 */
	protected void onEndedThread() {
		if (cupdate) {
			onCriticalUpdate();
		} else if (lupdate) {
			onUpdate();
		} else if (aviso != null) {
			onShowAviso();
		} else {
			goToNextActivity();
		}
	}

	protected void goToNextActivity() {
		Log.i(TAG, "Cambiando a otra actividad");
		Intent intent = null;
		// A non-null intent from getIntentForNextActivity wins; otherwise an explicit intent for
		// the getNextActivity class is built.
		if (this.getIntentForNextActivity() != null) {
			intent = this.getIntentForNextActivity();
		} else {
			intent = new Intent(this, this.getNextActivity());
		}
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
		// Finishing the splash removes it from the back stack, so Back from the next screen
		// doesn't return here.
		finish();
	}

	protected void onShowAviso() {
		showTitledMessage(aviso, "Notificación",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Accepting the notice is the only way forward from this dialog.
						goToNextActivity();
					}
				});
	}

	protected void onUpdate() {
		showYesNoMessage(
				"Existe una versión más reciente de esta aplicación, ¿desea actualizarla?",
				null, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Yes opens the store; No continues as onEndedThread would without the
						// update, showing a pending notice before moving on.
						goToMarket(true);
					}

				}, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (aviso != null)
							onShowAviso();
						else
							goToNextActivity();
					}
				});
	}

	// Consultas
	private static final int MAX_PETITIONS = 3;

	private int versionAsked = 0;

	protected void askVersion() {
		// versionAsked is incremented after being logged, so the first call logs 0 and checks 1 <
		// 3. Calls one and two query the server, and the third, at count 3, shows the server error
		// instead.
		Log.i(TAG, "Splash Pidiendo version al servidor: " + versionAsked++);
		if (versionAsked < MAX_PETITIONS) {
			this.getServer().getVersion(handlerVersion);
		} else {
			showServerError();
		}
	}

	protected void onCriticalUpdate() {
		showMessage(
				"Esta versión está obsoleta y no puede seguir utilizándola, por favor actualícela para su correcto funcionamiento.",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// This dialog has no other button, so the app never moves past the splash
						// from here.
						goToMarket(false);
					}
				});
	}

	// ------------------------- Handlers
	// --------------------------------------------------------------------------
	MyHandler<ServerVersionReply> handlerVersion = new MyHandler<ServerVersionReply>(
			ServerVersionReply.class, "") {

		@Override
		public void doAction(ServerVersionReply response)
				throws IllegalStateException, JSONException, NullPointerException {

			// Worked example: installed version 5 with critical 4 and latest 7 sets lupdate;
			// installed 3 sets cupdate; 7 or higher clears both.
			int lversion = response.LASTVERSION;
			int criticalversion = response.CRITICALVERSION;
			try {
				int myversion = getPackageManager().getPackageInfo(getPackageName(),
						0).versionCode;
				Log.i(TAG, "Mi versión: " + myversion + " -lv: " + lversion
						+ " cv: " + criticalversion);
				if (myversion < criticalversion) {
					cupdate = true;
					lupdate = false;

				} else if (myversion < lversion) {
					cupdate = false;
					lupdate = true;
				} else {
					cupdate = lupdate = false;
				}
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "Error obteniendo versión: " + e.getMessage());
				cupdate = lupdate = false;
			}
		}

		@Override
		public void onError(ServerVersionReply reply) {
			Log.e(TAG,
					"Error obteniendo versión del servidor." + reply.ERROR);
			// Errors and null replies clear both flags, so a failed check leaves no update prompt
			// pending.
			cupdate = lupdate = false;
		}

		@Override
		public void onNullReply() {
			Log.e(TAG, "Error obteniendo versión del servidor.");
			cupdate = lupdate = false;
		}
	};

	MyHandler<AvisosReply> handlerAvisos = new MyHandler<AvisosReply>(
			AvisosReply.class, "") {
		@Override
		public void doAction(AvisosReply response) throws IllegalStateException,
				JSONException, NullPointerException {
			Log.i(TAG, "Splash handlerAvisos "
					+ (response != null ? response : "ini null"));
			if (response != null) {
				try {
					// Null or empty text leaves aviso as it was, so such a reply adds no notice
					// dialog.
					if (response.GETAVISOSREPLY != null
							&& !"".equals(response.GETAVISOSREPLY)) {
						aviso = response.GETAVISOSREPLY;
					}
				} catch (Exception e) {
					Log.e(TAG, "Error obteniendo avisos doaction: "
							+ e.getMessage());
				}
			}
		}

		@Override
		public void onError(AvisosReply reply) {
			Log.e(TAG, "Error obteniendo avisos del servidor: " + reply.ERROR);
		}

		@Override
		public void onNullReply() {
			Log.e(TAG, "Error null reply obteniendo avisos del servidor.");
		}
	};

	// --------------------------/ Handlers
	// --------------------------------------------------------------------------
	protected void goToMarket(boolean withReturn) {
		Log.i(TAG, "Ir al market con vuelta: " + withReturn);
		try {
			// Tries the store app's market: scheme first; when no activity handles it,
			// ActivityNotFoundException falls back to the web store page.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id="
							+ "com.example.transitapp")));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id="
							+ "com.example.transitapp")));
		}
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
		// The splash finishes either way, so returning from the store doesn't land back on it.
		finish();
	}

	private AlertDialog alertServerError = null;

	private boolean mostrarError = true;

	private void showServerError() {
		// mostrarError is cleared on first display, so at most one server error dialog appears per
		// activity instance, and a finishing activity gets none.
		if (mostrarError && !isFinishing()) {
			mostrarError = false;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(
					"Error de comunicación con el servidor, "
							+ "es posible que la información está desactualizada.")
					.setPositiveButton("Aceptar",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			alertServerError = builder.create();
			alertServerError.show();
		}
	}
}
