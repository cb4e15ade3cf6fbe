/*
 * Stand-in for MoPub's banner error codes.
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    MISSING_AD_UNIT_ID
}
