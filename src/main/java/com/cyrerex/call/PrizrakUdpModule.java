/*
 * Bridges JavaScript to one UdpLink at a time. udpStart closes any existing link, builds a new one
 * from a base64 key and optional peer JSON, then begins it. Received plaintext frames go back to
 * JS as base64 PrizrakUdpFrame events, readiness as PrizrakUdpReady, and start failures as
 * PrizrakUdpError. Send, candidate and close calls do nothing while no link exists, and their
 * errors are swallowed.
 */
package com.cyrerex.call;

import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * JS-мост к UdpLink для UDP-режима A/V (Android).
 *
 * event PrizrakUdpFrame — принятый payload в base64.
 */
public class PrizrakUdpModule extends ReactContextBaseJavaModule {

    private final ReactApplicationContext ctx;
    // единственное активное UDP-подключение
    private UdpLink link;

    public PrizrakUdpModule(ReactApplicationContext ctx) {
        super(ctx);
        this.ctx = ctx;
    }

    @Override public String getName() { return "PrizrakUdp"; }

    // RN-мост требует парных addListener/removeListeners на NativeEventEmitter
    @ReactMethod public void addListener(String eventName) {}
    @ReactMethod public void removeListeners(double count) {}

    private void emit(final String name, final Object data) {
        try {
            ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(name, data);
        } catch (Throwable ignored) {}
    }

    /** создать/пересоздать UDP-подключение */
    @ReactMethod
    public void udpStart(final String host, final double port, final String uk,
                         final String peerJson, final double mediaPortMin, final double mediaPortMax) {
        // The previous link is closed before a new one is built, and a failing close is ignored.
        try { if (link != null) { link.close(); link = null; } } catch (Throwable ignored) {}
        try {
            byte[] key = Base64.decode(uk, Base64.DEFAULT);
            // An empty peer JSON string is treated the same as null.
            link = new UdpLink(host, (int) port, key, (peerJson == null || peerJson.isEmpty()) ? null : peerJson,
                (int) mediaPortMin, (int) mediaPortMax,
                new UdpLink.OnFrame() {
                    public void onFrame(byte[] plaintext) {
                        // NO_WRAP keeps the base64 on one line with no newline characters.
                        emit("PrizrakUdpFrame", Base64.encodeToString(plaintext, Base64.NO_WRAP));
                    }
                },
                new UdpLink.OnReady() {
                    public void onReady(String mode) { emit("PrizrakUdpReady", mode); }
                });
            link.begin();
        } catch (Throwable e) {
            // On failure the field is reset to null, so later calls treat the link as absent.
            // String.valueOf turns a missing message into "null".
            link = null;
            emit("PrizrakUdpError", String.valueOf(e.getMessage()));
        }
    }

    /** дослать candidates пира */
    @ReactMethod
    public void udpAddPeerCandidates(String addrs) {
        try { if (link != null) link.addPeerCandidates(addrs); } catch (Throwable ignored) {}
    }

    /** отправить кадр, переданный из JS в base64 */
    @ReactMethod
    public void udpSend(String base64) {
        try { if (link != null) link.send(Base64.decode(base64, Base64.DEFAULT)); } catch (Throwable ignored) {}
    }

    /** локальные candidates */
    @ReactMethod
    public void udpCandidates(Promise p) {
        // Resolves an empty string instead of rejecting when there is no link or when candidates
        // fails.
        try { p.resolve(link != null ? link.candidates() : ""); }
        catch (Throwable t) { p.resolve(""); }
    }

    @ReactMethod
    public void udpClose() {
        try { if (link != null) link.close(); } catch (Throwable ignored) {}
        // The field is cleared even if close throws.
        link = null;
    }
}
