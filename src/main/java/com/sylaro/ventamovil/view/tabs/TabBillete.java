/*
 * Runs the tickets tab as a small navigation stack of inner fragments kept in fragment_container.
 * A logged-in user first sees the bought-tickets list, and anyone else sees a not-logged-in
 * screen. siguiente moves forward from the list to the add or single-ticket screen, and from a
 * single ticket to the delete screen. goBack returns each of these to the list, and
 * currentFragment records the screen on display and is swapped after every transaction.
 */
package com.sylaro.ventamovil.view.tabs;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;

import com.sylaro.ventamovil.ParentTabFragment;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.model.Billete;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.view.billetes.AddBillete;
import com.sylaro.ventamovil.view.billetes.BilleteIndividual;
import com.sylaro.ventamovil.view.billetes.BilletesBorrar;
import com.sylaro.ventamovil.view.billetes.BilletesComprados;
import com.sylaro.ventamovil.view.billetes.NoIniciado;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;

public class TabBillete extends ParentTabFragment {
	/**
	 * Created lazily and reused, so going back always shows the same list instance.
	 */
	private BilletesComprados billetesComprados; 

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Log.i("TabUsuario", "onActivityCreated");
	}

	@Override
	public InsideParentFragment getFirstFragment() {
		if(LogedUser.isLogedIn()) {
			currentFragment = getBilletesComprados();
		} else
			currentFragment = getNoIniciado();
		return currentFragment;
	}

	private InsideParentFragment getBilletesComprados() {
		if(billetesComprados == null) {
			billetesComprados = new BilletesComprados();
			billetesComprados.setParent(this);
		}
		return billetesComprados;
	}
	
	private InsideParentFragment getNoIniciado() {
		// Unlike the list, a fresh instance is built on every call.
		InsideParentFragment result = new NoIniciado();
		result.setParent(this);
		
		return result;
	}
	
	@Override
	public void siguiente(InsideParentFragment fragment, MultipleActionType type) {
		InsideParentFragment nextFragment = null;
		
		if(fragment instanceof BilletesComprados) {
			switch (type) {
			// REGISTRA opens the add screen; every other action type from the list opens the
			// single-ticket screen.
			case REGISTRA:
				nextFragment = new AddBillete();
				break;
			default:
				nextFragment = new BilleteIndividual();
				break;
			}
			nextFragment.setParent(this);
		} else if(fragment instanceof BilleteIndividual) {
			nextFragment = new BilletesBorrar();
			nextFragment.setParent(this);
		}
		
		// The shown fragment is removed and the next one added with its simple class name as tag.
		// commit only schedules the transaction, so loadArguments below runs before the new
		// fragment is attached.
		getFragmentManager().beginTransaction().remove(currentFragment).add(R.id.fragment_container, nextFragment, nextFragment.getClass().getSimpleName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
		
		// El alta de un billete no recibe datos del fragmento anterior
		if(!(nextFragment instanceof AddBillete))
			nextFragment.loadArguments(fragment.getDataBundle());
		
		currentFragment = nextFragment;
	}

	@Override
	public void goBack() {
		if(getActivity() != null) {
			if(currentFragment == null)
				((TabsActivity) getActivity()).realOnBackPressed();
			else {
				Log.i("VentaMovil", "TabBillete.goBack() from " + currentFragment.getClass().getSimpleName());
				InsideParentFragment prevFrag = null;

				// From the list there is no earlier screen: prevFrag stays null, so the back press
				// is passed to the activity below.
				if(currentFragment instanceof BilletesComprados) {
				} else if(currentFragment instanceof BilleteIndividual) {
					prevFrag = getBilletesComprados();
				} else if(currentFragment instanceof BilletesBorrar) {
					prevFrag = getBilletesComprados();
				} else if(currentFragment instanceof AddBillete) {
					prevFrag = getBilletesComprados();
				} else {
					Log.i("VentaMovil", "TabBillete.goBack() No es posible que estemos aquí: currentFragment = " + (currentFragment != null ? currentFragment.getClass().getSimpleName() : " null"));
				}
				
				// Without a fragment manager or an earlier screen, the activity handles the back
				// press instead.
				if(getFragmentManager() != null && prevFrag != null) {
					getFragmentManager().beginTransaction().remove(currentFragment).add(R.id.fragment_container, prevFrag, prevFrag.getClass().getSimpleName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
					currentFragment = prevFrag;
				} else
					((TabsActivity) getActivity()).realOnBackPressed();
			}
		}
	}
	
	public void modifyBillete(Billete billete) {
		// Hands the ticket to goToTab with tab index 0.
		goToTab(0, billete);
	}

}
