/*
 * Wraps a transport company's fee settings, which the server sends as strings of cent amounts, and
 * exposes them as presence flags, doubles and formatted prices. Every amount getter goes through
 * getImporteDouble, which parses the string and divides it by 100. The String getters then pass
 * that double to GenericFunctions.PrecioToStr. The has methods only compare the raw string with
 * null and "0", so they never parse it.
 */
package com.sylaro.ventamovil.server.serverObjects;

import android.util.Log;

import com.sylaro.ventamovil.GenericFunctions;

import java.io.Serializable;

/**
 * Clase de respuesta de servidor que contiene la configuracion de la empresa
 * de transportes
 * 
 */
public class ConfigReply implements Serializable {
	private static final long serialVersionUID = -5790805342904117961L;
	public String GASTOSCOMPRA, GASTOSMODIF, GASTOSANUL, GASTOSCIERRE, GASTOSMAXOPERACION,
			PRECIOSEGURO, OFFSETEMPRESA, MONEDA;
	/**
	 * Stays at -1 unless a value is assigned to it.
	 */
	public int TIPOTASA = -1;

	/**
	 * Metodo para formatear un importe en centimos como precio
	 * 
	 * @return String el importe como String
	 */
	private static String getImporte(String x) {
		// Only a failure in PrecioToStr reaches this catch, because getImporteDouble handles its
		// own parse errors; in that case the raw string, possibly null, is returned unformatted.
		try {
			x = GenericFunctions.PrecioToStr(getImporteDouble(x));
		} catch (Exception ex) {
			Log.e("VentaMovil", "ConfigReply.getImporte() Error formateando double: " + x);
		}
		return x;
	}

	/**
	 * Metodo para convertir String a double
	 * 
	 * @param x
	 * @return double con el importe
	 */
	private static double getImporteDouble(String x) {
		// A null or empty amount counts as zero, so the double getters return 0.0 for it instead
		// of failing.
		if (x == null || x.isEmpty()) {
			x = "0";
		}
		double imp = 0;
		try {
			// The input is in cents: " 250 " trims to 250 and gives 2.5. An unparsable string is
			// logged, and the method returns 0.
			imp = Double.parseDouble(x.trim()) / 100;
		}
		catch (Exception ex) {
			Log.e("VentaMovil", "ConfigReply.getImporte() Error convirtiendo a double: " + x);
		}
		return imp;
	}

	/**
	 * Any non-null value other than exactly "0" after trimming counts as a fee, so "" and "0.00"
	 * both return true.
	 */
	private boolean hasGastos(String x) {
		return x != null && !"0".equals(x.trim());
	}

	public boolean hasGastosCompra() {
		return hasGastos(GASTOSCOMPRA);
	}

	public boolean hasGastosModif() {
		return hasGastos(GASTOSMODIF);
	}

	public boolean hasGastosAnul() {
		return hasGastos(GASTOSANUL);
	}

	public boolean hasGastosCierre() {
		return hasGastos(GASTOSCIERRE);
	}

	public boolean hasGastosMaxOperacion() {
		return hasGastos(GASTOSMAXOPERACION);
	}

	public boolean hasPrecioSeguro() {
		return hasGastos(PRECIOSEGURO);
	}

	public String getGastosCierre() {
		return getImporte(GASTOSCIERRE);
	}

	public String getGastosCompra() {
		return getImporte(GASTOSCOMPRA);
	}

	public String getGastosModificacion() {
		return getImporte(GASTOSMODIF);
	}

	public String getGastosAnulacion() {
		return getImporte(GASTOSANUL);
	}

	public String getGastosMaxOperacion() {
		return getImporte(GASTOSMAXOPERACION);
	}

	public String getPrecioSeguro() {
		return getImporte(PRECIOSEGURO);
	}

	public double getGastosCompraDouble() {
		return getImporteDouble(GASTOSCOMPRA);
	}

	public double getGastosModificacionDouble() {
		return getImporteDouble(GASTOSMODIF);
	}

	public double getGastosAnulacionDouble() {
		return getImporteDouble(GASTOSANUL);
	}

	public double getGastosCierreDouble() {
		return getImporteDouble(GASTOSCIERRE);
	}

	public double getGastosMaxOperacionDouble() {
		return getImporteDouble(GASTOSMAXOPERACION);
	}

	public double getImporteSeguro() {
		return getImporteDouble(PRECIOSEGURO);
	}

	public int getTipoTasa() {
		return TIPOTASA;
	}
}
