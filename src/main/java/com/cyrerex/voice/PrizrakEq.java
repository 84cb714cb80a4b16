package com.cyrerex.voice;

/** Player equaliser (Android 9+): 10-band pre-EQ with a preamp. */
final class PrizrakEq {

    PrizrakEq(int audioSessionId) {}

    void apply(boolean on, float preamp, float[] bands) {}

    void release() {}
}
