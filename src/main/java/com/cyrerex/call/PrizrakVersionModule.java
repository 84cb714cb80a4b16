/*
 * Publishes the app's versionName and versionCode to JavaScript as the constants VERSION and CODE,
 * read from the package manager.
 */
package com.cyrerex.call;

import android.content.pm.PackageInfo;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.HashMap;
import java.util.Map;

/** отдаёт versionName/versionCode из PackageManager */
public class PrizrakVersionModule extends ReactContextBaseJavaModule {

    private final ReactApplicationContext ctx;

    public PrizrakVersionModule(ReactApplicationContext ctx) { super(ctx); this.ctx = ctx; }

    @Override public String getName() { return "PrizrakVersion"; }

    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> m = new HashMap<>();
        // The defaults "" and 0 are kept if the package lookup fails or versionName is null, so
        // both constants are always present.
        String v = ""; int code = 0;
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            v = pi.versionName != null ? pi.versionName : "";
            code = pi.versionCode;
        } catch (Throwable ignored) {}
        m.put("VERSION", v);
        m.put("CODE", code);
        return m;
    }
}
