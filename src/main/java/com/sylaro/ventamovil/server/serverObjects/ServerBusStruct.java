package com.sylaro.ventamovil.server.serverObjects;

import com.sylaro.ventamovil.model.Asiento;

/**
 * Clase del servidor con el plano del autobus
 *
 */
public class ServerBusStruct extends BasicServerReply {
	private static final long serialVersionUID = -5280832984359866886L;
	public Asiento[] STRUCT;
	/**
	 * Plan height and width, and seat height and width, as whole-number strings.
	 */
	public String H, W, SEATH, SEATW;

	/**
	 * Throws NumberFormatException when H is null or not a whole number. The same applies to the
	 * other getters.
	 */
	public int getH() {
		return Integer.parseInt(H);
	}

	public int getW() {
		return Integer.parseInt(W);
	}

	public int getSeatH() {
		return Integer.parseInt(SEATH);
	}

	public int getSeatW() {
		return Integer.parseInt(SEATW);
	}
}
