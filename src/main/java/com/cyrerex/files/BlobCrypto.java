/*
 * Static helpers for ChaCha20-Poly1305 file encryption: hex conversion, random bytes, segment
 * arithmetic, per-segment nonces, and whole-buffer or per-segment seal and open. The segment
 * helpers share one layout. Plaintext segment i starts at i*SEG and its ciphertext at i*(SEG+TAG).
 * range uses this to turn a plaintext interval into the ciphertext bytes to fetch.
 */
package com.cyrerex.files;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Крипто-примитивы файлов (ChaCha20-Poly1305). Для потокового чтения файл режется
 * на сегменты по SEG байт открытого текста; каждый сегмент шифруется отдельно и
 * получает TAG байт тега (последний сегмент короче).
 *
 * nonce сегмента: первые 7 байт префикса, индекс сегмента (uint32 BE) в байтах 7..10
 * и признак последнего сегмента в байте 11.
 */
public final class BlobCrypto {
    public static final int SEG = 131072;
    public static final int TAG = 16;

    private BlobCrypto() {}

    /**
     * Reads two hex digits per output byte; an odd trailing character is dropped, and a non-hex
     * pair throws NumberFormatException.
     */
    public static byte[] hex(String s) {
        byte[] o = new byte[s.length() / 2];
        for (int i = 0; i < o.length; i++)
            o[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        return o;
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) sb.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        return sb.toString();
    }

    public static byte[] random(int n) {
        byte[] b = new byte[n];
        new SecureRandom().nextBytes(b);
        return b;
    }

    /**
     * Rounds up and never returns less than 1, so an empty file still has one tag-only segment;
     * 131073 bytes give 2.
     */
    public static int segCount(long plain) {
        return (int) Math.max(1, (plain + SEG - 1) / SEG);
    }

    /** Полный размер шифртекста с тегами всех сегментов. */
    public static long cipherSize(long plain) {
        // Example: 131073 plain bytes are 2 segments, so the ciphertext is 131073 + 2*16 = 131105
        // bytes.
        return plain + segCount(plain) * (long) TAG;
    }

    public static byte[] segNonce(byte[] pref12, int i, boolean isFinal) {
        byte[] n = new byte[12];
        // pref12 must hold at least 12 bytes; bytes 7..11 copied here are overwritten just below.
        System.arraycopy(pref12, 0, n, 0, 12);
        n[7] = (byte) (i >>> 24);
        n[8] = (byte) (i >>> 16);
        n[9] = (byte) (i >>> 8);
        n[10] = (byte) i;
        n[11] = (byte) (isFinal ? 1 : 0);
        return n;
    }

    private static Cipher cipher(int mode, byte[] key, byte[] nonce) throws Exception {
        Cipher c = Cipher.getInstance("ChaCha20-Poly1305");
        c.init(mode, new SecretKeySpec(key, "ChaCha20"), new IvParameterSpec(nonce));
        return c;
    }

    public static byte[] open(byte[] key, byte[] nonce, byte[] ct) throws Exception {
        return cipher(Cipher.DECRYPT_MODE, key, nonce).doFinal(ct);
    }

    public static byte[] seal(byte[] key, byte[] nonce, byte[] pt) throws Exception {
        return cipher(Cipher.ENCRYPT_MODE, key, nonce).doFinal(pt);
    }

    /** Открыть сегмент i из @a seg по смещению @a base длиной @a n. */
    public static byte[] openSeg(byte[] key, byte[] pref12, int i, int nSeg, byte[] seg, int base, int n) throws Exception {
        // The final flag comes from comparing i with nSeg - 1, so a segment opened with the wrong
        // index or segment count fails the tag check.
        Cipher c = cipher(Cipher.DECRYPT_MODE, key, segNonce(pref12, i, i == nSeg - 1));
        return c.doFinal(seg, base, n);
    }

    public static byte[] sealSeg(byte[] key, byte[] pref12, int i, int nSeg, byte[] pt, int base, int n) throws Exception {
        Cipher c = cipher(Cipher.ENCRYPT_MODE, key, segNonce(pref12, i, i == nSeg - 1));
        return c.doFinal(pt, base, n);
    }

    /** Границы [s, e) в ОТКРЫТОМ тексте -> {firstSeg, lastSeg, cipherOff, cipherEnd, plainOff}. */
    public static long[] range(long plain, long a, long b) {
        // Clamps the half-open interval into [0, plain] with e >= s. Example: plain 300000, a
        // 140000, b 150000 give segments 1..1, ciphertext bytes [131088, 262176) and plain offset
        // 131072.
        long s = Math.max(0, Math.min(plain, a));
        long e = Math.max(s, Math.min(plain, b));
        int n = segCount(plain);
        int i0 = (int) (s / SEG);
        int i1 = (int) Math.max(i0, (e + SEG - 1) / SEG - 1);
        if (i1 > n - 1) i1 = n - 1;
        long off = i0 * (long) (SEG + TAG);
        long end = Math.min(cipherSize(plain), (i1 + 1) * (long) (SEG + TAG));
        return new long[]{i0, i1, off, end, i0 * (long) SEG};
    }
}
