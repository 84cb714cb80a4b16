package com.cyrerex.video;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/** Call video engine: camera -> encoder -> sink, frames -> decoder -> remote view. */
public class PrizrakVideoModule extends ReactContextBaseJavaModule {

    public static PrizrakVideoModule instance;

    public interface FrameSink {
        void onVideo(boolean key, byte[] data, int off, int len);
        void onVideoConfig(int w, int h);
    }

    public PrizrakVideoModule(ReactApplicationContext ctx) {
        super(ctx);
        instance = this;
    }

    @Override public String getName() { return "PrizrakVideo"; }

    public void attachSink(FrameSink sink) {}

    public void startCaptureNative(String facing, String codec) {}

    public void stopCaptureNative() {}

    public void switchCameraNative() {}

    public void setBitrateNative(int bps) {}

    public void requestKeyframeNative() {}

    public void decodeFrameBytes(byte[] data, boolean key, int w, int h, String codec) {}

    public boolean consumeDecodeDropped() { return false; }
}
