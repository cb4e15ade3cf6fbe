/*
 * Stand-in for the Crashlytics kit (obfuscated com.b.a.a_2): a kit that Fabric accepts and
 * that reports nothing.
 */
package com.b.a;

public class a_2 {
}
