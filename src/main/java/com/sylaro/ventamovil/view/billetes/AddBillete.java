/*
 * Fragment where the logged-in user links an existing ticket to their list by entering its number
 * and reference. onCreateView inflates the layout into createdView, which onActivityCreated then
 * uses to find the two fields before wiring the add and back buttons. The add button sends a
 * single ASIGNABILLETE query through makeConsulta, and the handler reports the server's answer
 * through parentTab.
 */
package com.sylaro.ventamovil.view.billetes;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.server.MyHandler;
import com.sylaro.ventamovil.server.ServerParentController;
import com.sylaro.ventamovil.server.serverObjects.AsignaBilleteReply;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;

import org.json.JSONException;

/**
 * Añadir billete a la lista
 *
 */
public class AddBillete extends InsideParentFragment {
	TextView bil, ref;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		createdView = super.onCreateView(inflater, container, savedInstanceState, R.layout.add_billete);
		return createdView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// If this lookup fails, bil and ref stay null, and the click listener also checks for that
		// before building the query.
		try {
			bil = (TextView) createdView.findViewById(R.id.editTextAddNumBillete);
			ref = (TextView) createdView.findViewById(R.id.editTextAddNumReferencia);
		} catch (Exception ex) {
			Log.e("AddBillete", "Error tomando campos bil y ref " + ex.getMessage());
		}

		// Both buttons are looked up in the activity, not in createdView.
		Button b = (Button) (getActivity().findViewById(R.id.buttonAddBillete));
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isOK() && bil != null && ref != null) {
					String[] consultas = new String[1];
					// For ticket 123 and reference AB1, the query reads ASIGNABILLETE
					// NBIL=123,NREF=AB1,IDU= followed by the user ID. Each typed value is passed
					// through reformatStringForServer first.
					consultas[0] = "ASIGNABILLETE NBIL="
							+ ServerParentController.reformatStringForServer(bil.getText().toString()) + ",NREF="
							+ ServerParentController.reformatStringForServer(ref.getText().toString()) + ",IDU="
							+ LogedUser.getUser().getUserID();
					makeConsulta(consultas, handler);
				}
			}
		});

		View volver = getActivity().findViewById(R.id.buttonAddBilleteVolver);

		volver.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				parentTab.goBack();
			}
		});

	}

	MyHandler<AsignaBilleteReply> handler = new MyHandler<AsignaBilleteReply>(AsignaBilleteReply.class, "") {
		@Override
		public void doAction(AsignaBilleteReply r) throws IllegalStateException, JSONException, NullPointerException {
			// Only "1" means success, and the parent's last update is set to null before the
			// confirmation message is shown.
			if (r.RES_ASIGNABILLETE.equals("1")) {
				parentTab.setLastUpdate(null);
				parentTab.showMessage("Billete " + bil.getText()
						+ " agregado correctamente. Consulte su lista de billetes.");
			} else {
				parentTab.showMessage("El número de billete o referencia introducidos no son válidos o el billete ya no existe.");
			}
		}

		// onNullReply shows a communication error when no reply arrives, while onError shows an
		// invalid-data message.
		@Override
		public void onNullReply() {
			parentTab.showMessage("Hubo un error de comunicación con el servidor. Por favor, inténtelo de nuevo más tarde.");
		}
		
		@Override
		public void onError(AsignaBilleteReply r) {
			parentTab.showMessage("El número de billete o referencia introducidos no son válidos.");
		}
	};

	/**
	 * Only checks that both fields are non-empty; whether the number and reference are valid is
	 * decided by the server's reply.
	 */
	@Override
	public boolean isOK() {
		// Comprobar que los datos introducidos son correctos

		// Comprobación rápida
		return bil.getText().length() > 0 && ref.getText().length() > 0;
	}

	@Override
	public Bundle getDataBundle() {
		// Returns the bundle that loadArguments last stored, unchanged.
		return previousInfo; // No va a cambiar
	}

	@Override
	protected void restoreState() {
		// No hay nada que restaurar, salvo los campos, pero
		// los miraremos en el momento de hacer la llamada al servidor
	}

	@Override
	public void loadArguments(Bundle b) {
		this.previousInfo = b;
	}
}
