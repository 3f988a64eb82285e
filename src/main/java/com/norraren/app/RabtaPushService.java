/*
 * Runs a long-lived background service that polls the server three seconds after each poll ends,
 * on a single-thread scheduler, and posts a loud notification when the newest item's id changes.
 * onCreate loads the preferences, removes older channels and any leftover foreground notification,
 * creates the loud channel, takes wake and Wi-Fi locks, starts the poll loop, arms
 * RabtaAlarmReceiver's five-second alarm chain, and sets a 30-second repeating alarm that restarts
 * this service. PollTask calls pollLiveNotifications, which shares last-seen state with
 * RabtaAlarmReceiver through the same preference file. showHighPriorityNotification adds a
 * five-second content check kept in a second preference file. onDestroy stops the loop and
 * releases the locks but leaves the alarm chain armed.
 */
package com.norraren.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class RabtaPushService extends Service {

    static final String TAG = "RabtaPushService";

    static final String PREFS_NAME = "RabtaPushPrefs";
    static final String KEY_LAST_SEEN_ID = "last_fired_notif_id";
    static final String KEY_BASELINE_SEEDED = "baseline_seeded";

    static final String LOUD_CHANNEL_ID = "rabta_live_dispatch_v5";
    static final int FOREGROUND_NOTIF_ID = 9901;

    /**
     * The fallback is the same URL RabtaAlarmReceiver uses as its primary endpoint.
     */
    static final String PRIMARY_ENDPOINT = "https://admin.dispatch.example/api/live-sync";
    static final String FALLBACK_ENDPOINT = "https://admin.dispatch.example/api/notifications/live";

    /**
     * Created in startPolling and shut down in onDestroy. With one thread, polls inside the
     * service never overlap, though receiver threads can run alongside them.
     */
    private ScheduledExecutorService executorService;
    /**
     * Assigned in onCreate before startPolling, so PollTask never reads it unset.
     */
    private SharedPreferences prefs;
    /**
     * Both locks are made non-reference-counted, so repeated acquire calls need no matching
     * releases and one release frees them.
     */
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come before startPolling, because the first poll reads these preferences.
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Remove any leftover foreground service notification and the old silent channel
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(FOREGROUND_NOTIF_ID);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    nm.deleteNotificationChannel("rabta_bg_sync");
                }
            }
        } catch (Exception ignored) {}

        // Create loud HIGH-importance notification channel for realtime dispatch
        createNotificationChannels();

        // Acquire partial wake lock to prevent CPU deep sleep
        acquirePartialWakeLock();

        // Start 3-second local polling loop
        startPolling();

        // Schedule alarm-based polling that keeps running if the process is killed
        RabtaAlarmReceiver.scheduleNextAlarm(this);

        // Sets a second, service-restarting alarm alongside the receiver's chain.
        scheduleBackgroundKeepAlive();

        Log.d(TAG, "RabtaPushService started in background mode with live polling (zero silent notification)");
    }

    /**
     * Only runs on Android O and later, where channels exist. Deleting the superseded ids removes
     * their entries from the system settings. Each deletion block has its own catch, so a failure
     * there cannot stop the loud channel from being created.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm == null) return;

            // Clean up old legacy channels
            try {
                nm.deleteNotificationChannel("rabta_bg_sync");
            } catch (Exception ignored) {}

            try {
                nm.deleteNotificationChannel("rabta_live_dispatch_v4");
                nm.deleteNotificationChannel("rabta_live_dispatch_v3");
                nm.deleteNotificationChannel("rabta_live_dispatch_v2");
                nm.deleteNotificationChannel("rabta_bg_sync");
            } catch (Exception ignored) {}

            // Loud channel for actual jobs/messages
            NotificationChannel loud = new NotificationChannel(
                LOUD_CHANNEL_ID,
                "Rabta Live Dispatch Alerts",
                NotificationManager.IMPORTANCE_HIGH
            );
            loud.setDescription("Real-time notifications for bookings, escrow releases, and messages");
            loud.enableVibration(true);
            loud.setVibrationPattern(new long[]{0, 250, 150, 250});
            loud.enableLights(true);
            loud.setLightColor(Color.parseColor("#059669"));
            loud.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // On Android O and later the channel's sound replaces any sound set on the builder, so
            // this is the sound those devices hear.
            loud.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()
            );
            nm.createNotificationChannel(loud);
        }
    }

    private void acquirePartialWakeLock() {
        try {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RabtaApp::LivePushSyncLock");
                    // Without this, every acquire would need its own release before the CPU could
                    // sleep.
                    wakeLock.setReferenceCounted(false);
                    // Hold the wake lock for 30 minutes
                    wakeLock.acquire(30 * 60 * 1000L);
                }
            }
            if (wifiLock == null) {
                // The Wi-Fi manager is taken from the application context, which Android requires
                // on older versions to avoid leaking the service's context.
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "RabtaApp::WifiLock");
                    wifiLock.setReferenceCounted(false);
                    wifiLock.acquire();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not acquire partial wake or wifi lock", e);
        }
    }

    private void startPolling() {
        // Prevents a second scheduler when onStartCommand runs again. After onDestroy has shut the
        // scheduler down, a new one is created.
        if (executorService != null && !executorService.isShutdown()) return;
        executorService = Executors.newSingleThreadScheduledExecutor();
        // Poll every 3 seconds after a 1-second initial delay
        executorService.scheduleWithFixedDelay(new PollTask(this), 1, 3, TimeUnit.SECONDS);
    }

    /**
     * Each alarm delivery goes through the service PendingIntent, with request code 101, to
     * onStartCommand, and creates the service first if it is not running. setRepeating is inexact
     * from Android 4.4 onward, so deliveries can drift from the 30-second spacing.
     */
    private void scheduleBackgroundKeepAlive() {
        try {
            AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(this, RabtaPushService.class);
            PendingIntent pi = PendingIntent.getService(
                this, 101, i,
                PendingIntent.FLAG_IMMUTABLE
            );
            if (alarm != null) {
                // Set a repeating wakeup alarm every 30 seconds
                long triggerAt = System.currentTimeMillis() + 30000L;
                alarm.setRepeating(AlarmManager.RTC_WAKEUP, triggerAt, 30000L, pi);
            }
        } catch (Exception e) {
            Log.w(TAG, "Keep-alive alarm error", e);
        }
    }

    /**
     * Accepts either a top-level notifications array or one nested under data. Unlike the
     * receiver, it ignores any success flag. Only element 0 is compared with the stored id, and
     * the first successful poll only records that id. A changed id is stored before
     * showHighPriorityNotification runs, which then applies its own content check.
     */
    void pollLiveNotifications() {
        String response = performGetRequest(PRIMARY_ENDPOINT);
        if (response == null) {
            response = performGetRequest(FALLBACK_ENDPOINT);
        }
        if (response == null) return;

        try {
            JSONObject json = new JSONObject(response);
            JSONArray list = json.optJSONArray("notifications");
            // Handles both {"notifications":[...]} and {"data":{"notifications":[...]}}.
            if (list == null && json.has("data")) {
                JSONObject dataObj = json.optJSONObject("data");
                if (dataObj != null) {
                    list = dataObj.optJSONArray("notifications");
                }
            }
            if (list == null || list.length() == 0) return;

            JSONObject latest = list.getJSONObject(0);
            String latestId = latest.optString("id", "");
            if (latestId.isEmpty()) return;

            boolean baselineSeeded = prefs.getBoolean(KEY_BASELINE_SEEDED, false);
            String lastSeenId = prefs.getString(KEY_LAST_SEEN_ID, "");

            if (!baselineSeeded) {
                prefs.edit()
                    .putBoolean(KEY_BASELINE_SEEDED, true)
                    .putString(KEY_LAST_SEEN_ID, latestId)
                    .commit();
                Log.d(TAG, "Baseline seeded with latestId: " + latestId);
                return;
            }

            if (!latestId.equals(lastSeenId)) {
                // Written synchronously before posting, matching the receiver, because both read
                // this key.
                prefs.edit().putString(KEY_LAST_SEEN_ID, latestId).commit();
                String title = latest.optString("title", "Rabta Services Update");
                String body = latest.optString("body", "");
                showHighPriorityNotification(title, body);
            }
        } catch (Exception e) {
            Log.e(TAG, "pollLiveNotifications parse error: " + e.getMessage());
        }
    }

    /**
     * Returns the joined body on status 200, and null on other statuses, timeouts or exceptions.
     * It matches the receiver's request helper, with an added no-cache header and its own user
     * agent.
     */
    private String performGetRequest(String urlStr) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection)  url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(4000);
            conn.setRequestProperty("Accept", "application/json");
            // Asks HTTP caches to revalidate, so a poll does not get a stale list.
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("User-Agent", "RabtaNativePush/1.1.9");

            int status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
                return sb.toString();
            }
        } catch (Exception ignored) {
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    /**
     * Skips a call only when both arguments are null. A null title gets default text, and both
     * strings are trimmed. Content seen within the last 5000 ms is dropped, using a timestamp
     * stored per hash of "title|body". Example: "Job|Ready" shown at t=10000 is skipped at t=13000
     * because 3000 < 5000. A skip does not update the stored time, so at t=16000 the difference of
     * 6000 lets it show again.
     */
    void showHighPriorityNotification(String title, String body) {
        if (title == null && body == null) return;

        try {
            String normalizedTitle = title != null ? title.trim() : "Rabta Services Update";
            String normalizedBody = body != null ? body.trim() : "";

            // Skip identical notifications fired within the last 5 seconds
            SharedPreferences dedupPrefs = getSharedPreferences("rabta_notif_dedup", Context.MODE_PRIVATE);
            String signature = (normalizedTitle + "|" + normalizedBody).trim();
            int hashKey = signature.hashCode();
            // The same positive value serves as the notification id and the PendingIntent request
            // code. Repeated title and body therefore replace the earlier notification in the tray
            // instead of stacking.
            int positiveHashKey = Math.abs(hashKey);

            // The default of 0 makes the first sighting of a signature pass the 5000 ms check.
            long lastFiredTime = dedupPrefs.getLong("sig_" + hashKey, 0);
            long currentTime = System.currentTimeMillis();

            if (currentTime - lastFiredTime < 5000L) { // 5 Seconds throttle
                Log.d(TAG, "showHighPriorityNotification: Skipping duplicate notification within 5s: " + normalizedTitle);
                return;
            }
            // apply writes asynchronously, unlike the commit calls used for the last-seen id.
            dedupPrefs.edit().putLong("sig_" + hashKey, currentTime).apply();

            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            // This intent carries no extras, unlike the receiver's, so tapping only brings
            // MainActivity forward.
            Intent launch = new Intent(this, MainActivity.class);
            launch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent pi = PendingIntent.getActivity(
                this,
                positiveHashKey,
                launch,
                PendingIntent.FLAG_IMMUTABLE
            );

            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(this, LOUD_CHANNEL_ID);
            } else {
                builder = new Notification.Builder(this);
            }

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            builder.setContentTitle(normalizedTitle)
                   .setContentText(normalizedBody)
                   .setSmallIcon(getApplicationInfo().icon)
                   .setContentIntent(pi)
                   .setAutoCancel(true);

            // The expanded view shows the full body, which the single-line content text may cut
            // off.
            builder.setStyle(new Notification.BigTextStyle().bigText(normalizedBody));

            // Maximum priority dispatch wakeup
            builder.setPriority(Notification.PRIORITY_MAX);
            // Builder vibration and sound only take effect before Android O. Later versions use
            // the loud channel's settings.
            builder.setVibrate(new long[]{0, 250, 150, 250});
            builder.setSound(soundUri);

            // The content hash doubles as the notification ID
            nm.notify(positiveHashKey, builder.build());
            Log.d(TAG, "High Priority Dispatch Notification fired with ID " + positiveHashKey + ": " + normalizedTitle);
        } catch (Exception e) {
            Log.e(TAG, "Error showing notification", e);
        }
    }

    /**
     * Runs on every start, including each 30-second keep-alive delivery. Both helpers do nothing
     * when their lock or scheduler is already in place.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Ensure wake lock is up and polling is continuous
        acquirePartialWakeLock();
        startPolling();
        return START_STICKY; // Ensure Android restarts this process if evicted
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Task swiped away from recents; reschedule the polling alarm
        try {
            RabtaAlarmReceiver.scheduleNextAlarm(getApplicationContext());
        } catch (Exception ignored) {}
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // shutdown lets a running poll finish but starts no new ones.
        if (executorService != null) executorService.shutdown();
        // Keep alarm-based polling going after the service stops
        try {
            RabtaAlarmReceiver.scheduleNextAlarm(getApplicationContext());
        } catch (Exception ignored) {}

        try {
            // The isHeld checks skip a wake lock whose 30-minute timeout has already freed it.
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        } catch (Exception ignored) {}
        super.onDestroy();
    }

    // ── Poll Background Task Helper ─────────────────────────────────────────
    static class PollTask implements Runnable {
        /**
         * Holds the service directly, so the task calls pollLiveNotifications on that instance.
         */
        private final RabtaPushService svc;
        public PollTask(RabtaPushService svc) { this.svc = svc; }

        @Override
        public void run() {
            // The catch matters because a scheduled task that throws has all its later runs
            // cancelled, which would end the poll loop.
            try {
                svc.pollLiveNotifications();
            } catch (Exception e) {
                Log.e(TAG, "Polling error: " + e.getMessage());
            }
        }
    }
}
