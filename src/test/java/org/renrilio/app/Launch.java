/*
 * Helpers reach the application, its launcher activity, the WebView's last loaded URL and the
 * alarm manager through Robolectric shadows. They also wait for the receiver's check thread after
 * a broadcast or alarm, so callers can assert on the results synchronously. The run method chains
 * them: it launches the app, reports the alarm, fires three checks, then delivers the last
 * notification's tap.
 */
package org.renrilio.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.webkit.WebView;

import java.nio.file.Path;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.EventsServer;

// The start command: runs the app under its host, Robolectric, against the events stand-in, printing
// what a user sees. Its helpers do the host's part for the tests too.
@RunWith(RobolectricTestRunner.class)
public class Launch {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    // Starts the activity that the manifest's launcher intent names.
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        var intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // Resolving the class by name follows whatever the manifest declares, and a class that is
        // not an Activity makes asSubclass throw ClassCastException.
        var type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    static String page(Activity activity) {
        // This works only while the content view is the WebView itself, as MainActivity sets it.
        return shadowOf((WebView) shadowOf(activity).getContentView()).getLastLoadedUrl();
    }

    static ShadowAlarmManager alarms() {
        return shadowOf(app().getSystemService(AlarmManager.class));
    }

    // Delivers a broadcast, then waits (bounded) for the check thread that the receiver starts.
    static void check(Runnable send) throws InterruptedException {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        send.run();
        // Idling the main looper runs onReceive, which starts the thread, so the new thread
        // appears only after this call.
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only unnamed threads, the default Thread-N, that appear during the call are awaited,
            // each for up to 15 s, so a hung check cannot block the run forever.
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(15000);
            }
        }
    }

    static void fireAlarm() throws InterruptedException {
        check(() -> alarms().fireAlarm(alarms().peekNextScheduledAlarm()));
    }

    @Test
    public void run() throws Exception {
        var server = EventsServer.start(Path.of("stubs/events.json"));
        try {
            var main = launch();
            var alarm = alarms().peekNextScheduledAlarm();
            // Adding 30000 before dividing rounds to the nearest minute: 899000 ms left gives
            // (899000 + 30000) / 60000 = 15.
            System.out.println("Page shown: " + page(main.get()) + "\nAlarm set: " + shadowOf(alarm.operation).getSavedIntent().getAction()
                + ", first in " + (alarm.triggerAtTime - System.currentTimeMillis() + 30000) / 60000 + " min, then every " + alarm.interval / 60000 + " min");
            shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS); // the user allows notifications

            Notification last = null;
            for (int check = 1; check <= 3; check++) {
                Thread.sleep(check == 1 ? 0 : 10000);
                fireAlarm();
                var shown = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(2601);
                // The notification is compared by identity, so the same object as last time means
                // this check posted nothing new under 2601.
                System.out.println("Check " + check + (shown == last ? ": no notification" : ": notification "
                    + shown.extras.get(Notification.EXTRA_TITLE) + " / " + shown.extras.get(Notification.EXTRA_TEXT)
                    + " / " + shown.extras.get(Notification.EXTRA_BIG_TEXT)));
                last = shown;
            }
            if (last != null) {
                // Sending the tap records an activity start, and handing that intent to newIntent
                // plays the running activity receiving it.
                last.contentIntent.send();
                main.newIntent(shadowOf(app()).getNextStartedActivity());
                System.out.println("Tapped it. Page shown: " + page(main.get()));
            }
        } finally {
            server.stop(0);
        }
    }
}
