package com.sylaro.ventamovil.server.serverObjects;

/**
 * Clase de respuesta de un servidor con avisos
 *
 */
public class AvisosReply extends BasicServerReply {
	private static final long serialVersionUID = -8818178318393287124L;
	public String GETAVISOSREPLY; //String campo que incluiran todos los mensajes enviados por el servidor

	@Override
	public String toString() {
		// Prints the word "null" when no notices were received, so logging never fails on an empty
		// reply.
		return "AvisosReply: " + (GETAVISOSREPLY == null ? "null" : GETAVISOSREPLY);
	}
}
