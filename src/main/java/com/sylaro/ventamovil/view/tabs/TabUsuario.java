/*
 * Runs the user tab's inner screens: login, sign-up or profile edit, the logged-in view and
 * password recovery. getFirstFragment picks the start screen from LogedUser.isLogedIn(). siguiente
 * moves forward from the calling screen and action, and goBack moves backward or hands the back
 * press to TabsActivity.realOnBackPressed. The shared field currentFragment must always name the
 * fragment now in R.id.fragment_container, because every swap removes it before adding the next
 * one. Login, logged-in and recovery screens are created once and reused, while the registration
 * or edit form is built fresh each time it is opened.
 */
package com.sylaro.ventamovil.view.tabs;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;

import com.sylaro.ventamovil.ParentTabFragment;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;
import com.sylaro.ventamovil.view.usuario.IniciaSesion;
import com.sylaro.ventamovil.view.usuario.NuevoRegistro;
import com.sylaro.ventamovil.view.usuario.RecuperarPass;
import com.sylaro.ventamovil.view.usuario.UsuarioLogueado;

public class TabUsuario extends ParentTabFragment{

	/**
	 * Login, logged-in and recovery fragments are cached here on first use; nuevoRegistro and
	 * modifica are replaced on every call to their getters and cleared on NOINICIA.
	 */
	InsideParentFragment iniciaSesion;
	InsideParentFragment nuevoRegistro;
	InsideParentFragment modifica;
	InsideParentFragment usuarioLogueado;
	InsideParentFragment recPassword;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i("TabUsuario","onActivityCreated");
	}
	
	
	@Override
	public InsideParentFragment getFirstFragment() {
	 	// With a logged-in user this returns the UsuarioLogueado screen refreshed with that user,
	 	// otherwise the login screen, and records it as currentFragment so later swaps remove the
	 	// right view.
	 	currentFragment = LogedUser.isLogedIn() ? getUsuarioLogueado():getIniciaSesion();
		return currentFragment ;
	}
	
	@Override
	public void goBack() {
		Log.i("TabUsuario","goBack currentFragment "+currentFragment.getClass().getSimpleName()+" - current "+currentFragment.getClass().getSimpleName());
		// Login and logged-in are the tab's start screens, so back from either leaves the tab
		// through the activity instead of swapping views.
		if (currentFragment instanceof IniciaSesion){
			Log.i("TabUsuario","Ventana inicial iniciasesion --> salimos");
			((TabsActivity)getActivity()).realOnBackPressed();
		}else if(currentFragment  instanceof NuevoRegistro){
			// The same NuevoRegistro class serves sign-up and profile edit, so back returns to the
			// logged-in view when someone is logged in, and to login otherwise.
			if (LogedUser.isLogedIn()){
				// Each swap removes currentFragment, adds the target tagged with its simple class
				// name and fades it in; currentFragment is updated afterwards so the next call
				// removes the view now shown.
				getFragmentManager().beginTransaction().remove(currentFragment).add(R.id.fragment_container, getUsuarioLogueado(), getUsuarioLogueado().getClass().getSimpleName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
				currentFragment = getUsuarioLogueado();
			}else{
				getFragmentManager().beginTransaction().remove(currentFragment).add(R.id.fragment_container, getIniciaSesion(), getIniciaSesion().getClass().getSimpleName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
				currentFragment  = getIniciaSesion();				
			}
		}else if(currentFragment  instanceof UsuarioLogueado){
			Log.i("TabUsuario","Ventana inicial logueado --> salimos");
			((TabsActivity)getActivity()).realOnBackPressed();
		}else if(currentFragment  instanceof RecuperarPass){
			Log.i("TabUsuario","Ventana recuperar  pass--> Volvemos a iniciar sesión");
				getFragmentManager().beginTransaction().remove(currentFragment).add(R.id.fragment_container, getIniciaSesion(), getIniciaSesion().getClass().getSimpleName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
				currentFragment  = getIniciaSesion();			
		}else {
			// An unhandled screen type is only logged and currentFragment stays as it was.
			Log.e("TabUsuario","goback No hay coincidencias. AÑADIR instanceof nueva clase "+currentFragment.getClass().getSimpleName());
		}
	}

	@Override
	public void siguiente(InsideParentFragment origen, MultipleActionType action) {
		InsideParentFragment newFragment = null;
		Log.i("VentaMovil","Siguiente desde tabusuario. Llama "+origen.getClass()+"- Estamos en item ");
		if (origen instanceof IniciaSesion){
			// From login, INICIA opens the logged-in view, REPASSWORD opens recovery and any other
			// action, such as REGISTRA, opens a new empty registration form.
			switch (action){
			case INICIA: newFragment = getUsuarioLogueado();break;
			case REPASSWORD: newFragment = getRecPassword();break;
			default: newFragment = getNuevoRegistro();break;
			}
		}else if (origen instanceof NuevoRegistro){
			newFragment = getIniciaSesion();
		}else if (origen instanceof UsuarioLogueado   ){
			switch(action){
			// Logging out returns to login and drops both form references so the next sign-up or
			// edit starts from a new instance.
			case NOINICIA: 
				newFragment = getIniciaSesion();
				nuevoRegistro = null;
				modifica = null;
				break;
			// Any other action from the logged-in view opens a new NuevoRegistro, which shows edit
			// mode because a user is logged in when its restoreState runs.
			default: newFragment = getModificaDatos();break;
			}
		} else if (origen instanceof RecuperarPass){
			newFragment = getIniciaSesion();					
		}else  {
			Log.e("TabUsuario","No hay coincidencias. AÑADIR instanceof nueva clase "+origen.getClass().getSimpleName());			
		}
		getFragmentManager().beginTransaction().remove(currentFragment).add(R.id.fragment_container, newFragment, newFragment.getClass().getSimpleName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
		// Data moves forward only when the origin reports isOK(); otherwise the target gets null,
		// which the shown loadArguments methods ignore, keeping their earlier bundle.
		newFragment.loadArguments(origen.isOK()?origen.getDataBundle():null);
		currentFragment  = newFragment;
	}

	/**
	 * On reuse the cached view is given LogedUser's current user, so a later login shows the new
	 * account, not the first one.
	 */
	public InsideParentFragment getUsuarioLogueado() {
		if (usuarioLogueado == null) {
			usuarioLogueado = new UsuarioLogueado(LogedUser.getUser());
			usuarioLogueado.setParent(this);	
		}else{
			((UsuarioLogueado)usuarioLogueado).setUser(LogedUser.getUser());
		}
		return usuarioLogueado;
	}
	public InsideParentFragment getRecPassword() {
		if (recPassword== null) {
			recPassword = new RecuperarPass();
			recPassword.setParent(this);
		}
		return recPassword;
	}

	public InsideParentFragment getIniciaSesion() {
		if (iniciaSesion == null) {
			iniciaSesion = new IniciaSesion();
			iniciaSesion.setParent(this);
		}
		return iniciaSesion;
	}

	/**
	 * Both form getters build a NuevoRegistro; which mode it shows is set by LogedUser at
	 * restoreState time, not by the getter used.
	 */
	public InsideParentFragment getModificaDatos() {
		modifica = new NuevoRegistro();
		modifica.setParent(this);
		return modifica;
	}

	public InsideParentFragment getNuevoRegistro() {
		nuevoRegistro = new NuevoRegistro();
		nuevoRegistro.setParent(this);
		return nuevoRegistro;
	}

}
