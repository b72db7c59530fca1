/*
 * Plm variant of the tab screen. Loading the class puts a ValoresConfigurablesPlm into the
 * inherited CONFIGURACION, and getCONFIGURACION rebuilds it if it is null.
 */
package com.sylaro.plm;

import android.os.Bundle;
import android.util.Log;

import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.ValoresConfigurables;

public class TabsActivityPlm extends TabsActivity {
    static {
         System.out.println( "Haciendo referencia estatica de clase TabsActivityPlm");
        CONFIGURACION = new ValoresConfigurablesPlm();
        System.out.println( "Haciendo referencia estatica de instancia TabsActivityPlm");
    }

    public static ValoresConfigurables getCONFIGURACION(){
        if (CONFIGURACION == null)
            CONFIGURACION = new ValoresConfigurablesPlm();
        return CONFIGURACION;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("Plm", "TabsActivity.onCreate TABS ACTIVITY EN Plm" );
    }

}
