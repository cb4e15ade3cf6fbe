/*
 * Exercises ReminderActivity's list of reminder times, the daily alarms AlarmManager holds for
 * them, what a ringing alarm does, and re-arming on ACTION_BOOT_COMPLETED. Times are added through
 * the material time picker, and the "reminder_2" preference, written directly by setRemindersOn,
 * decides whether any alarm is set. Scheduled alarms are read from Robolectric's shadow
 * AlarmManager; dailyReminders checks each one and reduces it to an "hour:minute" string, so tests
 * compare plain sorted lists.
 */
package com.bridaren.mood;

import static com.bridaren.mood.TimelineTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.bridaren.mood.data.AlarmRepository;
import com.bridaren.mood.model.Alarm;
import com.bridaren.mood.receiver.ReminderReceiver;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The reminder times screen, the daily alarms it sets, what a firing alarm does, and the boot
 * re-arm.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class ReminderTest {

    private Context context;
    /**
     * Held so each test reads the alarms the app scheduled on this same system service.
     */
    private AlarmManager alarmManager;

    @Before
    public void setUp() throws Exception {
        TestData.reset();
        context = RuntimeEnvironment.getApplication();
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private void setRemindersOn(boolean on) {
        // Written with commit rather than apply, so the value is stored before the activity or
        // receiver under test reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("reminder_2", on).commit();
    }

    private static void pickTime(ReminderActivity activity, int hour, int minute) {
        // The add button opens the picker as a framework fragment tagged "time", which is why
        // getFragmentManager is used here and not the support manager.
        activity.findViewById(R.id.add).performClick();
        idle();
        TimePickerDialog dialog = (TimePickerDialog) activity.getFragmentManager().findFragmentByTag("time");
        // The picker's views are found through the dialog window's decor view; setting the time on
        // RadialPickerLayout and pressing OK adds the time as a user would.
        View view = dialog.getDialog().getWindow().getDecorView();
        ((RadialPickerLayout) view.findViewById(com.wdullaer.materialdatetimepicker.R.id.time_picker))
                .setTime(new Timepoint(hour, minute));
        view.findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        idle();
    }

    /** The scheduled alarms as "hour:minute" of their first ring, each checked to be a daily one for ReminderReceiver. */
    private List<String> dailyReminders() {
        List<String> times = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Each alarm must repeat every INTERVAL_DAY, target ReminderReceiver and first ring in
            // the future.
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(ReminderReceiver.class.getName(), intent.getComponent().getClassName());
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(alarm.getTriggerAtMs());
            assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
            // Hour and minute are not zero-padded, so 9:00 becomes "9:0" and 7:30 stays "7:30".
            times.add(calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE));
        }
        // Sorting is by string, not by time: "21:15" comes before "7:30" and "18:45" before "9:0",
        // because '2' < '7' and '1' < '9'.
        java.util.Collections.sort(times);
        return times;
    }

    @Test
    public void addedTimesRingDailyAndADeletedOneIsCancelled() {
        setRemindersOn(true);
        ReminderActivity activity = Robolectric.buildActivity(ReminderActivity.class).setup().get();
        pickTime(activity, 21, 15);
        pickTime(activity, 7, 30);

        ViewGroup list = (ViewGroup) activity.findViewById(R.id.alarms);
        assertEquals(2, list.getChildCount());
        assertEquals(java.util.Arrays.asList("21:15", "7:30"), dailyReminders());
        ArrayList<Alarm> alarms = AlarmRepository.getInstance(context).getAlarms();
        // Each PendingIntent's request code must equal the id of one of the two stored alarms,
        // which ties every scheduled alarm to its row so a delete can cancel the right one.
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            int requestCode = shadowOf(alarm.operation).getRequestCode();
            assertTrue(requestCode == alarms.get(0).getAlarmId() || requestCode == alarms.get(1).getAlarmId());
        }

        // the list is earliest first: delete 7:30
        list.getChildAt(0).findViewById(R.id.delete).performClick();
        assertEquals(1, list.getChildCount());
        // Only the 21:15 alarm may remain; the 7:30 one must be cancelled in AlarmManager, not
        // just removed from the list.
        assertEquals(java.util.Collections.singletonList("21:15"), dailyReminders());
    }

    @Test
    public void timesAddedWhileRemindersAreOffSetNoAlarm() {
        setRemindersOn(false);
        ReminderActivity activity = Robolectric.buildActivity(ReminderActivity.class).setup().get();
        pickTime(activity, 8, 0);
        // The time is still stored in AlarmRepository even though nothing is scheduled.
        assertEquals(1, AlarmRepository.getInstance(context).getAlarms().size());
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
    }

    @Test
    public void aRingPostsTheNotificationAndOpensTheSurvey() throws Exception {
        AlarmRepository.getInstance(context).addAlarm(Alarm.createAlarm(9, 0));
        setRemindersOn(true);
        // Schedules through AlarmScheduler directly, bypassing the reminder screen.
        com.bridaren.mood.util.AlarmScheduler.scheduleAlarms(context, AlarmRepository.getInstance(context).getAlarms());

        // Sending the alarm's PendingIntent plays the ring: the broadcast reaches ReminderReceiver
        // just as it would at the set time.
        shadowOf(alarmManager).getScheduledAlarms().get(0).operation.send();
        idle();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        // Tapping the notification opens EditorActivity, while the ring itself also starts
        // SurveyActivity from the application context.
        Intent tap = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        assertEquals(EditorActivity.class.getName(), tap.getComponent().getClassName());
        Intent survey = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SurveyActivity.class.getName(), survey.getComponent().getClassName());
    }

    @Test
    public void bootArmsTheRemindersOnlyWhileTheyAreOn() {
        AlarmRepository.getInstance(context).addAlarm(Alarm.createAlarm(9, 0));
        AlarmRepository.getInstance(context).addAlarm(Alarm.createAlarm(18, 45));

        // With reminders off, the boot broadcast must leave AlarmManager empty; once they are on,
        // the same broadcast arms both stored times.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());

        setRemindersOn(true);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(java.util.Arrays.asList("18:45", "9:0"), dailyReminders());
    }
}
