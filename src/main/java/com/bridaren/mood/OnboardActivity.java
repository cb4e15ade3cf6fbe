/*
 * Walks a first-time or returning user through five swipeable introduction pages, each built by
 * OnboardFragment from an Onboard description whose optional createOptionView supplies an extra
 * control. The welcome page offers a language spinner that restarts the activity on change, the
 * social page opens settings for import, and the AI page holds a switch that routes through
 * MoodPredictionActivity before prediction can be turned on. A cache in the pager adapter lets the
 * page listener and onResume reach the live fragment to start its animation. The bottom button
 * advances page by page and, on the last page, marks first run done and leaves.
 */
package com.bridaren.mood;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.bridaren.mood.fragment.OnboardFragment;
import com.bridaren.mood.util.AppPrefs;
import com.bridaren.mood.util.FontManager;
import com.bridaren.mood.util.LocaleUtils;

import java.util.ArrayList;
import java.util.Locale;

public class OnboardActivity extends AppCompatActivity {

    private ViewPager pager;
    private OnboardPagerAdapter adapter;
    /**
     * True when launched with an "OnboardActivity" extra; the caller is then simply returned to on
     * finish instead of starting MainActivity.
     */
    private boolean hasOnboardExtra = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboard);

        hasOnboardExtra = getIntent() != null && getIntent().hasExtra("OnboardActivity");
        setupPages();
    }

    private void setupPages() {
        Button button = (Button) findViewById(android.R.id.button1);
        button.setTypeface(FontManager.getMediumTypeface(getAssets()));

        Drawable nextIcon = getDrawable(R.drawable.ic_chevron_right).mutate();
        DrawableCompat.setTint(nextIcon, Color.WHITE);
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, nextIcon, null);

        pager = (ViewPager) findViewById(R.id.viewPager);

        // The first three pages override their option views; the last two show only title, text
        // and animation, and the page count of five is what the bottom button compares against.
        adapter = new OnboardPagerAdapter(getSupportFragmentManager(), new OnboardFragment.Onboard[]{

                new OnboardFragment.Onboard(R.string.onboard_welcome_title, R.string.onboard_welcome_text,
                        AppPrefs.FirstRunPrefs.isFirstRun(this) ? R.string.onboard_welcome_option : 0,
                        R.drawable.f1_animated) {
                    @Override
                    public View createOptionView(Context context, ViewGroup container) {
                        View view = null;
                        // isFirstRun decides both the option text above, which is 0 when not first
                        // run, and whether a view is built here; a null return leaves the page
                        // without an option control.
                        if (AppPrefs.FirstRunPrefs.isFirstRun(context)) {
                            view = LayoutInflater.from(context).inflate(R.layout.onboard_spinner, container, false);
                            Spinner spinner = (Spinner) view.findViewById(R.id.spinner);

                            String[] langArray = context.getResources().getStringArray(R.array.lang_values);
                            ArrayList<String> langs = new ArrayList<>();
                            for (String lang : langArray) {
                                // Each code is shown as its locale's name in that locale's own
                                // language, and the list keeps the lang_values order, so spinner
                                // position i maps back to lang_values[i] in the listener.
                                Locale locale = LocaleUtils.parseLocale(lang);
                                langs.add(locale.getDisplayName(locale));
                            }

                            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.spinner_item, langs);
                            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                            spinner.setAdapter(adapter);
                            int best = LocaleUtils.findBestMatch(langArray);
                            // A negative result means no match, and the spinner stays on its first
                            // item; false skips the selection animation.
                            if (best >= 0) {
                                spinner.setSelection(best, false);
                            }

                            // Spinner reports its current selection once after layout, so this
                            // listener runs even when the user has not touched it.
                            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                                    String value = getResources().getStringArray(R.array.lang_values)[position];
                                    Log.d("OnboardActivity", "Chosen lang: " + value);

                                    // Comparing with the default code keeps that first automatic
                                    // callback, and the one after a restart, from restarting
                                    // again: a restart happens only when the picked code differs
                                    // from the current one.
                                    if (!AppPrefs.getDefaultLangCode(OnboardActivity.this).equals(value)) {
                                        // language has changed, update and restart
                                        AppPrefs.setLangCode(OnboardActivity.this, value);
                                        LocaleUtils.setLocale(getBaseContext(), value);

                                        restartActivity();
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });
                        }
                        return view;
                    }
                },

                new OnboardFragment.Onboard(R.string.onboard_social_title, R.string.onboard_social_text,
                        R.string.onboard_social_option, R.drawable.f2_animated) {
                    @Override
                    public View createOptionView(Context context, ViewGroup container) {
                        View view = null;
                        if (AppPrefs.FirstRunPrefs.isFirstRun(context)) {
                            view = LayoutInflater.from(context).inflate(R.layout.onboard_social, container, false);
                            view.findViewById(R.id.buttonLogin).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Opens SettingsActivity with the import_only flag; onboarding
                                    // is not finished, so it is back on screen when settings
                                    // closes.
                                    Intent intent = new Intent(OnboardActivity.this, SettingsActivity.class);
                                    intent.putExtra("import_only", true);
                                    startActivity(intent);
                                }
                            });
                        }
                        return view;
                    }
                },

                new OnboardFragment.Onboard(R.string.onboard_ai_title, R.string.onboard_ai_text, 0,
                        R.drawable.f3_animated) {
                    // Shared by createOptionView and bindOptionView so the very same listener can
                    // be detached and reattached around programmatic changes to the switch.
                    final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Turning on is never accepted directly: the switch is flipped back
                            // off with the listener detached so this method is not reentered, then
                            // the terms screen opens with ARG_SET_PREF. The pref becomes true only
                            // if the user accepts there, and bindOptionView later shows that
                            // stored value.
                            if (isChecked) {
                                // check for terms and conditions first
                                buttonView.setOnCheckedChangeListener(null);
                                buttonView.setChecked(false);
                                // this here is the listener itself, so it reattaches the same
                                // instance.
                                buttonView.setOnCheckedChangeListener(this);
                                buttonView.invalidate();

                                Intent intent = new Intent(getApplicationContext(), MoodPredictionActivity.class);
                                intent.putExtra("ARG_SET_PREF", true);
                                startActivity(intent);
                            } else {
                                // Turning off needs no consent and is stored at once.
                                AppPrefs.PredictPrefs.setPredict(getApplicationContext(), false);
                            }
                        }
                    };

                    @Override
                    public View createOptionView(Context context, ViewGroup container) {
                        View view = LayoutInflater.from(context).inflate(R.layout.onboard_mood, container, false);

                        ((TextView) view.findViewById(R.id.textOn)).setTypeface(FontManager.getBoldTypeface(context.getAssets()));
                        ((TextView) view.findViewById(R.id.textOff)).setTypeface(FontManager.getBoldTypeface(context.getAssets()));

                        SwitchCompat switchCompat = (SwitchCompat) view.findViewById(R.id.switchCompat);
                        // The starting state comes from the stored pref, and the listener is
                        // attached only afterwards so this setChecked does not launch the terms
                        // screen.
                        switchCompat.setChecked(AppPrefs.PredictPrefs.isPredict(context));
                        switchCompat.invalidate();

                        switchCompat.setOnCheckedChangeListener(checkedChangeListener);
                        return view;
                    }

                    @Override
                    public void bindOptionView(Context context, View view) {
                        super.bindOptionView(context, view);
                        SwitchCompat switchCompat = (SwitchCompat) view.findViewById(R.id.switchCompat);
                        // Detached so the programmatic changes below neither open the terms screen
                        // nor clear the stored pref.
                        switchCompat.setOnCheckedChangeListener(null);
                        boolean predict = AppPrefs.PredictPrefs.isPredict(context);
                        // Passing through false first makes a stored true a real state change, so
                        // the switch redraws even if it already showed on.
                        switchCompat.setChecked(false);
                        switchCompat.setChecked(predict);
                        switchCompat.refreshDrawableState();
                        switchCompat.setOnCheckedChangeListener(checkedChangeListener);
                    }
                },

                new OnboardFragment.Onboard(R.string.onboard_statistic_title, R.string.onboard_statistic_text, 0,
                        R.drawable.f4_animated),

                new OnboardFragment.Onboard(R.string.onboard_habit_title, R.string.onboard_habit_text, 0,
                        R.drawable.f5_animated)
        });

        pager.setAdapter(adapter);
        // Both a fully settled scroll, where the offset is exactly 0, and a page selection start
        // the page's animation, so it plays whether the page was reached by swiping or by the
        // button; positions not in the cache are skipped.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (positionOffset == 0.0F) {
                    Fragment fragment = adapter.getCachedFragment(position);
                    if (fragment != null && fragment instanceof OnboardFragment)
                        ((OnboardFragment) fragment).startAnimation();
                }
            }

            @Override
            public void onPageSelected(int position) {
                Fragment fragment = adapter.getCachedFragment(position);
                if (fragment != null && fragment instanceof OnboardFragment)
                    ((OnboardFragment) fragment).startAnimation();

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With five pages, positions 0 to 3 advance with a smooth scroll and only position
                // 4 finishes onboarding.
                if (pager.getCurrentItem() < adapter.getCount() - 1) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                } else {
                    // Marked before leaving, so isFirstRun is false from then on, which also hides
                    // the welcome and social options on later visits.
                    AppPrefs.FirstRunPrefs.markFirstRunDone(OnboardActivity.this);

                    // return back to initially requested activity
                    if (!hasOnboardExtra) {
                        Intent intent = new Intent(OnboardActivity.this, MainActivity.class);
                        startActivity(intent);
                    }

                    finish();
                }
            }
        });
    }

    /**
     * Reuses the current intent, so the OnboardActivity extra survives the restart; the new
     * instance inflates its views again after the locale change.
     */
    private void restartActivity() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        // Restarts the current page's animation when returning from another screen such as
        // settings or the prediction terms; a page with no cached fragment is skipped.
        super.onResume();
        // Animate current fragment
        int position = pager.getCurrentItem();
        Fragment fragment = adapter.getCachedFragment(position);
        if (fragment != null && fragment instanceof OnboardFragment)
            ((OnboardFragment) fragment).startAnimation();

    }

    /**
     * Records each fragment it creates by position so the listeners can reach the live fragment;
     * getItem adds an entry and destroyItem removes it before the base class tears the page down.
     */
    private class OnboardPagerAdapter extends FragmentStatePagerAdapter {

        private SparseArray<Fragment> fragments = new SparseArray<>();
        private OnboardFragment.Onboard[] pages;

        public OnboardPagerAdapter(FragmentManager fm, OnboardFragment.Onboard[] pages) {
            super(fm);
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = OnboardFragment.newInstance(pages[position]);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * Returns null for any position whose fragment was destroyed or was not produced by
         * getItem, which is why every caller checks for null first.
         */
        @Nullable
        public Fragment getCachedFragment(int position) {
            return fragments.get(position);
        }
    }
}
