/*
 * Stand-in for the ad library's banner (stubs/ads): not the real SDK. It makes no network call and
 * shows nothing; it only lets the app build and run without an ad service.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }
}
