/*
 * Checks a remote JSON events feed and posts a notification when the first listed event's id
 * differs from the one stored in shared preferences. Any broadcast delivered here triggers a check
 * on a background thread; a boot broadcast also re-registers the repeating alarm through
 * MainActivityScheduler, whose alarm sends ACTION_CHECK_EVENTS back to this receiver. The stored
 * id is the only state kept between runs, and the first successful check only records it. Tapping
 * the notification opens MainActivity with the events page URL in an extra.
 */
package org.renrilio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventNotificationReceiver extends BroadcastReceiver {
    /**
     * Action set on the alarm's broadcast intent by MainActivityScheduler.
     */
    public static final String ACTION_CHECK_EVENTS = "org.renrilio.app.CHECK_EVENTS";
    private static final String EVENTS_API_URL = "https://events.example/api/events";
    private static final String EVENTS_URL = "https://events.example/#events";
    static final String HOME_URL = "https://events.example";
    private static final String PREFS_NAME = "run_as_one_app";
    private static final String PREF_LAST_EVENT_ID = "last_event_id";
    private static final String NOTIFICATION_CHANNEL_ID = "run_as_one_events";
    /**
     * Extra key under which the notification's intent carries the page URL to open.
     */
    static final String EXTRA_OPEN_URL = "open_url";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Alarms registered with AlarmManager do not survive a reboot, so the schedule is rebuilt
        // here before the usual check runs.
        if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            MainActivityScheduler.schedule(context);
        }

        // goAsync keeps the broadcast alive after onReceive returns, so the network call can run
        // off the main thread; finish must follow the work or the broadcast stays pending.
        PendingResult pendingResult = goAsync();
        new Thread(() -> {
            // The application context is used because it outlives this single receiver call.
            checkForNewEvents(context.getApplicationContext());
            pendingResult.finish();
        }).start();
    }

    private void checkForNewEvents(Context appContext) {
        HttpURLConnection connection = null;

        try {
            URL url = new URL(EVENTS_API_URL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestMethod("GET");

            int status = connection.getResponseCode();
            // Non-2xx responses end the check quietly; the finally block still disconnects.
            if (status < 200 || status >= 300) {
                return;
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line breaks, which JSON treats as whitespace, so joining lines
                // without separators keeps the payload parseable.
                body.append(line);
            }
            reader.close();

            JSONObject payload = new JSONObject(body.toString());
            JSONArray events = payload.optJSONArray("events");
            if (events == null || events.length() == 0) {
                return;
            }

            // Only the first array element is compared; the remaining events are ignored.
            JSONObject newestEvent = events.getJSONObject(0);
            String eventId = newestEvent.optString("id", "");
            String eventName = newestEvent.optString("name", "New RUN AS ONE event");
            String eventDate = newestEvent.optString("date", "");

            // Without an id there is nothing to compare, so the stored id is left unchanged.
            if (eventId.isEmpty()) {
                return;
            }

            SharedPreferences preferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String lastSeenEventId = preferences.getString(PREF_LAST_EVENT_ID, "");

            // First check: remember the newest event without notifying.
            if (lastSeenEventId.isEmpty()) {
                preferences.edit().putString(PREF_LAST_EVENT_ID, eventId).apply();
                return;
            }

            // Any different id notifies, not only a larger one: stored "42" and fetched "41" still
            // produce a notification.
            if (!eventId.equals(lastSeenEventId)) {
                // The id is saved before posting, so it is recorded even when the notification is
                // skipped for lack of permission.
                preferences.edit().putString(PREF_LAST_EVENT_ID, eventId).apply();
                showNewEventNotification(appContext, eventName, eventDate);
            }
        } catch (Exception exception) {
            // Keep silent in background. The next scheduled check will try again.
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void showNewEventNotification(Context context, String eventName, String eventDate) {
        // On Android 13 and later, posting needs the runtime notification permission; without it
        // the event is dropped silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // On Android 8 and later a notification needs its channel to exist; creating an existing
        // channel id again does not duplicate it.
        createNotificationChannel(context);

        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.putExtra(EXTRA_OPEN_URL, EVENTS_URL);
        // NEW_TASK is required when starting an activity from a non-activity context; CLEAR_TOP
        // with SINGLE_TOP reuses an existing MainActivity instance instead of stacking a new one.
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // UPDATE_CURRENT replaces the extras of a matching earlier PendingIntent, and a mutability
        // flag is required from Android 12.
        PendingIntent contentIntent = PendingIntent.getActivity(
            context,
            2602,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        String body;
        if (eventDate != null && !eventDate.isEmpty()) {
            body = eventDate + " - tap to view event details.";
        } else {
            body = "Tap to view the new event.";
        }

        Notification notification;
        // Android 8 and later take the channel id in the builder; older releases use the
        // channel-less constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.rao_logo)
                .setContentTitle("New RUN AS ONE event")
                .setContentText(eventName)
                .setStyle(new Notification.BigTextStyle().bigText(eventName + "\n" + body))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        } else {
            notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.rao_logo)
                .setContentTitle("New RUN AS ONE event")
                .setContentText(eventName)
                .setStyle(new Notification.BigTextStyle().bigText(eventName + "\n" + body))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // The fixed id 2601 makes each new event replace the previous notification rather than
            // add another.
            manager.notify(2601, notification);
        }
    }

    private void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationChannel channel = new NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "RUN AS ONE Events",
            NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription("Notifications when new RUN AS ONE events are created.");

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }
}
