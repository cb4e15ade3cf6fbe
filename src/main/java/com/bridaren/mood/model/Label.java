/*
 * An activity label attached to journals. Its local id mLId is -1 for labels not yet stored, while
 * JSON uses the annotated names. The fields are package-private so Label$$Parcelable can read and
 * write them.
 */
package com.bridaren.mood.model;

import com.google.gson.annotations.SerializedName;
import com.bridaren.mood.custom.exclusion.ExcludeField;

import java.util.Date;

import org.parceler.Parcel;

@Parcel
public class Label {
    @ExcludeField
    long mLId;

    @SerializedName("date_added")
    Date mDateAdded;

    @SerializedName("activity_name")
    String mActivityName;

    @SerializedName("activity_icon_id")
    int mActivityIconId;

    /**
     * Used by Label$$Parcelable.read before it fills the fields; until then mLId defaults to 0,
     * not -1.
     */
    public Label() {
    }

    public Label(long lId, int iconId, String activityName, Date dateAdded) {
        mLId = lId;
        mActivityIconId = iconId;
        mActivityName = activityName;
        mDateAdded = dateAdded;
    }

    public static Label createNewLabel(int iconId, String activityName) {
        return new Label(-1, iconId, activityName, new Date());
    }

    /**
     * True once an id other than -1, the value createNewLabel uses for unsaved labels, has been
     * given.
     */
    public boolean hasLId(){
        return this.mLId != -1;
    }

    public long getLId() {
        return mLId;
    }

    public int getIconId() {
        return mActivityIconId;
    }

    public String getActivityName() {
        return mActivityName;
    }

    public Date getDateAdded() {
        return mDateAdded;
    }

    public void setLId(long lId) { mLId = lId; }

    public void setActivityName(String activityName) {
        mActivityName = activityName;
    }

    public void setActivityIconId(int iconId) {
        mActivityIconId = iconId;
    }
}
