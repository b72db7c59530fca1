/*
 * Plm configuration. The constructor sets the server address, turns debug off and marks the server
 * as Real, and each override returns a fixed answer, such as which extras are offered, the ticket
 * limit and the addresses used. getTabsActivityClass points at TabsActivityPlm; the tab-class
 * getters only pass through the parent's classes.
 */
package com.sylaro.plm;

import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.ValoresConfigurables;
import com.sylaro.ventamovil.view.tabs.TabBillete;
import com.sylaro.ventamovil.view.tabs.TabCompras;
import com.sylaro.ventamovil.view.tabs.TabHorarios;
import com.sylaro.ventamovil.view.tabs.TabUsuario;

public class ValoresConfigurablesPlm extends ValoresConfigurables {


    public ValoresConfigurablesPlm(){
         System.out.println("Creando ValoresconfigurablesPlm");
        debug = false;
        // A "ventamovil.server" system property replaces this default address.
        server = System.getProperty("ventamovil.server", "http://taquilla.coachco.example:5124/serverDemoJSON/service.asmx");
        serverType = ServerTypes.Real;
    }

     @Override public boolean isBicicletaEnabled(){ return true;}
     @Override public boolean isVueltaAbiertaEnabled(){ return false;}
     @Override public boolean isSeguroViajeEnabled(){ return false;}
     @Override public boolean showCondicionesEquipaje(){ return false;}
     /**
      * At most 5 tickets are allowed.
      */
     @Override public int getMaxNumBilletes(){ return 5;}
     @Override public String getServerPruebasReal(){ return "http://203.0.113.10:5124/serverDemoJSONPruebas/service.asmx";}
     @Override public String getUrlCompraOKPubli(){ return "";}
     @Override public String getCondicionesBaseUrl(){ return "https://taquilla.coachco.example/ventaonline/condiciones/";}
     /**
      * Management fees are charged per ticket, and the next override keeps that for return trips
      * too.
      */
     @Override public boolean gastosGestionPorBillete(){ return true;}
     @Override public boolean gastosGestionPorBilleteInclusoIdaYVuelta(){ return true;}
     @Override public boolean isDescuentoSeleccionadoPorDefecto(){ return true;}
     @Override public String getServerAlexEnd(){ return "Plm";}
     /**
      * Makes the app open the Plm tab screen, so the static block that loads TabsActivityPlm runs.
      */
     @Override public Class<? extends TabsActivity> getTabsActivityClass(){ return TabsActivityPlm.class;}
    /**
     * Returns the parent's class unchanged, as do the other tab getters below.
     */
    @Override public Class<? extends TabCompras> getTabComprasClass() { return super.getTabComprasClass();}


     @Override public String getEmpresaName(){ return "Transportes Ejemplo";}
     @Override public boolean getShowCondicionesResumenOnModificar(){ return true;}
     @Override public String getCondicionesResumenOnModificar(){ return "";}
     @Override public Class<? extends TabHorarios> getTabHorariosClass() { return super.getTabHorariosClass();}
     @Override public Class<? extends TabBillete> getTabBilleteClass() { return super.getTabBilleteClass();}
     @Override public Class<? extends TabUsuario> getTabUsuarioClass() { return super.getTabUsuarioClass();}
}
