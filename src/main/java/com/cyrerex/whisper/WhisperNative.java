/*
 * Loads the prizrakwhisper JNI library once, when the class initialises, and records whether that
 * worked and why not, so callers check available() before any native method. Native calls work on
 * a handle from nativeInit that nativeFree releases.
 */
package com.cyrerex.whisper;

/** JNI-обёртка whisper.cpp. Нативная либа опциональна: если не загрузилась — OK=false. */
public final class WhisperNative {
    private static final boolean OK;
    private static final String LOAD_ERROR;
    static {
        boolean ok; String err="";
        try { System.loadLibrary("prizrakwhisper"); ok = true; }
        catch (Throwable t) { ok = false; err = String.valueOf(t.getMessage()); }
        OK = ok; LOAD_ERROR = err;
    }
    private WhisperNative(){}
    public static boolean available(){ return OK; }
    public static String loadError(){ return LOAD_ERROR; }

    public static native long    nativeInit(String modelPath, boolean useGpu);
    public static native String  nativeTranscribe(long h, float[] pcm, String lang, int threads, boolean translate);
    public static native String  nativeLastLang(long h);
    public static native void    nativeCancel(long h);
    public static native void    nativeFree(long h);
    public static native String  nativeVersion();
}
