/*
 * Ticket record filled through public string fields, shown as a two-column list row through the
 * Listable getters and ordered by arrival time. Some getters cache a derived value in a private
 * field on first call, so later changes to SALIDA, IMPORTE or LLEGADA do not show. Amounts arrive
 * as integer strings in hundredths. Discounts are looked up by code in the list held by
 * TabsActivity. Return deadlines use the date format from SplashActivity's configuration.
 */
package com.sylaro.ventamovil.model;

import android.util.Log;

import com.sylaro.ventamovil.GenericFunctions;
import com.sylaro.ventamovil.SplashActivity;
import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.view.elements.ListLinearLayoutBilletes;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

public class Billete implements Serializable, ListLinearLayoutBilletes.Listable, Comparable<Billete> {
	private static final long serialVersionUID = -6516263151381414735L;

	private Date fechaLimite;
	private String importeFormatted, fechaSalida;
	public String NUMREF, ORIGENCODE, ORIGENDESC, DESTINOCODE, DESTINODESC,
			PLZ, EXP, CONTROL, SMS, DTODOC, REFUERZO, TVUELTADESC, TVUELTA, NOM,
			IDU, LLEGADA, IMPORTE, FIDA, DTOFECHA, ESTADO, BICIS, SEGURO, FECHA,
			BIL, NIF, DTOVIAJEROS, TIPO, AP1, AP2, NBILLETES, EMP,
			NUMCOMPRAPASARELA, PLAZO, COCHE, SALIDA, CODIGOQR, IMPORTEANUL,
			TEXT, NUMMODIF, ALLOWMODIF, IMPORTEMODIF, ALLOWANUL,
			OBSERVACIONES, DATOSBICIS;

	public Billete() {
		// Para serializar
	}

	@Override
	public String toString() {
		return ORIGENDESC + " - " + DESTINODESC;
	}

	public boolean isVueltaAbierta()  {
		return TVUELTA.equals("ABI");
	}

	public boolean isBilleteAbierto() {
		// Any one of the three markers makes the ticket open. FIDA, PLZ and EXP must all be
		// non-null here.
		boolean abierto = (FIDA.equals("19000101") || PLZ.equals("-1") || EXP.equals("-1"));
		Log.i("VentaMovil", "Billete.isBilleteAbierto() " + abierto);
		return abierto;
	}

	@Override
	public String getTituloA() {
		return ORIGENDESC;
	}

	@Override
	public String getTituloALabel() {
		return "";
	}

	@Override
	public String getSubtituloA() {
		if (isBilleteAbierto()) {
			return "Plazo Vuelta\n" + getPlazoDateString();
		}
		if (fechaSalida == null)
			fechaSalida = SALIDA.replaceAll("\\d\\d(\\d\\d)(\\d\\d)(\\d\\d) (.+)", "$3/$2/$1\n$4");
		return fechaSalida;
	}

	@Override
	public String getSubSubtituloALabel() {
		return "";
	}

	@Override
	public String getSubSubtituloA() {
		// Seat label is "SN" when PLZ is null or empty, a single space for open tickets, otherwise
		// PLZ.
		String plz = "SN";
		if (PLZ != null && !PLZ.isEmpty()) {
			plz = PLZ;
		}
		if (isBilleteAbierto()) {
			plz = " ";
		}
		return plz;
	}

	@Override
	public String getSubSubSubtituloA() {
		return "";
	}

	@Override
	public String getTituloB() {
		return DESTINODESC;
	}

	@Override
	public String getTituloBLabel() {
		return "";
	}

	@Override
	public String getSubtituloB() {
		Descuento descuento = getDescuento();
		String nombre = "Sin dto.";
		if (descuento != null)
			nombre = descuento.getAbreviatedName();
		// Open tickets show "Tarifa:" in place of TIPO above the abbreviated discount name.
		return (isBilleteAbierto()?"Tarifa:":TIPO) + "\n" + nombre;
	}

	/**
	 * Linear search of TabsActivity's discount list for a code equal to DTOVIAJEROS. Returns null
	 * when DTOVIAJEROS is null or empty, the list is null or empty, or no code matches.
	 */
	public Descuento getDescuento() {
		if (DTOVIAJEROS != null && !DTOVIAJEROS.isEmpty()) {
			if (TabsActivity.getDescuentos() != null && TabsActivity.getDescuentos().length > 0) {
				for (Descuento descuento : TabsActivity.getDescuentos()) {
					Log.d("VentaMovil", "Descuento to check:" + (descuento != null ? descuento.code : null));
					if (descuento != null && DTOVIAJEROS.equals(descuento.code)) {
						Log.i("VentaMovil", "Descuento found:" + descuento);
						return descuento;
					}
				}
				Log.w("VentaMovil", "Descuento not found:" + DTOVIAJEROS);
			}
			else
				Log.e("VentaMovil", "descuentos ¡¡¡VACÍO en TabsActivity!!!");
		}
		return null;
	}

	/**
	 * Only "FAMILIA" is shortened here. Without a matching discount the fixed label "SIN
	 * DESCUENTO." is returned.
	 */
	public String getDescuentoName() {
		Descuento dto = getDescuento();
		if (dto != null) {
			String name = dto.name;
			if (name.contains("FAMILIA")) {
				name = name.replace("FAMILIA", "FAM.");
			}
			return name;
		}
		return "SIN DESCUENTO.";
	}

	@Override
	public String getSubSubSubtituloB() {
		return "";
	}

	@Override
	public String getSubSubtituloB() {
		// An unparsable IMPORTE becomes 0 before formatting.
		if (importeFormatted == null)
			importeFormatted = parseDoubleString(parseStringToDouble(IMPORTE));
		return importeFormatted;
	}

	@Override
	public String getExtraLine1() {
		return "";
	}

	@Override
	public String getExtraLine1Label() {
		return "";
	}

	@Override
	public String getExtraLine2() {
		return "";
	}

	@Override
	public String getExtraLine2Label() {
		return "";
	}

	/**
	 * Intenta el importe total del billete a partir de la modificación efectuada sobre él
	 */
	public double getImporteModificacion() {
		return getImporteModificacion(IMPORTE);
	}

	/**
	 * Both strings are in hundredths: importe "1250" and IMPORTEMODIF "300" give 12.5 − 3.0 = 9.5,
	 * and the ×100, round, ÷100 steps keep two decimals. Returns 0.0 when either value is null or
	 * empty.
	 */
	public double getImporteModificacion(String importe) {
		if (importe != null && !importe.isEmpty() && IMPORTEMODIF != null
				&& !IMPORTEMODIF.isEmpty()) {
			Log.i("VentaMovil", "getImporteModificación importe: " + importe + " - importeanul: " + IMPORTEMODIF);
			return ((double) Math.round((parseStringToDouble(importe)-parseStringToDouble(IMPORTEMODIF))*100)) / 100;
		}
		return 0.0d;
	}

	/**
	 * The input is a count of hundredths, so "1250" gives 12.5. Any parse failure, null included,
	 * is logged and yields 0.
	 */
	private double parseStringToDouble(String importe) {
		try {
			return Double.parseDouble(importe) / 100.0d;
		} catch (Exception e) {
			Log.e("Billete", "Error convirtiendo importe a double: " + importe);
		}
		return 0;
	}

	private String parseDoubleString(Double importe) {
		try {
			return GenericFunctions.PrecioToStr(importe);
		} catch (Exception e) {
			Log.e("Billete", "Error convirtiendo importe a double: " + importe);
		}
		return "";
	}

	public Date getFinalDate() throws ParseException {
		// LLEGADA must follow "yyyyMMdd H:mm". Only a successful parse is cached, so a
		// ParseException repeats on every call.
		if (fechaLimite == null)
			fechaLimite = new SimpleDateFormat("yyyyMMdd H:mm")
					.parse(LLEGADA);
		return fechaLimite;
	}

	@Override
	public int compareTo(Billete arg) {
		// Orders by arrival. If either date fails to parse, the pair counts as equal, so a sort in
		// BilletesGuardados keeps going instead of throwing.
		try {
			return getFinalDate().compareTo(arg.getFinalDate());
		} catch (ParseException e) {
			Log.e("Billete", "Error convirtiendo fechas: " + e.getMessage());
			Log.e("Billete", "Error: this " + LLEGADA + " - arg " + arg.LLEGADA);
		}
		return 0;
	}

	/**
	 * Two tickets are the same entry when both NUMREF and BIL match;
	 * BilletesGuardados.deleteBilletes relies on this, not on equals.
	 */
	public boolean compareRefAndNum(Billete arg) {
		return NUMREF.equals(arg.NUMREF) && BIL.equals(arg.BIL);
	}

	@Override
	public String getOutOfTheBox() {
		String outOfTheBox = "";
		if (IMPORTEANUL != null) {
			String anulado = IMPORTEANUL;
			// The sign is stripped, so "-450" and "450" both become 4.5 before formatting. A
			// formatting failure leaves "" with no "Reembolso:" prefix.
			if (IMPORTEANUL.startsWith("-")) {
				anulado = IMPORTEANUL.replace("-", "");
			}
			double importeAnulado = parseStringToDouble(anulado);
			outOfTheBox = parseDoubleString(importeAnulado);
			if (outOfTheBox.isEmpty()) {
				outOfTheBox = "";
			} else {
				outOfTheBox = "Reembolso: " + outOfTheBox;
			}
		}
		return outOfTheBox;
	}

	public Date getPlazoDate() {
		Date date = null;
		if (PLAZO != null) {
			// More than four characters means a date; anything shorter is read as a day count.
			if (PLAZO.length() > 4) {
				String plazo = PLAZO;
				if (!plazo.contains("/")) {
					// A yyyyMMdd prefix is rearranged to dd/MM/yyyy, and any trailing part is
					// dropped before parsing with the configured format.
					plazo = PLAZO.replaceAll("(\\d\\d\\d\\d)(\\d\\d)(\\d\\d)(.*)", "$3/$2/$1");
				}
				try {
					date = new SimpleDateFormat(SplashActivity.getCONFIGURACION().formatoFecha).parse(plazo);
				} catch (Exception e) {
					Log.e("VentaMovil", "Billete.getPlazoDate() Error convirtiendo PLAZO " + PLAZO + " a date: " + e.getMessage());
				}
			} else {
				// Un plazo corto es un número de días a sumar a hoy
				try {
					// PLAZO "30" gives the current moment plus 30 days, so the result depends on
					// when it is called.
					int days = Integer.parseInt(PLAZO);
					Calendar calendar = Calendar.getInstance();
					calendar.add(Calendar.DATE, days);
					date = calendar.getTime();
				} catch (Exception e) {
					Log.e("VentaMovil", "Billete.getPlazoDate() Error convirtiendo PLAZO a int " + PLAZO + " y sumándolo a la fecha.  " + e.getMessage());
				}
			}
		}
		// Null when PLAZO is null or any parse fails.
		return date;
	}

	/**
	 * When no date can be built, a PLAZO starting with eight digits is shown reordered as
	 * dd/MM/yyyy. Anything else is returned as it is, and a null PLAZO as "".
	 */
	public String getPlazoDateString() {
		if (getPlazoDate() == null) {
			if (PLAZO == null)
				return "";
			Pattern pattern = Pattern.compile("(\\d\\d\\d\\d)(\\d\\d)(\\d\\d)(.*)");
			if (pattern.matcher(PLAZO).matches()) {
				return PLAZO.replaceAll("(\\d\\d\\d\\d)(\\d\\d)(\\d\\d)(.*)", "$3/$2/$1");
			}
			pattern = Pattern.compile("(\\d\\d\\d\\d)(\\d\\d)(\\d\\d)(.*)");
			if (!pattern.matcher(PLAZO).matches()) {
				Log.e("VentaMovil", "Billete.getPlazoDateString() CUIDADO PLAZO (" + PLAZO + ") NO coincide con el patrón esperado");
			}
			return PLAZO;
		}
		return new SimpleDateFormat(SplashActivity.getCONFIGURACION().formatoFecha).format(getPlazoDate());
	}

	public String getBilleteParaUsuario(String offset) {
		Log.i("VentaMovil", "Billete.getBilleteParaUsuario() offset " + offset + " - auxBillete:" + BIL);
		if (offset != null && !offset.isEmpty() && offset.matches("\\d+")
				&& BIL != null && !BIL.isEmpty() && BIL.matches("\\d+")) {
			try {
				int offsetA = Integer.parseInt(offset);
				if (offsetA <= 1) {
					return BIL;
				}
				// Shows the remainder of BIL by offset: BIL "1005" with offset "1000" gives "5".
				// An offset of 0 or 1, non-digit input or an int overflow returns BIL unchanged.
				int fancy = Integer.parseInt(BIL) % offsetA;
				Log.i("VentaMovil", "Billete.getBilleteParaUsuario() offset " + offsetA + " - fancy:" + fancy);
				return String.valueOf(fancy);
			} catch (Exception e) {
				Log.e("VentaMovil", "Billete.getBilleteParaUsuario() error parseando offset o billete " + e + ": " + e.getMessage());
			}
		}
		return BIL;
	}

	public boolean hasSeguro() {
		// The ticket is insured only when SEGURO is exactly "1"; null counts as not insured.
		return SEGURO != null && SEGURO.equals("1");
	}

	@Override
	public boolean hasTransgordo() {
		return false;
	}
}
