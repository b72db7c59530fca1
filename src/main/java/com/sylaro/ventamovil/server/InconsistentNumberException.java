/*
 * A package-private checked exception that only passes its detail message to Exception.
 */
package com.sylaro.ventamovil.server;

class InconsistentNumberException extends Exception {

	private static final long serialVersionUID = -9179463207458208946L;
	public InconsistentNumberException(String detailMessage) {
		super(detailMessage);
	}
	
	
}
