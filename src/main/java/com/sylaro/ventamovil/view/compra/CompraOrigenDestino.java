package com.sylaro.ventamovil.view.compra;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.sylaro.ventamovil.ParentTabFragment;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.SplashActivity;
import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.model.Billete;
import com.sylaro.ventamovil.model.Descuento;
import com.sylaro.ventamovil.model.Estacion;
import com.sylaro.ventamovil.model.MyDate;
import com.sylaro.ventamovil.server.MyHandler;
import com.sylaro.ventamovil.server.serverObjects.ConfigReply;
import com.sylaro.ventamovil.server.serverObjects.ServerDestinos;
import com.sylaro.ventamovil.server.serverObjects.ServerInitConfigReply;
import com.sylaro.ventamovil.view.elements.HorizontalNumberPicker;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;
import com.sylaro.ventamovil.view.elements.MyDatePickerDialog;
import com.sylaro.ventamovil.view.tabs.TabCompras;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONException;

/**
 * This is the first purchase step: origin, destination, dates, number of tickets and discount. It
 * also handles modification of an existing ticket.
 */
public class CompraOrigenDestino extends InsideParentFragment {

	private Estacion[] origenes, destinos;

	private Date fechaIda = null;
	private Date fechaVuelta = null;

	private int selectedOrigen = -1;
	private int selectedDestino = -1;
	private int numeroBilletes = 1;

	private String[] tarifas = { "Sin descuento" };
	private boolean idaYVuelta = false;
	private ConfigReply configReply;
	private Descuento[] descuento;
	private boolean esModificarCompra = false;
	private Billete billeteModificar = null;
	private String tarifaTexto = "Sin descuento";
	private String tarifaCode = "0";
	private boolean vueltaAbierta = false;
	private Date fechaLimite;
	protected boolean isCompra;

	public CompraOrigenDestino() {
		this(true);
	}

	public CompraOrigenDestino(boolean isCompra) {
		// This constructor maps view ids to click functors; the no-argument constructor, which
		// Android uses to re-create the fragment, goes through it in purchase mode.
		this.isCompra = isCompra;

		// (identificador vista) --> (funciones en caso de hacer clic)
		idFunciones.put(R.id.buttonOrigen, new ShowOrigenes());
		idFunciones.put(R.id.buttonDestino, new ShowDestinos());
		idFunciones.put(R.id.buttonIdaFecha, new ShowIdaCalendario());
		idFunciones.put(R.id.buttonVueltaFecha, new showVueltaCalendario());
		idFunciones.put(R.id.buttonOrigenSiguiente, new Siguiente());
		idFunciones.put(R.id.toggleIdaVuelta, new ToggleIda());

	}

	// -------------------- MANEJADORES DE LA COMUNICACIÓN CON SERVER
	// --------------------

	/*
	 * Maneja la recepción de la configuración inicial: estaciones de origen,
	 * descuentos, configuración y fecha límite de venta.
	 */
	MyHandler<ServerInitConfigReply> handlerInitParams = new MyHandler<ServerInitConfigReply>(
			ServerInitConfigReply.class, "") {

		@Override
		public void doAction(ServerInitConfigReply ini)
				throws IllegalStateException, JSONException, NullPointerException {
			// Precedence makes this ini == null || (GETCONFIGREPLY == null && isCompra), so a
			// missing config reply is fatal only when buying. Otherwise the code continues with
			// configReply null and logs it below.
			if (ini == null || ini.GETCONFIGREPLY == null && isCompra) {
				Log.e("VentaMovil",
						"CompraOrigenDestino serverInitConfig reply uno de los dos nulo(ini == null || ini.GETCONFIGREPLY==null)");
				if (parentTab != null) {
					parentTab
							.showMessage("El servidor está experimentando problemas. Si la incidencia persiste, por favor contacte con el servicio técnico.");
				}
			} else {
				origenes = ini.GETESTACIONESREPLY;
				// The raw reply text is stored along with the parsed stations.
				TabsActivity.setServerInitConfig(getReceivedText());
				
				descuento = ini.GETDESCUENTOSREPLY;
				TabsActivity.setDescuentos(descuento);
				
				String limite = "";
				if (ini.GETDEFAULTSREPLY != null)
					limite = ini.GETDEFAULTSREPLY.FECHALIMITE;

				if (descuento != null) {
					Log.i("VentaMovil",
							"Longitud DESCUENTOS " + ini.GETDESCUENTOSREPLY.length);
					tarifas = getDescuentosNames(descuento);
				} else {
					Log.e("VentaMovil", "ini.GETDESCUENTOSREPLY NO RECIBIDO o nulo");
				}
				configReply = ini.GETCONFIGREPLY;
				if (configReply == null)
					Log.e("VentaMovil",
							"CompraOrigenDestino.handlerInitParams - GETCONFIGREPLY null en ServerInitConfigReply");

				// Intentamos formatear fecha limite...
				try {
					// The sale limit must be eight digits, year, month and day. If
					// GETDEFAULTSREPLY is absent, limite stays empty and parse throws. In that
					// case fechaLimite keeps its previous value and the availability text is not
					// written.
					fechaLimite = new SimpleDateFormat("yyyyMMdd")
					
							.parse(limite);
					String avisoModificar = "";
					if (esModificarCompra) {
						if ((billeteModificar != null)
								&& billeteModificar.isBilleteAbierto()) {
							avisoModificar = "\nPara cerrar el billete seleccione fecha, hora, autobús y plaza en la expedición de vuelta.\n Plazo de cierre hasta: "
									+ billeteModificar.getPlazoDateString();

						} else
							avisoModificar = "\nDatos que puede modificar: fecha, hora, autobús y asiento.\nPara modificar otros datos deberá personarse en taquilla o anular su billete asumiendo los posibles gastos.";
					}
					((TextView) getActivity().findViewById(R.id.compraViewFechaLimite))
							.setText(getResources()
									.getString(R.string.venta_disponible_hasta)
									+ (new MyDate(fechaLimite))
											.stringForDateWithoutWeekday()
									+ avisoModificar);

				} catch (ParseException e) {
					Log.e("VentaMovil",
							"CompraOrigenDestino Error formateando fecha limite: " + limite
									+ ": " + e.getMessage());
				}
				Log.i("VentaMovil",
						"CompraOrigenDestino Recibida " + limite + " - limit: " + (fechaLimite != null ?  fechaLimite : "invalid limit"));
			}

			// Habilitamos el botón de origen si no estamos modificando compra
			setEnabledId(R.id.buttonOrigen, !esModificarCompra);

		}

		@Override
		public void onError(ServerInitConfigReply reply) {
			// Habilitamos el botón de origen si no estamos modificando compra
			setEnabledId(R.id.buttonOrigen, !esModificarCompra);
			if (parentTab != null) {
				parentTab
						.showMessage(reply != null
								&& reply.ERROR != null
								&& !reply.ERROR.isEmpty() ? reply.ERROR
								: "El servidor está experimentando problemas. Si la incidencia persiste, por favor contacte con el servicio técnico.");
			}

		}

		@Override
		public void onNullReply() {
			// Habilitamos el botón de origen si no estamos modificando compra
			setEnabledId(R.id.buttonOrigen, !esModificarCompra);
		}

	};

	/*
	 * Maneja la recepción de destinos. Nos guarda todos los destinos posibles
	 * para un origen seleccionado en el método itemSelected.
	 */
	MyHandler<ServerDestinos> handlerDestino = new MyHandler<ServerDestinos>(
			ServerDestinos.class, "") {

		@Override
		public void doAction(ServerDestinos or)
				throws IllegalStateException, JSONException, NullPointerException {
			// The destination list is replaced whole. An index chosen for the previous list is not
			// kept, because itemSelected reset it.
			if (or != null) {
				destinos = or.SETORIGENREPLY;

				// Habilitamos el botón de destino
				getActivity().findViewById(R.id.buttonDestino).setEnabled(true);

			} else
				Log.i("VentaMovil", "es nulo!! :(");

		}

		@Override
		public void onError(ServerDestinos reply) {
		}

		@Override
		public void onNullReply() {
		}

	};


	// -------------------- FIN MANEJADORES DE LA COMUNICACIÓN CON SERVER
	// --------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Pedimos la configuración inicial al servidor.
		Log.i("VentaMovil", "CompraOrigenDestino pre getInitConfig");
		getInitConfig(handlerInitParams);
		Log.i("VentaMovil", "CompraOrigenDestino after getInitConfig");
		// Recuperar posibles argumentos y guardarlos en el objeto billete
		loadArguments(getArguments());
		Log.i("VentaMovil", "CompraOrigenDestino after loadArgs");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i("VentaMovil", "CompraOrigenDestino.onActivityCreated()");

	}

	@Override
	public Bundle getDataBundle() {
		if (!isOK())
			return null;
		// This reuses the arguments bundle kept by loadArguments when there is one, so the keys
		// below are written into that same object.
		Bundle b = previousInfo != null ? previousInfo : new Bundle();
		// In modification mode, station codes and names come from the ticket, not from origenes or
		// destinos. The indexes there are only the 0 placeholders set in restoreState.
		if (esModificarCompra) {
			b.putString("msgOrigen", billeteModificar.ORIGENCODE);
			b.putString("msgDestino", billeteModificar.DESTINOCODE);
			b.putString("msgOrigenName", billeteModificar.ORIGENDESC);
			b.putString("msgDestinoName", billeteModificar.DESTINODESC);
			if (billeteModificar.SEGURO != null) {
				// Only the string "1" counts as insured; any other value is stored as false.
				b.putBoolean("msgSeguroDeViaje", billeteModificar.SEGURO.equals("1"));
			}
		} else {
			b.putString("msgOrigen", origenes[selectedOrigen].getCode());
			b.putString("msgDestino", destinos[selectedDestino].getCode());
			b.putString("msgOrigenName", origenes[selectedOrigen].getName());
			b.putString("msgDestinoName", destinos[selectedDestino].getName());
		}

		if (isCompra) {
			HorizontalNumberPicker numberPickerBilletes = (HorizontalNumberPicker) container
					.findViewById(R.id.numberPickerBilletes);
			// The picker value is kept so that restoreState can put it back.
			numeroBilletes = numberPickerBilletes.getValue();
			b.putInt(TabCompras.Messages.msgNumBilletes.toString(), numberPickerBilletes.getValue());
		} else {
			b.putInt(TabCompras.Messages.msgNumBilletes.toString(), 1);
		}
		
		b.putString("msgDescuentoCodeHorarios", tarifaCode);
		// With an open return there is no real return date, so the departure date plus one day is
		// sent. For a departure on the 10th, the return is the 11th at the same time of day.
		if (idaYVuelta) {
			if (vueltaAbierta) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(fechaIda);
				cal.add(Calendar.DATE, 1);
				b.putLong("msgFechaVuelta", cal.getTimeInMillis());
			} else {
				b.putLong("msgFechaVuelta", fechaVuelta.getTime());
			}
		}
		b.putBoolean("msgIsVuelta", idaYVuelta);
		b.putBoolean("msgIsVueltaAbierta", vueltaAbierta);
		// Montamos el código de vuelta a recibir en función del tipo de compra.
		// Si falla como mínimo se envía el tipo sin vuelta
		String tipoVuelta = idaYVuelta ? (vueltaAbierta ? "ABI" : "CON") : "SIN";
		// When modifying a ticket without an open return, the ticket's own TVUELTA wins. If it is
		// empty, the type falls back to SIN.
		if (isModificar() && !vueltaAbierta) {
			Log.i("VentaMovil", "CompraOrigenDestino CompraOrigenDestino: modificar && !vueltaAbierta");
			if (billeteModificar.TVUELTA != null
					&& !billeteModificar.TVUELTA.isEmpty()) {
				Log.i("CompraOrigenDestino",
						"CompraOrigenDestino: VERDAD --> billeteModificar.TVUELTA!=null && !billeteModificar.TVUELTA.isEmpty() --> "
								+ billeteModificar.TVUELTA);
				tipoVuelta = billeteModificar.TVUELTA;
			} else {
				Log.i("CompraOrigenDestino",
						"CompraOrigenDestino: MENTIRA --> billeteModificar.TVUELTA!=null && !billeteModificar.TVUELTA.isEmpty()");
				tipoVuelta = "SIN";
			}
		}
		Log.i("VentaMovil", "CompraOrigenDestino CompraOrigenDestino: TipoVuelta: " + tipoVuelta);
		b.putString("msgTipoVuelta", tipoVuelta); 

		// fechaIda is non-null here because isOK returned true above.
		b.putLong("msgFechaIda", fechaIda.getTime());
		b.putSerializable("msgDescuentos", descuento);
		b.putSerializable("msgConfigReply", configReply);
		
		return b;
	}

	@Override
	public boolean isOK() {
		// -1 means nothing selected yet. Both indexes must be set and a departure date chosen.
		boolean ok = (selectedOrigen > -1 && selectedDestino > -1 && fechaIda != null);
		if (idaYVuelta && !vueltaAbierta)
			ok = ok && fechaVuelta != null && fechaIda.compareTo(fechaVuelta) <= 0;
		Log.i("VentaMovil", "CompraOrigen Isok? " + ok);
		return ok;
	}

	public boolean isVueltaAbierta() {

		return vueltaAbierta;
	}

	private void setVueltaAbierta(boolean vueltaAbierta) {
		this.vueltaAbierta = vueltaAbierta;
	}

	/*
	 * Parte el nombre en líneas de como máximo 9 caracteres para mostrarlo en
	 * el botón.
	 */
	private String splitName(String name) {
		String result = name.trim();
		if (result.length() <= 9)
			return result;

		else {
			// The pattern splits on whitespace, optionally followed by a hyphen and one more
			// whitespace, so "A - B" yields "A" and "B". Words are packed greedily into lines
			// whose text, without the trailing space, is at most 9 characters. For "AB CDEFG
			// HIJKLMN": "AB " plus 5 is 8, which fits; "AB CDEFG " plus 7 is 16, which does not.
			// The result is "AB CDEFG\nHIJKLMN". A single word longer than 9 stays whole on its
			// own line.
			List<String> parts = Arrays.asList(result.split("\\s-?\\s?"));
			ListIterator<String> iterator = parts.listIterator();
			result = "";
			String aux = "";
			while (iterator.hasNext()) {
				String curr = iterator.next();
				if (aux.length() + curr.length() <= 9) {
					aux = aux.concat(curr + " ");
				} else {
					result = result.concat(aux + "\n");
					aux = curr + " ";
				}
			}
			result = result.concat(aux);
		}

		return result.trim();
	}

	@Override
	public View onCreateView(LayoutInflater inflate, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflate, container, savedInstanceState,
				R.layout.compra_origen_destino);

		return rootView;
	}

	public void showTarifasList() {
		String[] items = tarifas;
		String title = "Seleccione su descuento";
		AlertDialog.Builder builder;
		try {
			builder = new AlertDialog.Builder(container.getContext());
		} catch (Exception e) {
			Log.e("CompraOrigenDestino", "Error con selectlist" + e.getMessage());
			return;
		}
		builder.setTitle(title);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				Toast.makeText(container.getContext(), tarifas[item], Toast.LENGTH_SHORT)
						.show();
				itemSelected(item);

			}

		});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/*
	 * Guarda el descuento seleccionado en showTarifasList y muestra su nombre.
	 */
	private void itemSelected(int item) {
		Log.i("VentaMovil", "CompraOrigenDestino ItemDescuento " + item);
		tarifaTexto = tarifas[item];
		((TextView) getActivity().findViewById(R.id.textViewTarifasTarifa))
				.setText(tarifaTexto);
		// This index also works for descuento because tarifas is built from descuento in the same
		// order by getDescuentosNames. Without discounts from the server the only entry is the
		// default "Sin descuento", whose code is "0".
		tarifaCode = descuento != null ? descuento[item].code : "0";
		

	}

	@Override
	protected void restoreState() {
		Log.i("VentaMovil", "CompraOrigenDestino Restaurando estado pasado...");
		Log.i("VentaMovil",
				"CompraOrigenDestino container: "
						+ (container != null ? " existe " : "es nulo ."));

		HorizontalNumberPicker numberPickerBilletes = (HorizontalNumberPicker) container
				.findViewById(R.id.numberPickerBilletes);

		numberPickerBilletes.setMinValue(1);
		// The ticket count ranges from 1 to the configured maximum.
		numberPickerBilletes.setMaxValue(TabsActivity
				.getCONFIGURACION().getMaxNumBilletes());
		if (isCompra) {
			numberPickerBilletes.setValue(numeroBilletes);
			container.findViewById(R.id.compra_billetes_layout)
					.setVisibility(View.VISIBLE);
			container.findViewById(R.id.compra_billetes_descuentos)
					.setVisibility(View.GONE);
		} else {
			container.findViewById(R.id.compra_billetes_layout)
					.setVisibility(View.GONE);
			container.findViewById(R.id.compra_billetes_descuentos)
					.setVisibility(View.VISIBLE);
			// When not buying, the discount is reset to "Sin descuento" on every restore.
			tarifaTexto = "Sin descuento";
			tarifaCode = "0";
			container.findViewById(R.id.compra_billetes_descuentos)
					.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							showTarifasList();
							
						}
					});
		}
		if (esModificarCompra) {
			setEnabledId(R.id.toggleIdaVuelta, false);
			getActivity().findViewById(R.id.toggleIdaVuelta).setVisibility(View.GONE);
			// A modified ticket is always handled as one way here, and the return toggle is
			// hidden.
			idaYVuelta = false;
			setEnabledId(R.id.buttonOrigen, false);
			setEnabledId(R.id.buttonDestino, false);
			((Button) (container.findViewById(R.id.buttonOrigen)))
					.setText(splitName(billeteModificar.ORIGENDESC.trim()));
			((Button) (container.findViewById(R.id.buttonDestino)))
					.setText(splitName(billeteModificar.DESTINODESC.trim()));
			// These are placeholders so that isOK passes. getDataBundle reads the ticket's
			// stations instead while esModificarCompra is true.
			selectedDestino = 0;
			selectedOrigen = 0;
			((TextView) container.findViewById(R.id.textViewIda))
					.setText("Seleccione nueva fecha");
			numeroBilletes = 1;
			numberPickerBilletes.setEnabled(false);
			container.findViewById(R.id.compra_billetes_layout)
					.setVisibility(View.GONE);
			numberPickerBilletes.setVisibility(View.GONE);
		} else {
			if (origenes != null && selectedOrigen >= 0)
				((Button) container.findViewById(R.id.buttonOrigen))
						.setText(splitName(origenes[selectedOrigen].getName()));
			if (destinos != null) {
				setEnabledId(R.id.buttonDestino, true);

				if (selectedDestino >= 0)
					((Button) container.findViewById(R.id.buttonDestino))
							.setText(splitName(destinos[selectedDestino].getName()));
			}
		}
		Log.i("VentaMovil",
				"CompraOrigenDestino IdaYVuelta: "
						+ (idaYVuelta ? " marcado" : " no marcado"));
		getActivity().findViewById(R.id.compra_vueltaLayout).setVisibility(
				idaYVuelta ? View.VISIBLE : View.GONE);
		if (fechaIda != null)
			((TextView) getActivity().findViewById(R.id.textViewIdaFecha)).setText(DateFormat
					.format("EEEE, " + SplashActivity.getCONFIGURACION().formatoFechaCorta,
							fechaIda));
		if (fechaVuelta != null)
			((TextView) getActivity().findViewById(R.id.textViewVueltaFecha)).setText(DateFormat
					.format("EEEE, " + SplashActivity.getCONFIGURACION().formatoFechaCorta,
							fechaVuelta));
		// An open return overrides any return date shown just above.
		if (vueltaAbierta)
			((TextView) getActivity().findViewById(R.id.textViewVueltaFecha))
					.setText("Vuelta abierta");

		Log.i("VentaMovil", "CompraOrigenDestino Restored!");
	}

	/*
	 * Devuelve un array de string listo para usar con showSelectList con los
	 * nombres de los distintos descuentos disponibles.
	 */
	private String[] getDescuentosNames(Descuento[] d) {
		String[] names = new String[d.length];
		int index = 0;
		for (Descuento aux : d) {
			names[index++] = aux.name;
		}
		return names;
	}

	/*
	 * Muestra un desplegable para que el usuario seleccione origen o destino.
	 * Si es origen al seleccionar item llama al servidor para que nos devuelva
	 * los posibles destinos. Si es destino se lo asigna a los billetes.
	 */
	private void showSelectList(String[] items, boolean origen) {
		String title;
		AlertDialog.Builder builder;
		try {

			Log.i("VentaMovil", "contex");
			builder = new AlertDialog.Builder(container.getContext());
			title = origen ? "Seleccione su origen" : "Seleccione su destino";
		} catch (Exception e) {
			Log.e("VentaMovil", "Petar context" + e.getMessage());
			return;
		}
		builder.setTitle(title);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				Toast.makeText(container.getContext(), items[item], Toast.LENGTH_SHORT)
						.show();
				itemSelected(item, origen);
			}

		});
		AlertDialog alert = builder.create();
		alert.show();
		// This re-enables the button that ShowOrigenes or ShowDestinos disabled before opening the
		// list.
		setEnabledId(origen ? R.id.buttonOrigen : R.id.buttonDestino, true);

	}

	/*
	 * Acción a ejecutar cuando se selecciona ítem en el showSelectList. Si es
	 * origen: pide al servidor las posibles estaciones destino para la
	 * seleccionada y restablece el texto del botón de destino. Si es destino:
	 * actualiza el botón de destino con el dato seleccionado.
	 */
	private void itemSelected(int item, boolean origen) {
		Log.i("VentaMovil", "itemSelected : " + item);
		if (origen) {
			selectedOrigen = item;
			// Two commands are sent together: the chosen origin code and the config flag request.
			// handlerDestino receives the reply.
			String[] consulta = { "SETORIGEN " + origenes[item].getCode(), "GETFLAG config" };
			// The destination button stays disabled until handlerDestino.doAction receives a
			// non-null reply. onError and onNullReply leave it disabled.
			getActivity().findViewById(R.id.buttonDestino).setEnabled(false);
			makeConsulta(consulta, handlerDestino);

			((Button) container.findViewById(R.id.buttonOrigen))
					.setText(splitName(origenes[item].getName()));
			// The previous destination belonged to the old origin, so the selection and the button
			// text are cleared.
			selectedDestino = -1;
			((Button) container.findViewById(R.id.buttonDestino))
					.setText(getResources().getString(R.string.destino));
		} else {
			selectedDestino = item;
			((Button) container.findViewById(R.id.buttonDestino))
					.setText(splitName(destinos[item].getName()));
		}

	}

	/*
	 * Muestra un datepicker que setea fecha ida o vuelta según parámetro. En
	 * caso de vuelta el límite mínimo es para que la fecha no sea anterior a la
	 * de ida y el límite máximo se coge de las especificaciones del servidor.
	 */
	private void showCalendario(int resourceId, Date min, boolean ida) {
		// The date field is disabled while the picker is open. onDateSet enables it again.
		setEnabledId(resourceId, false);

		DialogFragment newFragment = new DatePickerFragment(ida, this);
		Bundle b = new Bundle();
		b.putInt("viewID", resourceId); // ponemos el cuadro de texto a rellenar
		// With no current date, the calendar opens on today. The return calendar passes fechaIda,
		// so the return cannot be earlier than the departure.
		Date minAux = min != null ? min : new Date();
		if (billeteModificar != null) {
			Log.i("VentaMovil", "OrigenDestino.showCalendario() plazodate "
					+ billeteModificar.getPlazoDate());
		}
		if (esModificarCompra && billeteModificar != null
				&& billeteModificar.isBilleteAbierto()) {

			Log.i("VentaMovil", "OrigenDestino.showCalendario() cambiando fechalimite ");
			if (fechaLimite != null) {
				Log.i("VentaMovil", "OrigenDestino.showCalendario() fechalimite era "
						+ fechaLimite);
				Date actual = new Date();

				// For an open ticket, the sale limit is narrowed to the ticket's closing deadline,
				// but only while that deadline is still ahead and earlier than the limit.
				if (fechaLimite.after(billeteModificar.getPlazoDate())
						&& actual.before(billeteModificar.getPlazoDate()))
					fechaLimite = billeteModificar.getPlazoDate();
				Log.i("VentaMovil",
						"OrigenDestino.showCalendario() fechalimite pasa a ser "
								+ fechaLimite);
			} else {
				fechaLimite = billeteModificar.getPlazoDate();
			}

		}
		b.putLong("fecha", minAux.getTime());// la fecha inicial del calendario
		if (fechaLimite != null) {
			
			b.putLong("fechalimite", fechaLimite.getTime());
		}

		newFragment.setArguments(b);
		newFragment.show(getFragmentManager(), "datePicker");

	}

	// ---------------- FUNCTORS ---------------------------------------------

	/*
	 * Al pulsar el botón de origen muestra la lista de orígenes; si aún no se
	 * han descargado, los vuelve a pedir al servidor.
	 */
	class ShowOrigenes extends Functor {
		public void execute() {
			Log.i("VentaMovil", "execute");
			if (origenes != null) {
				setEnabledId(R.id.buttonOrigen, false);
				showSelectList(Estacion.arrayToNames(origenes), true);
			} else {
				setEnabledId(R.id.buttonOrigen, false);
				parentTab
						.showMessage("Todavía no se han descargado las estaciones de origen.\nCompruebe su conexión a internet.");
				Log.i("VentaMovil",
						"CompraOrigenDestino NO  hay datos en orígenes, hacer petición:");
				makeConsulta(server.getConfigInitParams(), handlerInitParams);
			}
		}
	};

	/*
	 * Al pulsar el botón de destino, si ya se han descargado los destinos del
	 * origen seleccionado, dispara el showSelectList con destinos como
	 * parámetros.
	 */
	class ShowDestinos extends Functor {
		public void execute() {
			if (destinos != null) {
				setEnabledId(R.id.buttonDestino, false);
				showSelectList(Estacion.arrayToNames(destinos), false);
			} else {
				if (selectedOrigen < 0)
					parentTab.showMessage("Primero tiene que seleccionar un origen");
				else {
					parentTab
							.showMessage("Todavía no se han descargado las estaciones de destino.\nCompruebe su conexión a internet.");
				}

			}
		}
	};

	/**
	 * The return layout is shown or hidden to match the toggle's checked state.
	 */
	class ToggleIda extends Functor {
		public void execute() {
			idaYVuelta = ((ToggleButton) getActivity().findViewById(R.id.toggleIdaVuelta))
					.isChecked();
			getActivity().findViewById(R.id.compra_vueltaLayout).setVisibility(
					idaYVuelta ? View.VISIBLE : View.GONE);
		}
	};

	class ShowIdaCalendario extends Functor {
		public void execute() {
			showCalendario(R.id.textViewIdaFecha, fechaIda, true);
		}
	};

	class showVueltaCalendario extends Functor {
		public void execute() {
			// The return calendar both opens on and is bounded below by the departure date.
			// Without a departure date it falls back to today.
			showCalendario(R.id.textViewVueltaFecha, fechaIda, false);
		}
	};

	/*
	 * Cuando todos los campos están OK pasa a la siguiente vista.
	 */
	class Siguiente extends Functor {
		public void execute() {
				Log.d("OrigenDestino", "CLIC EN SIGUIENTE");
			if (isOK()) {
			
				parentTab.siguiente(CompraOrigenDestino.this);
			} else {
				parentTab.showMessage(getResources().getString(R.string.seleccione_todos_campos));
			}
		}
	};

	// ---------------- FIN FUNCTORS -----------------------------------------

	/*
	 * Clase para mostrar un cuadro de dialogo con calendario.
	 */
	public static class DatePickerFragment extends DialogFragment implements
			MyDatePickerDialog.OnDateSetListener {

		boolean calendarioIda = true;
		private CompraOrigenDestino parentCompra;
		private MyDatePickerDialog dp;

		public DatePickerFragment() {
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Re-created by Android (e.g. on rotation) through the empty constructor, it has no
			// screen to write the date to, so it closes instead of crashing when a date is set.
			if (parentCompra == null) {
				setShowsDialog(false);
				dismiss();
			}
		}

		public DatePickerFragment(boolean ida, CompraOrigenDestino parent) {
			super();
			parentCompra = parent;
			calendarioIda = ida;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Usamos la fecha recibida como fecha inicial del calendario
			Bundle b = getArguments();
			Date date = new Date(b.getLong("fecha"));
			int year = date.getYear() + 1900;
			int month = date.getMonth();
			int day = date.getDate();

			// Create a new instance of MyDatePickerDialog and return it

			dp = new MyDatePickerDialog(getActivity(), this, year, month, day);
			dp.setTitle("Seleccione fecha");
			// Fecha mínima: hoy para la ida, la indicada en b para la vuelta

			try {
				if (calendarioIda) {
					Date now = new Date();
					// The minimum is today at local midnight, so today itself can be picked for
					// the departure.
					dp.getDatePicker().setMinDate(
							new Date(now.getYear(), now.getMonth(), now.getDate())
									.getTime());
				} else
					dp.getDatePicker().setMinDate(date.getTime());
			} catch (Exception e) {
				Log.e("VentaMovil", "OrigenDestino$DatePickerFragment.onCreateDialog() error setMinDate "+e+": " + e.getMessage());
			}
			setCancelable(false);
			dp.setCanceledOnTouchOutside(false);
			dp.setVueltaAbiertaEnabled(!calendarioIda
					&& TabsActivity.getCONFIGURACION().isVueltaAbiertaEnabled());
			try {
				// Ponemos fecha límite a la indicada en b
				if (b.containsKey("fechalimite")) {

					Date limite = new Date(b.getLong("fechalimite"));
					Log.i("VentaMovil", "OrigenDestino$DatePickerFragment.onCreateDialog() hay fechalimite "+limite);
					// If the limit is before the minimum, the maximum becomes minimum plus one
					// day, so the range is never inverted. A minimum on the 10th gives a maximum
					// on the 11th.
					if (limite.getTime() >= dp.getDatePicker().getMinDate()) {
						Log.i("VentaMovil", "OrigenDestino$DatePickerFragment.onCreateDialog() fecha limite ok >= que min"+new Date(dp.getDatePicker().getMinDate()));
						dp.getDatePicker().setMaxDate(limite.getTime());
					} else {// por si la fecha máxima es inferior a la mínima...
						Calendar cal = Calendar.getInstance();
						cal.setTimeInMillis(dp.getDatePicker().getMinDate());
						cal.add(Calendar.DATE, 1);
						Log.i("VentaMovil", "OrigenDestino$DatePickerFragment.onCreateDialog() fecha limite < que min"+new Date(dp.getDatePicker().getMinDate())+" - Utilizamos min+1día" );
						dp.getDatePicker().setMaxDate(cal.getTimeInMillis());
					}

				}
			} catch (Exception e) {
				Log.e("OrigenDestino", "Error con fecha limite " + e.getMessage());
			}
			return dp;
		}

		public void onDateSet(DatePicker view, int year, int month, int day) {
			Bundle b = getArguments();
			// Date takes the year minus 1900 and a zero-based month. The result is local midnight
			// of the chosen day.
			Date newDate = new Date(year - 1900, month, day);
			if (calendarioIda)
				parentCompra.fechaIda = newDate;
			else {
				parentCompra.fechaVuelta = newDate;
				parentCompra.setVueltaAbierta(dp.isVueltaAbierta());
			}

			try {
				View v = (View) getActivity().findViewById(b.getInt("viewID"));
				v.setEnabled(true);
				// For an open return, the text replaces the date, but fechaVuelta is still set to
				// the picked day.
				if (!calendarioIda && dp.isVueltaAbierta()) {
					((TextView) v).setText("Vuelta abierta");
				} else {
					SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE "
							+ SplashActivity.getCONFIGURACION().formatoFechaCorta);
					((TextView) v).setText(dateFormat.format(newDate));
				}
			} catch (Exception e) {
				Log.e("OrigenDestino", "Error seleccionando fecha "
						+ e.getMessage());
			}

		}

	}

	public void loadArguments(Bundle args) {
		Log.i("VentaMovil", "CompraOrigenDestino.loadArguments()");
		// A ticket read from msgTabsArgument switches the fragment into modification mode.
		if (args != null && args.containsKey(ParentTabFragment.msgTabsArgument)) {
			Log.i("VentaMovil", "CompraOrigenDestino Había argumentos");
			previousInfo = args;
			try {
				billeteModificar = (Billete) args.getSerializable(ParentTabFragment.msgTabsArgument);
				esModificarCompra = true;
				previousInfo.putBoolean("msgEsModificarCompra", esModificarCompra);
			} catch (Exception e) {
				Log.e("CompraOrigenDestino", "Error obteniendo arg de tab:  "
						+ e.getMessage());
				billeteModificar = null;
				esModificarCompra = false;
			}

		} else {
			Log.i("VentaMovil", "CompraOrigenDestino Sin argumentos");
			billeteModificar = null;
			esModificarCompra = false;

		}

	}

	public boolean isModificar() {
		return esModificarCompra;
	}

}
