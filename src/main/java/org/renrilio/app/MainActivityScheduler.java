/*
 * Registers an inexact repeating wall-clock alarm that broadcasts ACTION_CHECK_EVENTS to
 * EventNotificationReceiver, first about fifteen minutes from now and then roughly every half
 * hour, waking the device if needed.
 */
package org.renrilio.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

class MainActivityScheduler {
    private MainActivityScheduler() {
    }

    static void schedule(Context context) {
        Intent intent = new Intent(context, EventNotificationReceiver.class);
        intent.setAction(EventNotificationReceiver.ACTION_CHECK_EVENTS);

        // The same request code, component and action yield a matching PendingIntent on each call,
        // so rescheduling replaces the earlier alarm instead of adding one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context,
            2601,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            long firstRun = System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES;
            alarmManager.setInexactRepeating(
                AlarmManager.RTC_WAKEUP,
                firstRun,
                AlarmManager.INTERVAL_HALF_HOUR,
                pendingIntent
            );
        }
    }
}
