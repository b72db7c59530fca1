/*
 * Turns the error code text a server reply carries into a Spanish message to show the user.
 * getErrorStringForCode first rejects null and non-numeric codes, then maps each known integer
 * through a switch. Some texts come from Android string resources via
 * ParentActivity.GlobalContext. Because ERRORPLAZAS is a static field that reads that context when
 * the class loads, GlobalContext must already be set before ErrorCodes is first used.
 */
package com.sylaro.ventamovil.server;

import com.sylaro.utils.NicePrinting;
import com.sylaro.ventamovil.ParentActivity;
import com.sylaro.ventamovil.R;

/**
 * Convertir códigos de error recibidos en mensajes comprensibles para el usuario.
 * 
 */

public class ErrorCodes {
	
	/**
	 * Read once, when the class is initialised. It is then used as a format string with a single
	 * argument naming the leg without free seats, for codes 2000, 2001 and 2003.
	 */
	private static String ERRORPLAZAS = ParentActivity.GlobalContext.getString(R.string.sin_plazas_disponibles);
	
	/**
	 * Every path returns a non-empty message, so callers can show the result directly. Unknown and
	 * unparsable codes keep the raw code at the end so it stays visible to the user.
	 */
	public static String getErrorStringForCode(String ecode) {
		String error="";
		
		// A null code gets a fixed message and is not logged, unlike the non-numeric case below.
		if (ecode==null) return "Error indeterminado comunicando con el servidor.";

		//Primero intentamos parsearlo a entero
		int intcode=0;
		// Any text that is not a plain integer is logged and the raw text is appended to the
		// message, for example "12a" or " 3001" with a leading space. The switch is never reached
		// for these.
		try { intcode = Integer.parseInt(ecode); } catch (Exception e) {
			NicePrinting.printExceptionToLog("VentaMovil", e, "Error parseando errorcode: "+ecode, NicePrinting.LogType.Error);
			return "Error indeterminado de comunicación con el servidor. "+ecode;
		}
	
		// The codes fall in groups: 1xxx login and email, 2xxx seat availability, 30xx purchase,
		// 31xx registration, 32xx dates and discounts, 4xxx server-side failures, and 5xxx
		// boarding control. Code 0 maps to a success text rather than an error.
		switch(intcode) {
		case 0:error = "Todo ok.";break;
		// Ocupacion maxima alcanzada para bicicletas en el bus
		case 4004:error = "Ocupación máxima de bicicletas alcanzada en el autobús. Por favor seleccione otro servicio.";break;
		// Errores de tipo "usuario o contraseña invalidos" y Plazas no disponibles
		case 1000:error = "El usuario o la contraseña no son válidos o el acceso está restringido, por favor inténtelo de nuevo.";break;
		// 2000 and 2001 take the leg name from resources, while 2003 passes a literal phrase
		// covering both legs.
		case 2000:error = String.format(ERRORPLAZAS, ParentActivity.GlobalContext.getString(R.string.en_viaje_ida));break;
		case 2001:error = String.format(ERRORPLAZAS,ParentActivity.GlobalContext.getString(R.string.en_viaje_vuelta));break;
		case 2003:error = String.format(ERRORPLAZAS, "ni en el viaje de ida ni en el de vuelta");break;
		case 2002:error = "Cambie la fecha o tipo de vuelta. Hay disponibles tanto servicios de ida como servicios de vuelta "
		+"para el trayecto y fecha seleccionados. Pero no existe combinación válida para ir y volver el mismo día."
		+ " Cambie la fecha de vuelta.";break;
		//Email no encontrado
		case 1001:error = "No se encuentra el email especificado. Por favor compruebe su email y vuelva a intentarlo.";break;
		//Formato de fecha incorrecto
		case 3201:error = "Formato de fecha incorrecto. Por favor introduzca las fechas con formato: dd/mm/aaaa.";break;
		case 3202:error = "No tiene derecho a descuento con esos datos. Por favor compruebe que ha introducido las fechas correctamente.";break;
		//Errores de compra de billete
		case 3001:error = "Uno de los servicios seleccionados ya no está disponible. Por favor cambie su selección.";break;
		// 3002 shares its text with 3001. The same is true of 3010 and 3009, and of 5003 and 5002.
		case 3002:error = "Uno de los servicios seleccionados ya no está disponible. Por favor cambie su selección.";break;
		case 3003:error = "Plazas seleccionadas ya no existen. Probablemente se ha cambiado el tipo de autobús."
			+" Se han autoseleleccionado nuevas plazas lo más próximas posible a las anteriores. Por favor compruebe las plazas"
			+" y vuelva a intentarlo.";break;
		case 3004:error = "Ocupación máxima de autobus alcanzada. Por favor seleccione otro servicio.";break;
		case 3005:error = "Plazas seleccionadas han sido vendidas. Se han autoseleleccionado nuevas plazas lo más "
			+"próximas posible a las anteriores. Por favor compruebe las plazas y vuelva a intentarlo.";break;
		case 3006:error = "imposible."; break;
		case 3007:error = "No hay crédito suficiente para realizar la operación. Por favor seleccione pagar con tarjeta de crédito. Gracias."; break;
		case 3008:error = "Debe escoger el mismo tipo de trayecto (con enlace o sin enlace) para la ida y la vuelta. Gracias.";break;
		case 3009:error = "Debe iniciar la compra desde el principio. Gracias.";break;
		case 3010:error = "Debe iniciar la compra desde el principio. Gracias.";break;
		// Errores de registro de usuario
		case 3100:error = "El nombre de usuario no es válido. El usuario ya existe, por favor seleccione otro nombre de usuario y vuelva a intentarlo.";break;
		case 3101:error = "Se ha producido un error al intentar registrar el nuevo usuario. Por favor espere unos instantes y vuelva a intentarlo.";break;
		case 3102:error = "Se ha producido un error al intentar actualizar los datos de usuario. Por favor espere unos instantes y vuelva a intentarlo.";break;
		case 3103:error = "Se ha producido un grave error al intentar actualizar los datos de usuario. Por favor espere unos instantes y vuelva a intentarlo.";break;
		case 3104:error = "Se ha producido un error con el usuario. Por favor espere unos instantes y vuelva a intentarlo.";break;
		case 3105:error = "El email de usuario no es válido. El email ya está asociado a otro usuario, por favor seleccione otro email y vuelva a intentarlo";break;
		//Errores al recuperar información o registrar la compra
		case 4002:error = "Error al realizar el registro de la compra. Por favor espere unos instantes y vuelva a intentarlo.";break;
		case 4001:error = "Operación no permitida. Su operación ha sido registrada y notificada. Gracias.";break;
		case 4000:error = "No se ha podido recuperar la información. Por favor espere unos instantes y vuelva a intentarlo.";break;
		//Errores durante el control de embarque:
		case 5000:error = "No se ha encontrado la referencia. Compruebe que ha introducido el nº de billete correctamente y que no está anulado.";break;
		case 5001:error = "No tiene acceso a este billete. Acuda a la agencia en la que lo compra. Gracias";break;
		case 5002:error = "No tiene acceso a este billete. Esta agencia no ha emitido este billete y no tiene acceso al mismo. "
				       +"Acceda como un usuario particular a través del apartado de la web 'Compra de Billetes'.";break;
		case 5003:error = "No tiene acceso a este billete. Esta agencia no ha emitido este billete y no tiene acceso al mismo. "
					   +"Acceda como un usuario particular a través del apartado de la web 'Compra de Billetes'.";break;		
		// This text comes from a string resource and so depends on GlobalContext at call time, not
		// only at class load.
		case 5004:error =  ParentActivity.GlobalContext.getString(R.string.no_dispone_billetes);break;
		// Any other number ends up here, for example "9999" gives "Imposible continuar con la
		// operación. 9999".
		default:error = "Imposible continuar con la operación. "+ecode;
		}
		return error;
	}

}
