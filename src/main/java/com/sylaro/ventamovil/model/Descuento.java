/*
 * Discount description with defaults for the no-discount case and an abbreviated display name
 * derived from the full name.
 */
package com.sylaro.ventamovil.model;

import java.io.Serializable;

public class Descuento implements Serializable {
	private static final long serialVersionUID = 1L;

	public String code = "0";
	
	public String name = "SIN DESCUENTO.";

	public String aviso, nombreAbr;

	public String txtdocumento = "";
	
	public String txtfecha = "";
	
	public String comprobacion = "0";
	
	public String anos = "0";
	
	enum ComprobacionTypes {ComprobacionTypeNoComprobationNeeded, ComprobacionTypeNotExpired, ComprobacionTypeGreaterThan, ComprobacionTypeSmallerThan}

	/**
	 * Nombre abreviado del descuento, calculado a partir del nombre completo si no viene dado
	 */
	public String getAbreviatedName() {
		// Built once and cached in nombreAbr. "DESCUENTO FAMILIA NUMEROSA" becomes "DTO. FAM.
		// NÚM." because "DTO." and "DTO" are removed before "DESCUENTO" is rewritten. An empty
		// result falls back to the full name.
		if (nombreAbr == null || nombreAbr.isEmpty())
			nombreAbr = name.replace("DTO.", "").replace("DTO", "").replace("DESCUENTO", "DTO.")
						.replace("FAMILIA", "FAM.").replace("NUMEROSA", "NÚM.")
						.replace("ESTUDIANTE", "ESTDNT").replace("MINUSVÁLIDO", "MINUSV")
						.replace("ESPECIAL", "ESP").replaceAll("  ", " ").trim();
		if (nombreAbr == null || nombreAbr.isEmpty())
			return name;

		return nombreAbr;
	}

	public boolean hasAviso() {
		return aviso != null && !aviso.isEmpty();
	}
}
