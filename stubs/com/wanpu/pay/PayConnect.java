// Stand-in for the Wanpu pay SDK class com.wanpu.pay.PayConnect: takes no payment; every pay call
// answers unpaid on the UI thread. Only a test may make the next pay call succeed.
package com.wanpu.pay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PayConnect {

    private static final int RESULT_PAID = 0;
    private static final int RESULT_UNPAID = -1;
    /** No pay channel was used. */
    private static final int PAY_TYPE_NONE = 0;

    private static final PayConnect instance = new PayConnect();

    private static boolean nextPaySucceedsForTest;

    public static PayConnect getInstance(Context context) {
        return instance;
    }

    public static PayConnect getInstance(String appId, String channel, Context context) {
        return instance;
    }

    /** For tests only: the next pay call answers paid. Nothing in the app calls this. */
    public static void makeNextPaySucceedForTest() {
        nextPaySucceedsForTest = true;
    }

    public void pay(final Context context, final String orderId, String userId, final float price,
            final String goodsName, String goodsDesc, String notifyUrl,
            final PayResultListener listener) {
        final boolean paid = nextPaySucceedsForTest;
        nextPaySucceedsForTest = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPayFinish(context, orderId, paid ? RESULT_PAID : RESULT_UNPAID,
                        paid ? "支付成功" : "未支付", PAY_TYPE_NONE, price, goodsName);
            }
        });
    }

    public void closePayView(Context context) {
    }

    public void close() {
    }
}
