/*
 * Seat with string coordinates, name and type; getX and getY parse the coordinates as ints, and
 * arrayToString joins seat names.
 */
package com.sylaro.ventamovil.model;

import java.io.Serializable;

public class Asiento implements Serializable{
	private static final long serialVersionUID = -249992830875154594L;
	
	public String X, Y, NAME, TYPE;

	public Asiento() {
		// Para serializar
	}

	public Asiento(String str) {
		NAME = str;
	}

	public int getX() {
		return Integer.parseInt(X);
	}

	public int getY() {
		return Integer.parseInt(Y);
	}

	/**
	 * Joins the names with commas, removes every space, then drops the trailing comma: seats "1"
	 * and "2 B" give "1,2B", and an empty array gives "".
	 */
	public static String arrayToString(Asiento[] asientos) {
		String resultado = "", separador = ",";
		for (Asiento asiento : asientos) {
			resultado += asiento.NAME + separador;
		}
		resultado = resultado.replace(" ", "");
		if (resultado.length() > 1) {
			resultado = resultado.substring(0, resultado.length()- separador.length());
		}
		return resultado;
	}

	@Override
	public String toString() {
		return "Asiento " + this.NAME;
	}
}
