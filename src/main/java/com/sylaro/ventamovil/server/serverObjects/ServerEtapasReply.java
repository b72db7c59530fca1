package com.sylaro.ventamovil.server.serverObjects;

import com.sylaro.ventamovil.model.Servicio;

import java.io.Serializable;

/**
 * Clase de respuesta de servidor con los horarios de ida y de vuelta
 *
 */
public class ServerEtapasReply extends BasicServerReply {
	private static final long serialVersionUID = -2017823477629156482L;
	/**
	 * DATOSVUELTA only comes with a fixed return trip.
	 */
	public DatosViaje DATOSIDA, DATOSVUELTA;
	/**
	 * Open-return amount in cents; several amounts come separated by commas.
	 */
	public String IMPORTEVUELTAABIERTA;

	/**
	 * Clase con los servicios de un sentido del viaje
	 */
	public static class DatosViaje implements Serializable {
		private static final long serialVersionUID = 3833431946264635190L;
		public Servicio[] SERVICIOS;
	}
}
