/*
 * Schedules or removes the reminder broadcasts for a list of alarms. scheduleAlarms and
 * cancelAlarms both build their PendingIntent through reminderIntent, so the two always describe
 * the same intent for an alarm.
 */
package com.bridaren.mood.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.bridaren.mood.model.Alarm;
import com.bridaren.mood.receiver.ReminderReceiver;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * One daily repeating alarm per reminder time, broadcast to ReminderReceiver. The alarm's id is
 * the request code, so cancelAlarms finds the PendingIntent that scheduleAlarms set.
 */
public class AlarmScheduler {

    public static void scheduleAlarms(Context context, ArrayList<Alarm> alarms) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (Alarm alarm : alarms) {
            // Starts from now in the default time zone and keeps today's date, replacing only the
            // time of day.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, alarm.getHourIn24());
            calendar.set(Calendar.MINUTE, alarm.getMinute());
            calendar.set(Calendar.SECOND, 0);
            // Seconds and milliseconds are cleared so the alarm fires on the minute.
            calendar.set(Calendar.MILLISECOND, 0);
            // a time already gone today first rings tomorrow
            if (calendar.getTimeInMillis() <= System.currentTimeMillis())
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            // Repeats every day from the first time. For example, at 20:00 an 08:30 alarm first
            // fires tomorrow at 08:30.
            manager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY, reminderIntent(context, alarm));
        }
    }

    public static void cancelAlarms(Context context, ArrayList<Alarm> alarms) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (Alarm alarm : alarms) {
            // cancel matches on the request code and an equal intent, so it removes exactly what
            // scheduleAlarms set for the same alarm id.
            manager.cancel(reminderIntent(context, alarm));
        }
    }

    private static PendingIntent reminderIntent(Context context, Alarm alarm) {
        Intent intent = new Intent(context, ReminderReceiver.class);
        // Every alarm uses the same intent and differs only by request code, so alarms with equal
        // ids share one PendingIntent.
        return PendingIntent.getBroadcast(context, (int) alarm.getAlarmId(), intent, 0);
    }
}
