/*
 * Publishes five launcher shortcuts, one per mood level, each opening NewMoodActivity with that
 * mood in its intent. updateShortcuts checks the platform level, builds each ShortcutInfo through
 * buildShortcut, and hands the whole set to ShortcutManager. Any exception is caught and printed,
 * so callers never see a failure.
 */
package com.bridaren.mood.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

import com.bridaren.mood.NewMoodActivity;
import com.bridaren.mood.R;
import com.bridaren.mood.model.Journal;

import java.util.Arrays;

public class ShortcutHelper {

    public static void updateShortcuts(Context context) {

        try {
            // ShortcutManager and ShortcutInfo need API 25, which matches the @TargetApi on
            // buildShortcut; when this check fails, nothing is published.
            if (SystemUtils.isAtLeastNougatMr1()) {
                ShortcutManager manager = context.getSystemService(ShortcutManager.class);

                // The ids are fixed strings, so repeated calls update the same five shortcuts
                // instead of adding new ones.
                ShortcutInfo vPositive = buildShortcut(
                        context,
                        "add_new_journal_v_pos",
                        R.string.sentiment_v_positive,
                        R.drawable.shortcuts_m1,
                        Journal.MOOD_V_POS, 1
                );

                ShortcutInfo positive = buildShortcut(
                        context,
                        "add_new_journal_pos",
                        R.string.sentiment_positive,
                        R.drawable.shortcuts_m2,
                        Journal.MOOD_POS, 2
                );

                ShortcutInfo negative = buildShortcut(
                        context,
                        "add_new_journal_neg",
                        R.string.sentiment_negative,
                        R.drawable.shortcuts_m4,
                        Journal.MOOD_NEG, 3
                );

                ShortcutInfo vNegative = buildShortcut(
                        context,
                        "add_new_journal_v_neg",
                        R.string.sentiment_v_negative,
                        R.drawable.shortcuts_m5,
                        Journal.MOOD_V_NEG, 4
                );


                ShortcutInfo neutral = buildShortcut(
                        context,
                        "add_new_journal_neu",
                        R.string.sentiment_neutral,
                        R.drawable.shortcuts_m3,
                        Journal.MOOD_NEU, 5
                );
                // setDynamicShortcuts replaces every dynamic shortcut already published. The list
                // order does not decide placement, because shortcuts are ordered by the rank set
                // on each one, which puts neutral last with rank 5 even though it is built from
                // the middle icon.
                manager.setDynamicShortcuts(Arrays.asList(vPositive, positive, negative, vNegative, neutral));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(25)
    private static ShortcutInfo buildShortcut(Context context, String id, @StringRes int labelResId,
                                              @DrawableRes int iconResId, int mood, int rank) {
        Intent intent = new Intent(context, NewMoodActivity.class);
        // ShortcutInfo requires its intent to have an action, so ACTION_VIEW is set even though
        // the explicit class already chooses the target.
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("ARG_MOOD", mood);
        // The same label resource fills both the short and the long label.
        return new ShortcutInfo.Builder(context, id)
                .setShortLabel(context.getResources().getString(labelResId))
                .setLongLabel(context.getResources().getString(labelResId))
                .setIcon(Icon.createWithResource(context, iconResId))
                .setIntent(intent)
                .setRank(rank)
                .build();
    }
}
