/*
 * Base activity for the app's screens. On creation it hides the action bar title, and the
 * one-argument onCreate also stores the activity in a static field. It provides helpers that
 * build, show and return alert dialogs. showMessage and the two-argument showTitledMessage all
 * lead to the three-argument showTitledMessage, which does the building.
 */
package com.sylaro.ventamovil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

public abstract class ParentActivity extends Activity {


    /**
     * Set only by the one-argument onCreate, so it points to the last activity created through
     * that overload.
     */
    public static Context GlobalContext;

    public static boolean DEBUG = false;

    protected String nl = System.getProperty("line.separator");

    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        GlobalContext = this;
        // A failure while reaching the action bar is only logged, so it cannot abort the
        // activity's creation.
        try {
            if(this.getActionBar()!=null)
                this.getActionBar().setDisplayShowTitleEnabled(false);
        } catch (Exception e) {
            Log.e("ParentActivity","No existe action bar");
        }
    }

    /**
     * This overload sets the given layout before touching the action bar, and unlike the other
     * overload it does not update GlobalContext.
     */
    public void onCreate(Bundle savedInstanceState,int resource) {
        super.onCreate(savedInstanceState);
        setContentView(resource);

        try {
            if(this.getActionBar()!=null)
                this.getActionBar().setDisplayShowTitleEnabled(false);
        } catch (Exception e) {
            Log.e("ParentActivity","No existe action bar");
        }
    }


    protected AlertDialog showMessage(String message) {
        return showTitledMessage(message,null);
    }

    protected AlertDialog showMessage(String message,DialogInterface.OnClickListener listenerOK) {
        return showTitledMessage(message,null,listenerOK);
    }

    /**
     * The default OK button simply cancels the dialog.
     */
    protected AlertDialog showTitledMessage(String message,String title) {
        return showTitledMessage(message,title,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
    }
    protected AlertDialog showTitledMessage(String message,String title,DialogInterface.OnClickListener listenerOK) {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        if(title != null)
            ad.setTitle(title);
        ad.setMessage(message)
                .setPositiveButton("Ok", listenerOK);
        AlertDialog dialog = ad.create();
        if(dialog!=null) {
            // A failure to show the dialog is only logged and the dialog is still returned, so
            // callers may get one that is not on screen.
            try {
                dialog.show();
            } catch (Exception e) {
                Log.i("VentaMovil","ParentActivity.showTitledMessage() error: "+e.getMessage());
            }
        }
        return dialog;
    }



    /**
     * The positive label is the fixed text "Sí" and the negative label comes from R.string.no.
     * Unlike showTitledMessage, an exception from show() is not caught here.
     */
    public AlertDialog showYesNoMessage(String msg, String titulo, DialogInterface.OnClickListener listenerSI, DialogInterface.OnClickListener listenerNO) {
        AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
        if(titulo != null)
            dialogo.setTitle(titulo);
        dialogo.setMessage(msg)
                .setPositiveButton("Sí", listenerSI)
                .setNegativeButton(getResources().getString(R.string.no), listenerNO);
        AlertDialog dialog = dialogo.create();
        dialog.show();
        return dialog;
    }


}
