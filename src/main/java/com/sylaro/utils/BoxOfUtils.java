package com.sylaro.utils;

import android.os.Build;

/**
 * Small helpers shared by the apps.
 */
public class BoxOfUtils {

    /**
     * An id for this device made from android.os.Build fields alone (no Context, no permission).
     * It holds only letters, digits and '-', so it can go inside a ';'-joined request.
     */
    public static String getUniquePsuedoID() {
        String devShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10)
                + (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10)
                + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);
        String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT;
        return new java.util.UUID(devShort.hashCode(), fingerprint.hashCode()).toString();
    }

    /**
     * The number only, with two decimals ("3.50"): callers add the currency.
     */
    public static String parseDoubleToString(double number) {
        return String.format("%.2f", number);
    }

    /**
     * Null for a null, empty or unknown text.
     */
    public static <T extends Enum<T>> T getEnumFromString(Class<T> enumClass, String text) {
        if (enumClass == null || text == null || text.trim().isEmpty())
            return null;
        try {
            return Enum.valueOf(enumClass, text.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
