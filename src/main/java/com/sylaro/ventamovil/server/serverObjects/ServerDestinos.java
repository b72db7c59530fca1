package com.sylaro.ventamovil.server.serverObjects;

import com.sylaro.ventamovil.model.Estacion;

/**
 * Clase del servidor para destinos de trayecto
 * 
 */
public class ServerDestinos extends BasicServerReply {
	private static final long serialVersionUID = -2321581570239506105L;	
	/**
	 * Stations sent back when the journey origin is set.
	 */
	public Estacion[] SETORIGENREPLY;
}
