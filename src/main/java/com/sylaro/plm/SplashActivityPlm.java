/*
 * Starts the Plm variant of the splash screen. Loading the class puts a ValoresConfigurablesPlm
 * into the inherited CONFIGURACION, and getCONFIGURACION rebuilds it if it is null.
 */
package com.sylaro.plm;

import android.util.Log;

import com.sylaro.ventamovil.SplashActivity;
import com.sylaro.ventamovil.ValoresConfigurables;

public class SplashActivityPlm extends SplashActivity {
    static {
        Log.i("VentaMovil", "Haciendo referencia estática de clase SplashActivityPlm");
        CONFIGURACION = new ValoresConfigurablesPlm();
    }

    public static ValoresConfigurables getCONFIGURACION(){
        if (CONFIGURACION == null)
            CONFIGURACION = new ValoresConfigurablesPlm();
        return CONFIGURACION;
    }
}
