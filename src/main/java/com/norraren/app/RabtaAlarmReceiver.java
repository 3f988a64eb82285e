/*
 * Polls a server for its newest notification on a chain of exact alarms, one every five seconds,
 * and posts a high-importance system notification when that newest entry's id changes.
 * scheduleNextAlarm arms the alarm. onReceive holds a wake lock, runs pollAndNotify on a new
 * thread, and re-arms the alarm in its finally block, so the chain continues after each delivery
 * even when a poll fails. pollAndNotify tries the primary endpoint and then the fallback, compares
 * the first item's id with the one kept in shared preferences, and passes a new item to
 * showNotification. The preference file and keys have the same names RabtaPushService uses, so
 * both read and write one last-seen id.
 */
package com.norraren.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class RabtaAlarmReceiver extends BroadcastReceiver {

    static final String TAG = "RabtaAlarmReceiver";

    /**
     * These names match the ones in RabtaPushService, so the receiver and the service share the
     * seeded flag and the last-seen id.
     */
    static final String PREFS_NAME = "RabtaPushPrefs";
    static final String KEY_LAST_SEEN_ID = "last_fired_notif_id";
    static final String KEY_BASELINE_SEEDED = "baseline_seeded";

    /**
     * RabtaPushService uses the same channel id, so on Android O and later notifications from
     * either class get one channel's sound, vibration and importance.
     */
    static final String LOUD_CHANNEL_ID = "rabta_live_dispatch_v5";
    static final String ACTION_POLL = "com.norraren.app.ACTION_POLL_NOTIFICATIONS";

    /**
     * Tried first. A null result from performRequest means FALLBACK_ENDPOINT is tried next.
     */
    static final String PRIMARY_ENDPOINT = "https://admin.dispatch.example/api/notifications/live";
    static final String FALLBACK_ENDPOINT = "https://dispatch.example/api/notifications/live";

    /**
     * Sets one exact alarm that delivers ACTION_POLL to this receiver five seconds from now.
     * Request code 8001 with the same intent matches the existing PendingIntent, so a new call
     * replaces a pending alarm instead of adding a second one. Any exception is logged and
     * swallowed.
     */
    public static void scheduleNextAlarm(Context context) {
        try {
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarm == null) return;

            Intent intent = new Intent(context, RabtaAlarmReceiver.class);
            intent.setAction(ACTION_POLL);
            // FLAG_IMMUTABLE declares the PendingIntent's mutability, which apps targeting Android
            // 12 and later must do. FLAG_UPDATE_CURRENT reuses the matching PendingIntent.
            PendingIntent pi = PendingIntent.getBroadcast(context, 8001, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            long triggerTime = System.currentTimeMillis() + 5000L; // Exactly 5 seconds later

            // The allow-while-idle variant still fires in Doze, where ordinary alarms are
            // deferred. RTC_WAKEUP wakes the device for it.
            alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pi);
        } catch (Exception e) {
            Log.e(TAG, "Error scheduling next alarm", e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = null;
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RabtaApp::AlarmSyncWakeLock");
            // Acquire for 20 seconds to cover two endpoints' 4 s + 4 s timeouts and rescheduling
            wakeLock.acquire(20000L);
        }

        // The lambda below can only capture an effectively final local, so the lock is copied
        // here.
        final PowerManager.WakeLock finalWakeLock = wakeLock;
        // Network calls are not allowed on the main thread, so the poll runs on a new thread.
        // goAsync keeps the broadcast, and so the process, alive until the thread finishes it.
        final PendingResult pendingResult = goAsync();
        new Thread(() -> {
            try {
                pollAndNotify(context);
            } catch (Exception e) {
                Log.e(TAG, "Error polling notifications", e);
            } finally {
                // Re-arming happens in finally, so an exception in the poll or its parsing does
                // not end the five-second chain.
                scheduleNextAlarm(context);
                // The 20000 ms timeout may already have freed the lock. isHeld avoids releasing it
                // a second time.
                if (finalWakeLock != null && finalWakeLock.isHeld()) {
                    try {
                        finalWakeLock.release();
                    } catch (Exception ignored) {}
                }
                // Must run last. Until finish is called, the system treats the broadcast as still
                // in progress.
                pendingResult.finish();
            }
        }).start();
    }

    /**
     * Returns without posting when both requests fail, when success is false and no notifications
     * key exists, when the array is empty, or when the first item has no id. Only element 0 is
     * read, as the newest. On the first successful poll it stores that id without notifying.
     * Example: stored "41" and a first item "42" store "42" and post one notification. The next
     * poll, still seeing "42", does nothing.
     */
    private void pollAndNotify(Context context) {
        String response = performRequest(PRIMARY_ENDPOINT);
        if (response == null) {
            response = performRequest(FALLBACK_ENDPOINT);
        }
        if (response == null) return;

        try {
            JSONObject json = new JSONObject(response);
            boolean success = json.optBoolean("success", false);
            // A response with success true but no list continues, and the null check on the next
            // lines then stops it.
            if (!success && !json.has("notifications")) return;

            JSONArray items = json.optJSONArray("notifications");
            if (items == null || items.length() == 0) return;

            JSONObject latest = items.getJSONObject(0);
            String latestId = latest.optString("id", "");
            if (latestId.isEmpty()) return;

            // commit writes synchronously, so the id is on disk before the notification is posted.
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            boolean baselineSeeded = prefs.getBoolean(KEY_BASELINE_SEEDED, false);
            String lastSeenId = prefs.getString(KEY_LAST_SEEN_ID, "");

            if (!baselineSeeded) {
                // Seed and save baseline synchronously
                prefs.edit()
                     .putBoolean(KEY_BASELINE_SEEDED, true)
                     .putString(KEY_LAST_SEEN_ID, latestId)
                     .commit();
                Log.d(TAG, "Baseline seeded with: " + latestId);
                return;
            }

            // If unread and differs from what we last showed
            if (!latestId.equals(lastSeenId)) {
                // Claim it synchronously so overlapping threads don't trigger duplicates
                prefs.edit().putString(KEY_LAST_SEEN_ID, latestId).commit();

                // Fire the Android system loud push notification
                showNotification(context, latest);
            }

        } catch (Exception e) {
            Log.e(TAG, "Parsing error", e);
        }
    }

    /**
     * Creates or updates the channel on every call, then posts one notification. Missing title or
     * body fields get default text. Tapping the notification opens MainActivity with the item's id
     * as the extra notification_id.
     */
    private void showNotification(Context context, JSONObject notif) {
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = new NotificationChannel(
                    LOUD_CHANNEL_ID,
                    "Rabta Live Dispatch Alerts",
                    NotificationManager.IMPORTANCE_HIGH
                );
                ch.setDescription("Real-time notifications for bookings, escrow releases, and messages");
                ch.enableVibration(true);
                ch.setVibrationPattern(new long[]{0, 250, 150, 250});
                ch.enableLights(true);
                // Builders on Android O and later take their vibration and lights from this
                // channel.
                ch.setLightColor(Color.parseColor("#059669")); // Clean Emerald Green Light
                ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                nm.createNotificationChannel(ch);
            }

            String title = notif.optString("title", "Rabta Live Alert");
            String body = notif.optString("body", "You have a new update on Rabta Services.");

            Intent launch = new Intent(context, MainActivity.class);
            launch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            launch.putExtra("notification_id", notif.optString("id", ""));

            // The request code comes from the current time, so each notification's PendingIntent
            // differs from the previous one's. Otherwise FLAG_UPDATE_CURRENT would overwrite the
            // earlier notification_id extra.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                (int) System.currentTimeMillis(),
                launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // The constructor that takes a channel exists only on Android O and later. Older
            // versions use the legacy one.
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(context, LOUD_CHANNEL_ID)
                    : new Notification.Builder(context);

            // On versions before O, setSound, setPriority and setDefaults on the builder control
            // how loud the alert is.
            builder
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setSound(soundUri)
                .setPriority(Notification.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_ALL);

            builder.setColor(Color.parseColor("#059669"));
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);

            // Timestamp-based ID so each notification is shown separately
            nm.notify((int) (System.currentTimeMillis() % 100000), builder.build());
            Log.d(TAG, "Push Notification delivered successfully: " + title);

        } catch (Exception e) {
            Log.e(TAG, "Error displaying notification", e);
        }
    }

    /**
     * Returns the body with its lines joined and no newlines between them, which JSON parsing
     * ignores. It returns null on any non-200 status, timeout or exception. Connect and read each
     * time out after 4 s, and the connection is disconnected in every case.
     */
    private String performRequest(String urlStr) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(4000);
            conn.setRequestProperty("User-Agent", "RabtaAndroidClient/1.2.1");
            conn.setRequestProperty("Accept", "application/json");

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                return sb.toString();
            }
        } catch (Exception ignored) {
        } finally {
            if (conn != null) conn.disconnect();
        }
        return null;
    }
}
