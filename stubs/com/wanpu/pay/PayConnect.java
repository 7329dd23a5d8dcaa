// Stand-in for the Wanpu pay SDK class com.wanpu.pay.PayConnect: takes no payment; every pay call
// answers unpaid on the UI thread.
package com.wanpu.pay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PayConnect {

    private static final int RESULT_UNPAID = -1;
    /** No pay channel was used. */
    private static final int PAY_TYPE_NONE = 0;

    private static final PayConnect instance = new PayConnect();

    public static PayConnect getInstance(Context context) {
        return instance;
    }

    public static PayConnect getInstance(String appId, String channel, Context context) {
        return instance;
    }

    public void pay(final Context context, final String orderId, String userId, final float price,
            final String goodsName, String goodsDesc, String notifyUrl,
            final PayResultListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPayFinish(context, orderId, RESULT_UNPAID, "未支付", PAY_TYPE_NONE, price, goodsName);
            }
        });
    }

    public void closePayView(Context context) {
    }

    public void close() {
    }
}
