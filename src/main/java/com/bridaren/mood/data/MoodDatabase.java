/*
 * Holds the SQL for the local SQLite store, whose four tables for journals, labels,
 * journal-to-label links and alarms are created by the nested MoodDbHelper. One MoodDatabase
 * object and one helper are shared across the process. Writes go through getWritableDatabase and
 * queries through getReadableDatabase. Query methods hand back a cursor already moved to its first
 * row, which the caller reads and closes. Values are inlined or quoted numbers, strings escaped
 * with DatabaseUtils.sqlEscapeString, or bound ? arguments.
 */
package com.bridaren.mood.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.bridaren.mood.model.Journal;
import com.bridaren.mood.model.Label;

import java.util.ArrayList;
import java.util.Date;

public class MoodDatabase {
    /**
     * Both statics are filled by getInstance. The helper is built once from the application
     * context, so it holds no shorter-lived context.
     */
    private static MoodDatabase instance;
    private static MoodDbHelper helper;

    private MoodDatabase() {
    }

    public static MoodDatabase getInstance(Context applicationContext) {
        if (instance == null) {
            instance = new MoodDatabase();
        }
        if (helper == null) {
            helper = MoodDbHelper.getInstance(applicationContext.getApplicationContext());
        }
        return instance;
    }

    /**
     * Does no work and returns the shared instance; each method opens the connection lazily
     * through the helper.
     */
    public MoodDatabase open() throws SQLException, IllegalStateException {
        return instance;
    }

    /**
     * The caller supplies JId, the TEXT primary key, so inserting an id that already exists
     * violates the key and SQLiteDatabase.insert returns -1 instead of a row id.
     */
    public long insertJournal(Journal journal) {
        ContentValues values = new ContentValues();
        values.put("JId", journal.getJId());
        values.put("Text", journal.getText());
        values.put("PreviewText", journal.getPreviewText());
        // Dates are stored as epoch milliseconds in INTEGER columns; JournalRepository turns them
        // back into Date objects when reading.
        values.put("DateModified", journal.getDateModified().getTime());
        values.put("DateOfJournal", journal.getDateOfJournal().getTime());
        values.put("DateOfJournalUtcOffset", journal.getJournalUtcOffset());
        values.put("Mood", journal.getMood());
        values.put("MoodComputedBy", journal.getMoodComputedBy());
        values.put("Social", journal.getSocial());
        values.put("SId", journal.getSId());
        values.put("SUserId", journal.getSUserId());

        return helper.getWritableDatabase().insert("Journal", null, values);
    }

    /**
     * Rewrites every column except JId, so an update never changes a journal's key; returns false
     * when no row has that JId.
     */
    public boolean updateJournal(Journal journal) {
        ContentValues values = new ContentValues();
        values.put("Text", journal.getText());
        values.put("PreviewText", journal.getPreviewText());
        values.put("DateModified", journal.getDateModified().getTime());
        values.put("DateOfJournal", journal.getDateOfJournal().getTime());
        values.put("DateOfJournalUtcOffset", journal.getJournalUtcOffset());
        values.put("Mood", journal.getMood());
        values.put("MoodComputedBy", journal.getMoodComputedBy());
        values.put("Social", journal.getSocial());
        values.put("SId", journal.getSId());
        values.put("SUserId", journal.getSUserId());
        // sqlEscapeString wraps the id in single quotes and doubles any quote inside it, so the id
        // a'b becomes 'a''b'.
        int affectedRows = helper.getWritableDatabase().update("Journal", values,
                "JId = " + DatabaseUtils.sqlEscapeString(String.valueOf(journal.getJId())), null);
        return affectedRows > 0;
    }

    public boolean deleteJournal(String journalId) {
        int affectedRows = helper.getWritableDatabase().delete("Journal",
                "JId=" + DatabaseUtils.sqlEscapeString(String.valueOf(journalId)), null);
        return affectedRows > 0;
    }

    /**
     * Both bounds are inclusive and inlined as millisecond numbers: from 1000 to 2000 gives
     * DateOfJournal >= 1000 AND DateOfJournal <= 2000, sorted newest first.
     */
    public Cursor queryJournalsBetween(Date fromDate, Date toDate) {
        String whereClause =
                "DateOfJournal >= " + fromDate.getTime() + " AND DateOfJournal <= " + toDate.getTime();
        String sortOrder = "DateOfJournal DESC";
        Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT * FROM Journal"
                        + " WHERE "
                        + whereClause
                        + " ORDER BY "
                        + sortOrder, null);
        // Leaves the cursor on its first row; on an empty result isAfterLast is true right away.
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public Cursor queryUnmoodedJournals() {
        // Selects rows whose Mood is 999, the value the mooded queries below exclude, and whose
        // MoodComputedBy is 0, across all dates, newest first.
        String whereClause = "Mood = 999 AND MoodComputedBy = 0";
        String sortOrder = "DateOfJournal DESC";
        Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT * FROM Journal"
                        + " WHERE "
                        + whereClause
                        + " ORDER BY "
                        + sortOrder, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Same inclusive range as queryJournalsBetween, with rows whose Mood is 999 left out.
     */
    public Cursor queryMoodedJournalsBetween(Date fromDate, Date toDate) {
        String whereClause =
                "DateOfJournal >= " + fromDate.getTime() + " AND DateOfJournal <= " + toDate.getTime()
                        + " AND Mood != 999";
        String sortOrder = "DateOfJournal DESC";
        Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT * FROM Journal"
                        + " WHERE "
                        + whereClause
                        + " ORDER BY "
                        + sortOrder, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public Cursor queryJournalsByLabel(Date fromDate, Date toDate, Label selectedLabel) {
        // Columns carry the table prefix because both joined tables have a JId. Since
        // JournalLabelRel's key is (JId, LId), fixing one LId yields at most one row per journal.
        String whereClause =
                "Journal.DateOfJournal >= " + fromDate.getTime()
                        + " AND Journal.DateOfJournal <= " + toDate.getTime()
                        + " AND Journal.Mood != 999"
                        + " AND JournalLabelRel.LId = " + selectedLabel.getLId();
        String sortOrder = "Journal.DateOfJournal DESC";
        // SELECT * returns the columns of both tables, so each row also carries the relation's JId
        // and LId.
        Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT * FROM Journal "
                        + " JOIN JournalLabelRel ON JournalLabelRel.JId = Journal.JId"
                        + " WHERE "
                        + whereClause
                        + " ORDER BY "
                        + sortOrder, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * JId is the primary key, so the cursor holds zero or one row.
     */
    public Cursor queryJournalById(String journalId) {
        String whereClause =
                "JId=" + DatabaseUtils.sqlEscapeString(String.valueOf(journalId));
        Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT * FROM Journal"
                        + " WHERE "
                        + whereClause, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;

    }

    public Cursor queryJournalBySocial(int social, String socialId) {
        // Social is written as a quoted literal, so social 2 gives Social = '2'. SQLite applies
        // the column's INTEGER affinity to the text before comparing, so it matches a stored 2.
        String whereClause =
                "Social = '" + social + "' AND SId = " + DatabaseUtils.sqlEscapeString(socialId);
        Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT * FROM Journal Journal"
                        + " WHERE "
                        + whereClause, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * LId is left out so AUTOINCREMENT assigns it; the return value is the new LId, or -1 on
     * failure.
     */
    public long insertLabel(Label label) {
        ContentValues values = new ContentValues();
        values.put("Icon", label.getIconId());
        values.put("Text", label.getActivityName());
        values.put("DateAdded", label.getDateAdded().getTime());
        return helper.getWritableDatabase().insert("Label", null, values);
    }

    /**
     * Changes only Icon and Text, so DateAdded and with it the label's place in the DateAdded
     * ordering stay the same.
     */
    public boolean updateLabel(Label label) {
        ContentValues values = new ContentValues();
        values.put("Icon", label.getIconId());
        values.put("Text", label.getActivityName());
        int affectedRows = helper.getWritableDatabase().update("Label", values,
                "LId = '" + label.getLId() + "'", null);
        return affectedRows > 0;
    }

    /**
     * Removes the label's journal links first, then the label. Returns true only when both deletes
     * removed rows, so deleting a label that no journal uses still removes it but returns false.
     */
    public boolean deleteLabel(long labelId) {
        int affectedRows = helper.getWritableDatabase().delete("JournalLabelRel",
                "LId='" + labelId + "'", null);
        boolean deletedJls = affectedRows > 0;

        affectedRows = helper.getWritableDatabase().delete("Label",
                "LId='" + labelId + "'", null);
        boolean deletedLabels = affectedRows > 0;
        return deletedJls && deletedLabels;
    }

    public Cursor queryLabels() {
        String sortOrder = "DateAdded DESC";
        Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT * FROM Label"
                        + " ORDER BY "
                        + sortOrder, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Ids are joined into an IN list, so [3, 7] gives LId in (3,7). Results come newest DateAdded
     * first, not in the order of the list.
     */
    public Cursor queryLabelsByIds(ArrayList<Long> labelIds) {
        String whereClause =
                "LId in (" + TextUtils.join(",", labelIds) + ")";
        String sortOrder = "DateAdded DESC";
        Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT * FROM Label"
                        + " WHERE "
                        + whereClause
                        + " ORDER BY "
                        + sortOrder, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Text and icon are passed as bound arguments, so the text needs no escaping; the icon travels
     * as a string and is compared under the column's INTEGER affinity.
     */
    public Cursor queryLabelByTextAndIcon(String activity, int icon) {
        String whereClause = "Text = ? AND Icon = ?";
        String sortOrder = "DateAdded DESC";
        Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT * FROM Label"
                        + " WHERE "
                        + whereClause
                        + " ORDER BY "
                        + sortOrder, new String[]{activity, String.valueOf(icon)});
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * CONFLICT_IGNORE lets a repeat of an existing (JId, LId) pair pass without an exception and
     * without a second row.
     */
    public long insertJournalLabel(String journalId, long labelId) {
        ContentValues values = new ContentValues();
        values.put("JId", journalId);
        values.put("LId", labelId);
        return helper.getWritableDatabase().insertWithOnConflict("JournalLabelRel", null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Removes every link of the journal; returns false if it had none.
     */
    public boolean deleteJournalLabels(String journalId) {
        int affectedRows = helper.getWritableDatabase().delete("JournalLabelRel",
                "JId =" + DatabaseUtils.sqlEscapeString(String.valueOf(journalId)), null);
        return affectedRows > 0;
    }

    public Cursor queryJournalLabels(String journalId) {
        String whereClause = "JId=" + DatabaseUtils.sqlEscapeString(String.valueOf(journalId));
        Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT * FROM JournalLabelRel"
                        + " WHERE "
                        + whereClause,
                null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * AlarmId comes from AUTOINCREMENT and is the returned row id.
     */
    public long insertAlarm(int hourIn24, int minute) {
        ContentValues values = new ContentValues();
        values.put("TimeHourIn24", hourIn24);
        values.put("TimeMinute", minute);
        return helper.getWritableDatabase().insert("Alarm", null, values);
    }

    public boolean deleteAlarm(long alarmId) {
        int affectedRows = helper.getWritableDatabase()
                .delete("Alarm", "AlarmId ='" + alarmId + "'", null);
        return affectedRows > 0;
    }

    public Cursor queryAlarms() {
        // Orders by hour, then minute: alarms at 7:45, 8:05 and 7:30 come back as 7:30, 7:45,
        // 8:05.
        String sortOrder = "TimeHourIn24 ASC, TimeMinute ASC";
        Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT * FROM Alarm"
                        + " ORDER BY "
                        + sortOrder, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }


    /**
     * Creates the schema the first time the database file is opened; kept as one instance so every
     * caller shares the same open database.
     */
    public static class MoodDbHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "Mood.db";
        /**
         * Version 1 of the schema. Raising it makes SQLiteOpenHelper call onUpgrade on existing
         * databases, and onUpgrade as shown leaves the tables as they are.
         */
        private static final int DATABASE_VERSION = 1;
        /**
         * Each fragment starts with a space so that concatenation yields well-formed SQL, such as
         * JId TEXT PRIMARY KEY, for the first Journal column.
         */
        private static final String TEXT_TYPE = " TEXT";
        private static final String INT_TYPE = " INTEGER";
        private static final String AUTO_INCREMENT = " AUTOINCREMENT";
        private static final String COMMA_SEP = ", ";
        private static final String PRIMARY_KEY = " PRIMARY KEY";

        private static MoodDbHelper instance;

        private MoodDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        public static MoodDbHelper getInstance(Context context) {
            if (instance == null) {
                instance = new MoodDbHelper(context.getApplicationContext());
            }
            return instance;
        }

        /**
         * Journal is keyed by the caller-supplied text JId, and Label and Alarm get integer
         * AUTOINCREMENT keys. JournalLabelRel holds one row per journal-label pair under its
         * composite primary key.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL( // create Journal table
                    "CREATE TABLE Journal"
                            + " ("
                            + "JId" + TEXT_TYPE + PRIMARY_KEY + COMMA_SEP
                            + "Text" + TEXT_TYPE + COMMA_SEP
                            + "PreviewText" + TEXT_TYPE + COMMA_SEP
                            + "DateModified" + INT_TYPE + COMMA_SEP
                            + "DateOfJournal" + INT_TYPE + COMMA_SEP
                            + "DateOfJournalUtcOffset" + INT_TYPE + COMMA_SEP
                            + "Mood" + INT_TYPE + COMMA_SEP
                            + "MoodComputedBy" + INT_TYPE + COMMA_SEP
                            + "Social" + INT_TYPE + COMMA_SEP
                            + "SId" + TEXT_TYPE + COMMA_SEP
                            + "SUserId" + TEXT_TYPE
                            + " );"
            );
            db.execSQL( // create Label table
                    "CREATE TABLE Label"
                            + " ("
                            + "LId" + INT_TYPE + PRIMARY_KEY + AUTO_INCREMENT + COMMA_SEP
                            + "Icon" + INT_TYPE + COMMA_SEP
                            + "Text" + TEXT_TYPE + COMMA_SEP
                            + "DateAdded" + INT_TYPE
                            + " );"
            );
            // create JournalLabelRel table
            db.execSQL(
                    "CREATE TABLE JournalLabelRel (JId TEXT, LId TEXT, "
                            + "FOREIGN KEY(JId) REFERENCES Journal(JId), "
                            + "FOREIGN KEY(LId) REFERENCES Label(LId), "
                            + "PRIMARY KEY(JId, LId));"
            );
            // create Alarm table
            db.execSQL(
                    "CREATE TABLE Alarm"
                            + " ("
                            + "AlarmId" + INT_TYPE + PRIMARY_KEY + AUTO_INCREMENT + COMMA_SEP
                            + "TimeHourIn24" + INT_TYPE + COMMA_SEP
                            + "TimeMinute" + INT_TYPE
                            + " );"
            );
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
