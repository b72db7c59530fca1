/*
 * List row view showing a title, a price and two optional bike lines with their dividers, inflated
 * from listitem_viajero_desc into itself. Every constructor runs init, which caches the child
 * views so setValues can update them directly.
 */
package com.sylaro.ventamovil.view.elements;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylaro.ventamovil.R;

public class ListItemViajeroDescResumen extends LinearLayout {
	
	
	private TextView titleView;
	private TextView tarifaView;
	private TextView biciIdaView;
	private TextView biciVueltaView;
	
	
	private View dividerIda;
	private View dividerVuelta;

	
	
	
	
	public ListItemViajeroDescResumen(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
		
	}
	
	public ListItemViajeroDescResumen(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		
	}

	public ListItemViajeroDescResumen(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * Must run before setValues; a cached view stays null if the layout lacks its id.
	 */
	public void init(Context context){
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		inflater.inflate(R.layout.listitem_viajero_desc, this);

		
		titleView = (TextView)findViewById(R.id.textViewTitleViajeroDesc);
		tarifaView = (TextView)findViewById(R.id.textViewTarifasTarifa);
		biciIdaView = (TextView)findViewById(R.id.textViewViajeroBiciIda);
		biciVueltaView = (TextView)findViewById(R.id.textViewViajeroBiciVuelta);
		
		
		dividerIda = findViewById(R.id.dividerViajerosDescBiciIda);
		dividerVuelta = findViewById(R.id.dividerViajerosDescBiciVuelta);
		
		
		
	}
	
	/**
	 * Builds the row and fills it in one step, with both bike lines hidden.
	 */
	public ListItemViajeroDescResumen(Context context, String title, String price){
		this(context);
		setValues(title, price);
		
	}
	
	public void setValues(String title, String price){
		setValues(title, price, false, false);
	}
	
	public void setValues(String title, String price, boolean biciIda, boolean biciVuelta){
		Log.i("VentaMovil", "ListItemViajeroDescResumen.setValuies() "+title+" - "+price);
		titleView.setText(title);
		
		tarifaView.setText(price);
		
		// GONE rather than INVISIBLE, so a hidden bike line and its divider take no space in the
		// row; each flag controls its text and divider together.
		biciIdaView.setVisibility(biciIda? View.VISIBLE: View.GONE);
		dividerIda.setVisibility(biciIda? View.VISIBLE: View.GONE);
		
		biciVueltaView.setVisibility(biciVuelta? View.VISIBLE: View.GONE);
		dividerVuelta.setVisibility(biciVuelta? View.VISIBLE: View.GONE);
	}
	

}
