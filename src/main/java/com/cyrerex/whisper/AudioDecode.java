package com.cyrerex.whisper;

/** Any audio file -> 16 kHz mono float PCM in [-1, 1]. */
final class AudioDecode {
    private AudioDecode() {}

    static float[] toMono16k(String path) throws Exception {
        throw new UnsupportedOperationException("AudioDecode");
    }
}
