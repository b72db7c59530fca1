package com.sylaro.ventamovil.server.serverObjects;

/**
 * Clase de respuesta de servidor con el plano y la ocupacion del autobus
 *
 */
public class AutobusReply extends BasicServerReply {
	private static final long serialVersionUID = -7415108908527476227L;
	public ServerBusOcupacion GETBUSOCUPACIONREPLY;
	public ServerBusStruct GETBUSSTRUCTREPLY;
}
