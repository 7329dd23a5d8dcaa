// Stand-in for the Wanpu pay SDK callback type com.wanpu.pay.PayResultListener: resultCode 0 means
// paid.
package com.wanpu.pay;

import android.content.Context;

public interface PayResultListener {
    void onPayFinish(Context context, String orderId, int resultCode, String resultString,
            int payType, float money, String goodsName);
}
