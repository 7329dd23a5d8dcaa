// Stand-in for the Tencent GDT ad SDK class com.qq.e.ads.interstitial.InterstitialAD: loads no ad;
// a load answers onNoAD on the UI thread, and there is never anything to show.
package com.qq.e.ads.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAD {

    /** Error code given to onNoAD: there is no ad. */
    private static final int ERROR_NO_AD = -1;

    private InterstitialADListener listener;

    /**
     * The app id and placement id are ignored, while the real GDT SDK requests an ad for that slot
     * with them.
     */
    public InterstitialAD(Activity activity, String appId, String posId) {
    }

    public void setADListener(InterstitialADListener listener) {
        this.listener = listener;
    }

    /** Answers onNoAD on the UI thread to the listener set at this call. */
    public void loadAD() {
        final InterstitialADListener l = listener;
        if (l == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onNoAD(ERROR_NO_AD);
            }
        });
    }

    /** No ad was ever received, so there is nothing to show. */
    public void show() {
    }
}
