package com.sylaro.ventamovil.view.usuario;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylaro.ventamovil.ParentTabFragment;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.model.User;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;

/**
 * Datos del usuario con sesion iniciada: modificarlos o cerrar la sesion
 *
 */
public class UsuarioLogueado extends InsideParentFragment {

	private User user;

	public UsuarioLogueado() {
		// Para recrear el fragment
		this(LogedUser.getUser());
	}

	public UsuarioLogueado(User user) {
		super();
		this.user = user;
		idFunciones.put(R.id.buttonModificar, new Modificar());
		idFunciones.put(R.id.buttonCerrar, new CerrarSesion());
	}

	/**
	 * Takes effect the next time the view is created.
	 */
	public void setUser(User user) {
		this.user = user;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		createdView = super.onCreateView(inflater, container, savedInstanceState, R.layout.usuario_logueado);
		return createdView;
	}

	@Override
	protected void restoreState() {
		// Nombre y apellidos en la primera linea, email en la segunda
		((TextView) createdView.findViewById(R.id.textViewNombre)).setText(user.NOM + " " + user.AP1 + " "
				+ user.AP2 + "\n" + user.EMA);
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
		if (bundle != null) {
			previousInfo = bundle;
		}
	}

	// Funciones para los botones (se asociaran a la id del boton)
	class Modificar extends Functor {

		@Override
		public void execute() {
			parentTab.siguiente(UsuarioLogueado.this, ParentTabFragment.MultipleActionType.MODIFICA);
		}
	}

	class CerrarSesion extends Functor {

		@Override
		public void execute() {
			// TabsActivity reloads the user from SharedPreferences on every tab change, so the
			// stored user goes before the session is closed.
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
			editor.remove(LogedUser.SHARED_USR_ID_KEY);
			editor.remove(LogedUser.SHARED_USR_JSON_KEY);
			editor.commit();
			LogedUser.closeSession();
			Log.i("UsuarioLogueado", "Sesión cerrada");
			parentTab.siguiente(UsuarioLogueado.this, ParentTabFragment.MultipleActionType.NOINICIA);
		}
	}
}
