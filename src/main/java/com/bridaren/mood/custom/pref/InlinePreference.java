/*
 * Gives a plain settings row the pref_inline layout and the app's regular typeface. Each of the
 * four constructors calls applyLayout right after super, so the custom layout is set before the
 * row is ever bound. onBindViewHolder then lets the base class fill in the text and afterwards
 * sets the font on the title and summary views.
 */
package com.bridaren.mood.custom.pref;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.bridaren.mood.R;
import com.bridaren.mood.util.FontManager;

public class InlinePreference extends Preference {

    public InlinePreference(Context context, AttributeSet attrs, int defStyleAttr,
                            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyLayout();
    }


    public InlinePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyLayout();
    }


    public InlinePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyLayout();
    }


    public InlinePreference(Context context) {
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
        // The pref_inline layout must contain the framework title and summary ids; if either is
        // missing, findViewById returns null and the setTypeface calls below throw.
        TextView title = (TextView) view.findViewById(android.R.id.title);
        TextView subtitle = (TextView) view.findViewById(android.R.id.summary);
        title.setTypeface(FontManager.getRegularTypeface(getContext().getAssets()));
        subtitle.setTypeface(FontManager.getRegularTypeface(getContext().getAssets()));
    }
}
