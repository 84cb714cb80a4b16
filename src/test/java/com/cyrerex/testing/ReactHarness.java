package com.cyrerex.testing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.cyrerex.audio.PrizrakAudioPackage;
import com.cyrerex.stubs.AndroidKeyStoreProvider;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.uimanager.ViewManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * React Native's part in tests: a bridge context on the Robolectric application whose catalyst
 * instance records every event the modules emit, with the modules and view managers that
 * PrizrakAudioPackage registers. Tests using it run with ShadowArguments and ShadowReactBridge.
 */
public final class ReactHarness {
    /** One emitted event: name and data. */
    public static final class Event {
        public final String name;
        public final Object data;
        Event(String name, Object data) { this.name = name; this.data = data; }
    }

    public final BridgeReactContext ctx;
    public final List<NativeModule> modules;
    @SuppressWarnings("rawtypes")
    public final List<ViewManager> views;
    public final List<Event> events = new CopyOnWriteArrayList<>();

    public ReactHarness() { this(RuntimeEnvironment.getApplication()); }

    public ReactHarness(Context app) {
        // FileProvider keeps each authority's roots in a static cache; every test has new app dirs.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The platform's AndroidKeyStore provider, which a phone has installed at start (one per
        // Robolectric sandbox: each has its own android classes).
        if (!(Security.getProvider(AndroidKeyStoreProvider.NAME) instanceof AndroidKeyStoreProvider)) {
            Security.removeProvider(AndroidKeyStoreProvider.NAME);
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        ctx = new BridgeReactContext(app);
        ctx.initializeWithInstance((CatalystInstance) proxy(CatalystInstance.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getReactQueueConfiguration": return queues();
                case "getJSModule": return proxy((Class<?>) a[0], (p2, m2, a2) -> {
                    if (m2.getName().equals("emit")) events.add(new Event((String) a2[0], a2[1]));
                    return null;
                });
                default: return none(m.getReturnType());
            }
        }));
        PrizrakAudioPackage pkg = new PrizrakAudioPackage();
        modules = pkg.createNativeModules(ctx);
        views = pkg.createViewManagers(ctx);
    }

    /** The module JavaScript finds under this name. */
    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        for (NativeModule m : modules) if (m.getName().equals(name)) return (T) m;
        throw new AssertionError("no module " + name);
    }

    /** The app comes to the front with this activity. */
    public void resume(Activity a) { ctx.onHostResume(a); }

    /** An activity result, delivered as React Native's host activity does. */
    public void result(Activity a, int requestCode, int resultCode, Intent data) {
        ctx.onActivityResult(a, requestCode, resultCode, data);
    }

    /** The events emitted so far under this name, in order. */
    public List<Object> events(String name) {
        List<Object> out = new ArrayList<>();
        for (Event e : events) if (e.name.equals(name)) out.add(e.data);
        return out;
    }

    /** Waits (running the main looper) until an event of this name has come; returns the newest. */
    public Object awaitEvent(String name, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (events(name).isEmpty()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no event " + name);
            idle();
        }
        List<Object> l = events(name);
        return l.get(l.size() - 1);
    }

    /** Runs what is due on the main looper and lets other threads go on for a moment. */
    public static void idle() {
        if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle();
        try { Thread.sleep(5); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    private static ReactQueueConfiguration queues() {
        MessageQueueThread ui = queue(true), other = queue(false);
        return (ReactQueueConfiguration) proxy(ReactQueueConfiguration.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getUIQueueThread": return ui;
                case "getNativeModulesQueueThread":
                case "getJSQueueThread": return other;
                default: return null;
            }
        });
    }

    /** The UI queue posts to the main looper; the others run the work at once. */
    private static MessageQueueThread queue(boolean ui) {
        Handler main = new Handler(Looper.getMainLooper());
        return (MessageQueueThread) proxy(MessageQueueThread.class, (p, m, a) -> {
            switch (m.getName()) {
                case "runOnQueue":
                    if (ui) main.post((Runnable) a[0]); else ((Runnable) a[0]).run();
                    return true;
                case "isOnThread": return !ui || Looper.myLooper() == Looper.getMainLooper();
                default: return none(m.getReturnType());
            }
        });
    }

    private static Object proxy(Class<?> type, java.lang.reflect.InvocationHandler h) {
        return Proxy.newProxyInstance(ReactHarness.class.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                switch (m.getName()) {
                    case "equals": return p == a[0];
                    case "hashCode": return System.identityHashCode(p);
                    default: return type.getSimpleName() + "@harness";
                }
            }
            return h.invoke(p, m, a);
        });
    }

    private static Object none(Class<?> t) {
        if (t == boolean.class) return false;
        if (t == void.class || !t.isPrimitive()) return null;
        if (t == long.class) return 0L;
        if (t == double.class) return 0d;
        if (t == float.class) return 0f;
        return 0;
    }
}
