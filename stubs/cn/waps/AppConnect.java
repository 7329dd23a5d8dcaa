// Stand-in for the Waps SDK class cn.waps.AppConnect: shows no pop-up ad, offer wall or share wall
// and gives no points. Wall requests answer at once that the wall has closed; the points balance is
// always 0.
package cn.waps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Both getInstance overloads hand back one shared object and ignore their arguments, while the
 * real Waps SDK uses the app id and channel to connect to its service.
 */
public class AppConnect {

    private static final String CURRENCY_NAME = "积分";

    private static final AppConnect instance = new AppConnect();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AppListener offersCloseListener;

    public static AppConnect getInstance(Context context) {
        return instance;
    }

    public static AppConnect getInstance(String appId, String channel, Context context) {
        return instance;
    }

    public void setWeixinAppId(String weixinAppId, Context context) {
    }

    public void setCrashReport(boolean enabled) {
    }

    public void setPointsCache(boolean enabled) {
    }

    public void close() {
    }

    public void initPopAd(Context context) {
    }

    public void showPopAd(Context context) {
    }

    public void setPopAdBack(boolean back) {
    }

    public void setOffersCloseListener(AppListener listener) {
        offersCloseListener = listener;
    }

    /** Tells the offers-close listener, on the UI thread, that the wall has closed. */
    public void showOffers(Context context) {
        answerClosed();
    }

    /** Tells the offers-close listener, on the UI thread, that the wall has closed. */
    public void showShareOffers(Context context) {
        answerClosed();
    }

    /** Answers the balance, 0, on the UI thread. */
    public void getPoints(final UpdatePointsListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.getUpdatePoints(CURRENCY_NAME, 0);
            }
        });
    }

    /** Spending more than the balance of 0 fails; spending nothing answers the balance, 0. */
    public void spendPoints(final int amount, final UpdatePointsListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (amount > 0) {
                    listener.getUpdatePointsFailed("not enough points");
                } else {
                    listener.getUpdatePoints(CURRENCY_NAME, 0);
                }
            }
        });
    }

    private void answerClosed() {
        final AppListener l = offersCloseListener;
        if (l == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                l.onOffersClose();
            }
        });
    }
}
