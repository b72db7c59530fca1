/*
 * Hosts the app's main screen as four action-bar tabs (purchase, timetables, tickets, user), each
 * backed by a fragment that a TabListener adds to the content view when its tab is selected and
 * removes when it is unselected. onCreate reads the starting tab and the server init config from
 * the launching intent, builds the listeners, and adds the tabs only when the bar has none,
 * selecting the one that matches the starting tab. The purchase fragment's class comes from the
 * static CONFIGURACION. Back presses are routed by selected tab index to the fragment tagged with
 * the EachTab name at that position, so EachTab order must match tab order. Static fields hold
 * configuration, discounts and the server config shared across the app.
 */
package com.sylaro.ventamovil;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sylaro.utils.NicePrinting;
import com.sylaro.ventamovil.model.Descuento;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.view.tabs.TabBillete;
import com.sylaro.ventamovil.view.tabs.TabCompras;
import com.sylaro.ventamovil.view.tabs.TabHorarios;
import com.sylaro.ventamovil.view.tabs.TabUsuario;

import java.util.Calendar;

public class TabsActivity extends ParentActivity
{
	/**TAG PRINCIPAL DE LOGS DE LA APP*/
	public static final String TAG="VentaMovil";
	public static final String MSG_PRODUCT="msgPE_Product";
	
	/**
	 * Class-level discount list shared by every caller of setDescuentos/getDescuentos; null until
	 * set.
	 */
	private static Descuento[] descuento=null;

	
    static{
    	Log.i("TabsActivity","Haciendo referencia estatica de clase TabsActivity");
    }
    
    public TabsActivity() {
    	Log.i("TabsActivity","Haciendo referencia estatica de instancia TabsActivity");
    	Log.i("TabsActivity","VERSIÓN NUEVA YEEEHA!");
	}
    
    

	/**
	 * One listener per tab; each holds the fragment class and the tag, which is the EachTab name,
	 * used to find that tab's fragment in the FragmentManager.
	 */
	private TabListener<? extends TabBillete> billete;
	private TabListener<? extends TabCompras> compras;
	private TabListener<? extends TabHorarios> horarios;
	private TabListener<? extends TabUsuario> usuario;    
    
	/**Valores estáticos que cada implementación debe definir*/
	protected static ValoresConfigurables CONFIGURACION; 
    
    /**
     * Static so getServerInitConfig works without an instance; onCreate overwrites it from the
     * intent extras.
     */
    private static String serverInitConfig ="";   
    

    /**
     * Tab selected when the tabs are first added; stays USUARIO if reading the intent extras
     * throws.
     */
    private EachTab theFirstTab=EachTab.USUARIO;

    /**
     * Only read and written through setLastUpdate/getLastUpdate; null until set.
     */
    private Calendar lastUpdate=null;
    
    @Override 
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState,R.layout.tabsactivity);
	    	
        // If getExtras() returns null, the exception is logged and both fields keep their previous
        // values: USUARIO and whatever static config was already stored.
        try
        {
	        theFirstTab=(EachTab)getIntent().getExtras().getSerializable(SplashActivity.MSG_FIRSTTAB);
	        serverInitConfig=getIntent().getExtras().getString(TabCompras.Messages.serverInitConfigJSON.toString());
	        
        }
        catch(Exception err)
        {
        	Log.e("TabsActivity","Error obteniendo firsttab u orígenes "+err.getMessage());
        	 
        }


        // CONFIGURACION must already be assigned here, since it supplies the purchase fragment
        // class; the other three tabs use fixed classes.
        compras = new TabListener<>(this, EachTab.COMPRA.name(), getCONFIGURACION().getTabComprasClass());
        horarios = new TabListener<TabHorarios>(this, EachTab.HORARIOS.name(), TabHorarios.class);
        billete = new TabListener<TabBillete>(this, EachTab.BILLETE.name(), TabBillete.class);
        usuario = new TabListener<TabUsuario>(this, EachTab.USUARIO.name(), TabUsuario.class);

		ActionBar bar=getActionBar();
		if(bar!=null)
		{
	        // Tabs are added only when the bar is empty, so running this setup with tabs already
	        // present does not add a second set.
	        if(bar.getTabCount()==0)
	        {
		        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS); 
		        bar.setDisplayShowTitleEnabled(false);
		        bar.setDisplayShowHomeEnabled(false);
		        setColorActionBar(bar);
		
		        ActionBar.Tab tabCompra=bar.newTab();
		        tabCompra.setIcon(getResources().getDrawable(R.drawable.compra_action_bar));
		        tabCompra.setTabListener(compras); 
		        ActionBar.Tab tabHorarios=bar.newTab();
		        tabHorarios.setIcon(getResources().getDrawable(R.drawable.horarios_action_bar));
		        tabHorarios.setTabListener(horarios); 
		        ActionBar.Tab tabBillete=bar.newTab();
		        tabBillete.setIcon(getResources().getDrawable(R.drawable.billetes_action_bar));
		        tabBillete.setTabListener(billete); 
		        ActionBar.Tab tabUsuario=bar.newTab();
		        tabUsuario.setIcon(getResources().getDrawable(R.drawable.cuenta_action_bar));
		        tabUsuario.setTabListener(usuario);  
		        
		        try
		        {
			        // Added in EachTab order (COMPRA, HORARIOS, BILLETE, USUARIO) so navigation
			        // index i matches EachTab.values()[i], which onBackPressed relies on. The
			        // boolean selects the tab equal to theFirstTab, which runs that listener's
			        // onTabSelected.
			        bar.addTab(tabCompra,this.isThisfirstTab(EachTab.COMPRA));
			        bar.addTab(tabHorarios,this.isThisfirstTab(EachTab.HORARIOS));
			        bar.addTab(tabBillete,this.isThisfirstTab(EachTab.BILLETE));
			        bar.addTab(tabUsuario,this.isThisfirstTab(EachTab.USUARIO));
	    
					addContentDescription(tabCompra,tabHorarios, tabBillete, tabUsuario);
		        }
		        catch(Exception err)
		        {
		        	Log.e(TAG,"TabsActivity error añadiendo tabs "+err.getMessage());
		        }
		        
		        // Check to see if we were rotated
		        if(savedInstanceState != null) {
		            // getInt returns 0 when "SAVED_INDEX" is absent, which selects COMPRA.
		            int savedIndex = savedInstanceState.getInt("SAVED_INDEX");
		            Log.i("TabsActivity","Saved instance index: "+savedIndex);
		            getActionBar().setSelectedNavigationItem(savedIndex);  
		        }
	        }
		}
		else
		{
			Log.e("TabsActivity", "ERROR NO ACTION BAR getActionBar()==null");
		}
        
        
		// Debug-only toast naming the screen size bucket, taken from the size bits of
		// screenLayout; UNDEFINED shares the X-Large message.
		if(CONFIGURACION.getDebug()){
			 int screenSize = getResources().getConfiguration().screenLayout &
			            Configuration.SCREENLAYOUT_SIZE_MASK;

			    String toastMsg;
			    switch(screenSize) {
			        case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
			        case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			            toastMsg = "X-Large screen";
			            break;
			        case Configuration.SCREENLAYOUT_SIZE_LARGE:
			            toastMsg = "Large screen";
			            break;
			        case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			            toastMsg = "Normal screen";
			            break;
			        case Configuration.SCREENLAYOUT_SIZE_SMALL:
			            toastMsg = "Small screen";
			            break;
			        default:
			            toastMsg = "Screen size is neither xlarge,large, normal or small";
			    }
			    Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
		}
		
		
    }
    
    /**
     * Adds a custom tab indicator to the standard Action Bar tabs.
     * @param tab The standard Action Bar tab.
     */
    private void addCustomTabIndicator(ActionBar.Tab tab)
    {
        // Inflate a "Custom" View and assign it to be displayed as the tabs custom view.
        LinearLayout customTab = (LinearLayout) getLayoutInflater().inflate(R.layout.custom_tab, null);
        customTab.setBackgroundResource(R.drawable.actionbar_tab_indicator);
        
        // Assign tht tabs custom view to be the one just inflated.
        tab.setCustomView(customTab);
    }    
    
    /**
     * Sets the tab indicator background on the tab's existing custom view.
     * @param tab The standard Action Bar tab.
     */
    private static void setCustomTabIndicator(ActionBar.Tab tab)
    {
    	if(tab.getCustomView()!=null){
	        try{
		    	 LinearLayout customTab =(LinearLayout) tab.getCustomView();
		        customTab.setBackgroundResource(R.drawable.actionbar_tab_indicator);
		        tab.setCustomView(customTab);
	        }
	        catch(Exception rre)
	        {
	        	Log.e(TAG,"Error asignando background tabindicator");
	        	rre.printStackTrace();
	        }
    	}
    	else{
    		Log.w(TAG,"TAB.getCustomView() es nulll!!");
    	}
 
    }    
    
    
    /**
     * From Lollipop on, both the bar and the stacked tab row get actionbar_background; earlier
     * versions use different resources. Any exception is logged and the bar keeps its default
     * backgrounds.
     */
    private void setColorActionBar(ActionBar bar) {
    	try{
	        Log.i(TAG, "Configurando drawable personalizado en actionbar");
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
	        	Log.w(TAG, "Configurando drawable personalizado en actionbar LOLLIPOP ME ESTÁ JODIENDO CON EL GETDRAWABLE");
	        	
	            bar.setStackedBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
	        	bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
	        }
	        else{
	        	Log.w(TAG, "Configurando drawable personalizado en actionbar cualquier otro caso");
	        	
	        	bar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.drawable.actionbar_background)));
	        	bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_tab_indicator));
	        }
    	}
    	catch(Exception e){
    		Log.e(TAG, TabsActivity.class.getSimpleName()+".setColorActionBar errror: "+e.getMessage());
    		e.printStackTrace();
    		NicePrinting.printStackTraceToLog(TAG, e);
    	}

	}    
	
    
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void addContentDescription(Tab tabCompra, Tab tabHorarios,
			Tab tabBillete, Tab tabUsuario) {
    	// Descriptions are set only from API 14, matching the TargetApi annotation; older versions
    	// get none.
    	if(android.os.Build.VERSION.SDK_INT >=  android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
	        tabCompra.setContentDescription("Pestaña de compra");
	        tabHorarios.setContentDescription("Pestaña de horarios");
	        tabBillete.setContentDescription("Pestaña de billetes");
	        tabUsuario.setContentDescription("Pestaña de usuario");
    	}
	}

	/**
	 * Replaces the shared static value; a later onCreate overwrites it again from its intent.
	 */
	public static void setServerInitConfig(String serverInitConfigJSON) {
		serverInitConfig=serverInitConfigJSON;
		
	}

	public static String getServerInitConfig() {
		return serverInitConfig;
	}	    

	/**
	 * Compares against theFirstTab; if the intent supplied no tab, so that it is null, every tab
	 * returns false.
	 */
	private boolean isThisfirstTab(EachTab eachTab) {
		return eachTab.equals(theFirstTab);
	}	    
	    
    /**
     * Only "Sí" ends the session, through the base class's onBackPressed, which skips this class's
     * per-tab routing. "No" passes a null listener, so it only closes the dialog.
     */
    protected void showCloseAlertDialog() {
        new AlertDialog.Builder(this)
        .setMessage("¿Está seguro de que desea cerrar la sesión?")
        .setPositiveButton("Sí",
    		new DialogInterface.OnClickListener() {
                @Override
    			public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                    Log.i("TabsActivity", "Pulsó YES --> Cerrar sesión");
                    TabsActivity.super.onBackPressed();
                }
            })
		.setNegativeButton(getResources().getString(R.string.no),null)
		.create()
		.show();
	}



	/**
	 * Lets fragments finish a back press with the default behaviour without passing through the
	 * per-tab routing in onBackPressed.
	 */
	public void realOnBackPressed() {
    	super.onBackPressed();
    }

    
    @Override
    public void onBackPressed(){
    	Log.i("TabsActivity", "onBackPressed - SelectedNavigationIndex: "+this.getActionBar().getSelectedNavigationIndex()+" - "+this.getActionBar().getSelectedTab().getText());
    		if(this.getFragmentManager()!=null && this.getActionBar()!=null)
    		{
	    		// The selected index maps to an EachTab name, which is also the tag each
	    		// TabListener gives its fragment. For example, index 2 gives BILLETE, so the
	    		// fragment tagged "BILLETE" handles back through goBack(). With no such fragment,
	    		// the default back behaviour runs.
	    		Fragment actual=this.getFragmentManager().findFragmentByTag(EachTab.values()[this.getActionBar().getSelectedNavigationIndex()].name());
	    		if(actual!=null)
	    				((ParentTabFragment)actual).goBack();
	    		else
	    			this.realOnBackPressed();
    		}
    		else
    			this.realOnBackPressed();
    }


    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }    


	public enum EachTab { COMPRA , HORARIOS , BILLETE, USUARIO };    
    
    /**
     * Generic over the fragment class so Fragment.instantiate can create the right tab fragment by
     * class name; myTag is both the fragment's add tag and its lookup key.
     */
    public static class TabListener<T extends ParentTabFragment> 
    implements ActionBar.TabListener {

        private final TabsActivity myActivity;
        private final String myTag;
		private final Class<T> myClass;

        /**
         * Instancia de un Tablistener
         */
        public TabListener(TabsActivity myActivity, String myTag, Class<T> myFragmentClass) {
            this.myActivity = myActivity;
            this.myTag = myTag;
            this.myClass = myFragmentClass;
        }
        
        
        @Override
        public void onTabReselected(Tab tab, FragmentTransaction ft) {
            // Nada que hacer al volver a seleccionar la misma pestaña
        }

        @Override
        public void onTabSelected(Tab tab, FragmentTransaction ft) {
            if(myActivity!=null && myActivity.getFragmentManager()!=null)
            {
                // Reloads the logged user from the default shared preferences on every selection,
                // before the fragment is found or created.
                LogedUser.getUserFromSharedMemory(PreferenceManager.getDefaultSharedPreferences(myActivity));

	                Fragment myFragment = myActivity.getFragmentManager().findFragmentByTag(myTag);
	                
	                Bundle b;
	                
	                // Fragment arguments come from a Bundle stored as the tab's tag, if one was
	                // set, and otherwise from an empty Bundle. The tag is cleared so each stored
	                // Bundle is delivered once.
	                if(tab.getTag() == null)
	                	b=new Bundle();
	                else
	                	b=(Bundle)tab.getTag();
	                
	                tab.setTag(null);
	                
	                Log.i("TabsActivity", "Bundle de Tag era null?: "+(tab.getTag() == null));
	                
	                if (myFragment == null) {
	                	Log.i("TabsActivity", "MYFRAGMENT ERA NULL");
	                    // First selection: the fragment is created with the Bundle as arguments,
	                    // retained across configuration changes, and added under the tab tag so
	                    // later lookups find it.
	                    myFragment = Fragment.instantiate(myActivity, myClass.getName(),b);
	                    myFragment.setRetainInstance(true);
	                    ft.add(android.R.id.content, myFragment, myTag);
	                }
	                else
	                {
	                	Log.i("TabsActivity", "MYFRAGMENT EXISTÍA, NO ERA NULL");

	                	// onTabUnselected removes the fragment, so an existing instance is added
	                	// back to the content view here; one still added (e.g. restored after a
	                	// rotation) is left as it is.
	                	if(!myFragment.isAdded())
	                	{
	                		ft.add(android.R.id.content, myFragment, myTag);
	                		myFragment.setArguments(b);
	                	}
	                	
	                }
            }
		}

        @Override
        public void onTabUnselected(Tab tab, FragmentTransaction ft) {
        	
			if(myActivity != null && myActivity.getFragmentManager()!=null)
				if(myTag!=null)
	        	{
					Fragment myFragment = myActivity.getFragmentManager().findFragmentByTag(myTag);
	                if (myFragment != null) {
	                	Log.i("TabsActivity", "detatching "+myTag);
	                	
	                	// Only the user tab hides the soft keyboard, using the focused view inside
	                	// its layout, before its fragment is removed.
	                	if(myTag.equals(EachTab.USUARIO.name()))
	                	{
	                		if(myFragment.getView() != null){
		                		View v=myFragment.getView().findFocus();
		                		if(v != null){
		                			InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(
		                					Context.INPUT_METHOD_SERVICE);
		                			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		                		}
	                		}
	                	}
	                	
	                    // onTabSelected adds the fragment back when this tab is chosen again, if
	                    // it is still found by its tag.
	                    ft.remove(myFragment);
	                    
	                    
	                }	
	        }
        }
    }
    

	/**
	 * Null until CONFIGURACION is assigned; onCreate dereferences it through this getter and
	 * directly.
	 */
	public static ValoresConfigurables getCONFIGURACION() {
		return CONFIGURACION;
	}


	/**
	 * These click handlers only log the click.
	 */
	public void onCompra(View v)
	{
		Log.i("TabsActivity", "onCompra");
	}
	public void onMapa(View v)
	{
		Log.i("TabsActivity", "onMapa");
	}
	public void onOferta(View v)
	{
		Log.i("TabsActivity", "onOferta");
	}
	public void onHistorial(View v)
	{
		Log.i("TabsActivity", "onHistorial");
	}


	/**
	 * Stores the given array reference itself, so changes to the array are seen by every
	 * getDescuentos caller.
	 */
	public static void setDescuentos(Descuento[] descuentos) {
		TabsActivity.descuento =  descuentos;
		
	}
	
	public static Descuento[] getDescuentos() {
		return TabsActivity.descuento;
		
	}

	/**
	 * Position follows EachTab order; for example, 3 selects the user tab and runs its listener's
	 * onTabSelected.
	 */
	public void goToTab(int position) {
		this.getActionBar().setSelectedNavigationItem(position);
	}

	public void setLastUpdate(Calendar lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public Calendar getLastUpdate() {
		return lastUpdate;
	}
	
}
