/*
 * Stand-in for the ad library's listener (stubs/ads): not the real SDK.
 */
package com.google.android.gms.ads;

public class AdListener {
    public void onAdClosed() {
    }
}
