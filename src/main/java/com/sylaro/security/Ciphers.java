/*
 * Wraps AESCrypt in two static helpers that encrypt a string to Base64 text or decrypt Base64 text
 * back. Each call builds a fresh AESCrypt from the same class-level password and IV strings, and
 * any exception is printed and turned into an empty string.
 */
package com.sylaro.security;

import android.util.Log;

public class Ciphers {

    /**
     * Its UTF-8 bytes become the AES key directly, so its 16-character length sets a 16-byte key.
     */
    private static String password = "1234567890123456";
    private static String iv = "TVRJek5EVTJOemd4TWpNMA==";

     /**
      * With PKCS5 padding even empty input encrypts to a full block, so an empty result signals
      * failure.
      */
     public static String AES128_CBC_PKS5(String datoClaro){
        String datoCifrado="";
         try {
             AESCrypt aes = new AESCrypt(password, iv);
             datoCifrado = aes.encrypt(datoClaro);
         }
         catch(Exception ex){ ex.printStackTrace();}
         return datoCifrado; }

    /**
     * Returns an empty string when decoding, key setup or padding checks fail.
     */
    public static String FromAES128_CBC_PKS5(String datoCifrado){
        String datoClaro="";
        try {
            AESCrypt aes = new AESCrypt(password, iv);
            datoClaro = aes.decrypt(datoCifrado);
        }catch(Exception ex){ ex.printStackTrace();}
        return datoClaro; }

    /**
     * Logs a fixed command string, then decrypts a fixed sample and logs the result.
     */
    public static void test(){
        System.out.println("IDUSUARIO 0;LOADCONFIG ;GETDEFAULTS ;GETESTACIONES ;GETDESCUENTOS ;GETVUELTAS ;GETFLAG config;");
        Log.i("BuxConductor","IDUSUARIO 0;LOADCONFIG ;GETDEFAULTS ;GETESTACIONES ;GETDESCUENTOS ;GETVUELTAS ;GETFLAG config;");
        Log.i("BuxConductor","Descifrado: "+Ciphers.FromAES128_CBC_PKS5("UcS3BSqIbovfKuXEHE613xVkJLqfn0SDTn2IKNIs6KuOhZWecLO2sabQqiEnpl+7KkTQx4W15jd2SpPo17vgE8NiDr86J4NprwbrXzc+5eIzX6mJMxgv13yZHBn/T9vp"));
    }

}
