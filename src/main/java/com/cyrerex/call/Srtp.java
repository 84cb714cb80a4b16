package com.cyrerex.call;

import java.util.Map;
import java.util.TreeMap;

/**
 * AEAD-защита медиапакетов (заголовок 12 байт идёт как AAD) и джиттер-буфер
 * с выдачей пакетов по возрастанию idx.
 */
public final class Srtp {

    static final int HEADER = 12;   // заголовок: u32(idx) || u32(timestamp) || u32(ssrc)

    Srtp() {}

    // ── u32 big-endian для заголовка и nonce ──────────────────────────────
    // The int is taken unsigned, so a value with the top bit set stays positive.
    private static long getU32(byte[] b, int o) {
        return (((b[o] & 0xFF) << 24) | ((b[o + 1] & 0xFF) << 16)
             | ((b[o + 2] & 0xFF) << 8) | (b[o + 3] & 0xFF)) & 0xFFFFFFFFL;
    }

    private static void putU32(byte[] b, int o, long v) {
        b[o] = (byte) ((v >>> 24) & 0xFF);
        b[o + 1] = (byte) ((v >>> 16) & 0xFF);
        b[o + 2] = (byte) ((v >>> 8) & 0xFF);
        b[o + 3] = (byte) (v & 0xFF);
    }

    /** nonce (12 байт): u32(ssrc) || u32(seq) || 0. */
    private static byte[] nonceFor(long ssrc, long seq) {
        byte[] n = new byte[12];
        putU32(n, 0, ssrc & 0xFFFFFFFFL);
        putU32(n, 4, seq & 0xFFFFFFFFL);
        return n;
    }

    /** Пакет для отправки: header(12)||AEAD(payload, AAD=header). Возвращает сырой пакет. */
    public static byte[] protect(byte[] key, long seq, long ts, long ssrc, byte[] payload) {
        byte[] header = new byte[HEADER];
        putU32(header, 0, seq & 0xFFFFFFFFL);
        putU32(header, 4, ts & 0xFFFFFFFFL);
        putU32(header, 8, ssrc & 0xFFFFFFFFL);
        byte[] ct = Crypto.aeadEncrypt(key, nonceFor(ssrc, seq), header, payload);
        byte[] pkt = new byte[header.length + ct.length];
        System.arraycopy(header, 0, pkt, 0, header.length);
        System.arraycopy(ct, 0, pkt, header.length, ct.length);
        return pkt;
    }

    /** Снять защиту → {idx, timestamp, ssrc, payload}. Бросает при подделке. */
    public static Pkt unprotect(byte[] key, byte[] pkt) {
        if (pkt.length < HEADER) throw new RuntimeException("короткий пакет");
        long seq = getU32(pkt, 0), ts = getU32(pkt, 4), ssrc = getU32(pkt, 8);
        byte[] header = new byte[HEADER];
        System.arraycopy(pkt, 0, header, 0, HEADER);
        byte[] pl = Crypto.aeadDecrypt(key, nonceFor(ssrc, seq), header, pkt, HEADER, pkt.length - HEADER);
        return new Pkt(seq, ts, ssrc, pl);
    }

    public static final class Pkt {
        long idx, timestamp, ssrc;
        byte[] payload;

        Pkt(long s, long t, long ssrc, byte[] p) {
            idx = s;
            timestamp = t;
            this.ssrc = ssrc;
            payload = p;
        }
    }

    // ── JitterBuffer: упорядоченная выдача по idx ─────────────────────────
    public interface OnOrdered {
        void onOrdered(Pkt pkt);
    }

    /** Jitter-буфер: складывает пакеты (возможно не по порядку), выдаёт по возрастанию idx. */
    public static final class Jitter {
        private final TreeMap<Long, Pkt> buf = new TreeMap<>();
        private long lastEmitted = -1;
        private final OnOrdered cb;
        private final int depth;

        public Jitter(OnOrdered cb, int depth) {
            this.cb = cb;
            this.depth = depth;
        }

        public synchronized void push(Pkt p) {
            if (p.idx <= lastEmitted) return;          // дубль/старый — дроп
            buf.put(p.idx, p);
            if (buf.size() > depth) lastEmitted = buf.firstKey() - 1;  // слишком отстали — перепрыгнуть
            drain();
        }

        private void drain() {
            long next = lastEmitted + 1;
            while (buf.containsKey(next)) {
                Pkt pk = buf.remove(next);
                lastEmitted = next;
                next++;
                try { cb.onOrdered(pk); } catch (Throwable ignored) { }
            }
        }

        public synchronized void flush() {
            for (Map.Entry<Long, Pkt> en : buf.entrySet()) {
                lastEmitted = en.getKey();
                try { cb.onOrdered(en.getValue()); } catch (Throwable ignored) { }
            }
            buf.clear();
        }
    }
}
