/*
 * Immutable holder for one integer version, with VERSION_1 as the only named value.
 */
package com.bridaren.mood.model;

public class PackageInfo {

    public final static int VERSION_1 = 1;

    public final int version;

    public PackageInfo(int version) {

        this.version = version;
    }
}
