/*
 * A React Native Promise that records its one settlement in volatile fields so the test thread can
 * poll it. await and awaitReject wait up to 10 s through ReactHarness.idle, which runs the main
 * looper only when called on it. They then tell resolve from reject by whether code is null. Every
 * reject overload maps onto a code and a message, using "EUNSPECIFIED" when no code is given. Any
 * second settlement fails with an AssertionError.
 */
package com.cyrerex.testing;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

/** React Native's Promise as JavaScript would hold it: records the one resolve or reject. */
public class TestPromise implements Promise {
    /**
     * Set last in settle, after value, code and message. Because all four are volatile, a thread
     * that sees done true also sees the others.
     */
    private volatile boolean done;
    public volatile Object value;
    public volatile String code;
    public volatile String message;

    public boolean isDone() { return done; }

    /** Waits (running the main looper) until settled; returns the value, fails on a reject. */
    public Object await() {
        waitDone(10_000);
        // A reject always sets a code, even "EUNSPECIFIED", so a non-null code means rejected.
        if (code != null) throw new AssertionError("rejected " + code + ": " + message);
        return value;
    }

    /** Waits until settled; returns the reject code, fails on a resolve. */
    public String awaitReject() {
        waitDone(10_000);
        // Resolving with null still counts as resolved; only code tells the two apart.
        if (code == null) throw new AssertionError("resolved " + value);
        return code;
    }

    public void waitDone(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done) {
            if (System.currentTimeMillis() > end) throw new AssertionError("promise not settled");
            ReactHarness.idle();
        }
    }

    private synchronized void settle(Object v, String c, String m) {
        // Catches a module that both resolves and rejects, or answers twice; synchronized so two
        // threads cannot both pass the check.
        if (done) throw new AssertionError("promise settled twice");
        value = v; code = c; message = m; done = true;
    }

    @Override public void resolve(Object v) { settle(v, null, null); }
    @Override public void reject(String c, String m) { settle(null, c, m); }
    @Override public void reject(String c, Throwable t) { settle(null, c, t.getMessage()); }
    @Override public void reject(String c, String m, Throwable t) { settle(null, c, m); }
    @Override public void reject(Throwable t) { settle(null, "EUNSPECIFIED", t.getMessage()); }
    @Override public void reject(Throwable t, WritableMap u) { settle(null, "EUNSPECIFIED", t.getMessage()); }
    /**
     * No message is given, so message stays null.
     */
    @Override public void reject(String c, WritableMap u) { settle(null, c, null); }
    @Override public void reject(String c, Throwable t, WritableMap u) { settle(null, c, t.getMessage()); }
    @Override public void reject(String c, String m, WritableMap u) { settle(null, c, m); }
    @Override public void reject(String c, String m, Throwable t, WritableMap u) { settle(null, c, m); }
    @Override public void reject(String m) { settle(null, "EUNSPECIFIED", m); }
}
