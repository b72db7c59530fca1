/*
 * Activity that logs that no layout ID was passed and finishes straight away in onCreate. It shows
 * no options menu.
 */
package com.sylaro.ventamovil.view.compra;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

public class MensajesActivityBack extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("MensajesActiviy", "No se ha pasado ningún ID de layout para cargar");
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
}
