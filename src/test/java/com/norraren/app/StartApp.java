/*
 * Runs the app as a live process and asserts nothing. With a DispatchServer seeded with one item,
 * it launches the activity named by the package's launcher intent and streams the app's log to
 * standard output. It then loops for the seconds in the app.seconds system property (30 if unset),
 * doing the system's part every 200 ms. Each pass creates and starts requested services, fires due
 * alarms, drains the main looper and prints each newly posted notification. At the end the
 * services are destroyed, the activity is taken down and the server is stopped.
 */
package com.norraren.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.norraren.app.stubs.DispatchServer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start under Robolectric (see the README): no test, and left out of the test run. It
 * launches the launcher activity with the stand-in server up, then does the system's part for
 * app.seconds (30 by default) and prints the app's log and each notification it posts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        DispatchServer server = DispatchServer.start();
        // a backend with history: the app's first poll takes this one as already seen
        server.add("Nexa", "Dispatch stand-in started");
        Application app = RuntimeEnvironment.getApplication();
        // The activity class is read from the launcher intent, so the run starts whatever the
        // package marks as its launcher.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // One controller per service class: the first start creates the service, and later starts
        // reuse it, as the system does for a running service.
        Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        Set<String> shown = new HashSet<>();
        // Start ids rise across all commands, beginning at 1.
        int startId = 0;
        long end = System.currentTimeMillis() + Long.getLong("app.seconds", 30) * 1000;
        while (System.currentTimeMillis() < end) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
                }
                // Each start command carries its own intent and a new start id.
                services.get(name).withIntent(intent).startCommand(0, ++startId);
            }
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                // Due alarms are fired here in place of the system; an alarm armed while firing is
                // picked up by a later pass.
                if (alarm.triggerAtTime <= System.currentTimeMillis()) alarms.fireAlarm(alarm);
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (StatusBarNotification posted : notifications.getActiveNotifications()) {
                Notification n = posted.getNotification();
                // The key pairs the id with the post time, so a notification reposted under the
                // same id prints again, while one that stays in the tray prints once.
                if (shown.add(posted.getId() + "@" + posted.getPostTime())) {
                    System.out.println("NOTIFICATION: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
            // Real time passes between passes, so alarms set from the wall clock come due.
            Thread.sleep(200);
        }
        services.values().forEach(ServiceController::destroy);
        activity.pause().stop().destroy();
        server.stop();
    }
}
