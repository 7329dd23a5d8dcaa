/*
 * Wraps a Handler so it stops delivering messages once the Context it was built with is gone,
 * holding that Context only weakly so pending messages do not keep it alive.
 */
package com.pridalin.zdllq.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakHandler extends Handler {
    private final WeakReference<Context> mContext;

    public WeakHandler(Context context) {
        this.mContext = new WeakReference<>(context);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void dispatchMessage(Message msg) {
        // The reference may already be cleared by garbage collection, in which case the message is
        // dropped silently.
        Context context = mContext.get();
        if (context != null) {
            //如果高于android 4.2以上，就不处理Destroyed了的Activity回来的消息
            if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && (context instanceof Activity) && ((Activity) context).isDestroyed())) {
                super.dispatchMessage(msg);
            }
        }
    }
}
