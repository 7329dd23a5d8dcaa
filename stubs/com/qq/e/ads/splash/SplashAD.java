// Stand-in for the Tencent GDT ad SDK class com.qq.e.ads.splash.SplashAD: shows no splash ad; once
// made it answers onNoAD on the UI thread, so the caller goes on.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public class SplashAD {

    /** Error code given to onNoAD: there is no ad. */
    private static final int ERROR_NO_AD = -1;

    /**
     * The container is never touched, while the real GDT SDK puts the splash view into it.
     */
    public SplashAD(Activity activity, ViewGroup container, String appId, String posId,
            final SplashADListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAD(ERROR_NO_AD);
            }
        });
    }
}
