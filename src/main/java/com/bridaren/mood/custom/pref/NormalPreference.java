/*
 * A settings row that can be gated behind a purchase. setPurchased stores the purchase state and
 * enables the row only when it is true. onBindViewHolder then applies the fonts, dims the icon of
 * a disabled row, and shows the pro badge only when the state is known and false. Until
 * setPurchased is called, the badge stays hidden and the enabled state is left as configured.
 */
package com.bridaren.mood.custom.pref;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridaren.mood.R;
import com.bridaren.mood.util.FontManager;

public class NormalPreference extends Preference {
    private View rootView;
    /**
     * Three states: null means setPurchased has not been called and the badge stays hidden, true
     * hides the badge, and false shows it.
     */
    @Nullable
    private Boolean purchased;

    public NormalPreference(Context context, AttributeSet attrs, int defStyleAttr,
                            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyLayout();
    }


    public NormalPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyLayout();
    }


    public NormalPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyLayout();
    }


    public NormalPreference(Context context) {
        super(context);
        applyLayout();
    }


    public void applyLayout() {
        setLayoutResource(R.layout.pref_normal);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        rootView = holder.itemView;
        TextView title = (TextView) rootView.findViewById(android.R.id.title);
        TextView subtitle = (TextView) rootView.findViewById(android.R.id.summary);
        TextView pro = (TextView) rootView.findViewById(R.id.pro);
        ImageView icon = (ImageView) rootView.findViewById(android.R.id.icon);
        title.setTypeface(FontManager.getRegularTypeface(getContext().getAssets()));
        subtitle.setTypeface(FontManager.getRegularTypeface(getContext().getAssets()));
        pro.setTypeface(FontManager.getMediumTypeface(getContext().getAssets()));

        // Full opacity when enabled and 45% when disabled. After setPurchased(false) the row is
        // disabled, so its icon draws at 0.45 alpha next to a visible pro badge.
        icon.setAlpha(isEnabled() ? 1.0f : 0.45f);
        if (purchased == null) {
            pro.setVisibility(View.GONE);
        } else {
            pro.setVisibility(purchased ? View.GONE : View.VISIBLE);
        }
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
        setEnabled(purchased);
    }
}
