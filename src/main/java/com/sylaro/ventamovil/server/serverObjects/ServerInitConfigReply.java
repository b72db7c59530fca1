package com.sylaro.ventamovil.server.serverObjects;

import com.sylaro.ventamovil.model.Descuento;
import com.sylaro.ventamovil.model.Estacion;

/**
 * Clase de respuesta de servidor para la configuracion inicial
 * 
 */
public class ServerInitConfigReply extends BasicServerReply {
	private static final long serialVersionUID = -4450669698678164356L;
	protected String avisos; // Cualquier aviso mostrado en la ventana de inicio
	
	/**
	 * One reply carries the configuration, stations, discounts and defaults loaded at start.
	 */
	public ConfigReply GETCONFIGREPLY;
	public Estacion[] GETVUELTASREPLY, GETESTACIONESREPLY;
	public Descuento[] GETDESCUENTOSREPLY;
	public DefaultsReply GETDEFAULTSREPLY;
}
