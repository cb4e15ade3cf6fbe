/*
 * Stand-in for the Crashlytics kit: a kit that Fabric accepts and that reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
