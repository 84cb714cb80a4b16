/*
 * Exposes offline speech-to-text to React Native JavaScript. It downloads model files into a
 * whisper folder in app storage, lists and deletes them, and turns base64 audio into text through
 * the native library. Downloads run one at a time on the net thread: data streams into a .part
 * file, is optionally checked against a SHA-256 hash, then is renamed to ggml-<id>.bin while
 * progress events go to JS. Transcriptions run one at a time on the pool thread and share one
 * native handle with unloadSync under the module's monitor.
 */
package com.cyrerex.whisper;

import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Модуль офлайн-диктовки.
 *
 *  • info()              — загрузилась ли libprizrakwhisper + её версия
 *  • installed()         — список скачанных ggml-моделей
 *  • download(id,url,sha256,total) → стрим + sha256, прогресс-события
 *  • cancelDownload(id)
 *  • remove(id)
 *  • transcribe(b64, mime, modelId, lang, threads, translate) → { text, lang, seconds, decodeMs, ms }
 *       • base64-аудио раскодируется в PCM 16кГц моно
 *  • cancel()            — прервать текущую расшифровку
 *  • unload()
 */
public class PrizrakWhisperModule extends ReactContextBaseJavaModule {

    /**
     * Event name for download progress; its payload is built only by progress().
     */
    private static final String EV_PROGRESS = "PrizrakWhisperProgress"; // {id, received, total, done}

    private final ReactApplicationContext ctx;
    private final ExecutorService pool = Executors.newSingleThreadExecutor(); // расшифровка вне JS-потока
    /**
     * Kept apart from pool, so a download and a transcription can run at the same time, while two
     * downloads queue one behind the other.
     */
    private final ExecutorService net  = Executors.newSingleThreadExecutor(); // скачивание вне JS-потока
    /**
     * Maps a download id to the cancel flag of its latest download call; guarded by locking the
     * map itself, since the JS thread and the net thread both touch it.
     */
    private final Map<String, AtomicBoolean> aborts = new HashMap<>();

    private long   handle = 0;      // нативный контекст; пересоздаётся при смене модели
    /**
     * Id of the model behind handle, or null when none is loaded; transcribe and unloadSync always
     * change it together with handle.
     */
    private String loadedId = null;

    // ── RCTEventEmitter-совместимость (NativeEventEmitter требует addListener/removeListeners) ──
    @ReactMethod public void addListener(String eventName) { /* счётчик слушателей нам не нужен */ }
    @ReactMethod public void removeListeners(double count) { /* noop */ }

    public PrizrakWhisperModule(ReactApplicationContext ctx) { super(ctx); this.ctx = ctx; }

    @Override public String getName() { return "PrizrakWhisper"; }

    private void emit(String ev, WritableMap p) {
        // Any failure to deliver is swallowed, so progress reporting never fails a download or its
        // promise.
        try { ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(ev, p); } catch (Throwable ignored) {}
    }
    /**
     * Creates the folder on each call if it is missing, so callers get a path that exists.
     */
    private File dir() { File d = new File(ctx.getFilesDir(), "whisper"); if (!d.exists()) d.mkdirs(); return d; }
    /**
     * Strips every character that is not a letter, digit, dot, underscore or dash, so an id like
     * "../base en" becomes "..baseen" and the file stays inside dir().
     */
    private File modelFile(String id) { return new File(dir(), "ggml-" + id.replaceAll("[^A-Za-z0-9._-]", "") + ".bin"); }

    @ReactMethod
    public void info(Promise p) {
        WritableMap m = Arguments.createMap();
        boolean ok = WhisperNative.available();
        m.putBoolean("available", ok);
        // Empty when the library loaded; otherwise the message captured by WhisperNative's static
        // initializer.
        m.putString("error", ok ? "" : WhisperNative.loadError());
        m.putInt("cores", Runtime.getRuntime().availableProcessors());
        m.putInt("threads", defaultThreads());
        m.putString("loaded", loadedId == null ? "" : loadedId);
        // If the native version call fails, version is still set, to an empty string.
        try { m.putString("version", ok ? WhisperNative.nativeVersion() : ""); } catch (Throwable t) { m.putString("version", ""); }
        m.putDouble("freeSpace", dir().getUsableSpace());
        p.resolve(m);
    }

    // ядра минус одно, но не меньше 2 и не больше 4
    private int defaultThreads() {
        int cores = Runtime.getRuntime().availableProcessors();
        // Example: 8 cores give min(4, 7) = 4; 2 cores give max(2, 1) = 2.
        return Math.max(2, Math.min(4, cores - 1));
    }

    @ReactMethod
    public void installed(Promise p) {
        WritableArray arr = Arguments.createArray();
        // listFiles returns null on an I/O error, which yields an empty list.
        File d = dir(); File[] fs = d.listFiles();
        if (fs != null) for (File f : fs) {
            String n = f.getName();
            if (n.startsWith("ggml-") && n.endsWith(".bin")) {
                WritableMap m = Arguments.createMap();
                // The id is the text between the prefix and the suffix, e.g. ggml-base.en.bin
                // gives base.en; .part files fail the endsWith test and are not listed.
                m.putString("id", n.substring("ggml-".length(), n.length() - ".bin".length()));
                m.putDouble("size", f.length());
                arr.pushMap(m);
            }
        }
        p.resolve(arr);
    }

    @ReactMethod
    public void remove(String id, Promise p) {
        try {
            // Frees the native context first when this model is loaded; unloadSync waits on the
            // module lock, so a running transcription finishes before the file goes.
            if (id.equals(loadedId)) unloadSync();
            // A missing file counts as success, so the result is false only when an existing file
            // could not be deleted; the result of removing the .part file is ignored.
            File f = modelFile(id); boolean r = !f.exists() || f.delete();
            // сопутствующий .part
            new File(f.getPath() + ".part").delete();
            p.resolve(r);
        } catch (Throwable t) { p.reject("remove", t.getMessage(), t); }
    }

    // ── Скачивание ggml-модели с прогрессом + sha256 ──────────────────────
    @ReactMethod
    public void download(String id, String url, String sha256, double expectedTotal, Promise p) {
        // A fresh flag for each call, registered before queueing, so cancelDownload can also stop
        // a download still waiting behind another on net.
        final AtomicBoolean ab = new AtomicBoolean(false);
        synchronized (aborts) { aborts.put(id, ab); }
        net.execute(new Runnable() { public void run() {
            File out = modelFile(id), part = new File(out.getPath() + ".part");
            HttpURLConnection con = null;
            InputStream in = null;
            FileOutputStream fos = null;
            try {
                // уже скачано целиком → сразу готово
                if (out.exists() && (expectedTotal <= 0 || out.length() == (long) expectedTotal)) {
                    progress(id, out.length(), (long) expectedTotal, true);
                    WritableMap ok = Arguments.createMap(); ok.putString("id", id); ok.putDouble("size", out.length());
                    p.resolve(ok); return;
                }
                // Bytes already in the .part file from an interrupted attempt become the start of
                // the Range request.
                long resumeFrom = part.exists() ? part.length() : 0;
                con = (HttpURLConnection) new URL(url).openConnection();
                con.setConnectTimeout(30000); con.setReadTimeout(60000);
                if (resumeFrom > 0) con.setRequestProperty("Range", "bytes=" + resumeFrom + "-");
                int code = con.getResponseCode();
                // Appends only on a 206 reply to a ranged request; a 200 means the whole file is
                // coming, so the partial data is dropped and counting restarts at zero. Error
                // codes also delete the .part file before rejecting.
                boolean append = (code == 206 && resumeFrom > 0);
                if (!append) { part.delete(); resumeFrom = 0; }
                if (code != 200 && code != 206) { p.reject("download", "сервер ответил " + code); return; }

                // Prefers the caller's size; otherwise Content-Length covers only the remaining
                // bytes, so resumeFrom is added back, e.g. 40 MB on disk plus a 100 MB reply gives
                // 140 MB; an unknown length gives 0.
                long total = expectedTotal > 0 ? (long) expectedTotal
                        : (con.getContentLength() > 0 ? con.getContentLength() + resumeFrom : 0);
                in = con.getInputStream();
                fos = new FileOutputStream(part, append);
                byte[] buf = new byte[128 * 1024];
                long done = resumeFrom, lastEmit = 0; int n;
                while ((n = in.read(buf)) > 0) {
                    // Checked after each read; the .part file is kept, so a later download of this
                    // id resumes from it.
                    if (ab.get()) { p.reject("download", "отменено"); return; }
                    fos.write(buf, 0, n); done += n;
                    long now = System.currentTimeMillis();
                    // Throttles events to one per 250 ms; the first chunk always emits because
                    // lastEmit starts at 0.
                    if (now - lastEmit > 250) { progress(id, done, total, false); lastEmit = now; }
                }
                // Forces the data to disk before hashing and renaming, ignoring a sync failure;
                // closing the streams again in finally has no effect.
                fos.flush(); try { fos.getFD().sync(); } catch (Throwable ignored) {} fos.close(); in.close();

                // проверка целостности по sha256
                if (sha256 != null && sha256.length() == 64) {
                    String actual = sha256OfFile(part);
                    if (!actual.equalsIgnoreCase(sha256)) {
                        part.delete();
                        p.reject("download", "файл повреждён при скачивании (подпись не сошлась)");
                        return;
                    }
                }
                // переименовываем .part → финальный
                out.delete();
                if (!part.renameTo(out)) { p.reject("download", "не удалось сохранить модель"); return; }
                // The closing event reports the real file size as both received and total, with
                // done set.
                progress(id, out.length(), out.length(), true);
                WritableMap ok = Arguments.createMap(); ok.putString("id", id); ok.putDouble("size", out.length());
                p.resolve(ok);
            } catch (Throwable t) {
                // Any exception, including connect or read timeouts, rejects with its message or a
                // fixed fallback text.
                p.reject("download", t.getMessage() == null ? "не удалось скачать" : t.getMessage());
            } finally {
                if (fos != null) try { fos.close(); } catch (Throwable ignored) {}
                if (in != null) try { in.close(); } catch (Throwable ignored) {}
                if (con != null) try { con.disconnect(); } catch (Throwable ignored) {}
                // Once the task ends, cancelDownload for this id finds no flag and still resolves
                // true. A later download of the same id keeps its own flag.
                synchronized (aborts) { aborts.remove(id, ab); }
            }
        }});
    }

    @ReactMethod
    public void cancelDownload(String id, Promise p) {
        // Only raises the flag. The net thread sees it at its next chunk and rejects that
        // download's promise, while this call resolves true whether or not a download was found.
        synchronized (aborts) { AtomicBoolean a = aborts.get(id); if (a != null) a.set(true); }
        p.resolve(true);
    }

    private void progress(String id, long received, long total, boolean done) {
        WritableMap m = Arguments.createMap();
        m.putString("id", id); m.putDouble("received", received); m.putDouble("total", total); m.putBoolean("done", done);
        emit(EV_PROGRESS, m);
    }

    /**
     * Streams the file in 256 KB chunks and returns the digest as lowercase hex, which download
     * compares case-insensitively.
     */
    private static String sha256OfFile(File f) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        InputStream in = new FileInputStream(f);
        byte[] b = new byte[256 * 1024]; int n;
        while ((n = in.read(b)) > 0) d.update(b, 0, n);
        in.close();
        StringBuilder sb = new StringBuilder();
        // %02x pads each byte to two digits and prints negative bytes as unsigned, so a 32-byte
        // digest always gives 64 characters.
        for (byte x : d.digest()) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ── Расшифровка ────────────────────────────────────────────────────────
    @ReactMethod
    public void transcribe(String b64, String mimeOrExt, String modelId, String lang, int threads, boolean translate, Promise p) {
        // Queued on the single pool thread, so transcriptions run strictly one after another, in
        // call order.
        pool.execute(new Runnable() { public void run() {
            File tmp = null;
            try {
                if (!WhisperNative.available()) throw new Exception("расшифровка не поддерживается этим устройством");
                File model = modelFile(modelId);
                if (!model.exists()) throw new Exception("модель не скачана");

                long t0 = System.currentTimeMillis();
                // The extension from extOf tells the decoder the container type; finally deletes
                // the temp file on every path.
                tmp = File.createTempFile("pz-stt-", extOf(mimeOrExt), ctx.getCacheDir());
                byte[] audio = Base64.decode(b64, Base64.DEFAULT);
                try (FileOutputStream sink = new FileOutputStream(tmp)) { sink.write(audio); }
                // Samples come out at 16 kHz mono, which the seconds figure below assumes.
                float[] pcm = AudioDecode.toMono16k(tmp.getAbsolutePath());
                long tDec = System.currentTimeMillis();
                // The handle is swapped and used under the same lock as unloadSync, so an unload
                // or remove waits for the transcription. The model is reloaded only when nothing is
                // loaded or a different id is requested.
                WritableMap out = Arguments.createMap();
                synchronized (PrizrakWhisperModule.this) {
                    if (handle == 0 || !modelId.equals(loadedId)) {
                        unloadSync();
                        // A failed init leaves handle at 0 and loadedId null after unloadSync, so
                        // the next call tries the load again.
                        handle = WhisperNative.nativeInit(model.getAbsolutePath(), false);
                        if (handle == 0) throw new Exception("модель не загрузилась (файл повреждён?)");
                        loadedId = modelId;
                    }

                    // A thread count of 0 or less falls back to defaultThreads().
                    int nt = threads > 0 ? threads : defaultThreads();
                    String res = WhisperNative.nativeTranscribe(handle, pcm, lang == null ? "auto" : lang, nt, translate);
                    if (res == null) throw new Exception("не удалось расшифровать");

                    out.putString("text", res);
                    // Read under the same lock, so the language belongs to this run and not to a
                    // later one.
                    out.putString("lang", WhisperNative.nativeLastLang(handle));
                }
                // Duration from the sample count, e.g. 48000 samples give 3.0 seconds.
                out.putDouble("seconds", pcm.length / 16000.0);
                out.putDouble("decodeMs", tDec - t0);     // время на подготовку и декодирование аудио
                // Measured from t0, so it includes decoding, waiting for the lock and any model
                // load.
                out.putDouble("ms", System.currentTimeMillis() - t0);
                p.resolve(out);
            } catch (Throwable t) {
                p.reject("stt", t.getMessage() == null ? "ошибка расшифровки" : t.getMessage());
            } finally { if (tmp != null) tmp.delete(); }
        }});
    }

    private static String extOf(String mime) {
        String m = mime == null ? "" : mime.toLowerCase();
        // Checks run in this order, so a type naming both mp4 and webm maps to .m4a; null or
        // unknown types also default to .m4a.
        if (m.contains("mp4") || m.contains("m4a") || m.contains("aac")) return ".m4a";
        if (m.contains("ogg") || m.contains("opus")) return ".ogg";
        if (m.contains("wav")) return ".wav";
        if (m.contains("mpeg") || m.contains("mp3")) return ".mp3";
        if (m.contains("webm")) return ".webm";
        return ".m4a";
    }

    @ReactMethod
    public void cancel(Promise p) {
        // Not synchronized, so it can reach the native context while transcribe holds the lock;
        // errors are ignored, and it resolves true even when nothing is running.
        try { if (handle != 0) WhisperNative.nativeCancel(handle); } catch (Throwable ignored) {}
        p.resolve(true);
    }

    @ReactMethod
    public void unload(Promise p) { unloadSync(); p.resolve(true); }

    @Override
    public void onCatalystInstanceDestroy() { pool.shutdownNow(); net.shutdownNow(); unloadSync(); }

    private synchronized void unloadSync() {
        // Errors from nativeFree are swallowed and the fields reset anyway, so the next transcribe
        // loads the model again.
        if (handle != 0) { try { WhisperNative.nativeFree(handle); } catch (Throwable ignored) {} }
        handle = 0; loadedId = null;
    }
}
