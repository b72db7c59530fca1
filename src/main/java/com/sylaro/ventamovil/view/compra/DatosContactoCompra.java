/*
 * Contact-data step of the purchase flow, built on DatosContacto. It hides the account section.
 * When a user is logged in, it fills the contact fields from that user and locks the user and
 * password fields. Advancing goes through the Siguiente functor returned by getSiguiente, which
 * checks isOK before calling parentTab.siguiente with this fragment.
 */
package com.sylaro.ventamovil.view.compra;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.model.User;
import com.sylaro.ventamovil.view.elements.DatosContacto;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;

public class DatosContactoCompra extends DatosContacto {
	LinearLayout datosLinearLayout;

	@Override
	public void loadArguments(Bundle previousInfo) {
		// A null bundle is ignored, so any bundle stored earlier is kept.
		if (previousInfo != null){
			this.previousInfo = previousInfo;
			try {
				Log.i("VentaMovil", "datos " + previousInfo.getString("msgOrigenName"));
			} catch (Exception e) {
				Log.e("VentaMovil","Mi fallo "+e.getMessage());
			}
		}
	}
	
	@Override
	protected void restoreState() {
		// Quitamos el apartado de cuenta.
		try {
			// A failure here, such as the section not being found, is only logged, so the rest of
			// the setup still runs.
			createdView.findViewById(R.id.datosLinearLayoutCuentaUsuario).setVisibility(View.GONE);
		} catch (Exception e) {
			Log.e("NuevoRegistro","Error quitando layout cuenta "+e.getMessage());
		}
		
		
		
		if (LogedUser.isLogedIn()){
			
			User user = LogedUser.getUser();
			
			// A logged-in user is not asked for a password: its field is hidden and disabled, and
			// the username is shown read-only.
			createdView.findViewById(R.id.editTextPassRegistro).setVisibility(View.GONE);
			
			((EditText)createdView.findViewById(R.id.editTextUserRegistro)).setText(user.USER);
			createdView.findViewById(R.id.editTextUserRegistro).setEnabled(false);
			createdView.findViewById(R.id.editTextPassRegistro).setEnabled(false);

			((EditText)createdView.findViewById(R.id.editTextName)).setText(user.getName());
			((EditText)createdView.findViewById(R.id.editTextApe1)).setText(user.AP1);
			((EditText)createdView.findViewById(R.id.editTextApe2)).setText(user.AP2);
			((EditText)createdView.findViewById(R.id.editTextDni)).setText(user.DNI);
			((EditText)createdView.findViewById(R.id.editTextTelefono)).setText(user.TEL);
			// The email goes into both the email and repeat-email fields, so the two always match
			// for a logged-in user.
			Log.i("VentaMovil", "Email del usuario logueado : "+user.EMA);
			((EditText)createdView.findViewById(R.id.editTextMail)).setText(user.EMA);
			((EditText)createdView.findViewById(R.id.editTextMailRepe)).setText(user.EMA);
			
			createdView.buildDrawingCache();
			createdView.destroyDrawingCache();
			
		}
	}// restoreState()
	
	
	
	
	class Siguiente extends InsideParentFragment.Functor {

		@Override
		public void execute() {
			boolean ok = isOK();
			Log.i("DatosContactoCompra", "EL ok... "+String.valueOf(ok));
			// Only a passing isOK moves the flow on; otherwise the press has no effect.
			if (ok)
				parentTab.siguiente(DatosContactoCompra.this);
		}
		
	}

	@Override
	protected Functor getSiguiente() {
		return new Siguiente();
	}
}
