/*
 * Shows a full-screen back-camera preview with a dimmed viewfinder, a hint and a cancel button,
 * decodes QR codes from camera frames, and returns the text or an error code as its activity
 * result. onCreate builds the views, then either requests the camera permission or starts the
 * camera directly. The permission callback then starts the camera or finishes with
 * "no-permission". startCamera binds a preview and a frame analyzer that runs analyze on one
 * background thread. The first successful decode sets done and posts the result to the UI thread.
 * A cancel tap returns RESULT_CANCELED with no extras, which PrizrakQrModule resolves as null.
 */
package com.cyrerex.qr;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.cyrerex.R;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Полноэкранный сканер QR на CameraX + ZXing (MultiFormatReader только
 * для формата QR_CODE).
 */
public class QrScanActivity extends ComponentActivity {

  /**
   * Result keys read by PrizrakQrModule: EXTRA_TEXT holds the decoded text on RESULT_OK, and
   * EXTRA_ERROR holds "no-permission" or a "camera: ..." message on RESULT_CANCELED.
   */
  public static final String EXTRA_TEXT = "qr_text";
  public static final String EXTRA_ERROR = "qr_error";

  /**
   * Matched in onRequestPermissionsResult so that callbacks for other permission requests are
   * ignored.
   */
  private static final int REQ_CAMERA = 4711;

  private PreviewView preview;
  private ProcessCameraProvider provider;
  private ExecutorService exec;
  /**
   * One reader is reused for every frame; it is only used from the single analyzer thread, and the
   * hints from onCreate restrict it to QR codes.
   */
  private final MultiFormatReader reader = new MultiFormatReader();
  /**
   * Written on the analyzer thread; volatile so that once one frame succeeds, later frames return
   * at once and the result is posted only one time.
   */
  private volatile boolean done = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    // TRY_HARDER makes each decode slower but finds codes that are small, tilted or blurred more
    // often.
    hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
    hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    reader.setHints(hints);

    // A single thread means analyze calls never overlap, which the shared reader relies on;
    // onDestroy shuts it down.
    exec = Executors.newSingleThreadExecutor();

    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);

    preview = new PreviewView(this);
    // COMPATIBLE renders the preview through a TextureView, so the overlays added after it draw on
    // top.
    preview.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
    root.addView(preview, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    // Added after the preview so it draws over it; the hint and cancel views come later and sit
    // above the dimming.
    root.addView(new Finder(this), new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    TextView hint = new TextView(this);
    hint.setText(getString(R.string.qr_hint));
    hint.setTextColor(Color.WHITE);
    hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
    hint.setGravity(Gravity.CENTER);
    FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
    hp.topMargin = dp(72);
    root.addView(hint, hp);

    TextView cancel = new TextView(this);
    cancel.setText(getString(R.string.qr_cancel));
    cancel.setTextColor(Color.WHITE);
    cancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
    cancel.setGravity(Gravity.CENTER);
    cancel.setPadding(dp(28), dp(12), dp(28), dp(12));
    cancel.setBackgroundColor(0x66000000);
    cancel.setOnClickListener(v -> {
      // No extras are attached, so PrizrakQrModule treats this as a user cancel and resolves null.
      setResult(Activity.RESULT_CANCELED);
      finish();
    });
    FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
      Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    cp.bottomMargin = dp(56);
    root.addView(cancel, cp);

    setContentView(root);

    // The camera starts only once the permission is held; otherwise the answer arrives in
    // onRequestPermissionsResult.
    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[] { Manifest.permission.CAMERA }, REQ_CAMERA);
    } else {
      startCamera();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode != REQ_CAMERA) return;
    // An empty grantResults, as after an interrupted request, counts as a denial and ends the
    // screen with "no-permission".
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      startCamera();
    } else {
      Intent data = new Intent();
      data.putExtra(EXTRA_ERROR, "no-permission");
      setResult(Activity.RESULT_CANCELED, data);
      finish();
    }
  }

  private void startCamera() {
    ListenableFuture<ProcessCameraProvider> fut = ProcessCameraProvider.getInstance(this);
    // The listener runs on the main executor, so binding and any finish happen on the UI thread.
    fut.addListener(() -> {
      try {
        provider = fut.get();
        Preview p = new Preview.Builder().build();
        p.setSurfaceProvider(preview.getSurfaceProvider());
        ImageAnalysis ia = new ImageAnalysis.Builder()
          .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
          .build();
        ia.setAnalyzer(exec, this::analyze);
        // Clears any use cases already bound to this provider before binding the preview and
        // analyzer pair.
        provider.unbindAll();
        // Binding to this activity's lifecycle makes CameraX start and stop the camera with it;
        // KEEP_ONLY_LATEST drops frames that arrive while analyze is still busy.
        provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, p, ia);
      } catch (Throwable e) {
        Intent data = new Intent();
        data.putExtra(EXTRA_ERROR, "camera: " + e.getMessage());
        setResult(Activity.RESULT_CANCELED, data);
        finish();
      }
    }, ContextCompat.getMainExecutor(this));
  }

  private void analyze(ImageProxy image) {
    try {
      if (done) return;
      // Plane 0 is the luminance (Y) plane of the analyzer's default YUV_420_888 frames, which is
      // all ZXing needs.
      ImageProxy.PlaneProxy plane = image.getPlanes()[0];
      ByteBuffer buffer = plane.getBuffer();
      int rowStride = plane.getRowStride();
      int w = image.getWidth();
      int h = image.getHeight();
      // Копируем Y-плоскость и дополняем до полной длины rowStride*h,
      // если в буфере последний ряд короче шага строки.
      int remaining = buffer.remaining();
      byte[] data = new byte[remaining];
      buffer.get(data);
      // Frames too short to hold the last row's w pixels are skipped: with rowStride 1088, w 1080
      // and h 1920, at least 1088*1919+1080 = 2,088,952 bytes are needed.
      if (remaining < (long) rowStride * (h - 1) + w) {
        return; // неполный кадр — пропускаем
      }
      // In the same example, expected is 1088*1920 = 2,088,960, so a minimal buffer gets 8 zero
      // bytes appended to fill the last row's stride.
      int expected = rowStride * h;
      if (remaining < expected) {
        byte[] padded = new byte[expected];
        System.arraycopy(data, 0, padded, 0, remaining);
        data = padded;
      }
      // The data is declared rowStride wide and h tall, and cropped to w by h at the origin, so
      // the stride padding at each row's end is not scanned.
      PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
        data, rowStride, h, 0, 0, w, h, false);
      Result result = null;
      try {
        result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
      } catch (Exception ignored) {
        // Не нашли — пробуем инвертированное изображение.
        try {
          // Inverting the luminance lets light-on-dark codes decode when the normal pass fails.
          result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source.invert())));
        } catch (Exception ignored2) {
          // не найден — следующий кадр
        }
      } finally {
        // Runs after both attempts, whatever their outcome, so the next frame starts from a reset
        // reader.
        reader.reset();
      }
      // done is checked again after decoding so that only the first successful frame sets the
      // result.
      if (result != null && result.getText() != null && !done) {
        done = true;
        final String text = result.getText();
        runOnUiThread(() -> {
          Intent intent = new Intent();
          intent.putExtra(EXTRA_TEXT, text);
          setResult(Activity.RESULT_OK, intent);
          finish();
        });
      }
    } catch (Throwable ignored) {
      // Ошибки отдельного кадра проглатываем — ждём следующий.
    } finally {
      // Each frame must be closed before CameraX delivers the next one; this runs on every path,
      // including the early returns.
      image.close();
    }
  }

  @Override
  protected void onDestroy() {
    try {
      if (provider != null) provider.unbindAll();
    } catch (Throwable ignored) {}
    // shutdown lets a running analyze finish but accepts no new tasks.
    try { exec.shutdown(); } catch (Throwable ignored) {}
    super.onDestroy();
  }

  private int dp(int v) {
    // Rounds to the nearest pixel: at density 2.75, dp(72) = 72*2.75+0.5 = 198.5, truncated to
    // 198.
    return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
  }

  /** Рамка-визир посередине экрана + затемнение вокруг неё. */
  static class Finder extends View {
    private final Paint dim = new Paint();
    private final Paint corner = new Paint(Paint.ANTI_ALIAS_FLAG);

    Finder(Context ctx) {
      super(ctx);
      dim.setColor(0x99000000);
      corner.setColor(0xFF3390EC);
      corner.setStyle(Paint.Style.STROKE);
      // The stroke width is 6 dp converted to pixels.
      corner.setStrokeWidth(6f * ctx.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas c) {
      int w = getWidth();
      int h = getHeight();
      // The box is 68% of the shorter side: on a 1080x1920 view, size = 734.4, left = 172.8 and
      // top = 592.8.
      float size = Math.min(w, h) * 0.68f;
      float left = (w - size) / 2f;
      float top = (h - size) / 2f;
      RectF box = new RectF(left, top, left + size, top + size);

      Path outside = new Path();
      // With EVEN_ODD, the box area is covered by both rectangles and stays unfilled, so only the
      // surroundings are dimmed.
      outside.setFillType(Path.FillType.EVEN_ODD);
      outside.addRect(0, 0, w, h, Path.Direction.CW);
      outside.addRect(box, Path.Direction.CW);
      c.drawPath(outside, dim);

      // On a 734.4 px box each corner arm is 88.1 px long.
      float seg = size * 0.12f; // длина уголков
      // верхний левый, верхний правый, нижний левый, нижний правый
      c.drawLine(box.left, box.top, box.left + seg, box.top, corner);
      c.drawLine(box.left, box.top, box.left, box.top + seg, corner);
      c.drawLine(box.right, box.top, box.right - seg, box.top, corner);
      c.drawLine(box.right, box.top, box.right, box.top + seg, corner);
      c.drawLine(box.left, box.bottom, box.left + seg, box.bottom, corner);
      c.drawLine(box.left, box.bottom, box.left, box.bottom - seg, corner);
      c.drawLine(box.right, box.bottom, box.right - seg, box.bottom, corner);
      c.drawLine(box.right, box.bottom, box.right, box.bottom - seg, corner);
    }
  }
}
