/*
 * Receives Android share intents (ACTION_SEND or ACTION_SEND_MULTIPLE), copies each shared content
 * Uri into the cache's "shared-in" folder and offers the result to JS. Intents arrive through the
 * activity listener, or, on cold start, through the first getPending call, which reads the
 * launching activity's intent. In both cases parse runs on a new thread, stores its map in pending
 * and emits an event. JS then calls getPending, which returns the map and clears it. pending and
 * coldStartRead are shared between the bridge thread and these worker threads. clear deletes the
 * copied files.
 */
package com.cyrerex.share;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

// «Поделиться»: принимаем ACTION_SEND / ACTION_SEND_MULTIPLE, копируем
// каждый content://-Uri во внутренний кэш и эмитим событие в JS.
public class PrizrakShareModule extends ReactContextBaseJavaModule {

  private static final String EVENT = "PrizrakShareIncoming";

  /**
   * At most 20 copies per share, each capped at 64 MiB (67,108,864 bytes).
   */
  private static final int MAX_FILES = 20;
  private static final long MAX_BYTES = 64L * 1024 * 1024;
  private static final String DIR = "shared-in";

  private final ReactApplicationContext ctx;

  private volatile WritableMap pending; // разобранное, но ещё не прочитанное JS-слоем
  private volatile boolean coldStartRead; // getCurrentActivity().getIntent() — для холодного старта

  /**
   * Handles intents delivered to an already running activity; parsing is done on its own thread
   * because it copies file contents.
   */
  private final ActivityEventListener activityListener = new BaseActivityEventListener() {
    @Override
    public void onNewIntent(Intent intent) {
      if (intent == null) return;
      final String action = intent.getAction();
      if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) return;
      new Thread(new Runnable() {
        @Override public void run() {
          WritableMap parsed = parse(intent);
          if (parsed == null) return;
          pending = parsed;
          // The event only signals that data is waiting; JS must call getPending to take it.
          emit();
        }
      }, "pz-share-in").start();
    }
  };

  public PrizrakShareModule(ReactApplicationContext context) {
    super(context);
    this.ctx = context;
    context.addActivityEventListener(activityListener);
  }

  @Override public String getName() { return "PrizrakShare"; }

  /** Отдаёт разобранные данные; при холодном старте сначала разбирает intent, которым запущена Activity. */
  @ReactMethod
  public void getPending(final Promise promise) {
    try {
      // Only the first call that finds nothing pending reads the launch intent; coldStartRead is
      // set first so later calls skip it.
      if (pending == null && !coldStartRead) {
        coldStartRead = true;
        Activity act = getCurrentActivity();
        Intent intent = act == null ? null : act.getIntent();
        if (intent != null) {
          String action = intent.getAction();
          if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            final Intent i = intent;
            new Thread(new Runnable() {
              @Override public void run() {
                WritableMap parsed = parse(i);
                if (parsed != null) {
                  pending = parsed;
                  emit();
                }
              }
            }, "pz-share-cold").start();
            // Resolves null at once; the parsed data follows through the event and a later
            // getPending.
            promise.resolve(null);
            return;
          }
        }
      }
      // Taking the map clears it, so each parsed share is returned to JS only once.
      WritableMap out = pending;
      pending = null;
      promise.resolve(out);
    } catch (Throwable e) {
      promise.reject("share", e.getMessage() == null ? "Не удалось прочитать «Поделиться»" : e.getMessage());
    }
  }

  @ReactMethod
  public void clear(Promise promise) {
    try {
      File dir = new File(ctx.getCacheDir(), DIR);
      // Only files directly inside the folder are deleted; a failure resolves false rather than
      // rejecting.
      File[] files = dir.listFiles();
      if (files != null) {
        for (File f : files) {
          try { f.delete(); } catch (Throwable ee) { /* ignore */ }
        }
      }
      if (promise != null) promise.resolve(true);
    } catch (Throwable e) {
      if (promise != null) promise.resolve(false);
    }
  }

  private void emit() {
    try {
      ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(EVENT, true);
    } catch (Throwable ignored) { /* ignore */ }
  }

  private WritableMap parse(Intent intent) {
    if (intent == null) return null;
    String action = intent.getAction();
    if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) return null;
    // каждый intent разбираем только один раз
    if (intent.getBooleanExtra("prizrakShareHandled", false)) return null;
    intent.putExtra("prizrakShareHandled", true);

    List<Uri> uris = new ArrayList<Uri>();
    if (Intent.ACTION_SEND.equals(action)) {
      Parcelable u = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      if (u instanceof Uri) uris.add((Uri) u);
    } else {
      ArrayList<Parcelable> arr = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
      if (arr != null) for (Parcelable p : arr) if (p instanceof Uri) uris.add((Uri) p);
    }
    CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
    String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
    String intentType = intent.getType();

    WritableArray files = Arguments.createArray();
    int count = 0;
    for (Uri u : uris) {
      // Failed copies do not count: with 25 Uris, the first 20 successful copies are kept and the
      // loop stops.
      if (count >= MAX_FILES) break;
      WritableMap f = copyIn(u, intentType);
      if (f != null) { files.pushMap(f); count++; }
    }
    // A share with no copied files and only blank text yields null, so nothing is stored or
    // emitted.
    if (files.size() == 0 && (text == null || text.toString().trim().isEmpty())) return null;

    WritableMap out = Arguments.createMap();
    out.putArray("files", files);
    out.putString("text", text == null ? "" : text.toString());
    out.putString("subject", subject == null ? "" : subject);
    // Counts Uris that were not copied, whether they failed or were past the limit: 3 Uris with 1
    // failure gives skipped = 1.
    out.putInt("skipped", Math.max(0, uris.size() - count));
    return out;
  }

  /** null, если файл не удалось скопировать — он пропускается, остальные обрабатываются. */
  private WritableMap copyIn(Uri uri, String intentType) {
    // Only content Uris are copied; authorities starting with this app's package name are refused.
    if (uri == null || !"content".equals(uri.getScheme())) return null;
    String auth = uri.getAuthority();
    if (auth != null && auth.startsWith(ctx.getPackageName())) return null; // наш собственный провайдер
    ContentResolver cr = ctx.getContentResolver();
    String name = displayName(cr, uri);
    String mime = cr.getType(uri);
    if (mime == null || mime.isEmpty() || "*/*".equals(mime)) mime = guessMime(name, intentType);
    if (name == null || name.isEmpty()) name = defaultName(mime);

    File dir = new File(ctx.getCacheDir(), DIR);
    if (!dir.exists() && !dir.mkdirs()) return null;
    // The nanoTime prefix keeps copies with the same display name apart, even within one
    // millisecond.
    File to = new File(dir, System.nanoTime() + "-" + safe(name));

    InputStream in = null;
    OutputStream out = null;
    boolean ok = false;
    long size = 0;
    try {
      in = cr.openInputStream(uri);
      if (in == null) return null;
      out = new FileOutputStream(to);
      byte[] buf = new byte[256 * 1024];
      int n;
      // The size check comes before the write, so no more than MAX_BYTES are ever written; going
      // over deletes the copy and skips the file.
      while ((n = in.read(buf)) > 0) {
        size += n;
        if (size > MAX_BYTES) { close(out); out = null; try { to.delete(); } catch (Throwable ee) { /* ignore */ } return null; }
        out.write(buf, 0, n);
      }
      ok = true;
    } catch (Throwable e) {
      return null;
    } finally {
      close(in);
      close(out);
      // ok is set only after the full loop, so any exception or early return removes the partial
      // copy.
      if (!ok) { try { to.delete(); } catch (Throwable ee) { /* ignore */ } }
    }

    WritableMap f = Arguments.createMap();
    f.putString("path", Uri.fromFile(to).toString()); // file://-Uri копии в кэше
    f.putString("name", name);
    f.putString("mime", mime);
    // Stored as a double because the bridge map has no long type.
    f.putDouble("size", size);
    return f;
  }

  private static String displayName(ContentResolver cr, Uri uri) {
    if ("file".equals(uri.getScheme())) return uri.getLastPathSegment();
    Cursor c = null;
    try {
      // Asks the provider for its display name; a missing column, an empty cursor or any exception
      // yields null.
      c = cr.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
      if (c != null && c.moveToFirst()) {
        int i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (i >= 0) return c.getString(i);
      }
    } catch (Throwable ignored) { /* ignore */ } finally {
      if (c != null) { try { c.close(); } catch (Throwable ignored) { /* ignore */ } }
    }
    return null;
  }

  private static String guessMime(String name, String fallback) {
    if (name != null) {
      int dot = name.lastIndexOf('.');
      // The dot must be neither first nor last: "Photo.JPG" gives "jpg", while ".profile" and
      // "name." fall through.
      if (dot > 0 && dot < name.length() - 1) {
        String ext = name.substring(dot + 1).toLowerCase();
        String m = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (m != null) return m;
      }
    }
    if (fallback != null && !fallback.isEmpty() && !fallback.endsWith("/*")) return fallback;
    return "application/octet-stream";
  }

  private static String defaultName(String mime) {
    String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
    if (ext == null || ext.isEmpty()) ext = "bin";
    String base = mime != null && mime.startsWith("image/") ? "image"
      : mime != null && mime.startsWith("video/") ? "video"
      : mime != null && mime.startsWith("audio/") ? "audio" : "file";
    // For example, "image/png" gives "image-<millis>.png", and an unknown type gives
    // "file-<millis>.bin".
    return base + "-" + System.currentTimeMillis() + "." + ext;
  }

  /**
   * Each run of path or reserved characters becomes one underscore: "a//b:c.txt" becomes
   * "a_b_c.txt".
   */
  private static String safe(String name) { return name.replaceAll("[/\\\\:*?\"<>|]+", "_"); }

  private static void close(Closeable c) { if (c != null) try { c.close(); } catch (Throwable ignored) { /* ignore */ } }

  /**
   * No-op methods that the React Native JS event emitter calls when subscribing and unsubscribing.
   */
  @ReactMethod public void addListener(String eventName) {}
  @ReactMethod public void removeListeners(double count) {}
}
