/*
 * Wraps media payloads into encrypted, padded frames for a byte stream and recovers them on the
 * other side. encodeFrame puts the true payload length in front of the payload and adds 1 to 64
 * random padding bytes. It encrypts that with AEAD under a fresh random 12-byte nonce and puts the
 * total wire length first. Decoder.feed buffers chunks of any size, cuts out each complete frame,
 * decrypts it, drops the padding and passes the payload to the callback. frameKey and authToken
 * turn strings into a fixed-size key and token by hashing.
 */
package com.cyrerex.call;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

/**
 * Стелс-кадры: u32(len) || nonce(12) || AEAD(u32(paylen) || payload || pad(1..64)).
 * Длины — big-endian, паддинг и nonce случайные.
 */
public final class Stealth {
    /**
     * One shared generator supplies both the padding lengths and bytes and every nonce.
     */
    private static final SecureRandom RND = new SecureRandom();
    /**
     * The Decoder checks a declared frame length against this before it allocates, so a bogus
     * prefix cannot force a huge buffer.
     */
    private static final int MAX_FRAME = 16 * 1024 * 1024;  // потолок длины кадра (16 МиБ)

    Stealth() {}

    // Сборка в int: при старшем бите = 1 значение получается отрицательным.
    public static long getU32(byte[] b, int o) {
        // Decoder.feed relies on the negative result here to reject any length prefix of 2^31 or
        // more.
        return ((b[o] & 0xFF) << 24) | ((b[o + 1] & 0xFF) << 16) | ((b[o + 2] & 0xFF) << 8) | (b[o + 3] & 0xFF);
    }

    private static void putU32(byte[] b, int o, long v) {
        b[o] = (byte) ((v >>> 24) & 0xFF);
        b[o + 1] = (byte) ((v >>> 16) & 0xFF);
        b[o + 2] = (byte) ((v >>> 8) & 0xFF);
        b[o + 3] = (byte) (v & 0xFF);
    }

    private static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        RND.nextBytes(b);
        return b;
    }

    /** Ключ AEAD кадров: HKDF-SHA256 от строки с нулевой солью (32 байта). */
    public static byte[] frameKey(String relay) {
        // The derivation is deterministic, so both ends that use the same string get the same
        // 32-byte key without sending it.
        return Crypto.hkdfSha256(Crypto.utf8(relay), new byte[32], Crypto.utf8("prizrak/stealth-frame"), 32);
    }

    /** Токен авторизации: первые 16 байт sha256("prizrak/auth/" + userId). */
    public static byte[] authToken(String userId) {
        byte[] full = Crypto.sha256(Crypto.utf8("prizrak/auth/" + userId));
        byte[] t = new byte[16];
        System.arraycopy(full, 0, t, 0, 16);
        return t;
    }

    /** Упаковать медиа-payload в кадр ключом key. */
    public static byte[] encodeFrame(byte[] key, byte[] payload) {
        // nextInt() & 63 gives 0..63, so padLen is 1..64; a 100-byte payload with padLen 10 makes
        // a 114-byte inner block.
        int padLen = 1 + (RND.nextInt() & 63);
        byte[] pad = randomBytes(padLen);
        byte[] inner = new byte[4 + payload.length + padLen];
        putU32(inner, 0, payload.length);
        System.arraycopy(payload, 0, inner, 4, payload.length);
        System.arraycopy(pad, 0, inner, 4 + payload.length, padLen);
        byte[] nonce = randomBytes(12);
        // No AAD is bound; the nonce travels in clear ahead of the ciphertext, and the receiver
        // reads it back from the first 12 bytes.
        byte[] ct = Crypto.aeadEncrypt(key, nonce, null, inner);
        byte[] wire = new byte[12 + ct.length];
        System.arraycopy(nonce, 0, wire, 0, 12);
        System.arraycopy(ct, 0, wire, 12, ct.length);
        byte[] out = new byte[4 + wire.length];
        // The outer prefix counts the nonce plus the ciphertext but not its own 4 bytes.
        putU32(out, 0, wire.length);
        System.arraycopy(wire, 0, out, 4, wire.length);
        return out;
    }

    public interface OnPayload {
        void onPayload(byte[] payload);
    }

    /** Потоковый декодер: накапливает байты и выдаёт payload каждого целого кадра. */
    public static final class Decoder {
        private final byte[] key;
        private final OnPayload cb;
        private final ByteArrayOutputStream acc = new ByteArrayOutputStream();

        public Decoder(byte[] key, OnPayload cb) {
            this.key = key;
            this.cb = cb;
        }

        public void feed(byte[] chunk, int len) {
            acc.write(chunk, 0, len);
            byte[] buf = acc.toByteArray();
            int off = 0;
            while (buf.length - off >= 4) {
                long wl = getU32(buf, off);
                // The range check comes before any copy, so an oversized or negative prefix fails
                // without allocating.
                if (wl < 0 || wl > MAX_FRAME) throw new RuntimeException("кадр слишком большой (" + wl + ")");
                if (wl < 12) throw new RuntimeException("короткий кадр (" + wl + ")");
                // If the frame is still incomplete, the loop stops and the bytes from off onward
                // are kept for the next feed.
                if (buf.length - off < 4 + wl) break;
                byte[] wire = new byte[(int) wl];
                System.arraycopy(buf, off + 4, wire, 0, (int) wl);
                off += 4 + (int) wl;
                byte[] nonce = new byte[12];
                System.arraycopy(wire, 0, nonce, 0, 12);
                byte[] inner = Crypto.aeadDecrypt(key, nonce, null, wire, 12, wire.length - 12);
                if (inner == null || inner.length < 4) throw new RuntimeException("короткий кадр");
                long pl = getU32(inner, 0);
                // Anything after pl bytes is padding and is discarded.
                if (pl < 0 || pl > inner.length - 4) throw new RuntimeException("неверная длина payload (" + pl + ")");
                byte[] payload = new byte[(int) pl];
                System.arraycopy(inner, 4, payload, 0, (int) pl);
                cb.onPayload(payload);
            }
            // Only the unconsumed tail is kept; for example, with a 4+50-byte frame followed by 3
            // more bytes, the 3 bytes wait for the next chunk.
            acc.reset();
            if (off < buf.length) acc.write(buf, off, buf.length - off);
        }
    }
}
