/*
 * FragmentActivity base with the same dialog helpers as ParentActivity, but public. Message
 * methods funnel into the three-argument showTitledMessage, which shows a one-button dialog, and
 * showYesNoMessage shows two buttons. Hiding the action bar title is not done automatically here;
 * a subclass calls hideActionBar itself.
 */
package com.sylaro.splashview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

/**
 * Actividad base con utilidades de diálogos
 */
public class ParentFragmentActivity extends FragmentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
    }

    protected void hideActionBar() {
	// Guarded by API 11, where getActionBar first exists; failures in the lookup are logged rather
	// than thrown.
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
     * Sets the layout right after the base onCreate; unlike ParentActivity's overload it leaves
     * the action bar title as it is.
     */
    public void onCreate(Bundle savedInstanceState, int layoutId) {
	super.onCreate(savedInstanceState);
	setContentView(layoutId);
    }

    // ------------------- Dialogos
    // ------------------------------------------------------------------------------------------
    public AlertDialog showMessage(String msg) {
	return showTitledMessage(msg, null);
    }

    public AlertDialog showTitledMessage(String msg, String title) {
	return showTitledMessage(msg, title, new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	    }
	});
    }

    public AlertDialog showTitledMessage(String msg, String title, DialogInterface.OnClickListener listener) {
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	if (title != null) {
	    builder.setTitle(title);
	}
	builder.setMessage(msg).setPositiveButton("Ok", listener);
	AlertDialog alert = builder.create();
	// An exception from show is logged and the dialog returned anyway, which may then not be on
	// screen.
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

    public AlertDialog showMessage(String msg, DialogInterface.OnClickListener listener) {
	return showTitledMessage(msg, null, listener);
    }

    public AlertDialog showYesNoMessage(String message, String title, DialogInterface.OnClickListener yesListener,
	    DialogInterface.OnClickListener noListener) {

	// A null title leaves the dialog untitled; each button runs only the listener passed for it.
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	if (title != null) {
	    builder.setTitle(title);
	}
	builder.setMessage(message)
	.setPositiveButton("Si", yesListener).setNegativeButton("No", noListener);
	AlertDialog alert = builder.create();
	alert.show();
	return alert;
    }
    // -------------------/ Dialogos
    // ------------------------------------------------------------------------------------------
}
