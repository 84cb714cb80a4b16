/*
 * Robolectric tests of the PrizrakVideoNote module, with two shadows that keep what it passes to
 * MediaRecorder (the orientation hint) and to MediaPlayer (the surface). cameras grants camera and
 * microphone permission and registers one back and one front camera. view builds a note view
 * through its view manager and reports its texture as ready. recording waits for the module's
 * private recording flag and writes MP4 as the recorder output. field reads the module's and
 * view's private fields, so renames of those fields break these tests.
 */
package com.cyrerex.note;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Base64;
import android.view.Surface;

import com.cyrerex.testing.ReactHarness;
import com.cyrerex.testing.TestPromise;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.ThemedReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PrizrakVideoNoteModuleTest.HintRecorder.class, PrizrakVideoNoteModuleTest.SurfacePlayer.class})
public class PrizrakVideoNoteModuleTest {
    // Written as the recorder output and given to play; stopCapture and the play temp file must
    // return these exact bytes.
    private static final byte[] MP4 = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 9, 8, 7, 6};
    private final Application app = RuntimeEnvironment.getApplication();
    private final ReactHarness rn = new ReactHarness();
    private final PrizrakVideoNoteModule note = rn.module("PrizrakVideoNote");

    @Test
    public void recordsANoteIntoTheViewThenCancels() throws Exception {
        TestPromise p = new TestPromise(); note.startCapture("front", p);
        // Before cameras() grants permissions, the start rejects with no_perm.
        assertEquals("no_perm", p.awaitReject());

        cameras();
        PrizrakNoteView view = view("record");
        // A record-role view is mirrored horizontally with scaleX -1.
        assertEquals(-1f, view.getScaleX(), 0);

        note.startCapture("front", p = new TestPromise()); assertEquals(true, p.await());
        ShadowMediaRecorder rec = recording();
        // The recorder previews into the same Surface object the view made from its texture.
        assertSame(field(view, "surface"), field(note, "previewSurface"));
        assertEquals(MediaRecorder.VideoSource.SURFACE, rec.getVideoSource());
        assertEquals(640, rec.getVideoWidth());
        assertEquals(61000, rec.getMaxDuration());
        // 180 is the sensor orientation of the front camera registered in cameras(), which the
        // recorder receives as its orientation hint.
        assertEquals(180, ((HintRecorder) rec).hint);
        // A max-duration info callback must raise exactly one PrizrakNoteMaxDuration event.
        rec.getInfoListener().onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertEquals(1, rn.events("PrizrakNoteMaxDuration").size());
        note.stopCapture(p = new TestPromise());
        JavaOnlyMap m = (JavaOnlyMap) p.await();
        assertArrayEquals(MP4, Base64.decode(m.getString("data"), Base64.NO_WRAP));
        assertTrue(m.getDouble("durationMs") >= 0);
        // After stop, the recorder is released and its output file is deleted; the bytes only
        // leave as base64 in the result.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, rec.getState());
        assertFalse(new File(rec.getOutputPath()).exists());

        note.startCapture("back", p = new TestPromise()); p.await();
        rec = recording();
        // The back camera was registered with orientation 90.
        assertEquals(90, ((HintRecorder) rec).hint);
        note.cancelCapture(p = new TestPromise()); p.await();
        // The cancel promise resolves before the release is done, so the looper is idled up to 400
        // times until the recorder reaches released.
        for (int i = 0; i < 400 && rec.getState() != ShadowMediaRecorder.STATE_RELEASED; i++) ReactHarness.idle();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, rec.getState());
        assertFalse(new File(rec.getOutputPath()).exists());
        assertTrue(rn.events("PrizrakNoteError").isEmpty());
    }

    @Test
    public void aStopOrSecondStartDuringTheStartLeavesNoCaptureRunning() throws Exception {
        cameras();
        // No preview view yet, so the start is still waiting for one.
        TestPromise p = new TestPromise(); note.startCapture("front", p);
        // bgThread is the thread doing the pending start; the second start must leave it in place.
        Thread bg = (Thread) field(note, "bgThread");
        note.startCapture("front", new TestPromise());
        assertSame(bg, field(note, "bgThread"));
        note.stopCapture(p = new TestPromise());
        // The start has not begun recording yet, so stop rejects with not_recording.
        assertEquals("not_recording", p.awaitReject());
        bg.join(10_000);
        assertFalse(bg.isAlive());
        // After the start thread ends, neither a recording flag nor an open camera is left.
        assertFalse((boolean) field(note, "recording"));
        assertNull(field(note, "camera"));
    }

    @Test
    public void playsANoteWithProgress() throws Exception {
        // Every data source reports 2000 ms, which play resolves as 2.0.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        MediaPlayer[] mp = new MediaPlayer[1];
        // The create listener captures the player so its shadow's surface and state can be read.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mp[0] = player);
        TestPromise p = new TestPromise(); note.play("n1", Base64.encodeToString(MP4, Base64.NO_WRAP), p);
        assertEquals(2.0, p.await());
        // The view comes after play, and its role changes once its texture is ready.
        PrizrakNoteView view = view("record");
        view.setRole("play");
        // Switching to play moves the view's surface from preview to playback and into the player.
        assertNull(field(note, "previewSurface"));
        assertSame(field(view, "surface"), field(note, "playSurface"));
        assertSame(field(view, "surface"), ((SurfacePlayer) shadowOf(mp[0])).surface);
        // The note is played from a cache file with the pzr-noteplay prefix, which stopPlay must
        // delete.
        File[] files = app.getCacheDir().listFiles((d, n) -> n.startsWith("pzr-noteplay"));
        assertArrayEquals(MP4, Files.readAllBytes(files[0].toPath()));
        // 300 ms of main-looper time is enough for at least one progress event while playing.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        JavaOnlyMap ev = progress();
        assertEquals("n1", ev.getString("id"));
        assertTrue(ev.getBoolean("playing"));
        note.stopPlay(p = new TestPromise()); p.await();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp[0]).getState());
        assertFalse(files[0].exists());

        note.play("n2", Base64.encodeToString(MP4, Base64.NO_WRAP), p = new TestPromise()); p.await();
        // Idling past the 2000 ms duration must end with an ended event at position 2.0.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        ev = progress();
        assertEquals("n2", ev.getString("id"));
        assertTrue(ev.getBoolean("ended"));
        assertEquals(2.0, ev.getDouble("pos"), 0);
    }

    // Builds characteristics carrying only lens facing and sensor orientation.
    private static CameraCharacteristics camera(int facing, int orientation) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(c).set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        return c;
    }

    /** Robolectric's recorder, keeping the orientation hint a phone's recorder writes into the file. */
    @Implements(MediaRecorder.class)
    public static class HintRecorder extends ShadowMediaRecorder {
        /**
         * -1 until the module sets a hint.
         */
        int hint = -1;

        @Implementation
        protected void setOrientationHint(int degrees) { hint = degrees; }
    }

    /** Robolectric's player, keeping the surface that it would draw into. */
    @Implements(MediaPlayer.class)
    public static class SurfacePlayer extends ShadowMediaPlayer {
        /**
         * The last surface handed to setSurface.
         */
        Surface surface;

        @Implementation
        protected void setSurface(Surface s) { surface = s; }
    }

    private void cameras() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CameraManager cams = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Camera 0 faces back at 90 degrees and camera 1 faces front at 180, the hints asserted in
        // the first test.
        shadowOf(cams).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, 90));
        shadowOf(cams).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, 180));
    }

    /** A PrizrakNoteView as React Native makes it, whose texture the window has made ready. */
    private PrizrakNoteView view(String role) {
        // Takes the second view manager the harness registered and makes a view with a themed
        // context around the harness context.
        PrizrakNoteViewManager mgr = (PrizrakNoteViewManager) rn.views.get(1);
        PrizrakNoteView v = mgr.createViewInstance(new ThemedReactContext(rn.ctx, rn.ctx));
        mgr.setRole(v, role);
        SurfaceTexture st = new SurfaceTexture(0);
        v.setSurfaceTexture(st);
        // Calling the listener directly plays the part of the window making the texture available
        // at 240 by 240.
        v.getSurfaceTextureListener().onSurfaceTextureAvailable(st, 240, 240);
        return v;
    }

    /** Waits until the camera feeds the recorder; writes the mp4 the device's recorder would (the shadow writes none). */
    private ShadowMediaRecorder recording() throws Exception {
        // Idles up to 400 times for the background start to set recording.
        for (int i = 0; i < 400 && !(boolean) field(note, "recording"); i++) ReactHarness.idle();
        ShadowMediaRecorder rec = shadowOf((MediaRecorder) field(note, "recorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
        Files.write(new File(rec.getOutputPath()).toPath(), MP4);
        return rec;
    }

    private JavaOnlyMap progress() {
        List<Object> l = rn.events("PrizrakNoteProgress");
        return (JavaOnlyMap) l.get(l.size() - 1);
    }

    // getDeclaredField looks only at the object's own class, so a field declared in a superclass
    // is not found.
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
