package com.sylaro.ventamovil.server.serverObjects;

import com.sylaro.ventamovil.model.Billete;

/**
 * Clase de respuesta de servidor para compra, modificacion y anulacion de billetes
 *
 */
public class ServerBuyRefReply extends BasicServerReply {
	private static final long serialVersionUID = 2581195057308240542L;
	public Billete[] BILLETES;
	/**
	 * URLTPV comes when there is an amount left to pay. ALLOWANUL and ALLOWMODIF are "1" when
	 * allowed, "0" when not, and "2" or "-2" once the ticket is cancelled.
	 */
	public String REASIGN, URLTPV, ALLOWANUL, ALLOWMODIF;
}
