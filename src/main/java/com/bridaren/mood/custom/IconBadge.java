package com.bridaren.mood.custom;

/**
 * Holds three values: for a happiness badge, the text, the text colour and the icon.
 */
public class IconBadge<A, B, C> {
    public final A a;
    public final B b;
    public final C c;

    public IconBadge(A a, B b, C c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
