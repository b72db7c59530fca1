/*
 * One leg of a bus service as delivered by the server, with public string fields holding raw
 * values that the getters interpret. HSALIDA and HLLEGADA hold "yyyyMMdd H:m" text: getHora and
 * getFecha split it at the first space, while parseDate turns it into a Date. AMASK is a bit mask
 * of sale channels; isVentaEnabled tests bit 4, and getAmaskMeaning lists channels from bits 1, 2
 * and 8 when that test fails. Prices are comma-separated cent amounts that getTotalPrecio sums.
 */
package com.sylaro.ventamovil.model;

import android.util.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

public class Etapa implements Serializable {

    private static final long serialVersionUID = 7423298505005375100L;
    public String HSALIDA, HLLEGADA, NCOCHE, TIPO, PRECIOE, EXPEDICIONCODE;

    public String ORIGEN, DESTINO, OCUPACION, PLAZASLIBRES,
            SINNUMERAR;
    public String PARADAS;
    public String EMPRESA;
    public String AMASK;
    public String REFUERZO;
    public String PLAZO;
    public String PLIST;
    private int servicioIndex = 0;

    public String getNCOCHE() {
        return NCOCHE;
    }

    public void setNCOCHE(String ncoche) {
        this.NCOCHE = ncoche;
    }

    public String getTIPO() {
        return TIPO;
    }

    public void setTIPO(String tipo) {
        this.TIPO = tipo;
    }

    public String getHoraSalida() {
        return getHora(HSALIDA).trim();
    }

    public String getExpedicionCode() {
        return EXPEDICIONCODE;
    }

    public boolean isSinNumerar() {
        // Only the exact value "1" after trimming counts; null or any other value yields false.
        return (SINNUMERAR != null && SINNUMERAR.trim().equals("1"));
    }

    public boolean isVentaEnabled() {

        // Bit 4 set means the leg can be sold in the app. Example: AMASK "5" (4+1) gives true,
        // "11" (8+2+1) gives false. A null, empty or non-numeric mask, or one too large for an int
        // so parseInt fails, falls back to true.
        if (AMASK != null && !AMASK.isEmpty() && AMASK.matches("\\d+")) {
            try {
                int amaskInt = Integer.parseInt(AMASK);

                return ((amaskInt & 4) > 0);
            } catch (Exception e) {
                Log.e("VentaMovil", "Etapa.getAMaskMeaning error convirtiendo AMAKS (" + AMASK + ") a entero " + e + ": " + e.getMessage());
                return true;
            }
        }
        return true;
    }

    /**
     * Devuelve un string con la lista de puntos en los que se puede adquirir el billete de este servicio.
     * Si el billete se puede adquirir mediante la APP devuelve cadena vacía
     *
     * @return String
     */
    public String getAmaskMeaning() {
        if (AMASK != null && !AMASK.isEmpty() && AMASK.matches("\\d+")) {
            try {
                int amaskInt = Integer.parseInt(AMASK);

                // The list is built only when app sale is off; with bit 4 set the method falls
                // through to the empty string. Example: "11" lists taquilla, agencias and autobús;
                // "8" lists only autobús.
                if (!isVentaEnabled()) {

                    boolean taquilla = (amaskInt & 1) > 0;
                    boolean agencias = (amaskInt & 2) > 0;
                    boolean bus = (amaskInt & 8) > 0;

                    String strret = "Sólo pueden adquirirses billetes para este trayecto en los siguientes puntos:\n";
                    if (taquilla)
                        strret = strret.concat("- Taquilla.\n");
                    if (agencias)
                        strret = strret.concat("- Agencias.\n");
                    if (bus)
                        strret = strret.concat("- Autobús.");

                    return strret;
                }
            } catch (Exception e) {
                Log.e("VentaMovil", "Etapa.getAMaskMeaning error convirtiendo AMAKS (" + AMASK + ") a entero " + e + ": " + e.getMessage());
            }
        }
        return "";
    }

    public String getHoraLlegada() {
        return getHora(HLLEGADA).trim();
    }

    public double getTotalPrecio() {

        // Tokens are split on commas, so each amount must use a dot as decimal separator, and
        // PRECIOE must be non-null. Example: "150,250" sums to 400 cents and returns 4.0.
        StringTokenizer st = new StringTokenizer(PRECIOE, ",");

        double total = 0;

        double precion;
        while (st.hasMoreTokens()) {
            precion = Double.parseDouble(st.nextToken());
            total += precion;
        }
        return (total / 100);
    }

    public String getPlazo() {
        return PLAZO;
    }

    public Date getDateSalida() {
        Date ret = null;
        try {
            ret = parseDate(HSALIDA);
        } catch (ParseException e) {
            Log.e("Etapa", "Error parseando fecha " + HSALIDA + " - " + e.getMessage());
        }
        return ret;
    }

    public String getFechaSalida() {
        return getFecha(HSALIDA);
    }

    public String getFechaLlegada() {
        return getFecha(HLLEGADA);
    }

    private String getHora(String date) {
        // With no space, indexOf gives -1 and the whole string is returned.
        return date.substring(date.indexOf(" ") + 1);
    }

    private String getFecha(String date) {
        // The value must contain a space; the date part before it is returned, otherwise
        // substring(0, -1) throws.
        return date.substring(0, date.indexOf(" "));
    }

    // Función para poder hacer comparaciones numéricas con los horarios

    public Date getLlegada() {
        return transformDate(HLLEGADA);
    }

    public Date getSalida() {
        return transformDate(HSALIDA);
    }

    /**
     * A parse failure is logged at info level and null is returned, as getDateSalida also returns
     * null.
     */
    private Date transformDate(String dateIn) {
        Date d = null;
        try {
            d = parseDate(dateIn);
        } catch (ParseException e) {
            Log
                    .i("VentaMovil", "Etapa.transformDate() Imposible parsear la fecha " + dateIn + " -- " + e.getMessage());
        }
        return d;
    }

    private Date parseDate(String dateIn)
            throws ParseException {
        // A new formatter per call, in the default locale and time zone; H and m accept one or two
        // digits, so "8:5" and "08:05" both parse.
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyyMMdd H:m");

        Date d = sdf.parse(dateIn);
        return d;
    }
    // Fin de la función

    public void setServicioIndex(int servicioIndex) {
        this.servicioIndex = servicioIndex;
    }

    public int getServicioIndex() {
        return servicioIndex;
    }

    public static Etapa getEtapasTest() {
        Etapa etapa = new Etapa();
        etapa.EMPRESA = "empresa";
        etapa.PLAZASLIBRES = "20";
        etapa.TIPO = "tipo";
        etapa.PRECIOE = "10.2";
        etapa.NCOCHE = "1";
        return etapa;
    }

    public String getRefuerzo() {
        // Returns a fixed notice; the REFUERZO field is not read here.
        return "Este autobús es de refuerzo y puede que no sea de las mismas caracterásticas que los vehículos titulares.";
    }
}
