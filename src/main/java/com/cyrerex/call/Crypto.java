/*
 * Static helpers for SHA-256, HKDF-SHA256 and ChaCha20-Poly1305 AEAD through Bouncy Castle, plus
 * UTF-8 and hex conversion.
 */
package com.cyrerex.call;

import java.security.MessageDigest;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.modes.ChaCha20Poly1305;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.crypto.params.KeyParameter;

public final class Crypto {

    private Crypto() {
    }

    /**
     * The checked exception from MessageDigest is rethrown unchecked.
     */
    public static byte[] sha256(byte[] a) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return md.digest(a);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * HKDF extract-and-expand over SHA-256 writes exactly len bytes.
     */
    public static byte[] hkdfSha256(byte[] ikm, byte[] salt, byte[] info, int len) {
        HKDFBytesGenerator g = new HKDFBytesGenerator(new SHA256Digest());
        g.init(new HKDFParameters(ikm, salt, info));
        byte[] out = new byte[len];
        g.generateBytes(out, 0, len);
        return out;
    }

    static byte[] aeadDecrypt(byte[] key, byte[] nonce, byte[] aad, byte[] in) {
        return aeadDecrypt(key, nonce, aad, in, 0, in.length);
    }

    /**
     * Uses a 128-bit tag. A failed tag check in doFinal surfaces as a RuntimeException. The
     * plaintext is copied into a shorter array only if fewer bytes were written than the buffer
     * holds.
     */
    public static byte[] aeadDecrypt(byte[] key, byte[] nonce, byte[] aad,
                                     byte[] in, int inOff, int inLen) {
        ChaCha20Poly1305 c = new ChaCha20Poly1305();
        c.init(false, new AEADParameters(new KeyParameter(key), 128, nonce, aad));
        byte[] tmp = new byte[c.getOutputSize(inLen)];
        int n = c.processBytes(in, inOff, inLen, tmp, 0);
        try {
            n += c.doFinal(tmp, n);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (n == tmp.length) {
            return tmp;
        }
        byte[] out = new byte[n];
        System.arraycopy(tmp, 0, out, 0, n);
        return out;
    }

    /**
     * The output is the ciphertext followed by the 16-byte tag, so its length is len + 16.
     */
    public static byte[] aeadEncrypt(byte[] key, byte[] nonce, byte[] aad, byte[] plain) {
        return aeadEncrypt(key, nonce, aad, plain, 0, plain.length);
    }

    static byte[] aeadEncrypt(byte[] key, byte[] nonce, byte[] aad,
                              byte[] plain, int off, int len) {
        ChaCha20Poly1305 c = new ChaCha20Poly1305();
        c.init(true, new AEADParameters(new KeyParameter(key), 128, nonce, aad));
        byte[] tmp = new byte[c.getOutputSize(len)];
        int n = c.processBytes(plain, off, len, tmp, 0);
        try {
            n += c.doFinal(tmp, n);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (n == tmp.length) {
            return tmp;
        }
        byte[] out = new byte[n];
        System.arraycopy(tmp, 0, out, 0, n);
        return out;
    }

    public static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * An odd trailing character is ignored ("ab1" gives one byte), and a non-hex pair throws
     * NumberFormatException. Each pair is cast to a byte, so "ff" gives -1.
     */
    public static byte[] hexToBytes(String hex) {
        int n = hex.length() / 2;
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
