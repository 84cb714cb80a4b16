/*
 * Exposes three promise-based calls to React Native JavaScript: reading which package installed
 * this app, checking whether the app is exempt from battery optimizations, and asking the user to
 * grant that exemption. Each call catches its exceptions and resolves a fallback value rather than
 * rejecting the promise.
 */
package com.cyrerex.background;

import android.content.Context;
import android.content.Intent;
import android.content.pm.InstallSourceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class PrizrakBackgroundModule extends ReactContextBaseJavaModule {

    public PrizrakBackgroundModule(@NonNull ReactApplicationContext context) {
        super(context);
    }

    @ReactMethod
    public void installerPackage(Promise promise) {
        try {
            Context ctx = getReactApplicationContext();
            String pkg = ctx.getPackageName();
            String installer = null;
            // From API 30 the installer is read through InstallSourceInfo, and older releases use
            // getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo info = ctx.getPackageManager().getInstallSourceInfo(pkg);
                installer = info.getInstallingPackageName();
            } else {
                installer = ctx.getPackageManager().getInstallerPackageName(pkg);
            }
            // When no installer is recorded, the call resolves an empty string, which is the same
            // value as on any error, so callers cannot tell the two cases apart.
            promise.resolve(installer == null ? "" : installer);
        } catch (Throwable t) {
            promise.resolve("");
        }
    }

    @ReactMethod
    public void isIgnoringBatteryOptimizations(Promise promise) {
        try {
            PowerManager pm = (PowerManager) getReactApplicationContext().getSystemService(Context.POWER_SERVICE);
            String pkg = getReactApplicationContext().getPackageName();
            // A missing PowerManager resolves false, unlike a thrown exception, which resolves
            // true.
            promise.resolve(pm != null && pm.isIgnoringBatteryOptimizations(pkg));
        } catch (Exception e) {
            promise.resolve(true);
        }
    }

    @ReactMethod
    public void requestIgnoreBatteryOptimizations(Promise promise) {
        try {
            String pkg = getReactApplicationContext().getPackageName();
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            i.setData(Uri.parse("package:" + pkg));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Uses the current activity when there is one and otherwise the application context,
            // which FLAG_ACTIVITY_NEW_TASK allows to start an activity.
            Context ctx = getCurrentActivity() != null ? getCurrentActivity() : getReactApplicationContext();
            ctx.startActivity(i);
            // True only means the screen was launched, not that the user granted the exemption.
            promise.resolve(true);
        } catch (Exception e) {
            // Fall back to the general battery optimization settings screen
            try {
                Intent j = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                j.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getReactApplicationContext().startActivity(j);
                promise.resolve(true);
            } catch (Exception e2) {
                // Resolves false only when neither settings screen could be started.
                promise.resolve(false);
            }
        }
    }

    /**
     * JavaScript looks this module up by this name.
     */
    @NonNull
    @Override
    public String getName() { return "PrizrakBackground"; }
}
