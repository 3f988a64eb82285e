/*
 * Drives the two background paths with no activity. RabtaPushService, created directly, seeds a
 * baseline, holds a wake lock and arms a 30 s repeating service alarm. RabtaAlarmReceiver's
 * one-shot alarm chain polls on each firing and arms the next alarm. Both read and write the
 * RabtaPushPrefs file that DispatchServerFixture opens, where baseline_seeded and
 * last_fired_notif_id record what was already seen.
 */
package com.norraren.app;

import static com.norraren.app.AppTestSupport.notificationTitles;
import static com.norraren.app.AppTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The background pollers against the stand-in dispatch server in stubs/. No activity is launched
 * here: its in-app poller would post the same notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundPollersTest extends DispatchServerFixture {

    /**
     * Shadow of the system AlarmManager: alarms armed by the service or the receiver stay here
     * until fired or taken, so tests can inspect and fire them.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void findAlarms() {
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void pushServiceSeedsSilentlyThenNotifiesOnceForANewId() throws Exception {
        server.add("Earlier booking", "Already on the list");
        // Only onCreate runs, and no start command is delivered, yet polling must begin.
        ServiceController<RabtaPushService> service = Robolectric.buildService(RabtaPushService.class).create();
        try {
            waitFor("the baseline", () -> pushPrefs.getBoolean("baseline_seeded", false));
            // The seed stores the id of the item already on the server, here "1", as already
            // fired, and posts nothing.
            assertEquals("1", pushPrefs.getString("last_fired_notif_id", ""));
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
            // A 30000 ms repeating alarm whose PendingIntent targets a service keeps the polling
            // going in the background.
            assertTrue(alarms.getScheduledAlarms().stream()
                    .anyMatch(a -> a.interval == 30000L && shadowOf(a.operation).isService()));

            server.add("New booking", "Plumber needed in Gulberg");
            waitFor("the notification", () -> !notificationTitles().isEmpty());
            assertEquals(Collections.singletonList("New booking"), notificationTitles());

            // dismissed and past the repeat window: the same newest id posts nothing again
            app.getSharedPreferences("rabta_notif_dedup", Context.MODE_PRIVATE).edit().clear().commit();
            app.getSystemService(NotificationManager.class).cancelAll();
            // With the dedup file cleared and the tray empty, only last_fired_notif_id is left to
            // stop this direct poll from reposting the same newest id.
            service.get().pollLiveNotifications();
            assertEquals(Collections.emptyList(), notificationTitles());
        } finally {
            // drop the armed alarms, so that destroy is seen to arm the chain again
            while (alarms.getNextScheduledAlarm() != null) { }
            // Destroy must release the wake lock taken at creation and arm the receiver's
            // ACTION_POLL alarm, both checked below.
            service.destroy();
        }
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(RabtaAlarmReceiver.ACTION_POLL,
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getAction());
    }

    @Test
    public void alarmChainPollsNotifiesAndRearmsEvenWhenTheServerIsDown() throws Exception {
        server.add("Earlier booking", "Already on the list");
        long now = System.currentTimeMillis();
        // Arms one RTC_WAKEUP alarm about 5 s ahead; the 1000 ms tolerance below covers the time
        // between reading now and scheduling.
        RabtaAlarmReceiver.scheduleNextAlarm(app);
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, first.type);
        assertEquals(now + 5000, first.triggerAtTime, 1000);

        // The first firing polls against one old item only, so it seeds the baseline and posts
        // nothing.
        fireAndWaitForTheNextAlarm();
        assertTrue(pushPrefs.getBoolean("baseline_seeded", false));
        assertEquals(Collections.emptyList(), notificationTitles());

        server.add("Electrician", "On the way");
        // This firing sees a new id; the post may come after the next alarm is armed, so it is
        // waited for separately.
        fireAndWaitForTheNextAlarm();
        waitFor("the notification", () -> !notificationTitles().isEmpty());
        assertEquals(Collections.singletonList("Electrician"), notificationTitles());

        // With the server gone the poll fails, yet the helper still requires a next alarm, so a
        // failed poll must not break the chain.
        server.stop();
        fireAndWaitForTheNextAlarm();
    }

    /**
     * Fires the pending alarm, then idles the main looper until the receiver has armed its
     * successor; if the chain stops arming, waitFor times out after 20 s.
     */
    private void fireAndWaitForTheNextAlarm() throws InterruptedException {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        waitFor("the next alarm", () -> alarms.peekNextScheduledAlarm() != null);
    }
}
