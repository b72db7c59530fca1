/*
 * Stand-in for DiceLock's jhashdigester CryptoRandomStream.DefaultCryptoRandomStream (not served
 * by any registry here): a byte stream with only the members security/Passwords.java calls. A
 * stream made by bit length is filled from java.security.SecureRandom.
 */
package com.dicelocksecurity.jhashdigester.CryptoRandomStream;

import java.security.SecureRandom;
import java.util.Arrays;

public class DefaultCryptoRandomStream {

    private byte[] stream = new byte[0];

    /** Takes the first length bytes of the array. */
    public void SetCryptoRandomStreamUC(byte[] bytes, int length) {
        stream = Arrays.copyOf(bytes, length);
    }

    /** Makes a random stream of the given length in bits. */
    public void SetCryptoRandomStreamBit(int bits) {
        stream = new byte[bits / 8];
        new SecureRandom().nextBytes(stream);
    }

    /** The byte at the position, as an unsigned value. */
    public int GetUCPosition(int position) {
        return stream[position] & 0xff;
    }

    /** The bytes themselves, for Hash.Ripemd160. */
    public byte[] GetUCStream() {
        return stream;
    }
}
