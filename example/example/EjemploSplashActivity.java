package example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.sylaro.servercomm.KSoap;
import com.sylaro.servercomm.serverobjects.ServerInterface;
import com.sylaro.splashview.SplashActivity;

/**
 * Ejemplo de uso de la librería: un splash que pide la versión al servidor de billetes por KSoap
 * (servidor en la propiedad del sistema ventamovil.server) y pasa a Inicio, o muestra el aviso
 * de actualización si esta versión es antigua.
 */
public class EjemploSplashActivity extends SplashActivity {

	@Override
	protected ServerInterface getServer() {
		return new KSoap() {
			public String getControlCode() { return ""; }
			public String getNamespace() { return "http://tempuri.org/"; }
			public String getServerUrl() { return System.getProperty("ventamovil.server"); }
		};
	}

	@Override
	protected void consultaInit() {
		askVersion();
	}

	@Override
	protected void loadInitInfo(Bundle savedInstanceState) {
		// Nada más que esperar: el splash dura lo mínimo.
		splashMaxTime = splashMinTime;
	}

	@Override
	protected Intent getIntentForNextActivity() {
		return null;
	}

	@Override
	protected Class<? extends Activity> getNextActivity() {
		return Inicio.class;
	}

	/** La actividad que sigue al splash. */
	public static class Inicio extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			TextView texto = new TextView(this);
			texto.setText("Inicio del ejemplo");
			setContentView(texto);
		}
	}
}
