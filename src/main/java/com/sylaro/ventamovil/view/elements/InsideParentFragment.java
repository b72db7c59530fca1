/*
 * Base fragment for the tab forms: subclasses register click actions by view id in idFunciones,
 * build their view through the four-argument onCreateView, and implement isOK and getDataBundle.
 * Once the activity is created, addListeners binds one shared click listener to each registered id
 * inside the container, then restoreState runs. Helpers read, set, enable or hide views by
 * searching the activity's whole view tree, and server queries go through a ServerParentController
 * created per fragment.
 */
package com.sylaro.ventamovil.view.elements;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylaro.utils.NicePrinting;
import com.sylaro.ventamovil.ParentTabFragment;
import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.server.MyHandler;
import com.sylaro.ventamovil.server.ServerParentController;

public abstract class InsideParentFragment extends Fragment {
	
	/**
	 * Set by setParent; subclasses show messages through it, so it must be set before they report
	 * errors.
	 */
	protected ParentTabFragment parentTab;
	
	public void setParent(ParentTabFragment parent){
		parentTab = parent;
	}
	public InsideParentFragment(){
		super();
		Log.i("VentaMovil", "constructor "+ getClass().getSimpleName());
		
		// Created in the constructor so subclass constructors, which run after this one, can put
		// entries into it.
		idFunciones = new SparseArray<Functor>();
		server = new ServerParentController();
		Log.i("VentaMovil", "server creado");
				
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("VentaMovil", "onCreate "+ getClass().getSimpleName());
		
	}
	
	
	public abstract class Functor{
		public abstract void execute();
	}
	
	
	protected SparseArray<Functor> idFunciones ;
	protected View.OnClickListener onClickListener =
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Dispatches by the clicked view's id; a view with no registered functor
						// is only logged.
						if(null!= idFunciones.get(v.getId()))
							idFunciones.get( v.getId() ).execute();
						else
							Log.i("VentaMovil", "NO HAY OBJETO " + v.getId());
						
					}
				} 
				;
	
	protected ServerParentController server;
	
	
	public void getInitConfig(MyHandler handler){
		TabsActivity tabs;
		String initialConfig = "";
		try{
			// A host that is not a TabsActivity throws here, before the cached string is read, so
			// initialConfig stays empty and the server is queried instead.
			tabs = (TabsActivity) getActivity();
			initialConfig = TabsActivity.getServerInitConfig();
		}catch (Exception e){
			Log.e("VentaMovil", " getInitConfigError obteniendo origenes de actividad: "+e.getMessage());
			NicePrinting.printStackTraceToLog("CompraOrigenDestino",e );
		}
		
		if(initialConfig.isEmpty()){
			Log.i("VentaMovil", " getInitConfig NO información inicial en splash, cargar ahora");
			
        	makeConsulta(server.getConfigInitParams(), handler);
			
		}
		else{
			Log.i("VentaMovil", " getInitConfig Se obtuvo información inicial en splash");
			
			// In this path the handler receives the cached string under the receivedString key of
			// the message data.
			Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("receivedString", initialConfig);
            message.setData(bundle);
            
            handler.sendMessage(message);
			
		}
	}
	
	
	public void setValueToId(String toSet, int idView){
        // Searches the activity's view tree; the id must be present and name a TextView, or this
        // throws.
        TextView text = (TextView) getActivity().findViewById(idView);
		text.setText(toSet);
	}
	
	public void setVisibilityToId(int visibility, int idView){
        View view = getActivity().findViewById(idView);
        view.setVisibility(visibility);
		
	}
	
	
	@Override
	public abstract View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState);
	
	protected View createdView;	
	protected Bundle previousInfo;
	protected ViewGroup container;
	public abstract void loadArguments(Bundle bundle);
	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState, int idLayout) {
		super.onCreateView(inflater, container, savedInstanceState);
		Log.i("VentaMovil", "onCreateVIEW "+ getClass().getSimpleName());
		
		// Not attached here because the framework adds the returned view to the container itself;
		// the container is kept for addListeners.
		ViewGroup localCreatedView = (ViewGroup) inflater.inflate(idLayout, container, false);
		this.container = container;
		// Left and right padding are set to 10 raw pixels, while top and bottom keep the layout's
		// values.
		localCreatedView.setPadding(10, localCreatedView.getPaddingTop(), 10, localCreatedView.getPaddingBottom());
		
		Bundle bundle = getArguments();

		if (bundle != null) {
			previousInfo = bundle;
		}
		
		
		return localCreatedView;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i("VentaMovil", "onACtivityCreated "+ getClass().getSimpleName());
		
		// Runs once the view is inside the container, so findViewById on the container reaches the
		// registered buttons; restoreState follows after they are wired.
		addListeners(container);	
		
		restoreState();
		
	}
	
	protected abstract void restoreState();


	public abstract boolean isOK();
	public abstract Bundle getDataBundle();
	
	
	protected void makeConsulta(String[] params, Handler itsHandler){
		try {
			

    		server.downloadParameters(params,itsHandler);
    		
    		Log.i("VentaMovil", "parametros consultados");
    	} catch (Exception e) {
        	// Failures are logged and not rethrown, so the caller gets no signal from this method.
        	Log.e("VentaMovil", "Exception "+e+": "+e.getStackTrace());
        	
        }
	}
	
	public void setEnabledId(int id, boolean enabled){
		// A detached fragment (null activity) or a missing view ends in a NullPointerException,
		// which is logged like an unknown id.
		try{
			Activity activity = this.getActivity();
			View view = activity.findViewById(id);
			
			view.setEnabled(enabled);
		}catch(IllegalStateException e){	
			Log.w("InsideParentFragment","No existe el elemento "+id+ " - " +e.getMessage());
		}catch(NullPointerException e){
			Log.w("InsideParentFragment","No existe el elemento "+id+ " - " +e.getMessage());
		}

	}
	
	public void addListeners( ViewGroup neoContainer){
		try{
			
			if( idFunciones == null) Log.w("InsideParentFragment",getClass().getSimpleName()+" idFunciones null" );
			if	( neoContainer == null) Log.w("InsideParentFragment",getClass().getSimpleName()+" container null" );
			if ( onClickListener == null) Log.w("InsideParentFragment",getClass().getSimpleName()+" oncliclistener null" );		
			
			// A missing id is logged and skipped, so the remaining ids are still wired. A null
			// container throws NullPointerException, which the catch below logs.
			for(int i = 0; i < idFunciones.size(); i++) {  
			   int iden = idFunciones.keyAt(i);
			   if(neoContainer.findViewById(iden) == null)Log.w("InsideParentFragment",getClass().getSimpleName()+" find(id) null " +iden);
			   else neoContainer.findViewById(iden).setOnClickListener(onClickListener); 
			}			
			
			
		}catch(NullPointerException e){
			Log.w("InsideParentFragment",getClass().getSimpleName()+" - Todavía no creado "+e.getMessage());
		}
	}
	
	public String getField(int id)
	{
		String res = "";
		// Any failure, such as no activity, a missing view or a non-TextView, leaves the result as
		// an empty string.
		try{res=((TextView)getActivity().findViewById(id)).getText().toString();}
		catch (Exception e){
			Log.e("VentaMovil", "Error obteniendo "+id+" - "+e.getMessage());
		}
		return res;
	}
	
	

}
