package com.sylaro.security;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>
 * Clase que permite el cifrado/descifrado a través del algoritmo simétrico AES.
 * </p>
 * El cifrado AES establece un algoritmo de cifrado simétrico con bloques de
 * cifrado de 128 bits. Por defecto, se utiliza las especificaciones “AES/CBC/PKCS5Padding”
 * <p>
 * La utilización de esta clase es muy sencilla, podemos partir de un String que
 * tenemos que cifrar previamente.
 * <p>
 * La clave (password) con la que se cifran los datos debe de manejarse con especial
 * cuidado.
 * <p>
 * En el caso del parámetro iv se recomienda que se pueda alojar junto con el dato
 * cifrado. A la hora de descifrar se propone obtenerlo de la cadena cifrada.
 *
 */

public class AESCrypt {
    private final SecretKeySpec key;
    private final Cipher cipher;
    private AlgorithmParameterSpec spec;
    private String ivString;

    /**
     * Constructor de la clase indicando la clave con la que se cifra y sobre la
     * que se descifran los datos, un vector de inicialización y las especificaciones
     * de cifrado AES que se utilizará en el caso de que sean diferentes a la
     * “AES/CBC/PKCS5Padding” por defecto.
     *
     * @param password Clave para el cifrado/descifrado
     * @param ivString vector de inicialización
     * @param cypher   String que define las especificaciones del tipo de cifrado
     * @throws UnsupportedEncodingException UnsupportedEncodingException
     * @throws NoSuchAlgorithmException     NoSuchAlgorithmException
     * @throws NoSuchPaddingException       NoSuchPaddingException
     */
    public AESCrypt(String password, String ivString, String cypher) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException {
        byte[] ka;
        ka = password.getBytes("UTF-8");
        Log.i("AndroidUtils", "Longitud KeyBytes: " + ka.length);
        cipher = Cipher.getInstance(cypher);
        key = new SecretKeySpec(ka, "AES");
        spec = getIV(ivString);
        this.ivString = ivString;
    }

    /**
     * Constructor de la clase sin especificar las especificaciones de cifrado AES. Por
     * defecto se utilizara el tipo de cifrado “AES/CBC/PKCS5Padding”.
     *
     * @param password Clave para el cifrado/descifrado
     * @param ivString vector de inicialización
     * @throws UnsupportedEncodingException UnsupportedEncodingException
     * @throws NoSuchAlgorithmException     NoSuchAlgorithmException
     * @throws NoSuchPaddingException       NoSuchPaddingException
     */
    public AESCrypt(String password, String ivString) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException {
        this(password, ivString, "AES/CBC/PKCS5Padding");
    }

    /**
     * Método estático de construcción de objeto AESCrypt. A diferencia del constructor
     * este método puede devolver Null. Si no se desea capturar ninguna excepción
     * puede ser más fácil comprobar si el método devuelve Null que manejo de la
     * excepción.
     *
     * @param password Clave para el cifrado/descifrado
     * @param ivString vector de inicialización
     * @return instancia de AESCrypt
     */
    public static AESCrypt getAes(String password, String ivString) {
        try {
            return new AESCrypt(password, ivString);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return String Base64 IvString
     */
    public String getIvString() {
        String restRet;
        try {
            byte[] encBase64 = Base64.encode(ivString.getBytes(), Base64.DEFAULT);
            restRet = new String(encBase64, "UTF-8");
        } catch (Exception e) {
            restRet = "";
            Log.i("AndroidUtils", "Error obteniendo IvString");
        }
        return restRet;
    }

    //Metodo para crear un objeto IvParameterSpec a partir de un String
    private AlgorithmParameterSpec getIV(String ivString) throws UnsupportedEncodingException {
        byte[] ba = ivString.getBytes("UTF-8");
        Log.i("AndroidUtils", "IV: " + Arrays.toString(ba));
        Log.i("AndroidUtils", "Longitud IV: " + ba.length);
        return new IvParameterSpec(ba);
    }

    /**
     * Método que cifra un String.
     *
     * @param text Texto a cifrar.
     * @return String cifrado en Base64.
     * @throws InvalidKeyException                InvalidKeyException
     * @throws InvalidAlgorithmParameterException InvalidAlgorithmParameterException
     * @throws IllegalBlockSizeException          IllegalBlockSizeException
     * @throws BadPaddingException                BadPaddingException
     * @throws UnsupportedEncodingException       UnsupportedEncodingException
     */
    public String encrypt(String text) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {

        cipher.init(Cipher.ENCRYPT_MODE, key, spec);
        byte[] enc = cipher.doFinal(text.getBytes("UTF-8"));
        byte[] encBase64 = Base64.encode(enc, Base64.DEFAULT);
        String data = new String(encBase64, "UTF-8");
        return data;
    }

    /**
     * Método que permite descifrar un texto
     *
     * @param text a descifrar
     * @return Texto en claro
     * @throws InvalidKeyException                InvalidKeyException
     * @throws InvalidAlgorithmParameterException InvalidAlgorithmParameterException
     * @throws IllegalBlockSizeException          IllegalBlockSizeException
     * @throws BadPaddingException                BadPaddingException
     * @throws UnsupportedEncodingException       UnsupportedEncodingException
     */
    public String decrypt(String text) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        cipher.init(Cipher.DECRYPT_MODE, key, spec);
        byte[] encData = Base64.decode(text, Base64.DEFAULT);
        byte[] plainText = cipher.doFinal(encData);
        String decrypted = new String(plainText, "UTF-8");
        return decrypted;
    }
}
