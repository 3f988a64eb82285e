package com.norraren.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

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
