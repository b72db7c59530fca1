package com.sylaro.ventamovil.server.serverObjects;

/**
 *	Clase encargada del formateo de las versiones 
 *
 */
public class VersionReply extends BasicServerReply {
	private static final long serialVersionUID = -2191833579613164738L;
	/**
	 * "0" is the value while no version is known.
	 */
	public String LASTVERSION = "0";
	public String CRITICALVERSION = "0";
	
	/**
	 * Convierte una version numerica a entero
	 * @param strInt
	 * @return el numero de version, 0 si no es valido
	 */
	private int stringToInt(String strInt) {
		int result = 0;
		if (strInt != null && !strInt.isEmpty()) {
			// Only plain digits are accepted: "1.2" or "-3" give 0. A number too large for an int
			// also gives 0 through the catch.
			if (strInt.matches("\\d+")) {
				try {
					result = Integer.parseInt(strInt);
				} catch (Exception ex) {
					// no se puede convertir a entero. Se quedara a 0
				}
			}
		}
		return result;
	}
	
	public int getLastVersion() {
		return stringToInt(LASTVERSION);
	}
	
	public int getCriticalVersion() {
		return stringToInt(CRITICALVERSION);
	}

}
