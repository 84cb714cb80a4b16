/*
 * Builds and parses call payloads: byte 0 is the type, followed by JSON config, a timestamped
 * media frame, or a control message whose byte 1 is a subtype. Builders and parsers come in
 * matching pairs (config, chunk with dataOffset and isKey, nack, report, cand), so a change to one
 * layout must be matched in its parser. Parsers return defaults such as "vp8", 0, "" or null, or
 * an empty array, for bad JSON or packets that are too short.
 */
package com.cyrerex.call;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;

/**
 * Пейлоад ДОЗВОНА.
 * Первый байт — тип, остальное — данные.
 */
public final class Packet {
    Packet() {}

    static final int A_CONFIG = 0x00, A_CHUNK = 0x01, V_CONFIG = 0x02, V_CHUNK = 0x03, CTRL = 0x07;
    static final int CTRL_PLI = 0x01, CTRL_NACK = 0x02, CTRL_REPORT = 0x03, CTRL_CAND = 0x04;
    /** смещение данных чанка */
    public static int dataOffset() { return 1 + 1 + 8; }

    /**
     * Puts the type byte in front of the UTF-8 JSON, so a 40-byte JSON gives a 41-byte packet.
     */
    private static byte[] configBytes(int type, String json) {
        byte[] json8 = Crypto.utf8(json);
        byte[] out = new byte[1 + json8.length];
        out[0] = (byte) type;
        System.arraycopy(json8, 0, out, 1, json8.length);
        return out;
    }

    public static byte[] audioConfig(int sampleRate, int channels) {
        return configBytes(A_CONFIG, "{\"codec\":\"opus\",\"sampleRate\":" + sampleRate + ",\"numberOfChannels\":" + channels + "}");
    }

    public static byte[] videoConfig(String codec, int width, int height) {
        // Any codec other than exactly "h264", including null, is announced as "vp8".
        String c = "h264".equals(codec) ? "h264" : "vp8";
        return configBytes(V_CONFIG, "{\"codec\":\"" + c + "\",\"codedWidth\":" + width + ",\"codedHeight\":" + height + "}");
    }

    /** кадр (аудио/видео): [тип][key][ts LE 8 байт][данные] */
    public static byte[] chunk(boolean video, boolean key, double timestampUs, byte[] data, int off, int len) {
        byte[] out = new byte[2 + 8 + len];
        out[0] = (byte) (video ? V_CHUNK : A_CHUNK);
        out[1] = key ? (byte) 1 : 0;
        // The timestamp in microseconds is stored as a little-endian double in bytes 2 to 9.
        ByteBuffer.wrap(out, 2, 8).order(ByteOrder.LITTLE_ENDIAN).putDouble(timestampUs);
        // Only data[off..off+len) is copied, so a slice of a larger buffer can be passed.
        System.arraycopy(data, off, out, 10, len);
        return out;
    }

    public static byte[] pli() { return new byte[]{ CTRL, CTRL_PLI }; }

    /**
     * Each sequence number is written as its low 32 bits, big-endian, 4 bytes each after the
     * two-byte header. For example, 258 becomes 00 00 01 02.
     */
    public static byte[] nack(long[] seqs) {
        byte[] out = new byte[2 + 4 * seqs.length];
        out[0] = CTRL; out[1] = CTRL_NACK;
        for (int i = 0; i < seqs.length; i++) {
            long s = seqs[i];
            out[2 + i * 4]     = (byte) ((s >>> 24) & 0xff);
            out[2 + i * 4 + 1] = (byte) ((s >>> 16) & 0xff);
            out[2 + i * 4 + 2] = (byte) ((s >>> 8) & 0xff);
            out[2 + i * 4 + 3] = (byte) (s & 0xff);
        }
        return out;
    }

    public static byte[] cand(String text) {
        byte[] t8 = Crypto.utf8(text);
        byte[] out = new byte[2 + t8.length];
        out[0] = CTRL; out[1] = CTRL_CAND;
        System.arraycopy(t8, 0, out, 2, t8.length);
        return out;
    }

    public static byte[] report(int lossPercent) {
        // Loss is sent big-endian in 16 bits, so only 0 to 65535 round-trips. For example, 300
        // becomes 0x01 0x2C.
        return new byte[]{ CTRL, CTRL_REPORT, (byte) ((lossPercent >>> 8) & 0xff), (byte) (lossPercent & 0xff) };
    }

    /**
     * An empty packet gives -1, which matches no type constant.
     */
    public static int type(byte[] pkt) { return pkt.length == 0 ? -1 : (pkt[0] & 0xff); }
    public static int ctrlSubtype(byte[] pkt) { return pkt.length > 1 ? (pkt[1] & 0xff) : -1; }
    /**
     * Byte 0 is not checked, so a control packet with subtype 0x01 (PLI) also reads as key. Check
     * type first.
     */
    public static boolean isKey(byte[] pkt) { return pkt.length > 1 && pkt[1] == 1; }

    public static String parseVideoCodec(byte[] pkt) {
        // A missing "codec" field and JSON that fails to parse both give "vp8", the same fallback
        // videoConfig uses.
        try { return new JSONObject(new String(pkt, 1, pkt.length - 1, "UTF-8")).optString("codec", "vp8"); }
        catch (Exception e) { return "vp8"; }
    }

    public static String parseCand(byte[] pkt) {
        try { return new String(pkt, 2, pkt.length - 2, "UTF-8"); } catch (Exception e) { return ""; }
    }

    public static long[] parseNack(byte[] pkt) {
        // Integer division drops a trailing partial entry. A packet of 2 bytes or fewer gives an
        // empty array.
        long[] out = new long[(pkt.length - 2) / 4];
        for (int i = 0; i < out.length; i++) {
            // собирается как int и расширяется до long со знаком
            out[i] = ((pkt[2 + i * 4] & 0xff) << 24)
                   | ((pkt[2 + i * 4 + 1] & 0xff) << 16)
                   | ((pkt[2 + i * 4 + 2] & 0xff) << 8)
                   |  (pkt[2 + i * 4 + 3] & 0xff);
        }
        return out;
    }

    public static int parseReport(byte[] pkt) {
        // A packet shorter than 4 bytes reads as 0 loss.
        return pkt.length < 4 ? 0 : ((pkt[2] & 0xff) << 8) | (pkt[3] & 0xff);
    }

    public static int[] parseVideoConfig(byte[] pkt) {
        try {
            JSONObject o = new JSONObject(new String(pkt, 1, pkt.length - 1, "UTF-8"));
            int w = o.optInt("codedWidth", 0), h = o.optInt("codedHeight", 0);
            // Returns null unless both sizes are positive, including when the fields are missing.
            return (w > 0 && h > 0) ? new int[]{ w, h } : null;
        } catch (Exception e) { return null; }
    }
}
