package com.norraren.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Reaches the app's parts as the program joins them: the launcher activity, its WebView and bridge. */
final class AppTestSupport {

    private AppTestSupport() {}

    /**
     * Launches the app and takes what the launch started; the user closes the permission dialog,
     * so that the page can ask again.
     */
    static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
                shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
            }
        }
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    static WebView webView(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        return (WebView) ((FrameLayout) content.getChildAt(0)).getChildAt(0);
    }

    static MainActivity.RabtaNativeBridge bridge(Activity activity) {
        return (MainActivity.RabtaNativeBridge) shadowOf(webView(activity)).getJavascriptInterface("RabtaNative");
    }

    /** Runs the main looper until the condition holds, for 20 s at most. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(100);
        }
    }

    /** The titles of the notifications the app shows now. */
    static List<String> notificationTitles() {
        List<String> titles = new ArrayList<>();
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            titles.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        return titles;
    }

    /** An installed app other than the maps app that views links of this scheme. */
    static void installViewer(Activity activity, String scheme) {
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /** A request as the WebView hands it to its client. */
    static WebResourceRequest request(String method, String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
