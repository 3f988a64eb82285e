package com.norraren.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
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

/** Reaches the app's parts as the program joins them: the launcher activity, its WebView and bridge. */
final class AppTestSupport {

    private AppTestSupport() {}

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebView webView(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        return (WebView) ((FrameLayout) content.getChildAt(0)).getChildAt(0);
    }

    static MainActivity.RabtaNativeBridge bridge(Activity activity) {
        return (MainActivity.RabtaNativeBridge) shadowOf(webView(activity)).getJavascriptInterface("RabtaNative");
    }

    /** Takes every activity started since the last call, newest first. */
    static List<Intent> startedActivities(Activity activity) {
        List<Intent> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) started.add(i);
        return started;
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
