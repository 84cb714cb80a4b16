/*
 * Robolectric tests for the whisper module, driven through a React test harness. They cover model
 * files in filesDir/whisper (info, listing and removal), downloads from a local PrizrakServer with
 * SHA-256 checking, Range resume and cancel, transcription of WAV and M4A input, the file
 * extension chosen per MIME type, and the decoder's downmix and resampling to 16 kHz mono. A
 * custom runner keeps the native class out of the sandbox class loaders. The FileExtractor shadow
 * serves tracks for whatever temp file the module writes, by matching the file's content against
 * entries that file() registers beforehand. The helpers call, ok and no each wrap one promise:
 * left unawaited, awaited for its value, or awaited for its rejection message.
 */
package com.cyrerex.whisper;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.cyrerex.stubs.PrizrakServer;
import com.cyrerex.testing.ReactHarness;
import com.cyrerex.testing.TestPromise;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import static java.nio.ByteOrder.LITTLE_ENDIAN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.util.DataSource.toDataSource;

@RunWith(PrizrakWhisperModuleTest.Runner.class)
@Config(shadows = PrizrakWhisperModuleTest.FileExtractor.class)
public class PrizrakWhisperModuleTest {
    /** A JVM loads libprizrakwhisper into one class loader only: WhisperNative stays out of the sandboxes. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> c) throws InitializationError { super(c); }
        /**
         * Runs for each test method; the builder starts from the default configuration and only
         * adds the exclusion, so WhisperNative comes from the runner's own loader and its library
         * is loaded once for the whole JVM.
         */
        @Override protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod m) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(m))
                    .doNotAcquireClass("com.cyrerex.whisper.WhisperNative").build();
        }
    }

    /** The module names its temp file itself: this extractor finds the tracks by the file's bytes. */
    @Implements(MediaExtractor.class)
    public static class FileExtractor extends ShadowMediaExtractor {
        /**
         * Maps the base64 of a whole file's content to {MediaFormat, sample bytes}; the map is
         * static, so entries added by file() in one test stay for later ones.
         */
        static final Map<String, Object[]> files = new HashMap<>();
        /**
         * Path of the most recent setDataSource call, read by the extension test.
         */
        static String last;
        @Implementation protected void setDataSource(String path) {
            try {
                // Reads the file the module wrote and looks up its content; content with no entry
                // adds no track, so the extractor opens with zero tracks, which the extension test
                // relies on.
                Object[] t = files.get(Base64.getEncoder().encodeToString(Files.readAllBytes(new File(last = path).toPath())));
                if (t != null) addTrack(toDataSource(path), (MediaFormat) t[0], (byte[]) t[1]);
            } catch (IOException e) { throw new UncheckedIOException(e); }
            // Called after addTrack so the parent shadow finds the track just registered for this
            // path.
            super.setDataSource(path);
        }
    }

    private final ReactHarness rn = new ReactHarness();
    private final PrizrakWhisperModule w = rn.module("PrizrakWhisper");
    /**
     * The tests expect models here as ggml-<id>.bin, with a .part suffix for unfinished downloads.
     */
    private final File dir = new File(rn.ctx.getFilesDir(), "whisper");

    @Test
    public void infoInstalledAndRemove() throws Exception {
        JavaOnlyMap info = (JavaOnlyMap) ok(w::info);
        assertTrue(info.getBoolean("available"));
        assertTrue(info.getString("version").contains("stand-in"));
        // A complete 100-byte model beside a 10-byte .part of the same name; the first listed
        // entry must be tiny, with the complete file's size of 100.
        put("ggml-tiny.bin", model(100));
        put("ggml-tiny.bin.part", model(10));
        JavaOnlyMap m = (JavaOnlyMap) ((JavaOnlyArray) ok(w::installed)).getMap(0);
        assertEquals("tiny", m.getString("id"));
        assertEquals(100, m.getDouble("size"), 0);
        assertEquals(true, ok(p -> w.remove("tiny", p)));
        // remove deletes the .part along with the model, leaving the folder empty.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void downloadChecksSha256ResumesWithRangeAndCancelKeepsThePart() throws Exception {
        byte[] m = model(300_000);
        // Lowercase hex SHA-256 of all 300000 bytes, the form the download is checked against.
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(m));
        File part = new File(dir, "ggml-tiny.bin.part");
        // Port 0 makes the server pick free ports; the held socket is bound with a backlog of 1
        // but never accepts, so a client can connect and gets no answer.
        try (PrizrakServer srv = PrizrakServer.start(0, 0, 0, 0);
             ServerSocket held = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            String url = srv.putFile("/models/ggml-tiny.bin", m);
            // A checksum of 64 zeros cannot match, so the download rejects with the code download
            // and leaves no .part behind.
            assertEquals("download", call(p -> w.download("tiny", url, "0".repeat(64), 0, p)).awaitReject());
            assertFalse(part.exists());

            // The first 200000 bytes act as a partial download for the next attempt to resume.
            put(part.getName(), Arrays.copyOf(m, 200_000));
            // "tiny" waits behind a download from a server that does not answer while it is cancelled
            w.download("held", "http://127.0.0.1:" + held.getLocalPort() + "/", "", 0, new TestPromise());
            TestPromise cancelled = call(p -> w.download("tiny", url, sha, 0, p));
            assertEquals(true, ok(p -> w.cancelDownload("tiny", p)));
            // Closing the held socket ends the stuck download, so the queue moves on to the
            // cancelled entry and its promise settles.
            held.close();
            cancelled.awaitReject();
            assertEquals("отменено", cancelled.message);
            // The cancelled download leaves the .part untouched at 200000 bytes.
            assertEquals(200_000, part.length());

            // Counts the earlier events so that only this download's progress is inspected.
            int before = rn.events("PrizrakWhisperProgress").size();
            JavaOnlyMap done = (JavaOnlyMap) ok(p -> w.download("tiny", url, sha, 0, p));
            assertEquals(300_000, done.getDouble("size"), 0);
            List<Object> ev = rn.events("PrizrakWhisperProgress").subList(before, rn.events("PrizrakWhisperProgress").size());
            assertTrue(((JavaOnlyMap) ev.get(0)).getDouble("received") > 200_000); // resumed with Range
            JavaOnlyMap last = (JavaOnlyMap) ev.get(ev.size() - 1);
            // The last event reports the full 300000 as total and is marked done; after success,
            // no .part remains.
            assertEquals(300_000, last.getDouble("total"), 0);
            assertTrue(last.getBoolean("done"));
            assertFalse(part.exists());
        }
    }

    @Test
    public void transcribeDecodesWavAndM4aThroughTheStandIn() throws Exception {
        put("ggml-tiny.bin", model(64));
        // 64 zero bytes lack the ggml magic that model() writes, so loading this model fails.
        put("ggml-bad.bin", new byte[64]);
        // WAV, 48 kHz stereo: 1 s of tone, 0.5 s of silence; the device's extractor gives its PCM as audio/raw
        byte[] pcm = tone(72_000, 2, 48_000);
        ByteBuffer wav = ByteBuffer.allocate(44 + pcm.length).order(LITTLE_ENDIAN);
        // A canonical 44-byte header: RIFF size of 36 plus the data, an fmt chunk of 16, PCM
        // format 1, 2 channels, 48000 Hz, a byte rate of 48000*2*2 = 192000, block align 4 and 16
        // bits, then the data chunk.
        wav.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 2).putInt(48_000).putInt(192_000).putShort((short) 4).putShort((short) 16)
                .put("data".getBytes()).putInt(pcm.length).put(pcm);
        // Registers the whole WAV as the lookup key, with an audio/raw track that carries only the
        // PCM.
        String wav64 = file(wav.array(), MediaFormat.createAudioFormat("audio/raw", 48_000, 2), pcm);
        // M4A, 44.1 kHz mono, 0.5 s of tone; the device's AAC decoder, here one expanding 8-bit codes
        byte[] aac = new byte[22_050], tone = tone(22_050, 1, 22_050);
        // Keeps the high byte of each little-endian sample; the decoder below shifts it back by 8,
        // giving the sample with its low byte cleared. 22050 frames at the format's 44100 Hz last
        // 0.5 s.
        for (int i = 0; i < aac.length; i++) aac[i] = tone[2 * i + 1];
        // Input buffers of 256 bytes and output buffers of 512, since each input byte becomes two
        // output bytes.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(256, 512,
                (in, out) -> { while (in.hasRemaining()) out.putShort((short) (in.get() << 8)); }));
        String m4a64 = file(aac, MediaFormat.createAudioFormat("audio/mp4a-latm", 44_100, 1), aac);

        // 72000 frames at 48 kHz give 1.50 s, of which 1 s is tone, hence 67% voiced; auto
        // detection yields en.
        JavaOnlyMap r = (JavaOnlyMap) ok(p -> w.transcribe(wav64, "audio/wav", "tiny", "auto", 0, false, p));
        assertEquals("[stand-in] 1.50 s, 67% voiced", r.getString("text"));
        assertEquals("en", r.getString("lang"));
        assertEquals(1.5, r.getDouble("seconds"), 0);
        // The decode time is part of the total time.
        assertTrue(r.getDouble("decodeMs") >= 0 && r.getDouble("ms") >= r.getDouble("decodeMs"));
        r = (JavaOnlyMap) ok(p -> w.transcribe(m4a64, "audio/mp4", "tiny", "de", 2, false, p));
        assertEquals("[stand-in] 0.50 s, 100% voiced", r.getString("text"));
        // The requested language de comes back unchanged.
        assertEquals("de", r.getString("lang"));
        assertEquals(0.5, r.getDouble("seconds"), 0);

        // The model id base has no file, so transcribe rejects with the not-downloaded message.
        assertEquals("модель не скачана", no(p -> w.transcribe(wav64, "audio/wav", "base", "auto", 0, false, p)));
        assertEquals("модель не загрузилась (файл повреждён?)", no(p -> w.transcribe(m4a64, "audio/mp4", "bad", "auto", 0, false, p)));
        assertEquals(true, ok(w::cancel));
        assertEquals(true, ok(w::unload));
        // After unload, the loaded model is reported as the empty string.
        assertEquals("", ((JavaOnlyMap) ok(w::info)).getString("loaded"));
    }

    @Test
    public void extOfNamesTheFileTheExtractorOpens() throws Exception {
        put("ggml-tiny.bin", model(64));
        // Each MIME type paired with the expected temp-file extension: parameters after ; are
        // ignored, and null falls back to .m4a.
        String[][] cases = {{"audio/mp4", ".m4a"}, {"audio/ogg; codecs=opus", ".ogg"}, {"audio/x-wav", ".wav"},
                {"audio/mpeg", ".mp3"}, {"audio/webm", ".webm"}, {null, ".m4a"}};
        for (String[] c : cases) {
            // AAAA decodes to three zero bytes with no registered entry, so every case fails for
            // lack of an audio track, after the file has been opened.
            assertEquals("в файле нет аудиодорожки", no(p -> w.transcribe("AAAA", c[0], "tiny", "auto", 0, false, p)));
            assertTrue(c[0] + " " + FileExtractor.last, FileExtractor.last.endsWith(c[1]));
        }
    }

    @Test
    public void decodeTakesTheAudioTrackDownmixesAndResamplesTo16k() throws Exception {
        // 24 kHz stereo after a video track: left 12j, right silent; mono 6j, at 16 kHz 9i (position 1.5i)
        ByteBuffer b = ByteBuffer.allocate(2400 * 4).order(LITTLE_ENDIAN);
        // 2400 frames at 24 kHz are 0.1 s, which at 16 kHz is 1600 output samples.
        for (int j = 0; j < 2400; j++) b.putShort((short) (12 * j)).putShort((short) 0);
        String path = File.createTempFile("ramp", ".mp4").getPath();
        // The video track comes first, so the decoder has to search for the audio track instead of
        // taking index 0.
        ShadowMediaExtractor.addTrack(toDataSource(path), MediaFormat.createVideoFormat("video/avc", 64, 64), new byte[99]);
        ShadowMediaExtractor.addTrack(toDataSource(path), MediaFormat.createAudioFormat("audio/raw", 24_000, 2), b.array());
        float[] out = AudioDecode.toMono16k(path);
        assertEquals(1600, out.length);
        assertEquals(90 / 32768f, out[10], 1e-7);
        // Output 1599 sits at input position 1599*1.5 = 2398.5, halfway between frames 2398 and
        // 2399, so interpolation gives a mono value of 6*2398.5.
        assertEquals(6 * 2398.5f / 32768, out[1599], 1e-7);
    }

    private void put(String name, byte[] data) throws Exception {
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), data);
    }

    /** A model file: the ggml magic as whisper.cpp reads it, then bytes. */
    private static byte[] model(int size) {
        byte[] b = new byte[size];
        // Seeded with size, so equal sizes give equal bytes; the first four bytes are then
        // replaced by the magic.
        new java.util.Random(size).nextBytes(b);
        System.arraycopy("lmgg".getBytes(), 0, b, 0, 4);
        return b;
    }

    /** An audio file as the device's extractor finds it: this track format and sample data. Returns its base64. */
    private static String file(byte[] bytes, MediaFormat format, byte[] samples) {
        String b64 = Base64.getEncoder().encodeToString(bytes);
        // FileExtractor finds this entry when the module writes the same bytes to its temp file.
        FileExtractor.files.put(b64, new Object[] {format, samples});
        return b64;
    }

    /** 16-bit PCM: a 440 Hz tone at half scale for the first `rate` frames, silence after. */
    private static byte[] tone(int frames, int channels, int rate) {
        ByteBuffer b = ByteBuffer.allocate(frames * channels * 2).order(LITTLE_ENDIAN);
        for (int i = 0; i < frames * channels; i++)
            b.putShort(i / channels < rate ? (short) (16384 * Math.sin(i / channels * 2 * Math.PI * 440 / rate)) : 0);
        return b.array();
    }

    private static TestPromise call(Consumer<TestPromise> c) {
        TestPromise p = new TestPromise();
        c.accept(p);
        return p;
    }

    private static Object ok(Consumer<TestPromise> c) { return call(c).await(); }

    /**
     * Waits for the rejection and returns its message, not its code.
     */
    private static String no(Consumer<TestPromise> c) {
        TestPromise p = call(c);
        p.awaitReject();
        return p.message;
    }
}
