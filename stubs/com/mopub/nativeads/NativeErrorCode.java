/*
 * Stand-in for MoPub's native ad error codes.
 */
package com.mopub.nativeads;

public enum NativeErrorCode {
    NATIVE_RENDERER_CONFIGURATION_ERROR
}
