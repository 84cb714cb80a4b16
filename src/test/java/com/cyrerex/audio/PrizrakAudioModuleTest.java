/*
 * Runs call audio through the package's modules with two phones in one JVM, each a ReactHarness
 * connected to the same call through a local PrizrakServer relay. Shadow microphones write a
 * constant level per phone, and the fake encoder records every input frame in encoded. The
 * audio-data listener maps the first level each track plays to that track, so tests can tell which
 * phone heard what. until polls these collections while idling the harness, and end hangs up every
 * phone and resets the shared static volume and the relay.
 */
package com.cyrerex.audio;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.cyrerex.call.PrizrakCallModule;
import com.cyrerex.stubs.PrizrakServer;
import com.cyrerex.testing.ReactHarness;
import com.cyrerex.testing.TestPromise;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Call audio through the package's modules. Device: ShadowAudioRecord (each microphone sends a
 * constant 16-bit level, 20 ms per 20 ms read), ShadowMediaCodec ("audio/opus" stand-in: every byte
 * XOR 0x5A, so PCM comes out as it went in only after encode and decode), ShadowAudioTrack (which
 * level each track played), ShadowAudioManager; the call runs over the stubs relay.
 */
@RunWith(RobolectricTestRunner.class)
public class PrizrakAudioModuleTest {
    /**
     * Every phone passes this same string to connect.
     */
    private static final String KEY = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";
    private PrizrakServer server;
    private final List<ReactHarness> phones = new ArrayList<>();
    /**
     * These are filled from the record and codec callbacks while the test thread reads them in
     * until, hence the concurrent collections and volatile levels.
     */
    private final List<AudioRecord> mics = new CopyOnWriteArrayList<>();
    /**
     * levelA feeds the first AudioRecord ever read and levelB every later one; tests change both
     * mid-call.
     */
    private volatile int levelA = 1000, levelB = 1000;
    private final List<byte[]> encoded = new CopyOnWriteArrayList<>();
    /**
     * Keyed by the first 16-bit sample of a track's write; putIfAbsent keeps the first track that
     * played a given level.
     */
    private final Map<Integer, AudioTrack> heard = new ConcurrentHashMap<>();

    @Before
    public void device() throws Exception {
        server = PrizrakServer.start(0, 0, 0, 0);
        ShadowMediaCodec.addEncoder("audio/opus", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
            byte[] f = new byte[in.remaining()];
            // duplicate() copies the frame without moving in's position, so xor below still reads
            // all of it.
            in.duplicate().get(f);
            encoded.add(f);
            xor(in, out);
        }));
        ShadowMediaCodec.addDecoder("audio/opus", new ShadowMediaCodec.CodecConfig(4096, 4096, PrizrakAudioModuleTest::xor));
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
                // A recorder's place in mics is fixed by its first read; index 0 gets levelA.
                if (!mics.contains(r)) mics.add(r);
                int v = mics.indexOf(r) == 0 ? levelA : levelB;
                // Samples are 16-bit little-endian: 1000 is 0x03E8, written as byte 0xE8 then
                // 0x03.
                for (int i = off; i < off + n; i += 2) { b[i] = (byte) v; b[i + 1] = (byte) (v >> 8); }
                // Sleeping 20 ms per read paces the microphone at real time; an interrupt ends the
                // read with 0 bytes.
                try { Thread.sleep(20); } catch (InterruptedException e) { return 0; }
                return n;
            }
        });
        // Rebuilds the level from the first two bytes, for example 0xD0 | 0x07 << 8 = 2000.
        ShadowAudioTrack.addAudioDataListener((t, pcm, f) -> heard.putIfAbsent((pcm[0] & 0xff) | pcm[1] << 8, t));
    }

    @After
    public void end() {
        // Each phone hangs up while its own module is the instance, so each module is stopped.
        for (int i = phones.size() - 1; i >= 0; i--) {
            PrizrakAudioModule.instance = phones.get(i).module("PrizrakAudio");
            phones.get(i).<PrizrakCallModule>module("PrizrakCall").hangup(null);
        }
        // AppVolume is static and outlives the test, so it goes back to 1 for the next one.
        AppVolume.set(1f);
        server.close();
    }

    private static void xor(ByteBuffer in, ByteBuffer out) {
        while (in.hasRemaining()) out.put((byte) (in.get() ^ 0x5A));
    }

    /**
     * Joins a new phone to the same call and relay, as user u1, u2 and so on in joining order, and
     * blocks until connect resolves.
     */
    private ReactHarness call() {
        ReactHarness rn = new ReactHarness();
        phones.add(rn);
        TestPromise p = new TestPromise();
        rn.<PrizrakCallModule>module("PrizrakCall").connect("127.0.0.1", server.relayPort(), "u" + phones.size(), "tok",
                "call-1", KEY, false, "vp8", p);
        p.await();
        return rn;
    }

    private static void until(BooleanSupplier c) {
        // Fails after 10 s; each unmet check calls ReactHarness.idle before trying again.
        long end = System.currentTimeMillis() + 10_000;
        while (!c.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ReactHarness.idle();
        }
    }

    private static boolean silent(byte[] f) {
        for (byte b : f) if (b != 0) return false;
        return true;
    }

    @Test
    public void microphonePcmComesOutOfTheOtherPhonesTrackAndBack() {
        // Two phones in one JVM share the static PrizrakAudioModule.instance, which CallSession reads
        // on every call. Each phone's session starts while its own module is the instance, so A's
        // microphone feeds A's session and B's feeds B's; received audio plays on the module that is
        // the instance: B's while A speaks (B silent), then A's while B speaks (A silent).
        levelB = 0;
        ReactHarness a = call();
        // Once mics holds one recorder, A's recorder owns index 0 and gets levelA before B's
        // recorder exists.
        until(() -> mics.size() == 1);
        ReactHarness b = call();
        // B's track has played A's level 1000.
        until(() -> heard.containsKey(1000));
        PrizrakAudioModule.instance = a.module("PrizrakAudio");
        levelA = 0;
        levelB = 2000;
        // Now B speaks at 2000 while A is silent, and 2000 must reach a different track than 1000
        // did.
        until(() -> heard.containsKey(2000));
        assertNotSame(heard.get(1000), heard.get(2000));
    }

    @Test
    public void muteSendsSilentFramesAndSpeakerSwitches() {
        ReactHarness a = call();
        PrizrakCallModule call = a.module("PrizrakCall");
        AudioManager am = (AudioManager) a.ctx.getSystemService(Context.AUDIO_SERVICE);
        assertFalse(am.isSpeakerphoneOn());
        call.setSpeaker(true);
        assertTrue(am.isSpeakerphoneOn());
        call.setSpeaker(false);
        assertFalse(am.isSpeakerphoneOn());

        // At least three encoder inputs show the microphone loop is running before its settings
        // are checked.
        until(() -> encoded.size() > 2);
        AudioRecord r = mics.get(0);
        assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, r.getAudioSource());
        // At 48 kHz, mono, 16-bit, 20 ms is 960 samples of 2 bytes, which gives the 1920-byte
        // frames checked at the end.
        assertEquals(48000, r.getSampleRate());
        assertEquals(1, r.getChannelCount());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, r.getAudioFormat());
        call.setMuted(true);
        // Waits until the newest frame is silent, meaning muting has reached the encoder.
        until(() -> silent(encoded.get(encoded.size() - 1)));
        int n = encoded.size();
        // Three frames later the newest is still silent, so mute holds while frames keep flowing.
        until(() -> encoded.size() > n + 2);
        assertTrue(silent(encoded.get(encoded.size() - 1)));
        call.setMuted(false);
        // Unmuted frames carry levelA 1000 again, so they are nonzero.
        until(() -> !silent(encoded.get(encoded.size() - 1)));
        // One encoder input per 20 ms: 960 samples, 1920 bytes, muted or not.
        for (byte[] f : encoded) assertEquals(1920, f.length);
    }

    @Test
    public void ongoingCallNotificationAndCallActiveOnlyWhileTheCallRuns() {
        ReactHarness a = call();
        assertTrue(PrizrakAudioModule.CALL_ACTIVE);
        // The system runs the started service.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PrizrakCallService.class.getName(), started.getComponent().getClassName());
        // Flags 0 and start id 1; create and startCommand make the service post its notification.
        ServiceController<PrizrakCallService> svc = Robolectric.buildService(PrizrakCallService.class, started).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) a.ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        assertTrue((shadowOf(nm).getAllNotifications().get(0).flags & Notification.FLAG_ONGOING_EVENT) != 0);

        a.<PrizrakCallModule>module("PrizrakCall").hangup(new TestPromise());
        // Hangup clears the flag and stops the service, and destroying the service removes its
        // notification.
        assertFalse(PrizrakAudioModule.CALL_ACTIVE);
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(PrizrakCallService.class.getName(), stopped.getComponent().getClassName());
        svc.destroy();
        assertEquals(0, shadowOf(nm).size());

        // In the background (an incoming call) Android 8+ refuses a plain startService.
        Context background = new ContextWrapper(a.ctx) {
            @Override public Context getApplicationContext() { return this; }
            @Override public ComponentName startService(Intent i) { throw new IllegalStateException("app is in background"); }
        };
        // startService on this context always throws, yet start must still leave a started service
        // recorded on the application.
        PrizrakCallService.start(background);
        assertEquals(PrizrakCallService.class.getName(),
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void appVolumeFromJavaScriptReachesCallTrackAndRingback() {
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Every media source reports a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
        ReactHarness rn = new ReactHarness();
        PrizrakAudioModule audio = rn.module("PrizrakAudio");
        // The volume is set before any track exists, so the track made later must pick up 0.5.
        audio.setAppVolume(0.5);
        // As CallSession does: start, then play one received packet.
        audio.startNative();
        // 1920 bytes is one 20 ms frame; playing it makes the track write PCM, so heard holds that
        // track.
        audio.playOpus(new byte[1920], 0, 1920);
        AudioTrack track = heard.values().iterator().next();
        // mLeftVolume is AudioTrack's private stored left volume, read here by reflection.
        assertEquals(0.5f, (float) ReflectionHelpers.getField(track, "mLeftVolume"), 0f);
        rn.<PrizrakRingtoneModule>module("PrizrakRingtone").startRingback();

        audio.setAppVolume(0.25);
        assertEquals(0.25f, (float) ReflectionHelpers.getField(track, "mLeftVolume"), 0f);
        // The ringback player started above also follows the later volume.
        assertEquals(0.25f, players.get(0).getLeftVolume(), 0f);
        audio.stopNative();
    }
}
