package com.norraren.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchSetsUpChannelPollersBarsAndWebView() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // An older-version channel is created first, so that launch can be seen to delete it while
        // creating v5.
        nm.createNotificationChannel(new NotificationChannel("rabta_live_dispatch_v4", "old", NotificationManager.IMPORTANCE_HIGH));

        // setup() takes the activity through create, start and resume, so everything checked below
        // is done by start-up alone.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // One request carries the runtime permissions; containsAll allows others besides these
        // four.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)));
        assertNotNull(nm.getNotificationChannel("rabta_live_dispatch_v5"));
        assertNull(nm.getNotificationChannel("rabta_live_dispatch_v4"));
        // Launch both starts the push service and arms the receiver's ACTION_POLL alarm.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(RabtaPushService.class.getName(), service.getComponent().getClassName());
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertEquals(RabtaAlarmReceiver.ACTION_POLL,
                shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent().getAction());
        assertEquals(Color.parseColor("#F4F6F9"), activity.getWindow().getStatusBarColor());
        assertEquals(Color.WHITE, activity.getWindow().getNavigationBarColor());

        WebView webView = AppTestSupport.webView(activity);
        ShadowWebView shadow = shadowOf(webView);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        // Mixed content is blocked, and the start page comes from an https asset host.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        assertEquals("https://appassets.service-host.example/", shadow.getLastLoadedUrl());
        assertTrue(shadow.getJavascriptInterface("RabtaNative") instanceof MainActivity.RabtaNativeBridge);
        // The same bridge object is exposed under both names, so either JavaScript name reaches
        // the same state.
        assertSame(shadow.getJavascriptInterface("RabtaNative"), shadow.getJavascriptInterface("AndroidBridge"));
        assertTrue(shadow.getWebViewClient() instanceof MainActivity.AppWebViewClient);
        assertTrue(shadow.getWebChromeClient() instanceof MainActivity.AppChromeClient);

        // the battery-optimization prompt comes on the first launch only
        assertEquals(1, batteryPrompts(activity));
        // The second activity runs in the same application, and it starts no prompt.
        assertEquals(0, batteryPrompts(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    /**
     * Drains every started activity intent and counts only the battery-optimization requests,
     * ignoring permission and other intents.
     */
    private static int batteryPrompts(MainActivity activity) {
        int prompts = 0;
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(i.getAction())) prompts++;
        }
        return prompts;
    }
}
