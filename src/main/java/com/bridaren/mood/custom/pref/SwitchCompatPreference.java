/*
 * A checkbox-backed on/off preference whose row uses the pref_switch layout, while
 * CheckBoxPreference keeps the checked state and its storage. Every constructor calls applyLayout
 * after super, so the layout is set before binding. onBindViewHolder adds the regular typeface to
 * the title and summary after the base bind.
 */
package com.bridaren.mood.custom.pref;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.bridaren.mood.R;
import com.bridaren.mood.util.FontManager;

public class SwitchCompatPreference extends CheckBoxPreference {

    public SwitchCompatPreference(Context context, AttributeSet attrs, int defStyleAttr,
                                  int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyLayout();
    }


    public SwitchCompatPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyLayout();
    }


    public SwitchCompatPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyLayout();
    }


    public SwitchCompatPreference(Context context) {
        super(context);
        applyLayout();
    }

    public void applyLayout() {
        setLayoutResource(R.layout.pref_switch);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // The base bind runs first, so the title and summary already hold their text; pref_switch
        // must contain both framework ids or setTypeface is called on null.
        super.onBindViewHolder(holder);
        View view = holder.itemView;
        TextView title = (TextView) view.findViewById(android.R.id.title);
        TextView subtitle = (TextView) view.findViewById(android.R.id.summary);
        title.setTypeface(FontManager.getRegularTypeface(getContext().getAssets()));
        subtitle.setTypeface(FontManager.getRegularTypeface(getContext().getAssets()));
    }
}
