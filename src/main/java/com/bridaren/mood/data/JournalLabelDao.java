/*
 * Thin access layer for the JournalLabelRel table that links journals to labels, shared as one
 * lazily created instance. queryLabelIds reads the linked label ids and closes the cursor before
 * returning them.
 */
package com.bridaren.mood.data;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

public class JournalLabelDao {
    public static JournalLabelDao instance;

    private MoodDatabase moodDb;

    private JournalLabelDao(Context context) {
        moodDb = MoodDatabase.getInstance(context);
    }

    public static JournalLabelDao getInstance(Context context) {
        if (instance == null) {
            instance = new JournalLabelDao(context);
        }
        return instance;
    }

    /**
     * The table's key is the (JId, LId) pair and MoodDatabase inserts with CONFLICT_IGNORE, so
     * linking the same label twice adds no second row.
     */
    public long insertJournalLabel(String journalId, long labelId) {
        return moodDb.insertJournalLabel(journalId, labelId);
    }

    public void deleteJournalLabels(String journalId) {
        moodDb.deleteJournalLabels(journalId);
    }

    public ArrayList<Long> queryLabelIds(String journalId) {
        moodDb.open();
        Cursor cursor = moodDb.queryJournalLabels(journalId);
        return readLabelIds(cursor);
    }

    private ArrayList<Long> readLabelIds(Cursor data) {
        data.moveToFirst();
        ArrayList<Long> labelIds = new ArrayList<>();
        while (!data.isAfterLast()) {
            long labelId = data.getLong(data.getColumnIndex("LId"));
            labelIds.add(labelId);
            data.moveToNext();
        }
        data.close();
        return labelIds;
    }
}
