/*
 * Date subclass that formats itself for display and for server requests. Display patterns come
 * from the object returned by SplashActivity.getCONFIGURACION, so that object must be available
 * before any display method runs; stringThatServerUnderstands uses the fixed pattern yyyyMMdd
 * instead.
 */
package com.sylaro.ventamovil.model;

import com.sylaro.ventamovil.SplashActivity;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MyDate extends Date implements Serializable {
    private static final long serialVersionUID = 1L;

    public MyDate(Long time) {
        super(time);
    }

    public MyDate(final Date date) {
        setTime(date.getTime());
    }

    public String stringForDate() {

        // The EEEE prefix puts the full weekday name, in the default locale, before the configured
        // date pattern.
        SimpleDateFormat sdf = new SimpleDateFormat(
                "EEEE " + SplashActivity.getCONFIGURACION().formatoFecha);
        return sdf.format(this);
    }

    public String stringForDateShort() {

        SimpleDateFormat sdf = new SimpleDateFormat(
                "EEEE " + SplashActivity.getCONFIGURACION().formatoFechaCorta);
        return sdf.format(this);
    }

    public String stringForDateWithoutWeekday() {

        SimpleDateFormat sdf = new SimpleDateFormat(
                SplashActivity.getCONFIGURACION().formatoFecha);
        return sdf.format(this);
    }


    public String stringThatServerUnderstands() {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

        return sdf.format(this);
    }

    public String stringForHour() {
        SimpleDateFormat sdf = new SimpleDateFormat(SplashActivity
                .getCONFIGURACION().formatoHora);
        return sdf.format(this);
    }


    public Date dateWithNoHour() {
        // Uses the default time zone, so the result is local midnight of the same day.
        Calendar cal = Calendar.getInstance();
        cal.setTime(this);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

}
