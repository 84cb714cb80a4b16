package com.cyrerex.voice;

import android.media.audiofx.DynamicsProcessing;

/** Player equaliser (Android 9+): 10-band pre-EQ with a preamp. */
final class PrizrakEq {

    // The caller names no frequencies: the standard 10-band (octave) centres 31 Hz..16 kHz.
    // A DynamicsProcessing band is given by its upper edge, so each cutoff is its centre x sqrt(2).
    private static final float[] CENTRES = {31.25f, 62.5f, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};

    private final DynamicsProcessing dp;

    PrizrakEq(int audioSessionId) {
        DynamicsProcessing.Config cfg = new DynamicsProcessing.Config.Builder(
                DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION, 2,
                true, CENTRES.length, false, 0, false, 0, false).build();
        dp = new DynamicsProcessing(0, audioSessionId, cfg);
    }

    /** Band gains and preamp (input gain) in dB; the effect runs only when on. */
    void apply(boolean on, float preamp, float[] bands) {
        for (int i = 0; i < CENTRES.length; i++)
            dp.setPreEqBandAllChannelsTo(i, new DynamicsProcessing.EqBand(true, CENTRES[i] * (float) Math.sqrt(2), bands[i]));
        dp.setInputGainAllChannelsTo(preamp);
        dp.setEnabled(on);
    }

    void release() { dp.release(); }
}
