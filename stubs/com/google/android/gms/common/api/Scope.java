/*
 * Stand-in for Play services' Scope: an OAuth scope asked for at sign-in.
 */
package com.google.android.gms.common.api;

public final class Scope {
    final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }
}
