/*
 * Robolectric tests of PrizrakRingtoneModule's tone listing, custom-tone import and playback
 * against shadowed media players, vibrator, audio manager and a test content provider. The create
 * listener collects every MediaPlayer in players in creation order. After a module call, a test
 * inspects the newest player's source, audio usage, looping and state. Provider is registered
 * under two authorities and answers both the system ringtone queries and the picked file's display
 * name.
 */
package com.cyrerex.audio;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.OpenableColumns;

import com.cyrerex.R;
import com.cyrerex.testing.ReactHarness;
import com.cyrerex.testing.TestPromise;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrizrakRingtoneModuleTest {
    /**
     * Arbitrary file content; the pick test only checks that the copy is byte-for-byte equal.
     */
    private static final byte[] OGG = {'O', 'g', 'g', 'S', 0, 2, 7, 9};
    private final Context app = RuntimeEnvironment.getApplication();
    private final ReactHarness rn = new ReactHarness();
    private final PrizrakRingtoneModule tones = rn.module("PrizrakRingtone");
    private final List<MediaPlayer> players = new ArrayList<>();

    /** The phone's media provider (ringtone rows) and a file app's provider (the picked audio's name). */
    public static class Provider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] cols, String sel, String[] args, String order) {
            // Any authority other than "media" acts as the file app and returns one display name
            // with parent-directory segments; the pick test expects the copy under ringtones with
            // only the last segment.
            if (!"media".equals(u.getAuthority())) {
                MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
                c.addRow(new Object[] {"../../My tone.ogg"});
                return c;
            }
            MatrixCursor c = new MatrixCursor(cols);
            // The first path segment picks the volume, internal or external.
            boolean internal = u.getPathSegments().get(0).equals("internal");
            // Sorted by title_key, as asked.
            if (internal) c.addRow(new Object[] {2, "Alarm", "Alarm", "alarm"});
            // Internal gives Alarm (id 2) then Bell (id 1), and external gives Zen (id 7), so
            // there are three rows across both volumes.
            c.addRow(internal ? new Object[] {1, "Bell", "Bell", "bell"} : new Object[] {7, "Zen", "Zen", "zen"});
            return c;
        }
        @Override public String getType(Uri u) { return "audio/ogg"; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void device() {
        // Every source reports a 2000 ms duration and no preparation delay, which
        // playsTheNotificationOnce idles past.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
        // One Provider class serves both authorities.
        Robolectric.setupContentProvider(Provider.class, "media");
        Robolectric.setupContentProvider(Provider.class, "files.app");
    }

    @Test
    public void listsTheSystemRingtones() {
        TestPromise p = new TestPromise(); tones.list(p);
        JavaOnlyArray list = (JavaOnlyArray) p.await();
        // Two internal rows come first, then the one external row.
        assertEquals(3, list.size());
        assertEquals("Alarm", list.getMap(0).getString("title"));
        assertEquals("content://media/internal/audio/media/2", list.getMap(0).getString("uri"));
        assertEquals("content://media/external/audio/media/7", list.getMap(2).getString("uri"));
    }

    @Test
    public void pickCustomCopiesTheAudioIntoRingtones() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        rn.resume(host);
        TestPromise p = new TestPromise(); tones.pickCustom(p);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        Intent get = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("audio/*", get.getType());
        assertEquals(app.getString(R.string.ringtone_pick), started.intent.getCharSequenceExtra(Intent.EXTRA_TITLE));

        Uri picked = Uri.parse("content://files.app/doc/5");
        // Gives the shadow resolver the bytes to return when the picked uri is opened.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(OGG));
        // Delivers RESULT_OK with the picked uri as the activity result, which lets the promise
        // resolve.
        rn.result(host, started.requestCode, Activity.RESULT_OK, new Intent().setData(picked));
        JavaOnlyMap m = (JavaOnlyMap) p.await();
        File out = new File(app.getFilesDir(), "ringtones/My tone.ogg");
        // The resolved uri is the absolute path of the copied file, not a content uri.
        assertEquals(out.getAbsolutePath(), m.getString("uri"));
        assertEquals("My tone.ogg", m.getString("title"));
        assertArrayEquals(OGG, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void previewsAndStops() {
        TestPromise p = new TestPromise(); tones.preview("content://media/internal/audio/media/1", p);
        assertEquals(true, p.await());
        ShadowMediaPlayer sp = shadowOf(players.get(0));
        assertEquals(Uri.parse("content://media/internal/audio/media/1"), sp.getSourceUri());
        assertTrue(sp.isReallyPlaying());
        // The preview plays as media, not as a ringtone.
        assertEquals(AudioAttributes.USAGE_MEDIA, sp.getAudioAttributes().getUsage());
        tones.stopPreview();
        // stopPreview releases the player, leaving it in END.
        assertEquals(ShadowMediaPlayer.State.END, sp.getState());
    }

    @Test
    public void ringsWithVibrationUnlessSilentAndFallsBackToTheDefault() {
        Vibrator vib = app.getSystemService(VibratorManager.class).getDefaultVibrator();
        ShadowVibrator sv = shadowOf(vib);
        sv.setHasVibrator(true);
        Uri gone = Uri.parse("content://media/external/audio/media/99");
        // Setting this uri as a data source throws IOException, so startRing has to fall back to
        // the bundled default tone.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, gone), new IOException("gone"));

        tones.startRing(gone.toString());
        assertTrue(sv.isVibrating());
        // The pattern is no delay, 1 s on, 1 s off; repeat index 0 loops it from the start.
        assertArrayEquals(new long[] {0, 1000, 1000}, sv.getPattern());
        assertEquals(0, sv.getRepeat());
        // The newest player is the one ringing after the failed source.
        MediaPlayer ring = players.get(players.size() - 1);
        assertEquals(raw(R.raw.ringtone_default), shadowOf(ring).getSourceUri());
        assertTrue(shadowOf(ring).isReallyPlaying());
        assertTrue(ring.isLooping());
        assertEquals(AudioAttributes.USAGE_NOTIFICATION_RINGTONE, shadowOf(ring).getAudioAttributes().getUsage());
        tones.stopRing();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ring).getState());
        // stopRing also cancels the vibration.
        assertTrue(sv.isCancelled());

        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // In silent mode the ring still plays, but no vibration starts.
        tones.startRing("default");
        assertFalse(sv.isVibrating());
        ring = players.get(players.size() - 1);
        assertTrue(shadowOf(ring).isReallyPlaying());
        // stopRingAll also ends this ring.
        tones.stopRingAll();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ring).getState());
    }

    @Test
    public void ringbackAndSynthTone() {
        tones.startRingback();
        MediaPlayer rb = players.get(0);
        assertEquals(raw(R.raw.ringback), shadowOf(rb).getSourceUri());
        assertTrue(shadowOf(rb).isReallyPlaying());
        assertTrue(rb.isLooping());
        // The synth tone takes the ringback's place. ShadowAudioTrack takes no short[] writes, so its
        // static track never gets its data here and play() fails (swallowed by startTone).
        tones.startTone(400, 200);
        // Starting the tone releases the ringback player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(rb).getState());
        tones.stopTone();
    }

    @Test
    public void playsTheNotificationOnce() {
        tones.playNotify();
        MediaPlayer n = players.get(0);
        assertEquals(raw(R.raw.incoming), shadowOf(n).getSourceUri());
        // The notification sound does not loop.
        assertFalse(n.isLooping());
        assertEquals(AudioAttributes.USAGE_NOTIFICATION, shadowOf(n).getAudioAttributes().getUsage());
        assertTrue(shadowOf(n).isReallyPlaying());
        // Idling 2100 ms runs past the 2000 ms duration, so the completion is handled and the
        // player is released.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(n).getState());
    }

    private Uri raw(int id) {
        return Uri.parse("android.resource://" + app.getPackageName() + "/" + id);
    }
}
