/*
 * Reports to JavaScript how far the current activity's system bars and display cutout reach into
 * each screen edge, converted from pixels to dp. The single bridge method moves onto the UI thread
 * and reads the decor view's root insets through the AndroidX compat wrapper. It then resolves a
 * map with left, top, right and bottom. With no activity, window or root insets all four values
 * stay 0, and any exception rejects the promise with the code "insets".
 */
package com.cyrerex;

import android.app.Activity;
import android.view.WindowInsets;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;

/**
 * Screen insets (system bars and display cutout) of the current activity, in dp.
 * Resolves zeros when no window insets are available.
 */
public class PrizrakInsetsModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext ctx;

    public PrizrakInsetsModule(ReactApplicationContext ctx) {
        super(ctx);
        this.ctx = ctx;
    }

    @Override
    public String getName() {
        // JavaScript finds the module under this name.
        return "PrizrakInsets";
    }

    @ReactMethod
    public void getInsets(Promise promise) {
        // Window and view access has to happen on the main thread, and the promise is settled
        // inside the Runnable, so the bridge call returns before any values exist.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    float density = ctx.getResources().getDisplayMetrics().density;
                    Activity activity = getCurrentActivity();
                    int l = 0;
                    int t = 0;
                    int r = 0;
                    int b = 0;

                    if (activity != null && activity.getWindow() != null) {
                        WindowInsets rootInsets = activity.getWindow().getDecorView().getRootWindowInsets();
                        if (rootInsets != null) {
                            WindowInsetsCompat wic = WindowInsetsCompat.toWindowInsetsCompat(rootInsets);
                            // Asking for both types at once gives the larger of the two on each
                            // edge, e.g. a 63 px status bar under a 90 px cutout gives top = 90.
                            Insets in = wic.getInsets(
                                WindowInsetsCompat.Type.systemBars()
                                | WindowInsetsCompat.Type.displayCutout());
                            l = in.left;
                            t = in.top;
                            r = in.right;
                            b = in.bottom;
                        }
                    }

                    WritableMap out = Arguments.createMap();
                    // Pixels become dp by dividing by density: 63 px at density 2.625 gives 24.0,
                    // and float division keeps fractions.
                    out.putDouble("left", l / density);
                    out.putDouble("top", t / density);
                    out.putDouble("right", r / density);
                    out.putDouble("bottom", b / density);
                    promise.resolve(out);
                } catch (Throwable e) {
                    promise.reject("insets", e);
                }
            }
        });
    }
}
