/*
 * Stand-in for DiceLock's jhashdigester Hash.Ripemd160 (not served by any registry here): only the
 * members security/Passwords.java calls, handing on to Bouncy Castle's RIPEMD160Digest.
 */
package com.dicelocksecurity.jhashdigester.Hash;

import com.dicelocksecurity.jhashdigester.CryptoRandomStream.DefaultCryptoRandomStream;

import org.bouncycastle.crypto.digests.RIPEMD160Digest;

public class Ripemd160 {

    private final RIPEMD160Digest digest = new RIPEMD160Digest();
    private DefaultCryptoRandomStream messageDigest;

    public int GetBitHashLength() {
        return digest.getDigestSize() * 8;
    }

    public int GetUCHashLength() {
        return digest.getDigestSize();
    }

    /** The stream Finalize writes the hash into; it must hold GetUCHashLength bytes. */
    public void SetMessageDigest(DefaultCryptoRandomStream stream) {
        messageDigest = stream;
    }

    public DefaultCryptoRandomStream GetMessageDigest() {
        return messageDigest;
    }

    public void Initialize() {
        digest.reset();
    }

    public void Add(DefaultCryptoRandomStream stream) {
        byte[] bytes = stream.GetUCStream();
        digest.update(bytes, 0, bytes.length);
    }

    public void Finalize() {
        digest.doFinal(messageDigest.GetUCStream(), 0);
    }
}
