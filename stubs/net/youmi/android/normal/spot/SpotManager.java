// Stand-in for the Youmi ad SDK class net.youmi.android.normal.spot.SpotManager: shows no
// interstitial ("spot") ad; a show request answers that it failed.
package net.youmi.android.normal.spot;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpotManager {

    /** Error code given to onShowFailed: there is no ad. */
    private static final int ERROR_NO_AD = -1;

    public static SpotManager getInstance(Context context) {
        return new SpotManager();
    }

    /** Answers onShowFailed on the UI thread. */
    public void showSpot(Context context, final SpotListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onShowFailed(ERROR_NO_AD);
            }
        });
    }

    public boolean isSpotShowing() {
        return false;
    }

    public void hideSpot() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }
}
