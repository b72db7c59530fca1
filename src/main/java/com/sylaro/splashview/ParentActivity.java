/*
 * Base activity that hides the action bar title on creation and offers alert dialog helpers. The
 * message methods funnel into the three-argument showTitledMessage, which builds a one-button
 * dialog, while showYesNoMessage builds a two-button one.
 */
package com.sylaro.splashview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public abstract class ParentActivity extends Activity {

    /**
     * Platform line separator, for subclasses composing multi-line dialog text.
     */
    protected String nl = System.getProperty("line.separator");

    // ------------------- Métodos sobreescritos
    // ------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	hideActionBar();
    }

    protected void hideActionBar() {
	// getActionBar exists only from API 11, so older devices skip the call; the catch logs instead
	// of failing when the lookup throws.
	if (Build.VERSION.SDK_INT >= 11) {
	    try {
		if (getActionBar() != null)
		    getActionBar().setDisplayShowTitleEnabled(false);
	    }
	    catch (Exception e) {
		Log.e("ParentActivity", "No existe action bar");
	    }
	}
    }

    /**
     * Overload, not a lifecycle override: a subclass calls it from its own onCreate instead of
     * super.onCreate, and it goes straight to Activity.onCreate, sets the layout, then hides the
     * title itself.
     */
    public void onCreate(Bundle savedInstanceState, int layoutId) {
	super.onCreate(savedInstanceState);
	setContentView(layoutId);
	hideActionBar();
    }

    // ------------------- Dialogos
    // ------------------------------------------------------------------------------------------
    protected AlertDialog showMessage(String msg) {
	return showTitledMessage(msg, null);
    }

    protected AlertDialog showTitledMessage(String msg, String title) {
	// Default button handler only cancels the dialog, so it closes with no further action.
	return showTitledMessage(msg, title, new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	    }
	});
    }

    protected AlertDialog showTitledMessage(String msg, String title, DialogInterface.OnClickListener listener) {
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	if (title != null) {
	    builder.setTitle(title);
	}
	builder.setMessage(msg).setPositiveButton("Ok", listener);
	AlertDialog alert = builder.create();
	// A failure in show is logged and swallowed, and the dialog is still returned, so a caller may
	// get one that never appeared.
	if (alert != null) {
	    try {
		alert.show();
	    }
	    catch (Exception ex) {
		Log.i("AndroidUtils", "ParentActivity.showTitledMessage() error: " + ex.getMessage());
	    }
	}
	return alert;
    }

    protected AlertDialog showMessage(String msg, DialogInterface.OnClickListener listener) {
	return showTitledMessage(msg, null, listener);
    }

    public AlertDialog showYesNoMessage(String message, String title, DialogInterface.OnClickListener yesListener,
	    DialogInterface.OnClickListener noListener) {

	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	if (title != null) {
	    builder.setTitle(title);
	}
	builder.setMessage(message)
	.setPositiveButton("S?", yesListener).setNegativeButton("No", noListener);
	AlertDialog alert = builder.create();
	alert.show();
	return alert;
    }
    // -------------------/ Dialogos
    // ------------------------------------------------------------------------------------------
}
