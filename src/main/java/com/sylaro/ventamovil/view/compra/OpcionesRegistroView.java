/*
 * Registration-options step with three buttons: log in, register, or continue without a session.
 * The constructor maps each button id to a functor in idFunciones. Each functor calls
 * parentTab.siguiente with this fragment and its own MultipleActionType: INICIA, REGISTRA or
 * NOINICIA. The step always passes isOK and hands on the bundle received in loadArguments
 * unchanged.
 */
package com.sylaro.ventamovil.view.compra;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sylaro.ventamovil.ParentTabFragment;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;

public class OpcionesRegistroView extends InsideParentFragment {

	public OpcionesRegistroView() {
		idFunciones.put(R.id.buttonRegistroInicia, new IniciarSesion());
		idFunciones.put(R.id.buttonRegistroRegistrar, new Registrar());
		idFunciones.put(R.id.buttonRegistroNoIniciar, new NoIniciarSesion());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		createdView = super.onCreateView(inflater, container, savedInstanceState, R.layout.opciones_registro);
		
		// Arguments are read right after inflation; the fragment's bundle is stored only when it
		// is not null.
		loadArguments(getArguments());

		return createdView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Calls loadArguments again with the bundle already stored. With a non-null bundle this
		// only stores it again and logs its origin name; with null it does nothing.
		loadArguments(previousInfo);
	}
	


	@Override
	public boolean isOK() {
		Log.i("VentaMovil", "Claro que el registro está ok, no hay nada que el usuario pueda romper.");
		return true;
	}

	@Override
	protected void restoreState() {
	}

	@Override
	public Bundle getDataBundle() {
		return previousInfo;
	}

	// Funciones para los botones (se asociaran a la id del boton)
	class IniciarSesion extends Functor{

		@Override
		public void execute() {
			Log.i("Registro","Iniciar Sesión.");
			parentTab.siguiente(OpcionesRegistroView.this, ParentTabFragment.MultipleActionType.INICIA);
		}
	}
	
	class Registrar extends Functor{

		@Override
		public void execute() {
			Log.i("Registro","registrar");

			parentTab.siguiente(OpcionesRegistroView.this, ParentTabFragment.MultipleActionType.REGISTRA);
		}
	}
	
	class NoIniciarSesion extends Functor{

		@Override
		public void execute() {
			Log.i("Registro","Continuar sin sesión");
			parentTab.siguiente(OpcionesRegistroView.this, ParentTabFragment.MultipleActionType.NOINICIA);
		}
	}

	@Override
	public void loadArguments(Bundle previousInfo) {
		
		
		// Null leaves the stored bundle as it is; a missing msgOrigenName key just logs null.
		if (previousInfo != null){
			this.previousInfo = previousInfo;
			
			try {
				Log.i("VentaMovil", "registro " + previousInfo.getString("msgOrigenName"));
			} catch (Exception e) {
				Log.e("VentaMovil","Mi fallo "+e.getMessage());
			}
		}
	}

}
