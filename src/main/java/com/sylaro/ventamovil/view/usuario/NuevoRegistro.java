/*
 * Runs one contact-data form for both signing up and editing the logged-in user, on top of
 * DatosContacto. restoreState picks the mode from LogedUser.isLogedIn(), and onCambiarPass
 * switches edit mode into password change by setting cambiandoContraseña. When the Siguiente
 * functor runs and isOK() holds, getUserToSend builds a User from getDataBundle and
 * sendUserToServer sends it as SETUSERDATA. handler shows the result; on success it refreshes and
 * saves the logged-in user when there is one, then calls parentTab.goBack.
 */
package com.sylaro.ventamovil.view.usuario;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sylaro.security.Passwords;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.model.User;
import com.sylaro.ventamovil.server.ErrorCodes;
import com.sylaro.ventamovil.server.MyHandler;
import com.sylaro.ventamovil.server.ServerParentController;
import com.sylaro.ventamovil.server.serverObjects.SetUserDataReply;
import com.sylaro.ventamovil.view.elements.DatosContacto;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;

import org.json.JSONException;

public class NuevoRegistro extends DatosContacto {

	/**
	 * Set true only by onCambiarPass; it decides in getDataBundle whether the two password fields
	 * mean old plus new or the single sign-up password.
	 */
	private boolean cambiandoContraseña = false;
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		((Button) getActivity().findViewById(R.id.buttonUpdatePass))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onCambiarPass();
					}
				});

		// On focus loss the new password needs at least 4 characters: "abc" gets the error text,
		// "abcd" clears it.
		setDoubleListener(R.id.editTextPassNuevaRegistro,
				new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (!hasFocus) {
							TextView textView = (TextView) v;
							if (textView.getText().length() < 4) {
								textView.setError("Mínimo 4 caracteres");
							} else {
								textView.setError(null);
							}
						}
					}
				});

	}

	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	

	@Override
	protected void restoreState() {
		try {
			// The account section is shown in both modes; a failure here is only logged.
			createdView.findViewById(R.id.datosLinearLayoutCuentaUsuario).setVisibility(View.VISIBLE);
		}catch(Exception e){
			Log.e("NuevoRegistro","Error quitando layout cuenta "+e.getMessage());
		}
		// Edit mode: the username is filled and locked, the password field is hidden and disabled,
		// and the change-password button is shown.
		if (LogedUser.isLogedIn()) {
			User user = LogedUser.getUser();
			createdView.findViewById(R.id.editTextPassRegistro).setVisibility(
					View.GONE);
			createdView.findViewById(R.id.buttonUpdatePass).setVisibility(
					View.VISIBLE);
			// MODO EDICIÓN DE DATOS de contacto.
			((EditText) createdView.findViewById(R.id.editTextUserRegistro))
					.setText(user.USER);
			createdView.findViewById(R.id.editTextUserRegistro).setEnabled(false);
			createdView.findViewById(R.id.editTextPassRegistro).setEnabled(false);
			((EditText) createdView.findViewById(R.id.editTextName))
					.setText(user.getName());
			((EditText) createdView.findViewById(R.id.editTextApe1))
					.setText(user.AP1);
			((EditText) createdView.findViewById(R.id.editTextApe2))
					.setText(user.AP2);
			((EditText) createdView.findViewById(R.id.editTextDni))
					.setText(user.DNI);
			((EditText) createdView.findViewById(R.id.editTextTelefono))
					.setText(user.TEL);
			Log.i("VentaMovil", "Email del usuario logueado : " + user.EMA);
			((EditText) createdView.findViewById(R.id.editTextMail))
					.setText(user.EMA);
			((EditText) createdView.findViewById(R.id.editTextMailRepe))
					.setText(user.EMA);
			createdView.buildDrawingCache();
			createdView.destroyDrawingCache();

		} else {
			// Sign-up mode: the password field is shown and the change-password button hidden.
			createdView.findViewById(R.id.buttonUpdatePass).setVisibility(
					View.GONE);
			createdView.findViewById(R.id.editTextPassRegistro).setVisibility(
					View.VISIBLE);

		}
	}

	
	/**
	 * Shows both password fields empty and enabled, the first labelled as the old password, and
	 * sets the mode flag read by getDataBundle.
	 */
	public void onCambiarPass() {
		createdView.findViewById(R.id.buttonUpdatePass).setVisibility(
				View.GONE);
		createdView.findViewById(R.id.editTextPassRegistro).setVisibility(
				View.VISIBLE);
		createdView.findViewById(R.id.editTextPassNuevaRegistro)
				.setVisibility(View.VISIBLE);
		((EditText) createdView.findViewById(R.id.editTextPassRegistro))
				.setText("");
		((EditText) createdView.findViewById(R.id.editTextPassNuevaRegistro))
				.setText("");
		((EditText) createdView.findViewById(R.id.editTextPassRegistro)).setHint("Contraseña Anterior");
		createdView.findViewById(R.id.editTextPassRegistro).setEnabled(true);
		createdView.findViewById(R.id.editTextPassNuevaRegistro).setEnabled(true);
		cambiandoContraseña = true;
	}

	@Override
	public Bundle getDataBundle() {
		// Starts from the DatosContacto bundle; username and password keys are added only when
		// isOK() holds.
		Bundle data = super.getDataBundle();
		if (isOK()) {
			Log.i("NuevoRegistro", "get databundle Nuevo registro");
			String usuario = ServerParentController
					.reformatStringForServer(((EditText) createdView
							.findViewById(R.id.editTextUserRegistro))
							.getText().toString());
			data.putString(msgUsuario, usuario);
			// Empty fields stay "" instead of being passed to digestSha256.
			String hashedpass = "";
			String hashedOldPass = "";
			String oldPass = ((EditText) createdView
					.findViewById(R.id.editTextPassRegistro)).getText()
					.toString();
			if (oldPass != null && !oldPass.isEmpty()) {
				hashedOldPass = Passwords.digestSha256(oldPass);
			}
			String newPass = ((EditText) createdView
					.findViewById(R.id.editTextPassNuevaRegistro)).getText()
					.toString();
			if (newPass != null && !newPass.isEmpty()) {
				hashedpass = Passwords.digestSha256(newPass);
			}
			// Example: in change mode with "old1" and "new12" typed, msgPassword holds the digest
			// of "new12" and msgOldPassword that of "old1"; at sign-up msgPassword holds the
			// digest of the first field and the second field is ignored.
			if (cambiandoContraseña) {
				data.putString(msgPassword, hashedpass);
				data.putString(msgOldPassword, hashedOldPass);
			} else {// Registro de nuevo usuario
				data.putString(msgPassword, hashedOldPass);
			}
		}
		return data;
	}

	@Override
	public void loadArguments(Bundle dataBundle) {
		// A null bundle keeps the one already held.
		if (dataBundle != null) {
			previousInfo = dataBundle;
		}
	}

	public void sendUserToServer(User u) {
		String[] params = new String[1];
		// Sends a one-element query: SETUSERDATA followed by the User's encapsulated parameters,
		// with the reply sent to handler.
		params[0] = "SETUSERDATA " + u.encapsuleParamsForServer();
		makeConsulta(params, handler);
	}

	// HANDLER

	MyHandler<SetUserDataReply> handler = new MyHandler<SetUserDataReply>(
			SetUserDataReply.class, "SETUSERDATAREPLY") {
		
		// Runs on a successful reply; the message chosen depends on whether this was an edit of a
		// logged-in user or a new account.
		@Override
		public void doAction(SetUserDataReply reply) throws IllegalStateException, JSONException, NullPointerException {

			Log.i("NuevoRegistro","Handler No hubo error");
			parentTab
					.showMessage(LogedUser.isLogedIn() ? getResources()
							.getString(R.string.usuario_modificado_correctamente)
							: getResources().getString(
									R.string.usuario_creado_correctamente));
			if (LogedUser.isLogedIn()) {
				// For an edit, LogedUser is replaced by the data just sent, which getUserToSend
				// re-reads from the form, and its JSON is saved again so the stored copy matches;
				// goBack then returns to the logged-in view.
				LogedUser.setUser(getUserToSend());
				PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(LogedUser.SHARED_USR_JSON_KEY, LogedUser.getUser().getJSON()).commit();
			}
			parentTab.goBack();

		}

		@Override
		public void onError(SetUserDataReply reply) {
			Log.i("NuevoRegistro","Handler error");
			// Error code "3100" is the one that also marks the username field "Ya existe" and
			// focuses it; a message is shown for every code.
			if (reply.ERROR.equals("3100")) {
				((EditText) getActivity().findViewById(
						R.id.editTextUserRegistro)).setError("Ya existe");
				((EditText) getActivity().findViewById(
						R.id.editTextUserRegistro)).requestFocus();
			}
			parentTab.showMessage(ErrorCodes.getErrorStringForCode(reply.ERROR));

		}

		@Override
		public void onNullReply() {
			// No reply body: only a generic communication error is shown.
			Log.i("NuevoRegistro","Handler null reply");
			parentTab
					.showMessage("Ocurrió un error de comunicación con el servidor. Inténtelo de nuevo más tarde");

		}


	};

	protected User getUserToSend() {
		// Calls getDataBundle again, so the current form contents are read at send time.
		Bundle bundle = getDataBundle();
		User u = new User();
		// LOGUEADO?
		u.ID = ServerParentController
				.reformatStringForServer(LogedUser.isLogedIn() ? LogedUser.getUser().getUserID() : "0");
		u.USER = ServerParentController
				.reformatStringForServer(LogedUser.isLogedIn() ? LogedUser.getUser().USER
						: bundle.getString(msgUsuario));
		u.PASS = bundle.getString(msgPassword);
		// OLDPASS is set only when the key exists, which getDataBundle adds only in
		// password-change mode.
		if (bundle.containsKey(msgOldPassword)){
			u.OLDPASS = bundle.getString(msgOldPassword);
		}
		u.NOM = ServerParentController
				.reformatStringForServer(bundle.getString(msgNombre));
		u.AP1 = ServerParentController
				.reformatStringForServer(bundle.getString(msgApellido1));
		u.AP2 = ServerParentController
				.reformatStringForServer(bundle.getString(msgApellido2));
		u.DNI = ServerParentController
				.reformatStringForServer(bundle.getString(msgDNI));
		u.TEL = ServerParentController
				.reformatStringForServer(bundle.getString(msgTelefono));
		u.EMA = ServerParentController
				.reformatStringForServer(bundle.getString(msgMail));
		u.TIP = "INT";
		return u;
	}

	// ///////////////EXTENDS GET SIGUIENTE
	@Override
	protected InsideParentFragment.Functor getSiguiente() {
		// Supplies the Siguiente functor used for this form's next action.
		return new NuevoRegistro.Siguiente();
	}

	class Siguiente extends InsideParentFragment.Functor {
		@Override
		public void execute() {
			// Nothing is sent unless isOK() holds.
			boolean ok = isOK();
			Log.i("NuevoRegistro", "EL ok... " + ok);
			if (ok) {
				sendUserToServer(getUserToSend());
			}
		}
	}

}
