/*
 * Checks AESCrypt against the plain JCE: the Base64 text from encrypt must decode to exactly the
 * bytes AES/CBC/PKCS5Padding gives with the same UTF-8 key and IV, and both a new instance and
 * getAes must decrypt it back to the original text.
 */
package com.sylaro.security;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AESCryptTest {

    /** Test key and IV (16 bytes each, AES-128); not the app's. */
    private static final String CLAVE = "clave de prueba!";
    private static final String IV = "vector de inicio";

    @Test
    public void cifraYDescifra() throws Exception {
        // The euro sign is not ASCII, so the text checks that both sides encode it as UTF-8.
        String texto = "Billete 4711: Madrid - Toledo, 12,50 €";
        AESCrypt aes = new AESCrypt(CLAVE, IV);
        String cifrado = aes.encrypt(texto);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CLAVE.getBytes(UTF_8), "AES"), new IvParameterSpec(IV.getBytes(UTF_8)));
        // Bytes are compared after decoding, so line breaks that Base64.DEFAULT may add to the
        // encoded text do not matter.
        assertArrayEquals(cipher.doFinal(texto.getBytes(UTF_8)), Base64.decode(cifrado, Base64.DEFAULT));
        assertEquals(texto, aes.decrypt(cifrado));
        assertEquals(texto, AESCrypt.getAes(CLAVE, IV).decrypt(cifrado));
    }
}
