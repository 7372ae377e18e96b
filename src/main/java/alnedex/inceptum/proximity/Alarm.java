/*
 * Schedules two broadcasts to this receiver that repeat daily, one with action "start" and one
 * with "stop". Their times come from default shared preferences. On receipt, the receiver starts
 * or stops PA_Service. scheduleDaily and cancelDaily build intents with the same component, action
 * and request code 0, so cancelDaily matches the PendingIntents that scheduleDaily registered.
 * Both alarms share this receiver and are told apart only by their action string.
 */
package alnedex.inceptum.proximity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class Alarm extends BroadcastReceiver {
    // Sets daily repeating "start" and "stop" broadcasts at the stored hour/minute pairs.
    public void scheduleDaily(Context context) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Calendar calendar = Calendar.getInstance();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        // wh1 and wh2 become the start hour and minute, and wh3 and wh4 the stop hour and minute.
        // Unset keys default to 0, which schedules that alarm at midnight.
        int wh1 = settings.getInt("wh1", 0);
        int wh2 = settings.getInt("wh2", 0);

        int wh3 = settings.getInt("wh3", 0);
        int wh4 = settings.getInt("wh4", 0);

        // Keeps today's year, month and date and replaces only the hour and minute, with seconds
        // zeroed. If that time has already passed today, AlarmManager delivers the first broadcast
        // right away.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE), wh1, wh2, 0);

        long timeStart = calendar.getTimeInMillis();

        Intent intent = new Intent(context, Alarm.class);
        intent.setAction("start");

        // The "start" action keeps this PendingIntent distinct from the "stop" one, even though
        // both use request code 0.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        // The interval converts one day to 86,400,000 ms. RTC_WAKEUP counts in wall-clock time and
        // wakes the device.
        am.setRepeating(AlarmManager.RTC_WAKEUP, timeStart, TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS), pendingIntent);

        // The same calendar is reused, so the stop time is also on today's date, even when it is
        // earlier in the day than the start time.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE), wh3, wh4, 0);

        long timeEnd = calendar.getTimeInMillis();

        Intent intent2 = new Intent(context, Alarm.class);
        intent2.setAction("stop");

        PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, 0, intent2, 0);
        am.setRepeating(AlarmManager.RTC_WAKEUP, timeEnd, TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS), pendingIntent2);
    }

    public void cancelDaily(Context context) {
        Intent intent = new Intent(context, Alarm.class);
        intent.setAction("start");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        // Swapping the action on the same intent rebuilds the "stop" PendingIntent that
        // scheduleDaily registered, because matching compares component and action.
        intent.setAction("stop");

        PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, 0, intent, 0);

        alarmManager.cancel(pendingIntent2);

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The partial wake lock keeps the CPU awake while the service start or stop request is
        // issued. It is released at the end of this method.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        wl.acquire();

        String action = intent.getAction();

        // "start" starts PA_Service and "stop" stops it. Any other non-null action does nothing.
        if(action != null && action.equals("start")) {
            Intent serviceIntent = new Intent(context, PA_Service.class);
            context.startService(serviceIntent);
        } else if(action.equals("stop")) {
            Intent serviceIntent = new Intent(context, PA_Service.class);
            context.stopService(serviceIntent);
        }

        wl.release();
    }
}
