package org.renrilio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.EventsServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static final Path EVENTS = Path.of("target/test-events.json");
    private static final String EVENTS_URL = "https://events.example/#events";
    /**
     * This is the preferences file and key where checks store the newest event id seen; the tests
     * read it directly to see what a check kept.
     */
    private final SharedPreferences preferences = Launch.app().getSharedPreferences("run_as_one_app", Context.MODE_PRIVATE);
    private final NotificationManager notifications = Launch.app().getSystemService(NotificationManager.class);
    private HttpsServer server;

    @Before
    public void startStandIn() throws Exception {
        server = EventsServer.start(EVENTS);
        // The permission is granted by default so checks can post, and the last test denies it to
        // see that the id is still stored.
        shadowOf(Launch.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stopStandIn() {
        server.stop(0);
    }

    @Test
    public void launcherShowsHomeSetsTheAlarmAndAsksForNotifications() throws Exception {
        var activity = Launch.launch().get();
        assertEquals(EventNotificationReceiver.HOME_URL, Launch.page(activity));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // An alarm count of 1 shows that onCreate called the scheduler.
        assertEquals(1, Launch.alarms().getScheduledAlarms().size());
    }

    @Test
    public void scheduleKeepsOneRepeatingAlarmForTheReceiver() {
        MainActivityScheduler.schedule(Launch.app());
        MainActivityScheduler.schedule(Launch.app());
        assertEquals(1, Launch.alarms().getScheduledAlarms().size());
        var alarm = Launch.alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The first trigger is due 15 minutes from now, within one second, and then it repeats
        // every 30 * 60000 = 1800000 ms.
        assertEquals(System.currentTimeMillis() + 15 * 60000, alarm.triggerAtTime, 1000);
        assertEquals(30 * 60000, alarm.interval);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(EventNotificationReceiver.ACTION_CHECK_EVENTS, fired.getAction());
        assertEquals(EventNotificationReceiver.class.getName(), fired.getComponent().getClassName());
    }

    @Test
    public void openUrlIsShownOnCreateAndOnNewIntent() throws Exception {
        Intent open = new Intent(Launch.app(), MainActivity.class).putExtra(EventNotificationReceiver.EXTRA_OPEN_URL, EVENTS_URL);
        assertEquals(EVENTS_URL, Launch.page(Robolectric.buildActivity(MainActivity.class, open).setup().get()));
        var onTop = Launch.launch();
        onTop.newIntent(open);
        assertEquals(EVENTS_URL, Launch.page(onTop.get()));
    }

    @Test
    public void firstCheckStoresSilentlyThenANewIdNotifiesOnce() throws Exception {
        // With no stored id, the first check only records the newest id, 1, and posts nothing.
        checkByAlarm("{'events':[{'id':'1'}]}");
        assertEquals("1", storedId());
        assertEquals(0, shadowOf(notifications).size());

        // Id 2 heads the list and differs from the stored 1, so it becomes the stored id and one
        // notification, 2601, is posted on the events channel.
        checkByAlarm("{'events':[{'id':'2','name':'City 10K','date':'2027-05-01'},{'id':'1'}]}");
        assertEquals("2", storedId());
        assertNotNull(notifications.getNotificationChannel("run_as_one_events"));
        Notification notification = shadowOf(notifications).getNotification(2601);
        assertEquals("New RUN AS ONE event", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("City 10K", notification.extras.getString(Notification.EXTRA_TEXT));
        // With a date, the big text is the name, a newline, the date and the tap hint; the Trail
        // Run case below shows the wording used when there is no date.
        assertEquals("City 10K\n2027-05-01 - tap to view event details.", notification.extras.getString(Notification.EXTRA_BIG_TEXT));
        assertEquals(R.drawable.rao_logo, notification.getSmallIcon().getResId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(EVENTS_URL, tap.getStringExtra(EventNotificationReceiver.EXTRA_OPEN_URL));
        int onTop = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        // CLEAR_TOP with SINGLE_TOP lets a tap reach a running MainActivity through onNewIntent
        // instead of creating a new instance.
        assertEquals(onTop, tap.getFlags() & onTop);

        notifications.cancelAll();
        // The id is the same as the stored 2, so nothing is posted after cancelAll clears the
        // earlier notification.
        checkByAlarm("{'events':[{'id':'2'}]}");
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void bootSetsTheAlarmAgainAndChecks() throws Exception {
        Files.writeString(EVENTS, "{\"events\":[{\"id\":\"1\"}]}");
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // The boot broadcast goes through check because the receiver does its fetch on a new
        // thread.
        Launch.check(() -> Launch.app().sendBroadcast(boot));
        assertEquals(1, Launch.alarms().getScheduledAlarms().size());
        assertEquals("1", storedId());
        var receiver = shadowOf(shadowOf(Launch.app()).getReceiversForIntent(boot).get(0));
        // The receiver used goAsync, and its pending result has finished, so the broadcast ended
        // only after the check did.
        assertTrue(receiver.wentAsync() && shadowOf(receiver.getOriginalPendingResult()).getFuture().isDone());
    }

    @Test
    public void failedEmptyUndatedAndUnpermittedChecks() throws Exception {
        // Seeding id 1 means none of the next checks counts as a first check, and each must leave
        // the id alone.
        preferences.edit().putString("last_event_id", "1").commit();
        Files.deleteIfExists(EVENTS);
        checkByAlarm(null);
        assertEquals("1", storedId());
        checkByAlarm("{'events':[]}");
        assertEquals("1", storedId());
        // An event without an id neither replaces the stored id nor notifies.
        checkByAlarm("{'events':[{'name':'No id'}]}");
        assertEquals("1", storedId());
        assertEquals(0, shadowOf(notifications).size());

        checkByAlarm("{'events':[{'id':'2','name':'Trail Run'}]}");
        assertEquals("Trail Run\nTap to view the new event.", shadowOf(notifications).getNotification(2601).extras.getString(Notification.EXTRA_BIG_TEXT));

        shadowOf(Launch.app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notifications.cancelAll();
        // Without the permission, id 3 is still stored but nothing is shown, so a later check
        // would not announce 3 again.
        checkByAlarm("{'events':[{'id':'3'}]}");
        assertEquals("3", storedId());
        assertEquals(0, shadowOf(notifications).size());
    }

    // Serves the body (' for ", none: 404) and runs the check as the app's alarm does.
    private static void checkByAlarm(String body) throws Exception {
        if (body != null) {
            Files.writeString(EVENTS, body.replace('\'', '"'));
        }
        // Scheduling first ensures an alarm exists for fireAlarm to peek, even in tests that never
        // launched the activity.
        MainActivityScheduler.schedule(Launch.app());
        Launch.fireAlarm();
    }

    private String storedId() {
        return preferences.getString("last_event_id", null);
    }
}
