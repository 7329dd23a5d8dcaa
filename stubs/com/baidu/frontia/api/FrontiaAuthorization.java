// Stand-in for the Baidu Frontia SDK sign-in service com.baidu.frontia.api.FrontiaAuthorization: it
// signs in one local user, made once and kept in SharedPreferences, whatever media type is asked.
package com.baidu.frontia.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.baidu.frontia.FrontiaUser;

import java.util.UUID;

public class FrontiaAuthorization {

    public enum MediaType {
        KAIXIN, RENREN, QZONE, QQWEIBO, SINAWEIBO, BAIDU
    }

    private static final String PREFS = "frontia_local_user";
    private static final String KEY_ID = "id";
    private static final String KEY_TOKEN = "token";
    private static final String LOCAL_NAME = "本地用户";

    /** The application context given to Frontia.init, or null before it. */
    private final Context context;

    public FrontiaAuthorization(Context context) {
        this.context = context;
    }

    /**
     * Signs in the local user: its id is made on the first sign-in and kept; a new access token is
     * made after clearAllAuthorizationInfos. The listener hears onSuccess on the UI thread.
     */
    public void authorize(Activity activity, String mediaType,
            final FrontiaAuthorizationListener.AuthorizationListener listener) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        String token = prefs.getString(KEY_TOKEN, null);
        if (id == null || token == null) {
            if (id == null) {
                id = newRandomId();
            }
            token = newRandomId();
            prefs.edit().putString(KEY_ID, id).putString(KEY_TOKEN, token).commit();
        }
        final FrontiaUser user = new FrontiaUser(id);
        user.setName(LOCAL_NAME);
        user.setAccessToken(token);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(user);
            }
        });
    }

    /** Forgets the access token; the local user's id is kept. */
    public void clearAllAuthorizationInfos() {
        if (context != null) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_TOKEN)
                    .commit();
        }
    }

    private static String newRandomId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
