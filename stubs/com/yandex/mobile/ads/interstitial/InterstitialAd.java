// Stand-in for the ad SDK, which is not served here and is not rebuilt.
package com.yandex.mobile.ads.interstitial;

import android.app.Activity;

/** An ad that shows nothing: show() reports it shown and dismissed at once. */
public class InterstitialAd {

    private InterstitialAdEventListener listener;

    public void setAdEventListener(InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        if (listener != null) {
            listener.onAdShown();
            listener.onAdDismissed();
        }
    }
}
