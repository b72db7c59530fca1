/*
 * Builds one list row per traveller in a purchase flow, where the user picks a fare, enters a
 * document and date, sets excess-luggage pieces and asks for a bike on each leg. getView reads
 * each InfoTarifas from the shared list and fills the row. Only when the parent fragment is a
 * TarifasEquipaje does it attach listeners, and these write user changes straight back into that
 * same InfoTarifas. Bike availability from setBicisInfo and the trip flags from setIsVuelta and
 * setIsVueltaAbierta are read only while a row is built. They must therefore be set before the
 * list draws, or be followed by notifyDataSetChanged. NumberPickerFragment edits the luggage count
 * and then redraws the list through the adapter.
 */
package com.sylaro.ventamovil.view.elements;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylaro.ventamovil.ParentActivity;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.SplashActivity;
import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.server.serverObjects.BiciReply;
import com.sylaro.ventamovil.view.compra.TarifasEquipaje;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.ListIterator;

public class AdaptadorListaTarifas extends ArrayAdapter<AdaptadorListaTarifas.InfoTarifas>
{
	/**
	 * The same list is handed to ArrayAdapter in the constructor, so edits made by the row
	 * listeners and the luggage dialog are what the list shows after notifyDataSetChanged.
	 */
	private ArrayList<InfoTarifas> datos;
	/**
	 * The constructor replaces this value; it is true only for a TarifasEquipaje parent, and the
	 * casts in the click listeners depend on that.
	 */
	private boolean isTarifas = true;

	private String [] listaDescuentos = {"Sin descuento"};
	private Activity context;
	private InsideParentFragment parentContainer;
	/**
	 * Once blockDiscounts sets this false, newly built rows get no listener on the fare text or on
	 * either bike box, so fare choice and bike changes no longer reach the row data.
	 */
	private boolean discountListener = true;
	private static final String mensajeBicicletaOK = "Si transporta una bicicleta, deberá empaquetarla con la rueda delantera desmontada de manera que ocupe el menor espacio posible.";
	private static final String mensajeBicicletaErr = "Se ha superado el máximo espacio disponible para transporte de bicicletas en este trayecto.";
    /**
     * Both stay null until setBicisInfo is called. With null outbound data the outbound bike row
     * keeps the visibility the layout gives it, and with null return data the return bike row is
     * hidden.
     */
    private BiciReply biciIda, biciVuelta;   // informacion sobre disponibilidad de bicis
    /**
     * isVuelta marks a round trip and isVueltaAbierta an open return. Together they choose the
     * bike labels, whether the return box is shown, and whether the outbound box also sets the
     * return bike.
     */
    private boolean isVuelta = false;
    private boolean isVueltaAbierta = false;

	public static class NumberPickerFragment extends DialogFragment
	{
		Context context;
		InfoTarifas infoTarifas;
		AdaptadorListaTarifas parent;
		public NumberPickerFragment(Context context, InfoTarifas infoTarifas, AdaptadorListaTarifas parent)
		{
			this.context = context;
			this.infoTarifas = infoTarifas;
			this.parent = parent;
		}
		public NumberPickerFragment() { }
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// Recreated by the system (e.g. on rotation) through the empty constructor, it has no
			// row or list to edit, so it closes instead of building the dialog.
			if (infoTarifas == null)
			{
				setShowsDialog(false);
				dismiss();
			}
		}
		@Override
		public AlertDialog onCreateDialog(Bundle savedInstanceState)
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.number_picker, null);
			final NumberPicker np = (NumberPicker) v.findViewById(R.id.np);
			// The allowed range is 0 to 10 pieces.
			np.setMinValue(0);
			np.setMaxValue(10);
			// the range must be set first, otherwise the value is clamped to 0
			np.setValue(infoTarifas.getNBultos());
			return new AlertDialog.Builder(context).setTitle("Exceso equipaje").setView(v)
					.setPositiveButton("Aceptar", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface arg0, int arg1)
						{
							// The chosen value is written into the shared row object, and
							// notifyDataSetChanged rebuilds the rows so the getEquipaje text
							// updates.
							infoTarifas.setNBultos(np.getValue());
							Log.i("VentaMovil", "AdatadorTarifas$NumberPickerFragment.onCreateDialog() onClick -  NP: "+np.getValue());
							parent.notifyDataSetChanged();
						}
					}).setNegativeButton("Cancelar", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface arg0, int arg1)
						{
							// Cancelling clears excess luggage to 0 rather than keeping the
							// previous count.
							infoTarifas.setNBultos(0);
							parent.notifyDataSetChanged();
						}
					}).create();
		}
	}

	/**
	 * This affects only rows built after the call, because listeners are attached in getView.
	 */
	public void blockDiscounts()
	{
		discountListener = false;
	}

	/**
	 * Holds the booking data for one traveller; it is Serializable, so it can be written into a
	 * Bundle or Intent.
	 */
	public static class InfoTarifas implements Serializable
	{
		private static final long serialVersionUID = 1L;
		/**
		 * The value is stored and returned for callers; this class makes no other use of it.
		 */
		private int tarifaPosition;

		public String getEquipaje()
		{
			// Zero pieces gives "Exceso Equipaje: No", and two pieces give "Exceso Equipaje: 2".
			return (nbultos == 0 ? "Exceso Equipaje: No" : "Exceso Equipaje: "+nbultos);
		}
		private boolean bicicletaIda=false;
		private boolean bicicletaVuelta=false;
		/**
		 * "0" is the default, unselected fare, and rows with it never show the document and date
		 * fields.
		 */
		private String tarifaCode = "0";
		private String documento = "";
		private Date fecha;
		private int nbultos = 0;
		/**
		 * This field is public and can be written from outside the class; getView shows it as the
		 * fare label.
		 */
		public String tarifaTexto = "Seleccione tarifa";
		/**
		 * The document and date are required only while both hints are non-empty. A null or empty
		 * hint turns the requirement off in isOK and hides the fields in getView.
		 */
		private String documentoHint = "Documento";
		private String fechaHint = "Fecha";
		/**
		 * setTarifa sets this true, including when called from the four-argument constructor; the
		 * no-argument constructor leaves it false.
		 */
		private boolean seleccionado = false;
		
		@Override
		public String toString()
		{
            // Counts the two bike flags, giving 0, 1 or 2.
            int bicis = 0;
            if (bicicletaIda) bicis++;
            if (bicicletaVuelta) bicis++;

            String txt = "InfoTarifas: " + tarifaTexto +
                    "(" + tarifaCode + ") " +
                    "pos: " + tarifaPosition + ", " +
                    "Bicis: " + bicis;
            return txt;
		}
		public boolean isSeleccionado()
		{
			return seleccionado;
		}
		public void setTarifaPosition(int pos)
		{
			this.tarifaPosition = pos;
		}
		public int getTarifaPosition()
		{
			return tarifaPosition;
		}
		public InfoTarifas() {}
		public InfoTarifas(String tarifa, int nbultos, boolean biciIda, boolean biciVuelta)
		{
			Log.i("VentaMovil",
					"AdaptadorListaTarifas$InfoTarifas constructor - tarifa: " + tarifa);
			setTarifa(tarifa);
			setNBultos(nbultos);
			setBicicletaIda(biciIda);
			setBicicletaVuelta(biciVuelta);
		}

		/**
		 * A row is complete once a fare has been set and, when that fare needs a document and
		 * date, both are filled. For example, fare "0" passes whatever the document holds, while a
		 * non-default fare with both hints set and an empty document fails.
		 */
		public boolean isOK()
		{
			if (!seleccionado) return false;
			
			if (tarifaCode.equals("0") ||
				documentoHint == null || documentoHint.isEmpty() ||
				fechaHint == null || fechaHint.isEmpty())
				return true;
			
			if (documento.isEmpty() || fecha == null) return false;
			return true;
		}

		public boolean isBicicletaIda()
		{
			return bicicletaIda;
		}

		public boolean isBicicletaVuelta()
		{
			return bicicletaVuelta;
		}

		public void setBicicletaIda(boolean ida)
		{
			Log.i("AdaptadorListaTairfas", "setbicilcetaida "+ ida);
			bicicletaIda = ida;
		}
		
		public void setBicicletaVuelta(boolean vuelta)
		{
			Log.i("AdaptadorListaTairfas", "setbicilcetavuelta "+ vuelta);
			bicicletaVuelta = vuelta;
		}
		
		public void setNBultos(int n)
		{
			nbultos = n;
		}
		
		public int getNBultos()
		{
			return nbultos;
		}
		
		public String getTarifa()
		{
			return tarifaCode;
		}
		/**
		 * Setting any fare, even "0", marks the row as selected.
		 */
		public void setTarifa(String tarifa)
		{
			seleccionado = true;
			tarifaCode = tarifa;
		}
		
		public String getDocumento()
		{
			return documento;
		}
		
		public void setDocumentoHint(String s)
		{
			documentoHint = s;
		}
		public String getDocumentoHint()
		{
			return documentoHint;
		}
		public void setFechaHint(String s)
		{
			fechaHint = s;
		}
		public String getFechaHint()
		{
			return fechaHint;
		}

		public void setDocumento(String d)
		{
			documento = d;
		}
		
		/**
		 * Gives the full weekday name followed by the app's configured short date format, for
		 * display only; an unset date gives an empty string.
		 */
		public String getFechaForTarifas()
        {
			if (fecha == null) return "";
			return (String) DateFormat.format("EEEE, "+SplashActivity.getCONFIGURACION().formatoFechaCorta,fecha);
		}

		public void setFecha(Date fechatimestamp)
		{
			fecha = fechatimestamp;
		}
		
		/**
		 * Uses the eight-digit year-month-day form, which setFechaFromServer parses back.
		 */
		public String getFechaForServer()
		{
			if (fecha == null) return "";
			return (String) DateFormat.format("yyyyMMdd",fecha);
		}
		public void setFechaFromServer(String fechaString)
		{
			// Null or empty input keeps the current date, while text that does not parse clears
			// it.
			if (fechaString == null || fechaString.isEmpty()) return;
			try
			{
				fecha = new SimpleDateFormat("yyyyMMdd").parse(fechaString);
			}
			catch (ParseException e) // fecha vuelta a null
			{
				fecha = null;
		        Log.e("VentaMovil", "AdaptadorListaTarifas ParseException "+fechaString+": " + e.getMessage());
			}
		}

		/**
		 * Bike flags are sent to the server as "1" or "0".
		 */
		public String getBiciIdaForServer()
		{
			return isBicicletaIda() ? "1" : "0" ;
		}
		public String getBiciVueltaForServer()
		{
			return isBicicletaVuelta() ? "1" : "0" ;
		}
	}

	/**
	 * Counts rows whose outbound bike flag is set (when ida is true) or whose return bike flag is
	 * set. Each pass calls next() exactly once in either branch, so every row is read once.
	 */
	private int countBicisSelected(boolean ida) {
        int count = 0;
	    if (datos != null) {
            ListIterator<InfoTarifas> it = datos.listIterator();
            while (it.hasNext()) {
                if (ida) {
                    if (it.next().bicicletaIda) count++;
                }
                else
                    if (it.next().bicicletaVuelta) count++;
            }
        }
        return count;
    }

	public AdaptadorListaTarifas(Activity context, ArrayList<InfoTarifas> datos, InsideParentFragment parent)
	{
		super(context, R.layout.listitem_tarifas_equipaje, datos);

		// se inicializan las variables de esta clase
		this.datos = datos;
		this.context = context;
		this.parentContainer = parent;
		// Any other parent gives a read-only list, in which all controls are disabled and the
		// document and date are hidden.
		isTarifas = (parent instanceof TarifasEquipaje);
		Log.i("VentaMovil", "AdaptadorListaTarifas constructor() - ArrayList<InfoTarifas> length: "+datos.size());
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// cada vez que necesita crear un ítem se ejecuta el método getView y
		// se pasa como parámetro la vista anterior en convertView
		Log.i("VentaMovil","AdaptadorListaTarifas getView " + position);

		// se obtiene un LayoutInflater
		LayoutInflater inflater = context.getLayoutInflater();

		// se obtiene la vista general para los ítems
		View item = inflater.inflate(R.layout.listitem_tarifas_equipaje, null);

		// The holder only groups this row's view lookups and is not kept as a tag.
		final ViewHolderTarifas holder = new ViewHolderTarifas();

		// el ítem es un ViewGroup, para poder acceder a los elementos de este
		// layout enla posición que necesitemos con el método findViewById

		holder.titulo = (TextView) item.findViewById(R.id.textViewTarifasViajero);
		holder.tarifa = (TextView) item.findViewById(R.id.textViewTarifasTarifa);
		holder.equipaje = (TextView) item.findViewById(R.id.textViewTarifasEquipaje);
		holder.bicicletaIda = (CheckBox) item.findViewById(R.id.checkBoxTarifasBicicletaIda);
        holder.bicicletaTextIda = (TextView) item.findViewById(R.id.textViewTarifaBicicletaIda);
        holder.bicicletaVuelta = (CheckBox) item.findViewById(R.id.checkBoxTarifasBicicletaVuelta);
        holder.bicicletaTextVuelta = (TextView) item.findViewById(R.id.textViewTarifaBicicletaVuelta);
        holder.bicicletaIdaLayout = (ViewGroup) item.findViewById(R.id.layoutTarifaBicicletaIda);
        holder.bicicletaIdaDivider = (TextView) item.findViewById(R.id.dividerTarifaBicicletaIda);
        holder.bicicletaVueltaLayout = (ViewGroup) item.findViewById(R.id.layoutTarifaBicicletaVuelta);
        holder.bicicletaVueltaDivider = (TextView) item.findViewById(R.id.dividerTarifaBicicletaVuelta);

		holder.documento = (MyThinEditText) item.findViewById(R.id.editTextTarifasDocumento);
		holder.fecha = (MyThinTextView) item.findViewById(R.id.textViewIdaFecha);
		holder.fechaLayout = (RelativeLayout) item.findViewById(R.id.layoutTarifasFecha);
		holder.buttonFecha = (ImageButton) item.findViewById(R.id.buttonIdaFecha);

        // The listeners stay cleared until the end of getView, so setting the checked state below
        // does not run the bike limit checks.
        holder.tarifa.setOnClickListener(null);
        holder.bicicletaIda.setOnCheckedChangeListener(null);
        holder.bicicletaVuelta.setOnCheckedChangeListener(null);

		// Rows are numbered from 1, so position 0 shows the traveller string followed by 1.
		holder.titulo.setText(ParentActivity.GlobalContext.getString(R.string.viajero) + " " + (position + 1));

		holder.tarifa.setText(datos.get(position).tarifaTexto);
		holder.equipaje.setText(datos.get(position).getEquipaje());

        // bicicletas
        if (TabsActivity.getCONFIGURACION().isBicicletaEnabled()) {

            holder.bicicletaIda.setChecked(datos.get(position).isBicicletaIda());
            holder.bicicletaVuelta.setChecked(datos.get(position).isBicicletaVuelta());
            Log.i("VentaMovil", "AdaptadorListaTarifas getView() " + position +
                    " - biciIda: " + datos.get(position).isBicicletaIda() +
                    " - biciVuelta: " + datos.get(position).isBicicletaVuelta());

            Log.i("VentaMovil", "AdaptadorListaTarifas getView() " + position +
                    " - checkBoxTarifasBicicletaIda: " + ((CheckBox) item.findViewById(R.id.checkBoxTarifasBicicletaIda)).isChecked() +
                    " - holder.bicicletaIda: " + holder.bicicletaIda.isChecked());

            String costeBiciIda = ((biciIda != null) ?
                    (" (" + biciIda.getPrecioBici() + SplashActivity.getCONFIGURACION().moneda + ")") : "");
            // On a round trip whose return is not open, the outbound box reads "Bici ida";
            // otherwise it uses the generic bike string. When the price is known, it is appended
            // in parentheses with the configured currency.
            holder.bicicletaTextIda.setText(((isVuelta && !isVueltaAbierta) ?
                    "Bici ida" : context.getResources().getString(R.string.bicicleta)) + costeBiciIda);
            String costeBiciVuelta = ((biciVuelta != null) ?
                    (" (" + biciVuelta.getPrecioBici() + SplashActivity.getCONFIGURACION().moneda + ")") : "");
            holder.bicicletaTextVuelta.setText("Bici vuelta" + costeBiciVuelta);
            holder.equipaje.setTypeface(MyThinTextView.getTheFont(getContext()));

            holder.bicicletaIda.setTypeface(MyThinTextView.getTheFont(getContext()));
            holder.bicicletaVuelta.setTypeface(MyThinTextView.getTheFont(getContext()));

            // The outbound bike row shows when bikes remain and the list is editable. In a
            // read-only list it shows only when this traveller already has a bike.
            if (biciIda != null)
                showBiciIdas(holder, (biciIda.getDisponibles() > 0) &&  // hay bicis libres
                        (isTarifas || (datos.get(position).isBicicletaIda())));

            // The return bike row appears only on a return trip that is not open, and, like the
            // outbound row, only with availability data. On an open return, the outbound box sets
            // both legs.
            showBiciVueltas(holder, (biciVuelta != null && ((biciVuelta.getDisponibles() > 0) &&  // hay bicis libres
                    (isTarifas || (datos.get(position).isBicicletaVuelta())))) &&
                    (isVuelta && !isVueltaAbierta));
        } else {
            // bicicletas deshabilitadas
            showBiciVueltas(holder, false);
            showBiciIdas(holder, false);

        }



		// Uses the same condition as isOK, so the document and date fields appear only for a
		// non-default fare with both hints set.
		if (!datos.get(position).tarifaCode.equals("0") && //no es la opción por defecto
				datos.get(position).getDocumentoHint() != null && !datos.get(position).getDocumentoHint().isEmpty() &&
				datos.get(position).getFechaHint() != null && !datos.get(position).getFechaHint().isEmpty())
		{
			holder.documento.setVisibility(View.VISIBLE);
			holder.fechaLayout.setVisibility(View.VISIBLE);
			holder.documento.setText(datos.get(position).getDocumento());
			
			holder.fecha.setText(datos.get(position).getFechaForTarifas());

			holder.documento.setHint(datos.get(position).getDocumentoHint());

			holder.fecha.setHint(datos.get(position).getFechaHint());
		}
		else
		{
			holder.documento.setVisibility(View.GONE);
			holder.fechaLayout.setVisibility(View.GONE);
		}

		if (isTarifas)
		{
			holder.documento.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
				{

				}
				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
				{

				}
				@Override
				public void afterTextChanged(Editable arg0)
				{
					// Every text change writes the full text back to the row, so the model always
					// matches the field.
					datos.get(position).setDocumento(arg0.toString());
				}
			});

			holder.buttonFecha.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Inside the isTarifas branch this holds, and the check keeps the cast to
					// TarifasEquipaje behind it.
					if (isTarifas)
						( (TarifasEquipaje) parentContainer).showCalendario(holder.fecha, position);
				}
			});

			if (discountListener)
				holder.tarifa.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (isTarifas)
							( (TarifasEquipaje) parentContainer).showTarifasList(position);
						// The date and document are cleared right after showTarifasList returns,
						// so a newly chosen fare starts without the old document data.
						datos.get(position).setFecha(null);

						datos.get(position).setDocumento("");
					}

				});

			holder.equipaje.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Log.i("VentaMovil", "AdatadorTarifas click equipaje");
					// The dialog receives the row object itself, so its buttons change this
					// traveller's luggage count.
					NumberPickerFragment newFragment = new NumberPickerFragment(context, datos.get(position), AdaptadorListaTarifas.this);
					newFragment.show(context.getFragmentManager(), "timePicker");
				}
			});
			
			if (discountListener)
				holder.bicicletaIda.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					final int pos = position;
					final CheckBox bici = holder.bicicletaIda;
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						if (isChecked)
						{
							// The count covers only rows already flagged, not this one, because
							// the flag is written only when the check passes. For example, with 3
							// bikes available and 3 rows flagged the check fails, while with 2
							// flagged it passes and this row becomes the third.
							if (countBicisSelected(true) >= biciIda.getDisponibles()){
								// superado limite bicicletas
								parentContainer.parentTab.showMessage(mensajeBicicletaErr);
								// Unchecking re-enters this listener with false, which clears the
								// outbound flag and, on an open return, the return flag as well.
								bici.setChecked(false);
                                if (isVueltaAbierta)
							    	holder.bicicletaVuelta.setChecked(false);
							}
							else
							{
								parentContainer.parentTab.showMessage(mensajeBicicletaOK);
								datos.get(pos).setBicicletaIda(isChecked);
                                // On an open return the return bike is booked together with the
                                // outbound one, with no separate return limit check.
                                if (isVueltaAbierta)
                                    datos.get(pos).setBicicletaVuelta(isChecked);
							}
						}
						else
						{
							datos.get(pos).setBicicletaIda(isChecked);
                            if (isVueltaAbierta)
                                datos.get(pos).setBicicletaVuelta(isChecked);
						}
					}
				});

			if (discountListener)
				holder.bicicletaVuelta.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					final int pos = position;
					final CheckBox bici = holder.bicicletaVuelta;
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
                        Log.i("VentaMovil", "AdaptadorListaTarifas - holder.bicicletaVuelta.onCheckedChanged() ");
						// On an open return the return flag is simply mirrored, with no
						// availability check.
						if (isVueltaAbierta)
							datos.get(pos).setBicicletaVuelta(isChecked);
						else if (isChecked) {
							// Applies the same limit rule as the outbound box, counted against
							// return availability.
							if (countBicisSelected(false) >= biciVuelta.getDisponibles()) {
								// superado limite bicicletas
								parentContainer.parentTab.showMessage(mensajeBicicletaErr);
								bici.setChecked(false);
							}
							else
							{
								parentContainer.parentTab.showMessage(mensajeBicicletaOK);
								datos.get(pos).setBicicletaVuelta(isChecked);
							}
						} else
                            datos.get(pos).setBicicletaVuelta(isChecked);
					}
				});


		} else
		{
			// In read-only mode the controls are disabled rather than hidden, except for the
			// document and date block.
			holder.tarifa.setEnabled(false);
			holder.documento.setEnabled(false);
			holder.buttonFecha.setEnabled(false);
			holder.equipaje.setEnabled(false);
			holder.bicicletaIda.setEnabled(false);
			holder.bicicletaVuelta.setEnabled(false);
			holder.documento.setVisibility(View.GONE);
			holder.fechaLayout.setVisibility(View.GONE);
		}

		return (item);
	}

	/**
	 * The divider and the bike row are always shown or hidden together.
	 */
	private void showBiciIdas(ViewHolderTarifas holder, boolean show) {
        holder.bicicletaIdaDivider.setVisibility(show ? View.VISIBLE : View.GONE);
        holder.bicicletaIdaLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showBiciVueltas(ViewHolderTarifas holder, boolean show) {
        holder.bicicletaVueltaDivider.setVisibility(show ? View.VISIBLE : View.GONE);
        holder.bicicletaVueltaLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The new value is read only when rows are next built; rows already built keep their labels
     * and listener behaviour.
     */
    public void setIsVueltaAbierta(boolean isVueltaAbierta) {
        this.isVueltaAbierta = isVueltaAbierta;
    }

    public void setIsVuelta(boolean isVuelta) {
        this.isVuelta = isVuelta;
    }

    /**
     * Either reply may be null, and getView then hides or leaves unchanged the bike row for that
     * leg.
     */
    public void setBicisInfo(BiciReply biciIda, BiciReply biciVuelta) {
        this.biciIda = biciIda;
        this.biciVuelta = biciVuelta;
    }

    /**
     * A plain field container that each getView call fills once.
     */
    public static class ViewHolderTarifas
	{
		TextView titulo;
		TextView tarifa;
		TextView equipaje;
		CheckBox bicicletaIda, bicicletaVuelta;
		MyThinEditText documento;
		MyThinTextView fecha;
		RelativeLayout fechaLayout;
		ImageButton buttonFecha;
        public TextView bicicletaTextIda, bicicletaTextVuelta;
        public TextView bicicletaIdaDivider, bicicletaVueltaDivider;
        public ViewGroup bicicletaIdaLayout, bicicletaVueltaLayout;
    }
}
