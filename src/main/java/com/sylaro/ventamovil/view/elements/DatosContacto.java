/*
 * Abstract contact-data form fragment that checks its text fields when they lose focus and packs
 * their values into a Bundle. Once the activity exists, it gathers the visible TextViews under
 * datosLinearLayout into campos and gives each an empty-field check. It then chains extra checks
 * for password, mail and repeated mail. isOK pushes focus through every collected field so each
 * check fires, then reports the first field still in error through parentTab. Subclasses supply
 * the functor for the next button.
 */
package com.sylaro.ventamovil.view.elements;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylaro.activities.BasicWebviewActivity;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.TabsActivity;

import java.util.LinkedList;
import java.util.ListIterator;

public abstract class DatosContacto extends InsideParentFragment {

	/**
	 * Keys for entries in the Bundle built by getDataBundle; this class writes only the name,
	 * surname, DNI, phone and mail keys.
	 */
	public static String msgNombre = "msgNombre";
	public static String msgApellido1 = "msgApellido1";
	public static String msgApellido2 = "msgApellido2";
	public static String msgPassword = "msgPassword";
	public static String msgMail= "msgMail";
	public static String msgDNI = "msgDNI";
	public static String msgTelefono = "msgTelefono";
	public static String msgUsuario = "msgUsuario";
	public static String msgOldPassword = "msgOldPassword";
	
	/**
	 * Visible TextViews in view-tree order; the order decides which error isOK reports when
	 * several fields are wrong.
	 */
	private LinkedList<TextView> campos = new LinkedList<TextView>();

	
	public DatosContacto(){
		super();
		// idFunciones already exists here because the superclass constructor creates it;
		// addListeners wires the map to the buttons later, in onActivityCreated.
		idFunciones.put(R.id.buttonDatoSiguiente, getSiguiente());
		idFunciones.put(R.id.buttonDatoLopd, new showLOPD());
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		createdView = super.onCreateView(inflater, container, savedInstanceState , R.layout.datos_contacto);
		
		createdView.findViewById(R.id.editTextMailRepe).setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.i(getClass().getSimpleName(), "onFocus");
				
			}
		});
		
		loadArguments(previousInfo);
		
		return createdView;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Searches the activity's view tree, so it has to run after the view is attached. Only
		// views visible at this moment are collected and validated later; those of an earlier
		// view of this fragment are dropped first.
		campos.clear();
		fillListWithAllDataFields((LinearLayout) getActivity().findViewById(R.id.datosLinearLayout));
		Log.i(getClass().getSimpleName(), "N\u00famero de campos: " + campos.size());
		
		// Must follow the fill step, since validators are attached only to fields already in
		// campos.
		addTextValidators();
		
	}
	
	@Override
	public void loadArguments(Bundle bundle) {
		if( bundle != null){
			previousInfo = bundle;
		}
	}
	
	protected abstract Functor getSiguiente();
	
	@Override
	public Bundle getDataBundle() {
		// Starts from a copy of previousInfo, so keys from earlier steps survive; when isOK fails,
		// the copy comes back without the contact fields.
		Bundle newBundle ;
		
		Log.i("DatosContactoCompra", "getDatabundle parent");
		if(previousInfo == null){
			newBundle = new Bundle();
		}
		else{
			newBundle = new Bundle(previousInfo);
		}
		if (isOK()) {
			newBundle.putString(msgNombre, ((EditText)createdView.findViewById(R.id.editTextName)).getText().toString());
			newBundle.putString(msgApellido1, ((EditText)createdView.findViewById(R.id.editTextApe1)).getText().toString());
			newBundle.putString(msgApellido2, ((EditText)createdView.findViewById(R.id.editTextApe2)).getText().toString());
			newBundle.putString(msgDNI, ((EditText)createdView.findViewById(R.id.editTextDni)).getText().toString());
			newBundle.putString(msgTelefono, ((EditText)createdView.findViewById(R.id.editTextTelefono)).getText().toString());
			newBundle.putString(msgMail, ((EditText)createdView.findViewById(R.id.editTextMail)).getText().toString());
		}
		return newBundle;
	}

	@Override
	public boolean isOK() {
		
		// Moving focus through every field makes each one lose focus in turn, which runs its focus
		// listener and sets or clears its error before the search below.
		requestFocusOnChildren();
		
		TextView firstWrong = searchFirstWrong();
		if(firstWrong != null){
			
			String error = firstWrong.getError().toString();
			firstWrong.requestFocus();
			
			Log.i("Registro", error + " Id: " + firstWrong.getId());
			
			// The generic empty-field error is replaced by a form-level message; any other error
			// text is shown unchanged.
			if (error.equals("Campo vac\u00edo"))
				error = "No puede haber campos vac\u00edos";
			parentTab.showMessage(error);
			
			return false;
		}   
        
		
        return true;
	}
	
	/**
	 * Recursive check that returns false at the first visible EditText with no text; nested
	 * ViewGroups are searched whatever their visibility.
	 */
	public boolean checkEmptyTextViews(ViewGroup layout) {
        for (int i = 0; i < layout.getChildCount(); i++) 
        {
        	
            View view = layout.getChildAt(i);
            if (view instanceof EditText) {

	            	if ((view.getVisibility() == View.VISIBLE) && (((EditText) view).getText().length() == 0))
	            		return false;
            	
            	}
            else if (view instanceof ViewGroup)
             {
            	 if (!checkEmptyTextViews((ViewGroup) view))
            		 return false;            	  
             }
        }
        
        return true;
    }
	
	
	/**
	 * Adds visible TextViews (EditText included, as it extends TextView) and descends only into
	 * visible ViewGroups, so fields inside a hidden group are never collected or validated.
	 */
	private void fillListWithAllDataFields(ViewGroup layout){
		
        for (int i = 0; i < layout.getChildCount(); i++) {
            
        	View childView = layout.getChildAt(i);
            if ((childView.getVisibility() == View.VISIBLE) && childView instanceof TextView){
            	campos.add(((TextView)childView));
            }
            if ((childView.getVisibility() == View.VISIBLE) && childView  instanceof ViewGroup)
             	fillListWithAllDataFields((ViewGroup) childView);
        }
	}
	
	protected void requestFocusOnChildren(){
		ListIterator<TextView> it = campos.listIterator();
		for (; it.hasNext();){
		  
			TextView child = it.next();
		  
			 child.requestFocusFromTouch();
			 child.requestFocus();
		}
		
		// Leave the focus on the last field
		if (it.hasPrevious())
			it.previous().requestFocus();
	}
	
	protected TextView searchFirstWrong(){
		
		for (ListIterator<TextView> it = campos.listIterator(); it.hasNext();){
			TextView child = it.next();
			if((child).getError() != null)
				return child;
		 }
		
		return null;
	}
	
	private void addTextValidators() {
		
		
		
        for (ListIterator<TextView> it = campos.listIterator(); it.hasNext();)
        {
			// Replaces any focus listener the field already had, including the logging one set in
			// onCreateView on the repeated-mail field if that field was collected.
			it.next().setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					
					if (!hasFocus)
					{
						TextView curr = (TextView) v;
						
						
	            		String value = curr.getText().toString();    
					
						if (value.isEmpty()){					
							curr.setError("Campo vac\u00edo");
						}
						else{
							curr.setError(null);
						}
						
					}
				}
			});
        }
        
        // These chained listeners are set after the loop so that the empty-field listener becomes
        // the previous one they wrap; each id must exist in the activity's views.
        setDoubleListener(R.id.editTextPassRegistro, new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				if (!hasFocus)
				{
					TextView curr = (TextView) v;
					
					// For example "abc" has length 3 and gets the error, while "abcd" clears it.
					if(curr.getText().length() < 4)
						curr.setError("M\u00ednimo 4 caracteres");
					else
						curr.setError(null);
				}	
			}
		});
      
        setDoubleListener(R.id.editTextMail, new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {				
				if (!hasFocus)
					if ( !Patterns.EMAIL_ADDRESS.matcher(((EditText)v).getText()).matches()){
						((TextView)v).setError("No es un mail v\u00e1lido.");
			    	}				
			}
        	
        });
        
        setDoubleListener(R.id.editTextMailRepe, new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {			
				if(!hasFocus)					
					if ( !((EditText)v).getText().toString().equals(getField(R.id.editTextMail))){
						((TextView)v).setError("No coinciden los emails.");
			    	}								 
					}
         	});		
	}
	
	// Chains the new listener with the one already set on the view
	protected void setDoubleListener(int layoutId, View.OnFocusChangeListener listener){
		// Searches the whole activity, not just createdView; the previous listener may be null if
		// none was set.
		View currEt = getActivity().findViewById(layoutId);
       

       View.OnFocusChangeListener previousListener = currEt.getOnFocusChangeListener(); 
       
       currEt.setOnFocusChangeListener(
    		   new MyDoubleOnFocusChangeListener (previousListener, listener) );
	}
	
	/**
	 * Button action that opens BasicWebviewActivity with the URL taken from the app configuration,
	 * passed under the key given by Messages.WebviewUrl.
	 */
	class showLOPD extends Functor {
		
		@Override
		public void execute() {
			Log.i("DatosContacto", "Mostrando LOPD");
			Intent intent = new Intent(getActivity(),
					BasicWebviewActivity.class);
			Bundle bundle = new Bundle();

			intent.putExtra("randomShit", "random");
			bundle.putString(BasicWebviewActivity.Messages.WebviewUrl.toString(),
					 TabsActivity.getCONFIGURACION().getCondicionesLopd());

			intent.putExtra("randomShit2", "more random");
			intent.putExtras(bundle);

			startActivity(intent);

		}
	}
}
