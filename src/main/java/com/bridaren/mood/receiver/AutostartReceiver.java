/*
 * On each broadcast it receives, reloads the stored reminder alarms from AlarmRepository and
 * passes them to AlarmScheduler, but only when AppPrefs reports reminders enabled. The intent's
 * action is not checked, so any intent delivered here does the same work.
 */
package com.bridaren.mood.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bridaren.mood.data.AlarmRepository;
import com.bridaren.mood.util.AlarmScheduler;
import com.bridaren.mood.util.AppPrefs;

public class AutostartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("MoodCast", "Starts Reminder");
        AlarmRepository repository = AlarmRepository.getInstance(context);
        // reschedule the stored reminders if they are enabled
        if (AppPrefs.isReminderEnabled(context)) {
            AlarmScheduler.scheduleAlarms(context, repository.getAlarms());
        }
    }
}
