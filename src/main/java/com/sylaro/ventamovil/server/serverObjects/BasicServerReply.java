package com.sylaro.ventamovil.server.serverObjects;

/**
 * The app's replies share the support library's reply fields (ERROR and the rest).
 */
public class BasicServerReply extends com.sylaro.servercomm.serverobjects.BasicServerReply {
	private static final long serialVersionUID = 4476318962437126519L;
}
