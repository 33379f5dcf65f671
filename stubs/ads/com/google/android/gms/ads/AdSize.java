/*
 * Stand-in for the ad library's banner sizes (stubs/ads): not the real SDK.
 */
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
}
