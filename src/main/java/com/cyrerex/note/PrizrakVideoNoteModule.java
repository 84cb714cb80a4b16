/*
 * Records short video notes from a device camera and plays them back for a React Native bridge.
 * startCapture starts a background HandlerThread and waits briefly for a preview surface. It then
 * configures a MediaRecorder and opens a camera, and recording starts once the capture session is
 * configured. stopCapture stops the recorder on that same thread, reads the MP4 from the cache
 * directory, resolves it as Base64 and tears everything down. Playback runs on the main thread:
 * play writes Base64 data to a temporary file, plays it with a MediaPlayer and emits progress
 * every 100 ms, while setSurface routes view surfaces to the preview or the player.
 */
package com.cyrerex.note;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.view.Surface;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.cyrerex.audio.AppVolume;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PrizrakVideoNoteModule extends ReactContextBaseJavaModule {

    /**
     * Holds the most recently constructed module; each construction overwrites it.
     */
    public static PrizrakVideoNoteModule instance;

    /**
     * Passed to setVideoSize, so every note is encoded at 640x480.
     */
    private final int videoWidth = 640;
    private final int videoHeight = 480;
    // ---- camera state ----
    private CameraDevice camera;
    private CameraCaptureSession session;
    private HandlerThread bgThread;
    private MediaRecorder recorder;
    private Surface recorderSurface;
    private File recFile;
    private long recStartMs;
    /**
     * Volatile because onConfigured sets it on the background thread while startCapture and
     * stopCapture read it on the bridge thread.
     */
    private volatile boolean recording = false;
    /**
     * Used as the recorder's orientation hint; it keeps 270 unless pickCamera finds a camera
     * facing the wanted side that reports its sensor orientation.
     */
    private int sensorOrientation = 270;
    /**
     * Written by setSurface and polled by the start runnable on the background thread, hence
     * volatile.
     */
    private volatile Surface previewSurface;

    // ---- playback state ----
    private MediaPlayer player;
    private File playFile;
    private String playId;
    private volatile Surface playSurface;
    /**
     * The progress runnable currently scheduled, kept so stopProgress can remove exactly that
     * callback.
     */
    private Runnable prog;

    /**
     * All playback state is created, changed and released through this main-looper handler, so
     * play, stopPlay and completion never race each other.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ReactApplicationContext ctx;

    public PrizrakVideoNoteModule(ReactApplicationContext ctx) {
        super(ctx);
        // Applies app-wide volume changes to whatever player is live; the field is read once into
        // a local so a concurrent stopPlayInternal cannot null it between the check and the call,
        // and any throwable is swallowed.
        AppVolume.addSink(new AppVolume.Sink() {
            @Override
            public void onAppVolume(float f) {
                try {
                    MediaPlayer player = PrizrakVideoNoteModule.this.player;
                    if (player != null) {
                        player.setVolume(f, f);
                    }
                } catch (Throwable t) {}
            }
        });
        this.ctx = ctx;
        instance = this;
    }

    private Handler bgHandler;
    private boolean front = true;

    /**
     * Releases the session, then the recorder, then the camera, each in its own try so one failure
     * does not skip the rest, and deletes the recorded file. It leaves the background thread
     * running, so callers pair it with quitBg.
     */
    private void cleanupRecorder() {
        try {
            if (session != null) session.close();
        } catch (Throwable ignored) {
        }
        session = null;
        try {
            if (recorder != null) {
                recorder.reset();
                recorder.release();
            }
        } catch (Throwable ignored) {
        }
        recorder = null;
        try {
            if (camera != null) camera.close();
        } catch (Throwable ignored) {
        }
        camera = null;
        // The field is cleared before deleting, so a second cleanup finds nothing and deletes
        // nothing.
        File file = recFile;
        recFile = null;
        if (file != null) {
            try {
                file.delete();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Called from onOpened on the background thread; the preview surface is optional but the
     * recorder surface is always a target, so a note can be recorded with no visible preview.
     */
    public void createSession() {
        try {
            List<Surface> targets = new ArrayList<>();
            if (previewSurface != null) targets.add(previewSurface);
            targets.add(recorderSurface);
            camera.createCaptureSession(targets, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession configuredSession) {
                    session = configuredSession;
                    try {
                        CaptureRequest.Builder builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                        if (previewSurface != null) builder.addTarget(previewSurface);
                        builder.addTarget(recorderSurface);
                        builder.set(CaptureRequest.CONTROL_AF_MODE,
                                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                        // The recorder starts only after frames are being requested, and
                        // recStartMs marks that moment, which stopCapture uses as the start of the
                        // measured duration.
                        configuredSession.setRepeatingRequest(builder.build(), null, bgHandler);
                        recorder.start();
                        recStartMs = System.currentTimeMillis();
                        // Set only here, so a stopCapture that arrives before the session is
                        // configured sees no recording and cancels instead.
                        recording = true;
                    } catch (Throwable t) {
                        emitErr("req", t.getMessage());
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession f) {
                    emitErr("session", "configure failed");
                }
            }, bgHandler);
        } catch (Throwable t) {
            emitErr("session", t.getMessage());
        }
    }

    /**
     * Failures, such as a JavaScript context that is not ready, are dropped so native callbacks
     * never throw.
     */
    public void emit(String event, WritableMap payload) {
        try {
            ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(event, payload);
        } catch (Exception ignored) {
        }
    }

    /**
     * A null message becomes an empty string; where tells JavaScript which stage failed, such as
     * req, session, cam or start.
     */
    public void emitErr(String where, String message) {
        WritableMap payload = Arguments.createMap();
        payload.putString("where", where);
        payload.putString("message", message == null ? "" : message);
        emit("PrizrakNoteError", payload);
    }

    /**
     * Asynchronous: it returns as soon as the open is requested, and recording only begins later
     * in onOpened and createSession on the background handler.
     */
    private void openCamera() throws Exception {
        CameraManager manager = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
        String id = pickCamera(manager);
        if (id == null) {
            throw new Exception("камера не найдена");
        }
        manager.openCamera(id, new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice device) {
                // A stop or cancel during the start has already cleaned up, so the camera closes.
                if (recorder == null) { device.close(); return; }
                camera = device;
                createSession();
            }

            @Override
            public void onDisconnected(CameraDevice device) {
                device.close();
                camera = null;
            }

            @Override
            public void onError(CameraDevice device, int error) {
                // The numeric camera error code is sent as a string.
                emitErr("cam", "" + error);
                device.close();
                camera = null;
            }
        }, bgHandler);
    }

    // picks the camera facing the requested side, falling back to the first one
    private String pickCamera(CameraManager manager) throws CameraAccessException {
        // Has a side effect: sensorOrientation is updated only when a camera faces the wanted
        // side. With front false and cameras 0 (back) and 1 (front), it returns 0 and takes its
        // orientation; if none matches, ids[0] is returned and the old orientation kept, and an
        // empty list yields null.
        String[] ids = manager.getCameraIdList();
        int wanted = front ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        for (String id : ids) {
            CameraCharacteristics chars = manager.getCameraCharacteristics(id);
            Integer facing = chars.get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == wanted) {
                Integer orientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION);
                if (orientation != null) sensorOrientation = orientation;
                return id;
            }
        }
        return ids.length > 0 ? ids[0] : null;
    }

    /**
     * quitSafely lets messages already queued run first; when called from a runnable on that
     * thread, the thread exits after the current runnable returns.
     */
    private void quitBg() {
        HandlerThread thread = bgThread;
        bgThread = null;
        bgHandler = null;
        if (thread != null) {
            thread.quitSafely();
        }
    }

    /**
     * Reads the whole file into one array sized by its length; at about 2.1 Mbit/s for at most 61
     * s a note is roughly 16 MB, well inside the int range of the cast.
     */
    private byte[] readFile(File file) throws Exception {
        FileInputStream in = new FileInputStream(file);
        byte[] bytes;
        try {
            int len = (int) file.length();
            bytes = new byte[len];
            int off = 0;
            while (off < len) {
                int read = in.read(bytes, off, len - off);
                if (read > 0) {
                    off += read;
                }
            }
        } finally {
            try {
                in.close();
            } catch (Throwable ignored) {
            }
        }
        return bytes;
    }

    /**
     * MediaRecorder requires this order: sources, then output format, then encoders and
     * parameters, then output file, then prepare. The nanoTime suffix keeps consecutive recordings
     * from sharing a file name.
     */
    private void setupRecorder() throws Exception {
        recFile = new File(ctx.getCacheDir(), "pzr-note-" + System.nanoTime() + ".mp4");
        if (Build.VERSION.SDK_INT >= 31) {
            recorder = new MediaRecorder(ctx);
        } else {
            recorder = new MediaRecorder();
        }
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setVideoSize(videoWidth, videoHeight);
        recorder.setVideoFrameRate(24);
        recorder.setVideoEncodingBitRate(2000000);
        recorder.setAudioChannels(1);
        recorder.setAudioSamplingRate(44100);
        recorder.setAudioEncodingBitRate(96000);
        recorder.setOrientationHint(sensorOrientation);
        // 61000 ms is 61 seconds; reaching it triggers the info listener below, which emits
        // PrizrakNoteMaxDuration with an empty payload.
        recorder.setMaxDuration(61000);
        recorder.setOutputFile(recFile.getAbsolutePath());
        recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    emit("PrizrakNoteMaxDuration", Arguments.createMap());
                }
            }
        });
        recorder.prepare();
        // The input surface is only available after prepare, and createSession needs it as a
        // capture target.
        recorderSurface = recorder.getSurface();
    }

    /**
     * Cancels any earlier ticker, then reports position and duration in seconds every 100 ms while
     * the player is playing; for example 2500 ms gives pos 2.5. The runnable keeps rescheduling
     * itself while paused and stops only once the player field becomes null.
     */
    private void startProgress() {
        stopProgress();
        prog = new Runnable() {
            @Override
            public void run() {
                if (player == null) {
                    return;
                }
                try {
                    if (player.isPlaying()) {
                        WritableMap e = Arguments.createMap();
                        e.putString("id", playId);
                        e.putDouble("pos", player.getCurrentPosition() / 1000.0);
                        e.putDouble("dur", player.getDuration() / 1000.0);
                        e.putBoolean("playing", true);
                        e.putBoolean("ended", false);
                        emit("PrizrakNoteProgress", e);
                    }
                } catch (Throwable ignored) {
                }
                ui.postDelayed(this, 100);
            }
        };
        ui.postDelayed(prog, 100);
    }

    /**
     * Nulls the player field before stopping it so the ticker and the volume sink stop touching
     * it, then deletes the temporary playback file; it runs on the main thread.
     */
    private void stopPlayInternal() {
        stopProgress();
        MediaPlayer p = player;
        player = null;
        if (p != null) {
            try {
                p.stop();
            } catch (Throwable ignored) {
            }
            try {
                p.release();
            } catch (Throwable ignored) {
            }
        }
        File file = playFile;
        playFile = null;
        if (file != null) {
            try {
                file.delete();
            } catch (Throwable ignored) {
            }
        }
        playId = null;
    }

    private void stopProgress() {
        Runnable r = prog;
        if (r != null) {
            ui.removeCallbacks(r);
        }
        prog = null;
    }

    /**
     * Cleanup is posted to the background thread so it runs after any start work already queued
     * there; with no thread it runs inline. The promise resolves at once, before cleanup finishes,
     * and is null when stopCapture calls this.
     */
    @ReactMethod
    public void cancelCapture(Promise promise) {
        recording = false;
        Handler handler = bgHandler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    cleanupRecorder();
                    quitBg();
                }
            });
        } else {
            cleanupRecorder();
        }
        if (promise != null) promise.resolve(true);
    }

    @ReactMethod
    public void play(final String id, final String data, final Promise promise) {
        ui.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Ensures only one playback exists and deletes the previous note's temporary
                    // file before a new one is written.
                    stopPlayInternal();
                    // The playback surface may not be attached yet: setSurface hands it to the
                    // player when the view attaches it.
                    byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
                    playFile = new File(ctx.getCacheDir(), "pzr-noteplay-" + System.nanoTime() + ".mp4");
                    try (FileOutputStream fos = new FileOutputStream(playFile)) {
                        fos.write(bytes);
                        fos.flush();
                    }
                    player = new MediaPlayer();
                    if (playSurface != null) player.setSurface(playSurface);
                    player.setDataSource(playFile.getAbsolutePath());
                    player.prepare();
                    try { float v = AppVolume.get(); player.setVolume(v, v); } catch (Throwable ignored) {}
                    playId = id;
                    // On completion a final event reports pos equal to dur with ended true, then
                    // playback state and its file are released.
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            WritableMap e = Arguments.createMap();
                            e.putString("id", id);
                            double dur = mediaPlayer.getDuration() / 1000.0;
                            e.putDouble("pos", dur);
                            e.putDouble("dur", dur);
                            e.putBoolean("playing", false);
                            e.putBoolean("ended", true);
                            emit("PrizrakNoteProgress", e);
                            stopPlayInternal();
                        }
                    });
                    player.start();
                    startProgress();
                    if (promise != null) promise.resolve(player.getDuration() / 1000.0);
                } catch (Throwable t) {
                    // Also removes a partly written file when decoding, writing or preparing
                    // fails.
                    stopPlayInternal();
                    if (promise != null) promise.reject("play", t.getMessage(), t);
                }
            }
        });
    }

    /**
     * The id play selects the playback surface; any other id replaces the camera preview surface,
     * which is read only when a capture session is created.
     */
    public void setSurface(String id, Surface surface) {
        if ("play".equals(id)) {
            playSurface = surface;
            // Views call this on the main thread, where the player lives.
            MediaPlayer p = player;
            if (p != null) try { p.setSurface(surface); } catch (Throwable ignored) {}
        }
        else previewSurface = surface;
    }

    @ReactMethod
    public void startCapture(final String facing, final Promise promise) {
        // A second start while recording, or while a start is in progress, resolves true and keeps
        // the current one.
        if (recording || bgThread != null) {
            promise.resolve(true);
            return;
        }
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            promise.reject("no_perm", "Нет доступа к камере/микрофону");
            return;
        }
        // Anything other than back, including null, selects the front camera.
        front = !"back".equals(facing);
        // A non-null bgThread marks a start in progress until quitBg clears it.
        bgThread = new HandlerThread("pzr-note");
        bgThread.start();
        bgHandler = new Handler(bgThread.getLooper());
        bgHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits at most 40 x 25 ms = 1 second for a preview surface, then continues
                    // even without one.
                    for (int i = 0; i < 40 && previewSurface == null; i++) {
                        Thread.sleep(25);
                    }
                } catch (Throwable t) {
                    emitErr("start", t.getMessage());
                    cleanupRecorder();
                    quitBg();
                    promise.reject("note_start", t.getMessage(), t);
                    return;
                }
                try {
                    // The camera is picked first, so the recorder's hint is this camera's orientation.
                    pickCamera((CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE));
                    setupRecorder();
                    openCamera();
                    // Resolves once the camera open is requested, before recording begins; later
                    // failures reach JavaScript only as PrizrakNoteError events.
                    promise.resolve(true);
                } catch (Exception t) {
                    emitErr("start", t.getMessage());
                    cleanupRecorder();
                    quitBg();
                    promise.reject("note_start", t.getMessage(), t);
                }
            }
        });
    }

    @ReactMethod
    public void stopCapture(final Promise promise) {
        // Tears down whatever a start in progress has set up, on its background thread after the
        // start's own work, and quits that thread.
        if (!recording) {
            cancelCapture(null);
            promise.reject("not_recording", "Не идёт запись");
            return;
        }
        recording = false;
        // Wall-clock milliseconds from the moment recording started to this stop request, measured
        // on the calling thread rather than read from the file.
        final long dur = System.currentTimeMillis() - recStartMs;
        final Handler handler = bgHandler;
        if (handler == null) {
            promise.reject("no_bg", "нет потока");
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        // Frames stop flowing into the recorder surface before the recorder itself
                        // is stopped.
                        if (session != null) session.stopRepeating();
                    } catch (Throwable ignored) {
                    }
                    try {
                        recorder.stop();
                    } catch (Throwable e) {
                        // too-short recording — treat as fail.
                        cleanupRecorder();
                        quitBg();
                        promise.reject("too_short", "Слишком короткая запись");
                        return;
                    }

                    // h264 + aac.
                    byte[] bytes = readFile(recFile);
                    String base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);

                    cleanupRecorder();
                    quitBg();

                    WritableMap r = Arguments.createMap();
                    r.putString("data", base64);
                    r.putDouble("durationMs", dur);
                    promise.resolve(r);
                } catch (Throwable t) {
                    cleanupRecorder();
                    quitBg();
                    promise.reject("too_short", "Слишком короткая запись");
                }
            }
        });
    }

    @ReactMethod
    public void stopPlay(final Promise promise) {
        // Posted to the main thread so it is ordered with play and completion handling.
        ui.post(new Runnable() {
            @Override
            public void run() {
                stopPlayInternal();
                if (promise != null) promise.resolve(true);
            }
        });
    }

    /**
     * Empty by design: JavaScript's NativeEventEmitter calls this and removeListeners, and events
     * are sent through emit regardless.
     */
    @ReactMethod
    public void addListener(String eventName) {}

    @Override
    public String getName() {
        // JavaScript looks the module up under this name.
        return "PrizrakVideoNote";
    }

    @ReactMethod
    public void removeListeners(double count) {}
}
