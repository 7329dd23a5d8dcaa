// Stand-in for the Tencent QQ SDK class com.tencent.connect.UserInfo: gives the nickname of the
// local QQ user that the stand-in Tencent signed in.
package com.tencent.connect;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    private final Context context;
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.context = context;
        this.token = token;
    }

    /**
     * Answers on the UI thread: onComplete with {"nickname":...} when the token is the local
     * user's, onError otherwise.
     */
    public void getUserInfo(final IUiListener listener) {
        SharedPreferences prefs = context.getSharedPreferences(QQToken.LOCAL_USER_PREFS,
                Context.MODE_PRIVATE);
        String localOpenId = prefs.getString(QQToken.KEY_OPENID, null);
        Runnable answer;
        if (localOpenId != null && localOpenId.equals(token.getOpenId())) {
            // The JSON holds only the nickname, while the real QQ SDK fetches a fuller profile,
            // with fields such as gender and avatar URLs, from Tencent's service.
            final JSONObject info = new JSONObject();
            try {
                info.put("nickname", prefs.getString(QQToken.KEY_NICKNAME, ""));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            answer = new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(info);
                }
            };
        } else {
            answer = new Runnable() {
                @Override
                public void run() {
                    listener.onError(new UiError("not logged in"));
                }
            };
        }
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
