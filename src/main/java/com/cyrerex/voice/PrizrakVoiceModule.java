/*
 * Records voice messages to a temporary m4a file in the cache directory and plays them back,
 * moving audio between JS and native as base64. While recording, a background HandlerThread
 * samples the microphone amplitude every 60 ms. Each sample is emitted as a level event and kept,
 * so stopRecording can return the encoded file, its active duration and a 48-bar waveform.
 * Playback runs on the main looper: play decodes the data into a temporary file and drives a
 * MediaPlayer. A 100 ms loop emits progress, and the proximity sensor moves output to the earpiece
 * while the phone is held to the ear. Music mode ignores the app volume and attaches PrizrakEq to
 * the player's audio session.
 */
package com.cyrerex.voice;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.cyrerex.audio.AppVolume;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Голосовые сообщения: запись (m4a/AAC через MediaRecorder) с семплами амплитуды для waveform'а,
 * воспроизведение из base64 с событиями прогресса, переключение в ухо по датчику приближения,
 * режим музыки с эквалайзером. Медиа передаётся в JS и обратно как base64.
 */
public class PrizrakVoiceModule extends ReactContextBaseJavaModule {

    /**
     * Used for system services, the cache directory and the JS event emitter.
     */
    private final ReactApplicationContext ctx;
    /**
     * Main-looper handler: playback commands, progress ticks and the delayed earpiece switch are
     * posted here, so most player and proximity state is touched from one thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private MediaRecorder recorder;
    private File recFile;
    /**
     * Wall-clock start of recording; stopRecording subtracts pauses from the elapsed time since
     * this moment to get the active duration.
     */
    private long recStartMs;
    /**
     * Moment the current pause began; only meaningful while recPaused is true.
     */
    private long pauseAtMs;
    /**
     * Sum of finished pauses, grown by resumeRecording.
     */
    private long pausedTotalMs;
    /**
     * Volatile because the amplitude thread reads it to skip sampling during a pause.
     */
    private volatile boolean recPaused = false;
    /**
     * One raw getMaxAmplitude value per 60 ms tick; guarded by locking the list itself, since the
     * poll thread appends while buildWave copies it.
     */
    private final ArrayList<Integer> amps = new ArrayList<>();
    private HandlerThread ampThread;
    private Handler ampHandler;
    /**
     * Volatile so the poll thread sees it cleared; it is set false before the poll is stopped, so
     * a tick already running exits instead of sampling a released recorder.
     */
    private volatile boolean recording = false;

    private MediaPlayer player;
    /**
     * Temporary file holding the decoded message; deleted when playback stops.
     */
    private File playFile;
    /**
     * Echoed as "id" in progress events so JS can tell which message they belong to.
     */
    private String playId;
    private Runnable progRunnable;

    public PrizrakVoiceModule(ReactApplicationContext context) {
        super(context);
        this.ctx = context;
        // Громкость приложения применяется к текущему плееру голосовых;
        // в режиме музыки плеер всегда играет на полной громкости.
        AppVolume.addSink(new AppVolume.Sink() {
            @Override public void onAppVolume(float factor) {
                try {
                    MediaPlayer p = player;
                    // The field is read once into a local because the sink may run on another
                    // thread while stopPlayInternal clears it.
                    if (p != null) { float v = musicMode ? 1.0f : factor; p.setVolume(v, v); }
                } catch (Throwable ignore) {}
            }
        });
    }

    @Override
    public String getName() {
        return "PrizrakVoice";
    }

    /** Waveform: 48 столбиков 1..31 — средняя амплитуда в каждом бакете относительно пика записи. */
    private WritableArray buildWave() {
        ArrayList<Integer> snap;
        synchronized (amps) { snap = new ArrayList<Integer>(amps); }
        WritableArray wave = Arguments.createArray();
        int n = snap.size();
        int peak = 1;
        for (int v : snap) if (v > peak) peak = v;
        int bins = 48;
        for (int i = 0; i < bins; i++) {
            // Long arithmetic keeps i*n from overflowing; with 96 samples bin i covers samples 2i
            // and 2i+1.
            int a = (int) ((long) i * n / bins);
            int b = (int) ((long) (i + 1) * n / bins);
            // With fewer samples than bins a slice can be empty; it is widened to one sample, so
            // with n = 10 bin 0 uses sample 0 alone and samples repeat across bars.
            if (b <= a) b = Math.min(n, a + 1);
            double sum = 0; int cnt = 0;
            for (int k = a; k < b && k < n; k++) { sum += snap.get(k); cnt++; }
            double avg = cnt > 0 ? sum / cnt : 0;
            wave.pushInt(Math.max(1, Math.min(31, (int) Math.round((avg / peak) * 31))));
        }
        return wave;
    }

    /**
     * Abandons a recording: reset then release the recorder and delete its file. Fields are
     * cleared first so a repeated call does nothing.
     */
    private void cleanupRecorder() {
        MediaRecorder r = recorder; recorder = null;
        if (r != null) {
            try { r.reset(); } catch (Throwable ignore) {}
            try { r.release(); } catch (Throwable ignore) {}
        }
        File f = recFile; recFile = null;
        if (f != null) { try { f.delete(); } catch (Throwable ignore) {} }
    }

    /** Событие в JS (PrizrakVoiceLevel/PrizrakVoiceProgress/PrizrakVoiceRoute). */
    public void emit(String name, WritableMap payload) {
        try {
            ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(name, payload);
        } catch (Exception ignore) {}
    }

    private byte[] readFile(File f) throws Exception {
        byte[] bytes; FileInputStream in = new FileInputStream(f);
        try {
            // The buffer is sized from File.length() up front and filled in a loop, because one
            // read call may return fewer bytes than asked.
            int len = (int) f.length(); bytes = new byte[len]; int off = 0;
            while (off < len) { int r = in.read(bytes, off, len - off); if (r > 0) off += r; }
        } finally { try { in.close(); } catch (Throwable ignore) {} }
        return bytes;
    }

    /**
     * Polling runs on its own thread so getMaxAmplitude never blocks the caller. The one-element
     * holder lets the anonymous Runnable repost itself.
     */
    private void startAmpPoll() {
        ampThread = new HandlerThread("pzr-voice-amp"); ampThread.start();
        ampHandler = new Handler(ampThread.getLooper());
        final Runnable[] holder = new Runnable[1];
        holder[0] = new Runnable() { public void run() {
            final MediaRecorder r = recorder;
            if (!recording || r == null) return;
            // The handler is read once: a stop on another thread may clear the field meanwhile.
            Handler h = ampHandler;
            // During a pause the tick only reschedules itself every 120 ms, so paused time adds no
            // samples to the waveform.
            if (recPaused) {
                if (h != null) h.postDelayed(holder[0], 120);
                return;
            }
            int amp = 0; try { amp = r.getMaxAmplitude(); } catch (Throwable ignore) {}
            synchronized (amps) { amps.add(amp); }
            final WritableMap ev = Arguments.createMap();
            // Level is amplitude over 20000, capped at 1: 10000 gives 0.5 and 30000 gives 1.0. "t"
            // counts from recStartMs and so includes paused time.
            ev.putDouble("level", Math.min(1.0, amp / 20000.0));
            ev.putDouble("t", (System.currentTimeMillis() - recStartMs) / 1000.0);
            emit("PrizrakVoiceLevel", ev);
            if (h != null) h.postDelayed(holder[0], 60);
        } };
        ampHandler.postDelayed(holder[0], 60);
    }

    /**
     * Fields are cleared before the handler is emptied and the looper quit, so a tick running
     * concurrently finds a null handler and stops rescheduling.
     */
    private void stopAmpPoll() {
        final Handler h = ampHandler; ampHandler = null;
        final HandlerThread t = ampThread; ampThread = null;
        if (h != null) h.removeCallbacksAndMessages(null);
        if (t != null) t.quitSafely();
    }

    /**
     * Any previous loop is cancelled first so only one ticks. The loop keeps rescheduling while
     * the player exists but emits only while it is playing, and ends once player is null.
     */
    private void startProgress() {
        stopProgress();
        progRunnable = new Runnable() { public void run() {
            if (player == null) return;
            try {
                if (player.isPlaying()) {
                    WritableMap ev = Arguments.createMap();
                    ev.putString("id", playId);
                    ev.putDouble("pos", player.getCurrentPosition() / 1000.0);
                    ev.putDouble("dur", player.getDuration() / 1000.0);
                    ev.putBoolean("playing", true); ev.putBoolean("ended", false);
                    emit("PrizrakVoiceProgress", ev);
                }
            } catch (Throwable ignore) {}
            ui.postDelayed(this, 100);
        } };
        ui.postDelayed(progRunnable, 100);
    }

    private void stopProgress() {
        if (progRunnable != null) ui.removeCallbacks(progRunnable);
        progRunnable = null;
    }

    /**
     * Proximity sensing stops first so the saved audio mode and speaker state are restored. The
     * equalizer is released before the player whose session it is bound to. Then the player and
     * its temporary file are dropped.
     */
    private void stopPlayInternal() {
        stopProximitySensing();
        stopProgress();
        try { releaseEq(); } catch (Throwable ignore) {}
        MediaPlayer p = player; player = null;
        if (p != null) { try { p.stop(); } catch (Throwable ignore) {} try { p.release(); } catch (Throwable ignore) {} }
        File f = playFile; playFile = null;
        if (f != null) { try { f.delete(); } catch (Throwable ignore) {} }
        playId = null;
    }

    private AudioManager audioManager;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private SensorEventListener proximityListener;
    private PowerManager.WakeLock proximityWakeLock;
    /**
     * Set true even when no sensor exists, which makes start and stop idempotent and prevents
     * repeated lookups until stopProximitySensing runs.
     */
    private boolean proximityActive = false;
    private boolean earpieceEngaged = false;
    /**
     * Audio mode and speakerphone state captured by engageEarpiece and restored by
     * disengageEarpiece.
     */
    private int savedAudioMode = AudioManager.MODE_NORMAL;
    private boolean savedSpeakerphoneOn = true;
    // Переключение в ухо с задержкой после срабатывания датчика приближения.
    private final Runnable nearRunnable = new Runnable() { public void run() { setEar(true); } };

    /**
     * A reading below min(5, maximum range) counts as near: with range 8 the threshold is 5, and
     * with range 1 it is 1. Near schedules the earpiece switch after 450 ms, which any later
     * reading cancels. Far switches back immediately.
     */
    private void startProximitySensing() {
        if (proximityActive) return;
        try {
            if (audioManager == null) audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            proximityActive = true;
            if (sensorManager == null) sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
            if (proximitySensor == null && sensorManager != null) proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            if (sensorManager == null || proximitySensor == null) return;
            proximityListener = new SensorEventListener() { public void onSensorChanged(SensorEvent e) {
                float max = proximitySensor.getMaximumRange();
                boolean near = e.values.length > 0 && e.values[0] < Math.min(5f, max);
                ui.removeCallbacks(nearRunnable);
                if (near) ui.postDelayed(nearRunnable, 450); else setEar(false);
            } public void onAccuracyChanged(Sensor s, int a) {} };
            sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_UI);
        } catch (Throwable ignore) {}
    }

    /**
     * At the ear the proximity wake lock blanks the screen, with a 600000 ms (10 minute) timeout.
     * A route event is emitted on every call, even when the route does not change.
     */
    private void setEar(final boolean earpiece) {
        if (earpiece) {
            engageEarpiece();
            try {
                if (proximityWakeLock == null) {
                    PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                    if (pm != null && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK))
                        proximityWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "prizrak:voice-proximity");
                }
                if (proximityWakeLock != null && !proximityWakeLock.isHeld()) proximityWakeLock.acquire(600000L);
            } catch (Throwable ignore) {}
        } else {
            try { if (proximityWakeLock != null && proximityWakeLock.isHeld()) proximityWakeLock.release(); } catch (Throwable ignore) {}
            disengageEarpiece();
        }
        WritableMap ev = Arguments.createMap(); ev.putBoolean("earpiece", earpiece); emit("PrizrakVoiceRoute", ev);
    }

    /**
     * Saves the current mode and speakerphone state, enters MODE_IN_COMMUNICATION and routes to
     * the built-in earpiece. On API 31+ it selects the earpiece from the communication devices;
     * otherwise, or if that fails, it turns the speakerphone off. With no AudioManager it returns
     * without marking anything engaged.
     */
    private void engageEarpiece() {
        if (earpieceEngaged) return;
        try {
            if (audioManager == null) return;
            savedAudioMode = audioManager.getMode();
            savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            boolean routed = false;
            if (Build.VERSION.SDK_INT >= 31) {
                try {
                    for (AudioDeviceInfo d : audioManager.getAvailableCommunicationDevices())
                        if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) { routed = audioManager.setCommunicationDevice(d); break; }
                } catch (Throwable ignore) {}
            }
            if (!routed) { try { audioManager.setSpeakerphoneOn(false); } catch (Throwable ignore) {} }
            earpieceEngaged = true;
        } catch (Throwable ignore) {}
    }

    /**
     * The flag is cleared before restoring, so a failure partway through is not retried. The
     * communication device is cleared before the saved speaker state and mode are put back.
     */
    private void disengageEarpiece() {
        if (!earpieceEngaged) return;
        earpieceEngaged = false;
        try {
            if (audioManager == null) return;
            if (Build.VERSION.SDK_INT >= 31) { try { audioManager.clearCommunicationDevice(); } catch (Throwable ignore) {} }
            try { audioManager.setSpeakerphoneOn(savedSpeakerphoneOn); } catch (Throwable ignore) {}
            audioManager.setMode(savedAudioMode);
        } catch (Throwable ignore) {}
    }

    /**
     * Unregisters the listener, cancels a pending earpiece switch, releases and forgets the wake
     * lock, and restores audio routing.
     */
    private void stopProximitySensing() {
        if (!proximityActive) return;
        proximityActive = false;
        try { ui.removeCallbacks(nearRunnable); } catch (Throwable ignore) {}
        try { if (sensorManager != null && proximityListener != null) sensorManager.unregisterListener(proximityListener); } catch (Throwable ignore) {}
        proximityListener = null;
        try { if (proximityWakeLock != null && proximityWakeLock.isHeld()) proximityWakeLock.release(); } catch (Throwable ignore) {}
        proximityWakeLock = null; disengageEarpiece();
    }

    /**
     * Survives between messages; play and resumePlayback reapply it after starting the player.
     */
    private float speed = 1.0f;

    private void applySpeed() {
        final MediaPlayer p = player;
        if (p == null) return;
        try {
            // Parameters are only pushed to a playing player; callers invoke this after start().
            if (!p.isPlaying()) return;
            PlaybackParams pp;
            // Falls back to fresh parameters if the player's current ones cannot be read.
            try { pp = p.getPlaybackParams(); } catch (Throwable t) { pp = new PlaybackParams(); }
            pp.setSpeed(speed);
            pp.setPitch(1.0f); // высота тона не меняется вместе со скоростью
            p.setPlaybackParams(pp);
        } catch (Throwable ignore) {}
    }

    @ReactMethod
    public void setSpeed(double s, final Promise promise) {
        // Clamped to 0.2..2.5: a request of 3.0 becomes 2.5 and 0.1 becomes 0.2. The value is
        // stored on the main thread, alongside the player.
        final float v = (float) Math.max(0.20, Math.min(2.50, s));
        ui.post(new Runnable() { public void run() {
            speed = v; applySpeed();
            if (promise != null) promise.resolve(true);
        } });
    }

    /**
     * Runs on the calling bridge thread, not the main looper. The recorder is configured in the
     * order MediaRecorder requires: source, format and encoder, then channels, rate, bitrate and
     * output, then prepare and start. The output is mono AAC at 44.1 kHz and 64 kbit/s.
     */
    @ReactMethod
    public void startRecording(Promise promise) {
        try {
            // Any unfinished recording, its amplitude poll and its file are discarded before a new
            // one starts.
            stopAmpPoll();
            cleanupRecorder();
            recFile = new File(ctx.getCacheDir(), "pzr-voice-" + System.nanoTime() + ".m4a");
            recorder = Build.VERSION.SDK_INT >= 31 ? new MediaRecorder(ctx) : new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioChannels(1);
            recorder.setAudioSamplingRate(44100);
            recorder.setAudioEncodingBitRate(64000);
            recorder.setOutputFile(recFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            // Timing and samples are reset only after start() succeeds, and recording is set true
            // before the poll starts so its first tick proceeds.
            recStartMs = System.currentTimeMillis();
            recPaused = false; pauseAtMs = 0; pausedTotalMs = 0;
            synchronized (amps) { amps.clear(); }
            recording = true;
            startAmpPoll();
            promise.resolve(true);
        } catch (Throwable t) {
            // A failed setup releases the half-built recorder and deletes its file.
            cleanupRecorder();
            promise.reject("rec_start", t.getMessage(), t);
        }
    }

    @ReactMethod
    public void pauseRecording(final Promise promise) {
        try {
            // MediaRecorder.pause needs API 24; calls while not recording or already paused
            // resolve without effect.
            if (Build.VERSION.SDK_INT < 24) { promise.reject("unsupported", "Пауза записи — с Android 7"); return; }
            if (recorder != null && recording && !recPaused) {
                recorder.pause(); recPaused = true; pauseAtMs = System.currentTimeMillis();
            }
            promise.resolve(true);
        } catch (Throwable t) { promise.reject("rec_pause", t.getMessage(), t); }
    }

    @ReactMethod
    public void resumeRecording(final Promise promise) {
        try {
            if (Build.VERSION.SDK_INT < 24) { promise.reject("unsupported", "Пауза записи — с Android 7"); return; }
            if (recorder != null && recording && recPaused) {
                // The pause length is added to the total, e.g. paused at 3000 ms and resumed at
                // 5000 ms adds 2000 ms.
                recorder.resume(); pausedTotalMs += System.currentTimeMillis() - pauseAtMs; recPaused = false;
            }
            promise.resolve(true);
        } catch (Throwable t) { promise.reject("rec_resume", t.getMessage(), t); }
    }

    @ReactMethod
    public void cancelRecording(Promise promise) {
        // Flags are cleared first so the poll thread stops before the recorder is released.
        recording = false; recPaused = false;
        stopAmpPoll();
        cleanupRecorder();
        if (promise != null) promise.resolve(true);
    }

    /**
     * Everything runs on the main looper. The previous message is stopped first, and the base64
     * data is written to a fresh cache file that MediaPlayer then opens by path. prepare() is
     * synchronous, and the promise resolves with the duration in seconds. Invalid base64 or an
     * unplayable file rejects with "play" after cleanup.
     */
    @ReactMethod
    public void play(String id, String b64, final Promise promise) {
        ui.post(new Runnable() { public void run() {
            try {
                stopPlayInternal();
                byte[] raw = Base64.decode(b64, Base64.NO_WRAP);
                playFile = new File(ctx.getCacheDir(), "pzr-play-" + System.nanoTime() + ".m4a");
                try (FileOutputStream fos = new FileOutputStream(playFile)) { fos.write(raw); fos.flush(); }
                player = new MediaPlayer();
                try { player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()); } catch (Throwable ignore) {}
                player.setDataSource(playFile.getAbsolutePath());
                player.prepare();
                // Voice messages follow the app volume; music mode plays at full volume.
                try { float vf = musicMode ? 1.0f : AppVolume.get(); player.setVolume(vf, vf); } catch (Throwable ignore) {}
                playId = id;
                // On completion an event with pos equal to dur and ended true is sent, then
                // everything is torn down, which also restores the audio route.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { public void onCompletion(MediaPlayer mp) {
                    WritableMap ev = Arguments.createMap();
                    ev.putString("id", id);
                    ev.putDouble("pos", mp.getDuration() / 1000.0);
                    ev.putDouble("dur", mp.getDuration() / 1000.0);
                    ev.putBoolean("playing", false); ev.putBoolean("ended", true);
                    emit("PrizrakVoiceProgress", ev);
                    stopPlayInternal();
                } });
                player.start();
                if (musicMode) { try { setupEq(); } catch (Throwable ignore) {} } // эквалайзер — только в режиме музыки
                applySpeed();
                startProximitySensing();
                startProgress();
                double dur = player.getDuration() / 1000.0;
                if (promise != null) promise.resolve(dur);
            } catch (Throwable t) {
                stopPlayInternal();
                if (promise != null) promise.reject("play", t.getMessage(), t);
            }
        } });
    }

    /**
     * Restarts the proximity sensing that pausePlayback stopped, and restarts the progress loop.
     */
    @ReactMethod
    public void resumePlayback(final Promise promise) {
        ui.post(new Runnable() { public void run() {
            try { if (player != null) { player.start(); applySpeed(); startProximitySensing(); startProgress(); } } catch (Throwable ignore) {}
            if (promise != null) promise.resolve(true);
        } });
    }

    /**
     * The progress loop emits nothing while paused, so this single event reports the paused
     * position.
     */
    @ReactMethod
    public void pausePlayback(final Promise promise) {
        ui.post(new Runnable() { public void run() {
            try {
                if (player != null && player.isPlaying()) {
                    player.pause(); stopProximitySensing();
                    WritableMap ev = Arguments.createMap();
                    ev.putString("id", playId);
                    ev.putDouble("pos", player.getCurrentPosition() / 1000.0);
                    ev.putDouble("dur", player.getDuration() / 1000.0);
                    ev.putBoolean("playing", false); ev.putBoolean("ended", false);
                    emit("PrizrakVoiceProgress", ev);
                }
            } catch (Throwable ignore) {}
            if (promise != null) promise.resolve(true);
        } });
    }

    @ReactMethod
    public void seek(double seconds, final Promise promise) {
        ui.post(new Runnable() { public void run() {
            // Seconds become whole milliseconds by truncation: 1.2345 seeks to 1234 ms.
            try { if (player != null) { player.seekTo((int) (seconds * 1000)); } } catch (Throwable ignore) {}
            if (promise != null) promise.resolve(true);
        } });
    }

    // ===== Режим музыки + эквалайзер =====
    // В режиме музыки плеер играет на полной громкости без учёта громкости приложения,
    // а на время воспроизведения подключается PrizrakEq (Android 9+).
    private volatile boolean musicMode = false;
    /**
     * Equalizer settings are kept even without a player, so setupEq applies the latest values on
     * the next music-mode play.
     */
    private volatile boolean eqOn = false;
    private volatile float eqPreamp = 0f;
    private final float[] eqBands = new float[10]; // 10 полос эквалайзера

    @ReactMethod
    public void setMusicMode(boolean on) {
        // Only volume changes here. Whether the equalizer is attached is decided when play starts
        // a message.
        musicMode = on;
        final float vol = on ? 1.0f : AppVolume.get();
        ui.post(new Runnable() { public void run() {
            try { if (player != null) player.setVolume(vol, vol); } catch (Throwable ignore) {}
        } });
    }

    @ReactMethod
    public void eqSupported(final Promise promise) {
        // API 28 is Android 9, the level setupEq requires.
        try { promise.resolve(Build.VERSION.SDK_INT >= 28); } catch (Throwable t) { try { promise.resolve(false); } catch (Throwable ig) {} }
    }

    /** Применить настройки эквалайзера к текущему воспроизведению. */
    @ReactMethod
    public void setEq(boolean on, double preamp, ReadableArray bands) {
        eqOn = on; eqPreamp = (float) preamp;
        if (bands != null) for (int i = 0; i < 10 && i < bands.size(); i++) { try { eqBands[i] = (float) bands.getDouble(i); } catch (Throwable ignore) {} }
        ui.post(new Runnable() { public void run() { try { applyEq(); } catch (Throwable ignore) {} } });
    }

    private PrizrakEq eqProc;

    /**
     * Any previous instance is released first. The new one is bound to the player's audio session
     * and given the stored settings; on failure a partial instance is released.
     */
    private void setupEq() {
        releaseEq();
        if (Build.VERSION.SDK_INT < 28 || player == null) return;
        try { eqProc = new PrizrakEq(player.getAudioSessionId()); eqProc.apply(eqOn, eqPreamp, eqBands); }
        catch (Throwable t) { releaseEq(); }
    }
    private void applyEq() { if (eqProc != null) { try { eqProc.apply(eqOn, eqPreamp, eqBands); } catch (Throwable ignore) {} } }
    private void releaseEq() { try { if (eqProc != null) eqProc.release(); } catch (Throwable ignore) {} eqProc = null; }

    @ReactMethod
    public void stopPlay(final Promise promise) {
        ui.post(new Runnable() { public void run() { stopPlayInternal(); if (promise != null) promise.resolve(true); } });
    }

    /**
     * Active duration is elapsed time minus finished pauses minus any ongoing pause. For example,
     * started at 0, stopped at 10000, 2000 already paused and paused again since 9000, it gives
     * 7000 ms.
     */
    @ReactMethod
    public void stopRecording(Promise promise) {
        recording = false;
        stopAmpPoll();
        MediaRecorder r = recorder; recorder = null;
        long now = System.currentTimeMillis();
        long active = now - recStartMs - pausedTotalMs
                - (recPaused ? (now - pauseAtMs) : 0);
        boolean stopped = false;
        recPaused = false;
        // If stop() throws, the file is treated as unusable, as are a missing file or under 700 ms
        // of active audio; all three reject with "too_short" and delete the file.
        if (r != null) { try { r.stop(); stopped = true; } catch (Throwable ignore) {} try { r.release(); } catch (Throwable ignore) {} }
        File f = recFile; recFile = null;
        if (!stopped || f == null || !f.exists() || active < 700) {
            if (f != null) { try { f.delete(); } catch (Throwable ignore) {} }
            promise.reject("too_short", "Слишком коротко");
            return;
        }
        try {
            byte[] bytes = readFile(f);
            String b64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
            // The waveform is built from the samples still in the list; startRecording clears
            // them.
            WritableArray wave = buildWave();
            try { f.delete(); } catch (Throwable ignore) {}
            WritableMap res = Arguments.createMap();
            res.putString("base64", b64);
            res.putDouble("dur", active / 1000.0);
            res.putArray("wave", wave);
            res.putString("mime", "audio/mp4");
            res.putString("ext", "m4a");
            // Size is the byte count of the m4a file before base64 encoding.
            res.putInt("size", bytes.length);
            promise.resolve(res);
        } catch (Throwable t) {
            if (f != null) { try { f.delete(); } catch (Throwable ignore) {} }
            promise.reject("rec_read", t.getMessage(), t);
        }
    }

    // Необходимые методы для RN event emitter (NativeEventEmitter требует их на module-объекте).
    @ReactMethod public void addListener(String eventName) {}
    @ReactMethod public void removeListeners(double count) {}
}
