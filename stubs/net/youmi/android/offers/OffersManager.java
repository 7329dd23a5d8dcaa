// Stand-in for the Youmi offers SDK class net.youmi.android.offers.OffersManager: shows no offer or
// share wall and gives no points; a wall request answers at once that the wall has closed.
package net.youmi.android.offers;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import net.youmi.android.listener.Interface_ActivityListener;

public class OffersManager {

    private final Context context;

    private OffersManager(Context context) {
        this.context = context;
    }

    public static OffersManager getInstance(Context context) {
        return new OffersManager(context);
    }

    public void setCustomUserId(String userId) {
    }

    public void onAppLaunch() {
    }

    public void onAppExit() {
    }

    public void setUsingServerCallBack(boolean usingServerCallBack) {
    }

    /** @return whether WeChat sharing was set up: never, there is no share wall */
    public boolean registerToWx(String weixinAppId) {
        return false;
    }

    public void handleIntent(Intent intent) {
    }

    /** Answers onActivityDestroy on the UI thread: the wall has closed. */
    public void showOffersWall(Interface_ActivityListener listener) {
        answerClosed(listener);
    }

    /** Answers onActivityDestroy on the UI thread: the wall has closed. */
    public void showShareWall(Interface_ActivityListener listener) {
        answerClosed(listener);
    }

    private void answerClosed(final Interface_ActivityListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onActivityDestroy(context);
            }
        });
    }
}
