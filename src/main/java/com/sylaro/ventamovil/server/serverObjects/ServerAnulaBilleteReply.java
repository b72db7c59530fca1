/*
 * Holds the reply to a ticket cancellation, and getNotaReembolso turns the refund type and the
 * cancelled total into the message shown to the user.
 */
package com.sylaro.ventamovil.server.serverObjects;

import com.sylaro.ventamovil.SplashActivity;
import com.sylaro.ventamovil.TabsActivity;

/**
 * Clase de respuesta de servidor para anulacion de billetes
 * 
 */
public class ServerAnulaBilleteReply extends BasicServerReply {
	private static final long serialVersionUID = 524117099520939965L;
	/**
	 * Indexed by TipoReembolso minus one, so it covers types 1 to 4. The last message reads the
	 * company name from TabsActivity's configuration when this object is built.
	 */
	private String[] reembolsos = {
			"El importe de este reembolso se le ingresará en cuenta.",
			"El importe de este reembolso deberá reclamarlo a Movelia.",
			"El importe de este reembolso deberá reclamarlo en la agencia de viajes donde compró los billetes.",
			"El importe de este reembolso deberá reclamarlo en cualquier taquilla de " + 
			TabsActivity.getCONFIGURACION().getEmpresaName() + "." }
	;

	public String TotalAnulado, TipoReembolso;

	public String getNotaReembolso() {
		if (TipoReembolso == null || TipoReembolso.isEmpty() || TipoReembolso.equals("-1")) {
			return "No ha sido posible realizar la anulación.\n Inténtelo de nuevo más tarde o póngase en contacto con la empresa.";
		}
		// A type outside 1 to 4, a non-numeric type or a failure in getAnulado all land in the
		// catch and fall through to the failure message.
		try {
			int tipo = Integer.parseInt(TipoReembolso);
			return "Anulación correcta por importe " + getAnulado() + ".\n"
					+ reembolsos[tipo - 1];
		} catch (Exception ex) {
		}
		return "No ha sido posible realizar la anulación.\n Inténtelo de nuevo más tarde o póngase en contacto con la empresa.";
	}

	/**
	 * Método para obtener el importe anulado
	 * @return String el importe formateado
	 */
	public String getAnulado() {
		// Only a negative amount of three or more digits is rewritten: "-1250" becomes "12.50 "
		// plus the currency, and any other value is returned as it is.
		return TotalAnulado.replaceAll("^-(\\d+)(\\d\\d)$", "$1.$2 "
				+ SplashActivity.getCONFIGURACION().moneda);
	}
}
