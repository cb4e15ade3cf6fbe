/*
 * The reminder times: lists them, adds one with a time picker and deletes one; while reminders
 * are on (reminder_2) every change is rescheduled.
 */
package com.bridaren.mood;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridaren.mood.data.AlarmRepository;
import com.bridaren.mood.model.Alarm;
import com.bridaren.mood.util.AlarmScheduler;
import com.bridaren.mood.util.AppPrefs;
import com.bridaren.mood.util.DateUtils;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;

public class ReminderActivity extends AppCompatActivity {

    private AlarmRepository repository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.reminder_time_2);
        repository = AlarmRepository.getInstance(this);

        findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimePicker();
            }
        });
        showAlarms();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void showAlarms() {
        ViewGroup list = (ViewGroup) findViewById(R.id.alarms);
        list.removeAllViews();
        for (final Alarm alarm : repository.getAlarms()) {
            View item = getLayoutInflater().inflate(R.layout.list_item_reminder, list, false);
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, alarm.getHourIn24());
            calendar.set(Calendar.MINUTE, alarm.getMinute());
            ((TextView) item.findViewById(R.id.time)).setText(
                    DateUtils.formatTimeStyled(calendar.getTime(), AppPrefs.getTimeFormat(this)));
            item.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ArrayList<Alarm> old = repository.getAlarms();
                    repository.deleteAlarm(alarm.getAlarmId());
                    reschedule(old);
                }
            });
            list.addView(item);
        }
    }

    private void showTimePicker() {
        Calendar calendar = Calendar.getInstance();
        TimePickerDialog dialog = TimePickerDialog.newInstance(
                new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(RadialPickerLayout radialPickerLayout, int hourOfDay, int minute, int second) {
                        ArrayList<Alarm> old = repository.getAlarms();
                        repository.addAlarm(Alarm.createAlarm(hourOfDay, minute));
                        reschedule(old);
                    }
                },
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                false
        );
        dialog.setAccentColor(ContextCompat.getColor(this, R.color.colorPrimary));
        dialog.show(getFragmentManager(), "time");
    }

    /**
     * Cancels the alarms set before the change and, while reminders are on, sets the new list.
     */
    private void reschedule(ArrayList<Alarm> old) {
        AlarmScheduler.cancelAlarms(this, old);
        if (AppPrefs.isReminderEnabled(this))
            AlarmScheduler.scheduleAlarms(this, repository.getAlarms());
        showAlarms();
    }
}
