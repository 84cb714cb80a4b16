/*
 * Runs a full-screen CameraX capture screen and returns one processed JPEG to the caller through
 * the activity result. onCreate builds the views in code and asks for the camera permission. Once
 * it is granted, startCamera obtains the camera provider and bindCamera attaches a preview and an
 * ImageCapture use case. shoot writes a raw JPEG, and the capture callback runs on the shared WORK
 * thread. There normalize applies the EXIF orientation and limits the size, the result is set, and
 * the raw file may also be copied to MediaStore. The UI fields busy, front, flash and rotation
 * carry state between the gesture, key and camera callbacks.
 */
package com.cyrerex.camera;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.core.ZoomState;
import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.cyrerex.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * PrizrakCameraActivity — внутренняя камера на CameraX.
 *
 * Возможности: live-предпросмотр через {@link PreviewView} (COMPATIBLE режим —
 * TextureView), тап — фокус, pinch — зум, кнопки вспышки
 * (auto/вкл/выкл), переключение камер фронт/тыл, съёмочный
 * ResolutionSelector (4:3), вращение кнопок под ориентацию телефона,
 * спуск затвора кнопками громкости и аппаратной кнопкой камеры.
 *
 * ── Результат (RESULT_OK) ──
 *   EXTRA_URI   — file://-URI готового JPEG в cacheDir/camera/
 *   EXTRA_W/H   — ФИНАЛЬНЫЕ размеры после нормализации (с учётом EXIF)
 *   EXTRA_SIZE  — размер файла, байт (число)
 *   EXTRA_NAME  — имя файла
 * При RESULT_CANCELED — EXTRA_ERROR с причиной ("no-permission", "camera: …", "process: …").
 *
 * ── Чистка ──
 *   Файлы в cacheDir/camera/ удаляются только по возрасту
 *   (этой же активностью, при каждом запуске, файлы старше суток).
 */
public class PrizrakCameraActivity extends ComponentActivity {

    public static final String EXTRA_URI  = "cam_uri";
    public static final String EXTRA_W    = "cam_w";
    public static final String EXTRA_H    = "cam_h";
    public static final String EXTRA_SIZE = "cam_size";
    public static final String EXTRA_NAME = "cam_name";
    public static final String EXTRA_ERROR = "cam_error";
    /* true → сохранить фото ещё и в публичный альбом телефона (MediaStore).
     * По умолчанию (true) всегда сохраняет «в альбом». */
    public static final String EXTRA_SAVE_GALLERY = "cam_save_gallery";

    /**
     * Request code that onRequestPermissionsResult matches, so it only reacts to its own camera
     * permission request.
     */
    private static final int REQ_CAMERA = 4712;
    /** Длинная сторона итогового снимка, px. */
    private static final int MAX_SIDE = 2560;
    /**
     * JPEG quality on Bitmap.compress's 0–100 scale, used for the normalized output file.
     */
    private static final int JPEG_Q = 88;

    /**
     * A single static worker thread shared by every instance, so queued tasks never overlap. The
     * cleanup queued in onCreate runs before any capture callback queued later, and the heavy
     * decode and encode stay off the UI thread.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();

    private PreviewView preview;
    private TextView flashBtn, flipBtn, closeBtn;
    private View shutter, blink;
    private ProgressBar spinner;

    private ProcessCameraProvider provider;
    private Camera camera;
    private ImageCapture capture;

    private ScaleGestureDetector pinch;
    private OrientationEventListener orient;

    /**
     * True while the front camera is bound. bindCamera may invert it when the requested lens is
     * absent, so it always matches the lens actually in use.
     */
    private boolean front = false;
    /**
     * Set by shoot and cleared only on capture error. It blocks a second shot, the close button
     * and the flip button while a photo is being processed.
     */
    private boolean busy = false;
    private boolean saveGallery = true;
    /**
     * Kept outside the ImageCapture so the chosen mode survives a rebind when the camera is
     * flipped.
     */
    private int flash = ImageCapture.FLASH_MODE_AUTO;
    /**
     * Last Surface rotation seen by the orientation listener. It is passed into each new
     * ImageCapture so that a rebind keeps the orientation the phone is held in.
     */
    private int rotation = Surface.ROTATION_0;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Во время живого предпросмотра экран не гасим — это камера.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Gallery saving stays on unless the caller explicitly passes false. A null intent or a
        // missing extra both give true.
        saveGallery = getIntent() == null
                || getIntent().getBooleanExtra(EXTRA_SAVE_GALLERY, true);
        // Queues the removal of stale files on WORK before any capture can run.
        cleanupOld();

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        // ── Предпросмотр. COMPATIBLE = TextureView. ──
        preview = new PreviewView(this);
        preview.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        // FIT_CENTER: увидеть ВЕСЬ кадр (4:3), а не обрезанный центр.
        // Чёрные поля по бокам — цена видимого кадра.
        preview.setScaleType(PreviewView.ScaleType.FIT_CENTER);
        // -1 is MATCH_PARENT, so the preview fills the whole root.
        root.addView(preview, new FrameLayout.LayoutParams(-1, -1));

        // Вспышка затвора — белая вьюшка, гаснет за 220 мс.
        blink = new View(this);
        blink.setBackgroundColor(Color.WHITE);
        // Starts fully transparent; shoot raises it to 0.85 and fades it back out.
        blink.setAlpha(0f);
        root.addView(blink, new FrameLayout.LayoutParams(-1, -1));

        // ── Кнопка закрытия (левый верх). ──
        closeBtn = iconButton("✕", 26);
        closeBtn.setOnClickListener(v -> {
            // Closing is ignored while a capture is being processed, so the result cannot be
            // overwritten with a cancel.
            if (busy) return;
            setResult(Activity.RESULT_CANCELED);
            finish();
        });
        FrameLayout.LayoutParams lpClose = new FrameLayout.LayoutParams(dp(56), dp(56),
                Gravity.TOP | Gravity.START);
        lpClose.topMargin = dp(18);
        lpClose.leftMargin = dp(10);
        root.addView(closeBtn, lpClose);

        // ── Вспышка (правый верх). ──
        flashBtn = iconButton("", 15);
        flashBtn.setOnClickListener(v -> cycleFlash());
        // -2 is WRAP_CONTENT; the width follows the flash label text plus the 14dp side padding.
        FrameLayout.LayoutParams lpFlash = new FrameLayout.LayoutParams(-2, dp(56),
                Gravity.TOP | Gravity.END);
        lpFlash.topMargin = dp(18);
        lpFlash.rightMargin = dp(10);
        flashBtn.setPadding(dp(14), 0, dp(14), 0);
        root.addView(flashBtn, lpFlash);
        // Sets the first label from the initial AUTO mode before the camera is bound.
        updateFlashLabel();

        // ── Нижняя полоса: [пусто] ( ◯ затвор ) [переключить камеру]. ──
        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setGravity(Gravity.CENTER_VERTICAL);

        // Empty weighted spacer that mirrors the flip slot on the right, so the fixed-width
        // shutter sits in the horizontal centre.
        bottom.addView(new View(this), new LinearLayout.LayoutParams(0, dp(64), 1f));

        shutter = new Shutter(this);
        shutter.setOnClickListener(v -> shoot());
        shutter.setContentDescription(getString(R.string.cam_shoot));
        bottom.addView(shutter, new LinearLayout.LayoutParams(dp(78), dp(78)));

        FrameLayout flipWrap = new FrameLayout(this);
        flipBtn = iconButton("⟲", 30);
        flipBtn.setContentDescription(getString(R.string.cam_flip));
        flipBtn.setOnClickListener(v -> {
            if (busy) return;
            front = !front;
            // Rebinds with the opposite lens. bindCamera reads front, flash and rotation from the
            // fields.
            bindCamera();
        });
        flipWrap.addView(flipBtn, new FrameLayout.LayoutParams(dp(60), dp(60), Gravity.CENTER));
        bottom.addView(flipWrap, new LinearLayout.LayoutParams(0, dp(64), 1f));

        FrameLayout.LayoutParams lpBottom = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        lpBottom.bottomMargin = dp(40);
        root.addView(bottom, lpBottom);

        // ── Спиннер обработки (после спуска затвора). ──
        spinner = new ProgressBar(this);
        spinner.setVisibility(View.GONE);
        // Hidden until onImageSaved shows it while normalization runs.
        root.addView(spinner, new FrameLayout.LayoutParams(dp(56), dp(56), Gravity.CENTER));

        setContentView(root);

        // Зум щипком по всему экрану.
        pinch = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) {
                // No zoom before the first successful bind, or when the zoom state has not been
                // published yet.
                if (camera == null) return false;
                ZoomState zs = camera.getCameraInfo().getZoomState().getValue();
                if (zs == null) return false;
                // Multiplies the current ratio by the gesture's step and clamps it to the lens
                // range. For example, 2.0 × 1.1 gives 2.2, while on a lens capped at 8.0 a value
                // of 8.8 is cut back to 8.0.
                float r = zs.getZoomRatio() * d.getScaleFactor();
                r = Math.max(zs.getMinZoomRatio(), Math.min(zs.getMaxZoomRatio(), r));
                camera.getCameraControl().setZoomRatio(r);
                return true;
            }
        });
        preview.setOnTouchListener((v, e) -> {
            // Every event goes to the detector first, so pinch state is current before the tap
            // check below.
            pinch.onTouchEvent(e);
            // A tap means a single-pointer finger lift that was not part of a pinch. Only then is
            // a focus and metering point started at the touch position.
            if (e.getAction() == MotionEvent.ACTION_UP && !pinch.isInProgress()
                    && e.getPointerCount() == 1 && camera != null) {
                try {
                    // The preview's factory maps view coordinates to sensor coordinates, taking
                    // the FIT_CENTER letterboxing into account.
                    MeteringPointFactory f = preview.getMeteringPointFactory();
                    MeteringPoint pt = f.createPoint(e.getX(), e.getY());
                    camera.getCameraControl().startFocusAndMetering(
                            new FocusMeteringAction.Builder(pt).build());
                } catch (Throwable ignore) {}
                // Reports the tap as a click for accessibility services, since this listener
                // consumes the event.
                v.performClick();
            }
            // Consumes every event, so the detector receives the whole gesture sequence.
            return true;
        });

        // Вращающиеся по ориентации устройства кнопки управления
        // + свежий rotation для ImageCapture.
        orient = new OrientationEventListener(this) {
            @Override public void onOrientationChanged(int deg) {
                // ORIENTATION_UNKNOWN is reported when the phone lies flat; the previous rotation
                // is kept.
                if (deg == ORIENTATION_UNKNOWN) return;
                int rot;
                // Maps the device tilt in degrees to a display rotation in 90° sectors. For
                // example, 90° (turned one way) gives ROTATION_270 with icons at -90°, and 270°
                // gives ROTATION_90 with icons at 90°.
                if (deg >= 45 && deg < 135) rot = Surface.ROTATION_270;
                else if (deg >= 135 && deg < 225) rot = Surface.ROTATION_180;
                else if (deg >= 225 && deg < 315) rot = Surface.ROTATION_90;
                else rot = Surface.ROTATION_0;
                // Acts only when the sector changes, so small tilts inside one sector do not
                // restart the animations.
                if (rot == rotation) return;
                rotation = rot;
                // Updates the live ImageCapture so the next photo's EXIF orientation matches how
                // the phone is held.
                if (capture != null) capture.setTargetRotation(rot);
                float ang;
                switch (rot) {
                    case Surface.ROTATION_90:  ang = 90f;  break;
                    case Surface.ROTATION_270: ang = -90f; break;
                    case Surface.ROTATION_180: ang = 180f; break;
                    default: ang = 0f;
                }
                View[] vs = { flashBtn, flipBtn, closeBtn };
                // Only the three icon buttons turn; the layout itself stays in portrait.
                for (View v : vs) v.animate().rotation(ang).setDuration(180).start();
            }
        };

        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
        } else {
            startCamera();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // The listener is active only while resumed, and devices without a usable sensor skip it.
        try { if (orient.canDetectOrientation()) orient.enable(); } catch (Throwable ignore) {}
    }

    @Override protected void onPause() {
        try { orient.disable(); } catch (Throwable ignore) {}
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        if (req != REQ_CAMERA) return;
        // An empty results array (an interrupted request) is treated as a denial and ends the
        // activity with "no-permission".
        if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) startCamera();
        else fail("no-permission");
    }

    // Кнопки громкости и аппаратная кнопка камеры — спуск затвора.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys other than volume and camera go through normal handling.
        if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP
                && keyCode != KeyEvent.KEYCODE_CAMERA) {
            return super.onKeyDown(keyCode, event);
        }
        // A repeat count of zero fires only on the initial press, so holding the key does not
        // queue shots. Returning true also stops the volume from changing.
        if (event.getRepeatCount() == 0) shoot();
        return true;
    }

    // ───── Камера ─────

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> f = ProcessCameraProvider.getInstance(this);
        // The provider future completes asynchronously. The listener runs on the main thread,
        // where binding to the lifecycle must happen.
        f.addListener(() -> {
            try {
                provider = f.get();
                bindCamera();
            } catch (Throwable t) { fail("camera: " + t.getMessage()); }
        }, ContextCompat.getMainExecutor(this));
    }

    private void bindCamera() {
        // Flip taps made before the provider is ready do nothing here; front is still inverted, so
        // the later first bind uses it.
        if (provider == null) return;
        try {
            CameraSelector sel = front ? CameraSelector.DEFAULT_FRONT_CAMERA
                    : CameraSelector.DEFAULT_BACK_CAMERA;
            // Тихий fallback, если запрошенной камеры нет.
            try {
                // When the requested lens is missing, the other one is chosen and front is updated
                // to match it.
                if (!provider.hasCamera(sel)) {
                    front = !front;
                    sel = front ? CameraSelector.DEFAULT_FRONT_CAMERA
                            : CameraSelector.DEFAULT_BACK_CAMERA;
                }
            } catch (Throwable ignore) {}
            boolean couldFlip = false;
            try {
                couldFlip = provider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)
                        && provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA);
            } catch (Throwable ignore) {}
            // INVISIBLE rather than GONE keeps the slot's space, so the shutter stays centred on
            // single-camera devices.
            flipBtn.setVisibility(couldFlip ? View.VISIBLE : View.INVISIBLE);

            // Съёмочное разрешение 4:3 с автоматическим запасным вариантом.
            ResolutionSelector rs = new ResolutionSelector.Builder()
                    .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
                    .build();

            Preview prev = new Preview.Builder()
                    .setResolutionSelector(rs)
                    .build();
            prev.setSurfaceProvider(preview.getSurfaceProvider());
            capture = new ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .setResolutionSelector(rs)
                    .setFlashMode(flash)
                    .setTargetRotation(rotation)
                    .build();

            // Releases any earlier use cases before binding the newly chosen lens.
            provider.unbindAll();
            camera = provider.bindToLifecycle(this, sel, prev, capture);
            boolean hasFlash = false;
            try { hasFlash = camera.getCameraInfo().hasFlashUnit(); } catch (Throwable ignore) {}
            // The flash button is hidden on lenses without a flash unit, which is typical of front
            // cameras.
            flashBtn.setVisibility(hasFlash ? View.VISIBLE : View.INVISIBLE);
        } catch (Throwable t) { fail("camera: " + t.getMessage()); }
    }

    private void cycleFlash() {
        // Cycles AUTO → ON → OFF → AUTO.
        flash = (flash == ImageCapture.FLASH_MODE_AUTO) ? ImageCapture.FLASH_MODE_ON
                : (flash == ImageCapture.FLASH_MODE_ON) ? ImageCapture.FLASH_MODE_OFF
                : ImageCapture.FLASH_MODE_AUTO;
        // Applies the mode to the bound ImageCapture at once; later rebinds read the field.
        if (capture != null) capture.setFlashMode(flash);
        updateFlashLabel();
    }

    private void updateFlashLabel() {
        int id = (flash == ImageCapture.FLASH_MODE_AUTO) ? R.string.cam_flash_auto
                : (flash == ImageCapture.FLASH_MODE_ON) ? R.string.cam_flash_on : R.string.cam_flash_off;
        flashBtn.setText("⚡ " + getString(id));
    }

    // ───── Съёмка ─────

    private void shoot() {
        // Ignored while a shot is in progress or before the first bind. It is reachable from both
        // the shutter and the hardware keys.
        if (busy || capture == null) return;
        busy = true;
        shutter.setEnabled(false);
        shutter.setAlpha(0.5f);
        blink.setAlpha(0.85f);
        blink.animate().alpha(0f).setDuration(220).start();

        File dir = camDir();
        String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // The nanoTime suffix keeps raw names distinct even for shots within the same second.
        File raw = new File(dir, "raw_" + ts + "_" + System.nanoTime() + ".jpg");

        ImageCapture.Metadata md = new ImageCapture.Metadata();
        // For the front lens the saved image is mirrored horizontally, matching what the preview
        // shows.
        md.setReversedHorizontal(front); // фронталка — как в зеркале.

        ImageCapture.OutputFileOptions opts =
                new ImageCapture.OutputFileOptions.Builder(raw).setMetadata(md).build();
        // The callbacks run on WORK, so any view access inside them goes through runOnUiThread.
        capture.takePicture(opts, WORK, new ImageCapture.OnImageSavedCallback() {
            @Override public void onImageSaved(ImageCapture.OutputFileResults out) {
                runOnUiThread(() -> spinner.setVisibility(View.VISIBLE));
                // The final file name uses only the second-resolution timestamp.
                File dst = new File(dir, "Prizrak_" + ts + ".jpg");
                int[] wh;
                try {
                    wh = normalize(raw, dst);
                } catch (Throwable t) {
                    // Normalization failure ends the activity with a "process: …" error, and the
                    // raw file is removed.
                    runOnUiThread(() -> fail("process: " + t.getMessage()));
                    raw.delete();
                    return;
                }
                runOnUiThread(() -> {
                    Intent data = new Intent();
                    data.putExtra(EXTRA_URI, Uri.fromFile(dst).toString());
                    data.putExtra(EXTRA_W, wh[0]);
                    data.putExtra(EXTRA_H, wh[1]);
                    // The size is read after normalize has closed its stream, so it is the final
                    // JPEG length.
                    data.putExtra(EXTRA_SIZE, (double) dst.length());
                    data.putExtra(EXTRA_NAME, dst.getName());
                    setResult(Activity.RESULT_OK, data);
                    finish(); // результат отдаём до сохранения в альбом
                });
                // This runs on WORK after finish has been posted. toGallery uses the application
                // context for that reason, and failures are ignored because the result has already
                // been delivered.
                if (saveGallery) {
                    // Copies the raw CameraX file, not the normalized dst.
                    try { toGallery(raw, "Prizrak_" + ts + ".jpg"); }
                    catch (Throwable ignore) {}
                }
                // The raw file is deleted only after the gallery copy, because that copy reads
                // from it.
                raw.delete();
            }
            @Override public void onError(ImageCaptureException e) {
                runOnUiThread(() -> {
                    // After an error the activity stays open, so busy and the shutter are reset to
                    // allow another try.
                    busy = false;
                    shutter.setEnabled(true);
                    shutter.setAlpha(1f);
                    spinner.setVisibility(View.GONE);
                    Toast.makeText(PrizrakCameraActivity.this,
                            getString(R.string.cam_failed), Toast.LENGTH_SHORT).show();
                });
                raw.delete();
            }
        });
    }

    // ───── Нормализация сырого снимка ─────

    /**
     * Декод с inSampleSize до MAX_SIDE, поворот/отражение матрицей по EXIF,
     * ужатие до MAX_SIDE — затем JPEG в out.
     * @return {w, h} итоговых пикселей
     */
    static int[] normalize(File raw, File out) throws Exception {
        // Falls back to NORMAL when the EXIF data cannot be read, which leaves the pixels
        // unrotated.
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            orientation = new ExifInterface(raw.getAbsolutePath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
        } catch (Throwable ignore) {}

        BitmapFactory.Options o = new BitmapFactory.Options();
        // The first pass reads only the dimensions, without allocating pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(raw.getAbsolutePath(), o);
        // A file that cannot be decoded reports non-positive bounds; here that is treated as an
        // error.
        if (o.outWidth <= 0 || o.outHeight <= 0) throw new Exception("пустой снимок");

        int sample = 1;
        while (Math.max(o.outWidth, o.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2;

        Bitmap bmp = null;
        // Up to three decodes are tried. Each OutOfMemoryError halves the resolution again; a
        // plain null result retries at the same sample.
        for (int attempt = 0; attempt < 3 && bmp == null; attempt++) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            try {
                bmp = BitmapFactory.decodeFile(raw.getAbsolutePath(), opts);
            } catch (OutOfMemoryError oom) {
                sample *= 2; // ужать и повторить
            }
        }
        if (bmp == null) throw new Exception("не удалось прочитать снимок");

        int w = bmp.getWidth(), h = bmp.getHeight();
        // Scale is at most 1, so images are never enlarged. For example, 4000×3000 gives 2560/4000
        // = 0.64, which yields 2560×1920.
        float scale = Math.min(1f, (float) MAX_SIDE / Math.max(w, h));
        Matrix m = orientMatrix(orientation);
        // Scaling is appended after the orientation transform, so one createBitmap call both turns
        // and shrinks the image.
        if (scale < 1f) m.postScale(scale, scale);

        Bitmap normalized;
        // ORIENTATION_NORMAL is 1, so values 2–8 need a transform; UNDEFINED (0) and NORMAL reuse
        // the decoded bitmap as-is.
        if (scale < 1f || orientation > ExifInterface.ORIENTATION_NORMAL) {
            normalized = Bitmap.createBitmap(bmp, 0, 0, w, h, m, true);
        } else {
            normalized = bmp;
        }
        try (OutputStream os = new FileOutputStream(out)) {
            normalized.compress(Bitmap.CompressFormat.JPEG, JPEG_Q, os);
        }
        // Dimensions are read from the transformed bitmap, so a 90° turn swaps width and height in
        // the result.
        int fw = normalized.getWidth(), fh = normalized.getHeight();
        // Recycles the transformed copy separately only when createBitmap produced a new bitmap.
        if (normalized != bmp) normalized.recycle();
        bmp.recycle();
        return new int[]{ fw, fh };
    }

    /** Матрица «EXIF-ориентация → прямо» (ORIENTATION_NORMAL = 1). */
    public static Matrix orientMatrix(int orientation) {
        // Starts as identity, so unknown codes leave the image unchanged.
        Matrix m = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:  m.setRotate(90f); break;
            case ExifInterface.ORIENTATION_ROTATE_180: m.setRotate(180f); break;
            case ExifInterface.ORIENTATION_ROTATE_270: m.setRotate(-90f); break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: m.setScale(-1f, 1f); break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                // A rotation followed by a horizontal mirror, equivalent to a vertical flip.
                m.setRotate(180f); m.postScale(-1f, 1f); break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                // Transpose and transverse both rotate by ±90° and then mirror, so they also swap
                // width and height.
                m.setRotate(90f); m.postScale(-1f, 1f); break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                m.setRotate(-90f); m.postScale(-1f, 1f); break;
            default: break; // NORMAL / UNDEFINED
        }
        return m;
    }

    /** Публикация снимка в MediaStore (Pictures/Prizrak) через ContentResolver.
     *  Только API 29+ — ниже просто не пишем. */
    private void toGallery(File src, String name) throws Exception {
        // Below API 29 it returns silently, and it also skips a source that no longer exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !src.isFile()) return;
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        cv.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Prizrak");
        // IS_PENDING=1 keeps the new entry hidden from other apps until the bytes are written.
        cv.put(MediaStore.Images.Media.IS_PENDING, 1);
        ContentResolver cr = getApplicationContext().getContentResolver();
        Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
        // A failed insert gives up quietly without creating anything.
        if (uri == null) return;
        try (InputStream is = new FileInputStream(src);
             OutputStream os = cr.openOutputStream(uri)) {
            // Streams the file in 64 KiB chunks instead of loading it whole.
            byte[] buf = new byte[65536];
            int r;
            while ((r = is.read(buf)) > 0) os.write(buf, 0, r);
        }
        ContentValues done = new ContentValues();
        done.put(MediaStore.Images.Media.IS_PENDING, 0);
        // Clearing IS_PENDING publishes the finished image to the gallery.
        cr.update(uri, done, null, null);
    }

    private File camDir() {
        File d = new File(getCacheDir(), "camera");
        // The directory is created lazily, so cleanup and capture both work on a first run.
        if (!d.isDirectory()) d.mkdirs();
        return d;
    }

    private void cleanupOld() {
        WORK.execute(() -> {
            try {
                File[] fs = camDir().listFiles();
                if (fs == null) return;
                // The cutoff is 24 × 60 × 60 × 1000 = 86,400,000 ms before now; both raw and final
                // files older than that are deleted.
                long cutoff = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
                for (File f : fs) if (f.lastModified() < cutoff) f.delete();
            } catch (Throwable ignore) {}
        });
    }

    /**
     * Reports a failure to the caller through EXTRA_ERROR, then closes.
     */
    private void fail(String msg) {
        Intent data = new Intent();
        data.putExtra(EXTRA_ERROR, msg);
        setResult(Activity.RESULT_CANCELED, data);
        finish();
    }

    @Override protected void onDestroy() {
        // Releases every bound use case so the camera device is freed when the activity goes away.
        try { if (provider != null) provider.unbindAll(); } catch (Throwable ignore) {}
        super.onDestroy();
    }

    // ───── UI ─────

    private TextView iconButton(String glyph, int sp) {
        TextView b = new TextView(this);
        b.setText(glyph);
        b.setTextColor(Color.WHITE);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        b.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        // 0x55 alpha on black gives a translucent dark backdrop. A 28dp radius on a 56dp-high
        // button makes the ends fully round.
        bg.setColor(0x55000000);
        bg.setCornerRadius(dp(28));
        b.setBackground(bg);
        return b;
    }

    private int dp(int v) {
        // Rounds to the nearest pixel. At density 2.75, dp(56) = 154 + 0.5, which truncates to
        // 154.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Кнопка спуска: кольцо и круглая заливка, уменьшающаяся при нажатии. */
    static class Shutter extends View {
        private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        Shutter(Context c) {
            super(c);
            ring.setColor(Color.WHITE);
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(4f * c.getResources().getDisplayMetrics().density);
            fill.setColor(Color.WHITE);
            setClickable(true);
        }
        @Override protected void onDraw(Canvas cv) {
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            // The radius fits the smaller half-side, so a non-square view still draws a circle.
            float r = Math.min(cx, cy);
            cv.drawCircle(cx, cy, r - ring.getStrokeWidth(), ring);
            // The fill leaves a gap of 1.6 stroke widths inside the ring and shrinks to 86% while
            // pressed. For example, at 78px radius and an 8px stroke, it is 57.2px, or about
            // 49.2px when pressed.
            float inner = (r - ring.getStrokeWidth() * 2.6f) * (isPressed() ? 0.86f : 1f);
            cv.drawCircle(cx, cy, inner, fill);
        }
        @Override protected void drawableStateChanged() {
            super.drawableStateChanged();
            // Redraws whenever the pressed or enabled state changes, so the press shrink takes
            // effect.
            invalidate();
        }
    }
}
