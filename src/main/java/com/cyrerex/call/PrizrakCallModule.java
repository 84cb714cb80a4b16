/*
 * Exposes one call session to JavaScript and turns its callbacks into device events. connect stops
 * any existing session, creates a new one and runs its blocking start on a separate thread, then
 * resolves the promise once start returns. Session callbacks become PrizrakCallPath,
 * PrizrakCallState and PrizrakCallStats events. hangup and the mute, speaker and camera calls act
 * on whichever session the field holds at that moment, and do nothing when there is none.
 */
package com.cyrerex.call;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/** JS-мост звонка: connect/hangup/mute/speaker/camera + события состояния. */
public class PrizrakCallModule extends ReactContextBaseJavaModule {

    private final ReactApplicationContext ctx;
    /**
     * This is the single current session: connect replaces it and hangup clears it. Each method
     * copies it into a local first, so a concurrent clear cannot null it between the check and the
     * call.
     */
    private CallSession session;

    public PrizrakCallModule(ReactApplicationContext ctx) {
        super(ctx);
        this.ctx = ctx;
    }

    @Override public String getName() { return "PrizrakCall"; }

    /** обновление пути */
    public void emitPath(final String path) {
        try {
            WritableMap m = Arguments.createMap();
            m.putString("path", path);
            // Any failure while emitting is swallowed, so emitting never throws into the session
            // callback that triggered it.
            ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("PrizrakCallPath", m);
        } catch (Exception ignored) {}
    }

    /** events: closed, connected */
    public void emitState(final String state, final String reason) {
        try {
            WritableMap m = Arguments.createMap();
            m.putString("state", state);
            if (reason != null) m.putString("reason", reason);
            ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("PrizrakCallState", m);
        } catch (Exception ignored) {}
    }

    /** события потери пакетов/битрейта */
    public void emitStats(final int lossPer1000, final int audioKbps) {
        try {
            WritableMap m = Arguments.createMap();
            m.putInt("loss", lossPer1000);
            m.putInt("kbps", audioKbps);
            CallSession s = session;
            // rtt comes from whichever session is current when the event is emitted, or -1 if
            // there is none.
            m.putInt("rtt", s != null ? s.rttMs : -1);
            ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("PrizrakCallStats", m);
        } catch (Exception ignored) {}
    }

    /** эмиттер nativeEventEmitter требует парных add/removeListeners */
    @ReactMethod public void addListener(String eventName) {}
    @ReactMethod public void removeListeners(double count) {}

    /** трафик звонка { rx, tx } */
    @ReactMethod
    public void getTraffic(Promise p) {
        WritableMap m = Arguments.createMap();
        // The traffic counters are put as doubles because the bridge map offers no long type.
        m.putDouble("rx", CallSession.TRAFFIC_RX.get());
        m.putDouble("tx", CallSession.TRAFFIC_TX.get());
        p.resolve(m);
    }

    @ReactMethod
    public void connect(final String host, final double port, final String roomId, final String token,
                        final String extra, final String mediaKeyHex, final boolean video, final String videoCodec,
                        final Promise p) {
        // Any previous call is stopped first, so this module drives at most one session.
        hangupInternal();
        session = new CallSession();
        // Held in a final local so the worker thread keeps starting this session even if a later
        // connect or hangup replaces the field.
        final CallSession callSession = session;
        try {
            // The key is decoded on the calling thread. A bad hex string rejects with call_key
            // before any thread starts, but the unstarted session stays in the field.
            final byte[] mediaKey = Crypto.hexToBytes(mediaKeyHex);
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // JS numbers arrive as double, which is why the port is cast to int.
                        callSession.start(host, (int) port, roomId, token, extra, mediaKey, video, videoCodec, new CallSession.Listener() {
                            public void onPath(String path) { emitPath(path); }
                            public void onConnected() { emitState("connected", null); }
                            public void onClosed(String reason) { emitState("closed", reason); }
                            public void onStats(int loss1000, int kbps) { emitStats(loss1000, kbps); }
                        });
                        // The promise resolves only after start returns normally, not when the
                        // thread is launched.
                        p.resolve(true);
                    } catch (Throwable t) {
                        // A failed start both emits a closed state with the error message and
                        // rejects the promise, so event listeners and the awaiting caller each see
                        // it.
                        emitState("closed", t.getMessage());
                        p.reject("call_connect", t.getMessage(), t);
                    }
                }
            }, "prizrak-call-connect").start();
        } catch (Throwable t) {
            p.reject("call_key", "плохой mediaKey");
        }
    }

    @ReactMethod
    public void hangup(Promise p) {
        hangupInternal();
        // Resolves true even when no session was active.
        if (p != null) p.resolve(true);
    }

    private void hangupInternal() {
        CallSession s = session;
        // The field is cleared before stop so other calls stop seeing the old session at once.
        // Errors from stop are ignored, so hangup always goes through.
        session = null;
        if (s != null) { try { s.stop(); } catch (Throwable ignored) {} }
    }

    @ReactMethod public void setMuted(boolean muted) { CallSession s = session; if (s != null) s.setMuted(muted); }
    @ReactMethod public void setSpeaker(boolean on) { CallSession s = session; if (s != null) s.setSpeaker(on); }
    @ReactMethod public void switchCamera() { CallSession s = session; if (s != null) s.switchCamera(); }
}
