package com.bridaren.mood.custom;

/**
 * Holds three values: for a happiness badge, the text, the text colour and the icon.
 */
public class IconBadge<A, B, C> {
    public final A text;
    public final B textColor;
    public final C icon;

    public IconBadge(A text, B textColor, C icon) {
        this.text = text;
        this.textColor = textColor;
        this.icon = icon;
    }
}
