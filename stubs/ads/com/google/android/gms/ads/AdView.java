/*
 * Stand-in for the ad library's banner (stubs/ads): not the real SDK. It makes no network call and
 * shows nothing, so it takes no height (nor width) in the layout it is added to; it only lets the
 * app build and run without an ad service.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }
}
