/*
 * Stand-in for the ad library's request (stubs/ads): not the real SDK; it carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
