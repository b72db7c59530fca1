/*
 * Base class for the settings each concrete subclass supplies: app and company data, feature
 * flags, date and currency formats, server selection, condition page URLs and the fragment classes
 * for the tabs. getServer picks the endpoint. With debug off it returns the server field; with
 * debug on it switches on serverType among a fixed test endpoint, a built local one, the
 * subclass's test URL and the same server field. Condition URLs are built by appending fixed file
 * names to getCondicionesBaseUrl(). TabsActivity reads an instance through its static
 * CONFIGURACION.
 */
package com.sylaro.ventamovil;

import android.util.Log;

import com.sylaro.ventamovil.view.tabs.TabBillete;
import com.sylaro.ventamovil.view.tabs.TabCompras;
import com.sylaro.ventamovil.view.tabs.TabHorarios;
import com.sylaro.ventamovil.view.tabs.TabUsuario;

/**
 * Valores configurables para diferenciar entre versiones. Actualizar con
 * los datos de cada producto particular
 *
 */

public abstract class ValoresConfigurables {

    /**
     * Nombre de la app
     */
    protected String name = "";

    public abstract String getEmpresaName();

    /**
     * Defaults to true, which makes getServer follow serverType and makes TabsActivity show its
     * screen-size toast.
     */
    protected boolean debug = true;

    protected boolean cifrado = true;

    /**
     * getServer returns this when debug is off or serverType is Real, so leaving it empty yields
     * an empty URL.
     */
    protected String server = "";
    /**
     * Abreviatura de moneda
     */
    public String moneda = "€";

    /**
     * Formato de fecha usado para la aplicación
     */
    public String formatoFecha = "dd/MM/yyyy";
    public String formatoFechaCorta = "dd/MM/yy";

    /**
     * Formato de hora para la aplicación
     */
    public String formatoHora = "HH:mm";

    /**
     * Define si la versión es para Estados Unidos
     */
    public boolean versionUSA = false;


    public abstract boolean isDescuentoSeleccionadoPorDefecto();

    public abstract boolean isVueltaAbiertaEnabled();

    public abstract boolean isBicicletaEnabled();

    //SEGURO DE VIAJE
    public abstract boolean isSeguroViajeEnabled();

    //CODIGO QR
    public boolean mostrarCodigoQR = false;

    /**
     * Read by getServer only when debug is true; the default Real then gives the same server field
     * as non-debug mode.
     */
    protected ServerTypes serverType = ServerTypes.Real;

    /**
     * Fixed test card data returned as plain strings; the expiry month and year are two-digit
     * strings.
     */
    public String getTarjetaCCVDebug() {
        return "123";
    }

    public String getTarjetaCaducidadAnnoDebug() {
        return "17";
    }

    public String getTarjetaCaducidadMesDebug() {
        return "12";
    }

    public String getTarjetaNumDebug() {
        return "4548812049400004";
    }


    /**
     * Devuelve el máximo número de billetes en una compra.
     */
    public abstract int getMaxNumBilletes();

    public boolean getDebug() {
        return debug;
    }


    public boolean getCifrado() {
        return cifrado;
    }


    private String getServerAlex() {
        // Built by inserting the subclass's getServerAlexEnd() suffix between a fixed base and
        // "/service.asmx".
        final String retorno = "http://192.168.1.69/serverJson" + getServerAlexEnd() + "/service.asmx";

        return retorno;
    }


    public abstract String getServerAlexEnd();

    public abstract String getServerPruebasReal();

    private String getServerPruebas() {
        return "http://192.168.1.240/serverJSONPruebas/service.asmx";
    }

    private String getServerValue() {
        return server;
    }

    /**
     * Each debug call logs the chosen type; default shares the Real branch, so any unmatched type
     * falls back to the server field.
     */
    public String getServer() {
        if (!debug) {
            return getServerValue();
        } else {
            Log.i(TabsActivity.TAG, "ValoresConfigurables.getServer() --> modo DEBUG - " + serverType);
            switch (serverType) {

                case Pruebas240:
                    return getServerPruebas();

                case Alex:
                    return getServerAlex();

                case PruebasReal:
                    return getServerPruebasReal();

                case Real:
                default:
                    return getServerValue();


            }
        }
    }

    /**
     * No separator is added between the parts, so the base URL must end with one; a base ending in
     * "/" gives ".../condiciones_lopd.html".
     */
    public String getCondicionesLopd() {
        return getCondicionesBaseUrl() + "condiciones_lopd.html";
    }

    /**
     * Por defecto busca condiciones con el nombre condiciones_generales.html.
     */
    public String getCondicionesGenerales() {
        return getCondicionesBaseUrl() + "condiciones_generales.html";
    }

    public String getCondicionesAnulacion() {
        return getCondicionesBaseUrl() + "condiciones_anulacion.html";
    }

    public String getCondicionesEquipaje() {
        return getCondicionesBaseUrl() + "condiciones_equipaje.html";
    }

    public String getCondicionesSeguro() {
        return getCondicionesBaseUrl() + "condiciones_seguro.html";
    }

    public abstract String getCondicionesBaseUrl();

    public abstract Class<? extends TabsActivity> getTabsActivityClass();

    public boolean getAllowAnularBilletesAbiertos() {
        return true;
    }

    /**
     * Empty subclass that getTabComprasClass returns by default, giving Fragment.instantiate a
     * concrete public static class to create.
     */
    public static class ComprassExtended extends TabCompras {

    }

    /**
     * TabsActivity calls only this tab-class getter; it creates the other three tabs from fixed
     * classes.
     */
    public Class<? extends TabCompras> getTabComprasClass() {
        return ComprassExtended.class;
    }

    public Class<? extends TabHorarios> getTabHorariosClass() {
        return TabHorarios.class;
    }

    public Class<? extends TabBillete> getTabBilleteClass() {
        return TabBillete.class;
    }

    public Class<? extends TabUsuario> getTabUsuarioClass() {
        return TabUsuario.class;

    }

    public boolean getDescuentosPorConcesion() {
        return false;
    }

    /**
     * Chooses the debug endpoint in getServer; it has no effect when debug is false.
     */
    public enum ServerTypes {
        Real,
        Pruebas240,
        Alex,
        PruebasReal
    }


    public String getUrlCompraOKPubli() {
        return "";
    }

    public abstract boolean showCondicionesEquipaje();

    public abstract boolean gastosGestionPorBillete();

    public abstract boolean gastosGestionPorBilleteInclusoIdaYVuelta();

    public abstract boolean getShowCondicionesResumenOnModificar();

    public abstract String getCondicionesResumenOnModificar();

    public boolean changeColorOnSelected() {
        return true;
    }


}
