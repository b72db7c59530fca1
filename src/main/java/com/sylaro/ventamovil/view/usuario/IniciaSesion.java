/*
 * Runs the login screen and its three buttons. onIniciaSesion checks both fields, disables the
 * login button and sends a GETUSERDATA query through makeConsulta, with the reply delivered to
 * handler. handler parses the reply into a User and, on ERROR "0", sets LogedUser, saves the ID
 * and user JSON in the default SharedPreferences and asks parentTab to advance with INICIA. The
 * register and recover buttons only call parentTab.siguiente with their own action. The screen
 * edits no shared data, so it passes the bundle it received on unchanged.
 */
package com.sylaro.ventamovil.view.usuario;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sylaro.security.Passwords;
import com.sylaro.utils.MyJSONParser;
import com.sylaro.ventamovil.ParentTabFragment;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.model.User;
import com.sylaro.ventamovil.server.ErrorCodes;
import com.sylaro.ventamovil.server.ServerParentController;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;
import com.sylaro.ventamovil.view.elements.MyThinEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class IniciaSesion extends InsideParentFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		    // Inflates R.layout.inicia_sesion through the parent's helper.
		    return super.onCreateView(inflater, container, savedInstanceState,
				R.layout.inicia_sesion);
	}

	@Override
	protected void restoreState() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Listeners are attached here because the buttons are found with
		// getActivity().findViewById, which needs the layout already attached to the activity.
		super.onActivityCreated(savedInstanceState);
		((Button) getActivity().findViewById(R.id.buttonIniciar)).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onIniciaSesion();
					}
				});

		((Button) getActivity().findViewById(R.id.buttonRegistrar)).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onRegistrar();
					}
				});
		((Button) getActivity().findViewById(R.id.buttonRecordarPass)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onRecordarPass();
					}
				});
	}

	// ////////////LISTENER: GET SERVER REPLY
	Handler handler = new Handler() {
		// Receives the server reply; returns at once if the fragment is detached, since every
		// later step reads activity views.
		@Override
		public void handleMessage(Message msg) {
			/* obtain the extended data */
			if (getActivity() == null) {
				return;
			}
			Bundle stuff = msg.getData();
			if (stuff != null) {
				// The raw reply text arrives under the "receivedString" key; an empty string is
				// treated as a connection failure.
				String receivedString = stuff.getString("receivedString");
				Log.i("VentaMovil", "receivedString: " + receivedString);
				// Re-enables the login button that onIniciaSesion disabled, whatever the outcome;
				// the null check covers the screen having been swapped out meanwhile.
				if (getActivity().findViewById(R.id.buttonIniciar)!= null){
			(getActivity().findViewById(R.id.buttonIniciar))
						.setEnabled(true);
				}
				if (receivedString.isEmpty()) {
					parentTab.showMessage("Hubo un error de conexión, por favor vuelva a intentarlo más tarde");
					
				} else {
					try {
						// Hay respuesta del servidor
						MyJSONParser.setPrivacyLevel(2);
						JSONObject json = new JSONObject(receivedString);
						// USER is then taken from the typed username field rather than from the
						// reply, and doTrim is applied to the result.
						User u = User.populateFromJSONServer(receivedString);
						if (getActivity().findViewById(R.id.editTextUser) != null) {
							u.USER = ((TextView) getActivity().findViewById(R.id.editTextUser)).getText().toString();
							u.doTrim();
						}
						Log.i("VentaMovil", json.toString());
						// CONTESTACIÓN DEL SERVER
						if (u != null) {
							// ERROR "0" marks a successful login; any other code is turned into a
							// message by ErrorCodes.getErrorStringForCode.
							if (u.ERROR != null && u.ERROR.equalsIgnoreCase("0")) {
								// LOGIN CORRECTO
								if (!u.getUserID().equals("0")) {
									if (getActivity().findViewById(R.id.editTextUser) != null && getActivity().findViewById(R.id.editTextPass) != null) {
										((TextView) getActivity().findViewById(R.id.editTextUser)).setText("");
										((TextView) getActivity().findViewById(R.id.editTextPass)).setText("");
									}
									// BEFORE we change panel, perform login
									LogedUser.setUser(u);
									// Saves the ID and the user JSON under LogedUser's keys;
									// commit() writes synchronously, so both are stored before the
									// screen changes.
									SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
									SharedPreferences.Editor editor = prefs.edit();
									editor.putString(LogedUser.SHARED_USR_ID_KEY, LogedUser.getUser().getUserID());
									Log.i("IniciaSesion", "Pre generate JSON");
									// DEBUG is switched on only for the single getJSON call and
									// then reset.
									MyJSONParser.DEBUG = true;
									String JSON = LogedUser.getUser().getJSON();
									MyJSONParser.DEBUG = false;
									Log.i("IniciaSesion", "JSON a guardar: " + JSON);
									editor.putString(LogedUser.SHARED_USR_JSON_KEY, JSON);
									editor.commit(); // commit changes
									Log.i("IniciaSesion", "ID and User guardados en SharedPrefs");
								}
								// LogedUser.setUser must run before this call, because TabUsuario
								// builds the logged-in view from LogedUser.getUser().
								parentTab.siguiente(IniciaSesion.this, ParentTabFragment.MultipleActionType.INICIA);

							} else {
								// LOGIN INCORRECTO
								parentTab.showMessage(ErrorCodes.getErrorStringForCode(u.ERROR));
							}
						}

					} catch (JSONException e) {
						(getActivity().findViewById(R.id.buttonIniciar)).setEnabled(true);
						parentTab.showMessage("Hubo un error de conexión, por favor vuelva a intentarlo más tarde");
						Log.e("IniciaSesion", "JSON exception con datos recibidos: " + e.getMessage());
					}

				}

			}
		}
	};

	public void onIniciaSesion() {
		String usuario = ((MyThinEditText) getActivity().findViewById(R.id.editTextUser)).getString();
		String pass = ((MyThinEditText) getActivity().findViewById(R.id.editTextPass)).getString();
		// An empty username or password stops here with a message and sends nothing.
		if (usuario.isEmpty() || pass.isEmpty()) {
			parentTab.showMessage("Por favor, rellene usuario y contraseña");
		} else {
			// The username is reformatted and the password passed through Passwords.digestSha256
			// before sending; disabling the button blocks a second request until handler
			// re-enables it.
			usuario = ServerParentController.reformatStringForServer(usuario);
			getActivity().findViewById(R.id.buttonIniciar).setEnabled(false);
			((MyThinEditText) getActivity().findViewById(R.id.editTextUser)).clearFocus();
			((MyThinEditText) getActivity().findViewById(R.id.editTextPass)).clearFocus();
			getActivity().findViewById(R.id.buttonIniciar).clearFocus();
			// The query is a one-element array holding the command string; the reply goes to
			// handler.
			makeConsulta(new String[] { "GETUSERDATA user='" + usuario + "',pass='" + Passwords.digestSha256(pass) + "'" }, handler);
			hideSoftKeyboard();
			Toast.makeText(getActivity(), "Iniciando...", Toast.LENGTH_SHORT).show();

		}
	}

	/**
	 * Acts only when an EditText holds focus and uses the password field's window token to close
	 * the keyboard; any exception is logged and ignored.
	 */
	private void hideSoftKeyboard() {
		// Check if no view has focus:
		try {
			if (getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus() instanceof EditText) {
				InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(getActivity().findViewById(R.id.editTextPass).getWindowToken(), 0);
			}
		} catch (Exception e) {
			Log.i("VentaMovil", "IniciaSesion.hideSoftKeyboard error " + e + ": " + e.getMessage());
		}
	}

	public void onRegistrar() {
		// llamamos a tab superior y que cree el registro
		parentTab.siguiente(this, ParentTabFragment.MultipleActionType.REGISTRA);
	}

	public void onRecordarPass() {
		// llamamos a tab superior para recuperar la contraseña
		parentTab.siguiente(this, ParentTabFragment.MultipleActionType.REPASSWORD);
	}

	/**
	 * Returns previousInfo unchanged so the bundle from the previous screen passes through.
	 */
	@Override
	public Bundle getDataBundle() {

		// Not this object's responsability because we do not  edit the data in this class
		return previousInfo;
	}

	@Override
	public void loadArguments(Bundle dataBundle) {
		// A null bundle keeps the one already held.
		if (dataBundle != null) {
			previousInfo = dataBundle;
		}
	}

	@Override
	public boolean isOK() {
		// Always true, so TabUsuario.siguiente always forwards this screen's getDataBundle.
		return true;

	}
}
