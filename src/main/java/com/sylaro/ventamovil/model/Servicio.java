/*
 * A bus service made of one or more legs (Etapa), filled from server fields and shown as a list
 * row through the Listable interface. Side A of the row describes departure from the first leg and
 * side B arrival at the last leg; when hasEnlace is true the row shows a transfer, with the
 * arrival and departure times at the connection taken from the first and last legs. Sale
 * availability comes from the legs, and prices from the comma-separated cent amounts in TOTALE and
 * PRECIOE.
 */
package com.sylaro.ventamovil.model;

import android.util.Log;

import com.sylaro.ventamovil.GenericFunctions;
import com.sylaro.ventamovil.ParentActivity;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.view.elements.ListLinearLayoutBilletes;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

@SuppressWarnings("unused")
public class Servicio implements Serializable, ListLinearLayoutBilletes.Listable {

    private static final long serialVersionUID = 1L;

    public Date dateSalida, dateLlegada;
    public String PLAZASLIBRES, HSALIDA, HLLEGADA, TOTALE, PRECIOE, ENLACE,
            ENLACECODE, origenID, destinoID;
    public Etapa[] ETAPAS;

    public String getOrigenID() {
        return origenID;
    }

    public String getDestinoID() {
        return destinoID;
    }

    public void setOrigenID(String origenID) {
        this.origenID = origenID;
    }

    public void setDestinoID(String destinoID) {
        this.destinoID = destinoID;
    }

    @Override
    public String toString() {
        // Reads the first leg, so ETAPAS must hold at least one element.
        return "Servicio: " + origenID + " " + getTituloA() + " " + getTituloB() + " - Exped: " + getETAPAS()[0].getExpedicionCode();
    }

    public String[] getExpediciones() {

        String[] resp = new String[ETAPAS.length];

        int count = 0;
        for (Etapa etapa : ETAPAS) {
            resp[count++] = etapa.getExpedicionCode();
        }
        return resp;
    }

    private boolean checkNotNullString(String str) {
        return checkNotNullString(str, false);
    }

    private boolean checkNotNullString(String str, boolean skipZero) {
        // With skipZero, the literal "0" also counts as missing; hasEnlace uses this so ENLACECODE
        // "0" means no connection.
        if (str == null || str.isEmpty() || (skipZero && str.equals("0")))
            return false;

        return true;
    }

    public boolean hasEnlace() {

        // A connection needs both a code other than empty or "0" and a non-empty ENLACE name,
        // which the row labels display.
        if (!checkNotNullString(ENLACECODE, true))
            return false;

        if (!checkNotNullString(ENLACE))
            return false;

        return true;
    }

    /**
     * Indica si se puede o no vender este billete por medio de la APP o no (si pertenece solo a taquilla u otros ptos. de venta
     *
     * @return true si se puede vender el servicio por medio de la APP
     */
    public boolean isVentaEnabled() {
        //Si alguna de las etapas dice no (el autobús no puede ser vendido por la APP el servicio entero no se vende

        if (ETAPAS != null && ETAPAS.length > 0) {
            // One leg that cannot be sold in the app blocks the whole service; null or empty
            // ETAPAS counts as sellable.
            for (Etapa etapaM : ETAPAS) {
                if (!etapaM.isVentaEnabled())
                    return false;

            }
            return true;
        }

        return true;
    }

    public String getAmaskMeaning() {
        if (ETAPAS != null && ETAPAS.length > 0) {
            // Only the first leg's sale channels are described, even when a later leg is the one
            // that blocks app sale.
            return ETAPAS[0].getAmaskMeaning();
        }
        return "";
    }

    private double getPrecioEuros() {
        double d = Double.parseDouble(PRECIOE);
        return d / 100;
    }

    public double getTotalPrecio() {

        // Sums comma-separated cent amounts. Example with the sample service:
        // "2.000,14.123,222.1234,666.1111" sums to 904.3575 and returns 9.043575.
        StringTokenizer st = new StringTokenizer(TOTALE, ",");

        double total = 0;

        double precion;
        while (st.hasMoreTokens()) {
            precion = Double.parseDouble(st.nextToken());
            total += precion;
        }
        return (total / 100);
    }

    public String getPrecioTotalParaImprimir() {
        return GenericFunctions.PrecioToStr(getTotalPrecio());
    }

    public String getPrecioEurosParaImprimir() {
        return GenericFunctions.PrecioToStr(getPrecioEuros());
    }

    private Date transformDate(String dateIn)
            throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyyMMdd H:m");
        Date d = sdf.parse(dateIn);
        return d;
    }

    public Date getDateSalida() {
        Date ret = null;

        try {
            ret = transformDate(HSALIDA);
        } catch (ParseException e) {
            Log.e("Servicio", "Error parseando fecha " + HSALIDA + " - " + e.getMessage());
        }

        return ret;

    }

    public Date getDateLlegada() {
        Date ret = null;

        try {
            ret = transformDate(HLLEGADA);
        } catch (ParseException e) {
            Log.e("Servicio", "Error parseando fecha " + HLLEGADA + " - " + e.getMessage());
        }

        return ret;

    }

    public static Servicio getServicioTest() {
        Servicio s = new Servicio();
        // Builds a sample service with two identical sample legs and four TOTALE amounts.
        s.TOTALE = "2.000,14.123,222.1234,666.1111";
        s.setETAPAS(new Etapa[]{Etapa.getEtapasTest(), Etapa.getEtapasTest()});
        return s;
    }

    public int getEtapasCount() {
        if (ETAPAS != null && ETAPAS.length > 0)
            return ETAPAS.length;
        else
            return 0;
    }

    public boolean isSinNumerar() {
        return isSinNumerar(0);
    }

    public boolean isSinNumerar(int etapa) {

        // Returns false and logs a warning when ETAPAS is null or the index is past its end.
        if (ETAPAS != null && ETAPAS.length > etapa) {
            return ETAPAS[etapa].isSinNumerar();
        }
        Log.w("VentaMovil", "Servicio.isSinNumerar --> etapas null o vacío");
        return false;
    }

    public Etapa[] getETAPAS() {
        return ETAPAS;
    }

    public void setETAPAS(Etapa[] eTAPAS) {
        this.ETAPAS = eTAPAS;
    }

    public String getPlazo() {
        return getPlazo(0);
    }

    public String getPlazo(int etapa) {

        // Same bounds check as isSinNumerar, returning an empty string when it fails.
        if (ETAPAS != null && ETAPAS.length > etapa) {
            return ETAPAS[etapa].getPlazo();
        }
        Log.w("VentaMovil", "Servicio.getPlazo --> etapas null o vacío");
        return "";
    }

    @Override
    public String getTituloA() {
        return ETAPAS[0].getHoraSalida().trim();
    }

    @Override
    public String getSubtituloA() {
        MyDate md = new MyDate(getDateSalida());
        // Each space in the formatted date becomes a line break, so the words of the date stack
        // vertically in the row.
        return md.stringForDate().replace(" ", "\n");
    }

    @Override
    public String getSubSubtituloA() {
        // The service-level count wins when present; otherwise the first leg's free seats are
        // shown.
        return (PLAZASLIBRES != null && !PLAZASLIBRES.isEmpty()) ? PLAZASLIBRES : ETAPAS[0].PLAZASLIBRES;
    }

    @Override
    public String getSubSubSubtituloA() {
        return hasEnlace() ? "Transbordo" : "";
    }

    @Override
    public String getTituloB() {
        return ETAPAS[ETAPAS.length - 1].getHoraLlegada().trim();
    }

    @Override
    public String getSubtituloB() {
        MyDate md = new MyDate(getDateLlegada());
        return md.stringForDate().replace(" ", "\n");
    }

    @Override
    public String getSubSubtituloB() {
        // With a transfer this slot is empty and getSubSubSubtituloB shows the connection name
        // instead; otherwise the first leg's TIPO.
        return hasEnlace() ? "" : ETAPAS[0].TIPO;
    }

    @Override
    public String getSubSubSubtituloB() {
        return hasEnlace() ? ENLACE : "";
    }

    @Override
    public boolean hasTransgordo() {
        return hasEnlace();
    }

    @Override
    public String getExtraLine1() {
        // Arrival of the first leg at the connection point; empty when there is no transfer.
        return hasEnlace() ? ETAPAS[0].getHoraLlegada().trim() : "";
    }

    @Override
    public String getExtraLine1Label() {
        String s = "Llegada " + ENLACE;
        return !hasEnlace() ? "" : s;
    }

    @Override
    public String getExtraLine2() {
        // Departure of the last leg from the connection point.
        return hasEnlace() ? ETAPAS[ETAPAS.length - 1].getHoraSalida().trim() : "";
    }

    @Override
    public String getExtraLine2Label() {
        String s = "Salida " + ENLACE;
        return !hasEnlace() ? "" : s;
    }

    private String minimumExtraLine(String in) {
        String shortened = minimumExtraLineR(in);
        // Si se ha acortado
        if (!shortened.trim().equals(in.trim())) {
            shortened = shortened.substring(0, shortened.length() - 3) + "...";
        }

        return shortened;
    }

    private String minimumExtraLineR(String in) {
        if (in.length() > 20) {
            String s2 = in.substring(0, in.length() - 1);
            s2 = minimumExtraLineR(s2);
            return s2;
        } else {
            return in;

        }
    }

    public static String arrayToString(Etapa[] etapas) {
        String resp = "";
        // Joins expedition codes with commas, strips all spaces, then drops the trailing comma.
        // Example: codes "A 1" and "B2" give "A 1,B2,", then "A1,B2,", then "A1,B2". An empty
        // array yields "".
        for (Etapa a : etapas) {
            resp += a.EXPEDICIONCODE + ",";
        }

        resp = resp.replace(" ", "");

        if (resp.length() > 1)
            resp = resp.substring(0, resp.length() - 1);
        return resp;
    }

    @Override
    public String getTituloALabel() {
        // Labels are read from string resources through the static ParentActivity.GlobalContext,
        // which must be set before these are called.
        return ParentActivity.GlobalContext.getString(R.string.salida) + " ";
    }

    @Override
    public String getSubSubtituloALabel() {
        return ParentActivity.GlobalContext.getString(R.string.libres) + " ";
    }

    @Override
    public String getOutOfTheBox() {
        return "";
    }

    @Override
    public String getTituloBLabel() {
        return ParentActivity.GlobalContext.getString(R.string.llegada) + " ";
    }

}
