package com.cyrerex.qr;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

// Нативный модуль «сканер QR»: открывает полноэкранную ZXing-Activity
// (QrScanActivity) и возвращает распознанный текст в JS.
public class PrizrakQrModule extends ReactContextBaseJavaModule implements ActivityEventListener {

  // Уникальный код запроса результата — чтобы отличить свой ответ от
  // ответов других модулей/диалогов, вернувшихся тем же onActivityResult.
  private static final int REQUEST_SCAN = 7231;

  private Promise pending;

  public PrizrakQrModule(ReactApplicationContext ctx) {
    super(ctx);
    // The listener sees every activity result in the app, so onActivityResult must filter on its
    // own request code.
    ctx.addActivityEventListener(this);
  }

  @Override
  public String getName() {
    return "PrizrakQr";
  }

  /**
   * Сканирует QR-код; резолвит распознанный текст строкой либо null при
   * отмене пользователем. Отказ в доступе к камере отклоняет
   * промис явной причиной — это не равно отмене.
   */
  @ReactMethod
  public void scan(final Promise promise) {
    final Activity act = getCurrentActivity();
    if (act == null) {
      promise.reject("no-activity", "Приложение не на экране");
      return;
    }
    // Параллельный второй вызов: последний выигрывает, предыдущий тихо
    // резолвится null, без осиротевших промисов.
    if (this.pending != null) {
      try { this.pending.resolve(null); } catch (Throwable ignored) {}
    }
    this.pending = promise;
    try {
      Intent intent = new Intent(act, QrScanActivity.class);
      act.startActivityForResult(intent, REQUEST_SCAN);
    } catch (Throwable e) {
      // Clear pending before rejecting, so a late result for this request finds nothing left to
      // settle.
      this.pending = null;
      promise.reject("start", e.getMessage());
    }
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    if (requestCode != REQUEST_SCAN) return;
    Promise p = this.pending;
    if (p == null) return;
    // Cleared before settling, so each promise is settled exactly once.
    this.pending = null;
    if (resultCode == Activity.RESULT_OK && data != null) {
      // RESULT_OK without EXTRA_TEXT resolves null, the same as a cancel.
      String text = data.getStringExtra(QrScanActivity.EXTRA_TEXT);
      p.resolve(text);
      return;
    }
    String err = data == null ? null : data.getStringExtra(QrScanActivity.EXTRA_ERROR);
    // Only the exact "no-permission" string maps to that code. Any other error text is rejected as
    // "camera" and passed through as the message.
    if ("no-permission".equals(err)) {
      p.reject("no-permission", "Нет доступа к камере");
    } else if (err != null) {
      p.reject("camera", err);
    } else {
      // Отмена пользователем — не ошибка, пустой результат.
      p.resolve(null);
    }
  }

  @Override
  public void onNewIntent(Intent intent) {}
}
