/*
 * Holds one journal entry for JSON mapping: its text, its tags and its date as epoch milliseconds
 * under the key date_journal. It also has a googleId marked @ExcludeField, which is reached only
 * through its accessors.
 */
package com.bridaren.mood.model.social;

import com.google.gson.annotations.SerializedName;
import com.bridaren.mood.custom.exclusion.ExcludeField;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class JourneyJournal {

    public String text;
    /**
     * Starts as an empty list rather than null.
     */
    public List<String> tags = new ArrayList<>();

    @SerializedName(value = "date_journal")
    public long dateOfJournalMs;

    @ExcludeField
    String googleId;

    /**
     * Builds a new Date from dateOfJournalMs on each call, so an unset value of zero gives the
     * epoch.
     */
    public Date getDateOfJournal() {

        return new Date(dateOfJournalMs);
    }

    public void setGoogleId(String googleId) {

        this.googleId = googleId;
    }

    public String getGoogleId() {

        return googleId;
    }
}
