/*
 * Builds a vertical list of ticket rows inside this LinearLayout from Listable items, inflating
 * one row layout per item, filling its text fields and tracking selection in either single or
 * multi mode. The setters only change flags that addDataList reads while it builds rows, so they
 * must be called before addDataList; enableMultiselection in particular decides whether
 * selectedMulti is allocated. Each row carries a ViewHolderBilletes tag and a click listener that
 * holds the row's child index, so selectedItem and selectedMulti are indexed both by position in
 * data and by child position. Selecting or unselecting a row recolours it through its holder and
 * swaps its ticket image through toggleImage.
 */
package com.sylaro.ventamovil.view.elements;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.model.Billete;
import com.sylaro.ventamovil.model.Servicio;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.ListIterator;

public class ListLinearLayoutBilletes extends LinearLayout{

    /**
     * A value of -1 means nothing is selected in single mode. addDataList resets it.
     */
    private int selectedItem = -1;
    /**
     * Per-row selection flags for multi mode, in the same order and of the same length as data;
     * only addDataList allocates it, and only when multiSelection is on at that call.
     */
    private boolean[] selectedMulti;
    /**
     * Holds the list passed to addDataList by reference; every selection index points into it.
     */
    private ArrayList<Listable> data;
    /**
     * External listener, run after the row's own selection handling and given the clicked row
     * view.
     */
    private OnClickListener listener = null;
    private boolean clickable = true;
    /**
     * When true and the list has exactly one row, addDataList clicks that row so it starts
     * selected.
     */
    private boolean preselectIfOne = true;
    /**
     * Read by addDataList to choose the listener type and allocate selectedMulti, and by
     * isAnySelected and setAllUnselected to choose which selection state to use.
     */
    private boolean multiSelection = false;
    /**
     * Copied into each holder, where it decides whether a seat icon is drawn next to subSubtituloA
     * or its text label is shown instead.
     */
    private boolean showIconAsiento = true;
    /**
     * Purchased-tickets mode: hides both title labels, widens both titles to the full width and
     * greys the secondary lines.
     */
    private boolean billetesComprados =  false;
    /**
     * Shows the outInfo line with the item's getOutOfTheBox text.
     */
    private boolean showOutInfo =  false;

    public ListLinearLayoutBilletes(Context context) {
        super(context);
    }

    public ListLinearLayoutBilletes(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListLinearLayoutBilletes(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ArrayList<Listable> getData(){
        return this.data;
    }

    public void setOnItemClickListener(OnClickListener listener){
        this.listener = listener;
    }

    public void setClickableItems(boolean clickable){
        this.clickable = clickable;
    }

    public void setPreselectIfOne(boolean preselectIfOne) {
        this.preselectIfOne = preselectIfOne;
    }

    public void enableMultiselection(boolean val){
        this.multiSelection = val;
    }

    public void setShowIconAsiento(boolean showIconAsiento) {
        Log.i("VentaMovil", "ListLinearLayout.setShowIconAsiento() "+showIconAsiento);
        this.showIconAsiento = showIconAsiento;
    }

    public void setBilletesComprados(boolean billetesComprados) {
        this.billetesComprados = billetesComprados;
    }

    public void setShowOutInfo(boolean showOutInfo){
        this.showOutInfo = showOutInfo;
    }

    /**
     * Rebuilds every row from data and clears the single selection. All old children are removed
     * first, so child indexes start again at 0 and match positions in data. A null list throws
     * when it is iterated.
     */
    public void addDataList(ArrayList<Listable> data) {
        // clear list first
        this.removeAllViews();

        this.data = data;
        selectedItem = -1;

        // Fresh array of false flags, one per item. In single mode the old array is left in place.
        if(multiSelection)
            selectedMulti = new boolean[data.size()];



        // Set only for Servicio items that report a link. It shows or hides the third-level and
        // extra lines and chooses the first ticket image.
        boolean hasEnlace = false;
        Iterator<Listable> it = data.iterator();
        while(it.hasNext()){
            Listable listable = it.next();

            // Inflated with no parent, so the row gets its layout params from addView. The context
            // must be an Activity, or the cast throws.
            View item = ((Activity)this.getContext()).getLayoutInflater().inflate(R.layout.listitem_horarios, null);

            // If these checks throw, the error is logged and the row is still built with hasEnlace
            // false.
            try {
                hasEnlace = false;
                if( listable instanceof Billete ){
                    ((Billete)listable).isBilleteAbierto();
                }
                if( listable instanceof Servicio){
                    hasEnlace = ((Servicio)listable).hasEnlace();
                }
            }catch (Exception e){
                Log.w("VentaMovil", "ListLinearLayoutBilletes - error en subtituloA: " + e.getMessage());
            }

            // The holder keeps the icon setting in force at this moment, so later calls to
            // setShowIconAsiento leave existing rows unchanged.
            ViewHolderBilletes holder = new ViewHolderBilletes(showIconAsiento);

            holder.tituloA = (TextView) item.findViewById(R.id.listTituloIzq);
            holder.tituloALabel = (TextView) item.findViewById(R.id.listTituloIzqLabel);
            holder.subtituloA = (TextView) item.findViewById(R.id.listSubTituloIzq);
            holder.subSubtituloA = (TextView) item.findViewById(R.id.listSubSubTituloIzq);
            holder.subSubtituloALabel = (TextView) item.findViewById(R.id.listSubSubTituloIzqLabel);
            holder.subSubSubtituloA = (TextView) item.findViewById(R.id.listSubSubSubTituloIzq);
            holder.tituloB = (TextView) item.findViewById(R.id.listTituloDch);
            holder.tituloBLabel = (TextView) item.findViewById(R.id.listTituloDchLabel);
            holder.subtituloB = (TextView) item.findViewById(R.id.listSubTituloDch);
            holder.subSubtituloB = (TextView) item.findViewById(R.id.listSubSubTituloDch);
            holder.subSubSubtituloB = (TextView) item.findViewById(R.id.listSubSubSubTituloDch);
            holder.outInfo = (TextView) item.findViewById(R.id.itemBillete_infoExterna);
            holder.extraLine1Label = (TextView) item.findViewById(R.id.itemBillete_extraLine1Label);
            holder.extraLine2Label = (TextView) item.findViewById(R.id.itemBillete_extraLine2Label);
            holder.extraLine1 = (TextView) item.findViewById(R.id.itemBillete_extraLine1);
            holder.extraLine2 = (TextView) item.findViewById(R.id.itemBillete_extraLine2);

            // Listeners and setUnselected get the holder back from the row view through this tag.
            item.setTag(holder);

            // set item values
            holder.tituloA.setText(listable.getTituloA());
            holder.subtituloA.setText(listable.getSubtituloA());
            // The label is hidden when the seat icon takes its place.
            holder.subSubtituloALabel.setVisibility(showIconAsiento?View.GONE:View.VISIBLE);
            holder.subSubtituloALabel.setText(listable.getSubSubtituloALabel());
            holder.subSubtituloA.setText(listable.getSubSubtituloA());
            // The click and unselect paths use this flag, not hasEnlace, to choose the ticket
            // image, so the two can produce different images for the same row.
            holder.isTransgordo = listable.hasTransgordo();
            holder.tituloB.setText(listable.getTituloB());
            holder.subtituloB.setText(listable.getSubtituloB());
            holder.subSubtituloB.setText(listable.getSubSubtituloB());
            // En caso de mostrar un listado de billetes ya comprados
            if(this.billetesComprados){
                holder.tituloALabel.setVisibility(View.GONE);
                holder.tituloBLabel.setVisibility(View.GONE);
                // The cast assumes both titles sit directly inside a LinearLayout in the row
                // layout.
                LayoutParams params = (LayoutParams) holder.tituloA.getLayoutParams();
                params.width = LayoutParams.MATCH_PARENT;
                holder.tituloA.setLayoutParams(params);
                params = (LayoutParams) holder.tituloB.getLayoutParams();
                params.width = LayoutParams.MATCH_PARENT;
                holder.tituloB.setLayoutParams(params);
                holder.subtituloB.setTextColor(this.getContext().getResources().getColor(R.color.dark_grey));
                holder.subSubtituloB.setTextColor(this.getContext().getResources().getColor(R.color.dark_grey));
                holder.subSubSubtituloA.setTextColor(this.getContext().getResources().getColor(R.color.dark_grey));
                holder.subSubtituloA.setTextColor(this.getContext().getResources().getColor(R.color.dark_grey));
                holder.subSubSubtituloB.setTextColor(this.getContext().getResources().getColor(R.color.dark_grey));

            }else{
                holder.tituloALabel.setVisibility(View.VISIBLE);
                holder.tituloBLabel.setVisibility(View.VISIBLE);
                holder.tituloALabel.setText(listable.getTituloALabel());
                holder.tituloBLabel.setText(listable.getTituloBLabel());
            }

            // Every row starts with the unselected image.
            toggleImage(item, false, hasEnlace);

            holder.subSubSubtituloA.setVisibility(hasEnlace?View.VISIBLE:View.GONE);
            holder.subSubSubtituloB.setVisibility(hasEnlace?View.VISIBLE:View.GONE);
            holder.subSubSubtituloA.setText(listable.getSubSubSubtituloA());
            holder.subSubSubtituloB.setText(listable.getSubSubSubtituloB());
            holder.extraLine1.setText(listable.getExtraLine1());
            holder.extraLine2.setText(listable.getExtraLine2());
            holder.extraLine1Label.setText(listable.getExtraLine1Label());
            holder.extraLine2Label.setText(listable.getExtraLine2Label());
            holder.extraLine1.setVisibility(hasEnlace?View.VISIBLE:View.GONE);
            holder.extraLine2.setVisibility(hasEnlace?View.VISIBLE:View.GONE);
            holder.extraLine1Label.setVisibility(hasEnlace?View.VISIBLE:View.GONE);
            holder.extraLine2Label.setVisibility(hasEnlace?View.VISIBLE:View.GONE);
            Log.i("VentaMovil", "ListLinearLayoutBilletes.addDataList() extraline1 : "+listable.getExtraLine1Label()+" - " + listable.getExtraLine1() + "]");
            Log.i("VentaMovil", "ListLinearLayoutBilletes.addDataList() llegada : "+listable.getTituloBLabel()+" - " + listable.getTituloB() + "]");

            // The outInfo text is filled only while the view is visible.
            holder.outInfo.setVisibility(this.showOutInfo?View.VISIBLE:View.GONE);
            if(this.showOutInfo)
                holder.outInfo.setText(listable.getOutOfTheBox());


            Log.i("VentaMovil", "ListLinearLayoutBilletes.addDataList() - getChildCount: "+this.getChildCount());
            // The child count before addView equals this item's index in data, because the list
            // was emptied first. For example, the third item gets position 2.
            if(clickable) item.setOnClickListener(multiSelection?new MyMultiClickListener(this.getChildCount())
                    : new MyClickListener(this.getChildCount()));
            this.addView(item);
            // Drawn after the view is added, using the dark seat icon of the unselected state. It
            // only has an effect when the holder's showIconAsiento is true.
            holder.drawIconAsiento(this.getContext(), R.drawable.asiento_gris_oscuro);

            // Rows start in the unselected style when the configuration recolours selected rows;
            // the only row of a one-item list is clicked instead when preselectIfOne is on.
            if(clickable){
                if(data.size() > 1 || !preselectIfOne){
                    if(TabsActivity.getCONFIGURACION().changeColorOnSelected())
                        holder.setUnSelectedStyle(this.getContext());
                }else{
                    Log.e("VentaMovil", "ListLinearLayoutBilletes.addDataList() - preselectIfOne: "+preselectIfOne);
                    // performClick runs the row's own listener, so the selection state changes and
                    // the external listener fires during addDataList. In single mode this leaves
                    // selectedItem at 0.
                    if(preselectIfOne) item.performClick();
                }
            }else{
                if(TabsActivity.getCONFIGURACION().changeColorOnSelected())
                    holder.setUnSelectedStyle(this.getContext());
            }
        }
    }

    /**
     * Collapses each run of whitespace into one space before setting the text.
     */
    private void splitAndResize(TextView view, String text){
        view.setText(text.replaceAll("[\\s\\n]+", " "));
    }

    /**
     * Wraps words greedily into lines of at most max characters, counting each word's trailing
     * space. Example with max 10: "Madrid - Barcelona Sants" splits into Madrid, Barcelona and
     * Sants and becomes "Madrid \nBarcelona \nSants ". A first word longer than max produces a
     * leading empty line. A null name throws.
     */
    protected String splitName(String name, int max){
        String result = "";
        String line = "";
        name = name.replaceAll("[\\s\\n]+", " ");
        if(name.length() > max){
            // The separator is whitespace, optionally followed by a hyphen and one more
            // whitespace, so " - " between words counts as a single break.
            ListIterator it = Arrays.asList(name.split("\\s-?\\s?")).listIterator();
            while(it.hasNext()){
                String part = (String)it.next();
                if(line.length()+part.length() <= max)
                    line += part+" ";
                else{
                    result += line+"\n";
                    line = part+" ";
                }
            }
            result += line;
        }else
            result = name;
        return result;
    }

    /** list interface for table data **/
    public interface Listable extends Serializable{
        String getTituloA();
        String getTituloALabel();
        String getSubtituloA();
        String getSubSubtituloA();
        String getSubSubSubtituloA();
        String getSubSubtituloALabel();
        /**
         * Becomes the holder's isTransgordo, which chooses the linked or plain ticket image on
         * click and on unselect. Every getter here fills one TextView in addDataList.
         */
        boolean hasTransgordo();
        String getTituloB();
        String getTituloBLabel();
        String getSubtituloB();
        String getSubSubtituloB();
        String getSubSubSubtituloB();
        String getExtraLine1();
        String getExtraLine1Label();
        String getExtraLine2();
        String getExtraLine2Label();
        String getOutOfTheBox();
    }

    /**
     * In multi mode this scans selectedMulti, so addDataList must already have run with
     * multi-selection on. In single mode any index of 0 or more counts as selected.
     */
    public boolean isAnySelected(){
        if(this.multiSelection){
            boolean result = false;
            for(boolean sel:this.selectedMulti){
                if(sel){
                    result = true;
                    break;
                }
            }
            return result;
        }else{
            return (selectedItem>-1);
        }
    }

    /**
     * Looks up the row by child index. An index out of range gives a null child, and the resulting
     * exception is caught and logged.
     */
    private void setUnselected(int selected) {
        try {
            ViewHolderBilletes holder = (ViewHolderBilletes) getChildAt(selected).getTag();
            setUnselected(holder, getChildAt(selected));
        } catch (Exception e) {
            Log.e("VentaMovil", "ListLinearLayoutBilletes.setUnselected("+selected+")  error "+e+": "+e.getMessage());
        }
    }

    /**
     * Restores the unselected colours when the configuration recolours selected rows, then the
     * unselected image chosen by isTransgordo.
     */
    private void setUnselected(ViewHolderBilletes holder, View item) {
        try {
            if(TabsActivity.getCONFIGURACION().changeColorOnSelected())
                holder.setUnSelectedStyle(this.getContext());
            toggleImage(item, false, holder.isTransgordo);
        } catch (Exception e) {
            Log.e("VentaMovil", "ListLinearLayoutBilletes.setUnselected(ViewHolder, View)  error "+e+": "+e.getMessage());
        }
    }

    /**
     * Does nothing when no row is selected. Multi mode unstyles every child, selected or not, and
     * clears its flag. Single mode unstyles only the selected row and resets the index to -1. The
     * external listener is not called.
     */
    public void setAllUnselected(){
        Log.i("VentaMovil", "ListLinearLayoutBilletes.setAllUnselected() ");
        if(isAnySelected()){
            try {
                if(multiSelection){
                    for(int i=0; i<getChildCount(); i++){
                        setUnselected(i);
                        selectedMulti[i] = false;
                    }
                }else{
                    setUnselected(selectedItem);
                    selectedItem = -1;
                }
            } catch (Exception e) {
                Log.e("VentaMovil", "ListLinearLayoutBilletes.setAllUnselected()  No hay viewholderrrr!!! "+e.getMessage());
            }
        }
    }

    /**
     * Returns -1 when nothing is selected.
     */
    public int getSelectedItemIndex(){
        return selectedItem;
    }

    /**
     * Only valid in single mode after a selection; with -1, ArrayList.get throws
     * IndexOutOfBoundsException.
     */
    public Listable getSelectedItem(){return data.get(selectedItem);}

    /**
     * Returns the field itself, so writes by the caller change the selection state.
     */
    public boolean[] getMultiSelectedItemIndex(){return selectedMulti;}

    /**
     * Walks the flags in step with data by index and casts each selected item to Billete. For
     * example, flags [true, false, true] return items 0 and 2. A selected item of another type
     * throws ClassCastException.
     */
    public Billete[] getMultiSelectedItem(){
        ArrayList<Billete> sel = new ArrayList<Billete>();
        int selCont = 0;
        Log.i("BilletesLayout", "Seleccionados: "+Arrays.toString(selectedMulti));
        for(boolean isSelected : selectedMulti){
            if(isSelected) sel.add((Billete)data.get(selCont));
            selCont++;
        }
        return sel.toArray(new Billete[0]);
    }

    /**
     * A simple ViewHolder to hold references to child views contained globally in this parent ListLinearLayout
     */
    public static class ViewHolderBilletes {
        /**
         * Fixed at construction; it decides which branch drawIconAsiento takes.
         */
        private boolean showIconAsiento;
        public ViewHolderBilletes(boolean showIconAsiento){
            this.showIconAsiento = showIconAsiento;
        }
        /**
         * Filled from Listable.hasTransgordo and passed as hasEnlace to toggleImage by the
         * listeners and setUnselected.
         */
        private boolean isTransgordo = false;
        TextView tituloA, tituloALabel;
        TextView subtituloA;
        TextView subSubtituloALabel;
        TextView subSubtituloA;
        TextView subSubSubtituloA;
        TextView tituloB, tituloBLabel;
        TextView subtituloB;
        TextView subSubtituloB;
        TextView subSubSubtituloB;
        TextView extraLine1Label;
        TextView extraLine1;
        TextView extraLine2Label;
        TextView extraLine2;
        TextView outInfo;

        /**
         * White text for the six main fields and the light seat icon.
         */
        public void setSelectedStyle(Context ctx){
            setStyle(ctx, R.color.white, R.color.white, R.color.white, R.color.white, R.color.white, R.color.white, R.drawable.asiento_gris_claro);
        }

        /**
         * Label colour for both titles and subSubtituloA, value colour for the other three fields,
         * and the dark seat icon. Labels and third-level lines are not touched.
         */
        public void setUnSelectedStyle(Context ctx){
            setStyle(ctx, R.color.billete_etiquetas, R.color.billete_valores, R.color.billete_valores, R.color.billete_etiquetas, R.color.billete_valores, R.color.billete_valores, R.drawable.asiento_gris_oscuro);
        }

        /**
         * Sets the icon, then halves its bounds and sets it again without intrinsic bounds, so it
         * draws at half size; a 48x48 icon draws at 24x24 by integer division. The other branch
         * removes any icon and shows the label instead.
         */
        public void drawIconAsiento(Context ctx, int drawable){
            if(this.showIconAsiento) {
                Drawable icon = ctx.getResources().getDrawable(drawable);
                subSubtituloA.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                icon.setBounds(0, 0, icon.getIntrinsicWidth() / 2, icon.getIntrinsicHeight() / 2);
                subSubtituloA.setCompoundDrawables(icon, null, null, null);
                subSubtituloALabel.setVisibility(View.GONE);
            }else{
                subSubtituloA.setCompoundDrawables(null, null, null, null);
                subSubtituloA.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                subSubtituloALabel.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Hands the six main fields and the icon to the seven-argument overload, then also colours
         * both title labels, the subSubtituloA label and both third-level lines.
         */
        public void setStyle(Context ctx,
                             int lineTitlePrimaryColor,
                             int lineTitlePrimaryLabelColor,
                             int lineSubTitlePrimaryColor,
                             int lineSubSubTitlePrimaryColor,
                             int lineSubSubtituloALabelColor,
                             int lineSubSubSubTitlePrimaryColor,
                             int lineTitleSecondaryColor,
                             int lineTitleSecondaryLabelColor,
                             int lineSubTitleSecondaryColor,
                             int lineSubSubTitleSecondaryColor,
                             int lineSubSubSubTitleSecondaryColor,
                             int drawableAsiento){
            setStyle(ctx,
                    lineTitlePrimaryColor,
                    lineSubTitlePrimaryColor,
                    lineSubSubTitlePrimaryColor,
                    lineTitleSecondaryColor,
                    lineSubTitleSecondaryColor,
                    lineSubSubTitleSecondaryColor,
                    drawableAsiento);
            tituloALabel.setTextColor(ctx.getResources().getColor(lineTitlePrimaryLabelColor));
            tituloBLabel.setTextColor(ctx.getResources().getColor(lineTitleSecondaryLabelColor));
            subSubtituloALabel.setTextColor(ctx.getResources().getColor(lineSubSubtituloALabelColor));
            subSubSubtituloA.setTextColor(ctx.getResources().getColor(lineSubSubSubTitlePrimaryColor));
            subSubSubtituloB.setTextColor(ctx.getResources().getColor(lineSubSubSubTitleSecondaryColor));
        }

        /**
         * Each argument is a colour resource id resolved through the context. The icon is redrawn
         * last, so the seat image follows the style.
         */
        public void setStyle(Context ctx,
                             int lineTitlePrimaryColor,
                             int lineSubTitlePrimaryColor,
                             int lineSubSubTitlePrimaryColor,
                             int lineTitleSecondaryColor,
                             int lineSubTitleSecondaryColor,
                             int lineSubSubTitleSecondaryColor,
                             int drawableAsiento){
            tituloA.setTextColor(ctx.getResources().getColor(lineTitlePrimaryColor));
            subtituloA.setTextColor(ctx.getResources().getColor(lineSubTitlePrimaryColor));
            subSubtituloA.setTextColor(ctx.getResources().getColor(lineSubSubTitlePrimaryColor));
            tituloB.setTextColor(ctx.getResources().getColor(lineTitleSecondaryColor));
            subtituloB.setTextColor(ctx.getResources().getColor(lineSubTitleSecondaryColor));
            subSubtituloB.setTextColor(ctx.getResources().getColor(lineSubSubTitleSecondaryColor));
            drawIconAsiento(ctx, drawableAsiento);
        }

        public TextView getTituloA(){
            return this.tituloA;
        }
    }

    /**
     * Toggles the selection of one row at a fixed child index without affecting the others.
     */
    class MyMultiClickListener implements OnClickListener {
        int pos;
        public MyMultiClickListener(int pos) {
            this.pos = pos;
        }

        @Override
        public void onClick(View v) {
            Log.i("VentaMovil", "Seleccionando item : "+this.pos);
            // This is the clicked row itself, since pos is the row's child index.
            View imageParent = getChildAt(pos);
            if(selectedMulti[pos]){
                // lo podemos deseleccionar
                try {
                    ViewHolderBilletes viewHolder = (ViewHolderBilletes) (getChildAt(pos)).getTag();
                    setUnselected(viewHolder, imageParent);
                } catch (Exception e) {
                    Log.e("VentaMovil", "Deseleccionando: No hay viewholderrrr!!! "+e.getMessage());
                }
                // The flag changes even when restyling fails, because that exception is caught.
                selectedMulti[pos] = false;
            }else {
                // lo podemos seleccionar
                boolean hasEnlace = false;
                try {
                    ViewHolderBilletes holder = (ViewHolderBilletes) v.getTag();
                    hasEnlace = holder.isTransgordo;
                    if(TabsActivity.getCONFIGURACION().changeColorOnSelected())
                        holder.setSelectedStyle(getContext());
                    toggleImage(imageParent, true, hasEnlace);
                } catch (Exception e) {
                    Log.e("VentaMovil", "Seleccionando: No hay viewholderrrr!! "+e.getMessage());
                }
                selectedMulti[pos] = true;
            }
            // Runs on both select and deselect, after the flag is updated.
            if(listener != null)
                listener.onClick(v);
        }
    }

    /**
     * Keeps at most one row selected by unstyling the previous row before styling this one.
     */
    class MyClickListener implements OnClickListener {
        int pos;
        public MyClickListener(int pos) {
            this.pos = pos;
        }

        @Override
        public void onClick(View v){
            Log.i("VentaMovil", "Seleccionando item : "+pos);
            // Clicking the row that is already selected does nothing, and the external listener is
            // not called.
            if(selectedItem == pos){
                return;
            }else if(selectedItem > -1){
                setUnselected(selectedItem);
            }
            boolean hasEnlace = false;
            try {
                ViewHolderBilletes holder = (ViewHolderBilletes) v.getTag();
                hasEnlace = holder.isTransgordo;
                if(TabsActivity.getCONFIGURACION().changeColorOnSelected())
                    holder.setSelectedStyle(getContext());
            } catch (Exception e) {
                Log.e("VentaMovil", "CLICADO: No hay viewholderrrr!! "+e.getMessage());
            }
            Log.i("VentaMovil", "ListLinearLayoutBilletes.$MyClickListener.onClick() new SelectedItem: "+pos+" hasEnlace: "+hasEnlace);
            // Called outside the try, so the image still changes when the holder is missing;
            // hasEnlace is then false.
            toggleImage(v, true, hasEnlace);
            selectedItem = pos;
            if(listener != null)
                listener.onClick(v);
        }
    }

    /**
     * The selected state and hasEnlace choose one of four images. The text block gets a 10-pixel
     * top padding and margin when there is no link, and 0 when there is. The text block must exist
     * whenever the image exists, and its parent must be a LinearLayout.
     */
    private void toggleImage(View parent, boolean selected, boolean hasEnlace){
        if(parent != null){
            View imageView = parent.findViewById(R.id.imageViewHorarioItem);
            if(imageView != null){
                if(selected) {
                    ((ImageView) imageView).setImageResource(hasEnlace ? R.drawable.billeteconenlace_seleccionado : R.drawable.billete_seleccionado);
                }else {
                    ((ImageView) imageView).setImageResource(hasEnlace?R.drawable.billeteconenlace:R.drawable.billete_deseleccionado);
                }
                LinearLayout layout = (LinearLayout) parent.findViewById(R.id.billeteTextoLayoutInnerText);
                layout.setPadding(0, hasEnlace?0:10, 0, 0);
                LayoutParams layoutParams = (LayoutParams) layout.getLayoutParams();
                layoutParams.setMargins(0, hasEnlace?0:10, 0, 0);
                layout.setLayoutParams(layoutParams);
            }else{
                Log.e("VentaMovil", "ListLinearLayoutBillete.toggleImage() IMAGE NULL");
            }
        }else{
            Log.e("VentaMovil", "ListLinearLayoutBillete.toggleImage() parent NULL");
        }

    }
}
