package com.bridaren.mood;

import com.bridaren.mood.data.AlarmRepository;
import com.bridaren.mood.data.JournalLabelDao;
import com.bridaren.mood.data.JournalRepository;
import com.bridaren.mood.data.LabelManager;
import com.bridaren.mood.data.MoodDatabase;
import com.bridaren.mood.util.AppPrefs;

import org.robolectric.RuntimeEnvironment;
import com.bridaren.mood.task.JourneyTask;

import java.lang.reflect.Field;

/**
 * Test helper: the app keeps its database and repositories in static singletons, which outlive
 * one Robolectric test; reset() drops them so each test starts on its own empty database, past
 * onboarding.
 */
public class TestData {

    public static void reset() throws Exception {
        clear(MoodDatabase.MoodDbHelper.class, "instance");
        clear(MoodDatabase.class, "helper");
        clear(MoodDatabase.class, "instance");
        clear(JournalRepository.class, "instance");
        clear(JournalLabelDao.class, "instance");
        clear(LabelManager.class, "instance");
        clear(AlarmRepository.class, "instance");
        clear(com.bridaren.mood.util.MoodPredictor.class, "instance");
        // Every test starts past onboarding unless it says otherwise.
        AppPrefs.FirstRunPrefs.markFirstRunDone(RuntimeEnvironment.getApplication());
        clear(JourneyTask.class, "instance");
    }

    private static void clear(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        if (old instanceof android.database.sqlite.SQLiteOpenHelper) {
            ((android.database.sqlite.SQLiteOpenHelper) old).close();
        }
        field.set(null, null);
    }
}
