/*
 * Builds typefaces with Typeface.create from the platform's named families instead of loading font
 * files: sans-serif in normal, bold and italic styles, the separate sans-serif-medium family for
 * the medium weight, and serif for body text.
 */
package com.bridaren.mood.util;

import android.content.res.AssetManager;
import android.graphics.Typeface;

/**
 * The app's typefaces, taken from the system's font families.
 */
public class FontManager {

    public static Typeface getRegularTypeface(AssetManager assets) {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }

    public static Typeface getMediumTypeface(AssetManager assets) {
        // The medium weight is its own family name, because Typeface styles only offer normal,
        // bold, italic and bold italic.
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    public static Typeface getBoldTypeface(AssetManager assets) {
        return Typeface.create("sans-serif", Typeface.BOLD);
    }

    public static Typeface getItalicTypeface(AssetManager assets) {
        return Typeface.create("sans-serif", Typeface.ITALIC);
    }

    public static Typeface getBodyTypeface(AssetManager assets) {
        return Typeface.create("serif", Typeface.NORMAL);
    }
}
