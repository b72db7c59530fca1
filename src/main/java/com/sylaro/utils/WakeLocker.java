/*
 * Keeps a single static wake lock for the process. acquire releases any lock already held and then
 * takes a new full wake lock. release frees the lock and clears the field, so a repeated release
 * does nothing.
 */
package com.sylaro.utils;

import android.content.Context;
import android.os.PowerManager;

abstract public class WakeLocker {
    private static PowerManager.WakeLock wakeLock;

    @SuppressWarnings("deprecation")
    public static void acquire(Context ctx) {
        // The old lock is released first so that it is not left held once the field is
        // overwritten.
        if (wakeLock != null) wakeLock.release();

        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // Enciende la pantalla al adquirirse y la mantiene encendida un momento tras liberarse.
        int level = PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;

        wakeLock = pm.newWakeLock(level, "WakeLock");
        wakeLock.acquire();
    }

    public static void release() {
        if (wakeLock != null) wakeLock.release();
        wakeLock = null;
    }
}
