/*
 * Runs a two-screen schedule lookup: origin/destination first, then the schedule list. Both
 * screens are built with false, cached and reused. siguiente moves forward from origin/destination
 * and passes its bundle only when origen.isOK() is true. goBack reverses that move, and back on
 * the first screen hands control to the activity.
 */
package com.sylaro.ventamovil.view.tabs;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;

import com.sylaro.ventamovil.ParentTabFragment;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.view.compra.CompraOrigenDestino;
import com.sylaro.ventamovil.view.compra.SeleccionHorarios;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;

/**
 * Fragment que hace de intermediario entre los diferentes objetos del proceso de búsqueda de horarios
 */
public class TabHorarios extends ParentTabFragment {
	InsideParentFragment origenDestinoView;
	InsideParentFragment seleccionHorarios;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i("TabHorarios", "onActivityCreated");		
	}
	
	@Override
	public InsideParentFragment getFirstFragment() {
		// Always restarts at origin/destination and records it as current, unlike TabCompras,
		// which resumes the screen already on show.
		currentFragment = getCompraOrigenDestino();
		return currentFragment;
    }

	public InsideParentFragment getSeleccionHorarios() {
        if (seleccionHorarios == null) {
        	seleccionHorarios = new SeleccionHorarios(false);
            seleccionHorarios.setParent(this);
        }
		return seleccionHorarios;
	}

	public InsideParentFragment getCompraOrigenDestino() {
		if (origenDestinoView == null) {
			origenDestinoView = new CompraOrigenDestino(false);
            origenDestinoView.setParent(this);
        }
		return origenDestinoView;		
	}

	@Override
	public void siguiente(InsideParentFragment origen, MultipleActionType action) {
		Log.i("TabHorarios", "Siguiente origen " + origen.getClass().getSimpleName() + " - current " + currentFragment.getClass().getSimpleName());
		
		Bundle b = null;
        // The schedule list is the last screen, so a forward request from it changes nothing.
        if (origen instanceof SeleccionHorarios) {
            Log.i("TabHorarios", "Estamos en selección horarios no hay siguiente.");
        } else if (origen instanceof CompraOrigenDestino) {
        	// Each getter call returns the same cached instance, so remove, add and
        	// currentFragment all refer to the same objects.
        	getFragmentManager().beginTransaction()
            .remove(getCompraOrigenDestino())
            .add(R.id.fragment_container, getSeleccionHorarios(), getSeleccionHorarios().getClass().getSimpleName())
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .commit();
	        			
			// If the origin screen reports it is not OK, the schedule list is loaded with null
			// arguments.
			b = origen.isOK() ? origen.getDataBundle() : null;
			getSeleccionHorarios().loadArguments(b);
			
			currentFragment = getSeleccionHorarios();
        } else {
        	Log.e("TabHorarios", "siguiente() El origen no es de ninguna clase correcta. " + origen.getClass().getSimpleName());
        }
		
	}

	@Override
	public void goBack() {
		Log.i("TabHorarios", "goBack currentFragment " + currentFragment.getClass().getSimpleName() + " - current " + currentFragment.getClass().getSimpleName());
		
		// Going back passes no bundle; origin/destination is the cached instance, so its Java
		// object is the one the user left.
		if (currentFragment instanceof SeleccionHorarios) {
			getFragmentManager().beginTransaction()
				.remove(getSeleccionHorarios())
				.add(R.id.fragment_container, getCompraOrigenDestino(), getCompraOrigenDestino().getClass().getSimpleName())
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
				.commit();
			currentFragment = getCompraOrigenDestino();
        } else if (currentFragment instanceof CompraOrigenDestino) {
        	// This is the first screen, so back leaves the tab through the activity's own
        	// handling.
        	Log.i("TabHorarios", "Estamos en CompraDestino no hay anterior --> salimos");        	
        	((TabsActivity) getActivity()).realOnBackPressed();
		} else {
        	Log.e("TabHorarios", "goback() El currentFragment no es de ninguna clase correcta. " + currentFragment.getClass().getSimpleName());
        }
	}
}
