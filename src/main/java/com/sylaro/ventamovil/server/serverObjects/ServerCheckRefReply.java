package com.sylaro.ventamovil.server.serverObjects;

/**
 * Clase de respuesta de servidor para la comprobacion de una reserva. Solo se lee ERROR.
 *
 */
public class ServerCheckRefReply extends BasicServerReply {
	private static final long serialVersionUID = -4140071872753959157L;
}
