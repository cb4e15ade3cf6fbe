/*
 * Reads and writes Label rows through one shared MoodDatabase. Every query returns a Cursor that
 * readLabels turns into Label objects and then closes. The single-label lookups take the first row
 * of a list result and give null when it is empty.
 */
package com.bridaren.mood.data;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.Nullable;

import com.bridaren.mood.model.Label;

import java.util.ArrayList;
import java.util.Date;

/**
 * Singleton over MoodDatabase's label queries. Creation is not synchronized.
 */
public class LabelManager {
    private static LabelManager instance;

    private MoodDatabase moodDb;

    private LabelManager(Context context) {
        moodDb = MoodDatabase.getInstance(context);
    }

    public static LabelManager getInstance(Context context) {
        // The context passed on the first call builds the instance, and later contexts are
        // ignored.
        if (instance == null) {
            instance = new LabelManager(context);
        }
        return instance;
    }

    public ArrayList<Label> getAllLabels() {
        return readLabels(moodDb.queryLabels());
    }

    /**
     * A null list gives no labels.
     */
    public ArrayList<Label> getLabelsByIds(@Nullable ArrayList<Long> labelIds) {
        if (labelIds == null) {
            return new ArrayList<>();
        }
        return readLabels(moodDb.queryLabelsByIds(labelIds));
    }

    @Nullable
    public Label getLabel(Long labelId) {
        // A one-element id list reuses the batch query, and a missing id gives an empty list and
        // so null.
        ArrayList<Long> ids = new ArrayList<>();
        ids.add(labelId);
        ArrayList<Label> labels = getLabelsByIds(ids);
        return labels.isEmpty() ? null : labels.get(0);
    }

    @Nullable
    public Label findLabel(String name, int iconId) {
        // When several rows share a name and icon, the first row of the cursor is returned.
        ArrayList<Label> labels = readLabels(moodDb.queryLabelByTextAndIcon(name, iconId));
        return labels.isEmpty() ? null : labels.get(0);
    }

    /**
     * A label without an id is inserted and gets its new id; a stored one is updated.
     */
    public void saveLabel(Label label) {
        if (label.hasLId()) {
            moodDb.updateLabel(label);
        } else {
            // insertLabel's return value becomes the label's id, so saving the same object again
            // updates it instead of inserting a duplicate.
            label.setLId(moodDb.insertLabel(label));
        }
    }

    public void deleteLabel(long labelId) {
        moodDb.deleteLabel(labelId);
    }

    private ArrayList<Label> readLabels(Cursor cursor) {
        ArrayList<Label> labels = new ArrayList<>();
        // On an empty cursor moveToFirst leaves it after the last row, so the loop is skipped and
        // an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Columns are looked up by name, and DateAdded holds epoch milliseconds.
            labels.add(new Label(cursor.getLong(cursor.getColumnIndex("LId")),
                    cursor.getInt(cursor.getColumnIndex("Icon")),
                    cursor.getString(cursor.getColumnIndex("Text")),
                    new Date(cursor.getLong(cursor.getColumnIndex("DateAdded")))));
            cursor.moveToNext();
        }
        // The cursor is closed here, so callers must not use it after this returns.
        cursor.close();
        return labels;
    }
}
