package com.sylaro.ventamovil.server.serverObjects;

/**
 * Clase de respuesta de servidor con los datos de un billete a modificar
 *
 */
public class ModifRefReply extends BasicServerReply {
	private static final long serialVersionUID = -2078886330989666578L;
	public ServerBuyRefReply BUYREFREPLY;
	/**
	 * Amount in cents credited toward the modification.
	 */
	public String GETIMPORTEMODIFREPLY;
}
