// Stand-in for the Tencent QQ SDK entry class com.tencent.tauth.Tencent: login signs in one local
// QQ user, made once and kept in SharedPreferences, without any QQ app or server.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

    /** Seconds a login stays valid, as QQ gives it. */
    private static final String EXPIRES_IN = "7776000";
    private static final String LOCAL_NICKNAME = "本地QQ用户";

    private static Tencent instance;

    private final Context context;
    private String openId;
    private String accessToken;
    private long expiresAt;

    private Tencent(Context context) {
        this.context = context;
    }

    /**
     * appId is ignored here, unlike the QQ SDK, which uses it to name the app being signed in to.
     */
    public static synchronized Tencent createInstance(String appId, Context context) {
        if (instance == null) {
            instance = new Tencent(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isSessionValid() {
        return openId != null && accessToken != null && System.currentTimeMillis() < expiresAt;
    }

    /**
     * Gives the listener, on the UI thread, a JSONObject with openid, access_token and expires_in
     * of the local user. The session itself is set by the caller through setOpenId/setAccessToken.
     */
    public void login(Activity activity, String scope, final IUiListener listener) {
        // activity and scope are ignored and no one is asked to sign in, unlike the QQ SDK, which
        // opens QQ or a web page and can answer onCancel or onError.
        SharedPreferences prefs = context.getSharedPreferences(QQToken.LOCAL_USER_PREFS,
                Context.MODE_PRIVATE);
        String localOpenId = prefs.getString(QQToken.KEY_OPENID, null);
        if (localOpenId == null) {
            localOpenId = newRandomHex().toUpperCase(Locale.US);
            prefs.edit().putString(QQToken.KEY_OPENID, localOpenId)
                    .putString(QQToken.KEY_NICKNAME, LOCAL_NICKNAME).commit();
        }
        final JSONObject response = new JSONObject();
        try {
            response.put("openid", localOpenId);
            response.put("access_token", newRandomHex());
            response.put("expires_in", EXPIRES_IN);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
    }

    /** No QQ activity is ever started, so there is no result to hand on. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data,
            IUiListener listener) {
        return false;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    /** @param expiresIn seconds from now, as a decimal string */
    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
        this.expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
    }

    public QQToken getQQToken() {
        return new QQToken(openId);
    }

    private static String newRandomHex() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
