/*
 * Stepper view whose minus and plus buttons move an integer between minValue and maxValue (1 and
 * 30 unless changed) and write it into text_view_number. currentValue holds the number; the text
 * view only mirrors it after a step or setValue.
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

public class HorizontalNumberPicker extends LinearLayout {
  private final boolean images = true;
  /**
   * Starts at 1, but the shown text comes from the layout until the first step or setValue.
   */
  private int currentValue = 1;
  private int maxValue = 30;
  private int minValue = 1;
  private View minusButton;
  private View plusButton;

  
  
  public HorizontalNumberPicker(Context context, AttributeSet attrs)
  {
        super(context, attrs);
        
       
      LayoutInflater inflater;
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      
      inflater.inflate(R.layout.horizontal_number_picker_imgs, this);
      
      minusButton = this.findViewById(R.id.btn_minus);
      // A layout without this button is logged and left without a listener, so that direction
      // can't be stepped.
      if (minusButton != null) {
      	minusButton.setOnClickListener(new OnClickListener() {
              @Override
              public void onClick(View v) {
                  onDecrease();
              }
          });
      	
      }else{Log.e("VentaMovil", "HorizontalNumberPicker() Minus button NULO!, sin listener");}
      
      plusButton = this.findViewById(R.id.btn_plus);
      if (plusButton != null) {
      	plusButton.setOnClickListener(new OnClickListener() {
              @Override
              public void onClick(View v) {
                  onIncrease();
              }
          });
      }else{Log.e("VentaMovil", "HorizontalNumberPicker() Plus button NULO!, sin listener");}

      
  }
  
  @Override
  public void setEnabled(boolean enabled) {
  	super.setEnabled(enabled);
  	minusButton.setEnabled(enabled);
  	plusButton.setEnabled(enabled);
  }


  
  public void onIncrease() {
      
      int nextValue = currentValue + 1;
      
      // At the upper bound the call does nothing: with currentValue 30 and maxValue 30, nextValue
      // 31 fails the test.
      if (nextValue <= maxValue) {
          TextView textView = (TextView) findViewById(R.id.text_view_number);
          currentValue++;
          textView.setText(String.valueOf(currentValue));  
      }
  }


  public void onDecrease() {
      
      int nextValue = currentValue - 1;
      
      if (nextValue >= minValue) {
          TextView textView = (TextView) findViewById(R.id.text_view_number);
          currentValue--;
          textView.setText(String.valueOf(currentValue));
      }
  }


  
  public int getValue() {
      return currentValue;
  }

  
  /**
   * Stores the value as given, without bounding it; later steps move from it only while the next
   * value stays within the bounds.
   */
  public void setValue(int newValue) {
      
      currentValue = newValue;
      TextView textView = (TextView) findViewById(R.id.text_view_number);
      textView.setText(String.valueOf(currentValue));
  }


  /**
   * Only changes the bound used by later steps; the current value is left as it is.
   */
  public void setMaxValue(int maxValue) {
      
      this.maxValue = maxValue;
  }


  public void setMinValue(int minValue) {
      
      this.minValue = minValue;
  }
}
