/*
 * Base fragment whose helpers act through the host activity: plain and yes/no dialogs, tab
 * selection, and disabling or re-enabling buttons around a request. getSherlockActivity just
 * returns getActivity, which is null when detached, so the dialog, tab and button helpers check it
 * first. The dialog and tab helpers also skip a finishing activity. onStartRequest disables the
 * given view ids and onFinishRequest enables them again.
 */
package com.sylaro.splashview;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

/* parent fragment */
public class ParentFragment extends Fragment {
    public final static String TAG = "AndroidUtils";
    protected ProgressBar mprogressBar;
    protected String nl = System.getProperty("line.separator");

    public Activity getSherlockActivity() {
	return getActivity();
    }

    public ActionBar getSupportActionBar() {
	// No attachment check here; goToTab calls it only after confirming the activity is present.
	return getActivity().getActionBar();
    }

    // ---------------------------------------------------
    // Permite el cambio de layout
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutId) {
	Log.i(TAG, "onCreateView " + this.getClass().getName());
	return inflater.inflate(layoutId, container, false);
    }

    // ---------------------------------------------------
    // DIALOGOS
    public AlertDialog showMessage(String msg) {
	// Returns null without building a dialog when the fragment is detached or its activity is
	// finishing.
	if (getSherlockActivity() != null && !getSherlockActivity().isFinishing()) {
	    AlertDialog alert = null;
	    AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
	    builder.setMessage(msg).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id) {
		    dialog.cancel();
		}
	    });
	    alert = builder.create();
	    alert.show();
	    return alert;
	}
	return null;
    }

    public AlertDialog showYesNoMessage(String message) {
	if (getSherlockActivity() != null && !getSherlockActivity().isFinishing()) {
	    AlertDialog alert = null;
	    AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
	    builder.setMessage(message);
	    // Both buttons only dismiss the dialog, so neither answer triggers anything else.
	    builder.setPositiveButton("S?", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
		    dialog.dismiss();
		}
	    });
	    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
		    dialog.dismiss();
		}
	    });
	    alert = builder.create();
	    alert.show();
	    return alert;
	}
	return null;
    }

    protected void goToTab(int pos) {
	if (getSherlockActivity() != null && !getSherlockActivity().isFinishing() && (getSupportActionBar() != null)) {
	    // Selects the tab at pos in the action bar's navigation list; nothing happens when
	    // detached, finishing or without an action bar.
	    getSupportActionBar().setSelectedNavigationItem(pos);
	}
    }

    // Método que se llama cuando comienza una consulta
    public void onStartRequest(int... buttones) {
	if (getSherlockActivity() != null) {
	    // Ids are looked up in the whole activity's view hierarchy, not just this fragment's; ids
	    // not found are skipped, and passing no ids changes nothing.
	    for (int button : buttones) {
		if (getSherlockActivity().findViewById(button) != null)
		    getSherlockActivity().findViewById(button).setEnabled(false);
	    }
	}
    }

    // Método que se llama cuando finaliza una consulta
    public void onFinishRequest(int... buttones) {
	if (getSherlockActivity() != null) {
	    // Mirror of onStartRequest: re-enables each view found, so passing the same ids restores
	    // the buttons disabled there.
	    for (int button : buttones) {
		if (getSherlockActivity().findViewById(button) != null)
		    getSherlockActivity().findViewById(button).setEnabled(true);
	    }
	}
    }

}
