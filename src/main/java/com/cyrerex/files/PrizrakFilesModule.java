/*
 * Gives the JavaScript side of a React Native app its native file and media operations, and each
 * @ReactMethod settles the Promise it is passed. Quick lookups run on the calling thread, while
 * copying, compression, previews and network transfers run on the fixed pools declared here. Files
 * live in a few private folders: an image cache under the cache directory, a "shared" folder used
 * to hand files to other apps, and a wallpaper folder under the files directory. Most cache
 * writers fill a ".part" file and then rename it into place. Network tasks slow themselves down
 * while PrizrakAudioModule reports an active call, and long transfers report percentages as device
 * events tagged by the caller. The document picker keeps one pending Promise, which the
 * activity-result listener settles.
 */
package com.cyrerex.files;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.cyrerex.audio.PrizrakAudioModule;
import com.cyrerex.camera.PrizrakCameraActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// Нативная работа с файлами для JS: пикер документов, кэш картинок
// (<cacheDir>/img), обои чатов (<filesDir>/bg), сохранение во
// «Загрузки», открытие файлов во внешних приложениях, сжатие и превью
// медиа, скачивание с расшифровкой и шифрованная загрузка частями.
public class PrizrakFilesModule extends ReactContextBaseJavaModule {

    /**
     * Returned by getName, so JavaScript reaches this module under this name.
     */
    static final String NAME = "PrizrakFiles";

    /**
     * Holds at most one pending picker Promise. pickDocument sets it, and the listener clears it
     * before settling, so each Promise is settled at most once.
     */
    private Promise pickPromise = null;
    /**
     * Request code that lets the listener ignore results from any other activity the app starts
     * for a result.
     */
    private static final int PICK_DOC = 23069;

    public PrizrakFilesModule(ReactApplicationContext context) {
        super(context);
        // The listener is registered once per module instance, so picker results can reach this
        // module for its whole lifetime.
        context.addActivityEventListener(pickListener);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Turns the picker's result into an array of maps built by describe. A cancelled pick or a
     * result with no data resolves null rather than an empty array.
     */
    private final ActivityEventListener pickListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            // Results for other request codes are left to other listeners.
            if (requestCode != PICK_DOC) return;
            // The field is read and cleared before anything else. A pickDocument call made while
            // this result is handled keeps its own Promise, and a repeated result finds null and
            // returns.
            Promise p = pickPromise;
            pickPromise = null;
            if (p == null) return;
            if (resultCode != Activity.RESULT_OK || data == null) {
                p.resolve(null);
                return;
            }
            try {
                WritableArray out = Arguments.createArray();
                // ClipData is checked first because a multi-select result carries its URIs there.
                // A single pick uses getData instead. Each URI becomes one map, and null URIs
                // inside the clip are skipped.
                ClipData clip = data.getClipData();
                if (clip != null) {
                    // Не больше 20 файлов за раз.
                    for (int i = 0; i < clip.getItemCount() && i < 20; i++) {
                        Uri u = clip.getItemAt(i).getUri();
                        if (u != null) out.pushMap(describe(u));
                    }
                } else if (data.getData() != null) {
                    out.pushMap(describe(data.getData()));
                }
                // If the clip held only null URIs, this resolves an empty array, not null.
                p.resolve(out);
            } catch (Exception e) {
                p.reject("ERR", e.getMessage());
            }
        }
    };

    /**
     * Builds {uri, name, mime, size} from the provider's OpenableColumns and getType. Any failed
     * lookup falls back to a default: name "file", mime "application/octet-stream", size -1. For
     * example, a provider without a SIZE column gives size -1.
     */
    private WritableMap describe(Uri uri) {
        WritableMap m = Arguments.createMap();
        m.putString("uri", uri.toString());
        ContentResolver cr = getReactApplicationContext().getContentResolver();
        String name = null;
        double size = -1;
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (ni >= 0) name = c.getString(ni);
                int si = c.getColumnIndex(OpenableColumns.SIZE);
                // Checking isNull keeps an unknown size at -1 instead of whatever getLong returns
                // for a null cell.
                if (si >= 0 && !c.isNull(si)) size = c.getLong(si);
            }
        } catch (Exception ignored) { }
        String mime = null;
        try { mime = cr.getType(uri); } catch (Exception ignored) { }
        m.putString("name", name != null ? name : "file");
        m.putString("mime", mime != null ? mime : "application/octet-stream");
        // Written as a double because the bridge map has no long type. A value of -1 means the
        // size is unknown.
        m.putDouble("size", size);
        return m;
    }

    @ReactMethod
    public void pickDocument(boolean allowMultiple, Promise promise) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject("ERR", "Нет активного окна");
            return;
        }
        // Прошлый незавершённый выбор закрываем с null.
        if (pickPromise != null) {
            // A pick that is still pending is resolved null, so its caller's await does not hang.
            // Any exception from that resolve is ignored.
            try { pickPromise.resolve(null); } catch (Exception ignore) { }
        }
        // The field is set before the activity starts, so the listener finds this Promise when the
        // result comes back with PICK_DOC.
        pickPromise = promise;
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
            activity.startActivityForResult(intent, PICK_DOC);
        } catch (Exception e) {
            // Launching failed, so the field is cleared. A later result with PICK_DOC then cannot
            // settle a Promise that was already rejected.
            pickPromise = null;
            promise.reject("ERR", e.getMessage());
        }
    }

    // Уникальное имя в каталоге: «файл.ext», «файл (1).ext», …
    private static File uniqueFile(File dir, String name) {
        // Returns the name unchanged if it is free, otherwise adds a counter before the extension.
        // For example, "a.txt" becomes "a (1).txt", then "a (2).txt".
        File f = new File(dir, name);
        if (!f.exists()) return f;
        String base = name;
        String ext = "";
        int dot = name.lastIndexOf('.');
        // Requiring dot > 0 keeps a leading-dot name whole, so ".env" becomes ".env (1)". A name
        // with no dot gets the counter at its end.
        if (dot > 0) {
            base = name.substring(0, dot);
            ext = name.substring(dot);
        }
        for (int i = 1; i < 1000; i++) {
            f = new File(dir, base + " (" + i + ")" + ext);
            if (!f.exists()) return f;
        }
        // After 999 taken numbers it falls back to a millisecond timestamp suffix. This name is
        // not checked for existence.
        return new File(dir, base + "-" + System.currentTimeMillis() + ext);
    }

    // ─── Кэш изображений на диске ────────────────────────────────────
    //
    // Каталог <cacheDir>/img/. Имя файла — ключ, в котором всё, кроме
    // [A-Za-z0-9._-], заменено на '_'. Методы возвращают "file://…".
    private static final ExecutorService IMG_POOL = Executors.newFixedThreadPool(2);

    /**
     * Creates the folder on each call if it is missing. The mkdirs result is not checked, so a
     * folder that cannot be made shows up as a later write error.
     */
    private File imgDir() {
        File d = new File(getReactApplicationContext().getCacheDir(), "img");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /**
     * A null key becomes "x". Each run of characters outside the allowed set collapses to one '_',
     * so "a/b c" and "a//b c" both become "a_b_c" and share one cache file.
     */
    private static String safeKey(String k) {
        if (k == null) k = "x";
        return k.replaceAll("[^A-Za-z0-9._-]+", "_");
    }

    // Готовые байты (base64) → файл в img-кэше.
    @ReactMethod
    public void imgCacheWrite(String key, String base64, Promise p) {
        // Runs on the calling thread, not IMG_POOL, and decodes the whole payload in memory before
        // writing.
        try {
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            File f = new File(imgDir(), safeKey(key));
            // The data is written to "<key>.part" first. imgCacheGet only looks under the final
            // name, so it never sees a half-written file.
            File tmp = new File(imgDir(), safeKey(key) + ".part");
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(data);
            }
            // If the rename fails, for example because the target exists, the old file is deleted
            // and the rename is tried once more.
            if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f); }
            p.resolve("file://" + f.getAbsolutePath());
        } catch (Exception e) {
            p.reject("ERR", e.getMessage());
        }
    }

    // Байты из контент-URI → локальный файл. Больше maxBytes или пусто —
    // null, частичный файл удаляется. maxBytes <= 0 → 32 МиБ.
    @ReactMethod
    public void imgCacheCopy(String key, String contentUri, double maxBytes, Promise p) {
        // Runs on IMG_POOL. Every failure resolves null instead of rejecting, so JavaScript gets
        // either a file URI or null.
        IMG_POOL.execute(new Runnable() {
            public void run() {
                InputStream in = null;
                try {
                    // maxBytes comes in as a double. Zero or a negative value selects 33554432
                    // bytes, which is 32 MiB.
                    long cap = maxBytes > 0 ? (long) maxBytes : 32L * 1024 * 1024;
                    in = getReactApplicationContext().getContentResolver()
                        .openInputStream(Uri.parse(contentUri));
                    if (in == null) { p.resolve(null); return; }
                    File f = new File(imgDir(), safeKey(key));
                    File tmp = new File(imgDir(), safeKey(key) + ".part");
                    long total = 0;
                    try (FileOutputStream fos = new FileOutputStream(tmp)) {
                        byte[] buf = new byte[256 * 1024];
                        int n;
                        // A read that returns 0 ends the loop, just like end of stream.
                        while ((n = in.read(buf)) > 0) {
                            total += n;
                            // The cap is checked before writing, so the file never grows past it.
                            // For example, with a 32 MiB cap, the 256 KiB read that pushes the
                            // total over abandons the copy and deletes the partial file. fos is
                            // closed before the delete, and closing it again on leaving the try
                            // block has no effect.
                            if (total > cap) {
                                fos.close();
                                tmp.delete();
                                p.resolve(null);
                                return;
                            }
                            fos.write(buf, 0, n);
                        }
                    }
                    // An empty source leaves no cache entry, so imgCacheGet keeps returning null
                    // for this key.
                    if (total == 0) { tmp.delete(); p.resolve(null); return; }
                    if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f); }
                    p.resolve("file://" + f.getAbsolutePath());
                } catch (Throwable t) {
                    p.resolve(null);
                } finally {
                    if (in != null) try { in.close(); } catch (Throwable ig) { }
                }
            }
        });
    }

    // Обои чатов: filesDir/bg/<key>.jpg. Лимит 40 МиБ.
    private File bgDir() {
        // Under filesDir rather than cacheDir, so wallpapers are not touched by imgCacheClear or
        // cacheMediaClear, which only clear cache folders.
        File d = new File(getReactApplicationContext().getFilesDir(), "bg");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /**
     * Unlike imgCacheCopy, failures reject with the codes "open", "big" and "ERR". The bytes are
     * copied unchanged, so the ".jpg" name says nothing about the real image format.
     */
    @ReactMethod
    public void bgSave(String key, String contentUri, Promise p) {
        IMG_POOL.execute(new Runnable() {
            public void run() {
                InputStream in = null;
                try {
                    in = getReactApplicationContext().getContentResolver()
                        .openInputStream(Uri.parse(contentUri));
                    if (in == null) { p.reject("open", "Не удалось открыть картинку"); return; }
                    File f = new File(bgDir(), safeKey(key) + ".jpg");
                    // The temporary name does not end in ".jpg", so a leftover ".part" never
                    // matches a kept key and bgGc removes it.
                    File tmp = new File(bgDir(), safeKey(key) + ".part");
                    long total = 0;
                    try (FileOutputStream fos = new FileOutputStream(tmp)) {
                        byte[] buf = new byte[256 * 1024];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            total += n;
                            // Fixed 40 MiB cap, which is 41943040 bytes, checked before each write
                            // just as in imgCacheCopy.
                            if (total > 40L * 1024 * 1024) {
                                fos.close();
                                tmp.delete();
                                p.reject("big", "Картинка слишком большая");
                                return;
                            }
                            fos.write(buf, 0, n);
                        }
                    }
                    if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f); }
                    p.resolve("file://" + f.getAbsolutePath());
                } catch (Throwable t) {
                    // String.valueOf turns a null message into the text "null" instead of passing
                    // null to reject.
                    p.reject("ERR", String.valueOf(t.getMessage()));
                } finally {
                    if (in != null) try { in.close(); } catch (Throwable ig) { }
                }
            }
        });
    }

    // Удаляет из filesDir/bg/ всё, кроме файлов переданных ключей.
    // Возвращает число удалённых.
    @ReactMethod
    public void bgGc(ReadableArray keepKeys, Promise p) {
        // The keep set is built with the same safeKey + ".jpg" rule as bgSave, so names match. For
        // example, keeping "chat 1" protects "chat_1.jpg". Any exception is swallowed, and the
        // count of files removed so far is still resolved.
        int removed = 0;
        try {
            HashSet<String> keep = new HashSet<>();
            for (int i = 0; i < keepKeys.size(); i++) keep.add(safeKey(keepKeys.getString(i)) + ".jpg");
            File[] files = bgDir().listFiles();
            if (files != null) {
                for (File f : files) {
                    // Every entry not in the set is deleted, including ".part" leftovers. A
                    // non-empty subfolder fails to delete and is not counted.
                    if (!keep.contains(f.getName()) && f.delete()) removed++;
                }
            }
        } catch (Exception e) { }
        p.resolve(removed);
    }

    /**
     * Reads the audio module's static flag on each call, so throttling can begin or end in the
     * middle of a transfer.
     */
    private static boolean callOn() {
        return PrizrakAudioModule.CALL_ACTIVE;
    }

    // Скорости под звонком, байт/с: исходящие части и входящие загрузки.
    private static final int CALL_RATE = 48 * 1024;
    /**
     * That is 98304 bytes per second for downloads during a call. Outgoing parts use CALL_RATE
     * instead.
     */
    private static final int CALL_DL_RATE = 96 * 1024;

    /**
     * Lets up to four downloads run at once outside a call.
     */
    private static final ExecutorService NET_POOL = Executors.newFixedThreadPool(4);
    /**
     * The single permit used by callGated. It makes network tasks that start during a call run one
     * at a time.
     */
    private static final Semaphore CALL_DL = new Semaphore(1);

    // Под звонком читает порциями до 16 КиБ и спит так, чтобы средняя
    // скорость не превышала rate байт/с (пауза не больше 2 с); вне
    // звонка читает без ограничений.
    static InputStream paced(InputStream in, final int rate) {
        // Each wrapped stream keeps its own window: t0 is when it started and got is the bytes
        // read since then. Example at 98304 B/s: 49152 bytes read in 100 ms gives a debt of 500 −
        // 100 = 400 ms, so the read sleeps 400 ms.
        return new FilterInputStream(in) {
            long t0 = System.currentTimeMillis(), got = 0;
            @Override public int read(byte[] b, int off, int len) throws IOException {
                // Outside a call the window restarts on every read. A call that begins later is
                // then measured from that moment, not from the start of the stream.
                if (!callOn()) { t0 = System.currentTimeMillis(); got = 0; return super.read(b, off, len); }
                int r = super.read(b, off, Math.min(len, 16384));
                if (r > 0) {
                    got += r;
                    // The debt is the time the bytes read so far should take at rate, minus the
                    // time that has passed. A negative value means no pause.
                    long owe = got * 1000L / rate - (System.currentTimeMillis() - t0);
                    // If the sleep is interrupted, the interrupt is swallowed and reading
                    // continues.
                    if (owe > 0) try { Thread.sleep(Math.min(2000L, owe)); } catch (InterruptedException ig) { }
                }
                return r;
            }
        };
    }

    // Под звонком сетевые задачи выполняются строго по одной.
    private static Runnable callGated(final Runnable work) {
        // The call state is sampled once when the task starts. A task that began outside a call
        // never takes the permit, even if a call starts while it runs. The permit is released only
        // if it was acquired. Gated tasks wait while holding a NET_POOL thread.
        return new Runnable() {
            public void run() {
                boolean gated = callOn();
                if (gated) CALL_DL.acquireUninterruptibly();
                try { work.run(); } finally { if (gated) CALL_DL.release(); }
            }
        };
    }

    /**
     * Two hex characters make one byte, and a trailing odd character is ignored, so "abc" gives
     * the single byte 0xab. A non-hex pair throws NumberFormatException, which the callers turn
     * into a rejection.
     */
    private static byte[] hex(String s) {
        byte[] o = new byte[s.length() / 2];
        for (int i = 0; i < o.length; i++) o[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return o;
    }

    // Скачать зашифрованную картинку (ChaCha20-Poly1305, до 64 МиБ),
    // расшифровать и положить в img-кэш. Ответ: {uri, bytes} либо reject.
    @ReactMethod
    public void imgFetchDecrypt(String url, String auth, String keyHex, String nonceHex, String key, Promise promise) {
        // Runs on NET_POOL through callGated. The whole ciphertext is held in memory and then
        // decrypted in one doFinal call. A failed Poly1305 check, for example from a wrong key or
        // a damaged body, throws and rejects with "ERR". No existing-file shortcut is taken, so a
        // cached file with the same key is replaced.
        NET_POOL.execute(callGated(new Runnable() {
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(60000);
                    // Redirects are not followed, so a 3xx answer fails the status check and
                    // rejects as, for example, "HTTP 302".
                    conn.setInstanceFollowRedirects(false);
                    if (auth != null && !auth.isEmpty()) {
                        conn.setRequestProperty("Authorization", auth);
                    }
                    conn.setRequestProperty("Accept", "application/octet-stream");
                    int code = conn.getResponseCode();
                    if (code != 200) {
                        promise.reject("HTTP", "HTTP " + code);
                        return;
                    }
                    // The value is -1 when the server sends no length. Then only the streaming cap
                    // below applies.
                    long declared = conn.getContentLengthLong();
                    if (declared > 64L * 1024 * 1024) {
                        promise.reject("BIG", "слишком большое вложение");
                        return;
                    }
                    long total = 0;
                    // A declared length has already passed the 64 MiB check, so casting it to int
                    // is in range. An unknown length starts the buffer at 256 KiB.
                    ByteArrayOutputStream bos = new ByteArrayOutputStream(declared > 0 ? (int) declared : 256 * 1024);
                    try (InputStream in = paced(conn.getInputStream(), CALL_DL_RATE)) {
                        byte[] buf = new byte[64 * 1024];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            total += n;
                            // The cap counts the raw ciphertext read, whether or not a length was
                            // declared.
                            if (total > 64L * 1024 * 1024) {
                                promise.reject("BIG", "слишком большое вложение");
                                return;
                            }
                            bos.write(buf, 0, n);
                        }
                    }
                    byte[] sealed = bos.toByteArray();
                    Cipher cipher = Cipher.getInstance("ChaCha20-Poly1305");
                    // The key and nonce come from hex. ChaCha20-Poly1305 needs a 32-byte key and a
                    // 12-byte nonce, and other lengths make init throw, which ends in the "ERR"
                    // rejection.
                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hex(keyHex), "ChaCha20"),
                        new IvParameterSpec(hex(nonceHex)));
                    byte[] plain = cipher.doFinal(sealed);
                    File f = new File(imgDir(), safeKey(key));
                    File tmp = new File(imgDir(), safeKey(key) + ".part");
                    try (FileOutputStream fos = new FileOutputStream(tmp)) {
                        fos.write(plain);
                    }
                    if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f); }
                    WritableMap out = Arguments.createMap();
                    out.putString("uri", "file://" + f.getAbsolutePath());
                    // "bytes" is the downloaded ciphertext length. That is 16 bytes more than the
                    // plaintext that was saved, because the Poly1305 tag is included.
                    out.putDouble("bytes", sealed.length);
                    promise.resolve(out);
                } catch (Throwable t) {
                    promise.reject("ERR", String.valueOf(t.getMessage()));
                } finally {
                    // The connection is released on every path, including early rejects and a cap
                    // overflow.
                    if (conn != null) conn.disconnect();
                }
            }
        }));
    }

    /**
     * Zero-length files count as missing, so an empty file left in the cache reads as "not
     * cached". Errors resolve null rather than rejecting.
     */
    @ReactMethod
    public void imgCacheGet(String key, Promise promise) {
        try {
            File f = new File(imgDir(), safeKey(key));
            promise.resolve(f.isFile() && f.length() > 0 ? "file://" + f.getAbsolutePath() : null);
        } catch (Exception e) {
            promise.resolve(null);
        }
    }

    // Удаляет ключи и их видео-пары ("vid-" + ключ). Возвращает число удалённых.
    @ReactMethod
    public void imgCacheRemove(ReadableArray keys, Promise promise) {
        // Each key removes up to two files, the key itself and "vid-" + key, both passed through
        // safeKey. For example, ["p1"] can delete "p1" and "vid-p1" and return 2. An exception
        // stops the loop, and the count so far is still resolved.
        int removed = 0;
        try {
            for (int i = 0; i < keys.size(); i++) {
                if (new File(imgDir(), safeKey(keys.getString(i))).delete()) removed++;
                if (new File(imgDir(), safeKey("vid-" + keys.getString(i))).delete()) removed++;
            }
        } catch (Exception ignored) { }
        promise.resolve(removed);
    }

    // Открывает ссылку в браузере по умолчанию (не в самом приложении).
    // Ответ: пакет браузера или "default".
    @ReactMethod
    public void openInBrowser(String url, Promise promise) {
        // Sends the URL to a browser, not to whatever app claims the link. First it finds which
        // package handles a plain https link by default, then pins the view intent to it. If that
        // launch fails, it starts the view intent again without a pinned package.
        try {
            // An activity context is used when one exists. Otherwise the application context is
            // used, which the NEW_TASK flag below makes valid.
            Context ctx = getCurrentActivity();
            if (ctx == null) ctx = getReactApplicationContext();
            // Браузер по умолчанию — тот, кто открывает обычную https-ссылку.
            Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
            String browser = null;
            try {
                // MATCH_DEFAULT_ONLY limits the result to activities that accept default-category
                // intents.
                ResolveInfo info = ctx.getPackageManager().resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY);
                // This app's own package is never pinned. Neither is "android", the system chooser
                // that is returned when no default browser is set, and in both cases browser stays
                // null.
                if (info != null && info.activityInfo != null
                        && !ctx.getPackageName().equals(info.activityInfo.packageName)
                        && !"android".equals(info.activityInfo.packageName)) {
                    browser = info.activityInfo.packageName;
                }
            } catch (Exception ignored) { }
            // FLAG_ACTIVITY_NEW_TASK is required when ctx is the application context rather than
            // an activity.
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (browser != null) view.setPackage(browser);
            try {
                ctx.startActivity(view);
                promise.resolve(browser != null ? browser : "default");
            } catch (Exception e) {
                // With no pinned package there is nothing else to try, so the error goes to the
                // outer catch and rejects with "open".
                if (browser == null) throw e;
                ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                promise.resolve("default");
            }
        } catch (Exception e) {
            // The message "нет браузера" is used when the exception carries no message.
            promise.reject("open", e.getMessage() != null ? e.getMessage() : "нет браузера");
        }
    }

    /**
     * Deletes every entry in the img folder, including ".part" files. Non-empty subfolders are
     * neither deleted nor counted, and errors still resolve the count so far.
     */
    @ReactMethod
    public void imgCacheClear(Promise promise) {
        int removed = 0;
        try {
            File[] files = imgDir().listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.delete()) removed++;
                }
            }
        } catch (Exception ignored) { }
        promise.resolve(removed);
    }

    /**
     * Adds up file sizes recursively through subfolders. A null folder or one that cannot be
     * listed counts as 0, and an entry that throws is skipped.
     */
    private long dirBytes(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        long total = 0;
        if (files != null) {
            for (File f : files) {
                try {
                    if (f.isFile()) total += f.length();
                    else if (f.isDirectory()) total += dirBytes(f);
                } catch (Exception ignored) { }
            }
        }
        return total;
    }

    // Объём медиа-кэша: img/ и shared/.
    @ReactMethod
    public void cacheMediaBytes(Promise promise) {
        // Each folder is measured in its own try, so a failure in one still reports the other. The
        // sum goes out as a double because the bridge has no long type.
        long total = 0;
        try {
            total = dirBytes(imgDir());
        } catch (Exception ignored) { }
        try {
            total += dirBytes(new File(getReactApplicationContext().getCacheDir(), "shared"));
        } catch (Exception ignored) { }
        promise.resolve((double) total);
    }

    // Чистит файлы img/ и shared/. Возвращает освобождённые байты.
    @ReactMethod
    public void cacheMediaClear(Promise promise) {
        // Only top-level entries of img and shared are deleted. The wallpaper folder is not
        // touched.
        long freed = 0;
        try {
            File[] files = imgDir().listFiles();
            if (files != null) {
                for (File f : files) {
                    try {
                        // The length is read before deleting, and it is added only if the delete
                        // succeeds, so freed counts bytes that were really removed.
                        long len = f.length();
                        if (f.delete()) freed += len;
                    } catch (Exception ignored) { }
                }
            }
        } catch (Exception ignored) { }
        try {
            File[] files = new File(getReactApplicationContext().getCacheDir(), "shared").listFiles();
            if (files != null) {
                for (File f : files) {
                    try {
                        long len = f.length();
                        if (f.delete()) freed += len;
                    } catch (Exception ignored) { }
                }
            }
        } catch (Exception ignored) { }
        promise.resolve((double) freed);
    }

    // Сохраняет base64 во «Загрузки»: на Android 10+ через MediaStore,
    // раньше — прямо в Environment.DIRECTORY_DOWNLOADS с уникальным именем.
    @ReactMethod
    public void saveToDownloads(String name, String mime, String base64, Promise promise) {
        // Decodes the whole payload in memory on the calling thread.
        try {
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            // A blank name becomes "file". Each run of / \ : * ? " < > | becomes one '_', so
            // "a:b?.pdf" becomes "a_b_.pdf".
            String safeName = (name == null || name.trim().isEmpty() ? "file" : name)
                .replaceAll("[/\\\\:*?\"<>|]+", "_");
            if (mime == null || mime.isEmpty()) mime = "application/octet-stream";
            // SDK 29 is Android 10, the first level where MediaStore.Downloads exists.
            if (Build.VERSION.SDK_INT >= 29) {
                ContentResolver cr = getReactApplicationContext().getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, safeName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                // IS_PENDING = 1 hides the new item from other apps until the bytes are written.
                // It is set back to 0 after the stream closes.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri item = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (item == null) {
                    promise.reject("ERR", "MediaStore отказал");
                    return;
                }
                // openOutputStream can return null, which is turned into an exception and rejects
                // with "ERR".
                try (OutputStream os = cr.openOutputStream(item)) {
                    if (os == null) throw new Exception("Не открыть поток");
                    os.write(data);
                }
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                cr.update(item, values, null, null);
                // The returned text is built from safeName. It is not read back from MediaStore.
                promise.resolve("Загрузки/" + safeName);
            } else {
                // Before Android 10 the public Downloads folder is written directly, which needs
                // storage permission on those versions.
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (!dir.exists()) dir.mkdirs();
                // uniqueFile keeps existing downloads from being overwritten. The full path of the
                // new file is resolved.
                File f = uniqueFile(dir, safeName);
                try (FileOutputStream fos = new FileOutputStream(f)) {
                    fos.write(data);
                }
                promise.resolve(f.getAbsolutePath());
            }
        } catch (Exception e) {
            promise.reject("ERR", e.getMessage());
        }
    }

    // Кладёт base64 в cache/shared и открывает внешним приложением.
    @ReactMethod
    public void openInApp(String name, String mime, String base64, Promise promise) {
        // Decodes in memory and writes on the calling thread before starting the viewer.
        try {
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            String safeName = (name == null || name.trim().isEmpty() ? "file" : name)
                .replaceAll("[/\\\\:*?\"<>|]+", "_");
            File dir = new File(getReactApplicationContext().getCacheDir(), "shared");
            if (!dir.exists()) dir.mkdirs();
            // There is no uniqueFile here, so a file with the same safe name in shared is
            // overwritten.
            File f = new File(dir, safeName);
            try (FileOutputStream fos = new FileOutputStream(f)) {
                fos.write(data);
            }
            // The authority must match a FileProvider declared as package + ".fileprovider" whose
            // paths cover cache/shared. Otherwise getUriForFile throws and the call rejects with
            // "ERR".
            String authority = getReactApplicationContext().getPackageName() + ".fileprovider";
            Uri contentUri = FileProvider.getUriForFile(getReactApplicationContext(), authority, f);
            String type = mime == null || mime.isEmpty() ? "application/octet-stream" : mime;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(contentUri, type);
            // The read grant lets the receiving app open the content URI. NEW_TASK is needed
            // because the activity starts from the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getReactApplicationContext().startActivity(intent);
            promise.resolve(true);
        } catch (ActivityNotFoundException e) {
            promise.reject("NO_APP", "Нет приложения для открытия этого файла");
        } catch (Exception e) {
            promise.reject("ERR", e.getMessage());
        }
    }

    // Читает content-URI целиком в base64: {base64, size}. maxBytes <= 0 → 48 МиБ.
    @ReactMethod
    public void readBase64(String contentUri, double maxBytes, Promise promise) {
        // Zero or a negative maxBytes gives 50331648 bytes, which is 48 MiB.
        long cap = maxBytes > 0 ? (long) maxBytes : 48L * 1024 * 1024;
        InputStream in = null;
        try {
            Uri uri = Uri.parse(contentUri);
            ContentResolver cr = getReactApplicationContext().getContentResolver();
            long statSize = -1L;
            // The stat size is only a hint. It stays -1 when the descriptor cannot be opened or
            // the provider does not report a size.
            try (ParcelFileDescriptor pfd = cr.openFileDescriptor(uri, "r")) {
                if (pfd != null) statSize = pfd.getStatSize();
            } catch (Throwable ignored) { }
            // A size known to be too big is rejected before any read. The MB figures use integer
            // division, so a 100.7 MiB file with the default cap reads "100 МБ (можно до 48 МБ)".
            if (statSize > cap) {
                promise.reject("too_big", "Файл слишком большой: " + statSize / 1048576L
                    + " МБ (можно до " + cap / 1048576L + " МБ)");
                return;
            }
            in = cr.openInputStream(uri);
            if (in == null) {
                promise.reject("open", "Не удалось открыть файл");
                return;
            }
            long total = 0;
            // The buffer is presized to the stat size when it is known, otherwise it starts at 1
            // MiB.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(statSize > 0 ? (int) statSize : 1024 * 1024);
            byte[] buf = new byte[256 * 1024];
            int n;
            // The cap is checked again while streaming, because the stat size may be missing or
            // may not match the real stream length.
            while ((n = in.read(buf)) > 0) {
                total += n;
                if (total > cap) {
                    promise.reject("too_big", "Файл слишком большой (можно до " + cap / 1048576L + " МБ)");
                    return;
                }
                bos.write(buf, 0, n);
            }
            byte[] data = bos.toByteArray();
            WritableMap out = Arguments.createMap();
            // NO_WRAP keeps the base64 text on a single line.
            out.putString("base64", Base64.encodeToString(data, Base64.NO_WRAP));
            out.putDouble("size", data.length);
            promise.resolve(out);
        } catch (Throwable t) {
            promise.reject("read", t.getMessage() == null ? "Не удалось прочитать файл" : t.getMessage());
        } finally {
            if (in != null) try { in.close(); } catch (Throwable ig) { }
        }
    }

    // Пережимает картинку в JPEG: длинная сторона не больше maxDim
    // (<= 0 → 2560), качество quality из (0, 1] (иначе 85), поворот по
    // EXIF. Ответ: {байты, ширина, высота}; GIF и ошибки → null.
    private Object[] compressCore(String uriStr, double maxDim, double quality) {
        // Finds the type, reads the image bounds, decodes with power-of-two sampling, then scales
        // and rotates with one Matrix. It encodes JPEG and returns {bytes, Integer width, Integer
        // height}. Any Throwable, including running out of memory, returns null.
        try {
            Uri uri = Uri.parse(uriStr);
            ContentResolver cr = getReactApplicationContext().getContentResolver();
            // When the resolver gives no type, it is guessed from the URI suffix: ".png", ".webp"
            // or ".gif", and anything else counts as JPEG.
            String type = cr.getType(uri);
            if (type == null) {
                String lower = uriStr.toLowerCase();
                if (lower.endsWith(".png")) type = "image/png";
                else if (lower.endsWith(".webp")) type = "image/webp";
                else if (lower.endsWith(".gif")) type = "image/gif";
                else type = "image/jpeg";
            }
            // A null result from GIF makes imgCompress resolve null and makes imgCompressFile copy
            // the original bytes.
            if ("image/gif".equals(type)) return null;

            // The first pass reads only the dimensions, without allocating pixels.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = cr.openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            int max = maxDim > 0 ? (int) maxDim : 2560;
            // Sampling doubles while either side is still above 2 × max. Example: a 12000×9000
            // image with max 2560 gets sample 4 and decodes at about 3000×2250. The Matrix then
            // scales that by 2560/3000 ≈ 0.853 to 2560×1920.
            int sample = 1;
            while (bounds.outWidth / sample > max * 2 || bounds.outHeight / sample > max * 2) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bmp;
            try (InputStream in = cr.openInputStream(uri)) {
                bmp = BitmapFactory.decodeStream(in, null, opts);
            }
            if (bmp == null) return null;

            int w = bmp.getWidth();
            int h = bmp.getHeight();
            // min(1, …) means images already within max are never upscaled.
            float scale = Math.min(1f, (float) max / Math.max(w, h));
            Matrix m = new Matrix();
            if (scale < 1f) m.postScale(scale, scale);
            int rot = 0;
            // ExifInterface can read from an InputStream only from API 24, so older devices skip
            // rotation.
            if (Build.VERSION.SDK_INT >= 24) {
                try (InputStream in = cr.openInputStream(uri)) {
                    if (in != null) {
                        int o = new ExifInterface(in).getAttributeInt("Orientation", 1);
                        // Only orientations 6, 3 and 8 become 90°, 180° and 270°. The mirrored
                        // values 2, 4, 5 and 7 produce no rotation.
                        rot = o == 6 ? 90 : o == 3 ? 180 : o == 8 ? 270 : 0;
                    }
                } catch (Throwable ignored) {
                    rot = 0;
                }
            }
            if (rot != 0) m.postRotate(rot);

            // A new bitmap is made only when it has to be scaled or rotated. Otherwise the decoded
            // bitmap is encoded as it is.
            Bitmap out = (scale < 1f || rot != 0) ? Bitmap.createBitmap(bmp, 0, 0, w, h, m, true) : bmp;
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1024 * 1024);
            // Quality in (0, 1] is mapped to a percent, so 0.9 becomes 90. Zero, negative values
            // or values above 1 fall back to 85.
            int q = quality > 0 && quality <= 1 ? (int) Math.round(100 * quality) : 85;
            out.compress(Bitmap.CompressFormat.JPEG, q, bos);
            // The scaled copy is recycled only when it is a distinct bitmap, and then the decoded
            // one is recycled too.
            if (out != bmp) out.recycle();
            bmp.recycle();
            byte[] data = bos.toByteArray();
            // A 90° or 270° turn swaps the sides. The 3000×2250 example at 0.853 and 90° reports
            // 1920×2560.
            boolean swap = rot == 90 || rot == 270;
            int ow = swap ? Math.round(h * scale) : Math.round(w * scale);
            int oh = swap ? Math.round(w * scale) : Math.round(h * scale);
            return new Object[]{data, ow, oh};
        } catch (Throwable t) {
            return null;
        }
    }

    @ReactMethod
    public void imgCompress(String uri, double maxDim, double quality, Promise promise) {
        // Runs on IMG_POOL. Every failure or non-compressible image resolves null.
        IMG_POOL.execute(() -> {
            try {
                Object[] r = compressCore(uri, maxDim, quality);
                if (r == null) {
                    promise.resolve(null);
                    return;
                }
                byte[] data = (byte[]) r[0];
                WritableMap out = Arguments.createMap();
                out.putString("base64", Base64.encodeToString(data, Base64.NO_WRAP));
                out.putDouble("size", data.length);
                // compressCore boxes the sizes as Integer, so these casts match what it returns.
                out.putInt("w", (Integer) r[1]);
                out.putInt("h", (Integer) r[2]);
                out.putString("mime", "image/jpeg");
                promise.resolve(out);
            } catch (Throwable t) {
                promise.resolve(null);
            }
        });
    }

    // Как imgCompress, но результат — файл в img-кэше. Если картинку не
    // пережать (GIF и т. п.), копирует исходные байты (до 64 МиБ) с raw=true.
    @ReactMethod
    public void imgCompressFile(String uri, double maxDim, double quality, String key, Promise promise) {
        // Runs on IMG_POOL. It tries compression first and falls back to a raw copy when
        // compressCore returns null. Both paths write the ".part" file and share the rename below.
        IMG_POOL.execute(() -> {
            try {
                File f = new File(imgDir(), safeKey(key));
                File tmp = new File(imgDir(), safeKey(key) + ".part");
                Object[] r = compressCore(uri, maxDim, quality);
                WritableMap out = Arguments.createMap();
                if (r != null) {
                    byte[] data = (byte[]) r[0];
                    try (FileOutputStream fos = new FileOutputStream(tmp)) {
                        fos.write(data);
                    }
                    out.putInt("w", (Integer) r[1]);
                    out.putInt("h", (Integer) r[2]);
                    out.putDouble("size", data.length);
                    out.putString("mime", "image/jpeg");
                } else {
                    // The fallback copies the original bytes unchanged with a 64 MiB cap, counted
                    // the same way as in imgCacheCopy.
                    long total = 0;
                    try (InputStream in = getReactApplicationContext().getContentResolver()
                             .openInputStream(Uri.parse(uri));
                         FileOutputStream fos = new FileOutputStream(tmp)) {
                        // The output stream has already created the ".part" file when a null input
                        // is found here.
                        if (in == null) {
                            promise.resolve(null);
                            return;
                        }
                        byte[] buf = new byte[256 * 1024];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            total += n;
                            if (total > 64L * 1024 * 1024) {
                                fos.close();
                                tmp.delete();
                                promise.resolve(null);
                                return;
                            }
                            fos.write(buf, 0, n);
                        }
                    }
                    // The raw result has no w or h. size is the source byte count, and raw=true
                    // marks it.
                    out.putDouble("size", total);
                    out.putBoolean("raw", true);
                }
                // If the rename fails, the old file is deleted and the rename is tried once more,
                // as in the other cache writers.
                if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f); }
                out.putString("uri", "file://" + f.getAbsolutePath());
                promise.resolve(out);
            } catch (Throwable t) {
                promise.resolve(null);
            }
        });
    }

    // Скачать зашифрованное вложение в img-кэш с прогрессом
    // (событие PrizrakDownloadProgress). enc == 2 — посегментное
    // шифрование с расшифровкой на лету, иначе целиком (до 256 МиБ).
    // Уже скачанный файл отдаётся сразу с bytes = 0.
    @ReactMethod
    public void blobFetchDecrypt(String url, String auth, String keyHex, String nonceHex, String key, int enc,
                                 double size, Promise promise) {
        // Runs on NET_POOL through callGated. The decrypted file is written to ".part" and renamed
        // once every byte has been checked.
        NET_POOL.execute(callGated(new Runnable() {
            public void run() {
                HttpURLConnection conn = null;
                try {
                    File f = new File(imgDir(), safeKey(key));
                    // A non-empty cached file is returned at once without a request. bytes = 0
                    // tells the caller that nothing was downloaded.
                    if (f.isFile() && f.length() > 0) {
                        WritableMap out = Arguments.createMap();
                        out.putString("uri", "file://" + f.getAbsolutePath());
                        out.putDouble("bytes", 0.0);
                        promise.resolve(out);
                        return;
                    }
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(60000);
                    conn.setInstanceFollowRedirects(false);
                    if (auth != null && !auth.isEmpty()) {
                        conn.setRequestProperty("Authorization", auth);
                    }
                    int code = conn.getResponseCode();
                    if (code != 200) {
                        promise.reject("HTTP", "HTTP " + code);
                        return;
                    }
                    // The temporary file is created only after a 200 response, so HTTP failures
                    // leave no file behind.
                    File tmp = new File(imgDir(), safeKey(key) + ".part");
                    long total = 0;
                    try (InputStream in = paced(conn.getInputStream(), CALL_DL_RATE);
                         FileOutputStream fos = new FileOutputStream(tmp)) {
                        long lastEmit = 0;
                        // Progress starts at 1 so the caller can show activity before any data
                        // arrives.
                        emit("PrizrakDownloadProgress", key, 1);
                        if (enc == 2) {
                            // The segment layout comes from the plaintext size that JavaScript
                            // passes, not from the response length. A wrong size breaks segment
                            // reading or authentication.
                            long plainSize = (long) size;
                            int segCount = BlobCrypto.segCount(plainSize);
                            byte[] k = BlobCrypto.hex(keyHex);
                            byte[] n = BlobCrypto.hex(nonceHex);
                            long cipherSize = BlobCrypto.cipherSize(plainSize);
                            // Each ciphertext segment is BlobCrypto.SEG plaintext bytes plus
                            // BlobCrypto.TAG tag bytes.
                            int segLen = BlobCrypto.SEG + BlobCrypto.TAG;
                            byte[] seg = new byte[segLen];
                            for (int i = 0; i < segCount; i++) {
                                // Ciphertext is read in fixed segments of segLen. Only the last
                                // segment can be shorter.
                                int take = (int) Math.min(segLen, cipherSize - i * (long) segLen);
                                int got = 0;
                                while (got < take) {
                                    int r = in.read(seg, got, take - got);
                                    // Fewer bytes than the layout needs throws, naming the segment
                                    // index, and the upload is rejected.
                                    if (r < 0) throw new IOException("обрыв на сегменте " + i);
                                    got += r;
                                }
                                // openSeg is given the segment index and the total count, and a
                                // segment that fails to open throws. Only plaintext is written.
                                fos.write(BlobCrypto.openSeg(k, n, i, segCount, seg, 0, take));
                                // total counts ciphertext bytes, which is also what "bytes"
                                // reports at the end.
                                total += take;
                                long now = System.currentTimeMillis();
                                // Progress is sent at most every 200 ms and capped at 99, so 100
                                // comes only after every segment is done. Example: 5 MiB of 10 MiB
                                // of ciphertext gives 50.
                                if (cipherSize > 0 && now - lastEmit > 200) {
                                    lastEmit = now;
                                    emit("PrizrakDownloadProgress", key,
                                        (int) Math.min(99, total * 100 / Math.max(1, cipherSize)));
                                }
                            }
                        } else {
                            // The other format buffers the whole body in memory, up to 256 MiB,
                            // and opens it in one call. Progress appears only when the server
                            // sends a Content-Length.
                            long declared = conn.getContentLengthLong();
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            byte[] buf = new byte[65536];
                            int r;
                            while ((r = in.read(buf)) > 0) {
                                total += r;
                                if (total > 256L * 1024 * 1024) throw new IOException("слишком большое вложение");
                                bos.write(buf, 0, r);
                                long now = System.currentTimeMillis();
                                if (declared > 0 && now - lastEmit > 200) {
                                    lastEmit = now;
                                    emit("PrizrakDownloadProgress", key,
                                        (int) Math.min(99, total * 100 / Math.max(1, declared)));
                                }
                            }
                            // Nothing is written until the whole body has been opened, so a bad
                            // body leaves only an empty ".part" file.
                            fos.write(BlobCrypto.open(BlobCrypto.hex(keyHex), BlobCrypto.hex(nonceHex),
                                bos.toByteArray()));
                        }
                        // 100 is sent before the rename and before the Promise resolves.
                        emit("PrizrakDownloadProgress", key, 100);
                    }
                    if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f); }
                    WritableMap out = Arguments.createMap();
                    out.putString("uri", "file://" + f.getAbsolutePath());
                    // total is ciphertext bytes read in both branches.
                    out.putDouble("bytes", total);
                    promise.resolve(out);
                } catch (Throwable t) {
                    promise.reject("ERR", String.valueOf(t.getMessage()));
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
        }));
    }

    // Регистрирует зашифрованное медиа в локальном медиасервере; ответ — то,
    // что вернул register.
    @ReactMethod
    public void mediaServe(String url, String auth, String keyHex, String nonceHex, int enc, double size,
                           String mime, String key, Promise promise) {
        // Runs on the calling thread. The key and nonce are hex-decoded, the key goes through
        // safeKey, and the image cache folder is passed along. Whatever register returns is
        // resolved, and anything thrown rejects with "ERR".
        try {
            promise.resolve(PrizrakMediaServer.get().register(new PrizrakMediaServer.Entry(url, auth,
                BlobCrypto.hex(keyHex), BlobCrypto.hex(nonceHex), enc, (long) size, mime, safeKey(key), imgDir())));
        } catch (Throwable t) {
            promise.reject("ERR", String.valueOf(t.getMessage()));
        }
    }

    // Превью картинки или видео: размеры, длительность видео и миниатюры
    // (см. previewOf). Ошибка → null.
    @ReactMethod
    public void mediaPreview(String uri, String mime, Promise promise) {
        // Runs on IMG_POOL and sends every failure to null. Images are decoded at reduced size and
        // rotated by EXIF. Videos take one frame and their duration. Both paths end in previewOf.
        IMG_POOL.execute(new Runnable() {
            public void run() {
                try {
                    double dur = 0;
                    Bitmap bmp;
                    int w;
                    int h;
                    // A null mime, or any mime not starting with "video/", takes the image path.
                    if (mime == null || !mime.startsWith("video/")) {
                        Uri u = Uri.parse(uri);
                        ContentResolver cr = getReactApplicationContext().getContentResolver();
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        bounds.inJustDecodeBounds = true;
                        try (InputStream in = cr.openInputStream(u)) {
                            BitmapFactory.decodeStream(in, null, bounds);
                        }
                        // Sampling doubles until both sides are at most 800. Example: 4000×3000
                        // gets sample 8 and decodes at 500×375.
                        int sample = 1;
                        while (bounds.outWidth / sample > 800 || bounds.outHeight / sample > 800) sample *= 2;
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inSampleSize = sample;
                        try (InputStream in = cr.openInputStream(u)) {
                            bmp = BitmapFactory.decodeStream(in, null, opts);
                        }
                        if (bmp == null) {
                            promise.resolve(null);
                            return;
                        }
                        w = bmp.getWidth();
                        h = bmp.getHeight();
                        // When bounds were read, w and h report the full original size, not the
                        // sampled bitmap, so the preview states the real dimensions.
                        if (bounds.outWidth > 0) {
                            int orient = 1;
                            if (Build.VERSION.SDK_INT >= 24) {
                                try (InputStream in = cr.openInputStream(u)) {
                                    if (in != null) orient = new ExifInterface(in).getAttributeInt("Orientation", 1);
                                } catch (Throwable ignored) {
                                    orient = 1;
                                }
                            }
                            w = bounds.outWidth;
                            h = bounds.outHeight;
                            if (orient > 1 && orient <= 8) {
                                // The bitmap is turned with the matrix
                                // PrizrakCameraActivity.orientMatrix returns for this EXIF value.
                                // Values outside 2–8 leave it as decoded.
                                Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
                                    PrizrakCameraActivity.orientMatrix(orient), true);
                                // createBitmap can return the same bitmap, so the source is
                                // recycled only when a new one was made.
                                if (rotated != bmp) {
                                    bmp.recycle();
                                    bmp = rotated;
                                }
                                // Ориентации 5–8 меняют ширину и высоту местами.
                                if (orient >= 5) {
                                    w = bounds.outHeight;
                                    h = bounds.outWidth;
                                }
                            }
                        }
                    } else {
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        try {
                            Uri u = Uri.parse(uri);
                            if ("content".equals(u.getScheme())) {
                                mmr.setDataSource(getReactApplicationContext(), u);
                            } else {
                                mmr.setDataSource(u.getPath() != null ? u.getPath() : uri);
                            }
                            String ms = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            // Duration is reported in milliseconds and stored in seconds. A
                            // missing value keeps dur at 0, which takes the first frame.
                            if (ms != null) dur = Long.parseLong(ms) / 1000.0;
                            // Кадр на трети длительности, но не дальше 1 с.
                            bmp = mmr.getFrameAtTime((long) Math.min(1e6, Math.max(0.0, dur * 1e6 / 3.0)),
                                MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        } finally {
                            // The retriever is released even when frame extraction throws.
                            try { mmr.release(); } catch (Throwable ig) { }
                        }
                        if (bmp == null) {
                            promise.resolve(null);
                            return;
                        }
                        // For video, the reported size is the size of the extracted frame.
                        w = bmp.getWidth();
                        h = bmp.getHeight();
                    }
                    WritableMap out = previewOf(bmp, w, h, dur);
                    // The source bitmap is recycled only after previewOf has made its scaled
                    // copies.
                    bmp.recycle();
                    promise.resolve(out);
                } catch (Throwable t) {
                    promise.resolve(null);
                }
            }
        });
    }

    // {w, h, dur?, thumbB64 (JPEG до 320 px), thumbW, thumbH,
    //  tiny (JPEG до 28 px, если base64 не длиннее 2400 символов)}.
    private WritableMap previewOf(Bitmap bmp, int w, int h, double dur) {
        // The returned map holds {w, h, dur?, thumbB64, thumbW, thumbH, tiny?}, with both images
        // scaled from the given bitmap.
        WritableMap m = Arguments.createMap();
        m.putInt("w", w);
        m.putInt("h", h);
        // Duration is rounded to tenths, so 12.345 s becomes 12.3, and it is left out when 0.
        if (dur > 0) m.putDouble("dur", Math.round(dur * 10.0) / 10.0);
        int bw = bmp.getWidth();
        int bh = bmp.getHeight();
        // Example: an 800×600 bitmap gives k = 0.4 and a 320×240 thumbnail. Bitmaps already within
        // 320 keep their size.
        float k = Math.min(1f, 320f / Math.max(bw, bh));
        Bitmap thumb = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bw * k)),
            Math.max(1, Math.round(bh * k)), true);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        thumb.compress(Bitmap.CompressFormat.JPEG, 82, bos);
        m.putString("thumbB64", Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP));
        m.putInt("thumbW", thumb.getWidth());
        m.putInt("thumbH", thumb.getHeight());
        // The same 800×600 bitmap gives a 28×21 image. Both sides are kept at least 1 pixel.
        float kt = Math.min(1f, 28f / Math.max(bw, bh));
        Bitmap tiny = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bw * kt)),
            Math.max(1, Math.round(bh * kt)), true);
        ByteArrayOutputStream tbos = new ByteArrayOutputStream();
        tiny.compress(Bitmap.CompressFormat.JPEG, 45, tbos);
        String tinyB64 = Base64.encodeToString(tbos.toByteArray(), Base64.NO_WRAP);
        // tiny is left out when its base64 is longer than 2400 characters.
        if (tinyB64.length() <= 2400) m.putString("tiny", tinyB64);
        // createScaledBitmap can return the source itself, so only distinct copies are recycled
        // here.
        if (thumb != bmp) thumb.recycle();
        if (tiny != bmp) tiny.recycle();
        return m;
    }

    // ─── Загрузка: отмена и слежение за частями ─────────────────────────
    private static final Set<String> UPLOAD_CANCEL = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Up to three uploadEncrypted jobs run at once, and each starts its own part threads.
     * UPLOAD_CANCEL holds tags whose uploads must stop, and uploadEncrypted clears a tag when it
     * finishes.
     */
    private static final ExecutorService MEDIA_POOL = Executors.newFixedThreadPool(3);

    // Срок на одну часть: 8 КиБ/с плюс 20 с запаса.
    static long partDeadlineMs(int partLen) {
        // Example: a 256 KiB part (262144 bytes) gets 32000 + 20000 = 52000 ms. A 64 KiB part gets
        // 28000 ms.
        return partLen * 1000L / 8192L + 20_000;
    }

    // Сторож частей: по истечении срока рвёт соединение.
    private static final ScheduledExecutorService UP_WATCH = Executors.newSingleThreadScheduledExecutor();
    // uploadTag → соединения, в которых сейчас идут её части.
    private static final ConcurrentHashMap<String, Set<HttpURLConnection>> UP_CONNS = new ConcurrentHashMap<>();

    /**
     * The tag is marked first, so workers stop at their next check. Iterating a synchronizedSet
     * requires holding its lock, so each open connection is closed under it. postRaw then reports
     * that failure as "cancelled". The call resolves true even if no upload has this tag.
     */
    @ReactMethod
    public void uploadCancel(String uploadTag, Promise p) {
        UPLOAD_CANCEL.add(uploadTag);
        // Рвём открытые соединения, чтобы отмена не ждала конца части.
        Set<HttpURLConnection> open = UP_CONNS.get(uploadTag);
        if (open != null) {
            synchronized (open) {
                for (HttpURLConnection c : open) {
                    try { c.disconnect(); } catch (Throwable ig) { }
                }
            }
        }
        p.resolve(true);
    }

    // Шифрованная загрузка: сначала файл шифруется посегментно во
    // временный файл, затем части шлются на media/chunk (до 3 потоков,
    // 4 попытки на часть), в конце media/finish. Прогресс — событие
    // PrizrakUploadProgress. Ответ: {mediaId, key, nonce, enc: 2, size}.
    @ReactMethod
    public void uploadEncrypted(String contentUri, String baseUrl, String authHeader,
                                final String mime, String targetJson, final String uploadTag,
                                Promise p) {
        // Runs on MEDIA_POOL. It measures the source and encrypts it segment by segment into a
        // temporary file with a fresh key and nonce. Parts are then sent by one or three threads,
        // and finish is posted last. The temporary file and this tag's cancel and connection state
        // are cleared in the finally block.
        MEDIA_POOL.execute(new Runnable() {
            public void run() {
                File temp = null;
                try {
                    // Фаза 1: размер источника и шифрование в temp.
                    Uri uri = Uri.parse(contentUri);
                    ContentResolver resolver = getReactApplicationContext().getContentResolver();
                    // The stat size is tried first. When it is unknown, the whole source is read
                    // once just to count its bytes.
                    long sizeRaw = -1L;
                    try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r")) {
                        if (pfd != null) sizeRaw = pfd.getStatSize();
                    } catch (Throwable probe) { }
                    if (sizeRaw < 0) {
                        long n = 0;
                        try (InputStream c = resolver.openInputStream(uri)) {
                            byte[] tmp = new byte[65536]; int r;
                            while ((r = c.read(tmp)) > 0) n += r;
                        }
                        sizeRaw = n;
                    }
                    // The limit is 2147483648 bytes of source.
                    if (sizeRaw > 2L * 1024 * 1024 * 1024) {
                        p.reject("BIG", "файл больше 2 ГБ");
                        UPLOAD_CANCEL.remove(uploadTag); UP_CONNS.remove(uploadTag);
                        return;
                    }
                    final long rawSize = sizeRaw;

                    // A new 32-byte key and 12-byte nonce are made for each upload and returned to
                    // JavaScript as hex.
                    byte[] fileKey = BlobCrypto.random(32);
                    byte[] nonce = BlobCrypto.random(12);
                    final int segCount = BlobCrypto.segCount(rawSize);
                    // The temporary file lives in cacheDir and is deleted in the finally block on
                    // every path.
                    temp = File.createTempFile("pzup", ".ct", getReactApplicationContext().getCacheDir());
                    try (InputStream srcIn = resolver.openInputStream(uri);
                         FileOutputStream tmp = new FileOutputStream(temp)) {
                        byte[] buf = new byte[BlobCrypto.SEG];
                        for (int s = 0; s < segCount; s++) {
                            // Each segment takes a full buffer of BlobCrypto.SEG bytes except the
                            // last, which takes the remainder of rawSize.
                            int take = (int) Math.min(buf.length, rawSize - s * (long) buf.length);
                            int got = 0;
                            while (got < take) {
                                int n = srcIn.read(buf, got, take - got);
                                // If the source ends early, the segment is sealed with only the
                                // bytes that were read.
                                if (n < 0) break;
                                got += n;
                            }
                            tmp.write(BlobCrypto.sealSeg(fileKey, nonce, s, segCount, buf, 0, got));
                            // remove both checks and clears the mark, so a cancel during
                            // encryption is caught after the current segment.
                            if (UPLOAD_CANCEL.remove(uploadTag)) throw new IOException("cancelled");
                        }
                    }

                    emit("PrizrakUploadProgress", uploadTag, 1);

                    // Фаза 2: отправка частями.
                    long ctSize = temp.length();
                    // The upload id is 12 random bytes as 24 hex characters, and it names this
                    // upload in every chunk, finish and abort request.
                    String uploadId = BlobCrypto.hex(BlobCrypto.random(12));
                    // The call state is sampled once, so part size and worker count stay fixed for
                    // the whole upload. Only the pause after each part follows the live flag.
                    boolean callActive = PrizrakAudioModule.CALL_ACTIVE;
                    // Размер части: под звонком 64 КиБ, иначе растёт с размером файла.
                    final int chunkSize;
                    // Example: 10 MiB of ciphertext outside a call uses 512 KiB parts.
                    if (callActive) chunkSize = 64 * 1024;
                    else if (ctSize < 8L * 1024 * 1024) chunkSize = 256 * 1024;
                    else if (ctSize < 64L * 1024 * 1024) chunkSize = 512 * 1024;
                    else chunkSize = 1024 * 1024;
                    // Rounds up, so 10 MiB + 1 byte at 512 KiB gives 21 parts, the last one a
                    // single byte.
                    final int chunkCount = (int) ((ctSize + chunkSize - 1) / chunkSize);

                    // Первая ошибка любого потока останавливает остальные.
                    final AtomicLong sent = new AtomicLong(0);
                    // getAndIncrement gives each part index to exactly one worker, so no part is
                    // sent twice and the order across workers is not fixed.
                    final AtomicInteger nextPart = new AtomicInteger(0);
                    // Holds the first failure from any worker. The others see it before taking
                    // their next part.
                    final AtomicReference<Throwable> caught = new AtomicReference<>(null);
                    final File finalTemp = temp;
                    Runnable chunker = () -> {
                        // Each worker opens its own read-only handle on the temporary file.
                        try (RandomAccessFile raf = new RandomAccessFile(finalTemp, "r")) {
                            while (true) {
                                int ck = nextPart.getAndIncrement();
                                // Parts stop being handed out once every index is taken or once
                                // any worker has failed.
                                if (ck >= chunkCount || caught.get() != null) return;
                                if (UPLOAD_CANCEL.contains(uploadTag)) throw new IOException("cancelled");

                                long off = (long) ck * chunkSize;
                                int take = (int) Math.min(chunkSize, ctSize - off);
                                byte[] chunk = new byte[take];
                                // seek and readFully load exactly this part's bytes from its
                                // offset. readFully throws if the file is shorter.
                                synchronized (raf) { raf.seek(off); raf.readFully(chunk); }

                                // Повтор с паузой 1, 2, 4 с; ответ 4xx не повторяем.
                                IOException lastEx = null;
                                long started = System.currentTimeMillis();
                                // Up to four attempts per part, sleeping 1, 2, 4 and then 8 s
                                // after each failure. The sleep after the fourth failure also
                                // happens before the error is thrown.
                                for (int a = 0; a < 4; a++) {
                                    if (UPLOAD_CANCEL.contains(uploadTag)) throw new IOException("cancelled");
                                    try {
                                        // The offset sent with each part lets the server place it,
                                        // so parts may arrive in any order.
                                        String up = "/_prizrak/client/v1/media/chunk?uploadId=" + uploadId + "&off=" + off + "&mode=at";
                                        postRaw(baseUrl + up, authHeader, chunk, uploadTag);
                                        lastEx = null; break;
                                    } catch (IOException ex) {
                                        lastEx = ex;
                                        // A cancel is rethrown at once with no retry.
                                        if ("cancelled".equals(ex.getMessage())) throw ex;
                                        // postRawIn reports status failures as "HTTP <code>", so
                                        // any 4xx stops retrying and fails the part.
                                        if (ex.getMessage() != null && ex.getMessage().startsWith("HTTP 4")) break;
                                        Log.w("PrizrakUpload", "часть " + ck + " попытка " + (a + 1) + ": " + ex.getMessage());
                                        try { Thread.sleep(1000L << a); } catch (InterruptedException qe) { }
                                    }
                                }
                                if (lastEx != null) throw lastEx;

                                // Под звонком держим скорость отправки не выше CALL_RATE.
                                if (PrizrakAudioModule.CALL_ACTIVE) {
                                    // Example: a 64 KiB part at 48 KiB/s should take 1333 ms. Time
                                    // already spent sending is subtracted, and the pause is capped
                                    // at 4 s.
                                    long pause = take * 1000L / CALL_RATE - (System.currentTimeMillis() - started);
                                    if (pause > 0) try { Thread.sleep(Math.min(4000L, pause)); } catch (InterruptedException qe) { }
                                }

                                // Progress counts finished bytes across all workers, capped at 99
                                // until finish succeeds.
                                long done = sent.addAndGet(take);
                                emit("PrizrakUploadProgress", uploadTag, (int) Math.min(99, done * 100 / Math.max(1, ctSize)));
                            }
                        } catch (Throwable t) {
                            // compareAndSet keeps only the first error. Later ones are dropped.
                            caught.compareAndSet(null, t);
                        }
                    };

                    // Three workers run only outside a call and for at least 2 MiB of ciphertext.
                    // Otherwise one worker sends the parts in order.
                    int workers = (!callActive && ctSize >= 2 * 1024 * 1024) ? 3 : 1;
                    Thread[] wt = new Thread[workers];
                    for (int i = 0; i < workers; i++) {
                        // The workers are plain threads, not pool threads, and are all joined
                        // before the result is checked.
                        wt[i] = new Thread(chunker, "pz-up-" + i);
                        wt[i].start();
                    }
                    for (int i = 0; i < workers; i++) wt[i].join();
                    // After a failure, an abort for this upload id is posted and any error from it
                    // is ignored. Then the first error is rethrown to the outer handler.
                    if (caught.get() != null) {
                        try {
                            postJson(baseUrl + "/_prizrak/client/v1/media/abort", authHeader,
                                    "{\"uploadId\":\"" + uploadId + "\"}");
                        } catch (Throwable ig) { }
                        throw caught.get();
                    }

                    StringBuilder fb = new StringBuilder();
                    // The finish body is built by hand. Double quotes are removed from mime, and
                    // size is the ciphertext length.
                    fb.append("{\"uploadId\":\"").append(uploadId).append("\",\"nonce\":\"").append(BlobCrypto.hex(nonce))
                        .append("\",\"mime\":\"").append(mime != null ? mime.replace("\"", "") : "application/octet-stream")
                        .append("\",\"size\":").append(ctSize);
                    // The fields inside a JSON object in targetJson are added to this object. For
                    // example, {"chat":"x"} adds ,"chat":"x". "{}" and anything not starting with
                    // '{' are ignored.
                    if (targetJson != null && targetJson.startsWith("{") && targetJson.length() > 2) {
                        fb.append(',').append(targetJson, 1, targetJson.length() - 1);
                    }
                    fb.append('}');
                    String fresp = postJson(baseUrl + "/_prizrak/client/v1/media/finish", authHeader, fb.toString());
                    // A reply without a mediaId string fails the upload and carries the reply body
                    // in the message.
                    String mediaId = jsonStr(fresp, "mediaId");
                    if (mediaId == null) throw new IOException("finish: " + fresp);

                    emit("PrizrakUploadProgress", uploadTag, 100);
                    WritableMap out = Arguments.createMap();
                    out.putString("mediaId", mediaId);
                    out.putString("key", BlobCrypto.hex(fileKey));
                    out.putString("nonce", BlobCrypto.hex(nonce));
                    out.putInt("enc", 2);
                    // size is the plaintext size of the source. The finish request sent the
                    // ciphertext size.
                    out.putDouble("size", rawSize);
                    p.resolve(out);
                } catch (Throwable ex) {
                    String msg = String.valueOf(ex.getMessage());
                    // A cancel at any stage rejects with code "CANCELLED". Every other error
                    // rejects with "ERR".
                    if ("cancelled".equals(msg)) {
                        p.reject("CANCELLED", "cancelled");
                    } else {
                        p.reject("ERR", msg);
                    }
                } finally {
                    // The cancel mark and connection set for the tag are cleared here, so a later
                    // upload can reuse the tag.
                    UPLOAD_CANCEL.remove(uploadTag);
                    UP_CONNS.remove(uploadTag);
                    if (temp != null) temp.delete();
                }
            }
        });
    }

    // Событие прогресса в JS: {tag, pct}.
    private void emit(String event, String tag, int percent) {
        // The event payload is {tag, pct}. Any failure to emit is ignored, so progress never fails
        // a transfer.
        try {
            WritableMap p = Arguments.createMap();
            p.putString("tag", tag);
            p.putInt("pct", percent);
            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(event, p);
        } catch (Throwable ig) { }
    }

    /**
     * Without a tag, the connection is not registered and uploadCancel cannot reach it. The
     * deadline watchdog still applies.
     */
    private static void postRaw(String url, String token, byte[] data) throws IOException {
        postRaw(url, token, data, null);
    }

    // POST сырых байт. Соединение регистрируется под uploadTag (для
    // отмены) и рвётся сторожем, если часть не ушла за partDeadlineMs.
    private static void postRaw(String url, String token, byte[] data, String uploadTag) throws IOException {
        // Opens the connection, registers it under the tag, and arms a watchdog. It then maps
        // failures to "cancelled", to "stall", or to the original error.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        final AtomicBoolean shot = new AtomicBoolean(false);
        Set<HttpURLConnection> open = null;
        if (uploadTag != null) {
            // computeIfAbsent creates the tag's synchronized set at most once, even when several
            // workers call it together.
            open = UP_CONNS.computeIfAbsent(uploadTag,
                new Function<String, Set<HttpURLConnection>>() {
                    public Set<HttpURLConnection> apply(String k) {
                        return Collections.synchronizedSet(new HashSet<HttpURLConnection>());
                    }
                });
            open.add(conn);
        }
        final Set<HttpURLConnection> openRef = open;
        // When the part's deadline passes, the watchdog sets shot and closes the connection. The
        // blocked write or read then throws in postRawIn.
        ScheduledFuture<?> watchdog = UP_WATCH.schedule(new Runnable() {
            public void run() {
                shot.set(true);
                try { conn.disconnect(); } catch (Throwable ig) { }
            }
        }, partDeadlineMs(data.length), TimeUnit.MILLISECONDS);
        try {
            postRawIn(conn, token, data);
        } catch (IOException e) {
            // A cancel is checked before a stall, so a connection closed by uploadCancel is
            // reported as "cancelled" and never retried.
            if (uploadTag != null && UPLOAD_CANCEL.contains(uploadTag)) {
                throw new IOException("cancelled");
            }
            // The stall message gives the part size in KB and the deadline in seconds, for example
            // 256 KB and 52 s.
            if (shot.get()) {
                throw new IOException("stall: часть " + (data.length / 1024) + " КБ не ушла за " + (partDeadlineMs(data.length) / 1000) + " с");
            }
            throw e;
        } finally {
            // cancel(false) does not interrupt a watchdog that is already running. The connection
            // is removed from the tag's set either way.
            watchdog.cancel(false);
            if (openRef != null) openRef.remove(conn);
        }
    }

    /**
     * Sends one POST and treats any status other than 200 as an error, with a message that starts
     * "HTTP " followed by the code.
     */
    private static void postRawIn(HttpURLConnection conn, String token, byte[] data) throws IOException {
        try {
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(30_000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            // Fixed-length mode sends the exact Content-Length and streams the body instead of
            // buffering it.
            conn.setFixedLengthStreamingMode(data.length);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            if (token != null && !token.isEmpty()) {
                conn.setRequestProperty("Authorization", token);
            }
            try (OutputStream os = conn.getOutputStream()) { os.write(data); }
            int code = conn.getResponseCode();
            // The retry loop reads this message format to spot 4xx answers.
            if (code != 200) throw new IOException("HTTP " + code);
            try (InputStream in = conn.getInputStream()) {
                byte[] tmp = new byte[4096];
                // The response body is read to the end and thrown away.
                while (in.read(tmp) > 0) { /* дочитываем ответ */ }
            }
        } finally {
            conn.disconnect();
        }
    }

    // POST JSON; возвращает тело ответа, при коде не 200 — IOException с телом.
    private static String postJson(String url, String token, String json) throws IOException {
        // Sends the JSON as UTF-8 with a fixed length. It reads the error stream for status 400
        // and above, and the normal stream otherwise.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        String body;
        try {
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(60_000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestProperty("Content-Type", "application/json");
            if (token != null && !token.isEmpty()) {
                conn.setRequestProperty("Authorization", token);
            }
            try (OutputStream os = conn.getOutputStream()) { os.write(bytes); }
            int code = conn.getResponseCode();
            // getErrorStream can return null, and then the body is empty.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            if (in != null) {
                byte[] tmp = new byte[4096];
                int n;
                while ((n = in.read(tmp)) > 0) bos.write(tmp, 0, n);
            }
            body = new String(bos.toByteArray(), StandardCharsets.UTF_8);
            // A status other than 200 throws with the code and the body, and uploadEncrypted
            // passes that on in its rejection.
            if (code != 200) throw new IOException("HTTP " + code + " " + body);
        } finally {
            conn.disconnect();
        }
        return body;
    }

    // Строковое значение поля верхнего уровня из простого JSON, без парсера.
    private static String jsonStr(String json, String field) {
        // This is a plain text search. It finds the first quoted field name anywhere, then the
        // first ':' after it, then the next quoted string. Example: {"mediaId":"m1"} gives "m1".
        int at = json.indexOf("\"" + field + "\"");
        if (at < 0) return null;
        // If the value is not a string, the next quote further on is taken, or null when there is
        // none.
        int start = json.indexOf('"', json.indexOf(':', at) + 1);
        if (start < 0) return null;
        start++;
        // Escapes are not handled, so the value ends at the next double quote.
        int end = json.indexOf('"', start);
        return end >= 0 ? json.substring(start, end) : null;
    }

    // Удаляет файлы из cache/shared. Возвращает число удалённых.
    @ReactMethod
    public void clearShared(Promise promise) {
        // Only plain files are deleted, and a missing folder resolves 0. Unlike cacheMediaClear,
        // errors reject with "ERR".
        try {
            File dir = new File(getReactApplicationContext().getCacheDir(), "shared");
            File[] files = dir.exists() ? dir.listFiles() : null;
            int removed = 0;
            if (files != null) {
                for (File f : files) {
                    if (f.isFile() && f.delete()) removed++;
                }
            }
            promise.resolve(removed);
        } catch (Exception e) {
            promise.reject("ERR", e.getMessage());
        }
    }

    // Открывает локальный файл (путь или file://) через системный выбор приложения.
    @ReactMethod
    public void openFileByPath(String path, String mime, Promise promise) {
        // Needs a real local file. FileProvider turns it into a content URI, and a chooser lets
        // the user pick the app.
        try {
            if (path != null && path.startsWith("file://")) {
                path = Uri.parse(path).getPath();
            }
            if (path == null || !new File(path).isFile()) {
                promise.reject("NOFILE", "файл не найден");
                return;
            }
            String authority = getReactApplicationContext().getPackageName() + ".fileprovider";
            Uri contentUri = FileProvider.getUriForFile(getReactApplicationContext(), authority, new File(path));
            String type = mime == null || mime.isEmpty() ? "*/*" : mime;
            Intent view = new Intent(Intent.ACTION_VIEW);
            view.setDataAndType(contentUri, type);
            view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The read grant stays on the inner view intent. NEW_TASK on the chooser allows
            // starting it from the application context when no activity is present.
            Intent chooser = Intent.createChooser(view, "Открыть");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Activity activity = getCurrentActivity();
            if (activity != null) {
                activity.startActivity(chooser);
            } else {
                getReactApplicationContext().startActivity(chooser);
            }
            promise.resolve(true);
        } catch (ActivityNotFoundException e) {
            promise.reject("NO_APP", "Нет приложения для открытия этого видео");
        } catch (Throwable t) {
            promise.reject("ERR", String.valueOf(t.getMessage()));
        }
    }

    // Отдаёт (до 20000 байт) и удаляет filesDir/last_crash.txt; нет файла — null.
    @ReactMethod
    public void lastCrash(Promise promise) {
        try {
            File f = new File(getReactApplicationContext().getFilesDir(), "last_crash.txt");
            if (!f.isFile()) {
                promise.resolve(null);
                return;
            }
            // At most 20000 bytes are read. The file is deleted afterwards, so anything past that
            // limit is lost.
            int len = (int) Math.min(f.length(), 20000L);
            byte[] buf = new byte[len];
            int got = 0;
            try (FileInputStream in = new FileInputStream(f)) {
                while (got < len) {
                    int n = in.read(buf, got, len - got);
                    if (n <= 0) break;
                    got += n;
                }
            }
            try { f.delete(); } catch (Throwable ig) { }
            // Decoded as UTF-8, so a multi-byte character cut at the limit shows as a replacement
            // character.
            promise.resolve(new String(buf, 0, got, StandardCharsets.UTF_8));
        } catch (Throwable t) {
            promise.resolve(null);
        }
    }
}
