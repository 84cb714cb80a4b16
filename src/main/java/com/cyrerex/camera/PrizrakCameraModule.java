/*
 * Bridges a JavaScript call to a separate camera activity and settles the returned promise from
 * that activity's result. takePhoto keeps the caller's promise in the single pending field and
 * starts PrizrakCameraActivity for a result. onActivityResult is registered as a listener in the
 * constructor; it takes that promise back and resolves it with photo details, rejects it with an
 * error, or resolves null on cancel. Only one capture is tracked at a time.
 */
package com.cyrerex.camera;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

public class PrizrakCameraModule extends ReactContextBaseJavaModule implements ActivityEventListener {
    /**
     * Request code checked in onActivityResult, so results meant for other activities are ignored.
     */
    private static final int REQ = 7232;
    private Promise pending;

    public PrizrakCameraModule(ReactApplicationContext ctx) {
        super(ctx);
        ctx.addActivityEventListener(this);
    }

    @Override
    public String getName() {
        return "PrizrakCamera";
    }

    @ReactMethod
    public void takePhoto(boolean saveToGallery, Promise promise) {
        Activity act = getCurrentActivity();
        if (act == null) {
            promise.reject("no-activity", "Приложение не на экране");
            return;
        }
        // A newer call replaces an unfinished one, and the old promise is resolved with null so
        // its caller does not wait forever.
        if (pending != null) {
            try { pending.resolve(null); } catch (Throwable ignored) {}
        }
        pending = promise;
        try {
            Intent i = new Intent(act, PrizrakCameraActivity.class);
            i.putExtra(PrizrakCameraActivity.EXTRA_SAVE_GALLERY, saveToGallery);
            act.startActivityForResult(i, REQ);
        } catch (Throwable e) {
            // Starting failed, so no result will arrive for this promise, and it must not stay
            // pending.
            pending = null;
            promise.reject("start", e.getMessage());
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQ || pending == null) return;
        Promise p = pending;
        // Cleared before settling, so this promise is settled at most once even if another result
        // arrives.
        pending = null;
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(PrizrakCameraActivity.EXTRA_URI) != null) {
            WritableMap m = Arguments.createMap();
            m.putString("uri", data.getStringExtra(PrizrakCameraActivity.EXTRA_URI));
            m.putInt("w", data.getIntExtra(PrizrakCameraActivity.EXTRA_W, 0));
            m.putInt("h", data.getIntExtra(PrizrakCameraActivity.EXTRA_H, 0));
            m.putDouble("size", data.getDoubleExtra(PrizrakCameraActivity.EXTRA_SIZE, 0));
            m.putString("name", data.getStringExtra(PrizrakCameraActivity.EXTRA_NAME));
            p.resolve(m);
            return;
        }
        // No usable photo: a "no-permission" error rejects with that code, any other error text
        // rejects as "camera", and no error at all counts as a cancel resolving null.
        String err = data != null ? data.getStringExtra(PrizrakCameraActivity.EXTRA_ERROR) : null;
        if ("no-permission".equals(err)) p.reject("no-permission", "Нет доступа к камере");
        else if (err != null) p.reject("camera", err);
        else p.resolve(null);
    }

    @Override
    public void onNewIntent(Intent intent) {}
}
