/*
 * A list-choice preference drawn with the same pref_inline layout and regular typeface as
 * InlinePreference, while ListPreference keeps value selection and storage. Every constructor
 * calls applyLayout after super. Each bind re-applies the font to the title and summary once the
 * base class has set their text.
 */
package com.bridaren.mood.custom.pref;

import android.content.Context;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.bridaren.mood.R;
import com.bridaren.mood.util.FontManager;

public class SpinnerInlinePreference extends ListPreference {

    public SpinnerInlinePreference(Context context, AttributeSet attrs, int defStyleAttr,
                                   int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyLayout();
    }


    public SpinnerInlinePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyLayout();
    }


    public SpinnerInlinePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyLayout();
    }


    public SpinnerInlinePreference(Context context) {
        super(context);
        applyLayout();
    }

    public void applyLayout() {
        setLayoutResource(R.layout.pref_inline);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View view = holder.itemView;
        // Relies on pref_inline having the framework title and summary ids; a layout without them
        // leaves these views null and the next two lines throw.
        TextView title = (TextView) view.findViewById(android.R.id.title);
        TextView subtitle = (TextView) view.findViewById(android.R.id.summary);
        title.setTypeface(FontManager.getRegularTypeface(getContext().getAssets()));
        subtitle.setTypeface(FontManager.getRegularTypeface(getContext().getAssets()));
    }
}
