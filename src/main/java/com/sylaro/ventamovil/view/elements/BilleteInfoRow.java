/*
 * Shows a title and a value in one row. Each constructor inflates the same two-text layout into
 * this LinearLayout and looks up both text views, and setTitleValor fills them. The constructor
 * taking two Strings chains to the single-argument one and then sets both texts.
 */
package com.sylaro.ventamovil.view.elements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylaro.ventamovil.R;

public class BilleteInfoRow extends LinearLayout
{
	private TextView titleView,valorView;
	
	public BilleteInfoRow(Context context)
	{
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.billete_info_row, this);
		titleView = (TextView) this.findViewById(R.id.billeteRowtextViewTitle);
		valorView = (TextView) this.findViewById(R.id.billeteRowtextViewValor);
	}

	public BilleteInfoRow(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.billete_info_row, this);

		titleView = (TextView) this.findViewById(R.id.billeteRowtextViewTitle);
		valorView = (TextView) this.findViewById(R.id.billeteRowtextViewValor);

	}
	
	public BilleteInfoRow(Context context, String title, String valor)
	{
		this(context);
		setTitleValor(title, valor);
	}

	/**
	 * This can be called at any time after construction, because every constructor resolves both
	 * text views first.
	 */
	public void setTitleValor(String title, String valor)
	{
		this.titleView.setText(title);
		this.valorView.setText(valor);
	}

	public BilleteInfoRow(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.billete_info_row, this);

		titleView = (TextView) this.findViewById(R.id.billeteRowtextViewTitle);
		valorView = (TextView) this.findViewById(R.id.billeteRowtextViewValor);
	}
}
