package com.sylaro.ventamovil.server.serverObjects;

/**
 * Clase de respuesta de servidor para registro y modificacion de usuario. Solo se lee ERROR.
 *
 */
public class SetUserDataReply extends BasicServerReply {
	private static final long serialVersionUID = 1298365837819155588L;
}
