/*
 * Base fragment for a tab that stacks inner InsideParentFragment screens inside
 * R.id.fragment_container. Subclasses supply the first screen, forward navigation through
 * siguiente and backward navigation through goBack. On a fresh start it puts the first screen in
 * the container and passes the tab's arguments to it. Dialogs go through the host ParentActivity,
 * last-update times through the host TabsActivity, and tab switching through action bar
 * navigation.
 */
package com.sylaro.ventamovil;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sylaro.ventamovil.view.elements.InsideParentFragment;

import java.io.Serializable;
import java.util.Calendar;

public abstract class ParentTabFragment extends android.app.Fragment {

    /**
     * Action passed to siguiente. The one-argument siguiente always sends VOID.
     */
    public enum MultipleActionType {
        INICIA,
        REGISTRA,
        NOINICIA,
        MODIFICA,
        VOID,
        ELIMINA,
        REPASSWORD
    }

    protected String nl = System.getProperty("line.separator");
    // Fragment en el frame principal
    protected InsideParentFragment currentFragment;

    public void siguiente(InsideParentFragment argumentsSourceFragment) {
        siguiente(argumentsSourceFragment,MultipleActionType.VOID);
    }

    public abstract void siguiente(InsideParentFragment origen, MultipleActionType mat);

    public abstract void goBack();

    public abstract InsideParentFragment getFirstFragment();

    public static final String msgTabsArgument = "msgTabsArgument";




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses basic_stacked_fragment by default. Subclasses can choose another layout through the
        // four-argument overload.
        return onCreateView(inflater,container,savedInstanceState,R.layout.basic_stacked_fragment);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i("ParentTab","onActivityCreated " + this.getClass().getSimpleName());

        /**
         * Solo si la actividad tiene el contenedor de fragments
         */
        if (getActivity().findViewById(R.id.fragment_container) != null) {

            // However, if we're being restored from a previous state,
            // then we don't need to do anything and should return or else
            // we could end up with overlapping fragments.
            if (savedInstanceState != null) {
                // On a restore, currentFragment is not set by this method.
                Log.w("TabCompras","savedInstanceState != null");
                return;
            }

            // Primer fragment de la pestaña
            currentFragment = getFirstFragment();
            // Handing over the tab's own arguments lets data sent to the tab reach its first
            // screen.
            currentFragment.setArguments(getArguments());
            // se coloca el fragment en el fragment_container con un tag para obtener el fragment a través del fragment manager
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // The screen is tagged with its simple class name, so it can be found later with
            // findFragmentByTag. commit() schedules the transaction rather than running it at
            // once.
            transaction.replace(R.id.fragment_container, currentFragment,currentFragment.getClass().getSimpleName()).commit();

        }

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState,int resource) {
        Log.i("VentaMovil","onCreateView " + this.getClass().getName());
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(resource, container, false);
        return view;
    }


    /**
     * Muestra un mensaje
     * @param msg el mensaje
     */
    public AlertDialog showMessage(String msg) {
        // Goes through showTitledMessage with no title, so the OK button just cancels the dialog.
        return showTitledMessage(msg,null);
    }

    public AlertDialog showMessage(String message,DialogInterface.OnClickListener listenerOK) {
        AlertDialog alertDialog = null;
        // When the fragment is detached, nothing is shown and null is returned. Otherwise the host
        // must be a ParentActivity for the cast to succeed.
        if (this.getActivity()!=null)
            alertDialog = ((ParentActivity)this.getActivity()).showTitledMessage(message,null,listenerOK);
        else
            Log.e("VentaMovil", "ParentTabFragment " + this.getClass().getSimpleName() + " ERROR SIN ACTIVITY");
        return alertDialog;
    }

    public AlertDialog showTitledMessage(String message,String title) {
        AlertDialog alertDialog = null;
        if (this.getActivity()!=null)
            alertDialog = ((ParentActivity)this.getActivity()).showTitledMessage(message,title);
        else
            Log.e("VentaMovil", "ParentTabFragment " + this.getClass().getSimpleName() + " ERROR SIN ACTIVITY");
        return alertDialog;
    }

    public AlertDialog showYesNoMessage(String msg, String titulo, DialogInterface.OnClickListener listenerSI, DialogInterface.OnClickListener listenerNO) {
        AlertDialog alertDialog = null;
        if (this.getActivity()!=null)
            alertDialog = ((ParentActivity)this.getActivity()).showYesNoMessage(msg,titulo,listenerSI,listenerNO);
        else
            Log.e("VentaMovil", "ParentTabFragment " + this.getClass().getSimpleName() + " ERROR SIN ACTIVITY");
        return alertDialog;
    }

    public void goToTab(int position) {
        // Requires an attached activity with an action bar, because neither is checked for null
        // here.
        this.getActivity().getActionBar().setSelectedNavigationItem(position);
    }

    protected void goToTab(int position,Serializable arguments){
        Bundle bundle = new Bundle();
        // The argument is stored under msgTabsArgument in a Bundle set as the tab's tag. The tag
        // is set before the tab is selected, so it is already in place when the selection happens.
        bundle.putSerializable(msgTabsArgument, arguments);
        this.getActivity().getActionBar().getTabAt(position).setTag(bundle);
        this.getActivity().getActionBar().setSelectedNavigationItem(position);
    }


    /**
     * The host must be a TabsActivity. Unlike getLastUpdate, this does not check for a detached
     * fragment.
     */
    public void setLastUpdate(Calendar lastUpdate){
        ((TabsActivity)this.getActivity()).setLastUpdate(lastUpdate);
    }

    /**
     * Returns null when the fragment has no activity.
     */
    public Calendar getLastUpdate(){
        Calendar lastUpdate = null;
        if(this.getActivity()!=null)
            lastUpdate = ((TabsActivity)this.getActivity()).getLastUpdate();
        return lastUpdate;
    }


}
