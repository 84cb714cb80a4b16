/*
 * Robolectric tests that drive the voice module through a React test harness and check its promise
 * results and emitted events. They cover recording with pause, resume, stop and cancel, the 48-bar
 * waveform, playback with pause, seek, speed and natural end, proximity-driven earpiece routing,
 * and music mode with the equaliser. JUnit builds a fresh test object per test, so each test gets
 * its own harness, module and players list, while AppVolume and the shadow listeners set in
 * device() are static. The recorder shadow writes no file and measures nothing, so recording()
 * writes the container bytes itself and recordWithSamples() swaps the amplitude list through
 * reflection.
 */
package com.cyrerex.voice;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.audiofx.DynamicsProcessing;
import android.os.PowerManager;
import android.util.Base64;

import com.cyrerex.audio.AppVolume;
import com.cyrerex.testing.ReactHarness;
import com.cyrerex.testing.TestPromise;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrizrakVoiceModuleTest {
    /**
     * Sixteen bytes shaped like the head of an MP4 ftyp box with an M4A brand; tests compare them
     * byte for byte after the round trip, and their length, 16, is the size a stopped recording is
     * expected to report.
     */
    private static final byte[] M4A = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' ', 1, 2, 3, 4};
    /**
     * Field initialisers run once per test object, so every test starts with a new harness and
     * with a module looked up under its registered name.
     */
    private final ReactHarness rn = new ReactHarness();
    private final PrizrakVoiceModule voice = rn.module("PrizrakVoice");
    /**
     * Filled by the create listener in creation order, so index 0 is the player of the first play
     * in a test and index 1 the player of the second.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * NO_WRAP keeps the base64 free of line breaks, the same flag the recording result is decoded
     * with below.
     */
    private final String b64 = Base64.encodeToString(M4A, Base64.NO_WRAP);

    @Before
    public void device() {
        // The phone's decoder takes any message it is given: 3 s long.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Registered before every test so that this test object's own list receives each new
        // player shadow.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
    }

    @Test
    public void recordsWithPauseAndLevelsThenCancelDiscards() throws Exception {
        // Taken before start so the upper bound on dur is all wall time so far minus the 600 ms
        // pause; for example, 1450 ms elapsed allows at most 0.85 s.
        long t0 = System.currentTimeMillis();
        // startRecording resolves true once the recorder runs, and it must be awaited before
        // recording() reads the recorder field.
        TestPromise p = new TestPromise(); voice.startRecording(p); assertEquals(true, p.await());
        ShadowMediaRecorder rec = recording();
        assertEquals(MediaRecorder.AudioSource.MIC, rec.getAudioSource());
        talk(400);
        // Each TestPromise settles once, so every call gets a new one assigned to p.
        voice.pauseRecording(p = new TestPromise()); p.await();
        talk(600);
        voice.resumeRecording(p = new TestPromise()); p.await();
        talk(400);
        voice.stopRecording(p = new TestPromise());
        JavaOnlyMap m = (JavaOnlyMap) p.await();
        // The 800 ms talked at least, the 600 ms paused left out (a busy machine's delays count as talk).
        assertTrue(m.getDouble("dur") >= 0.8 && m.getDouble("dur") <= (System.currentTimeMillis() - t0 - 600) / 1000.0);
        assertArrayEquals(M4A, Base64.decode(m.getString("base64"), Base64.NO_WRAP));
        assertEquals(M4A.length, m.getInt("size"));
        assertEquals("audio/mp4", m.getString("mime"));
        assertEquals("m4a", m.getString("ext"));
        // The waveform has 48 bars in every test here, whether 96 samples or 3 were taken.
        assertEquals(48, m.getArray("wave").size());
        // After stop the result carries the bytes, and the recording file is expected to be gone.
        assertFalse(new File(rec.getOutputPath()).exists());
        // The last level event reads 0 once recording has stopped.
        assertEquals(0.0, last("PrizrakVoiceLevel").getDouble("level"), 0);

        voice.startRecording(p = new TestPromise()); p.await();
        rec = recording();
        voice.cancelRecording(p = new TestPromise()); p.await();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, rec.getState());
        assertFalse(new File(rec.getOutputPath()).exists());
    }

    @Test
    public void waveBucketsAndTooShort() throws Exception {
        // 96 samples: two a bar, averaged, scaled to the peak (20000 -> 31), never below 1.
        Integer[] many = new Integer[96];
        // Zero-filled so only the four set samples shape the bars: the pair (5000, 5000) gives
        // 5000/20000*31 = 7.75, shown as 8; zero pairs sit at the floor of 1; the last pair
        // averages 15000, giving 23.25, shown as 23.
        Arrays.fill(many, 0);
        many[0] = 5000; many[1] = 5000; many[94] = 20000; many[95] = 10000;
        List<Object> wave = recordWithSamples(many);
        assertEquals(Arrays.asList(8.0, 1.0, 1.0), wave.subList(0, 3));
        assertEquals(23.0, wave.get(47));
        // Fewer samples than bars: each bar reads one sample.
        wave = recordWithSamples(20000, 0, 10000);
        // With 3 samples and 48 bars, bar b reads sample b*3/48: bars 0 to 15 get 20000 (31), bars
        // 16 to 31 get 0 (raised to 1), and bars 32 to 47 get 10000 (15.5, shown as 16).
        assertEquals(Arrays.asList(31.0, 31.0, 1.0, 1.0, 16.0, 16.0),
                Arrays.asList(wave.get(0), wave.get(15), wave.get(16), wave.get(31), wave.get(32), wave.get(47)));

        // 900 ms of wall time, but a pause still open at stop leaves 400 ms: too short.
        TestPromise p = new TestPromise(); voice.startRecording(p); p.await();
        ShadowMediaRecorder rec = recording();
        talk(400);
        voice.pauseRecording(p = new TestPromise()); p.await();
        talk(500);
        voice.stopRecording(p = new TestPromise());
        // A recording that is too short rejects with the code too_short and still deletes its
        // file.
        assertEquals("too_short", p.awaitReject());
        assertFalse(new File(rec.getOutputPath()).exists());
    }

    @Test
    public void playsPausesSeeksAndEnds() throws Exception {
        // play resolves with the duration in seconds: the 3000 ms from the media info provider
        // gives 3.0.
        TestPromise p = new TestPromise(); voice.play("m1", b64, p);
        assertEquals(3.0, p.await());
        ShadowMediaPlayer sp = players.get(0);
        // The decoded bytes go to a cache file whose name starts with pzr-play, and its content
        // must equal M4A.
        File[] files = RuntimeEnvironment.getApplication().getCacheDir().listFiles((d, n) -> n.startsWith("pzr-play"));
        assertArrayEquals(M4A, Files.readAllBytes(files[0].toPath()));
        // 250 ms of looper time lets a progress event for m1 fall due while it plays.
        advance(250);
        JavaOnlyMap ev = last("PrizrakVoiceProgress");
        assertEquals("m1", ev.getString("id"));
        assertTrue(ev.getBoolean("playing"));

        voice.pausePlayback(p = new TestPromise()); p.await();
        assertFalse(last("PrizrakVoiceProgress").getBoolean("playing"));
        // The raw position is read before and after 500 ms of paused time and must not move.
        int at = sp.getCurrentPositionRaw();
        advance(500);
        assertEquals(at, sp.getCurrentPositionRaw());
        voice.resumePlayback(p = new TestPromise()); p.await();
        assertTrue(sp.isReallyPlaying());
        // seek takes seconds; 1.5 becomes 1500 ms on the player.
        voice.seek(1.5, p = new TestPromise()); p.await();
        assertEquals(1500, sp.getCurrentPositionRaw());
        voice.setSpeed(3.0, p = new TestPromise()); assertEquals(true, p.await());
        voice.stopPlay(p = new TestPromise()); p.await();
        // stopPlay takes the player to END and removes its cache file.
        assertEquals(ShadowMediaPlayer.State.END, sp.getState());
        assertFalse(files[0].exists());

        voice.play("m2", b64, p = new TestPromise()); p.await();
        // 3100 ms passes the 3000 ms length, so completion fires: the last event is marked ended
        // with pos 3.0, and the player is released without a stopPlay.
        advance(3100);
        ev = last("PrizrakVoiceProgress");
        assertTrue(ev.getBoolean("ended"));
        assertEquals("m2", ev.getString("id"));
        assertEquals(3.0, ev.getDouble("pos"), 0);
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
    }

    @Test
    public void proximityMovesPlaybackToTheEarpieceAndBack() {
        Context app = RuntimeEnvironment.getApplication();
        Sensor prox = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // With a maximum range of 5, a reading of 0 counts as near, and a reading of 5, equal to
        // the range, counts as far.
        shadowOf(prox).setMaximumRange(5f);
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(prox);
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo ear = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        // Speaker and earpiece are both offered; assertSame below expects the module to pick this
        // very earpiece instance.
        shadowOf(am).setAvailableCommunicationDevices(Arrays.asList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build(), ear));
        // Supporting the proximity wake-lock level lets the module take that lock while the phone
        // is near.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);

        TestPromise p = new TestPromise(); voice.play("m1", b64, p); p.await();
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(prox).setValues(new float[] {0f}).build());
        // The earpiece checks come after 500 ms of looper time, while the switch back below is
        // checked at once, with no advance.
        advance(500);
        assertTrue(last("PrizrakVoiceRoute").getBoolean("earpiece"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertSame(ear, am.getCommunicationDevice());
        // getLatestWakeLock gives the newest lock created; it must be held while near and released
        // when far.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(prox).setValues(new float[] {5f}).build());
        assertFalse(last("PrizrakVoiceRoute").getBoolean("earpiece"));
        // Going far restores MODE_NORMAL and clears the communication device.
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertNull(am.getCommunicationDevice());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void musicModePlaysAtFullVolumeThroughTheEqualiser() throws Exception {
        // Under Robolectric the equaliser reports support, so the rest of the test can build one.
        TestPromise p = new TestPromise(); voice.eqSupported(p); assertEquals(true, p.await());
        // AppVolume is static, so the finally block puts it back to 1 for later tests.
        AppVolume.set(0.5f);
        try {
            voice.setMusicMode(true);
            // Input gain 2.0 and ten band gains, which the test expects on both channels: index 3
            // reads 4.0 on channel 1 and index 9 reads -10.0 on channel 0.
            voice.setEq(true, 2.0, JavaOnlyArray.of(1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0, 8.0, 9.0, -10.0));
            voice.play("m1", b64, p = new TestPromise()); p.await();
            // In music mode the player runs at volume 1.0 although AppVolume is 0.5; in normal
            // mode below, the volume is 0.5.
            assertEquals(1.0f, players.get(0).getLeftVolume(), 0);
            // Reaches the platform DynamicsProcessing through the private fields eqProc and dp.
            DynamicsProcessing dp = (DynamicsProcessing) field(field(voice, "eqProc"), "dp");
            assertTrue(dp.getEnabled());
            assertEquals(2.0f, dp.getInputGainByChannelIndex(0), 0);
            assertEquals(4.0f, dp.getPreEqBandByChannelIndex(1, 3).getGain(), 0);
            assertEquals(-10.0f, dp.getPreEqBandByChannelIndex(0, 9).getGain(), 0);
            voice.setEq(false, 0, JavaOnlyArray.of(0.0));
            // Disabling is checked only after the main looper has run its due work, here with
            // advance(0).
            advance(0);
            assertFalse(dp.getEnabled());
            assertEquals(0f, dp.getPreEqBandByChannelIndex(0, 0).getGain(), 0);
            voice.stopPlay(p = new TestPromise()); p.await();
            // After stopPlay the effect is released, so reading it throws IllegalStateException.
            assertThrows(IllegalStateException.class, dp::getEnabled);

            voice.setMusicMode(false);
            voice.play("m2", b64, p = new TestPromise()); p.await();
            assertEquals(0.5f, players.get(1).getLeftVolume(), 0);
            // With music mode off, no equaliser object is made for playback.
            assertNull(field(voice, "eqProc"));
        } finally {
            AppVolume.set(1f);
        }
    }

    /** Records 800 ms; the mic samples are the given ones (ShadowMediaRecorder measures no amplitude). */
    @SuppressWarnings("unchecked")
    private List<Object> recordWithSamples(Integer... samples) throws Exception {
        TestPromise p = new TestPromise(); voice.startRecording(p); p.await();
        recording();
        // 800 ms of talk makes the recording long enough to give a result rather than too_short.
        talk(800);
        List<Integer> amps = (List<Integer>) field(voice, "amps");
        // The list's monitor is held across clear, addAll and stopRecording, so code locking the
        // same list cannot add a real amplitude in between; the promise is awaited only after the
        // lock is released.
        synchronized (amps) {
            amps.clear();
            amps.addAll(Arrays.asList(samples));
            voice.stopRecording(p = new TestPromise());
        }
        return ((JavaOnlyMap) p.await()).getArray("wave").toArrayList();
    }

    /** The recorder now recording; it writes the m4a the device's recorder would (the shadow writes none). */
    private ShadowMediaRecorder recording() throws Exception {
        ShadowMediaRecorder rec = shadowOf((MediaRecorder) field(voice, "recorder"));
        // Fails the test at once if the module has not started the recorder.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
        Files.write(new File(rec.getOutputPath()).toPath(), M4A);
        return rec;
    }

    private JavaOnlyMap last(String event) {
        List<Object> l = rn.events(event);
        // Throws IndexOutOfBoundsException when the event was never sent, which fails the calling
        // test.
        return (JavaOnlyMap) l.get(l.size() - 1);
    }

    /** Time passes: main-looper work that falls due runs, background loopers get a moment. */
    private static void advance(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        ReactHarness.idle();
        ReactHarness.idle();
    }

    /** Recording time passes (the recorder counts wall time). */
    private static void talk(long ms) throws InterruptedException {
        // Sleeps first so the recorder's wall clock has moved before the loopers are advanced by
        // the same amount.
        Thread.sleep(ms);
        advance(ms);
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only fields declared by the object's own class, not inherited
        // ones; a wrong name throws NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
