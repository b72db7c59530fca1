/*
 * Shows the outbound and return schedule options for a trip, asks the server for them and keeps
 * the displayed price up to date as the user picks rows. The constructor binds the next button in
 * purchase mode. onCreateView sets up both lists and their click listeners and ends with
 * loadArguments, which stores the bundle. onActivityCreated then runs fillViews, which fills the
 * headers, sends the schedules query and shows the initial fees. handler fills the shared service
 * lists from the reply. Clicks check that a service can be sold and recompute the price, and isOK
 * gates getDataBundle and Siguiente.
 */
package com.sylaro.ventamovil.view.compra;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylaro.utils.BoxOfUtils;
import com.sylaro.ventamovil.GenericFunctions;
import com.sylaro.ventamovil.ParentTabFragment;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.SplashActivity;
import com.sylaro.ventamovil.model.Billete;
import com.sylaro.ventamovil.model.MyDate;
import com.sylaro.ventamovil.model.Servicio;
import com.sylaro.ventamovil.server.ErrorCodes;
import com.sylaro.ventamovil.server.MyHandler;
import com.sylaro.ventamovil.server.serverObjects.ConfigReply;
import com.sylaro.ventamovil.server.serverObjects.ServerEtapasReply;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;
import com.sylaro.ventamovil.view.elements.ListLinearLayoutBilletes;
import com.sylaro.ventamovil.view.tabs.TabCompras;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONException;

public class SeleccionHorarios extends InsideParentFragment {

    /**
     * Bundle keys under which getDataBundle stores the selected return and outbound Servicio
     * objects.
     */
    public static final String msgEtapaVuelta = "msgEtapaVuelta";
    public static final String msgEtapaIda = "msgEtapaIda";


    private View createdView;
    private ConfigReply config;

    private boolean isVuelta;
    /**
     * Open return: the return list is hidden, and the price adds importeVueltaAbierta instead of a
     * return service price.
     */
    private boolean vueltaAbierta;
    /**
     * Set only by updateVueltaAbiertaText when the plazo is a number of days; otherwise it keeps
     * its last value, starting as empty. It is passed on as msgVueltaAbiertaPlazo.
     */
    private String vueltaAbiertaPlazo;
    private String tipoVuelta;

    private String origenID;
    private String destinoID;
    protected boolean isCompra;

    /**
     * Number of travellers, read from the bundle in fillViews and used both in the query and in
     * the fee calculation.
     */
    private int nBilletes = 0;

    private Billete billeteModificar = null;
    private boolean isModificarCompra = false;

    /**
     * Open-return amount in currency units, converted from the cents the server sends.
     */
    private double importeVueltaAbierta = 0.0;

    private ListLinearLayoutBilletes lstOpcionesIda;
    private ListLinearLayoutBilletes lstOpcionesVuelta;



    /**
     * Android re-creates the fragment with this constructor (after a restart of the process or a
     * restore of its state); it is taken as in purchase mode.
     */
    public SeleccionHorarios() {
        this(true);
    }

    /**
     * Only purchase mode binds the next button to Siguiente; in the other mode onActivityCreated
     * hides that button. The service lists are created here, so the handler and listeners never
     * see null lists.
     */
    public SeleccionHorarios(boolean isCompra) {
        vueltaAbiertaPlazo = "";
        this.isCompra = isCompra;
        if (isCompra) {
            idFunciones.put(R.id.buttonHorariosSiguiente, new Siguiente());
        }
        serviciosIda = new ArrayList<ListLinearLayoutBilletes.Listable>();
        serviciosVuelta = new ArrayList<ListLinearLayoutBilletes.Listable>();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fillViews needs createdView and the lists from onCreateView and previousInfo from
        // loadArguments, so it can only run after view creation.
        if (!isCompra)
            container.findViewById(R.id.buttonHorariosSiguiente).setVisibility(View.GONE);
        fillViews(this.previousInfo);
    }



    /**
     * Handles the schedules reply. Each list is cleared before refilling, so a repeated reply does
     * not duplicate rows. Rows are looked up later by selected index, so serviciosIda and
     * serviciosVuelta must keep the same order as the rows they feed.
     */
    MyHandler<ServerEtapasReply> handler = new MyHandler<ServerEtapasReply>(ServerEtapasReply.class, "GETETAPASREPLY") {
        @Override
        public void doAction(ServerEtapasReply reply) throws IllegalStateException, JSONException, NullPointerException {
            Servicio[] serviciosArray;
            Log.i("Horarios", "Longitud etapas ida: "+reply.DATOSIDA.SERVICIOS.length);
            serviciosIda.clear();
            serviciosArray = reply.DATOSIDA.SERVICIOS;
            for (Servicio cur : serviciosArray) {
                serviciosIda.add(cur);
            }
            lstOpcionesIda.addDataList(serviciosIda);
            if(isVuelta) {
                if(vueltaAbierta){
                    if(reply.IMPORTEVUELTAABIERTA!=null && !reply.IMPORTEVUELTAABIERTA.isEmpty()){
                        try{
                            String importeVueltaAbierta_str = reply.IMPORTEVUELTAABIERTA;
                            // "1250,830" gives 12.50 + 8.30 = 20.80, and "1500" gives 15.00. On a
                            // parse error the amount keeps what it had reached, so "1250,x" leaves
                            // 12.50.
                            if(importeVueltaAbierta_str.contains(",")){
                                //se suman todos los importes separados por comas
                                String [] partesImporte = importeVueltaAbierta_str.split(",");
                                importeVueltaAbierta = 0.0;
                                for(String importe : partesImporte){
                                    importeVueltaAbierta += Double.parseDouble(importe)/100.0;	//paso céntimos a euros
                                }
                            }
                            else{
                                importeVueltaAbierta =  Double.parseDouble(importeVueltaAbierta_str)/100.0;	//paso céntimos a euros
                            }
                        }
                        catch(Exception e){
                            Log.e("VentaMovil", "SeleccionHorarios error parseando importeVueltaAbierta "+reply.IMPORTEVUELTAABIERTA+": "+e.getMessage());
                        }
                    }
                }
                else{
                    serviciosVuelta.clear();
                    serviciosArray = reply.DATOSVUELTA.SERVICIOS;
                    for (Servicio cur: serviciosArray) {
                        serviciosVuelta.add(cur);
                    }
                    lstOpcionesVuelta.addDataList(serviciosVuelta);
                }
            }
            // Outside purchase mode fillViews disabled the next button until schedules arrive; it
            // is enabled again here.
            if (!isCompra) {
                View view = getActivity().findViewById(R.id.buttonHorariosSiguiente);
                if (view != null)
                    view.setEnabled(true);
            }
        }

        @Override
        public void onNullReply() {

        }

        @Override
        public void onError(ServerEtapasReply reply) {
            // A server error shows its mapped message and returns to the previous screen of the
            // parent tab.
            parentTab.showMessage(ErrorCodes.getErrorStringForCode(reply.ERROR));
            parentTab.goBack();

        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        createdView = super.onCreateView(inflater, container, savedInstanceState, R.layout.seleccion_horarios);
        lstOpcionesIda = (ListLinearLayoutBilletes)createdView.findViewById(R.id.LstOpcionesIda);
        lstOpcionesVuelta = (ListLinearLayoutBilletes)createdView.findViewById(R.id.LstOpcionesVuelta);
        // Both lists show unpurchased options, preselect a lone option and hide the seat icon.
        lstOpcionesIda.setBilletesComprados(false);
        lstOpcionesIda.setPreselectIfOne(true);
        lstOpcionesVuelta.setPreselectIfOne(true);
        lstOpcionesVuelta.setBilletesComprados(false);



        lstOpcionesIda.setShowIconAsiento(false);
        lstOpcionesVuelta.setShowIconAsiento(false);

        lstOpcionesIda.setOnItemClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                Log.i("VentaMovil", "Clicado item IDA ");
                // The sellability check runs first, so a non-sellable service is unselected before
                // updatePrecioTotal. isOK is then false and the price is left as it was.
                checkIsVentaEnabled(true);
                ListLinearLayoutBilletes.ViewHolderBilletes holder = (ListLinearLayoutBilletes.ViewHolderBilletes)view.getTag();
                Log.i("VentaMovil", "holder: "+holder.getTituloA().getText()+" ");
                updatePrecioTotal();
                // Only when an outbound row is selected, because the open-return deadline comes
                // from that service.
                if(vueltaAbierta && isOK()){
                    //si el click es sobre un elemento de ida y hay vuelta abierta hay que actualizar el plazo que viene en
                    //el servicio de ida del click
                    updateVueltaAbiertaText();
                }
            }

        });
        lstOpcionesVuelta.setOnItemClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Log.i("VentaMovil", "Clicado item VUELTA");
                checkIsVentaEnabled(false);
                updatePrecioTotal();
            }

        });

        // Stores the arguments as previousInfo before onActivityCreated runs fillViews.
        loadArguments(getArguments());

        return createdView;
    }

    /**
     * Reads the selected outbound service's plazo in three forms. An empty plazo shows plain text.
     * A plazo containing / or - is shown as given. A plazo of digits only is counted as days after
     * departure: "30" gives the departure day plus 30, formatted with the configured date format.
     * Any other value is only logged.
     */
    private void updateVueltaAbiertaText(){
        Log.i("VentaMovil", "SeleccionHorarios.updateVueltaAbiertaText() createdView: "+createdView);

        String plazo = ((Servicio)serviciosIda.get(lstOpcionesIda.getSelectedItemIndex())).getPlazo();
        if(plazo==null || plazo.isEmpty()){
            createdView.findViewById(R.id.textViewHorariosVueltaAbierta).setVisibility(View.VISIBLE);
            ((TextView) createdView.findViewById(R.id.textViewHorariosVueltaAbierta)).setText("Vuelta abierta" );
        }
        else if(plazo.contains("/") || plazo.contains("-")){
            createdView.findViewById(R.id.textViewHorariosVueltaAbierta).setVisibility(View.VISIBLE);
            ((TextView) createdView.findViewById(R.id.textViewHorariosVueltaAbierta)).setText("Vuelta abierta con plazo hasta "+plazo);
        }
        else if(plazo.matches("\\d+")){
            try {
                int dias_plazo = Integer.parseInt(plazo);
                Date dateSalida = ((Servicio)serviciosIda.get(lstOpcionesIda.getSelectedItemIndex())).getDateSalida();
                Log.i("VentaMovil", "SeleccionHorarios.updateVueltaAbiertaText() - Plazo: "+plazo+" dateSalida: "+dateSalida);
                if(dateSalida!=null){
                    Calendar cal = new GregorianCalendar();
                    cal.setTime(dateSalida);
                    cal.add(Calendar.DAY_OF_YEAR, dias_plazo);
                    vueltaAbiertaPlazo = new SimpleDateFormat(SplashActivity.getCONFIGURACION().formatoFecha).format(cal.getTime());
                    View view = createdView.findViewById(R.id.textViewHorariosVueltaAbierta);
                    if(view!=null){
                        ((TextView) view).setText("Plazo vuelta abierta "+vueltaAbiertaPlazo);
                        view.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                Log.e("VentaMovil", "SeleccionHorarios.updateVueltaAbiertaText() - Error parseando plazo: "+plazo+" -  Excepción: "+e.getMessage());
            }
        } else {
            Log.i("VentaMovil", "SeleccionHorarios.updateVueltaAbiertaText() - Campo plazo no contiene números ni barras ni guiones. Valor: "+plazo);
        }
    }

    /**
     * Called only from item clicks, so a row is selected. If that service is not sellable, every
     * row of that list is unselected and the service's mask meaning is shown as a message.
     */
    private void checkIsVentaEnabled(boolean isIda){
        ArrayList<ListLinearLayoutBilletes.Listable> servicios = isIda ? serviciosIda : serviciosVuelta;
        ListLinearLayoutBilletes lista = isIda ? lstOpcionesIda : lstOpcionesVuelta;
        Servicio servicio = ((Servicio)servicios.get(lista.getSelectedItemIndex()));
        if(!servicio.isVentaEnabled()){
            //desmarcamos el servicio este y mostramos como msj el enmascaramiento
            lista.setAllUnselected();
            parentTab.showMessage(servicio.getAmaskMeaning());
        }
    }

    /**
     * Does nothing until isOK holds. The base is the outbound price. When modifying a ticket, it
     * becomes the difference returned by billeteModificar. Otherwise it adds the return service
     * price or the open-return amount. With a config, fees are then added and the fee label is
     * updated. Without one, a warning is shown and the price is shown without fees.
     */
    private void updatePrecioTotal(){
        if(isOK()){
            double total = ((Servicio)serviciosIda.get(lstOpcionesIda.getSelectedItemIndex())).getTotalPrecio();
            if(isModificarCompra){
                // The price is sent in cents as text, rounded to the nearest cent, so 12.349
                // becomes 1235 and 16.4 (16.3999... as a double) becomes 1640.
                int totalCentimos = (int) Math.round(total * 100);
                total = billeteModificar.getImporteModificacion(String.valueOf(totalCentimos));

                // visibilidad de la layout, dependiendo de si mostrar algo en la capa inferior o no
                createdView.findViewById(R.id.horarios_bottomlayout).setVisibility(total>0.0 ? View.VISIBLE : View.GONE);

                Log.i("VentaMovil", "SeleccionHorarios.updatePrecioTotal() Modifación de billete. Diferencia de precios: "+total);
            }
            else{
                // A closed return adds the selected return price; an open return adds
                // importeVueltaAbierta instead.
                if(isVuelta && !vueltaAbierta){
                    total += ((Servicio)serviciosVuelta.get(lstOpcionesVuelta.getSelectedItemIndex())).getTotalPrecio();
                }
                else if(vueltaAbierta){
                    total += importeVueltaAbierta;
                }
            }

            if(config != null){


                Log.i("VentaMovil", "Tipotasa: "+config.getTipoTasa());

                Servicio serviciosIdaObj = (Servicio)serviciosIda.get(lstOpcionesIda.getSelectedItemIndex());

                Servicio serviciosVueltaObj = null;

                // The return service is consulted only for a closed return with a selected row;
                // its connection flag feeds the fee calculation.
                if(isVuelta && !vueltaAbierta && lstOpcionesVuelta != null && lstOpcionesVuelta.isAnySelected()){
                    serviciosVueltaObj = (Servicio)serviciosVuelta.get(lstOpcionesVuelta.getSelectedItemIndex());
                }

                //Calculamos el importe con gastos incluidos en base al tipo de Tasa
                GenericFunctions.InfoGastos infoGastos = GenericFunctions.importeConGastos(total, nBilletes,  config,  isModificarCompra, isVuelta,  vueltaAbierta || (billeteModificar != null && billeteModificar.isBilleteAbierto()), serviciosIdaObj.hasEnlace(), serviciosVueltaObj!=null && serviciosVueltaObj.hasEnlace());
                total = infoGastos.getTotal();

                // visibilidad de la layout, dependiendo de si mostrar algo en la capa inferior o no
                createdView.findViewById(R.id.horarios_bottomlayout).setVisibility(total>0.0 ? View.VISIBLE : View.GONE);


                if(infoGastos.hasGastos()){
                    ((TextView)createdView.findViewById(R.id.textViewHorariosGastosTitle)).setText(BoxOfUtils.parseDoubleToString(infoGastos.getGastos())+SplashActivity.getCONFIGURACION().moneda+" de gastos incluidos");
                    createdView.findViewById(R.id.textViewHorariosGastosTitle).setVisibility(View.VISIBLE);
                }
                else{
                    createdView.findViewById(R.id.textViewHorariosGastosTitle).setVisibility(View.GONE);
                }


            }
            else if(parentTab!=null){
                parentTab.showMessage("El servidor está experimentando problemas y el importe mostrado puede no ser correcto.");
            }

            //pasamos el total a texto y lo mostramos debajo
            String precio_mostrar = GenericFunctions.PrecioToStr(total);
            ((TextView)createdView.findViewById(R.id.textViewHorariosDatosPrecio)).setText(precio_mostrar);
        }
    }


    @Override
    public  void loadArguments(Bundle args){
        Log.i("VentaMovil", "load arguments");
        if(args!=null){
            previousInfo = args;

            isModificarCompra = previousInfo.containsKey("msgEsModificarCompra")?previousInfo.getBoolean("msgEsModificarCompra"):false;

            if(isModificarCompra){
                try{
                    billeteModificar = (Billete) previousInfo.getSerializable(ParentTabFragment.msgTabsArgument);
                }
                catch(Exception e){
                    Log.e("SeleccionHorarios", "Error obteniendo arg de tab:  "+e.getMessage());
                    billeteModificar = null;
                }
            }
        }

    }


    /**
     * Requires createdView and both lists. Any exception is caught and logged, so a failure here
     * leaves the screen partly filled and sends no query.
     */
    private void fillViews(Bundle args){

        if(args==null){
            Log.w("SeleccionHorarios", "fillViews: el args estaba vacío");
            return;
        }
        try{

            Log.i("VentaMovil", "seleccion "+args.getString("msgOrigenName"));
            String origenName, destinoName;
            long fechaIda, fechaVuelta;
            origenID = args.getString("msgOrigen");
            destinoID = args.getString("msgDestino");
            origenName 	= args.getString("msgOrigenName");
            destinoName = args.getString("msgDestinoName");
            fechaIda 	= args.getLong("msgFechaIda");
            isVuelta 	= args.getBoolean("msgIsVuelta");
            vueltaAbierta = args.getBoolean("msgIsVueltaAbierta");
            // A one-way trip sends the outbound date as the return date, so the query always gets
            // two dates.
            fechaVuelta = isVuelta? args.getLong("msgFechaVuelta") : fechaIda;

            nBilletes = args.getInt(TabCompras.Messages.msgNumBilletes.toString());


            Log.i("SelecciónHorarios", origenID+" "+destinoID+" "+new Date(fechaIda)+" "+new Date(fechaVuelta));

            ((TextView)createdView.findViewById(R.id.textViewHorariosIda)).setText((isModificarCompra?"":"Ida: ")+origenName+" - "+destinoName);
            if(isVuelta){
                ((TextView)createdView.findViewById(R.id.textViewHorariosVuelta)).setText("Vuelta: "+destinoName+" - "+origenName);
                if(vueltaAbierta){
                    createdView.findViewById(R.id.textViewHorariosVueltaAbierta).setVisibility(View.VISIBLE);
                    ((TextView)createdView.findViewById(R.id.textViewHorariosVueltaAbierta)).setText("Vuelta abierta");
                    lstOpcionesVuelta.setVisibility(View.GONE);
                }
                else{
                    createdView.findViewById(R.id.textViewHorariosVueltaAbierta).setVisibility(View.GONE);
                    lstOpcionesVuelta.setVisibility(View.VISIBLE);
                }
            }
            else{
                ((TextView)createdView.findViewById(R.id.textViewHorariosVuelta)).setText(getResources().getString(R.string.sin_viaje_vuelta));
                lstOpcionesVuelta.setVisibility(View.GONE);
            }
            // When modifying a ticket, the return header and the bottom price area are hidden.
            // updatePrecioTotal shows the bottom area again once a positive difference exists.
            createdView.findViewById(R.id.textViewHorariosVuelta).setVisibility(isModificarCompra?View.GONE:View.VISIBLE);
            ((TextView)createdView.findViewById(R.id.textViewHorariosDatosViajeros)).setText(nBilletes+" "+getResources().getString(R.string.viajero).toLowerCase()+(nBilletes>1?"s":""));
            createdView.findViewById(R.id.horarios_bottomlayout).setVisibility(isModificarCompra?View.GONE:View.VISIBLE);




            // The discount code is taken from the bundle only outside purchase mode; purchase mode
            // sends "0".
            String descuento = "0";
            if(!isCompra){
                descuento = args.getString("msgDescuentoCodeHorarios");
            }

            String idBillete = "0";
            String mantener_bicis_str = "0";
            // The ticket id and the bike flag are sent only when modifying a ticket; the flag is
            // "1" only if BICIS equals "1".
            if(isModificarCompra && billeteModificar!=null){
                idBillete = billeteModificar.BIL;
                mantener_bicis_str = billeteModificar.BICIS!=null && billeteModificar.BICIS.equals("1") ? "1" : "0" ;
            }

            tipoVuelta = args.getString("msgTipoVuelta");

            // The reply is processed by handler, which fills the lists.
            makeConsulta(new String[]{server.getEtapas(origenID, destinoID, new MyDate(fechaIda), new MyDate(fechaVuelta), nBilletes, tipoVuelta, descuento, mantener_bicis_str, "0" , idBillete), "GETFLAG servicios"}, handler);

            if(!isCompra)
                getActivity().findViewById(R.id.buttonHorariosSiguiente).setEnabled(false);


            //En caso de que haya gastos de gestión y/o financiación, y las visibilidades correspondientes
            Serializable config_obj = args.getSerializable("msgConfigReply");
            // The config is kept for updatePrecioTotal; while it is null, price updates show a
            // warning instead of fees.
            if(config_obj!=null){
                config = (ConfigReply)config_obj;
            }

            // The schedules have not arrived yet, so normally no outbound service is selected.
            Servicio serviciosIdaObj = lstOpcionesIda.isAnySelected() ? (Servicio)serviciosIda.get(lstOpcionesIda.getSelectedItemIndex()) : null;
            Servicio serviciosVueltaObj = null;
            if(isVuelta && !vueltaAbierta && lstOpcionesVuelta != null && lstOpcionesVuelta.isAnySelected()){
                serviciosVueltaObj = (Servicio)serviciosVuelta.get(lstOpcionesVuelta.getSelectedItemIndex());
            }

            // A zero amount is used so the fee label can show before any schedule is picked. With
            // nothing selected, both connection flags are false.
            GenericFunctions.InfoGastos infoGastos = GenericFunctions.importeConGastos(0.0, nBilletes, config, isModificarCompra, isVuelta, vueltaAbierta, serviciosIdaObj!=null && serviciosIdaObj.hasEnlace(), serviciosVueltaObj!=null && serviciosVueltaObj.hasEnlace());
            if(infoGastos.hasGastos()){
                ((TextView)createdView.findViewById(R.id.textViewHorariosGastosTitle)).setText(BoxOfUtils.parseDoubleToString(infoGastos.getGastos())+SplashActivity.getCONFIGURACION().moneda+" de gastos incluidos");
                createdView.findViewById(R.id.textViewHorariosGastosTitle).setVisibility(View.VISIBLE);
            }
            else{
                createdView.findViewById(R.id.textViewHorariosGastosTitle).setVisibility(View.GONE);
            }

        }//try
        catch (ClassCastException e) {
            Log.e("VentaMovil", "SeleccionHorarios.fillViews() ClassCastException..."+e.getMessage());
        }
        catch (Exception e) {
            Log.e("VentaMovil", "No se habría cargado todavía la vista..."+e.getMessage());
        }
    }

    @Override
    public Bundle getDataBundle() {

        Log.i("VentaMovil", "Get data bundle from horarios");

        if(isOK()){
            Bundle b = new Bundle(previousInfo);

            Log.i("Horarios", "Lista ida selected item: "+lstOpcionesIda.getSelectedItemIndex());
            Log.i("Horarios", "Etapa ida length "+serviciosIda.size());
            Servicio servicio = (Servicio)serviciosIda.get(lstOpcionesIda.getSelectedItemIndex());
            servicio.setOrigenID(origenID);
            servicio.setDestinoID(destinoID);
            b.putSerializable(msgEtapaIda, servicio);
            Log.i("Horarios", "Sevicio seleccionado etapas: "+servicio.getETAPAS().length);
            Log.i("Horarios", "Sevicio seleccionado: "+servicio);


            Log.i("Horarios", "Data ida id " +servicio.getOrigenID());
            if(isVuelta && !vueltaAbierta){
                Servicio servicioVuelta = (Servicio)serviciosVuelta.get(lstOpcionesVuelta.getSelectedItemIndex());
                servicioVuelta.setDestinoID(origenID);
                servicioVuelta.setOrigenID(destinoID);
                b.putSerializable(SeleccionHorarios.msgEtapaVuelta, servicioVuelta);
            }
            // Only an open return carries the deadline, which is empty unless a numeric plazo was
            // resolved.
            if(vueltaAbierta){
                b.putString("msgVueltaAbiertaPlazo", vueltaAbiertaPlazo);
            }

            return b;
        }
        else{
            Log.w("Horarios", "No es ok");
            return null;
        }


    }

    @Override
    public boolean isOK() {
        Log.i("AutobusView", "Ida "+lstOpcionesIda.getSelectedItemIndex()+" - Vuelta: "+lstOpcionesVuelta.getSelectedItemIndex());
        // An outbound row must be selected, plus a return row unless the trip is one-way or has an
        // open return.
        return (lstOpcionesIda.getSelectedItemIndex()>=0 && (!isVuelta || vueltaAbierta || lstOpcionesVuelta.getSelectedItemIndex()>=0));
    }


    @Override
    protected void restoreState(){
        Log.i("Horarios", "Restaurando estado pasado...");
        Log.i("Horarios", (container!= null? " existe " : "es nulo ."));
        Log.i("Horarios", "Restored!");
    }

    /**
     * Filled by handler and indexed by each list's selected index in every lookup in this class.
     */
    protected ArrayList<ListLinearLayoutBilletes.Listable> serviciosIda;
    protected ArrayList<ListLinearLayoutBilletes.Listable> serviciosVuelta;

    //INNER CLASSES

    class Siguiente extends Functor{
        @Override
        public void execute() {
            Log.i("Horarios", "seleccion horarios siguiente");
            if(isOK()){
                parentTab.siguiente(SeleccionHorarios.this);
            }
            else{
                parentTab.showMessage("Debe seleccionar algún horario.");
            }

        }
    }

}
