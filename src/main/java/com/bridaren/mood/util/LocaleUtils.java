package com.bridaren.mood.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies the language chosen in the app (a code of lang_values such as "de" or "pt-BR") to a
 * context's resources and to the default locale, so dates and month names follow it.
 */
public class LocaleUtils {

    public static void setLocale(Context context, String langCode) {
        setLocale(context, parseLocale(langCode));
    }

    public static void setLocale(Context context, Locale locale) {
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * "pt-BR" and "pt_BR" give the language with its country; "de" the language alone.
     */
    public static Locale parseLocale(String langCode) {
        String[] parts = langCode.split("[-_]");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }

    /**
     * Index of the code that matches the current locale (the system's, or the one chosen in the
     * app): language and country first, else the language alone; -1 when none matches.
     */
    public static int findBestMatch(String[] langCodes) {
        Locale system = Locale.getDefault();
        int best = -1;
        for (int i = 0; i < langCodes.length; i++) {
            Locale locale = parseLocale(langCodes[i]);
            if (locale.equals(system)) {
                return i;
            }
            if (best < 0 && locale.getLanguage().equals(system.getLanguage())) {
                best = i;
            }
        }
        return best;
    }
}
