package com.sylaro.ventamovil.server.serverObjects;

import com.sylaro.ventamovil.model.Billete;

/**
 * Clase de respuesta de servidor con los billetes de un usuario
 *
 */
public class ServerGetBilletesReply extends BasicServerReply {
	private static final long serialVersionUID = 4778987754352124182L;
	public Billete[] GETBILLETESREPLY;
}
