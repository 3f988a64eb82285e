/*
 * Hosts a full-screen WebView that loads a single-page app from bundled assets through a virtual
 * HTTPS origin, and bridges that page to native Android features. onCreate asks for runtime
 * permissions, creates the notification channel, starts a background service and alarm, starts a
 * notification poller that runs every 3 seconds, configures the WebView and registers one
 * RabtaNativeBridge under two JavaScript names. The bridge offers location fixes, reverse
 * geocoding, map and URL launching, HTTP requests with a second host to fall back on, session
 * storage in two SharedPreferences files, file saves to Downloads, and notifications. The poller
 * and postNativeNotification both read and write the last fired notification id in one preferences
 * file, so an id just shown by one path is not shown again by the other, and both end in
 * ShowNotificationRunnable. Back presses go to the page's own handlers first and fall back to a
 * double-press exit.
 */
package com.norraren.app;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private WebView webView;
    /**
     * File chooser callback that the page is waiting on; onShowFileChooser sets it, and
     * onActivityResult answers it once and then clears it.
     */
    ValueCallback<Uri[]> uploadMessage;
    /**
     * One of the two request codes onActivityResult accepts; the chooser in AppChromeClient is
     * actually started with 2002.
     */
    static final int FILECHOOSER_RESULTCODE = 2001;
    /**
     * Request code shared by PermissionRunnable and RequestMicRunnable; onRequestPermissionsResult
     * acts on no other code.
     */
    static final int RECORD_AUDIO_REQUEST_CODE = 3002;
    /**
     * A web permission request parked while the system RECORD_AUDIO dialog is open;
     * onRequestPermissionsResult grants or denies it and then clears it.
     */
    PermissionRequest pendingWebPermissionRequest;
    /**
     * Time in epoch milliseconds of the back press that last showed the exit toast; starting at 0
     * means the first press always shows the toast instead of exiting.
     */
    long lastBackPressTime = 0;

    /**
     * Collects every runtime permission the app needs in a single request:
     *   - Notifications (POST_NOTIFICATIONS, Android 13+)
     *   - Read media images (Android 13+) / READ_EXTERNAL_STORAGE (12-)
     *   - CAMERA
     *   - RECORD_AUDIO + MODIFY_AUDIO_SETTINGS
     *   - Fine and coarse location
     */
    private void requestAllRabtaPermissions() {
        // Only permissions not yet granted are collected, so a later launch asks only for what is
        // still missing.
        java.util.List<String> toRequest = new java.util.ArrayList<>();
        // Android 13 split storage access into per-media permissions, so images need
        // READ_MEDIA_IMAGES there and READ_EXTERNAL_STORAGE on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                toRequest.add(android.Manifest.permission.POST_NOTIFICATIONS);
            if (checkSelfPermission(android.Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED)
                toRequest.add(android.Manifest.permission.READ_MEDIA_IMAGES);
        } else {
            if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                toRequest.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            toRequest.add(android.Manifest.permission.CAMERA);
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            toRequest.add(android.Manifest.permission.RECORD_AUDIO);
        if (checkSelfPermission(android.Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED)
            toRequest.add(android.Manifest.permission.MODIFY_AUDIO_SETTINGS);
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            toRequest.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        if (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            toRequest.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // When everything is already granted, no dialog is shown at all.
        if (!toRequest.isEmpty()) {
            // Request code 101 is not handled in onRequestPermissionsResult; later code learns the
            // outcome only by calling checkSelfPermission again.
            requestPermissions(toRequest.toArray(new String[0]), 101);
        }
    }

    /**
     * Bridge methods run off the UI thread, so the notification work is posted to it.
     */
    public void fireSystemNotification(String title, String message) {
        runOnUiThread(new ShowNotificationRunnable(this, title, message));
    }

    /**
     * Notification channels exist only from API 26; older releases use the priority, sound and
     * vibration set on the builder in ShowNotificationRunnable instead. The channel id here must
     * match the id the builder uses, and once a channel exists the system keeps its sound and
     * vibration settings, so changing those takes a new id.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Unified high-importance dispatch channel
            String channelId = "rabta_live_dispatch_v5";
            CharSequence name = "Nexa Live Dispatch Alerts";
            String description = "Urgent service dispatch, order updates, and chat notifications";
            int importance = android.app.NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            // Light colour, lock-screen visibility, lights and vibration are channel properties
            // that the user can later change in system settings.
            channel.setLightColor(Color.parseColor("#059669"));
            channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
            channel.enableLights(true);
            channel.enableVibration(true);
            
            // Heads-up vibration triple-pulse pattern
            channel.setVibrationPattern(new long[]{0, 250, 150, 250});
            
            // Default notification tone
            android.net.Uri soundUri = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            // On API 26+ a notification's sound comes from its channel, so the default
            // notification tone is attached here.
            channel.setSound(soundUri, audioAttributes);
            
            // The class-based getSystemService needs API 23, which always holds inside this API 26
            // branch.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                // Remove channels from earlier versions
                try {
                    // Deleting an id that does not exist does nothing; the try block keeps any
                    // failure here from stopping the channel from being created below.
                    notificationManager.deleteNotificationChannel("rabta_live_dispatch_v4");
                    notificationManager.deleteNotificationChannel("rabta_live_dispatch_v3");
                    notificationManager.deleteNotificationChannel("rabta_live_dispatch_v2");
                    notificationManager.deleteNotificationChannel("rabta_bg_sync");
                } catch (Exception ignored) {}
                // Creating a channel whose id already exists does not reset its sound or
                // vibration.
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Posts one system notification for a title and message, suppressing repeats of the same text
     * within 5 seconds; it touches the UI, so callers post it through runOnUiThread.
     */
    static class ShowNotificationRunnable implements Runnable {
        private final MainActivity activity;
        private final String title;
        private final String message;

        public ShowNotificationRunnable(MainActivity activity, String title, String message) {
            this.activity = activity;
            this.title = title;
            this.message = message;
        }

        @Override
        public void run() {
            try {
                // With both values null there is nothing to show; with only the title null, a
                // default title is used and the body is kept.
                if (title == null && message == null) return;
                String titleText = title != null ? title.trim() : "Nexa Services";
                String bodyText = message != null ? message.trim() : "";
                
                // Build a notification signature for dedup
                String signature = (titleText + "|" + bodyText).trim();
                // The dedup timestamps live in preferences, so they hold across activity instances
                // and for every caller that uses this runnable.
                android.content.SharedPreferences dedupPrefs = activity.getSharedPreferences("rabta_notif_dedup", android.content.Context.MODE_PRIVATE);
                int signatureHash = signature.hashCode();
                // The id comes from the text itself, so an identical notification shown later
                // replaces the earlier one in the shade instead of stacking, and each distinct
                // text gets its own PendingIntent request code.
                int notificationId = Math.abs(signatureHash);
                long lastFiredAt = dedupPrefs.getLong("sig_" + signatureHash, 0L);
                // Worked case: title A and body B shown at 10,000 ms, then requested again at
                // 13,000 ms gives 3,000 < 5,000 and is skipped; at 16,000 ms the gap is 6,000 and
                // it is shown. A signature never seen reads lastFiredAt as 0, so it always passes.
                long nowMs = System.currentTimeMillis();
                
                // Suppress if exactly the same notification fired within the last 5 seconds
                if ((nowMs - lastFiredAt) < 5000L) {
                    Log.d("RabtaApp", "ShowNotificationRunnable: Skipping duplicate notification within 5s: " + titleText);
                    return;
                }
                // The timestamp is stored before posting, so even if posting throws, a repeat
                // within 5 seconds is still suppressed.
                dedupPrefs.edit().putLong("sig_" + signatureHash, nowMs).apply();

                android.app.NotificationManager notificationManager = (android.app.NotificationManager) activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                // Without the service nothing can be posted; the timestamp above has already been
                // recorded.
                if (notificationManager == null) return;

                android.content.Intent intent = new android.content.Intent(activity, MainActivity.class);
                // SINGLE_TOP with CLEAR_TOP makes a tap bring back the running activity instead of
                // stacking a new copy on top of it.
                intent.setFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_IMMUTABLE is required for PendingIntents when targeting API 31 and above;
                // UPDATE_CURRENT refreshes an existing one with the same request code.
                android.app.PendingIntent pendingIntent = android.app.PendingIntent.getActivity(
                        activity, 
                        notificationId, 
                        intent, 
                        android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE
                );

                android.app.Notification.Builder builder;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // The channel id must match the one created in createNotificationChannel, or
                    // the notification is not shown on API 26+.
                    builder = new android.app.Notification.Builder(activity, "rabta_live_dispatch_v5");
                } else {
                    // Before API 26 there are no channels, so the constructor without a channel id
                    // is used.
                    builder = new android.app.Notification.Builder(activity);
                }

                // Auto-cancel removes the notification once it is tapped; the app's own icon
                // serves as the small icon.
                builder.setContentTitle(titleText)
                       .setContentText(bodyText)
                       .setSmallIcon(activity.getApplicationInfo().icon)
                       .setContentIntent(pendingIntent)
                       .setAutoCancel(true);

                // Set large text style to show multi-line messages properly
                android.app.Notification.BigTextStyle bigTextStyle = new android.app.Notification.BigTextStyle().bigText(bodyText);
                // BigTextStyle lets a long body expand over several lines instead of being cut off
                // after one.
                builder.setStyle(bigTextStyle);

                // Priority, vibration and sound set on the builder only take effect below API 26;
                // from API 26 the channel settings decide them.
                builder.setPriority(android.app.Notification.PRIORITY_MAX);
                builder.setVibrate(new long[]{0, 250, 150, 250});
                android.net.Uri soundUri = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION);
                builder.setSound(soundUri);

                notificationManager.notify(notificationId, builder.build());
                Log.d("RabtaApp", "ShowNotificationRunnable: Successfully fired unique notification ID: " + notificationId);
            } catch (Exception e) {
                Log.e("RabtaApp", "Error showing native notification", e);
            }
        }
    }

    /**
     * The task runs on its own scheduler thread, so its blocking HTTP calls stay off the UI
     * thread; the executor is not kept in a field.
     */
    private void startInActivityNotificationPoller() {
        java.util.concurrent.ScheduledExecutorService scheduler = java.util.concurrent.Executors.newSingleThreadScheduledExecutor();
        // Fixed delay: the first run starts 1 second in and each later run starts 3 seconds after
        // the previous one ends. With both hosts hitting their 4-second connect and read timeouts,
        // one run can take about 16 seconds before the 3-second wait.
        scheduler.scheduleWithFixedDelay(new InActivityNotificationTask(this), 1, 3, java.util.concurrent.TimeUnit.SECONDS);
    }

    /**
     * One polling round: fetch the live notification list, compare its newest id with the last
     * fired id and show a notification only when the id has changed.
     */
    static class InActivityNotificationTask implements Runnable {
        private final MainActivity activity;

        public InActivityNotificationTask(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            try {
                // Poll the admin host first, then fall back to the primary host
                String urlStr = "https://admin.service-host.example/api/notifications/live";
                // The admin host is tried first here, the reverse of the order nativeApiRequest
                // uses.
                String jsonStr = activity.executeSimpleHttp(urlStr);
                if (jsonStr == null) {
                    jsonStr = activity.executeSimpleHttp("https://service-host.example/api/notifications/live");
                }
                // Both hosts failed or answered with something other than 200, so this round is
                // skipped.
                if (jsonStr == null) return;

                org.json.JSONObject json = new org.json.JSONObject(jsonStr);
                org.json.JSONArray notifications = json.optJSONArray("notifications");
                // A missing or empty array means nothing is new; the stored id is left as it is.
                if (notifications == null || notifications.length() == 0) return;

                // Only element 0 is looked at, so the server is expected to list the newest
                // notification first; earlier entries are never shown.
                org.json.JSONObject latest = notifications.getJSONObject(0);
                String latestId = latest.optString("id", "");
                if (latestId.isEmpty()) return;

                android.content.SharedPreferences prefs = activity.getSharedPreferences("RabtaPushPrefs", android.content.Context.MODE_PRIVATE);
                // The same preferences file and last_fired_notif_id key are written by
                // postNativeNotification, so both paths share one record of what was shown.
                boolean baselineSeeded = prefs.getBoolean("baseline_seeded", false);
                String lastFiredId = prefs.getString("last_fired_notif_id", "");

                if (!baselineSeeded) {
                    // First run ever: seed the baseline to the latest ID WITHOUT firing
                    // so existing server-side notifications don't flood the device on first launch
                    prefs.edit().putBoolean("baseline_seeded", true).putString("last_fired_notif_id", latestId).apply();
                    // Returning here keeps the first poll after install from showing whatever the
                    // server already holds.
                    return;
                }

                // Only fire if this is a genuinely new notification (ID changed since last fire)
                if (!latestId.equals(lastFiredId)) {
                    // Any change counts as new, not only a larger id. Worked case: stored id 17,
                    // server top id 18, so 18 is stored and shown; the next round sees 18 again
                    // and shows nothing. The id is stored before showing, so a failure while
                    // showing is not retried.
                    prefs.edit().putString("last_fired_notif_id", latestId).apply();
                    String title = latest.optString("title", "Nexa Services Alert");
                    String body = latest.optString("body", "");
                    // The poller thread cannot touch the UI, so the notification is posted to the
                    // UI thread, where the 5-second text dedup also applies.
                    activity.runOnUiThread(new ShowNotificationRunnable(activity, title, body));
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Returns the body of a GET only on status 200 and null otherwise, so a 204, a 304, an error
     * code, a timeout or any exception all count as failure and make the caller try the other
     * host.
     */
    private String executeSimpleHttp(String urlString) {
        java.net.HttpURLConnection connection = null;
        try {
            java.net.URL url = new java.net.URL(urlString);
            connection = (java.net.HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Connect and read each time out after 4 seconds.
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(4000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-cache");

            // Other 2xx codes are treated as failure just like error codes.
            if (connection.getResponseCode() == java.net.HttpURLConnection.HTTP_OK) {
                java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(connection.getInputStream()));
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with no line breaks between them, which leaves JSON intact
                    // but changes multi-line text.
                    result.append(line);
                }
                reader.close();
                return result.toString();
            }
        } catch (Exception ignored) {
        } finally {
            if (connection != null) {
                // Disconnect runs on every path, including early returns and exceptions.
                connection.disconnect();
            }
        }
        // Reached after any non-200 status or caught exception.
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Permissions and the channel are set up before the WebView exists, so the channel is
        // already there when the first notification is shown.
        super.onCreate(savedInstanceState);
        
        // Request permissions
        requestAllRabtaPermissions();
        
        // Create persistent notification channel
        createNotificationChannel();
        
        // Cancel the old background-sync notification (ID 9901) and remove its channel
        try {
            // RabtaPushService.FOREGROUND_NOTIF_ID is cancelled, and on API 26+ the channel
            // removed, in a try block so a failure here cannot stop the rest of startup.
            android.app.NotificationManager nm = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(RabtaPushService.FOREGROUND_NOTIF_ID);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    nm.deleteNotificationChannel("rabta_bg_sync");
                }
            }
        } catch (Exception ignored) {}

        // Start the background push service
        try {
            android.content.Intent serviceIntent = new android.content.Intent(this, RabtaPushService.class);
            // The service start and the alarm share one try block; if the service start throws,
            // the alarm is not scheduled, and either failure is only logged.
            startService(serviceIntent);
            
            // Schedule the recurring backup alarm
            RabtaAlarmReceiver.scheduleNextAlarm(this);
        } catch (Exception e) {
            Log.e("RabtaApp", "Error starting RabtaPushService", e);
        }

        // The poller starts every time onCreate runs, so a recreated activity gets a poller of its
        // own.
        startInActivityNotificationPoller();
        
        // Light system bars matching the page background
        int statusBarColor = Color.parseColor("#F4F6F9");
        // Light system-bar flags switch the bar icons to dark so they stay visible on the light
        // background colour.
        int flags;
        // The light navigation bar flag exists only from API 26, so older releases set just the
        // status bar flag and keep the default navigation bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flags = android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
            getWindow().setStatusBarColor(statusBarColor);
            getWindow().setNavigationBarColor(Color.WHITE);
        } else {
            flags = android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
            getWindow().setStatusBarColor(statusBarColor);
        }

        // The frame and the WebView get the same colour as the status bar so no other colour shows
        // while the page loads.
        android.widget.FrameLayout mainLayout = new android.widget.FrameLayout(this);
        mainLayout.setBackgroundColor(statusBarColor);
        
        webView = new WebView(this);
        webView.setBackgroundColor(statusBarColor);
        mainLayout.addView(webView, new android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(mainLayout);

        WebSettings settings = webView.getSettings();
        // JavaScript is needed both for the page and for the bridge objects registered below.
        settings.setJavaScriptEnabled(true);
        settings.setGeolocationEnabled(true);
        // Older WebView versions keep geolocation permission data at this path; the prompt itself
        // is answered in AppChromeClient.
        settings.setGeolocationDatabasePath(getFilesDir().getPath());
        // DOM storage enables localStorage and sessionStorage, which persist between launches
        // inside the WebView's own data.
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        
        // A page loaded over HTTPS may not load any http subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Wide viewport with overview mode makes the page honour its viewport meta tag and fit the
        // screen width.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // A fixed 100 percent text zoom makes the page ignore the system font-size setting.
        settings.setTextZoom(100);
        // Audio and video may start without a tap, which pages that play sounds or calls rely on.
        settings.setMediaPlaybackRequiresUserGesture(false);
        
        String custom_ua = "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Mobile Safari/537.36 RabtaApp/1.3.3";
        // This string replaces the WebView's default user agent on every request the WebView
        // makes.
        settings.setUserAgentString(custom_ua);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Force-dark off keeps WebView from auto-darkening the page in system dark mode.
            settings.setForceDark(WebSettings.FORCE_DARK_OFF);
        }

        // A single bridge instance is registered under two names, so scripts using either name
        // reach the same methods.
        RabtaNativeBridge bridge = new RabtaNativeBridge(this);
        webView.addJavascriptInterface(bridge, "RabtaNative");
        webView.addJavascriptInterface(bridge, "AndroidBridge");

        webView.setWebChromeClient(new AppChromeClient(this));
        // The client is given the asset manager so it can answer requests for the virtual host
        // from bundled files.
        webView.setWebViewClient(new AppWebViewClient(getAssets()));

        String startUrl = "https://appassets.service-host.example/";
        Log.d("RabtaApp", "Booting WebView with Virtual HTTPS Origin: " + startUrl);
        // This origin is never fetched from the network for GET and HEAD requests;
        // AppWebViewClient serves it from assets, while its /api/ paths go to the network.
        webView.loadUrl(startUrl);
        
        // Battery optimization whitelisting (one-time prompt)
        try {
            android.os.PowerManager pm = (android.os.PowerManager) getSystemService(Context.POWER_SERVICE);
            // Prompt only when the app is not yet exempt from battery optimisation.
            if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
                SharedPreferences prefs = getSharedPreferences("rabta_battery_prefs", Context.MODE_PRIVATE);
                boolean promptedBatt = prefs.getBoolean("battery_prompted", false);
                if (!promptedBatt) {
                    // The flag is stored before the settings screen opens, so the prompt appears
                    // at most once even if the user dismisses it or the launch throws.
                    prefs.edit().putBoolean("battery_prompted", true).apply();
                    Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Delivers the picked files to the page's pending file chooser callback.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Both 2002, used by onShowFileChooser, and FILECHOOSER_RESULTCODE are accepted.
        if (requestCode == 2002 || requestCode == FILECHOOSER_RESULTCODE) {
            // With no waiting callback the result is dropped.
            if (uploadMessage == null) return;
            Uri[] results = null;
            // Cancelling or returning no intent leaves results null, which tells WebView that
            // nothing was picked.
            if (resultCode == Activity.RESULT_OK && intent != null) {
                String dataString = intent.getDataString();
                android.content.ClipData clipData = intent.getClipData();
                // Multiple selection comes back as ClipData and takes precedence over the single
                // data URI; two picked files give a two-element array.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        results[i] = clipData.getItemAt(i).getUri();
                    }
                } else if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
            // The callback is answered exactly once and then cleared, so the page's file input can
            // be used again.
            uploadMessage.onReceiveValue(results);
            uploadMessage = null;
        }
    }

    /**
     * Resolves a web permission request that had to wait for the RECORD_AUDIO system dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 101 from the startup request falls through here with no action.
        if (requestCode == RECORD_AUDIO_REQUEST_CODE) {
            if (pendingWebPermissionRequest != null) {
                // Only one permission was requested under this code, so the first result decides;
                // an empty array, as when the dialog is cancelled, counts as denied.
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    pendingWebPermissionRequest.grant(pendingWebPermissionRequest.getResources());
                } else {
                    pendingWebPermissionRequest.deny();
                }
                // Cleared after either answer so a later request starts fresh.
                pendingWebPermissionRequest = null;
            }
        }
    }

    /**
     * Lets the page handle back first: the script calls two global hooks in turn, and if neither
     * exists, neither returns a truthy value, or one throws, it calls exitApp, which leads to
     * ExitAppRunnable's double-press rule.
     */
    void handleSystemBack() {
        if (webView != null) {
            String js = "(function() { " +
                "try { " +
                    "var h = (window.__rabtaHandleHardwareBack && window.__rabtaHandleHardwareBack()) || " +
                             "(window.__handleRabtaHardwareBack && window.__handleRabtaHardwareBack()); " +
                    "if (!h) { " +
                        "if (window.RabtaNative) { " +
                            "window.RabtaNative.exitApp(); " +
                        "} " +
                    "} " +
                "} catch(e) { " +
                    "if (window.RabtaNative) { " +
                        "window.RabtaNative.exitApp(); " +
                    "} " +
                "} " +
            "})()";
            // The script runs asynchronously and its result is not read; all follow-up happens
            // through the bridge call inside it.
            webView.evaluateJavascript(js, null);
        } else {
            // With no WebView there is nothing to ask, so the app is just sent to the background.
            moveTaskToBack(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Both the back callback and the BACK key go to the same handler.
        handleSystemBack();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            handleSystemBack();
            // Returning true consumes the key so the default back handling does not also run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Destroying the WebView before super.onDestroy releases its resources while the
            // activity still exists.
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Answers a page's media permission request on the UI thread: it asks the system for
     * RECORD_AUDIO first when that is not granted, otherwise it grants every resource the page
     * asked for.
     */
    static class PermissionRunnable implements Runnable {
        private final MainActivity activity;
        private final PermissionRequest request;

        public PermissionRunnable(MainActivity activity, PermissionRequest request) {
            this.activity = activity;
            this.request = request;
        }

        @Override
        public void run() {
            if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // The request is parked for onRequestPermissionsResult; only one can wait at a
                // time, and a newer one takes its place.
                activity.pendingWebPermissionRequest = request;
                activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_REQUEST_CODE);
            } else {
                // getResources returns every resource the page asked for, so all of them are
                // granted in one call.
                request.grant(request.getResources());
            }
        }
    }

    /**
     * Opens the system RECORD_AUDIO dialog; posted to the UI thread from the bridge.
     */
    static class RequestMicRunnable implements Runnable {
        private final MainActivity activity;

        public RequestMicRunnable(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // The result reaches onRequestPermissionsResult under the same code, which only acts
            // when a web request is parked.
            activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_REQUEST_CODE);
        }
    }

    /**
     * Methods marked JavascriptInterface run on a WebView background thread rather than the UI
     * thread, so anything that shows UI is posted through runOnUiThread, and slow work such as
     * HTTP or geocoding blocks only that thread.
     */
    public static class RabtaNativeBridge {
        private final MainActivity activity;

        public RabtaNativeBridge(MainActivity activity) {
            this.activity = activity;
        }

        /**
         * Returns true only when RECORD_AUDIO is already granted; false means a dialog has been
         * started, and its outcome can later be read with hasMicrophonePermission.
         */
        @JavascriptInterface
        public boolean requestMicrophonePermission() {
            try {
                AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                if (am != null) {
                    // Communication mode with speakerphone is switched on every call, before the
                    // permission is checked and whatever its state.
                    am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    am.setSpeakerphoneOn(true);
                }
                int permissionCheck = activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    return true;
                } else {
                    activity.runOnUiThread(new RequestMicRunnable(activity));
                    // The dialog runs asynchronously, so false here does not mean the user
                    // refused.
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }

        @JavascriptInterface
        public boolean hasMicrophonePermission() {
            try {
                return activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Returns a JSON string; ok is false and fixed fallback coordinates are returned when
         * there is no permission, no fix, or an error.
         */
        @JavascriptInterface
        public String getLastKnownGpsLocation() {
            try {
                LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                if (lm != null) {
                    android.location.Location loc = null;
                    boolean gpsPerm = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                    boolean netPerm = activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                    
                    // Either fine or coarse permission is enough to read both providers here.
                    if (gpsPerm || netPerm) {
                        loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        android.location.Location netLoc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        // The network fix wins when GPS has none or the network fix is at least as
                        // new. Worked case: GPS time 1,000 and network time 1,000 pick the network
                        // fix; GPS 2,000 and network 1,000 keep GPS.
                        if (loc == null || (netLoc != null && netLoc.getTime() >= loc.getTime())) {
                            loc = netLoc;
                        }
                    }
                    
                    if (loc != null) {
                        // Values are joined by string concatenation, so a latitude of 12.5 appears
                        // as 12.5 with no quotes; accuracy is in metres.
                        return "{\"ok\":true,\"lat\":" + loc.getLatitude() + ",\"lng\":" + loc.getLongitude() + ",\"accuracy\":" + loc.getAccuracy() + "}";
                    }
                }
            } catch (Exception e) {
                Log.e("RabtaApp", "GPS retrieval error", e);
            }
            // Reached on every failure path, including a null LocationManager and a missing
            // permission.
            return "{\"ok\":false,\"lat\":31.5160,\"lng\":74.3490,\"accuracy\":10}";
        }

        /**
         * Returns the best last-known fix from the GPS and network providers.
         * A GPS fix younger than 45 seconds is preferred; otherwise the newer
         * of the two fixes is used.
         */
        @JavascriptInterface
        public String getNativeHighAccuracyLocation() {
            try {
                LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                // Both this and the end of the method return the same fallback JSON with ok set to
                // false.
                if (lm == null) return "{\"ok\":false,\"lat\":31.3844,\"lng\":74.2508,\"accuracy\":10}";
                
                // Only fine permission is checked, so a device with just coarse permission always
                // gets the fallback here.
                boolean hasFine = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                if (hasFine) {
                    android.location.Location gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    android.location.Location net = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    
                    android.location.Location best = null;
                    if (gps != null && net != null) {
                        // If GPS is <45s old, prefer it; otherwise take whichever is newer
                        long gpsAge = System.currentTimeMillis() - gps.getTime();
                        // Worked case: a GPS fix 30 s old is under 45,000 ms and wins outright;
                        // one 60 s old loses to a network fix taken after it, and wins only when
                        // it is newer than that network fix.
                        best = (gpsAge < 45000) ? gps : (gps.getTime() > net.getTime() ? gps : net);
                    } else {
                        // With one provider empty the other is used; with both empty best stays
                        // null and the fallback is returned.
                        best = gps != null ? gps : net;
                    }
                    if (best != null) {
                        return "{\"ok\":true,\"lat\":" + best.getLatitude() + ",\"lng\":" + best.getLongitude() + ",\"accuracy\":" + best.getAccuracy() + "}";
                    }
                }
            } catch (Exception e) {
                Log.e("RabtaApp", "High accuracy GPS retrieval error", e);
            }
            // Fallback coordinates
            return "{\"ok\":false,\"lat\":31.3844,\"lng\":74.2508,\"accuracy\":10}";
        }

        /**
         * Performs native reverse geocoding via the Android Geocoder.
         * Uses the structured thoroughfare / subThoroughfare fields for the house
         * and street, and strips leading plus codes from the address line.
         * Returns a JSON string with ok, houseStreet, streetArea, subLocality,
         * thoroughfare, locality and fullLine fields.
         */
        @JavascriptInterface
        public String reverseGeocodeNative(double lat, double lng) {
            try {
                // Some devices have no geocoder backend, and this reason string tells the page
                // which case it hit.
                if (!Geocoder.isPresent()) {
                    return "{\"ok\":false,\"reason\":\"geocoder_not_present\"}";
                }
                // Locale.ENGLISH asks the backend for English names where it has them.
                Geocoder geocoder = new Geocoder(activity, Locale.ENGLISH);
                // Fetch up to 3 results so we can find a clean one without plus codes
                List<Address> results = geocoder.getFromLocation(lat, lng, 3);
                // A null or empty list means the backend knows no address for the point.
                if (results == null || results.isEmpty()) {
                    return "{\"ok\":false,\"reason\":\"no_address_found\"}";
                }

                // Pick the first result that has something besides a plus code
                Address best = null;
                // Null entries in the list are skipped.
                for (Address a : results) {
                    if (a == null) continue;
                    String firstLine = (a.getMaxAddressLineIndex() >= 0 && a.getAddressLine(0) != null)
                            ? a.getAddressLine(0).trim() : "";
                    // The pattern removes a leading plus code and the comma or spaces after it:
                    // ABCD+EF, Main Road becomes Main Road, while a line that is only a plus code
                    // becomes empty.
                    String cleanFirst = firstLine.replaceAll("^[A-Z0-9]{4,8}\\+[A-Z0-9]{2,4}[,\\s]*", "").trim();
                    // A result still counts if its first line is only a plus code but it has a
                    // sub-locality or locality.
                    if (!cleanFirst.isEmpty() || a.getSubLocality() != null || a.getLocality() != null) {
                        best = a;
                        break;
                    }
                }
                // Fallback to first result if nothing cleaner found
                if (best == null) best = results.get(0);

                // Extract structured fields
                String subLocality   = safeStr(best.getSubLocality());
                // safeStr turns null fields into empty strings, so the checks below only need
                // isEmpty.
                String locality      = safeStr(best.getLocality());
                String adminArea     = safeStr(best.getAdminArea());
                String thoroughfare  = safeStr(best.getThoroughfare());
                String subThor       = safeStr(best.getSubThoroughfare());

                // Drop a house number that is part of a plus code or only repeats the end of the sub-locality
                if (!subThor.isEmpty() && !subThor.contains("+")) {
                    // Worked case: sub-locality Block 5 with house number 5 ends in a space plus
                    // 5, so the number is dropped; Sector-12 with 12 is dropped through the hyphen
                    // rule; Block 15 with 5 is kept, because it ends in 15, not a space or hyphen
                    // followed by 5.
                    if (!subLocality.isEmpty()) {
                        String subLocalityLower = subLocality.toLowerCase(Locale.ENGLISH);
                        String subThorLower = subThor.toLowerCase(Locale.ENGLISH);
                        if (subLocalityLower.endsWith(" " + subThorLower) || subLocalityLower.endsWith("-" + subThorLower) || subLocalityLower.equalsIgnoreCase(subThorLower)) {
                            subThor = "";
                        }
                    }
                } else {
                    // An empty house number or one containing a plus sign is cleared.
                    subThor = "";
                }

                // Build clean first-line (strip leading plus codes)
                String fullLine = "";
                // The first address line is cleaned in steps; when there is none, fullLine stays
                // empty and streetArea is built from parts below.
                if (best.getMaxAddressLineIndex() >= 0 && best.getAddressLine(0) != null) {
                    fullLine = safeStr(best.getAddressLine(0));
                    // Same plus-code rule as the selection loop above.
                    fullLine = fullLine.replaceAll("^[A-Z0-9]{4,8}\\+[A-Z0-9]{2,4}[,\\s]*", "").trim();
                    // Removes the country name named in the pattern, with any comma or spaces
                    // before it, only at the end and case-insensitively.
                    fullLine = fullLine.replaceAll("(?i)[,\\s]*Pakistan$", "").trim();
                    // Any stand-alone run of exactly five digits is removed, wherever it is in the
                    // line.
                    fullLine = fullLine.replaceAll("\\b\\d{5}\\b", "").trim(); // remove postal code
                    // Tidies what the removals leave: Main Road, 12345, Town becomes Main Road, ,
                    // Town and then Main Road, Town; leading and trailing commas and spaces go
                    // too.
                    fullLine = fullLine.replaceAll(",\\s*,", ",").replaceAll("^[,\\s]+", "").replaceAll("[,\\s]+$", "").trim();
                }

                // Build house+street: number and street, or just one of them
                String houseStreet = "";
                // Worked case: house 12, street Main Road and sub-locality Block 5 give 12 Main
                // Road.
                if (!subThor.isEmpty() && !thoroughfare.isEmpty() && !thoroughfare.equalsIgnoreCase(subLocality)) {
                    houseStreet = subThor + " " + thoroughfare;
                } else if (!subThor.isEmpty() && (thoroughfare.isEmpty() || thoroughfare.equalsIgnoreCase(subLocality))) {
                    houseStreet = subThor;
                } else if (!thoroughfare.isEmpty() && !thoroughfare.equalsIgnoreCase(subLocality) && !subLocality.toLowerCase(Locale.ENGLISH).contains(thoroughfare.toLowerCase(Locale.ENGLISH))) {
                    // A street alone is used only when the sub-locality does not already contain
                    // it: street Main Road with sub-locality Main Road Town gives an empty
                    // houseStreet.
                    houseStreet = thoroughfare;
                }

                // Street + area = rest of address
                String streetArea = "";
                // The cleaned first line is preferred; parts are used only when it is empty.
                if (!fullLine.isEmpty()) {
                    streetArea = fullLine;
                } else {
                    // Build from parts
                    java.util.List<String> parts = new java.util.ArrayList<>();
                    // The sub-locality comes first, followed by the locality, or the admin area
                    // when there is no locality; both present give Block 5, Town.
                    if (!subLocality.isEmpty()) parts.add(subLocality);
                    if (!locality.isEmpty()) parts.add(locality);
                    else if (!adminArea.isEmpty()) parts.add(adminArea);
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < parts.size(); i++) {
                        if (i > 0) sb.append(", ");
                        sb.append(parts.get(i));
                    }
                    streetArea = sb.toString();
                }
                // A fixed default is used when nothing at all could be built.
                if (streetArea.isEmpty()) streetArea = "Lahore, Punjab";

                // JSONObject escapes quotes and special characters in the values, which the
                // hand-built strings elsewhere in this class do not do.
                JSONObject resp = new JSONObject();
                resp.put("ok", true);
                resp.put("houseStreet", houseStreet);
                resp.put("streetArea", streetArea);
                resp.put("subLocality", subLocality);
                resp.put("thoroughfare", thoroughfare);
                resp.put("locality", locality);
                resp.put("fullLine", fullLine);
                return resp.toString();
            } catch (Exception e) {
                Log.e("RabtaApp", "reverseGeocodeNative error", e);
                // Double quotes in the message are swapped for apostrophes so this hand-built JSON
                // still parses in the common case.
                return "{\"ok\":false,\"error\":\"" + (e.getMessage() != null ? e.getMessage().replace("\"", "'") : "unknown") + "\"}";
            }
        }

        /**
         * Maps null to an empty string and trims surrounding whitespace.
         */
        private String safeStr(String s) {
            return s == null ? "" : s.trim();
        }

        /**
         * Accepts a name only if its canonical path lies strictly inside baseDir: r.html is
         * accepted, ../r.html throws, and an empty name throws because it resolves to baseDir
         * itself with no separator after it.
         */
        private java.io.File resolveInsideDir(java.io.File baseDir, String name) throws java.io.IOException {
            java.io.File file = new java.io.File(baseDir, name);
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            if (!filePath.startsWith(basePath + java.io.File.separator)) {
                throw new java.io.IOException("File name outside target directory: " + name);
            }
            return file;
        }

        /**
         * Tries three launches in order and stops at the first that starts: turn-by-turn
         * navigation in the Google Maps app, a geo URI with a label for any map app, then a
         * directions web link. Each failure is swallowed and the next one is tried, and the third
         * failing does nothing at all.
         */
        @JavascriptInterface
        public void openExternalMaps(double lat, double lng, String label) {
            try {
                // Pinning the package makes startActivity throw when that app is missing, which
                // moves on to the next attempt.
                android.net.Uri gmmIntentUri = android.net.Uri.parse("google.navigation:q=" + lat + "," + lng);
                android.content.Intent mapIntent = new android.content.Intent(android.content.Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                mapIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(mapIntent);
                return;
            } catch (Exception ignore) {
            }
            try {
                // The label is URI-encoded so spaces and parentheses in it do not break the query;
                // the point is given both as the geo location and as the query.
                android.net.Uri geoIntentUri = android.net.Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng + "(" + android.net.Uri.encode(label) + ")");
                android.content.Intent geoIntent = new android.content.Intent(android.content.Intent.ACTION_VIEW, geoIntentUri);
                geoIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(geoIntent);
                return;
            } catch (Exception ignore) {
            }
            try {
                // A plain https link, which any browser on the device can open.
                android.content.Intent webIntent = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://www.google.com/maps/dir/?api=1&destination=" + lat + "," + lng));
                webIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(webIntent);
            } catch (Exception ignore) {
            }
        }

        @JavascriptInterface
        public void openExternalUrl(String url) {
            // Null and empty URLs are ignored without logging.
            if (url == null) return;
            try {
                if (url.isEmpty()) return;
                android.net.Uri uri = android.net.Uri.parse(url);
                android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW, uri);
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                // If it's a google maps link, try to use the google maps app explicitly
                if (url.contains("google.com/maps") || url.startsWith("geo:")) {
                    // Map links are pinned to the Google Maps app first; if it is missing, the
                    // launch below throws and the same URI is retried with no package set.
                    intent.setPackage("com.google.android.apps.maps");
                }
                try {
                    activity.startActivity(intent);
                } catch (Exception innerEx) {
                    // Fallback to standard VIEW intent without explicit package constraints
                    android.content.Intent standardIntent = new android.content.Intent(android.content.Intent.ACTION_VIEW, uri);
                    standardIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                    // If this second launch also throws, the outer catch only logs it.
                    activity.startActivity(standardIntent);
                }
            } catch (Exception e) {
                Log.e("RabtaApp", "Error in openExternalUrl: " + url, e);
            }
        }

        /**
         * Toasts and task moves must run on the UI thread, so the back-press rule runs there.
         */
        @JavascriptInterface
        public void exitApp() {
            activity.runOnUiThread(new ExitAppRunnable(activity));
        }

        @JavascriptInterface
        public void logError(String errorMsg) {
            // Gives page scripts a way to write to logcat under the app's tag.
            Log.e("RabtaApp", "JS ERROR: " + errorMsg);
        }

        /**
         * Shows a notification unless its id is empty or equal to the last fired id; only the
         * single most recent id is remembered, so an id seen earlier fires again once a different
         * id has come in between.
         */
        @JavascriptInterface
        public void postNativeNotification(String notifId, String title, String message) {
            try {
                // Same file and key as InActivityNotificationTask, so an id shown here is not
                // shown again by the poller, and the reverse holds too.
                SharedPreferences prefs = activity.getSharedPreferences("RabtaPushPrefs", android.content.Context.MODE_PRIVATE);
                // Worked case: last fired id 42; a call with 42 returns at once, a call with 43
                // stores 43 and shows the notification, which still passes through the 5-second
                // text dedup.
                String lastFiredId = prefs.getString("last_fired_notif_id", "");
                
                // Skip any notification with an empty or already fired ID (preventing duplicate alerts)
                if (notifId == null || notifId.isEmpty() || notifId.equals(lastFiredId)) {
                    return;
                }
                
                // Record this notification ID so it is not fired again
                prefs.edit().putString("last_fired_notif_id", notifId).commit();
                
                // Fire the system notification
                activity.fireSystemNotification(title, message);
            } catch (Exception e) {
                // The id is stored with commit before the notification is requested, so a failure
                // while showing is not retried under the same id.
                Log.e("RabtaApp", "Error posting native notification", e);
            }
        }

        /**
         * Skips the id check; only the 5-second same-text rule in ShowNotificationRunnable
         * applies.
         */
        @JavascriptInterface
        public void showNativeNotification(String title, String message) {
            activity.runOnUiThread(new ShowNotificationRunnable(activity, title, message));
        }

        /**
         * Behaves exactly like showNativeNotification.
         */
        @JavascriptInterface
        public void triggerTestNativeNotification(String title, String message) {
            activity.runOnUiThread(new ShowNotificationRunnable(activity, title, message));
        }

        /**
         * Saves the user session JSON to both native SharedPreferences files.
         * 
         * Uses SharedPreferences.commit() (synchronous) so the data is written 
         * to disk before the call returns.
         */
        @JavascriptInterface
        public void saveAuthSession(String sessionJson) {
            try {
                // Save to both prefs files
                SharedPreferences primaryPrefs = activity.getSharedPreferences("RabtaPersistentAuth", Context.MODE_PRIVATE);
                // Passing null to putString removes the key, so saving null acts like clearing
                // this entry.
                primaryPrefs.edit().putString("user_session", sessionJson).commit(); // .commit() = synchronous
                
                SharedPreferences secondaryPrefs = activity.getSharedPreferences("rabta_auth_prefs", Context.MODE_PRIVATE);
                // The second file gets the same value, so a later read falls back to it if the
                // first file loses the entry.
                secondaryPrefs.edit().putString("user_session", sessionJson).commit();
                Log.d("RabtaApp", "Auth session committed to native SharedPreferences");
            } catch (Exception e) {
                Log.e("RabtaApp", "Error saving auth session", e);
            }
        }

        /**
         * Returns the saved auth session JSON string from native SharedPreferences, or null if absent.
         */
        @JavascriptInterface
        public String getAuthSession() {
            try {
                SharedPreferences primaryPrefs = activity.getSharedPreferences("RabtaPersistentAuth", Context.MODE_PRIVATE);
                String userSession = primaryPrefs.getString("user_session", null);
                // An empty string in the primary file counts as missing and moves the read on to
                // the secondary file.
                if (userSession != null && !userSession.isEmpty()) {
                    return userSession;
                }
                // Fallback check in secondary prefs file
                SharedPreferences secondaryPrefs = activity.getSharedPreferences("rabta_auth_prefs", Context.MODE_PRIVATE);
                // Returns null when neither file holds the key.
                return secondaryPrefs.getString("user_session", null);
            } catch (Exception e) {
                Log.e("RabtaApp", "Error reading auth session", e);
                return null;
            }
        }

        /**
         * Clears the auth session from native SharedPreferences.
         */
        @JavascriptInterface
        public void clearAuthSession() {
            try {
                SharedPreferences primaryPrefs = activity.getSharedPreferences("RabtaPersistentAuth", Context.MODE_PRIVATE);
                // clear() empties the whole file, not only user_session, so any other keys kept in
                // these files go too.
                primaryPrefs.edit().clear().commit();
                
                SharedPreferences secondaryPrefs = activity.getSharedPreferences("rabta_auth_prefs", Context.MODE_PRIVATE);
                secondaryPrefs.edit().clear().commit();
                Log.d("RabtaApp", "Auth session cleared from native SharedPreferences");
            } catch (Exception e) {
                Log.e("RabtaApp", "Error clearing auth session", e);
            }
        }

        /**
         * Alias with the same effect as saveAuthSession.
         */
        @JavascriptInterface
        public void saveUserSession(String sessionJson) {
            saveAuthSession(sessionJson);
        }

        /**
         * Alias with the same effect as getAuthSession.
         */
        @JavascriptInterface
        public String getUserSession() {
            return getAuthSession();
        }

        /**
         * Alias with the same effect as clearAuthSession.
         */
        @JavascriptInterface
        public void clearUserSession() {
            clearAuthSession();
        }

        /**
         * Executes a network request through native HttpURLConnection, trying the
         * primary host first and the admin host when the first attempt fails.
         */
        @JavascriptInterface
        public String nativeApiRequest(String method, String path, String payloadJson, String token) {
            // The primary host is tried first here, the reverse of the poller's order.
            String primaryBase = "https://service-host.example";
            String res = executeNativeHttp(primaryBase, method, path, payloadJson, token);
            // executeNativeHttp marks a thrown exception with an error-object body, so those
            // bodies, or a server body that starts the same way, trigger the second host.
            if (res == null || res.startsWith("{\"error\":")) {
                String secondaryBase = "https://admin.service-host.example";
                String resSecondary = executeNativeHttp(secondaryBase, method, path, payloadJson, token);
                // The second answer is used only if it is not itself an error object; otherwise
                // the first host's answer is returned.
                if (resSecondary != null && !resSecondary.startsWith("{\"error\":")) {
                    return resSecondary;
                }
            }
            return res != null ? res : "{\"success\":false,\"error\":\"Network connection failure\"}";
        }

        /**
         * Performs one request and returns the response body as text, a status-only JSON when no
         * body stream is available, or an error object when anything throws.
         */
        private String executeNativeHttp(String baseUrl, String method, String path, String payloadJson, String token) {
            java.net.HttpURLConnection conn = null;
            try {
                // Worked case: path api/jobs with base B gives B/api/jobs, and /api/jobs gives the
                // same; a path starting with http is used as the whole URL, so both host attempts
                // then hit the same address.
                String urlStr = path.startsWith("http") ? path : baseUrl + (path.startsWith("/") ? "" : "/") + path;
                java.net.URL url = new java.net.URL(urlStr);
                conn = (java.net.HttpURLConnection) url.openConnection();
                // A null method defaults to GET; the method is upper-cased before
                // HttpURLConnection checks it.
                conn.setRequestMethod(method != null ? method.toUpperCase() : "GET");
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(12000);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                // This user agent applies only to bridge requests, not to the WebView's own loads.
                conn.setRequestProperty("User-Agent", "RabtaAndroidNative/1.1.7");

                if (token != null && !token.isEmpty()) {
                    // The token is sent as the whole Authorization value, so the caller must
                    // include any scheme prefix itself.
                    conn.setRequestProperty("Authorization", token);
                }

                // A body is written only for POST, PUT and PATCH with a non-empty payload; any
                // other method sends none.
                if ("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method) || "PATCH".equalsIgnoreCase(method)) {
                    if (payloadJson != null && !payloadJson.isEmpty()) {
                        conn.setDoOutput(true);
                        // The payload is sent as UTF-8, matching the charset in the Content-Type
                        // header.
                        byte[] out = payloadJson.getBytes("UTF-8");
                        try (OutputStream os = conn.getOutputStream()) {
                            os.write(out, 0, out.length);
                            os.flush();
                        }
                    }
                }

                // getResponseCode sends the request and waits for the status line, within the
                // 8-second connect and 12-second read limits.
                int status = conn.getResponseCode();
                // Statuses from 200 to 399 read the normal stream and the rest read the error
                // stream, so a 404 body reaches the caller as text without its status code.
                java.io.InputStream is = (status >= 200 && status < 400) ? conn.getInputStream() : conn.getErrorStream();
                // The error stream can be null for an error response with no body; the status is
                // then reported instead.
                if (is == null) return "{\"status\":" + status + ",\"success\":false}";

                java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(is, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                // Lines are joined without line breaks.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
                return sb.toString();
            } catch (Exception e) {
                Log.e("RabtaApp", "nativeApiRequest exception for " + path + ": " + e.getMessage());
                // JSONObject.quote escapes the message; a null message becomes the text null.
                return "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        @JavascriptInterface
        public boolean isNetworkAvailable() {
            try {
                android.net.ConnectivityManager cm = (android.net.ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
                if (cm == null) return false;
                // getActiveNetwork needs API 23; no active network means offline.
                android.net.Network network = cm.getActiveNetwork();
                if (network == null) return false;
                android.net.NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                if (capabilities != null) {
                    // Only Wi-Fi, cellular and Ethernet count, so a network with only other
                    // transports reports false.
                    return capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) ||
                           capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) ||
                           capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET);
                }
                return false;
            } catch (Exception e) {
                // When the check itself throws, the method reports the device as online.
                return true; // Safe fallback
            }
        }

        @JavascriptInterface
        public boolean downloadReceiptHtml(String filename, String htmlContent) {
            try {
                if (filename == null || filename.isEmpty()) {
                    // A missing name is built from the current epoch milliseconds, so two saves in
                    // the same millisecond share a name.
                    filename = "Nexa-Receipt-" + System.currentTimeMillis() + ".html";
                }
                // Worked case: receipt becomes receipt.html, and receipt.html stays as it is.
                if (!filename.endsWith(".html")) {
                    filename += ".html";
                }
                
                // Files go to the shared public Downloads folder, not the app's private storage.
                java.io.File downloadsDir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
                if (!downloadsDir.exists()) {
                    // The mkdirs result is not checked; if the folder still cannot be written,
                    // opening the file below throws and the method returns false.
                    downloadsDir.mkdirs();
                }
                
                // Names such as ../x.html are rejected here before anything is written.
                java.io.File file = resolveInsideDir(downloadsDir, filename);
                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(file)) {
                    // A null htmlContent throws here and ends in the catch, which returns false.
                    fos.write(htmlContent.getBytes("UTF-8"));
                    fos.flush();
                }
                
                // Inform the system about the new file so it shows up in the Files/Downloads app
                android.media.MediaScannerConnection.scanFile(activity, new String[]{file.getAbsolutePath()}, new String[]{"text/html"}, null);
                
                // The toast is posted to the UI thread because bridge methods run on a background
                // thread.
                activity.runOnUiThread(new ShowToastRunnable(activity, "Receipt saved to Downloads: " + filename));
                return true;
            } catch (Exception e) {
                Log.e("RabtaApp", "Error saving receipt HTML to Downloads", e);
                return false;
            }
        }

        @JavascriptInterface
        public boolean saveBase64File(String filename, String base64Data, String mimetype) {
            try {
                // Invalid Base64 throws IllegalArgumentException, which ends in the catch and
                // returns false.
                byte[] data = android.util.Base64.decode(base64Data, android.util.Base64.DEFAULT);
                
                java.io.File downloadsDir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
                if (!downloadsDir.exists()) {
                    downloadsDir.mkdirs();
                }
                
                // Unlike downloadReceiptHtml there is no default name or extension; a null name
                // throws and returns false.
                java.io.File file = resolveInsideDir(downloadsDir, filename);
                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(file)) {
                    fos.write(data);
                    fos.flush();
                }
                
                // A null MIME type is passed to the scanner as application/octet-stream.
                android.media.MediaScannerConnection.scanFile(activity, new String[]{file.getAbsolutePath()}, new String[]{mimetype != null ? mimetype : "application/octet-stream"}, null);
                // The toast shows the name exactly as given.
                activity.runOnUiThread(new ShowToastRunnable(activity, "File saved to Downloads: " + filename));
                return true;
            } catch (Exception e) {
                Log.e("RabtaApp", "Error saving base64 file to Downloads", e);
                return false;
            }
        }
    }

    /**
     * Shows a long toast on the UI thread, posted from bridge calls.
     */
    static class ShowToastRunnable implements Runnable {
        private final MainActivity activity;
        private final String message;

        public ShowToastRunnable(MainActivity activity, String message) {
            this.activity = activity;
            this.message = message;
        }

        @Override
        public void run() {
            try {
                // Skipped while the activity is finishing; any failure while showing is swallowed.
                if (activity != null && !activity.isFinishing()) {
                    android.widget.Toast.makeText(activity, message, android.widget.Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Carries out the double-press exit on the UI thread.
     */
    static class ExitAppRunnable implements Runnable {
        private final MainActivity activity;

        public ExitAppRunnable(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            long currentTime = System.currentTimeMillis();
            // Worked case: a toast at 10,000 ms then a second press at 12,000 ms gives 2,000 <
            // 2,500, so the app goes to the background; a second press at 13,000 ms shows the
            // toast again and restarts the window. The app is moved to the background, not
            // finished.
            if (currentTime - activity.lastBackPressTime < 2500) {
                // The argument true moves the task back even when this is not its root activity.
                activity.moveTaskToBack(true);
            } else {
                activity.lastBackPressTime = currentTime;
                android.widget.Toast.makeText(activity, "Press back again to exit Nexa", android.widget.Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Serves the virtual origin from bundled assets and sends links to other sites to outside apps
     * instead of loading them in the WebView.
     */
    static class AppWebViewClient extends WebViewClient {
        private final android.content.res.AssetManager assetManager;

        public AppWebViewClient(android.content.res.AssetManager assetManager) {
            this.assetManager = assetManager;
        }

        @Override
        public android.webkit.WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, android.webkit.WebResourceRequest request) {
            // This runs on a WebView background thread for every request the page makes.
            String method = request.getMethod();
            // Other methods carry bodies that an asset cannot answer, so they always go to the
            // network.
            if (!"GET".equalsIgnoreCase(method) && !"HEAD".equalsIgnoreCase(method)) {
                return null;
            }

            android.net.Uri uri = request.getUrl();
            String host = uri.getHost();

            // Only the virtual host is served locally; every other host loads normally.
            if ("appassets.service-host.example".equalsIgnoreCase(host)) {
                String path = uri.getPath();
                // API calls are left to the network instead of the bundled assets
                if (path != null && path.startsWith("/api/")) {
                    // Returning null sends the request to the network with the same URL.
                    return null;
                }
                // The root and index.html both map to the bundled index.html; if it cannot be
                // opened, handling continues with the lookups below.
                if (path == null || path.isEmpty() || "/".equals(path) || "/index.html".equals(path)) {
                    try {
                        java.io.InputStream is = assetManager.open("index.html");
                        return new android.webkit.WebResourceResponse("text/html", "UTF-8", is);
                    } catch (java.io.IOException e) {
                        Log.e("RabtaApp", "Error opening index.html from assets", e);
                    }
                }
                // Strip leading slash
                while (path.startsWith("/")) {
                    // Asset paths are relative, so every leading slash is removed.
                    path = path.substring(1);
                }
                // Expo Web alias mapping: map any _expo js bundle path to index.bundle.js
                if (path.endsWith("index.bundle.js") || path.startsWith("_expo/static/js/web/")) {
                    path = "index.bundle.js";
                }
                
                // Lookup order: the path as given, then under public/, then index.html only for
                // paths with no dot.
                java.io.InputStream is = null;
                try {
                    is = assetManager.open(path);
                } catch (java.io.IOException e) {
                    // Fallback: check the 'public/' subdirectory in assets
                    try {
                        is = assetManager.open("public/" + path);
                    } catch (java.io.IOException e2) {
                        // Fallback to index.html for client-side routing if no extension
                        if (!path.contains(".")) {
                            // Worked case: /settings/profile is found in neither place and has no
                            // dot, so index.html is served and the page's router handles it;
                            // /missing.png stays unanswered and goes to the network.
                            try {
                                is = assetManager.open("index.html");
                                path = "index.html";
                            } catch (java.io.IOException e3) {
                                // doesn't have index.html
                            }
                        }
                    }
                }
                
                // When no asset was found, the method falls through to null and the request goes
                // to the network.
                if (is != null) {
                    String mimeType = getMimeType(path);
                    // Text, JavaScript and JSON are declared UTF-8; for images and fonts the
                    // encoding is left null.
                    String encoding = (mimeType.startsWith("text/") || mimeType.contains("javascript") || mimeType.contains("json")) ? "UTF-8" : null;
                    return new android.webkit.WebResourceResponse(mimeType, encoding, is);
                }
            }
            return null;
        }

        private String getMimeType(String path) {
            // Matches on the extension after lower-casing; unknown extensions fall back to a
            // generic binary type.
            String lowerValue = path.toLowerCase();
            if (lowerValue.endsWith(".html") || lowerValue.endsWith(".htm")) return "text/html";
            if (lowerValue.endsWith(".js") || lowerValue.endsWith(".mjs")) return "application/javascript";
            if (lowerValue.endsWith(".json")) return "application/json";
            if (lowerValue.endsWith(".css")) return "text/css";
            if (lowerValue.endsWith(".png")) return "image/png";
            if (lowerValue.endsWith(".jpg") || lowerValue.endsWith(".jpeg")) return "image/jpeg";
            if (lowerValue.endsWith(".svg")) return "image/svg+xml";
            if (lowerValue.endsWith(".ico")) return "image/x-icon";
            if (lowerValue.endsWith(".woff2")) return "font/woff2";
            if (lowerValue.endsWith(".woff")) return "font/woff";
            if (lowerValue.endsWith(".ttf")) return "font/ttf";
            return "application/octet-stream";
        }

        @Override
        public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Only logged; WebView keeps its default error handling.
            Log.e("RabtaApp", "WebView Error [" + errorCode + "]: " + description + " URL: " + failingUrl);
        }

        @Override
        public void onPageFinished(android.webkit.WebView view, String url) {
            super.onPageFinished(view, url);
            // Only logs which page finished loading.
            Log.d("RabtaApp", "Page finished loading: " + url);
        }

        /**
         * Returns true when the URL was handed to another app or deliberately dropped, and false
         * when it is an ordinary link for the caller to handle.
         */
        private boolean handleCustomUrlSchemes(android.content.Context context, android.net.Uri uri) {
            if (uri == null) return false;
            String urlString = uri.toString();
            String scheme = uri.getScheme();
            
            // 1. Handle intent:// scheme
            if ("intent".equalsIgnoreCase(scheme) || urlString.startsWith("intent:") || urlString.startsWith("intent//")) {
                // intent: URLs are parsed into real intents rather than loaded, since the WebView
                // cannot load them.
                try {
                    android.content.Intent intent = android.content.Intent.parseUri(urlString, android.content.Intent.URI_INTENT_SCHEME);
                    if (intent != null) {
                        // A link from the page opens only what a browser may open: no named component or selector
                        intent.addCategory(android.content.Intent.CATEGORY_BROWSABLE);
                        // Clearing component and selector leaves the system to resolve the intent
                        // by action, data and category alone.
                        intent.setComponent(null);
                        intent.setSelector(null);
                        // NEW_TASK lets the launch work from any context, since the context here
                        // comes from the view.
                        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            // Launching throws when no app handles the intent, which moves on to
                            // the fallbacks below.
                            context.startActivity(intent);
                            return true;
                        } catch (Exception startEx) {
                            // If the resolved application isn't installed, check if there is a fallback_url defined
                            String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                            // A non-empty browser_fallback_url extra is opened instead; if that
                            // launch throws too, the outer catch swallows it.
                            if (fallbackUrl != null && !fallbackUrl.isEmpty()) {
                                android.content.Intent fallIntent = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(fallbackUrl));
                                fallIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(fallIntent);
                                return true;
                            }
                            
                            // As a last resort a destination parameter is carried over into a map
                            // directions web link.
                            if (urlString.contains("destination=")) {
                                // The 12 skips the length of destination=. Worked case: a URL
                                // containing destination=12.5,45.25&mode=d#Intent;end gives
                                // 12.5,45.25; the value is passed on still encoded.
                                String dest = urlString.substring(urlString.indexOf("destination=") + 12);
                                int ampIdx = dest.indexOf("&");
                                if (ampIdx != -1) dest = dest.substring(0, ampIdx);
                                int fragIdx = dest.indexOf("#");
                                if (fragIdx != -1) dest = dest.substring(0, fragIdx);
                                
                                String webFallback = "https://www.google.com/maps/dir/?api=1&destination=" + dest;
                                android.content.Intent webIntent = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(webFallback));
                                webIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(webIntent);
                                return true;
                            }
                        }
                    }
                } catch (Exception parseEx) {
                    // Ignore parsing failure
                }
                // Reached when parsing fails or no fallback applies; returning true still stops
                // the WebView from loading the intent URL.
                return true;
            }
            
            // 2. Handle geo:// scheme or any Google Maps web URLs
            if ("geo".equalsIgnoreCase(scheme) || urlString.startsWith("https://www.google.com/maps") || urlString.startsWith("https://maps.google.com") || urlString.startsWith("https://maps.app.goo.gl")) {
                // Map links try the Google Maps app first.
                try {
                    android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW, uri);
                    intent.setPackage("com.google.android.apps.maps");
                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    return true;
                } catch (Exception mapEx) {
                    // Fallback to any map application on the device
                    try {
                        // Without that app, any app that handles the URI is tried, which for https
                        // links is usually a browser.
                        android.content.Intent genericIntent = new android.content.Intent(android.content.Intent.ACTION_VIEW, uri);
                        genericIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(genericIntent);
                        return true;
                    } catch (Exception genEx) {
                        // Even when nothing opens the link it is reported as handled, so the
                        // WebView never navigates to it.
                        return true;
                    }
                }
            }
            
            // 3. Handle tel:, mailto:, whatsapp:, google.navigation: and maps: schemes
            if ("tel".equalsIgnoreCase(scheme) || "mailto".equalsIgnoreCase(scheme) || "whatsapp".equalsIgnoreCase(scheme) || "google.navigation".equalsIgnoreCase(scheme) || "maps".equalsIgnoreCase(scheme)) {
                // These schemes cannot load in a WebView, so they always go to an outside app.
                try {
                    android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW, uri);
                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    return true;
                } catch (Exception ignored) {
                    // A failed launch is swallowed but still reported as handled.
                    return true;
                }
            }
            
            // Ordinary links get false here, and processUrlLoading then opens them in an outside
            // app.
            return false;
        }

        /**
         * The request-based overload is used from API 24 on.
         */
        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, android.webkit.WebResourceRequest request) {
            // With no URL there is nothing to decide, so the WebView goes ahead with its normal
            // loading.
            if (request == null || request.getUrl() == null) return false;
            return processUrlLoading(view.getContext(), request.getUrl().toString());
        }

        /**
         * The string-based overload is used by older WebView releases; both paths end in
         * processUrlLoading.
         */
        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
            // With no URL there is nothing to decide, so the WebView goes ahead with its normal
            // loading.
            if (url == null) return false;
            return processUrlLoading(view.getContext(), url);
        }

        /**
         * Only the virtual origin and loopback hosts stay inside the WebView; every other URL is
         * handed to another app and the WebView does not navigate.
         */
        private boolean processUrlLoading(android.content.Context context, String url) {
            try {
                // These prefixes are compared as raw text, so case and exact spelling matter.
                if (url.startsWith("https://appassets.service-host.example") || url.startsWith("http://127.0.0.1") || url.startsWith("http://localhost")) {
                    return false;
                }
                
                android.net.Uri uri = android.net.Uri.parse(url);
                // Special schemes and map links are handled first.
                if (handleCustomUrlSchemes(context, uri)) {
                    return true;
                }
                
                // External https:// links (open in external browser)
                android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW, uri);
                // Other links, including plain https ones, open in the app the system picks.
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                Log.e("RabtaApp", "Error in processUrlLoading: " + url, e);
                return true; // Keep the WebView from loading the failing URL
            }
        }
    }

    /**
     * Handles page requests that need the activity: geolocation, camera or microphone, the file
     * picker and console messages.
     */
    static class AppChromeClient extends WebChromeClient {
        private final MainActivity activity;

        public AppChromeClient(MainActivity activity) {
            this.activity = activity;
        }

        /**
         * Grants geolocation to every origin that asks; the final false means the answer is not
         * kept and is asked again next time.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, android.webkit.GeolocationPermissions.Callback callback) {
            callback.invoke(origin, true, false);
        }

        /**
         * Called off the UI thread, so the decision is posted to it.
         */
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            activity.runOnUiThread(new PermissionRunnable(activity, request));
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // WebView expects each chooser callback to be answered, so an older pending one is
            // answered with null before it is replaced.
            if (activity.uploadMessage != null) {
                activity.uploadMessage.onReceiveValue(null);
                activity.uploadMessage = null;
            }
            // Stored before the launch so onActivityResult can find it.
            activity.uploadMessage = filePathCallback;
            try {
                // ACTION_GET_CONTENT with CATEGORY_OPENABLE offers only items that can be opened
                // as a stream.
                android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_GET_CONTENT);
                intent.addCategory(android.content.Intent.CATEGORY_OPENABLE);
                intent.setType("*/*"); 
                
                if (fileChooserParams != null && fileChooserParams.getAcceptTypes() != null && fileChooserParams.getAcceptTypes().length > 0 && !fileChooserParams.getAcceptTypes()[0].isEmpty()) {
                    intent.setType(fileChooserParams.getAcceptTypes()[0]);
                    intent.putExtra(android.content.Intent.EXTRA_MIME_TYPES, fileChooserParams.getAcceptTypes());
                }
                
                // A chooser lets the user pick which app supplies the file.
                android.content.Intent chooser = android.content.Intent.createChooser(intent, "Select Image or Document");
                // Request code 2002 is one of the two codes onActivityResult accepts.
                activity.startActivityForResult(chooser, 2002);
                return true;
            } catch (Exception e) {
                try {
                    // Falls back to WebView's own chooser intent; a null fileChooserParams throws
                    // here and goes to the next catch.
                    android.content.Intent fallback = fileChooserParams.createIntent();
                    activity.startActivityForResult(fallback, 2002);
                    return true;
                } catch (Exception fallbackEx) {
                    // The callback is answered with null and cleared so the page is not left
                    // waiting.
                    if (activity.uploadMessage != null) {
                        activity.uploadMessage.onReceiveValue(null);
                        activity.uploadMessage = null;
                    }
                    // Returning false tells WebView that no chooser was shown.
                    return false;
                }
            }
        }

        /**
         * Copies page console output to logcat with its line and source.
         */
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.d("RabtaApp", consoleMessage.message() + " -- Line " + consoleMessage.lineNumber() + " (" + consoleMessage.sourceId() + ")");
            // Returning true marks the message as handled.
            return true;
        }
    }
}
