/*
 * Models one journal entry with its text, dates, mood, labels and social-media link. The
 * SerializedName annotations give its JSON names, and the generated Journal$$Parcelable reads and
 * writes the package-private fields directly. The factory methods build new entries with a
 * time-based id and the current date as modification date. updateJournal edits an entry in place
 * and refreshes its preview and modification date. The preview is always the first 256 characters
 * of the text at most.
 */
package com.bridaren.mood.model;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.bridaren.mood.custom.exclusion.ExcludeField;

import java.util.ArrayList;
import java.util.Date;

import org.parceler.Parcel;

@Parcel
public class Journal {

    // Social media
    public static final int SOCIAL_NONE = 0;
    public static final int SOCIAL_FACEBOOK = 1;
    public static final int SOCIAL_INSTAGRAM = 2;
    public static final int SOCIAL_JOURNEY = 3;
    public static final int SOCIAL_TUMBLR = 4;
    public static final int SOCIAL_TWITTER = 5;
    public static final int SOCIAL_WORDPRESS = 6;

    // Mood computed by
    public static final int MOOD_NOT_COMPUTED = 0;
    public static final int MOOD_COMPUTED_BY_BOT = 1;
    public static final int MOOD_COMPUTED_BY_HUMAN = 2;

    // Mood values
    public static final int MOOD_NONE = 999;
    /**
     * Moods run from -2 to 2; MOOD_NONE lies well outside that range and is what social entries
     * start with.
     */
    public static final int MOOD_V_POS = 2;
    public static final int MOOD_POS = 1;
    public static final int MOOD_NEU = 0;
    public static final int MOOD_NEG = -1;
    public static final int MOOD_V_NEG = -2;

    @SerializedName("jid")
    String mJId;

    @SerializedName("text")
    String mText;

    /**
     * Derived from mText by processPreviewText or updateJournal, and has no JSON name of its own.
     */
    @ExcludeField
    String mPreviewText;

    @SerializedName("date_modified")
    Date mDateModified;

    @SerializedName("date_of_journal")
    Date mDateOfJournal;

    @SerializedName("journal_utc_offset")
    int mJournalUtcOffset;

    @SerializedName("mood")
    int mMood;

    @SerializedName("mood_computed_by")
    int mMoodComputedBy;

    /**
     * The full constructor starts this list empty. setLabels and getLabels copy it, so their
     * callers never share the journal's own list.
     */
    @SerializedName("labels")
    ArrayList<Label> mLabels;

    @SerializedName("social")
    int mSocial;

    @SerializedName("sid")
    String mSId;

    @SerializedName("s_user_id")
    String mSUserId;

    /**
     * Used by Journal$$Parcelable.read, which then fills the fields one by one; mLabels stays null
     * until set.
     */
    public Journal() {
    }

    /**
     * Always starts with an empty label list and computes the preview from the text, so labels are
     * attached afterwards with setLabels.
     */
    public Journal(String jId, String text, Date dateModified, Date dateOfJournal,
                   int journalUtcOffset, int mood, int moodComputedBy,
                   int social, String sId, String sUserId) {

        mJId = jId;
        mText = text;
        mDateModified = dateModified;
        mDateOfJournal = dateOfJournal;
        mJournalUtcOffset = journalUtcOffset;
        mMood = mood;
        mMoodComputedBy = moodComputedBy;
        mLabels = new ArrayList<>();

        mSocial = social;
        mSId = sId;
        mSUserId = sUserId;

        processPreviewText();
    }

    /**
     * A user-written entry with no social link and empty social ids. The id and the modification
     * date both come from the current time.
     */
    public static Journal createNewJournal(String text, Date dateOfJournal,
                                           int journalUtcOffset, int mood, int moodComputedBy) {
        return new Journal(generateJournalId(new Date()), text, new Date(), dateOfJournal,
                journalUtcOffset, mood, moodComputedBy, SOCIAL_NONE, "", "");
    }

    /**
     * Social entries start with MOOD_NONE and MOOD_NOT_COMPUTED, so any mood is set later through
     * setMood.
     */
    public static Journal createNewSocialJournal(String text, Date dateOfJournal,
                                                 int journalUtcOffset, int social, String sId,
                                                 String sUserId) {

        return new Journal(generateJournalId(new Date()), text, new Date(), dateOfJournal,
                journalUtcOffset, MOOD_NONE, MOOD_NOT_COMPUTED, social, sId, sUserId);
    }

    public static void updateJournal(Journal journal, String text, Date dateOfJournal,
                                     int journalUtcOffset, int mood, int moodComputedBy) {

        journal.mText = text;
        // Same 256-character cut as processPreviewText, e.g. a 300-character text keeps characters
        // 0 to 255. The text must not be null here.
        journal.mPreviewText = journal.mText.substring(0, Math.min(256, text.length()));
        journal.mDateOfJournal = dateOfJournal;
        journal.mJournalUtcOffset = journalUtcOffset;
        journal.mMood = mood;
        journal.mMoodComputedBy = moodComputedBy;
        // The modification date is reset to now on every update, while mJId and the social fields
        // stay as they were.
        journal.mDateModified = new Date();
    }

    public static String generateJournalId(Date dateCreate) {
        // The creation time in milliseconds, a hyphen, then the hex bit pattern of a random
        // double. For example, time 1000 gives "1000-" followed by up to 16 hex digits.
        return String.valueOf(dateCreate.getTime()) + "-" + Long.toHexString(Double.doubleToLongBits((Math.random())));
    }

    public String getJId() {
        return mJId;
    }

    public String getText() {
        return mText;
    }

    public String getPreviewText() {
        // Returns "" rather than null when no preview has been computed yet, e.g. on a journal
        // built with the no-argument constructor.
        return mPreviewText == null ? "" : mPreviewText;
    }

    public Date getDateModified() {
        return mDateModified;
    }

    public Date getDateOfJournal() {
        return mDateOfJournal;
    }

    public int getJournalUtcOffset() {
        return mJournalUtcOffset;
    }

    public int getMood() {
        return mMood;
    }

    public int getMoodComputedBy() {
        return mMoodComputedBy;
    }

    public ArrayList<Label> getLabels() {
        return new ArrayList<>(mLabels);
    }

    /**
     * Collects each label's local id in list order; labels never saved still carry -1 from
     * Label.createNewLabel.
     */
    public ArrayList<Long> getLabelIds() {
        ArrayList<Long> labelIds = new ArrayList<>();
        for (Label label : mLabels) {
            labelIds.add(label.getLId());
        }
        return labelIds;
    }

    public int getSocial() {
        return mSocial;
    }

    public String getSId() {
        return mSId;
    }

    public String getSUserId() {
        return mSUserId;
    }

    public void setSocial(int social, @NonNull String sId) {
        mSocial = social;
        mSId = sId;
    }

    public void setMood(int mood, int moodComputedBy) {
        mMood = mood;
        mMoodComputedBy = moodComputedBy;
    }

    public void setLabels(ArrayList<Label> labels) {
        mLabels = new ArrayList<>(labels);
    }

    public void processPreviewText() {
        // A null text gives an empty preview. Otherwise at most 256 characters are kept, so a
        // 10-character text stays whole.
        mPreviewText = mText == null ? "" : mText.substring(0, Math.min(256, mText.length()));
    }
}
