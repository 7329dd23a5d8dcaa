/*
 * Starts a QQ login from any activity. It keeps the caller's listener in a static field and shows
 * a notice dialog. The positive button opens QQLoginBridgeActivity, which later calls that
 * listener once with the user id and nickname and then clears it.
 */
package com.pridalin.zdllq.qqlogin;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.pridalin.zdllq.utils.BasicDialogBuilder;

public class QQLoginHelper {
    public static LoginFromQQListener loginListener;

    public static void login(final Activity context, LoginFromQQListener listener) {
        QQLoginHelper.loginListener = listener;
        new BasicDialogBuilder(context).setTitle("QQ授权登录注意")
                .setMessage("QQ授权可能会登录失败，如果提示授权失败，请重试")
                .setPositiveButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(context, QQLoginBridgeActivity.class));
                    }
                })
                .show();
    }


    public static interface LoginFromQQListener {
        void onLogin(String userId, String name);
    }
}
