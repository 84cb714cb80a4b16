package com.cyrerex.video;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** Call video engine: camera -> encoder -> sink, frames -> decoder -> remote view. */
public class PrizrakVideoModule extends ReactContextBaseJavaModule {

    public static PrizrakVideoModule instance;

    public interface FrameSink {
        void onVideo(boolean key, byte[] data, int off, int len);
        void onVideoConfig(int w, int h);
    }

    private final int videoWidth = 640;
    private final int videoHeight = 480;
    private final ReactApplicationContext ctx;
    private volatile FrameSink sink;

    // ---- capture state (touched on the background thread) ----
    private CameraDevice camera;
    private CameraCaptureSession session;
    private HandlerThread bgThread;
    private volatile Handler bgHandler;
    private volatile MediaCodec encoder;
    private Surface encoderSurface;
    private byte[] codecConfig;
    private boolean front = true;
    private volatile Surface localSurface;

    // ---- decode state (guarded by this) ----
    private MediaCodec decoder;
    private String decMime;
    private int decW, decH;
    private Surface decSurface;
    private volatile Surface remoteSurface;
    private final AtomicBoolean decodeDropped = new AtomicBoolean(false);

    public PrizrakVideoModule(ReactApplicationContext ctx) {
        super(ctx);
        this.ctx = ctx;
        instance = this;
    }

    @Override public String getName() { return "PrizrakVideo"; }

    public void attachSink(FrameSink sink) { this.sink = sink; }

    /** "h264" is H.264, anything else VP8. */
    private static String mime(String codec) {
        return "h264".equals(codec) ? MediaFormat.MIMETYPE_VIDEO_AVC : MediaFormat.MIMETYPE_VIDEO_VP8;
    }

    /**
     * Role "remote" is where decoded frames are drawn; any other role is the local camera preview.
     * A running camera restarts its session so the preview joins or leaves its targets.
     */
    public void setSurface(String role, Surface surface) {
        if ("remote".equals(role)) {
            remoteSurface = surface;
            return;
        }
        localSurface = surface;
        Handler h = bgHandler;
        if (h != null) h.post(this::createSession);
    }

    /** Any facing other than "back" is the front camera. */
    public void startCaptureNative(String facing, final String codec) {
        front = !"back".equals(facing);
        bgThread = new HandlerThread("pzr-video");
        bgThread.start();
        bgHandler = new Handler(bgThread.getLooper());
        bgHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    startEncoder(codec);
                    openCamera();
                } catch (Throwable t) {
                    cleanupCapture();
                }
            }
        });
    }

    /** Encoder fed by the camera through its input surface; the sink learns the size first. */
    private void startEncoder(String codec) throws Exception {
        String mime = mime(codec);
        MediaFormat f = MediaFormat.createVideoFormat(mime, videoWidth, videoHeight);
        f.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // The call starts at 500 kbps (CallSession's first rate) and 15 frames a second.
        f.setInteger(MediaFormat.KEY_BIT_RATE, 500000);
        f.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
        f.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        MediaCodec e = MediaCodec.createEncoderByType(mime);
        e.setCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec c, int index) {}

            @Override
            public void onOutputBufferAvailable(MediaCodec c, int index, MediaCodec.BufferInfo info) {
                onEncoded(c, index, info);
            }

            @Override
            public void onError(MediaCodec c, MediaCodec.CodecException err) {}

            @Override
            public void onOutputFormatChanged(MediaCodec c, MediaFormat format) {}
        }, bgHandler);
        e.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoderSurface = e.createInputSurface();
        e.start();
        encoder = e;
        FrameSink s = sink;
        if (s != null) s.onVideoConfig(videoWidth, videoHeight);
    }

    private void onEncoded(MediaCodec c, int index, MediaCodec.BufferInfo info) {
        try {
            // Flags and bytes are read before the buffer goes back to the codec.
            int flags = info.flags;
            ByteBuffer out = c.getOutputBuffer(index);
            byte[] data = new byte[info.size];
            out.position(info.offset);
            out.get(data);
            c.releaseOutputBuffer(index, false);
            // The codec's own config (H.264 SPS/PPS) goes out in front of every key frame, so a
            // decoder can start at any of them.
            if ((flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                codecConfig = data;
                return;
            }
            boolean key = (flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
            if (key && codecConfig != null) {
                byte[] k = new byte[codecConfig.length + data.length];
                System.arraycopy(codecConfig, 0, k, 0, codecConfig.length);
                System.arraycopy(data, 0, k, codecConfig.length, data.length);
                data = k;
            }
            FrameSink s = sink;
            // The size goes out again with every key frame, so a peer that joined later decodes it.
            if (s != null && key) s.onVideoConfig(videoWidth, videoHeight);
            if (s != null && data.length > 0) s.onVideo(key, data, 0, data.length);
        } catch (Throwable ignored) {
        }
    }

    private void openCamera() throws Exception {
        CameraManager manager = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
        String id = pickCamera(manager);
        if (id == null) throw new Exception("no camera");
        manager.openCamera(id, new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice device) {
                camera = device;
                createSession();
            }

            @Override
            public void onDisconnected(CameraDevice device) {
                device.close();
                if (camera == device) camera = null;
            }

            @Override
            public void onError(CameraDevice device, int error) {
                onDisconnected(device);
            }
        }, bgHandler);
    }

    /** The camera facing the wanted side, else the first one. */
    private String pickCamera(CameraManager manager) throws CameraAccessException {
        String[] ids = manager.getCameraIdList();
        int wanted = front ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        for (String id : ids) {
            Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == wanted) return id;
        }
        return ids.length > 0 ? ids[0] : null;
    }

    /** Repeating request into the encoder's surface and, when the view has one, the preview. */
    private void createSession() {
        final CameraDevice cam = camera;
        if (cam == null) return;
        try {
            final List<Surface> targets = new ArrayList<>();
            if (localSurface != null) targets.add(localSurface);
            targets.add(encoderSurface);
            cam.createCaptureSession(targets, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession s) {
                    session = s;
                    try {
                        CaptureRequest.Builder b = cam.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                        for (Surface t : targets) b.addTarget(t);
                        s.setRepeatingRequest(b.build(), null, bgHandler);
                    } catch (Throwable ignored) {
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession s) {}
            }, bgHandler);
        } catch (Throwable ignored) {
        }
    }

    private void closeCamera() {
        try {
            if (session != null) session.close();
        } catch (Throwable ignored) {
        }
        session = null;
        try {
            if (camera != null) camera.close();
        } catch (Throwable ignored) {
        }
        camera = null;
    }

    private void cleanupCapture() {
        closeCamera();
        MediaCodec e = encoder;
        encoder = null;
        if (e != null) release(e);
        if (encoderSurface != null) encoderSurface.release();
        encoderSurface = null;
        codecConfig = null;
    }

    private static void release(MediaCodec c) {
        try {
            c.stop();
        } catch (Throwable ignored) {
        }
        try {
            c.release();
        } catch (Throwable ignored) {
        }
    }

    /** Ends capture and decoding; the background thread quits after its cleanup. */
    public void stopCaptureNative() {
        final HandlerThread t = bgThread;
        Handler h = bgHandler;
        bgThread = null;
        bgHandler = null;
        if (h != null) {
            h.post(new Runnable() {
                @Override
                public void run() {
                    cleanupCapture();
                    t.quitSafely();
                }
            });
        }
        releaseDecoder();
    }

    /** Closes the open camera and opens the one on the other side. */
    public void switchCameraNative() {
        Handler h = bgHandler;
        if (h == null) return;
        h.post(new Runnable() {
            @Override
            public void run() {
                closeCamera();
                front = !front;
                try {
                    openCamera();
                } catch (Throwable ignored) {
                }
            }
        });
    }

    public void setBitrateNative(int bps) {
        Bundle b = new Bundle();
        b.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bps);
        setEncoderParameters(b);
    }

    public void requestKeyframeNative() {
        Bundle b = new Bundle();
        b.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        setEncoderParameters(b);
    }

    private void setEncoderParameters(Bundle b) {
        MediaCodec e = encoder;
        if (e == null) return;
        try {
            e.setParameters(b);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Decodes one frame onto the remote view's surface. The decoder is made anew when codec, size
     * or surface change, and a new one starts only at a key frame. A frame it cannot take marks a
     * drop (and a failed decoder is released), which consumeDecodeDropped reports once.
     */
    public synchronized void decodeFrameBytes(byte[] data, boolean key, int w, int h, String codec) {
        try {
            String mime = mime(codec);
            Surface surface = remoteSurface;
            if (decoder == null || !mime.equals(decMime) || w != decW || h != decH || decSurface != surface) {
                releaseDecoder();
                if (!key) {
                    decodeDropped.set(true);
                    return;
                }
                MediaCodec d = MediaCodec.createDecoderByType(mime);
                d.configure(MediaFormat.createVideoFormat(mime, w, h), surface, null, 0);
                d.start();
                decoder = d;
                decMime = mime;
                decW = w;
                decH = h;
                decSurface = surface;
            }
            int i = decoder.dequeueInputBuffer(10_000);
            if (i < 0) {
                decodeDropped.set(true);
                return;
            }
            ByteBuffer in = decoder.getInputBuffer(i);
            in.clear();
            in.put(data);
            decoder.queueInputBuffer(i, 0, data.length, System.nanoTime() / 1000,
                    key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int o;
            while ((o = decoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (o >= 0) decoder.releaseOutputBuffer(o, true);
            }
        } catch (Throwable t) {
            decodeDropped.set(true);
            releaseDecoder();
        }
    }

    private synchronized void releaseDecoder() {
        MediaCodec d = decoder;
        decoder = null;
        if (d != null) release(d);
    }

    public boolean consumeDecodeDropped() { return decodeDropped.getAndSet(false); }
}
