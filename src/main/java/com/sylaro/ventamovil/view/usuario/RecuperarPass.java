/*
 * Lets the user ask the server to send a new password to an email address. The constructor ties
 * each button id to its action. Enviar checks the email and sends one request through
 * makeConsulta, and the server's answer comes back to the handler. On success the handler shows a
 * notice and moves to the next step. On an error it shows the text for the code, and with no reply
 * it shows a communication message. Volver goes back, and the bundle received is passed on
 * unchanged.
 */
package com.sylaro.ventamovil.view.usuario;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.server.ErrorCodes;
import com.sylaro.ventamovil.server.MyHandler;
import com.sylaro.ventamovil.server.ServerParentController;
import com.sylaro.ventamovil.server.serverObjects.BasicServerReply;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;

/**
 * Pide al servidor una contraseña nueva para el email del usuario
 *
 */
public class RecuperarPass extends InsideParentFragment {

	public RecuperarPass() {
		idFunciones.put(R.id.buttonRecordarPassEnviar, new Enviar());
		idFunciones.put(R.id.buttonRecordarPassVolver, new Volver());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept in createdView because Enviar reads the email field from it when clicked.
		createdView = super.onCreateView(inflater, container, savedInstanceState, R.layout.recuperar_pass);
		return createdView;
	}

	/**
	 * The answer is read under the key GETNEWPASSREPLY. Only its ERROR code matters, so the basic
	 * reply type is enough.
	 */
	MyHandler<BasicServerReply> handler = new MyHandler<BasicServerReply>(BasicServerReply.class, "GETNEWPASSREPLY") {
		@Override
		public void doAction(BasicServerReply reply) {
			// The notice is shown before moving to the next step.
			parentTab.showMessage("Se le enviará una nueva contraseña a su email en breve.");
			parentTab.siguiente(RecuperarPass.this);
		}

		@Override
		public void onError(BasicServerReply reply) {
			// 1001: email desconocido
			parentTab.showMessage(ErrorCodes.getErrorStringForCode(reply.ERROR));
		}

		@Override
		public void onNullReply() {
			parentTab.showMessage("Hubo un error de comunicación con el servidor. Por favor, inténtelo de nuevo más tarde.");
		}
	};

	// Funciones para los botones (se asociaran a la id del boton)
	class Enviar extends Functor {

		@Override
		public void execute() {
			// The email is read at click time, so later edits are taken into account.
			EditText mail = (EditText) createdView.findViewById(R.id.editTextMailRecuperar);
			// Misma comprobacion que DatosContacto
			if (!Patterns.EMAIL_ADDRESS.matcher(mail.getText()).matches()) {
				// The error is marked on the field, focus moves there and a message is shown, and
				// nothing is sent.
				mail.setError("No es un mail v\u00e1lido.");
				mail.requestFocus();
				parentTab.showMessage("No es un mail v\u00e1lido.");
				return;
			}
			// Clears the mark left by an earlier failed attempt.
			mail.setError(null);
			// The email is reformatted for the server before getNewPass builds the request, and
			// only one request goes in the array.
			makeConsulta(new String[] { server.getNewPass(ServerParentController.reformatStringForServer(mail.getText().toString())) }, handler);
		}
	}

	class Volver extends Functor {

		@Override
		public void execute() {
			parentTab.goBack();
		}
	}

	@Override
	protected void restoreState() {
	}

	@Override
	public boolean isOK() {
		return true;
	}

	@Override
	public Bundle getDataBundle() {
		return previousInfo;
	}

	@Override
	public void loadArguments(Bundle bundle) {
		// A null bundle keeps the one held before.
		if (bundle != null) {
			previousInfo = bundle;
		}
	}
}
