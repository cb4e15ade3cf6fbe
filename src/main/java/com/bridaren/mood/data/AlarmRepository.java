/*
 * Keeps reminder alarms in the Alarm table through the shared MoodDatabase. addAlarm writes the
 * hour and minute and copies the generated row id back onto the Alarm. getAlarms turns the query
 * result, sorted by hour and then minute, into Alarm objects.
 */
package com.bridaren.mood.data;

import android.content.Context;
import android.database.Cursor;

import com.bridaren.mood.model.Alarm;

import java.util.ArrayList;

public class AlarmRepository {
    public static AlarmRepository instance;

    private MoodDatabase moodDb;

    private AlarmRepository(Context context) {
        moodDb = MoodDatabase.getInstance(context);
    }

    public static AlarmRepository getInstance(Context context) {
        if (instance == null) {
            instance = new AlarmRepository(context);
        }
        return instance;
    }

    /**
     * SQLiteDatabase.insert returns -1 on failure, and that value is then set as the alarm's id.
     */
    public long addAlarm(Alarm alarm) {
        long alarmId = moodDb.insertAlarm(alarm.getHourIn24(), alarm.getMinute());
        alarm.setAlarmId(alarmId);
        return alarmId;
    }

    public void deleteAlarm(long alarmId) {
        moodDb.deleteAlarm(alarmId);
    }

    public ArrayList<Alarm> getAlarms() {
        moodDb.open();
        Cursor cursor = moodDb.queryAlarms();
        return readAlarms(cursor);
    }

    /**
     * Consumes and closes the cursor, so the caller gets only the list. An empty table makes
     * isAfterLast true at once and returns an empty list.
     */
    private ArrayList<Alarm> readAlarms(Cursor data) {
        data.moveToFirst();
        ArrayList<Alarm> alarmList = new ArrayList<>();
        while (!data.isAfterLast()) {
            int alarmId = data.getInt(data.getColumnIndex("AlarmId"));
            int hour = data.getInt(data.getColumnIndex("TimeHourIn24"));
            int minute = data.getInt(data.getColumnIndex("TimeMinute"));

            Alarm alarm = Alarm.generateAlarmFromDb(alarmId, hour, minute);
            alarmList.add(alarm);
            data.moveToNext();
        }
        data.close();
        return alarmList;
    }
}
