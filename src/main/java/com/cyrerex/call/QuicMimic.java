package com.cyrerex.call;

/**
 * QUIC-подобная инкапсуляция UDP-пакета: 12-байтный заголовок
 * (short header, 8 байт connId, 2 байта seq, внутренний type) и тело.
 */
final class QuicMimic {

  static final int HEADER = 12;

  /** внутренний type: медиакадр в теле */
  static final int INNER_MEDIA = 0x00;
  /** внутренний type: проба */
  static final int INNER_PROBE = 0x01;
  /** внутренний type: ответ на пробу */
  static final int INNER_PROBE_ACK = 0x02;

  private static final byte SHORT_HEADER = 0x40; // первый байт короткого заголовка

  public static byte[] wrap(byte[] connId, int seq, int innerType, byte[] payload) {
    return wrap(connId, seq, innerType, payload, 0, payload == null ? 0 : payload.length);
  }

  static byte[] wrap(byte[] connId, int seq, int innerType, byte[] payload, int payloadOff, int payloadLen) {
    // The header is 12 bytes: flag, 8-byte connId, 2-byte seq and inner type. For example, a
    // 100-byte payload gives 112 bytes.
    byte[] out = new byte[HEADER + payloadLen];
    out[0] = SHORT_HEADER;
    // connId must hold at least 8 bytes.
    System.arraycopy(connId, 0, out, 1, 8);
    // Only the low 16 bits of seq are written, big-endian. For example, 70000 is sent as 4464.
    out[9]  = (byte) ((seq >>> 8) & 0xff);
    out[10] = (byte) (seq & 0xff);
    out[11] = (byte) innerType;
    if (payloadLen > 0) System.arraycopy(payload, payloadOff, out, HEADER, payloadLen);
    return out;
  }

  /** быстрая фильтрация: UDP-пакет нашего соединения? */
  public static boolean matches(byte[] buf, int len, byte[] connId) {
    // Packets shorter than the header or without the flag byte are rejected before connId is
    // compared.
    if (len < HEADER || buf[0] != SHORT_HEADER) return false;
    for (int i = 0; i < 8; i++) if (buf[1 + i] != connId[i]) return false;
    return true;
  }

  /**
   * The caller must ensure at least 12 bytes, for example with matches.
   */
  public static int innerType(byte[] buf) { return buf[11] & 0xff; }

  /** тело после 12-байтного заголовка */
  public static byte[] body(byte[] buf, int len) {
    int n = len - HEADER;
    // A len below 12 yields an empty body rather than a negative array size.
    byte[] out = new byte[Math.max(0, n)];
    if (n > 0) System.arraycopy(buf, HEADER, out, 0, n);
    return out;
  }
}
