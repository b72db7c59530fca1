/*
 * Runs the purchase flow in this tab as a chain of child screens, swapping one at a time into
 * R.id.fragment_container. siguiente picks the next screen from the class of the screen that
 * called it, the MultipleActionType and the msgEsModificarCompra flag in that screen's data
 * bundle. goBack and goBackToHorarios pick the previous screen in the same way. Each swap removes
 * currentFragment, adds the new screen with a fade, hands it the old screen's bundle tagged with a
 * Direction, updates the title and then stores the new screen as currentFragment. The flow screens
 * are built on first request, cached in fields and reused. Each getter also sets ultimaVentana, so
 * a getter must run before setTitle(getPageTitle(ultimaVentana)) for the heading to match the
 * screen.
 */
package com.sylaro.ventamovil.view.tabs;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylaro.utils.BoxOfUtils;
import com.sylaro.ventamovil.ParentTabFragment;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.view.billetes.NoIniciado;
import com.sylaro.ventamovil.view.compra.AutobusView;
import com.sylaro.ventamovil.view.compra.CompraOrigenDestino;
import com.sylaro.ventamovil.view.compra.DatosContactoCompra;
import com.sylaro.ventamovil.view.compra.OpcionesRegistroView;
import com.sylaro.ventamovil.view.compra.ResumenCompraUnico;
import com.sylaro.ventamovil.view.compra.SeleccionHorarios;
import com.sylaro.ventamovil.view.compra.TarifasEquipaje;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;
import com.sylaro.ventamovil.view.usuario.IniciaSesion;
import com.sylaro.ventamovil.view.usuario.NuevoRegistro;

/**
 * Fragment que hace de intermediario entre los diferentes objetos del proceso de compra
 */

public class TabCompras extends ParentTabFragment {
    /**
     * Bundle keys as plain strings, most with the same text as the Messages constant of the same
     * name; this file itself reads and writes bundle entries through Messages.toString().
     */
    public static final String msgConfigReply = "msgConfigReply";
    public static final String msgDescuentoCodeHorarios = "msgDescuentoCodeHorarios";
    public static final String msgDescuentoNameHorarios = "msgDescuentoNameHorarios";
    public static final String msgDescuentos = "msgDescuentos";
    public static final String msgDestino = "msgDestino";
    public static final String msgDestinoName = "msgDestinoName";
    public static final String msgEsModificarCompra = "msgEsModificarCompra";
    public static final String msgFechaIda = "msgFechaIda";
    public static final String msgFechaVuelta = "msgFechaVuelta";
    public static final String msgInfoViajeros = "msgInfoViajeros";
    public static final String msgIsVuelta = "msgIsVuelta";
    public static final String msgIsVueltaAbierta = "msgIsVueltaAbierta";
    public static final String msgNumBilletes = "msgNumBilletes";
    public static final String msgOrigen = "msgOrigen";
    public static final String msgOrigenName = "msgOrigenName";
    public static final String msgSeguroDeViaje = "msgSeguroDeViaje";
    public static final String msgSinNumerarIdaTramo1 = "msgSinNumerarIdaTramo1";
    public static final String msgSinNumerarIdaTramo2 = "msgSinNumerarIdaTramo2";
    public static final String msgSinNumerarVueltaTramo1 = "msgSinNumerarVueltatramo1";
    public static final String msgSinNumerarVueltaTramo2 = "msgSinNumerarVueltaTramo2";
    public static final String msgTipoVuelta = "msgTipoVuelta";
    public static final String msgVueltaAbiertaPlazo = "msgVueltaAbiertaPlazo";
    /**
     * Each screen is created by its getter on first use and then reused, so its Java object
     * survives moving back and forth in the flow.
     */
    InsideParentFragment origenDestinoView;
	InsideParentFragment seleccionHorarios;
	InsideParentFragment autobusView;
	InsideParentFragment tarifasEquipaje;
	InsideParentFragment opcionesRegistro;
	InsideParentFragment iniciaSesionView;
	InsideParentFragment nuevoRegistro;
    InsideParentFragment datosContacto;
	InsideParentFragment resumenCompra;
	/**
	 * Set by every getter, from 0 for origin/destination to 6 for the summary; login, registration
	 * and contact data all share 5.
	 */
	int ultimaVentana = 0;         // índice de la ventana actual del proceso de compra, usado para el título


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates through the parent's four-argument onCreateView, passing the layout used by
		// this tab.
		return onCreateView(inflater, container, savedInstanceState, R.layout.basic_stacked_fragment_compra);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i("TabCompras", "onActivityCreated");
		
		Log.i("TabCompras", "Valor de ultimaventana: " + ultimaVentana);
		
		// A fresh instance has ultimaVentana 0, so the heading shows title_section1 until the
		// first navigation changes it.
		setTitle(getPageTitle(ultimaVentana));
	}

	@Override
	public InsideParentFragment getFirstFragment() {
		// When logged in, resumes the screen already on show or else starts at origin/destination;
		// otherwise a new NoIniciado is built on every call and never stored in a field.
		if (LogedUser.isLogedIn()) {
			return (currentFragment == null) ? getCompraOrigenDestino() : currentFragment;
		} else {
			return getNoIniciado();
		}
    }

	private InsideParentFragment getNoIniciado() {
		InsideParentFragment response = new NoIniciado();
        response.setParent(this);
        
        return response;
	}

	@Override
	public void siguiente(InsideParentFragment origen, MultipleActionType action) {
		// currentFragment must already be set here, because its class name is logged before
		// anything else runs.
		Log.i("TabCompras", "Siguiente Llama " + origen.getClass().getSimpleName() + "- Estamos en item "+ultimaVentana+" current: "+currentFragment.getClass().getSimpleName());
		InsideParentFragment fragment = null;
		Bundle b = null;
		// The caller's own bundle becomes the next screen's arguments; if getDataBundle throws,
		// the error is logged and navigation goes on with b still null.
		try {
			b = origen.getDataBundle();
			if (b != null) {
				// The receiving screen can tell from this entry that it was reached by moving
				// forward.
				b.putString(Messages.msgDirectionCompra.toString(), Direction.FORWARD.toString());
			}
		} catch (Exception e) {
			Log.e("VentaMovil", "TabCompras.siguiente() Error obteniendo dataBundle de " + origen.getClass() + ": " + e.getMessage());
		}
		// Without a bundle the flag stays false; when true, AutobusView and TarifasEquipaje jump
		// straight to the summary instead of the next step.
		boolean esModificarCompra = false;
		if (b != null) {
			esModificarCompra = b.getBoolean(Messages.msgEsModificarCompra.toString());
		}

        // Each getter called below also sets ultimaVentana, so the title index always follows the
        // screen that was chosen.
        if (origen instanceof CompraOrigenDestino) {
            fragment = getSeleccionHorarios();
        } else if (origen instanceof SeleccionHorarios) {
        	fragment = getAutobusView();
        } else if (origen instanceof AutobusView) {
        	if (esModificarCompra) {
        		fragment = getResumenCompra();
        	} else {
        		fragment = getTarifasEquipaje();
        	}
        } else if (origen instanceof TarifasEquipaje) {
        	if (esModificarCompra) {
        		fragment = getResumenCompra();
        	} else {
        		fragment = getDatosContactoView();
        	}
        } else if (origen instanceof OpcionesRegistroView) {    // inserta ventana de inicio sesion o registro segun el MultipleActionType
        	// The value set here is overwritten by whichever getter the switch calls, and each of
        	// those three getters also sets 5.
        	ultimaVentana = 5;
            switch (action) {
                case INICIA:
                    fragment = getIniciaSesionView();
                    break;
                case REGISTRA:
                	fragment = getNuevoRegistro();
                    break;
                default:
                	fragment = getDatosContactoView();
                    break;
            }
        } else if (origen instanceof IniciaSesion) {
            // Logging in from IniciaSesion goes on to the summary (title index 6); any other
            // action sends the user to new registration.
            switch (action) {
                case INICIA:
                    fragment = getResumenCompra();
                    break;
                default:
                    fragment = getNuevoRegistro();
                    break;
            }
        } else if (origen instanceof NuevoRegistro) {
        	// After registering, the user is sent back to the login screen.
        	fragment = getIniciaSesionView();
        } else if (origen instanceof DatosContactoCompra) {
        	fragment = getResumenCompra();
        } else if (origen instanceof ResumenCompraUnico) {
        	// Finishing the summary switches to tab index 2 without swapping fragments, so
        	// currentFragment stays on the summary.
        	goToTab(2);
			return;
        } else {
        	Log.e("VentaMovil", "No hay coincidencias. AÑADIR instanceof nueva clase a Main.siguiente()");
        } 
        
        // Removal and addition happen in one transaction; commit() only schedules it, so the lines
        // after it run before the new screen is attached.
        getFragmentManager().beginTransaction()
        .remove(currentFragment)
        .add(R.id.fragment_container, fragment, fragment.getClass().getSimpleName())
        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        .commit();
        
        // The same bundle object, now carrying FORWARD, goes to the new screen and may be null.
        fragment.loadArguments(b);
    	setTitle(getPageTitle(ultimaVentana));
        // currentFragment is replaced only after the transaction above has used the old value in
        // remove().
        currentFragment = fragment;        
	}
	   
	/** Pone titulo del Fragment por encima **/
	public void setTitle(CharSequence title) {
		// Does nothing when the fragment has no activity or the activity has no TituloCompra view.
		if (getActivity() != null && getActivity().findViewById(R.id.TituloCompra) != null) {
			((TextView) getActivity().findViewById(R.id.TituloCompra)).setText(title);
	    }
	}

	/**
	 * Atras que va de Tarifas Equipaje a SeleccionHorarios directamente
	 */
	public void goBackToHorarios() {
		// With no screen on show, back is handed to the activity's own handling.
		if (currentFragment == null) {
            ((TabsActivity) getActivity()).realOnBackPressed();
        } else if (currentFragment instanceof TarifasEquipaje) {
            InsideParentFragment fragment = null;
            Bundle b=null;
            try {
                b = currentFragment.getDataBundle();
                if (b != null) {
                    b.putString(Messages.msgDirectionCompra.toString(), Direction.BACKWARD.toString());
                }
            } catch (Exception e) {
                Log.e("VentaMovil", "TabCompras.goBack() Error obteniendo dataBundle de " + currentFragment.getClass() + ": " + e.getMessage());
            }
            
            fragment = getSeleccionHorarios();
            // getSeleccionHorarios has already set ultimaVentana to 1 by this point, even if there
            // is no FragmentManager and nothing is swapped.
            if (getFragmentManager() != null) {
            	try {
                    getFragmentManager().beginTransaction()
                        .remove(currentFragment)
                        .add(R.id.fragment_container, fragment, fragment.getClass().getSimpleName())
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .commit();
                    fragment.loadArguments(b);
                    currentFragment = fragment;
                	setTitle(getPageTitle(ultimaVentana));
                } catch (Exception e) {
                    Log.e("VentaMovil", "TabCompras.goBack() Error beginTransaction de " + currentFragment + " a " + fragment + " exc " + e + ": " + e.getMessage());
                }
            }            
        } else {
        	goBack();
        }
	}
	
	/**
	 * Vuelve a la ventana anterior del proceso de compra
	 */
	@Override
    public void goBack() {
        if (currentFragment == null) {
            ((TabsActivity) getActivity()).realOnBackPressed();
        } else {
            InsideParentFragment fragment = null;
            Bundle b=null;
            try {
                b = currentFragment.getDataBundle();
                if (b != null) {
                    b.putString(Messages.msgDirectionCompra.toString(), Direction.BACKWARD.toString());
                }
            } catch (Exception e) {
                Log.e("VentaMovil", "TabCompras.goBack() Error obteniendo dataBundle de " + currentFragment.getClass() + ": " + e.getMessage());
            }
            
            // On the first screen, modify mode returns to tab index 2; otherwise the activity
            // handles back, which leaves the flow.
            if (currentFragment instanceof CompraOrigenDestino) {
            	if (((CompraOrigenDestino)currentFragment).isModificar()) {
            		goToTab(2);
            	} else {
            		((TabsActivity) getActivity()).realOnBackPressed();
            	}  
            	return;
            } else if (currentFragment instanceof SeleccionHorarios) {
                fragment = getCompraOrigenDestino();
            } else if (currentFragment instanceof AutobusView) {
            	// A false result means AutobusView handled the back step itself, so no swap is
            	// made.
            	if (! ((AutobusView) currentFragment).goBack()) {
            		return;
            	}
                fragment = getSeleccionHorarios();
            } else if (currentFragment instanceof DatosContactoCompra) {
                fragment = getTarifasEquipaje();
            } else if (currentFragment instanceof TarifasEquipaje) {
                fragment = getAutobusView();
            } else if (currentFragment instanceof OpcionesRegistroView) {
               // OpcionesRegistroView goes back to the fares and luggage screen.
               fragment = getTarifasEquipaje(); 
            } else if (currentFragment instanceof IniciaSesion) {
               fragment = getOpcionesRegistro(); 
            } else if (currentFragment instanceof NuevoRegistro) {
               fragment = getOpcionesRegistro(); 
            } else if (currentFragment instanceof ResumenCompraUnico) {
            	// Mirrors the forward path: when modifying, the summary came straight from
            	// AutobusView, so back returns there; otherwise it returns to contact data.
            	if (((ResumenCompraUnico)currentFragment).isModificar()) {
            		fragment = getAutobusView();
            	} else {
            		fragment = getDatosContactoView();
            	}
            } else {
            	Log.e("VentaMovil", "No hay coincidencias. AÑADIR instanceof nueva clase a Main.siguiente()");
            } 
            // If the transaction throws, currentFragment is left unchanged, but ultimaVentana has
            // already been set by the getter above.
            if (getFragmentManager() != null) {
            	try {
                    getFragmentManager().beginTransaction()
                        .remove(currentFragment)
                        .add(R.id.fragment_container, fragment, fragment.getClass().getSimpleName())
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .commit();
                    fragment.loadArguments(b);
                    currentFragment = fragment;
                	setTitle(getPageTitle(ultimaVentana));
                } catch (Exception e) {
                    Log.e("VentaMovil", "TabCompras.goBack() Error beginTransaction de " + currentFragment + " a " + fragment + " exc " + e + ": " + e.getMessage());
                }
            }
        }
    }

	/**
	 * Devuelve el título en mayúsculas de la ventana indicada
	 * @param index
	 */
	public CharSequence getPageTitle(int index) {
		// Indices 0 to 6 map to title_section1 to title_section7, upper-cased; for example, index
		// 3 gives title_section4. Any other index returns fixed text that does not come from
		// resources.
		String s;
	    switch (index) {
	    case 0:
	    	s = getString(R.string.title_section1);
	        break;
	    case 1:
	    	s = getString(R.string.title_section2);
	        break;
	    case 2:
	    	s = getString(R.string.title_section3);
	        break;
	    case 3:
	    	s = getString(R.string.title_section4);
	        break;
	    case 4:
	    	s = getString(R.string.title_section5);
	        break;
	    case 5:
	    	s = getString(R.string.title_section6);
	        break;
	    case 6:
	    	s = getString(R.string.title_section7);
	        break;
	    default:
	    	return "Página sin título";
	    }
	    
	    // String.toUpperCase() with no argument uses the device's default locale.
	    if (s != null) {
	    	return s.toUpperCase();
	    } else {
		    return "";
	    }
	}
	
	
	/**
	 * Every getter follows this pattern: create the screen and set this tab as its parent on first
	 * call, then set ultimaVentana on every call, so even a plain lookup changes the title index.
	 */
	public InsideParentFragment getCompraOrigenDestino() {
		if (origenDestinoView == null) {
			// Built with true here, while TabHorarios builds the same class with false.
			origenDestinoView = new CompraOrigenDestino(true);
            origenDestinoView.setParent(this);
        }
		ultimaVentana = 0;
		return origenDestinoView;
	}
	
	public InsideParentFragment getSeleccionHorarios() {
        if (seleccionHorarios == null) {
        	seleccionHorarios = new SeleccionHorarios(true);
            seleccionHorarios.setParent(this);
        }
		ultimaVentana = 1;
		return seleccionHorarios;
	}

	public InsideParentFragment getAutobusView() {
        if (autobusView == null) {
        	autobusView = new AutobusView();
            autobusView.setParent(this);
        }
		ultimaVentana = 2;
		return autobusView;
	}	
	
	public InsideParentFragment getTarifasEquipaje() {
        if (tarifasEquipaje == null) {
        	tarifasEquipaje = new TarifasEquipaje();
            tarifasEquipaje.setParent(this);
        }
		ultimaVentana = 3;
		return tarifasEquipaje;
	}	

	public InsideParentFragment getOpcionesRegistro() {
        if (opcionesRegistro == null) {
        	opcionesRegistro = new OpcionesRegistroView();
            opcionesRegistro.setParent(this);
        }
		ultimaVentana = 4;
		return opcionesRegistro;
	}
	
	public InsideParentFragment getIniciaSesionView() {
        if (iniciaSesionView == null) {
        	iniciaSesionView = new IniciaSesion();
            iniciaSesionView.setParent(this);
        }
		ultimaVentana = 5;
		return iniciaSesionView;
	}
	
	public InsideParentFragment getNuevoRegistro() {
        if (nuevoRegistro == null) {
        	nuevoRegistro = new NuevoRegistro();
            nuevoRegistro.setParent(this);
        }
		// Shares index 5 with login and contact data, so these screens show the same heading.
		ultimaVentana = 5;
		return nuevoRegistro;
	}
	
	public InsideParentFragment getDatosContactoView() {
        if (datosContacto == null) {
        	datosContacto = new DatosContactoCompra();
            datosContacto.setParent(this);
        }
		ultimaVentana = 5;
		return datosContacto;
	}
	
	public InsideParentFragment getResumenCompra() {
        if (resumenCompra == null) {
        	resumenCompra = new ResumenCompraUnico();
            resumenCompra.setParent(this);
        }
		// 6 is the highest index getPageTitle maps to a resource title.
		ultimaVentana = 6;
		return resumenCompra;
	}
	
	/**
	 * Keys for values passed between screens in their data bundles; they are used through
	 * toString(), which gives each constant's name. msgDirectionCompra carries a Direction.
	 */
	public enum Messages {
		msgConfigReply,
        serverInitConfigJSON,
        msgDescuentos,
        msgDescuentoNameHorarios,
        msgDescuentoCodeHorarios,
        msgOrigen,
        msgDestino,
        msgFechaIda,
        msgFechaVuelta,
        msgNumBilletes,
        msgIsVuelta,
        msgOrigenName,
        msgDestinoName,
        msgTipoVuelta,
        msgIsVueltaAbierta,
        msgEsModificarCompra,
        msgEtapaIda,
        msgEtapaVuelta,
        msgSinNumerarIdaTramo1,
        msgSinNumerarVueltaTramo1,
        msgSinNumerarIdaTramo2,
        msgSinNumerarVueltaTramo2,
        msgVueltaAbiertaPlazo,
        msgPlazasIdaTramo1,
        msgPlazasVueltaTramo1,
        msgPlazasIdaTramo2,
        msgPlazasVueltaTramo2,
        msgBiciIda,
        msgBiciVuelta,
        msgInfoViajeros,
        msgSeguroDeViaje,
        msgDirectionCompra
	}
	
	/**
	 * Stored as text under msgDirectionCompra on every navigation made by this class.
	 */
	public enum Direction {
        /** Avance en el proceso de compra */
        FORWARD,
        /** Retroceso en el proceso de compra */
        BACKWARD;
        
        /**
         * Turns text produced by Direction.toString() back into a constant through
         * BoxOfUtils.getEnumFromString.
         */
        public static Direction fromString (String str) {
            return BoxOfUtils.getEnumFromString(Direction.class, str);
        }
     }
}
