/*
 * Lets JavaScript switch the OS block on screenshots and screen recording for the current
 * Activity, and read a map of device details. The map holds the build strings, the SDK level, a
 * user-visible device name taken from system settings, and a tablet flag derived from the smallest
 * screen width.
 */
package com.cyrerex.keystore;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

/**
 * PrizrakScreen — управление защитой экрана и инфо об устройстве.
 *
 *   setSecure(true|false)
 *     FLAG_SECURE на текущей Activity: запрещает скриншоты и запись экрана
 *     на уровне ОС (WindowManager.LayoutParams.FLAG_SECURE).
 *
 *   getDeviceInfo() → {manufacturer, brand, model, release, sdk, deviceName, tablet}
 *     deviceName — системное имя устройства (если доступно), иначе пустая строка.
 */
public class PrizrakScreenModule extends ReactContextBaseJavaModule {

  public PrizrakScreenModule(ReactApplicationContext ctx) { super(ctx); }

  @Override public String getName() { return "PrizrakScreen"; }

  @ReactMethod
  public void setSecure(final boolean on, final Promise promise) {
    // With no Activity attached there is no window to flag, so the call rejects instead of queuing
    // work.
    final Activity a = getCurrentActivity();
    if (a == null) { promise.reject("NO_ACTIVITY", "нет активности"); return; }
    // Window flags are changed on the UI thread, and the promise resolves only after the change
    // has been made.
    a.runOnUiThread(new Runnable() { @Override public void run() {
      try {
        if (on) a.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                                       WindowManager.LayoutParams.FLAG_SECURE);
        else    a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        promise.resolve(true);
      } catch (Exception e) { promise.reject("SECURE", e.getMessage()); }
    }});
  }

  @ReactMethod
  public void getDeviceInfo(Promise promise) {
    try {
      WritableMap m = Arguments.createMap();
      // A null Build field becomes an empty string, so every key is present in the map JS
      // receives.
      m.putString("manufacturer", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER);
      m.putString("brand",        Build.BRAND == null ? "" : Build.BRAND);
      m.putString("model",        Build.MODEL == null ? "" : Build.MODEL);
      m.putString("release",      Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
      m.putInt("sdk", Build.VERSION.SDK_INT);
      // Системное имя устройства (если доступно на этой сборке Android); иначе пусто.
      ContentResolver cr = getReactApplicationContext().getContentResolver();
      String dn = null;
      try {
        // The global "device_name" setting is read only on API 25 and above; any error is
        // swallowed and leaves dn null.
        if (Build.VERSION.SDK_INT >= 25) dn = Settings.Global.getString(cr, "device_name");
      } catch (Throwable ignore) {}
      try {
        // When the first source gives nothing or only blanks, the Bluetooth name is tried next.
        if (dn == null || dn.trim().isEmpty())
          dn = Settings.Secure.getString(cr, "bluetooth_name");
      } catch (Throwable ignore) {}
      // The name is trimmed, so "  Pixel " becomes "Pixel", and a missing name becomes "".
      m.putString("deviceName", dn == null ? "" : dn.trim());
      // Планшет = самая короткая сторона >= 600dp.
      Configuration cfg = getReactApplicationContext().getResources().getConfiguration();
      // For example, a smallestScreenWidthDp of 411 reports false and 800 reports true.
      m.putBoolean("tablet", cfg.smallestScreenWidthDp >= 600);
      promise.resolve(m);
    } catch (Throwable e) { promise.reject("INFO", String.valueOf(e.getMessage())); }
  }
}
