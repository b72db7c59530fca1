/*
 * Works out the final price of a sale from the ticket amount and the server configuration.
 * importeConGastos adds management fees for a purchase, a closing or a modification.
 * importeConSeguro adds insurance. Each returns an InfoGastos that pairs the new total with the
 * amount added. PrecioToStr formats a price with two decimals and the configured currency.
 */
package com.sylaro.ventamovil;

import android.util.Log;

import com.sylaro.ventamovil.server.serverObjects.ConfigReply;

import java.util.Locale;

public class GenericFunctions {

    /**
     * Immutable pair of the total after a surcharge and the surcharge itself. hasGastos is true
     * only when the surcharge is strictly positive.
     */
    public static class InfoGastos {
        
        private final double total;
        private final double gastos;

        public InfoGastos(double total, double gastos) {
            this.total = total;
            this.gastos = gastos;
        }

        public double getGastos() {
            return gastos;
        }

        public double getTotal() {
            return total;
        }

        public boolean hasGastos() {
            return (getGastos() > 0);
        }
    }
    public static InfoGastos importeConGastos(double importe, int numBilletes, ConfigReply configReply, boolean modificar, boolean esVuelta, boolean vueltaAbierta, boolean idaConEnlace, boolean vueltaConEnlace) {
        boolean cerrandoVueltaAbierta = (modificar && vueltaAbierta);
        Log.i("VentaMovil", "GenericFunctions.importeConGastos() importe: " + importe + ", isModificar: " + modificar +
                ", isVuelta: " + esVuelta + ", vueltaAbierta: " + vueltaAbierta + " - cerrandoVueltaAbierta:" + cerrandoVueltaAbierta);

        double gastosCierre = 0;
        double gastos = 0;
        // Closing an open return is free, but this returns a total of 0, not the original importe.
        // With a null configReply the method instead returns importe unchanged and 0 fees.
        if (cerrandoVueltaAbierta) {
            return new InfoGastos(0, 0);
        } else {
            if(configReply != null) {
                Log.i("VentaMovil", "GenericFunctions.importeConGastos() gastosCompra: " + configReply.getGastosCompra() +
                        ", gastosCierre: " + configReply.getGastosCierre() +
                        ", gastosModif: " + configReply.getGastosModificacion() +
                        ", gastosAnul: " + configReply.getGastosAnulacion());
                boolean aplicarGastos;
                // A modification is charged only when a modification fee exists. A purchase is
                // charged when there is a purchase fee, or when it is an open return and a closing
                // fee exists.
                if (modificar) {
                    aplicarGastos = configReply.hasGastosModif();
                } else {
                    aplicarGastos = (configReply.hasGastosCompra()) ||
                            (vueltaAbierta && configReply.hasGastosCierre());
                }
                boolean gastosPorBillete = false;
                boolean gastosPorBilleteInclusoIdaYVuelta = false;
                // getTipoTasa sets how fees apply. 0 turns fees off whatever the flags say. 1
                // charges them once per operation. 2 charges them per ticket and per outbound leg.
                // 3 also counts the return legs. Any other value reads both settings from
                // TabsActivity's configuration.
                switch (configReply.getTipoTasa()) {
                    case 0:
                        aplicarGastos = false;
                        break;
                    case 1:
                        gastosPorBillete = false;
                        break;
                    case 2:
                        gastosPorBillete = true;
                        break;
                    case 3:
                        gastosPorBillete = true;
                        gastosPorBilleteInclusoIdaYVuelta = true;
                        break;
                    default:
                        gastosPorBillete = TabsActivity.getCONFIGURACION().gastosGestionPorBillete();
                        gastosPorBilleteInclusoIdaYVuelta = TabsActivity.getCONFIGURACION().gastosGestionPorBilleteInclusoIdaYVuelta();
                        break;
                }

                if (aplicarGastos) {

                    // The closing fee is charged only on a purchase of an open return, and it is
                    // added on top of the purchase fee.
                    if (!modificar && vueltaAbierta && configReply.hasGastosCierre()) {
                        gastosCierre = configReply.getGastosCierreDouble();
                        gastos += gastosCierre;
                    }

                    if (modificar) {
                        gastos += configReply.getGastosModificacionDouble();
                    } else {
                        gastos += configReply.getGastosCompraDouble();
                    }
                    Log.i("VentaMovil", "GenericFunctions.importeConGastos() gastosCierre: " + gastosCierre + ", gastosPorBillete=" + gastosPorBillete + ", gastosGestionPorBilleteInclusoIdaYVuelta=" + gastosPorBilleteInclusoIdaYVuelta);
                        // Por cada billete de la compra se añaden gastos de venta
                        if (gastosPorBillete) {
                            // Example: fee 1.5, 2 tickets, an outbound service with a connection
                            // gives 2 legs and 1.5 * 2 * 2 = 6.
                            int trayectos = (idaConEnlace) ? 2 : 1;
                            // Return legs count only for a return trip and only when fees cover
                            // both directions. A return with a connection adds 2 legs, one without
                            // adds 1.
                            if (esVuelta && gastosPorBilleteInclusoIdaYVuelta) {
                                trayectos += (vueltaConEnlace) ? 2 : 1;
                            }
                            // The multiplication applies to the whole sum so far, closing fee
                            // included.
                            gastos = gastos * numBilletes * trayectos;
                        }
                    Log.i("VentaMovil", "GenericFunctions.importeConGastos() precio billetes: " + importe + "  + gastos: " + gastos);
                    // The cap is checked after the multiplication, so it limits the fee for the
                    // whole operation. For example, a computed 6 with a maximum of 5 becomes 5.
                    if (configReply.hasGastosMaxOperacion() && gastos > configReply.getGastosMaxOperacionDouble()) {
                        gastos = configReply.getGastosMaxOperacionDouble();
                        Log.i("VentaMovil", "GenericFunctions.importeConGastos() gastos > maxoperacion, forzamos valor: " + gastos);
                    }
                    importe += gastos;
                }
            }
        }
        return new InfoGastos( importe, gastos);
    }
    /**
     * Insurance applies only when it was chosen (conSeguro), not to a modification, and only when
     * a price is configured. Otherwise the amount is returned unchanged with 0 insurance.
     */
    public static InfoGastos importeConSeguro(double importe, int numBilletes, ConfigReply configReply, boolean modificar, boolean conSeguro, boolean idaConEnlace, boolean vueltaConEnlace, boolean conVuelta) {
        double seguro = 0;

        if(configReply != null) {
            Log.i("VentaMovil", "GenericFunctions.importeConSeguro() hasPrecioSeguro: " + configReply.hasPrecioSeguro() +
                ", getPrecioSeguro: " + configReply.getPrecioSeguro());
            boolean aplicarSeguro;
            if (modificar) {
                aplicarSeguro = false;
            } else {
                aplicarSeguro = (configReply.hasPrecioSeguro()) && (conSeguro);
            }
            if (aplicarSeguro) {
                // Por cada billete de la compra se añade el seguro
                int trayectos = (idaConEnlace) ? 2 : 1;
                // aplicarSeguro already required conSeguro, so inside this branch return legs are
                // added whenever conVuelta is set.
                if (conSeguro) {
                    // Example: an outbound service without a connection, a return with one and
                    // conVuelta set give 1 + 2 = 3 legs, so insurance is numBilletes * 3 *
                    // importeSeguro.
                    trayectos += ((vueltaConEnlace) ? 2 : 1) * ((conVuelta) ? 1 : 0);
                }
                // No cap applies here. For example, 2 tickets on 1 leg with an insurance amount of
                // 3.0 give 6.0.
                seguro = numBilletes * trayectos * configReply.getImporteSeguro();
                Log.i("VentaMovil", "GenericFunctions.importeConGastos() precio billetes: " + importe + "  + seguro: " + seguro);
                importe += seguro;
            }
        }
        return new InfoGastos( importe, seguro);
    }
    /**
     * With versionUSA the currency comes first and Locale.US forces a dot separator. Otherwise the
     * amount comes first in the device's default locale, so the separator may be a comma. The
     * settings are read from SplashActivity's configuration.
     */
    public static String PrecioToStr(double precio) {
        String strPrecio;
        if(SplashActivity.getCONFIGURACION().versionUSA)
            strPrecio = String.format(Locale.US,SplashActivity.getCONFIGURACION().moneda + " %.2f", precio);
        else
            strPrecio = String.format("%.2f " + SplashActivity.getCONFIGURACION().moneda, precio);
        return strPrecio;
    }

}
