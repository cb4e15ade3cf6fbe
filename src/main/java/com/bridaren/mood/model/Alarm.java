/*
 * Stores an alarm's time of day as hour and minute, plus a database id. Alarms made with
 * createAlarm hold id -1 until setAlarmId assigns one. generateAlarmFromDb takes the stored id
 * directly.
 */
package com.bridaren.mood.model;

public class Alarm implements Comparable<Alarm> {
    private long mAlarmId;
    private int mHourIn24;
    private int mMinute;

    private Alarm(long alarmId, int hour, int min) {
        mAlarmId = alarmId;
        mHourIn24 = hour;
        mMinute = min;
    }

    public static Alarm createAlarm(int hour, int min) {
        return new Alarm(-1, hour, min);
    }

    public static Alarm generateAlarmFromDb(long alarmId, int hour, int min) {
        return new Alarm(alarmId, hour, min);
    }

    public long getAlarmId() {
        return mAlarmId;
    }

    public int getHourIn24() {
        return mHourIn24;
    }

    public int getMinute() {
        return mMinute;
    }

    public void setAlarmId(long id) {
        mAlarmId = id;
    }

    @Override
    public int compareTo(Alarm another) {
        // Minutes since midnight, e.g. 7:30 gives 450. The id is ignored, so two alarms at the
        // same time compare as 0.
        int a = mHourIn24 * 60 + mMinute;
        int b = another.mHourIn24 * 60 + another.mMinute;
        return Integer.compare(a, b);
    }
}
