/*
 * Fragment that inflates the necesita_iniciar layout and lets the user jump to another tab of the
 * parent. It never blocks progress, because isOK always returns true. It passes the bundle
 * received in loadArguments on unchanged through getDataBundle.
 */
package com.sylaro.ventamovil.view.billetes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;

public class NoIniciado extends InsideParentFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		createdView = super.onCreateView(inflater, container, savedInstanceState, R.layout.necesita_iniciar);
		
		return createdView;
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
	public void loadArguments(Bundle previousInfo) {
		this.previousInfo = previousInfo;
	}

	/**
	 * Wires the button each time state is restored; pressing it sends the parent to tab 3.
	 */
	@Override
	protected void restoreState() {
		((Button)createdView.findViewById(R.id.button_necesita_iniciar)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				parentTab.goToTab(3);
			}
		});
	}
}
