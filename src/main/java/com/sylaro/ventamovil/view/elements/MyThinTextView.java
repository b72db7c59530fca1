/*
 * A TextView that draws its text in the thin Roboto font from the app's assets and defaults to the
 * InfoText style; its font loader is also used by MyThinEditText.
 */
package com.sylaro.ventamovil.view.elements;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.sylaro.ventamovil.R;

public class MyThinTextView extends TextView {

    public MyThinTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public MyThinTextView(Context context, AttributeSet attrs) {
        this(context, attrs, R.style.InfoText);
    }

    private void init() {
        setTypeface(getTheFont(getContext()));
    }

    /**
     * Builds a new Typeface from the asset on every call, so each view created gets its own.
     */
    public static Typeface getTheFont(Context context) {
        return Typeface.createFromAsset(context.getAssets(),
            "fonts/Roboto-Thin.ttf");
    }
}
