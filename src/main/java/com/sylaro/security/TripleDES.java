/*
 * Triple DES helpers run on the BC provider in CBC mode, with an 8-byte zero IV and no cipher
 * padding, so input must be a multiple of 8 bytes. pad8bytes can produce that length. Around the
 * cipher sit byte utilities: a chained block decryption, a two-byte CRC, hex formatting and
 * assembly of a 16-byte session key from two 8-byte random values. Cipher failures are printed and
 * return null.
 */
package com.sylaro.security;

import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cifrado y descifrado Triple DES (DESede) en modo CBC sin relleno.
 */
public class TripleDES {

    // Clave 3DES de 24 bytes
    private static final byte KEY[] = new byte[]{
            0x01, 0x02, 0x03, 0x04,
            0x05, 0x06, 0x07, 0x08,
            0x09, 0x0A, 0x0B, 0x0C,
            0x0D, 0x0E, 0x0F, 0x10,
            0x01, 0x02, 0x03, 0x04,
            0x05, 0x06, 0x07, 0x08};

    /**
     * Uppercase digits, indexed by a 4-bit value in bytesToHex.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Runs over iv's length, so T must be at least that long; in decryptSendMode both are 8 bytes.
     */
    private static byte[] xorBytes(byte[] T, byte[] iv) {
        byte[] nuevo = new byte[iv.length];
        for (int i = 0; i < iv.length; i++) {
            nuevo[i] = (byte) (T[i] ^ iv[i]);
        }
        return nuevo;
    }

    /**
     * Rotates left by one byte, so {1,2,3} becomes {2,3,1}. An empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static byte[] leftShift(byte[] arrayIn) {
        byte[] arrayOut = new byte[arrayIn.length];
        arrayOut[arrayIn.length - 1] = arrayIn[0];
        for (int i = 1; i < arrayIn.length; i++) {
            arrayOut[i - 1] = arrayIn[i];
        }
        return arrayOut;
    }

    /**
     * Builds a new cipher on every call. If the length is not a multiple of 8, doFinal throws
     * IllegalBlockSizeException, which is caught and gives null.
     */
    public static byte[] encrypt(byte[] claro) {
        try {
            byte[] iv = new byte[8];
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            SecretKeySpec skeySpec = new SecretKeySpec(KEY, "DESede");
            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding", "BC");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
            return cipher.doFinal(claro);
        } catch (NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException | InvalidKeyException |
                 InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] decrypt(byte[] cifrado) {
        return decrypt(cifrado, KEY);
    }

    /**
     * The explicit-key overload lets callers decrypt with a key other than KEY. A key size the
     * provider rejects raises InvalidKeyException, which is caught and gives null.
     */
    public static byte[] decrypt(byte[] cifrado, byte[] key) {
        try {
            byte[] iv = new byte[8];
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            SecretKeySpec keySpec = new SecretKeySpec(key, "DESede");
            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding", "BC");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            return cipher.doFinal(cifrado);
        } catch (NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException | InvalidKeyException |
                 InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] decryptSendMode(byte[] cifrado) {
        return decryptSendMode(cifrado, KEY);
    }

    /**
     * Each 8-byte ciphertext block is XORed with the previous decrypted block, using zeros for the
     * first, and then decrypted alone. The resulting plaintext fills the output and becomes the
     * next XOR input, so P1 = D(C1) and P2 = D(C2 ^ P1). A trailing partial block makes arraycopy
     * throw, and a null from decrypt fails at the next copy.
     */
    public static byte[] decryptSendMode(byte[] cifrado, byte[] key) {
        byte[] descifrado = new byte[cifrado.length];
        byte[] T = new byte[8];
        byte[] Cn = new byte[8];
        for (int i = 0; i < cifrado.length; i += 8) {
            System.arraycopy(cifrado, i, Cn, 0, 8);
            byte[] xord = xorBytes(T, Cn);
            Cn = decrypt(xord, key);
            System.arraycopy(Cn, 0, T, 0, 8);
            System.arraycopy(Cn, 0, descifrado, i, 8);
        }
        Log.i("TripleDES", "decryptSendMode result: " + TripleDES.bytesToHex(descifrado));
        return descifrado;
    }

    /**
     * Each byte becomes two uppercase digits and a space, giving 3n characters with a trailing
     * space. For example, {0x0A, 0xFF} gives "0A FF ".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 3];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            v = bytes[j] & 0xFF;
            hexChars[j * 3] = hexArray[v >>> 4];
            hexChars[j * 3 + 1] = hexArray[v & 0x0F];
            hexChars[j * 3 + 2] = ' ';
        }
        return new String(hexChars);
    }

    /**
     * Always adds at least one zero byte: length 5 becomes 8 and length 8 becomes 16, so input
     * that is already aligned grows by a full block.
     */
    public static byte[] pad8bytes(byte[] originalArray) {
        byte[] newArray = new byte[((originalArray.length / 8) + 1) * 8];
        System.arraycopy(originalArray, 0, newArray, 0, originalArray.length);
        Log.i("TripleDES", "padded array: " + TripleDES.bytesToHex(newArray));
        return newArray;
    }

    /**
     * Starts at 0x6363 and, for each byte, XORs it into crc's low byte and mixes that with its own
     * 4-bit shift. The shifted copies are then folded into crc's high byte, keeping 16 bits. The
     * result is returned low byte first, and empty input returns {0x63, 0x63}.
     */
    public static byte[] crc16(byte[] dataInput) {
        int crc = 0x6363;
        int msg;

        for (byte b : dataInput) {
            msg = (b & 0xff ^ crc & 0xff) & 0xff;
            msg = (msg ^ msg << 4) & 0xff;
            crc = (crc >> 8 & 0xFFFF ^ ((msg << 8) & 0xFFFF ^
                    (msg << 3) & 0xFFFF ^ (msg >> 4) & 0xFFFF)) & 0xFFFF;
        }

        byte crcByte0 = (byte) (crc & 0xff);
        byte crcByte1 = (byte) ((crc >> 8) & 0xff);
        byte[] crcBytes = new byte[]{crcByte0, crcByte1};
        return crcBytes;
    }

    /**
     * Interleaves 4-byte halves in the order card 0-3, terminal 0-3, card 4-7, terminal 4-7, so
     * each argument needs at least 8 bytes.
     */
    public static byte[] getSessionKey(byte[] RND_TERMINAL, byte[] RND_CARD) {
        byte[] sessionKey = new byte[16];
        System.arraycopy(RND_CARD, 0, sessionKey, 0, 4);
        System.arraycopy(RND_TERMINAL, 0, sessionKey, 4, 4);
        System.arraycopy(RND_CARD, 4, sessionKey, 8, 4);
        System.arraycopy(RND_TERMINAL, 4, sessionKey, 12, 4);
        return sessionKey;
    }

}
