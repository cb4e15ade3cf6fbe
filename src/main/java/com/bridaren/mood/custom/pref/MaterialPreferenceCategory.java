/*
 * Styles a section header in a preference list. Every constructor points the category at the
 * pref_category layout. Each bind sets the medium typeface on the title and the regular one on the
 * summary, after the base class has filled in their text.
 */
package com.bridaren.mood.custom.pref;

import android.content.Context;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

import com.bridaren.mood.R;
import com.bridaren.mood.util.FontManager;

public class MaterialPreferenceCategory extends PreferenceCategory {

    public MaterialPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr,
                                      int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyLayout();
    }


    public MaterialPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyLayout();
    }


    public MaterialPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyLayout();
    }


    public MaterialPreferenceCategory(Context context) {
        super(context);
        applyLayout();
    }


    public void applyLayout() {
        setLayoutResource(R.layout.pref_category);
    }

    /**
     * Runs on every bind of the header row. Both lookups rely on pref_category holding views with
     * the framework title and summary ids; otherwise the typeface calls meet null.
     */
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView title = (TextView) holder.itemView.findViewById(android.R.id.title);
        TextView summary = (TextView) holder.itemView.findViewById(android.R.id.summary);
        title.setTypeface(FontManager.getMediumTypeface(getContext().getAssets()));
        summary.setTypeface(FontManager.getRegularTypeface(getContext().getAssets()));
    }
}
