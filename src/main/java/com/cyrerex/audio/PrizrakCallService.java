/*
 * Keeps a foreground notification up for the length of a call, typed as a microphone service on
 * newer Android. Callers use the static start and stop helpers, which send intents to the service;
 * onStartCommand then builds the notification and promotes the service. The static RUNNING flag is
 * shared by the helpers and the lifecycle callbacks. It is set only after startForeground
 * succeeds, and stop, a failed promotion and onDestroy clear it.
 */
package com.cyrerex.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.Locale;

/**
 * Foreground service that shows an ongoing-call notification while a call is
 * active; tapping it brings the app back to the front.
 */
public class PrizrakCallService extends Service {
    private static final String channelId = "pz-call-ongoing";
    private static final int notificationId = 7341;
    private static final String TAG = "PrizrakCallFgs";
    /**
     * Since start checks only this flag, a second start that arrives before onStartCommand runs
     * still sends an intent, and that just posts the same notification id again.
     */
    static volatile boolean RUNNING = false;

    /** Show the ongoing-call notification (idempotent). */
    public static void start(Context ctx) {
        if (ctx == null || RUNNING) return;
        try {
            Context app = ctx.getApplicationContext();
            // From API 26 a plain start is refused while the app is in the background (an incoming
            // call); onStartCommand calls startForeground as a foreground start requires.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) app.startForegroundService(new Intent(app, PrizrakCallService.class));
            else app.startService(new Intent(app, PrizrakCallService.class));
        } catch (Throwable t) { Log.w(TAG, "start: " + t); }
    }

    /** Remove the notification. Safe to call even if it was never shown. */
    public static void stop(Context ctx) {
        if (ctx == null) return;
        try {
            Context app = ctx.getApplicationContext();
            app.stopService(new Intent(app, PrizrakCallService.class));
        } catch (Throwable t) { Log.w(TAG, "stop: " + t); }
        // Cleared even if stopService throws, so a stale true cannot block a later start.
        RUNNING = false;
    }

    /**
     * Started-only service; binding is not offered.
     */
    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent i, int f, int id) {
        try {
            // The fixed notificationId means repeated starts replace one notification instead of
            // stacking new ones.
            Notification n = buildNotification();
            // Declare the microphone foreground-service type on API 30+.
            if (Build.VERSION.SDK_INT >= 30) {
                startForeground(notificationId, n,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(notificationId, n);
            }
            RUNNING = true;
        } catch (Throwable t) {
            Log.w(TAG, "startForeground: " + t);
            RUNNING = false;
            // A service launched with startForegroundService that never reaches startForeground is
            // stopped by the system with an error, so it stops itself here.
            stopSelf();
        }
        // Not restarted by the system if killed.
        return START_NOT_STICKY;
    }

    private Notification buildNotification() {
        NotificationManager nm =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only when missing, so its name stays in the language that was
        // active at first creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null
            && nm.getNotificationChannel(channelId) == null) {
            // LOW importance: visible, without sound.
            NotificationChannel ch = new NotificationChannel(
                channelId,
                isRussian() ? "Идёт звонок" : "Ongoing call",
                NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);
        }

        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pi = null;
        if (launch != null) {
            // REORDER_TO_FRONT brings an existing activity forward instead of stacking a new one,
            // and FLAG_IMMUTABLE is required for PendingIntents from Android 12.
            launch.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int f = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            pi = PendingIntent.getActivity(this, 0, launch, f);
        }

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, channelId)
            : new Notification.Builder(this);
        b.setSmallIcon(getApplicationInfo().icon)
         .setContentTitle(isRussian() ? "Идёт звонок" : "Call in progress")
         .setContentText(isRussian()
             ? "Призрак — нажмите, чтобы вернуться к разговору"
             : "Prizrak — tap to return to the call")
         .setOngoing(true)
         .setCategory(Notification.CATEGORY_CALL);
        if (pi != null) b.setContentIntent(pi);
        return b.build();
    }

    private static boolean isRussian() {
        try {
            String lang = Locale.getDefault().getLanguage();
            // Ukrainian, Belarusian and Kazakh locales also get the Russian text, and a failure
            // reading the locale falls back to Russian.
            return "ru".equals(lang) || "uk".equals(lang)
                || "be".equals(lang) || "kk".equals(lang);
        } catch (Throwable t) { return true; }
    }

    @Override public void onDestroy() {
        RUNNING = false;
        super.onDestroy();
    }
}
