// Stand-in for the Youmi ad SDK class net.youmi.android.normal.video.VideoAdManager: loads and plays
// no video; a show request answers that playing failed, so no reward is given.
package net.youmi.android.normal.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class VideoAdManager {

    /** Error code given to onPlayFailed: there is no video. */
    private static final int ERROR_NO_AD = -1;

    public static VideoAdManager getInstance(Context context) {
        return new VideoAdManager();
    }

    public void setUserId(String userId) {
    }

    public void requestVideoAd(Context context) {
    }

    /** Answers onPlayFailed on the UI thread. */
    public void showVideoAd(Context context, VideoAdSettings settings,
            final VideoAdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPlayFailed(ERROR_NO_AD);
            }
        });
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
