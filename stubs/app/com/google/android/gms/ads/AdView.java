/*
 * Stand-in for Google Mobile Ads' banner AdView (the ad service is not rebuilt): a View on which no ad
 * ever loads, so every loadAd reports onAdFailedToLoad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {}

    public void setAdSize(AdSize adSize) {}

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // The failure comes at once, inside loadAd, unlike Google Mobile Ads, which reports it
        // later.
        if (listener != null)
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
    }

    public void resume() {}

    public void pause() {}

    public void destroy() {}
}
