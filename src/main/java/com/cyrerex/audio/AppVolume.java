/*
 * Holds one volatile gain shared by the whole process and pushes every change to listeners in a
 * copy-on-write list, so sinks can be added or removed while a notification loop runs.
 */
package com.cyrerex.audio;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide output gain (0..1); 1.0 = no attenuation.
 * Registered sinks are notified whenever the gain changes.
 */
public final class AppVolume {
    public interface Sink {
        void onAppVolume(float sw);
    }

    private static volatile float v = 1f;
    private static final CopyOnWriteArrayList<Sink> SINKS = new CopyOnWriteArrayList<>();

    private AppVolume() {}

    public static void set(float x) {
        // Out-of-range input is clamped before it is stored and sent, e.g. 1.4 becomes 1.0.
        if (x < 0f) x = 0f;
        if (x > 1f) x = 1f;
        v = x;
        for (Sink s : SINKS) {
            // A throwing sink is ignored so later sinks still get the value.
            try { s.onAppVolume(x); } catch (Throwable ig) {}
        }
    }

    public static void addSink(Sink s) {
        if (s == null) return;
        if (SINKS.contains(s)) return;
        SINKS.add(s);
        // A new sink gets the current gain at once instead of waiting for the next set.
        try { s.onAppVolume(v); } catch (Throwable ig) {}
    }

    public static void removeSink(Sink s) {
        if (s == null) return;
        SINKS.remove(s);
    }

    public static float get() { return v; }

    /** Apply gain to a scalar level. */
    public static float scale(float x) { return x * v; }
}
