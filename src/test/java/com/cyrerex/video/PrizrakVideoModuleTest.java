/*
 * Robolectric tests of the video module, alone and inside a call. @Before registers two cameras
 * and shadow VP8 and H.264 codecs whose callbacks record encoder formats, decoder formats with
 * their surfaces, and decoded frames. The tests read these shared lists. Call tests connect
 * through a stubs relay server. Peer plays the far phone over a socket to read what the encoder
 * sends and to inject frames for the decoder. Other tests drive the module directly: codec choice,
 * decoder recreation, drop flags, view surfaces and camera switching. Work crosses threads, so
 * results are awaited with until.
 */
package com.cyrerex.video;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;

import com.cyrerex.call.Crypto;
import com.cyrerex.call.Packet;
import com.cyrerex.call.PrizrakCallModule;
import com.cyrerex.call.Srtp;
import com.cyrerex.call.Stealth;
import com.cyrerex.stubs.PrizrakServer;
import com.cyrerex.testing.ReactHarness;
import com.cyrerex.testing.TestPromise;
import com.facebook.react.uimanager.ThemedReactContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrizrakVideoModuleTest {
    /**
     * The call key as a 64-character hex string. connect passes it as given and Peer turns it into
     * bytes, so both ends use the same key.
     */
    static final String KEY = "5a".repeat(32);
    /**
     * FRAME starts with a non-zero byte, so the stub decoder accepts it. The key-frame packet is
     * expected to carry CSD's five bytes followed by FRAME's four.
     */
    static final byte[] FRAME = {9, 8, 7, 6}, CSD = {0, 0, 0, 1, 103};
    ReactHarness rn;
    /** Each decoder configuration: format, output surface; then every frame it decoded. */
    final List<Object[]> decoders = new CopyOnWriteArrayList<>();
    /**
     * The codec shadows are process-wide, so frames decoded by any module in the JVM, including a
     * second harness's, land here.
     */
    final List<byte[]> decoded = new CopyOnWriteArrayList<>();
    final List<MediaFormat> encoders = new CopyOnWriteArrayList<>();

    /** The phone: a back camera "0", a front camera "1", VP8 and H.264 codecs (Robolectric's shadows). */
    @Before
    public void device() {
        // With LENS_FACING_FRONT = 0 and LENS_FACING_BACK = 1, i = 0 registers a front camera as
        // "1" and i = 1 a back camera as "0".
        CameraManager cm = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        for (int i = 0; i < 2; i++) {
            CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(c).set(CameraCharacteristics.LENS_FACING, i);
            shadowOf(cm).addCamera("" + (1 - i), c);
        }
        for (String mime : new String[] {MediaFormat.MIMETYPE_VIDEO_VP8, MediaFormat.MIMETYPE_VIDEO_AVC}) {
            ShadowMediaCodec.addEncoder(mime, new CodecConfig(512, 512, new CodecConfig.Codec() {
                public void process(ByteBuffer in, ByteBuffer out) { out.put(in); }
                public void onConfigured(MediaFormat f, Surface s, android.media.MediaCrypto c, int fl) { encoders.add(f); }
            }));
            // The decoder fails on a frame that starts with 0, as on a broken frame.
            ShadowMediaCodec.addDecoder(mime, new CodecConfig(512, 512, new CodecConfig.Codec() {
                // Copies the input out as one decoded frame; a leading 0 byte throws instead,
                // which the module is expected to report as a drop.
                public void process(ByteBuffer in, ByteBuffer out) {
                    byte[] b = new byte[in.remaining()];
                    in.get(b);
                    if (b[0] == 0) throw new IllegalStateException("broken frame");
                    decoded.add(b);
                }
                // The surface is recorded as given; it is null when no remote view has a texture.
                public void onConfigured(MediaFormat f, Surface s, android.media.MediaCrypto c, int fl) { decoders.add(new Object[] {f, s}); }
            }));
        }
        rn = new ReactHarness();
    }

    @Test
    public void videoCallSendsTheEncodedCameraAndDecodesThePeerOntoTheRemoteView() throws Exception {
        try (PrizrakServer server = PrizrakServer.start(0, 0, 0, 0); Peer far = new Peer(server.relayPort())) {
            // The remote view gets its texture before the call starts, so the first decoder can
            // receive a surface (asserted below).
            texture(view("remote"));
            connect(server, "h264");
            // The camera's frames reach the encoder's input surface on a phone; the shadows carry none,
            // so the test puts them into the running encoder as the camera would: config, then a key frame.
            MediaCodec enc = until(() -> ReflectionHelpers.getField(PrizrakVideoModule.instance, "encoder"));
            feed(enc, CSD, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
            feed(enc, FRAME, MediaCodec.BUFFER_FLAG_KEY_FRAME);
            // next(2) discards other packet types until one of type 2, which the assertions read
            // as the video config; next(3) does the same for the key frame.
            byte[] cfg = far.next(2), key = far.next(3);
            assertEquals("h264", Packet.parseVideoCodec(cfg));
            assertArrayEquals(new int[] {640, 480}, Packet.parseVideoConfig(cfg));
            assertTrue(Packet.isKey(key));
            // Bytes from offset 10 onward are the frame data: the config bytes fed earlier, then
            // FRAME.
            assertArrayEquals(new byte[] {0, 0, 0, 1, 103, 9, 8, 7, 6}, Arrays.copyOfRange(key, 10, key.length));

            // The peer announces VP8 at 320x240 and sends FRAME as one chunk, so the phone should
            // configure a VP8 decoder of that width.
            far.send(Packet.videoConfig("vp8", 320, 240));
            far.send(Packet.chunk(true, true, 0, FRAME, 0, FRAME.length));
            assertArrayEquals(FRAME, until(() -> decoded.isEmpty() ? null : decoded.get(0)));
            MediaFormat f = (MediaFormat) decoders.get(0)[0];
            assertEquals(MediaFormat.MIMETYPE_VIDEO_VP8, f.getString(MediaFormat.KEY_MIME));
            assertEquals(320, f.getInteger(MediaFormat.KEY_WIDTH));
            assertNotNull(decoders.get(0)[1]);
        }
    }

    @Test
    public void aPeerThatJoinsTheRelayLaterDecodesTheCallersH264() throws Exception {
        try (PrizrakServer server = PrizrakServer.start(0, 0, 0, 0)) {
            connect(server, "h264");   // alone on the relay: the config sent at the encoder's start is lost
            MediaCodec enc = until(() -> ReflectionHelpers.getField(rn.module("PrizrakVideo"), "encoder"));
            // A second harness connects as "bob" on the same call id and key.
            ReactHarness peer = new ReactHarness();
            TestPromise p = new TestPromise();
            peer.<PrizrakCallModule>module("PrizrakCall").connect("127.0.0.1", server.relayPort(), "bob", "t", "c1", KEY, true, "h264", p);
            assertEquals(true, p.await());
            // Key frames, as the caller's camera gives them, until the peer decodes one with an H.264 decoder.
            until(() -> {
                feed(enc, FRAME, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                return decoders.stream().anyMatch(d -> MediaFormat.MIMETYPE_VIDEO_AVC.equals(((MediaFormat) d[0]).getString(MediaFormat.KEY_MIME))) ? true : null;
            });
        }
    }

    @Test
    public void peerLossReportAndPliReachTheRunningEncoder() throws Exception {
        try (PrizrakServer server = PrizrakServer.start(0, 0, 0, 0); Peer far = new Peer(server.relayPort())) {
            connect(server, "vp8");
            // setParameters is native, and Robolectric's codec neither records nor applies it, so a
            // Mockito mock takes the running encoder's place to show what reaches it.
            until(() -> ReflectionHelpers.getField(PrizrakVideoModule.instance, "encoder"));
            // The mock replaces the running encoder only after capture has set the real one;
            // otherwise the module could overwrite the mock.
            MediaCodec enc = mock(MediaCodec.class);
            List<Bundle> got = new CopyOnWriteArrayList<>();
            doAnswer(i -> got.add(i.getArgument(0))).when(enc).setParameters(any());
            ReflectionHelpers.setField(PrizrakVideoModule.instance, "encoder", enc);
            // Heavy loss cuts the rate to its 150 kbps floor (the backlog ticks may raise it between reports).
            for (int i = 0; i < 10; i++) far.send(Packet.report(1000));
            far.send(Packet.pli());
            // Passes once any setParameters carried exactly 150000 and any one requested a sync
            // frame after the PLI. Later calls with other rates do not matter.
            until(() -> got.stream().anyMatch(x -> x.getInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE) == 150000)
                    && got.stream().anyMatch(x -> x.containsKey(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME)) ? true : null);
        }
    }

    @Test
    public void switchCameraReopensTheOtherCamera() throws Exception {
        try (PrizrakServer server = PrizrakServer.start(0, 0, 0, 0); Peer far = new Peer(server.relayPort())) {
            PrizrakCallModule call = connect(server, "vp8");
            // The first camera opened is "1", the one registered with LENS_FACING 0; after the
            // switch it should be "0".
            assertEquals("1", until(() -> open("1")));
            call.switchCamera();
            assertEquals("0", until(() -> open("0")));
        }
    }

    @Test
    public void codecChoiceDecoderRecreationAndDrops() {
        PrizrakVideoModule vm = rn.module("PrizrakVideo");
        vm.startCaptureNative("back", "h264");
        assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, until(() -> encoders.isEmpty() ? null : encoders.get(0)).getString(MediaFormat.KEY_MIME));
        vm.stopCaptureNative();
        // "av1" has no codec registered here; the module's second encoder is expected to be VP8.
        vm.startCaptureNative("front", "av1");
        assertEquals(MediaFormat.MIMETYPE_VIDEO_VP8, until(() -> encoders.size() < 2 ? null : encoders.get(1)).getString(MediaFormat.KEY_MIME));
        vm.stopCaptureNative();

        // 320x240 key then non-key: one decoder, two frames, no drop. 640x480 non-key: dropped, no
        // decoder. 640x480 key: decoder 2. H.264 key: decoder 3. That gives 3 decoders and 4
        // decoded frames.
        vm.decodeFrameBytes(FRAME, true, 320, 240, "vp8");
        vm.decodeFrameBytes(FRAME, false, 320, 240, "vp8");
        assertEquals(1, decoders.size());
        assertFalse(vm.consumeDecodeDropped());
        vm.decodeFrameBytes(FRAME, false, 640, 480, "vp8");   // a new size needs a key frame
        assertTrue(vm.consumeDecodeDropped());
        vm.decodeFrameBytes(FRAME, true, 640, 480, "vp8");
        vm.decodeFrameBytes(FRAME, true, 640, 480, "h264");
        assertEquals(3, decoders.size());
        assertEquals(640, ((MediaFormat) decoders.get(1)[0]).getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, ((MediaFormat) decoders.get(2)[0]).getString(MediaFormat.KEY_MIME));
        assertEquals(4, decoded.size());

        // The leading 0 makes the stub decoder throw, which sets the drop flag.
        // consumeDecodeDropped returns it once and clears it, so the second call is false.
        vm.decodeFrameBytes(new byte[] {0, 1}, true, 640, 480, "h264");
        assertTrue(vm.consumeDecodeDropped());
        assertFalse(vm.consumeDecodeDropped());
    }

    @Test
    public void viewRegistersAndUnregistersItsSurfaceByRole() {
        PrizrakVideoModule vm = rn.module("PrizrakVideo");
        PrizrakVideoView v = view("remote");
        SurfaceTexture st = texture(v);
        assertEquals(1f, v.getScaleX(), 0);
        vm.decodeFrameBytes(FRAME, true, 320, 240, "vp8");
        assertNotNull(decoders.get(0)[1]);
        // After the texture is destroyed, the next key frame configures a second decoder, this
        // time with no surface.
        v.getSurfaceTextureListener().onSurfaceTextureDestroyed(st);
        vm.decodeFrameBytes(FRAME, true, 320, 240, "vp8");
        assertNull(decoders.get(1)[1]);

        PrizrakVideoView local = view(null);
        // A view with no role is the local one, drawn mirrored with scaleX -1; the remote view
        // keeps 1.
        assertEquals(-1f, local.getScaleX(), 0);
    }

    private PrizrakCallModule connect(PrizrakServer server, String codec) {
        PrizrakCallModule call = rn.module("PrizrakCall");
        TestPromise p = new TestPromise();
        // Connects as "alice" on call "c1" with KEY and waits for connect to resolve true.
        call.connect("127.0.0.1", server.relayPort(), "alice", "t", "c1", KEY, true, codec, p);
        assertEquals(true, p.await());
        return call;
    }

    private PrizrakVideoView view(String role) {
        PrizrakVideoViewManager m = null;
        // The last PrizrakVideoViewManager among the harness's view managers is used.
        for (Object o : rn.views) if (o instanceof PrizrakVideoViewManager) m = (PrizrakVideoViewManager) o;
        PrizrakVideoView v = m.createViewInstance(new ThemedReactContext(rn.ctx, rn.ctx));
        m.setRole(v, role);
        return v;
    }

    /** The platform's part that Robolectric lacks for a TextureView: its texture comes. */
    private static SurfaceTexture texture(PrizrakVideoView v) {
        SurfaceTexture st = new SurfaceTexture(0);
        v.setSurfaceTexture(st);
        // The listener is called by hand, as the platform would when the texture becomes
        // available.
        v.getSurfaceTextureListener().onSurfaceTextureAvailable(st, 64, 64);
        return st;
    }

    /** A camera frame into the running encoder, once its input buffer is free again. */
    private static void feed(MediaCodec enc, byte[] b, int flags) {
        // Always uses input buffer 0. The codec throws IllegalStateException while it still holds
        // that buffer, and returning null makes until retry.
        until(() -> {
            try {
                enc.getInputBuffer(0).clear().put(b);
                enc.queueInputBuffer(0, 0, b.length, 0, flags);
                return true;
            } catch (IllegalStateException busy) {
                return null;
            }
        });
    }

    /** The id of the camera the phone opened last, once it is this one. */
    private static String open(String id) {
        // The shadow keeps the last opened device in a static field; null means no camera has been
        // opened yet.
        CameraDevice d = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
        return d != null && d.getId().equals(id) ? id : null;
    }

    /**
     * Returns the first non-null value, polling about every 5 ms for up to 5 s. Suppliers return
     * null to mean "not yet".
     */
    private static <T> T until(Supplier<T> s) {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ReactHarness.idle()) {
            T v = s.get();
            if (v != null) return v;
        }
        throw new AssertionError("timed out");
    }

    /**
     * The far phone, played by the test (one video module per JVM, so it cannot be a second
     * harness): it speaks the call's session protocol over the stubs relay as CallSession does,
     * Stealth frames carrying Srtp-protected Packet payloads.
     */
    static final class Peer implements AutoCloseable {
        /**
         * The frame key comes from the relay host string and the Srtp key from KEY; both must
         * match what the phone derives.
         */
        final byte[] fk = Stealth.frameKey("127.0.0.1"), key = Crypto.hexToBytes(KEY);
        final BlockingQueue<byte[]> in = new LinkedBlockingQueue<>();
        final Socket sock;
        final OutputStream out;
        /**
         * Count of payloads sent. send passes it as one argument and idx*20 as another, then
         * increments: first 0 and 0, then 1 and 20.
         */
        int idx;

        Peer(int port) throws Exception {
            sock = new Socket("127.0.0.1", port);
            out = sock.getOutputStream();
            // Joins the relay as "bob": a 17-byte buffer holding the auth token then 't', then
            // JSON with call id "c1", the id the phone connects with.
            write(ByteBuffer.allocate(17).put(Stealth.authToken("bob")).put((byte) 't').array());
            write(Crypto.utf8("{\"callId\":\"c1\"}"));
            // Each whole Stealth frame is unprotected with Srtp, and its private payload field is
            // queued for next().
            Stealth.Decoder dec = new Stealth.Decoder(fk, f -> in.add(ReflectionHelpers.getField(Srtp.unprotect(key, f), "payload")));
            Thread t = new Thread(() -> {
                byte[] b = new byte[16384];
                try {
                    // The reader stops when read returns 0 or less or throws, as it does once
                    // close() shuts the socket; it is a daemon, so it never keeps the JVM alive.
                    for (int n; (n = sock.getInputStream().read(b)) > 0; ) dec.feed(b, n);
                } catch (Exception ignored) {
                }
            });
            t.setDaemon(true);
            t.start();
        }

        void write(byte[] frame) throws Exception { out.write(Stealth.encodeFrame(fk, frame)); }

        void send(byte[] payload) throws Exception { write(Srtp.protect(key, idx, idx++ * 20L, 77, payload)); }

        /** The next payload of this type the phone sent. */
        byte[] next(int type) throws Exception {
            // Each poll waits up to 5 s; payloads of other types are dropped, not kept for later
            // calls.
            for (byte[] p; (p = in.poll(5, TimeUnit.SECONDS)) != null; ) if (Packet.type(p) == type) return p;
            throw new AssertionError("no packet of type " + type);
        }

        @Override public void close() throws Exception { sock.close(); }
    }
}
