package com.sylaro.ventamovil.server.serverObjects;

/**
 * Clase de respuesta de servidor para asignar un billete al usuario
 *
 */
public class AsignaBilleteReply extends BasicServerReply {
	private static final long serialVersionUID = -4958466040310741755L;
	/**
	 * "1" when the ticket was assigned.
	 */
	public String RES_ASIGNABILLETE;
}
