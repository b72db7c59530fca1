/*
 * Produces hexadecimal digests of strings. digestSha256 hashes the UTF-8 bytes with the platform
 * SHA-256 implementation, and digestDefault forwards to it. A private helper computes RIPEMD-160
 * through the jhashdigester library instead. In the SHA-256 path, errors are printed and an empty
 * string is returned.
 */
package com.sylaro.security;

import com.dicelocksecurity.jhashdigester.CryptoRandomStream.DefaultCryptoRandomStream;
import com.dicelocksecurity.jhashdigester.Hash.Ripemd160;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Passwords {


    /**
     * Wraps the input bytes in one library stream and sizes a second stream to the hash's bit
     * length as the output. It then calls Initialize, Add and Finalize in that order before
     * reading the digest bytes back one position at a time.
     */
    private static String digestRipemd160(String original) {
        com.dicelocksecurity.jhashdigester.Hash.Ripemd160 cas = new Ripemd160();

        // Entrada
        com.dicelocksecurity.jhashdigester.CryptoRandomStream.DefaultCryptoRandomStream csInput = new DefaultCryptoRandomStream();
        csInput.SetCryptoRandomStreamUC(original.getBytes(), original.length());

        // Flujo de salida con la longitud en bits del hash
        com.dicelocksecurity.jhashdigester.CryptoRandomStream.DefaultCryptoRandomStream randomStream = new DefaultCryptoRandomStream();
        randomStream.SetCryptoRandomStreamBit(cas.GetBitHashLength());

        cas.SetMessageDigest(randomStream);
        cas.Initialize();
        cas.Add(csInput);
        cas.Finalize();

        String ripemd160Hash = "";
        for (int i = 0; i < cas.GetUCHashLength(); i++) {
            // Each digest byte is formatted as hex and appended in order.
            String hash = String.format("%x", cas.GetMessageDigest().GetUCPosition(i));
            ripemd160Hash = ripemd160Hash.concat(hash);
        }
        return ripemd160Hash;
    }

    public static String digestSha256(String original) {
        String hexString = "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(original.getBytes("UTF-8"));
            byte[] digest = md.digest();

            for (int i = 0; i < digest.length; i++) {
                // For a Byte, %x treats negatives as unsigned, and %2x left-pads with a space that
                // the next line turns into a zero. For example, 0x0a gives " a" and then "0a", and
                // -1 gives "ff", so the result is always 64 characters.
                String hex = String.format("%2x", digest[i]);
                hex = hex.replace(" ", "0");
                hexString = hexString.concat(hex);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return hexString;
    }

    /**
     * Returns exactly what digestSha256 returns, including the empty string on failure.
     */
    public static String digestDefault(String original){
        return digestSha256(original);
    }

}
