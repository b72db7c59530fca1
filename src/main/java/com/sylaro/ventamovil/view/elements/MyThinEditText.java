package com.sylaro.ventamovil.view.elements;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.sylaro.ventamovil.R;

public class MyThinEditText extends EditText {

    public MyThinEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public MyThinEditText(Context context, AttributeSet attrs) {
        this(context, attrs, R.style.ThinTextEdit);
    }

    private void init() {
        setTypeface(MyThinTextView.getTheFont(getContext()));
        setEms(12);
    }
    
    public String getString() {
        // '&' is escaped before '\'' so the "&" inside the added "&lsquo;" is not escaped again.
        // Example: "50% & 'x'" becomes "50 &amp; &lsquo;x&lsquo;".
        return super.getText().toString().replaceAll("%", "").replaceAll("&", "&amp;").replaceAll("'", "&lsquo;");
    }

}
