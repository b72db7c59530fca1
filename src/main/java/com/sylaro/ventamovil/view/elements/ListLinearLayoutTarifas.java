/*
 * Shows every item of an ArrayAdapter as a child of this LinearLayout. setAdapter and
 * notifyDataSetChanged both rebuild all children from the adapter.
 */
package com.sylaro.ventamovil.view.elements;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

public class ListLinearLayoutTarifas extends LinearLayout {

    private ArrayAdapter<AdaptadorListaTarifas.InfoTarifas>  adapter;

    public ListLinearLayoutTarifas(Context context) {
        super(context);
    }


    public ListLinearLayoutTarifas(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public ListLinearLayoutTarifas(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public ArrayAdapter<AdaptadorListaTarifas.InfoTarifas> getAdapter() {
        return adapter;
    }

    /**
     * Empties the previous adapter's data before replacing it, which affects any other view that
     * shares that adapter, and then rebuilds the rows.
     */
    public void setAdapter(ArrayAdapter<AdaptadorListaTarifas.InfoTarifas> adapter) {
        if(this.adapter != null)
            this.adapter.clear();
        this.adapter = adapter;
        updateChildren();
    }

    /**
     * No data observer is registered, so callers must call this after changing the adapter.
     */
    public void notifyDataSetChanged(){
        updateChildren();
    }

    private void updateChildren(){
        Log.i("VentaMovil", "ListLinearLayoutTarifas.updateChildren()");
        removeAllViews();

        // datos
        if(adapter != null && !adapter.isEmpty()){
            for(int i=0; i < adapter.getCount(); i++){
                Log.i("VentaMovil", "ListLinearLayoutTarifas.updateChildren() - getChildCount: " + this.getChildCount());
                // Passes no convertView, so each row is built fresh. A null or empty adapter
                // leaves the layout empty.
                this.addView(adapter.getView(i, null, this));
            }
        }
    }

}
