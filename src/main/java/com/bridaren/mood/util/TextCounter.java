package com.bridaren.mood.util;

import java.util.Locale;

/**
 * Counts for the editor's word and character counter.
 */
public class TextCounter {

    /**
     * Words are runs of characters between whitespace; an empty or blank text has none.
     */
    public static int countWords(String text) {
        String trimmed = text.trim();
        return trimmed.isEmpty() ? 0 : trimmed.split("\\s+").length;
    }

    public static int getCharCount(String text) {
        return text.codePointCount(0, text.length());
    }

    /**
     * Chinese, Japanese and Korean text is written without spaces between words.
     */
    public static boolean isCjkLocale(Locale locale) {
        String language = locale.getLanguage();
        return language.equals("zh") || language.equals("ja") || language.equals("ko");
    }
}
