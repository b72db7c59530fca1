package com.sylaro.ventamovil.server.serverObjects;

import com.sylaro.ventamovil.model.Descuento;

/**
 * Clase de respuesta de servidor para descuentos
 *
 */
public class DescuentosReply extends BasicServerReply {
	private static final long serialVersionUID = 3778433206571286168L;
	public Descuento[] GETDESCUENTOSREPLY;
}
