package com.bridaren.mood;

import com.bridaren.mood.data.AlarmRepository;
import com.bridaren.mood.data.JournalLabelDao;
import com.bridaren.mood.data.JournalRepository;
import com.bridaren.mood.data.LabelManager;
import com.bridaren.mood.data.MoodDatabase;
import com.bridaren.mood.task.JourneyTask;
import com.bridaren.mood.util.AppPrefs;
import com.bridaren.mood.util.MoodPredictor;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
        clear(MoodPredictor.class, "instance");
        // Every test starts past onboarding unless it says otherwise.
        AppPrefs.FirstRunPrefs.markFirstRunDone(RuntimeEnvironment.getApplication());
        clear(JourneyTask.class, "instance");
    }

    /** Idles the main looper until the condition holds (background work runs on real threads), 30 s at most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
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
