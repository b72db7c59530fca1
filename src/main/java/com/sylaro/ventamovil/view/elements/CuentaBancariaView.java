/*
 * Compound view holding card number, CCV and expiry date fields, inflated from cuenta_bancaria
 * into itself. Each getter and setter looks up its child by id on every call, so the values live
 * only in the child views and nothing is cached here. The expiry date sits in a TextView, not an
 * EditText.
 */
package com.sylaro.ventamovil.view.elements;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylaro.ventamovil.R;

public class CuentaBancariaView extends LinearLayout{

		
	/**
	 * Chains to the three-argument constructor with no attributes and style 0, so every
	 * constructor ends in the same inflation.
	 */
	public CuentaBancariaView(Context context) {
		this(context,null);
		
	}
	
	public CuentaBancariaView(Context context, AttributeSet attrs){
		this(context, attrs,0);
	}

	public CuentaBancariaView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// attachToRoot true makes the layout's views children of this LinearLayout, which is what
		// lets the findViewById calls below find them.
		LayoutInflater.from(context).inflate(R.layout.cuenta_bancaria, this, true);
	}
	
	int ordinalCuenta = 1;
	
	public String getNumeroTarjeta(){
		return ((EditText)(findViewById(R.id.editTextTarjeta))).getText().toString();
	}
	public String getCCV(){
		return ((EditText)(findViewById(R.id.editTextTarjetaCCV))).getText().toString();
	}
	public String getExpDate(){
		return ((TextView) (findViewById(R.id.textViewTarjetaExpireDate))).getText().toString();
	}
	
	public void setTarjetaCcvDate(String numero, String ccv, String expDate){
		setNumeroTarjeta(numero);
		setCCV(ccv);
		setExpDate(expDate);
	}
	
	public void setNumeroTarjeta(String numero){
		((EditText)(findViewById(R.id.editTextTarjeta))).setText(numero);
	}
	public void setCCV(String ccv){
		((EditText)findViewById(R.id.editTextTarjetaCCV)).setText(ccv);
	}
	public void setExpDate(String expDate){
		((TextView) (findViewById(R.id.textViewTarjetaExpireDate))).setText(expDate);
	}
	
	public boolean isValidTarjeta(){
		boolean tarjetaOK = true;

		Log.w("Cuenta Bancaria", "Comprobar n\u00famero de cuenta v\u00e1lido");
		
		return tarjetaOK;
	}
	public void showDatePickerDialogNoDay(View v) {

    }
}
