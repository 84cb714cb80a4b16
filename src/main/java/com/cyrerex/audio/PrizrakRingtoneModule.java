/*
 * Exposes ringtone and call-sound control to React Native: listing the device's system ringtones,
 * looping playback of a ringtone or preview, picking an audio file and copying it into app
 * storage, synthesised or file-based ringback, a one-shot notification sound, and a looping
 * vibration. Each looping sound lives in its own player field and is stopped and released before
 * being replaced. A volume sink registered in the constructor pushes app volume changes into
 * whichever players are live. Paths returned by the picker are accepted back by resolve(), so a
 * picked file can be played later.
 */
package com.cyrerex.audio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.OpenableColumns;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.cyrerex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

// Рингтоны: список системных рингтонов устройства, проигрывание любого рингтона
// (по uri / "default"), превью, пик произвольного аудио, гудки, уведомление, стоп, ВИБРАЦИЯ.
// Системные рингтоны только читаем.
public class PrizrakRingtoneModule extends ReactContextBaseJavaModule {
  /**
   * At most one player per field. Each start method stops and releases the old one first, then
   * stores the new one.
   */
  private MediaPlayer ring;
  private MediaPlayer preview;
  private MediaPlayer ringback; // гудки вызова
  /**
   * Static-mode track that holds one on/off beep cycle and loops it indefinitely.
   */
  private AudioTrack tone; // synth "Tuuut"
  private final ReactApplicationContext ctx;

  /**
   * Registers the activity listener needed for pickCustom results, and an AppVolume sink that
   * applies each new level as both left and right gain.
   */
  public PrizrakRingtoneModule(ReactApplicationContext ctx) {
    super(ctx);
    this.ctx = ctx;
    ctx.addActivityEventListener(activityListener);
    // Each player is set in its own try block, so a player in a bad state cannot stop the others
    // from being updated.
    AppVolume.addSink(v -> {
      try {
        if (ring != null) ring.setVolume(v, v);
      } catch (Throwable ignored) {}
      try {
        if (preview != null) preview.setVolume(v, v);
      } catch (Throwable ignored) {}
      try {
        if (ringback != null) ringback.setVolume(v, v);
      } catch (Throwable ignored) {}
      try {
        if (tone != null) tone.setVolume(v);
      } catch (Throwable ignored) {}
    });
  }

  @Override
  public String getName() {
    // Name under which the JS side finds this module.
    return "PrizrakRingtone";
  }

  // ===== СПИСОК СИСТЕМНЫХ РИНГТОНОВ =====
  @ReactMethod
  public void list(Promise promise) {
    // The cursor position maps to the ringtone URI through getRingtoneUri, so the title and URI
    // come from the same row.
    try {
      RingtoneManager rm = new RingtoneManager(ctx);
      rm.setType(RingtoneManager.TYPE_RINGTONE);
      Cursor cur = rm.getCursor();
      WritableArray arr = Arguments.createArray();
      while (cur != null && cur.moveToNext()) {
        String title = cur.getString(RingtoneManager.TITLE_COLUMN_INDEX);
        Uri u = rm.getRingtoneUri(cur.getPosition());
        // Rows with no resolvable URI are skipped rather than returned with an empty uri.
        if (u == null) continue;
        WritableMap m = Arguments.createMap();
        m.putString("uri", u.toString());
        // Titles fall back to the URI's last path segment.
        m.putString("title", title != null ? title : u.getLastPathSegment());
        arr.pushMap(m);
      }
      promise.resolve(arr);
    } catch (Throwable e) {
      promise.reject("list_failed", e.getMessage());
    }
  }

  // ===== СВОЙ РИНГТОН (GET_CONTENT) =====
  private static final int PICK_AUDIO = 37121;
  /**
   * The one pending picker request. onActivityResult takes it and clears it.
   */
  private Promise pickPromise;

  /**
   * Starts the system chooser for any openable audio. Resolves with {uri, title} on success and
   * with null on cancel.
   */
  @ReactMethod
  public void pickCustom(Promise promise) {
    Activity act = getCurrentActivity();
    if (act == null) {
      promise.reject("no_activity", "нет активити");
      return;
    }
    // Only one pick is outstanding at a time. An earlier unfinished request is resolved with null
    // so its JS caller does not hang.
    if (pickPromise != null) {
      try {
        pickPromise.resolve(null);
      } catch (Throwable ignored) {}
    }
    pickPromise = promise;
    try {
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.setType("audio/*");
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      act.startActivityForResult(Intent.createChooser(intent, act.getString(R.string.ringtone_pick)), PICK_AUDIO);
    } catch (Throwable e) {
      pickPromise = null;
      promise.reject("pick_failed", e.getMessage());
    }
  }

  /**
   * Receives results for every activity, so the request code is checked first.
   */
  private final ActivityEventListener activityListener = new BaseActivityEventListener() {
    @Override
    public void onActivityResult(Activity act, int req, int res, Intent data) {
      if (req != PICK_AUDIO) return;
      Promise p = pickPromise;
      // The promise is cleared before it is settled, so a second delivery of the same result finds
      // nothing to settle.
      pickPromise = null;
      if (p == null) return;
      try {
        if (res != Activity.RESULT_OK || data == null || data.getData() == null) {
          p.resolve(null);
          return;
        }
        Uri srcUri = data.getData();
        String name = displayName(srcUri);
        // имя от чужого провайдера: берём только последний компонент, без путей
        if (name != null) name = new File(name).getName();
        // The name is reduced to its last component, so it cannot point outside the ringtones
        // directory. With no usable name, a timestamped .mp3 name is used instead.
        if (name == null || name.isEmpty()) name = "ringtone-" + System.currentTimeMillis() + ".mp3";
        File dir = new File(ctx.getFilesDir(), "ringtones");
        if (!dir.exists()) dir.mkdirs();
        // A name that already exists is truncated and overwritten, so picking the same file twice
        // leaves one copy.
        File out = new File(dir, name);
        // Both streams are closed and a partial copy is removed when the copy fails.
        try (InputStream is = ctx.getContentResolver().openInputStream(srcUri);
             OutputStream os = new FileOutputStream(out)) {
          byte[] buf = new byte[8192];
          int n;
          while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
        } catch (Throwable e) {
          // Removes the partly written file, then rethrows so the outer catch rejects the promise.
          out.delete();
          throw e;
        }
        WritableMap m = Arguments.createMap();
        // This is an absolute filesystem path, not a URI. resolve() turns a plain path into a file
        // URI when it is played.
        m.putString("uri", out.getAbsolutePath());
        m.putString("title", name);
        p.resolve(m);
      } catch (Throwable e) {
        p.reject("pick_failed", e.getMessage());
      }
    }
  };

  /**
   * Prefers the provider's DISPLAY_NAME. If the query fails or has no such column or row, it falls
   * back to the URI's last segment.
   */
  private String displayName(Uri u) {
    try {
      Cursor c = ctx.getContentResolver().query(u, null, null, null, null);
      if (c != null) {
        int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        String v = null;
        if (idx >= 0 && c.moveToFirst()) v = c.getString(idx);
        c.close();
        if (v != null) return v;
      }
    } catch (Throwable ignored) {}
    String last = u.getLastPathSegment();
    // Characters outside letters, digits, dot, underscore and hyphen become underscores, e.g.
    // "audio:42" becomes "audio_42". Returns null only when the URI has no path segment.
    return last != null ? last.replaceAll("[^A-Za-z0-9._-]", "_") : null;
  }

  /**
   * Maps a JS string to a playable Uri. Null, empty or "default" choose a default sound.
   * Recognised schemes are parsed as they are. Anything else is treated as a file path.
   */
  private Uri resolve(String uriStr) {
    if (uriStr == null || uriStr.isEmpty() || "default".equals(uriStr)) {
      // Свой дефолтный рингтон приложения (res/raw/ringtone_default), если он есть.
      int defId = ctx.getResources().getIdentifier("ringtone_default", "raw", ctx.getPackageName());
      // A bundled raw resource named ringtone_default takes priority over the device default.
      if (defId != 0) {
        return Uri.parse("android.resource://" + ctx.getPackageName() + "/" + defId);
      }
      Uri def = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE);
      // If no actual default ringtone is set, this falls back to the system's default-ringtone
      // URI.
      if (def == null) def = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
      return def;
    }
    if (uriStr.startsWith("content://") || uriStr.startsWith("file://") || uriStr.startsWith("android.resource://")) {
      return Uri.parse(uriStr);
    }
    return Uri.fromFile(new File(uriStr));
  }

  /**
   * Builds a prepared, looping player. Ringtone usage routes through the ringtone stream,
   * otherwise media. The prepare is synchronous, so this blocks until the source is ready or
   * throws.
   */
  private MediaPlayer build(String uriStr, boolean ringtoneUsage) throws Exception {
    MediaPlayer mp = new MediaPlayer();
    try {
      mp.setAudioAttributes(new AudioAttributes.Builder()
        .setUsage(ringtoneUsage ? AudioAttributes.USAGE_NOTIFICATION_RINGTONE : AudioAttributes.USAGE_MEDIA)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build());
      mp.setDataSource(ctx, resolve(uriStr));
      // Both previews and rings loop until their stop method is called.
      mp.setLooping(true);
      mp.prepare();
    } catch (Exception e) {
      // A source that cannot be read or prepared releases the new player.
      mp.release();
      throw e;
    }
    // громкость приложения сразу на старте, чтобы звук шёл уже с выставленной громкостью.
    float s = AppVolume.get();
    try {
      mp.setVolume(s, s);
    } catch (Throwable ignored) {}
    return mp;
  }

  /**
   * The promise is checked for null before each use. Errors are reported by rejecting, not thrown.
   */
  @ReactMethod
  public void preview(String uriStr, Promise promise) {
    try {
      // Only one preview plays at a time.
      stopPreviewInternal();
      preview = build(uriStr, false);
      preview.start();
      if (promise != null) promise.resolve(true);
    } catch (Throwable e) {
      if (promise != null) promise.reject("preview_failed", e.getMessage());
    }
  }

  @ReactMethod
  public void stopPreview() {
    stopPreviewInternal();
  }

  /**
   * Release errors are swallowed, but the field is still cleared, so the next start does not reuse
   * a broken player.
   */
  private void stopPreviewInternal() {
    try {
      if (preview != null) {
        preview.stop();
        preview.release();
      }
    } catch (Throwable ignored) {}
    preview = null;
  }

  // ===== ВИБРАЦИЯ =====
  @SuppressWarnings("deprecation")
  private Vibrator vibrator() {
    try {
      // On API 31+ the vibrator comes from VibratorManager. Returns null when no vibrator service
      // is available.
      if (Build.VERSION.SDK_INT >= 31) {
        VibratorManager vm = (VibratorManager) ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
        return vm != null ? vm.getDefaultVibrator() : null;
      }
      return (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
    } catch (Throwable e) {
      return null;
    }
  }

  /**
   * Starts a repeating vibration that runs until stopVibrateInternal cancels it. Any failure
   * leaves the device silent rather than throwing.
   */
  private void startVibrateInternal() {
    try {
      // Беззвучный режим — вибрацию не шлём.
      AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
      // Only silent mode suppresses it. Vibrate and normal ringer modes both vibrate.
      if (am != null && am.getRingerMode() == AudioManager.RINGER_MODE_SILENT) return;
      Vibrator v = vibrator();
      if (v == null || !v.hasVibrator()) return;
      // Waveform timings in ms: no delay, 1000 on, 1000 off. The repeat index 0 passed below loops
      // from the start indefinitely.
      long[] pat = { 0, 1000, 1000 };
      if (Build.VERSION.SDK_INT >= 26) {
        AudioAttributes a = new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build();
        // API 33+: вибрация с атрибутами USAGE_RINGTONE
        if (Build.VERSION.SDK_INT >= 33) v.vibrate(VibrationEffect.createWaveform(pat, 0), VibrationAttributes.createForUsage(VibrationAttributes.USAGE_RINGTONE));
        else v.vibrate(VibrationEffect.createWaveform(pat, 0), a);
      } else {
        // Devices below API 26 lack VibrationEffect and use the older array-based call.
        v.vibrate(pat, 0);
      }
    } catch (Throwable ignored) {}
  }

  private void stopVibrateInternal() {
    try {
      Vibrator v = vibrator();
      if (v != null) v.cancel();
    } catch (Throwable ignored) {}
  }

  // ===== ГУДКИ "Tuuut" (свой синтез, без файла) =====
  @ReactMethod
  public void startTone(double onMs, double offMs) {
    // Synthesises a 425 Hz beep into one buffer holding one on period and one off period, then
    // loops it. Errors are swallowed.
    try {
      stopToneInternal();
      final int sampleRate = 16000;
      // The on time is at least 50 ms and the off time is never negative. Fractional milliseconds
      // are truncated.
      int onN = (int) Math.max(50, onMs);
      int offN = (int) Math.max(0, offMs);
      int totalMs = onN + offN;
      // Example: onMs 2000 and offMs 1000 give 3000 ms, so 48000 samples, of which the first 32000
      // are tone and the last 16000 stay zero (silence).
      int total = totalMs * sampleRate / 1000;
      short[] buf = new short[total];
      double freq = 425.0; // классический «тууу» бипер
      double amp = 0.35;
      int onLen = onN * sampleRate / 1000;
      // 80 samples at 16 kHz is a 5 ms ramp. The 50 ms minimum (800 samples) keeps the fade-in and
      // fade-out from overlapping.
      int fade = 80;
      for (int i = 0; i < onLen; i++) {
        double t = (double) i / sampleRate;
        double s = Math.sin(2 * Math.PI * freq * t) * amp;
        // короткий фейд-ин/фейд-аут чтоб не щёлкало на границе
        double env = 1.0;
        if (i < fade) env = i / (double) fade;
        else if (i > onLen - fade) env = (onLen - i) / (double) fade;
        // Amplitude 0.35 times the envelope scales into 16-bit range, so the peak is about 11468.
        buf[i] = (short) (s * env * Short.MAX_VALUE);
      }
      // остальное — тишина
      AudioAttributes a = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build();
      AudioFormat fmt = new AudioFormat.Builder()
        .setSampleRate(sampleRate)
        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
        .build();
      // Buffer size is in bytes: two per 16-bit mono sample.
      AudioTrack track = new AudioTrack(a, fmt, total * 2, AudioTrack.MODE_STATIC, AudioManager.AUDIO_SESSION_ID_GENERATE);
      track.write(buf, 0, total);
      // Loop count -1 repeats the whole buffer until stop.
      track.setLoopPoints(0, total, -1);
      float tv = AppVolume.get();
      try { track.setVolume(tv); } catch (Throwable ignored) {}
      track.play();
      tone = track;
    } catch (Throwable ignored) {}
  }

  // Гудки вызова из файла res/raw/ringback; без него — синтезированный тон.
  @ReactMethod
  public void startRingback() {
    try {
      stopToneInternal();
      // The raw resource is looked up by name at runtime, so its absence gives 0 instead of a
      // build error.
      int id = ctx.getResources().getIdentifier("ringback", "raw", ctx.getPackageName());
      // Without the file, this falls back to 2000 ms tone and 1000 ms silence.
      if (id == 0) { startTone(2000, 1000); return; } // фолбэк если файла нет
      MediaPlayer mp = new MediaPlayer();
      mp.setAudioAttributes(new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build());
      mp.setDataSource(ctx, Uri.parse("android.resource://" + ctx.getPackageName() + "/" + id));
      mp.setLooping(true);
      mp.prepare();
      float rv = AppVolume.get();
      try { mp.setVolume(rv, rv); } catch (Throwable ignored) {}
      mp.start();
      ringback = mp;
    } catch (Throwable e) {
      try { startTone(2000, 1000); } catch (Throwable ignored) {} // аварийный фолбэк
    }
  }

  // Короткий звук уведомления из res/raw/incoming, без зацикливания.
  private MediaPlayer notifyMp;

  /**
   * Plays the bundled incoming sound once, cutting off any earlier one. It does nothing if the
   * resource is absent.
   */
  @ReactMethod
  public void playNotify() {
    try {
      // Replaying stops and releases the earlier notification player first.
      if (notifyMp != null) { notifyMp.stop(); notifyMp.release(); }
    } catch (Throwable ignored) {}
    notifyMp = null;
    try {
      int id = ctx.getResources().getIdentifier("incoming", "raw", ctx.getPackageName());
      if (id == 0) return;
      MediaPlayer mp = new MediaPlayer();
      mp.setAudioAttributes(new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build());
      mp.setDataSource(ctx, Uri.parse("android.resource://" + ctx.getPackageName() + "/" + id));
      mp.setLooping(false);
      mp.prepare();
      float nv = AppVolume.get();
      try { mp.setVolume(nv, nv); } catch (Throwable ignored) {}
      // The player releases itself on completion. The field is cleared only if it still points to
      // this player, so a newer notification is not dropped.
      mp.setOnCompletionListener(p -> { try { p.release(); } catch (Throwable ignored) {} if (notifyMp == p) notifyMp = null; });
      mp.start();
      notifyMp = mp;
    } catch (Throwable e) {
      try { if (notifyMp != null) notifyMp.release(); } catch (Throwable ignored) {}
      notifyMp = null;
    }
  }

  @ReactMethod
  public void stopTone() {
    stopToneInternal();
  }

  /**
   * Stops both the synthesised tone and the file-based ringback, since the two start methods
   * replace each other.
   */
  private void stopToneInternal() {
    try {
      if (tone != null) {
        tone.stop();
        tone.release();
      }
    } catch (Throwable ignored) {}
    tone = null;
    try {
      if (ringback != null) {
        ringback.stop();
        ringback.release();
      }
    } catch (Throwable ignored) {}
    ringback = null;
  }

  /**
   * Vibration starts before the audio and keeps running even if both audio attempts fail.
   */
  @ReactMethod
  public void startRing(String uriStr) {
    startVibrateInternal();
    try {
      stopRingInternal();
      ring = build(uriStr, true);
      ring.start();
    } catch (Throwable e) {
      // If the requested source fails, the default ringtone is tried once. A second failure leaves
      // the ring silent.
      try {
        stopRingInternal();
        ring = build("default", true);
        ring.start();
      } catch (Throwable ignored) {}
    }
  }

  /**
   * Stops ring audio and vibration. Ringback, tone and preview are left running.
   */
  @ReactMethod
  public void stopRing() {
    stopRingInternal();
    stopVibrateInternal();
  }

  private void stopRingInternal() {
    try {
      if (ring != null) {
        ring.stop();
        ring.release();
      }
    } catch (Throwable ignored) {}
    ring = null;
  }

  /**
   * Does the same as stopRing.
   */
  @ReactMethod
  public void stopRingAll() {
    stopRingInternal();
    stopVibrateInternal();
  }

  /**
   * Stops and releases the ring, vibration, tone, ringback and preview players when the React
   * instance shuts down.
   */
  @Override
  public void onCatalystInstanceDestroy() {
    stopRingInternal();
    stopVibrateInternal();
    stopToneInternal();
    stopPreviewInternal();
  }

  /**
   * These two methods do nothing. The module emits no events in this code.
   */
  @ReactMethod
  public void addListener(String e) {}

  @ReactMethod
  public void removeListeners(double n) {}
}
