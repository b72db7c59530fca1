/*
 * Shows a date picker inside an alert dialog and reports the chosen year, month (0-11) and day to
 * a single OnDateSetListener. It builds the picker from the platform's own date-picker dialog
 * layout, looked up by name at runtime. The positive button and the optional neutral button both
 * go through onClick to tryNotifyDateSet. The neutral path first raises the open-return flag, so a
 * listener can read isVueltaAbierta() during onDateSet. Each date change from the picker goes
 * through onDateChanged to updateTitle, and the picked date survives recreation through the
 * saved-instance Bundle.
 */
package com.sylaro.ventamovil.view.elements;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import com.sylaro.ventamovil.R;

import java.util.Calendar;

/**
 * Diálogo de selección de fecha basado en el layout del sistema, con un botón neutral opcional
 * para marcar la vuelta como abierta.
 */
public class MyDatePickerDialog extends AlertDialog implements DialogInterface.OnClickListener,
    DatePicker.OnDateChangedListener {
    
    /**
     * Bundle keys under which onSaveInstanceState stores the picked date and
     * onRestoreInstanceState reads it back.
     */
    private static final String MONTH = "month";
    private static final String DAY = "day";
    private static final String YEAR = "year";

    private final DatePicker mDatePicker;
    private final OnDateSetListener mCallBack;
    private final Calendar mCalendar;
    /**
     * Tracks whether the fixed title still has to be set when the calendar view is shown; it
     * starts true so the first such call sets it.
     */
    private boolean mTitleNeedsUpdate = true;
    /**
     * Set to true only by the neutral button and never reset in this class, so once pressed it
     * stays true for the dialog's lifetime.
     */
    private boolean vueltaAbierta = false;

    /**
     * The callback used to indicate the user is done filling in the date.
     */
    public interface OnDateSetListener {

        /**
         * @param view The view associated with this listener.
         * @param year The year that was set.
         * @param monthOfYear The month that was set (0-11) for compatibility
         *            with {@link Calendar}.
         * @param dayOfMonth The day of the month that was set.
         */
        void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    /**
     * @param context The context the dialog is to run in.
     * @param callBack How the parent is notified that the date is set.
     * @param year The initial year of the dialog.
     * @param monthOfYear The initial month of the dialog.
     * @param dayOfMonth The initial day of the dialog.
     */
    public MyDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear,
        int dayOfMonth) {
        // Theme 0 lets AlertDialog fall back to its default dialog theme.
        this(context, 0, callBack, year, monthOfYear, dayOfMonth);
    }

    public MyDatePickerDialog(Context context, int theme, OnDateSetListener callBack, int year,
        int monthOfYear, int dayOfMonth) {
        super(context, theme);

        mCallBack = callBack;
        mCalendar = Calendar.getInstance();

        Context ctx = getContext();
        setButton(AlertDialog.BUTTON_POSITIVE, ctx.getText(R.string.date_time_done), this);
        setIcon(0);

        LayoutInflater inflater =
            (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Resources sysRes = Resources.getSystem();
        // The layout and the picker id are resolved by name from the android package, so the
        // dialog relies on the platform providing a layout and id with these names.
        int datePickerLayoutId = sysRes.getIdentifier("date_picker_dialog", "layout", "android");
        View view = inflater.inflate(datePickerLayoutId, null);

        setView(view);

        int datePickerViewId = sysRes.getIdentifier("datePicker", "id", "android");
        mDatePicker = (DatePicker) view.findViewById(datePickerViewId);
        mDatePicker.init(year, monthOfYear, dayOfMonth, this);
        // The title is set here for the starting date; later changes reach updateTitle through
        // onDateChanged.
        updateTitle(year, monthOfYear, dayOfMonth);
    }

    public void setVueltaAbiertaEnabled(boolean enabled) {
        // Passing false adds nothing, and it does not remove a neutral button added by an earlier
        // call with true.
        if (enabled)
            setButton(AlertDialog.BUTTON_NEUTRAL, "Vuelta abierta", this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Log.i("VentaMovil", "MyDatePickerDialog.onClick() " + which +
            " - BUTTON_POSITIVE: " +
            AlertDialog.BUTTON_POSITIVE + " - BUTTON_NEUTRAL: " + AlertDialog.BUTTON_NEUTRAL +
            " - BUTTON_NEGATIVE: " + AlertDialog.BUTTON_NEGATIVE);
        // The flag is raised before notifying, so the callback already sees isVueltaAbierta() as
        // true.
        if (which == AlertDialog.BUTTON_NEUTRAL) {
            vueltaAbierta = true;
            tryNotifyDateSet();
            Log.i("VentaMovil", "MyDatePickerDialog.onClick()Botón neutral pulsado");
        }
        else if (which == AlertDialog.BUTTON_POSITIVE) {
            Log.i("VentaMovil", "MyDatePickerDialog.onClick() botón positivo pulsado");
            tryNotifyDateSet();
        }
        else
            Log.i("VentaMovil", "MyDatePickerDialog.onClick() otro botón pulsado");
    }

    public boolean isVueltaAbierta() {
        return vueltaAbierta;
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        // Re-initialises the picker with the date it just reported, keeping this dialog as
        // listener, before refreshing the title.
        mDatePicker.init(year, month, day, this);
        updateTitle(year, month, day);
    }

    public DatePicker getDatePicker() {
        return mDatePicker;
    }

    public void updateDate(int year, int monthOfYear, int dayOfMonth) {
        mDatePicker.updateDate(year, monthOfYear, dayOfMonth);
    }

    private void tryNotifyDateSet() {
        Log.i("VentaMovil", "MyDatePickerDialog.tryNotifyDateSet()");
        if (mCallBack != null) {
            // Focus is cleared before the year, month and day are read, so no picker field is
            // still focused when its value is taken; with no callback nothing is read or sent.
            mDatePicker.clearFocus();
            mCallBack.onDateSet(mDatePicker, mDatePicker.getYear(), mDatePicker.getMonth(),
                mDatePicker.getDayOfMonth());
        }
    }

    @Override
    protected void onStop() {
        Log.i("VentaMovil", "MyDatePickerDialog.onStop()");
        if (mCallBack != null) {
            mDatePicker.clearFocus();
        }
        super.onStop();
    }

    private void updateTitle(int year, int month, int day) {
        // With only the spinners shown, the title is the picked date with abbreviated weekday and
        // month plus the year. The flag is re-armed so a later switch to the calendar view sets
        // the fixed title again. With the calendar view shown, the fixed title is set only on the
        // first call after such a switch.
        if (!mDatePicker.getCalendarViewShown()) {
            // Only year, month and day are set on the reused Calendar, so the time of day stays at
            // the moment of construction, which the date-only format does not show.
            mCalendar.set(Calendar.YEAR, year);
            mCalendar.set(Calendar.MONTH, month);
            mCalendar.set(Calendar.DAY_OF_MONTH, day);
            String title =
                DateUtils.formatDateTime(getContext(), mCalendar.getTimeInMillis(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY |
                        DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH |
                        DateUtils.FORMAT_ABBREV_WEEKDAY);
            setTitle(title);
            mTitleNeedsUpdate = true;
        }
        else {
            if (mTitleNeedsUpdate) {
                mTitleNeedsUpdate = false;
                setTitle(R.string.date_picker_dialog_title);
            }
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        state.putInt(YEAR, mDatePicker.getYear());
        // The month is stored 0-based, as the picker returns it.
        state.putInt(MONTH, mDatePicker.getMonth());
        state.putInt(DAY, mDatePicker.getDayOfMonth());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt yields 0 for a key that is absent from the Bundle.
        int year = savedInstanceState.getInt(YEAR);
        int month = savedInstanceState.getInt(MONTH);
        int day = savedInstanceState.getInt(DAY);
        mDatePicker.init(year, month, day, this);
    }

}
