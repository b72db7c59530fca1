package com.sylaro.ventamovil.server.serverObjects;

/**
 * Clase de respuesta de servidor con los valores por defecto
 *
 */
public class DefaultsReply extends BasicServerReply {
	private static final long serialVersionUID = -1974439693326199498L;
	/**
	 * Last bookable date, yyyyMMdd.
	 */
	public String FECHALIMITE;
}
