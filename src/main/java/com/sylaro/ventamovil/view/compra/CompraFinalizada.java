/*
 * Fragment inside a parent tab whose overrides only return fixed values: isOK is false, and it
 * supplies no view and no data bundle. Both loadArguments and restoreState do nothing.
 */
package com.sylaro.ventamovil.view.compra;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sylaro.ventamovil.view.elements.InsideParentFragment;

public class CompraFinalizada extends InsideParentFragment {
	/**
	 * Public key constant; nothing in this class reads it.
	 */
	public static final String SHARED_BILLETE_KEY = "shared_billete_key";

	@Override
	public boolean isOK() {
		return false;
	}

	@Override
	public Bundle getDataBundle() {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return null;
	}

	@Override
	public void loadArguments(Bundle previousInfo) {
		// Nada
	}

	@Override
	protected void restoreState() {
	}

}
