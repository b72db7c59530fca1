package com.sylaro.ventamovil.server.serverObjects;

/**
 * Clase de respuesta de servidor con la pasarela de pago de una reserva
 *
 */
public class ServerCheckRefByRefReply extends BasicServerReply {
	private static final long serialVersionUID = -6112944969386556648L;
	/**
	 * Payment page address: PasarelaPagoActivity posts the part after "?" to the part before it.
	 */
	public String URLTPV;
}
