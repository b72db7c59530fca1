package com.sylaro.ventamovil.server.serverObjects;

/**
 * Clase de respuesta de servidor para obtención de precio de bici
 *
 */
public class BiciReply extends BasicServerReply {
	private static final long serialVersionUID = 1L;
	public String PRECIO = "", IDEXP = "", DISPONIBLES = "";

	/**
	 * Metodo que da el precio con una coma delante de los centimos
	 * @return String PRECIO con una coma delante de los dos ultimos digitos
	 */
	public String getPrecioBici() {
		if (PRECIO != null && !PRECIO.isEmpty()) {
			// Puts a comma before the last two digits: "1250" becomes "12,50". One or two digits
			// come back unchanged, so "50" stays "50".
			if (PRECIO.length() > 2) return PRECIO.replaceAll("^(.+)(..)$", "$1,$2");
			return PRECIO;
		}
		return "";
	}

	/**
	 * Metodo para saber cuantas bicis quedan libres en la estacion
	 * @return int que representa el numero de bicis disponibles
	 */
	public int getDisponibles() {
		// Stays 0 when the value is missing, empty or not a whole number.
		int result = 0;
		if (DISPONIBLES != null && !DISPONIBLES.isEmpty()) {
			try {
				result = Integer.parseInt(DISPONIBLES);
			} catch (Exception ex) {
				// no se puede convertir a entero. Se quedara a 0
			}
		}
		return result;
	}
}
