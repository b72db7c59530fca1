package com.sylaro.ventamovil.server.serverObjects;

import android.util.Log;

import com.sylaro.ventamovil.GenericFunctions;

/**
 * Clase de respuesta de servidor para reservas de asiento
 * 
 */
public class ServerSetRefReply extends BasicServerReply {
	private static final long serialVersionUID = -5814621418413588194L;	
	public String REF, IMPORTE, INCLUIRGATOS;
	
	/**
	 * Metodo para formatear el importe recibido en centimos y dejarlo fijo
	 * @return String IMPORTE formateado
	 */
	public String getImporte() {		
		String result;
		try {			
			// Removes every non-digit, so "-12.50" becomes "1250" and shows as 12.50. The field
			// itself is overwritten, so later calls see the stripped value.
			IMPORTE = IMPORTE.replaceAll("[^\\d]", ""); 
			result = GenericFunctions.PrecioToStr(Double.parseDouble(IMPORTE) / 100);
		} 
		catch (Exception ex) {
			Log.e("Billete", "Error convirtiendo IMPORTE a double: " + IMPORTE);
			// If nothing is left after stripping, the parse fails and the stripped text is
			// returned.
			result = IMPORTE;
		} 
		return result;
	}
}
