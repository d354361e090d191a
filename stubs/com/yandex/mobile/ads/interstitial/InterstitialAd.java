// Stand-in for the ad SDK, which is not served here and is not rebuilt.
package com.yandex.mobile.ads.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * An ad that shows nothing: show() reports it shown and dismissed at once, from the main thread's
 * queue, as an ad the user closes would, after the caller has gone on.
 */
public class InterstitialAd {

    private InterstitialAdEventListener listener;

    public void setAdEventListener(InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdShown();
                    listener.onAdDismissed();
                }
            }
        });
    }
}
