package com.sylaro.ventamovil.server.serverObjects;

import android.util.Log;

import java.util.ArrayList;

/**
 * Clase del servidor para guardar la ocupacion del autobus
 * 
 */
public class ServerBusOcupacion extends BasicServerReply {
	private static final long serialVersionUID = 3410585270722833002L;
	public AsientoOcupado[] A;
	public String IDRET, RATIO, ERROR;

	/**
	 * Clase para un asiento ocupado
	 */
	public static class AsientoOcupado {
		/**
		 * STATE "1" means occupied, "-1" means special, and any other value means free.
		 */
		public String NAME, STATE;

		public boolean isOcupado() {
			return "1".equals(STATE);
		}
		
		public boolean isEspecial() {
			return "-1".equals(STATE);
		}	
		
		public String getName() {
			return NAME;
		}
	}

	/**
	 * Metodo para comprobar si un asiento esta ocupado
	 * @param asiento
	 * @return boolean true si esta ocupado, false si no lo esta
	 */
	public boolean isOcupado(String asiento) {
		// Names are compared after trimming both sides. A seat that is not found is reported as
		// occupied, so it is never offered.
		for (AsientoOcupado f : A) {
			if (f.NAME.trim().equals(asiento.trim())) {
				return f.isOcupado();
			}
		}
		Log.i("VentaMovil", "No se pudo encontrar " + asiento);
		return true;
	}

	/**
	 * Metodo para comprobar si un asiento es especial
	 * @param asiento
	 * @return boolean true si es especial, false si no lo es
	 */
	public boolean isEspecial(String asiento) {
		// A seat that is not found is reported as special.
		for (AsientoOcupado f : A) {
			if (f.NAME.trim().equals(asiento.trim())) {
				return f.isEspecial();
			}
		}
		Log.i("VentaMovil", "No se pudo encontrar " + asiento);
		return true;
	}

	/**
	 * Metodo para obtener los ciertos primeros asientos libres
	 * @param num
	 * @return ArrayList(String) con los nombres de los asientos libres
	 */
	public ArrayList<String> getFirstFreeSeats(int num) {
		// Free ordinary seats are taken first, in array order. Special seats are added only when
		// there are not enough. The list can hold fewer than num seats.
		ArrayList<String> seatsFree = new ArrayList<String>();
		for (AsientoOcupado a : A) {
			if (!a.isOcupado() && !a.isEspecial()) seatsFree.add(a.NAME);
			if (seatsFree.size() >= num) return seatsFree;
		}
		// Si no encontramos tantos libres como queremos, ofrecemos los
		// especiales
		for (AsientoOcupado a : A) {
			if (a.isEspecial()) seatsFree.add(a.NAME);
			if (seatsFree.size() >= num) return seatsFree;
		}
		return seatsFree;
	}
}
