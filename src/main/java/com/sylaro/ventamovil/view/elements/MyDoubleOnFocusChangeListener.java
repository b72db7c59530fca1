/*
 * Fans one focus-change event out to two listeners, so a view can keep an existing focus handler
 * while adding another.
 */
package com.sylaro.ventamovil.view.elements;

import android.view.View;

class MyDoubleOnFocusChangeListener implements View.OnFocusChangeListener {
    private View.OnFocusChangeListener firstListener;
    private View.OnFocusChangeListener secondListener;

    public MyDoubleOnFocusChangeListener(View.OnFocusChangeListener firstListener,
        View.OnFocusChangeListener secondListener) {
        super();
        this.firstListener = firstListener;
        this.secondListener = secondListener;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (firstListener != null) {
            firstListener.onFocusChange(v, hasFocus);
        }
        // The first listener may be null and is then skipped; the second is always called and must
        // not be null.
        secondListener.onFocusChange(v, hasFocus);
    }

}
