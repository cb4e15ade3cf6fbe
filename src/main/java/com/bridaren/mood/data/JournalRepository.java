/*
 * Reads and writes journal entries and attaches their labels. Every read takes the same path: a
 * MoodDatabase query returns a cursor, and dispatchCursor walks it row by row. For each row,
 * toJournal builds the Journal, JournalLabelDao supplies its label ids, LabelManager turns those
 * ids into Label objects, and the result goes to a JournalCallback. collectJournals wraps that
 * callback to build a list, and isFullJournal picks the Text or PreviewText column.
 */
package com.bridaren.mood.data;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bridaren.mood.model.Journal;
import com.bridaren.mood.model.Label;

import java.util.ArrayList;
import java.util.Date;

public class JournalRepository {
    /**
     * Created by the first getInstance call; later calls return it whatever context they pass.
     */
    private static JournalRepository instance;

    private MoodDatabase moodDb;

    private JournalLabelDao labelRelDao;
    private LabelManager labelRepo;

    private JournalRepository(Context context) {
        moodDb = MoodDatabase.getInstance(context);
        labelRelDao = JournalLabelDao.getInstance(context);
        labelRepo = LabelManager.getInstance(context);
    }

    public static JournalRepository getInstance(Context context) {
        if (instance == null) {
            instance = new JournalRepository(context);
        }
        return instance;
    }

    /**
     * Writes only the Journal row and returns the new row id, or -1 from SQLite on failure such as
     * an existing JId. Label links are stored separately through JournalLabelDao.
     */
    public long addJournal(Journal journal) {
        return moodDb.insertJournal(journal);
    }

    public boolean updateJournal(Journal journal) {
        return moodDb.updateJournal(journal);
    }

    /**
     * Removes the Journal row only; its JournalLabelRel links remain until deleteJournalLabels is
     * called for the same id.
     */
    public void deleteJournal(String journalId) {
        moodDb.deleteJournal(journalId);
    }

    /**
     * Returns the first journal whose Social and SId match, with full text, or null when none
     * does.
     */
    public Journal getJournalBySocial(int social, String socialId) {
        moodDb.open();
        Cursor cursor = moodDb.queryJournalBySocial(social, socialId);
        ArrayList<Journal> journals = collectJournals(cursor, true);
        if (journals.size() > 0) {
            return journals.get(0);
        }
        return null;
    }

    /**
     * Both dates are inclusive bounds on DateOfJournal, and results come newest first.
     */
    public ArrayList<Journal> getJournals(Date fromDate, Date toDate, boolean isFullJournal) {
        moodDb.open();
        Cursor cursor = moodDb.queryJournalsBetween(fromDate, toDate);
        return collectJournals(cursor, isFullJournal);
    }

    /**
     * Same range and order as getJournals, but each full-text journal is handed over as its row is
     * read instead of being collected.
     */
    public void forEachJournal(Date fromDate, Date toDate, JournalCallback callback) {
        moodDb.open();
        Cursor cursor = moodDb.queryJournalsBetween(fromDate, toDate);
        dispatchCursor(cursor, true, callback);
    }

    public ArrayList<Journal> getUnmoodedJournals() {
        moodDb.open();
        Cursor cursor = moodDb.queryUnmoodedJournals();
        return collectJournals(cursor, true);
    }

    public ArrayList<Journal> getJournalsByLabel(Date fromDate, Date toDate, @Nullable Label selectedLabel) {
        moodDb.open();
        Cursor cursor;
        // A null label or a negative LId selects every label. Either branch drops journals whose
        // Mood is 999, and the results carry preview text only.
        if (selectedLabel == null || selectedLabel.getLId() < 0) { // get journals of all labels
            cursor = moodDb.queryMoodedJournalsBetween(fromDate, toDate);
        } else { // get journals by label
            cursor = moodDb.queryJournalsByLabel(fromDate, toDate, selectedLabel);
        }

        return collectJournals(cursor, false);
    }

    @Nullable
    public Journal getJournalById(String journalId, boolean isFullJournal) {
        moodDb.open();
        Cursor cursor = moodDb.queryJournalById(journalId);
        ArrayList<Journal> journals = collectJournals(cursor, isFullJournal);
        if (journals.size() > 0) {
            return journals.get(0);
        }
        return null;
    }

    /**
     * Each row costs two more queries, one for the label ids and one for the labels. When
     * getLabelsByIds returns null, setLabels is skipped for that journal. The cursor is closed
     * once every row has been delivered.
     */
    private void dispatchCursor(Cursor cursor, boolean isFullJournal, @NonNull JournalCallback callback) {
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Journal journal = toJournal(cursor, isFullJournal);
            ArrayList<Long> labelIds = labelRelDao.queryLabelIds(journal.getJId());
            ArrayList<Label> labels = labelRepo.getLabelsByIds(labelIds);
            if (labels != null) {
                journal.setLabels(labels);
            }
            callback.onJournal(journal);
            cursor.moveToNext();
        }
        cursor.close();
    }

    private ArrayList<Journal> collectJournals(Cursor cursor, boolean isFullJournal) {
        final ArrayList<Journal> journals = new ArrayList<>();
        JournalCallback cb = new JournalCallback() {
            @Override
            public void onJournal(Journal journal) {
                journals.add(journal);
            }
        };
        dispatchCursor(cursor, isFullJournal, cb);
        cursor.close();
        return journals;
    }

    /**
     * Reads the cursor's current row without moving it; the two date columns hold epoch
     * milliseconds and become Date objects. For example, with isFullJournal false, the Journal's
     * text is the row's PreviewText value even when the Text column holds a long entry.
     */
    private Journal toJournal(Cursor cursor, boolean isFullJournal) {
        String jId = cursor.getString(cursor
                .getColumnIndex("JId"));
        String text = isFullJournal ? cursor.getString(cursor.
                getColumnIndex("Text")) : cursor.getString(cursor.
                getColumnIndex("PreviewText"));
        long dateModified = cursor.getLong(cursor
                .getColumnIndex("DateModified"));
        long dateOfJournal = cursor.getLong(cursor
                .getColumnIndex("DateOfJournal"));
        int utcOffset = cursor.getInt(cursor
                .getColumnIndex("DateOfJournalUtcOffset"));
        int mood = cursor.getInt(cursor
                .getColumnIndex("Mood"));
        int moodComputedBy = cursor.getInt(cursor
                .getColumnIndex("MoodComputedBy"));
        int social = cursor.getInt(cursor
                .getColumnIndex("Social"));
        String sId = cursor.getString(cursor
                .getColumnIndex("SId"));
        String sUserId = cursor.getString(cursor
                .getColumnIndex("SUserId"));


        return new Journal(jId, text, new Date(dateModified), new Date(dateOfJournal),
                utcOffset, mood, moodComputedBy, social, sId, sUserId);
    }

    /**
     * Receives journals one at a time, in the order of the underlying query, each with labels
     * attached whenever LabelManager returned a list.
     */
    public interface JournalCallback {
        void onJournal(Journal journal);
    }
}
