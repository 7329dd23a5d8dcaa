/*
 * Runs a QQ login and reports the result to the app. On start it creates the Tencent SDK instance,
 * then either starts the SDK login or, if a session is already valid, goes straight to
 * performLogged. A successful login response reaches loginListener through onActivityResult, which
 * stores the token and openid before calling performLogged. performLogged asks the REST service
 * for the user id mapped to that openid, then fetches the QQ nickname, and passes both to the
 * listener that QQLoginHelper stored before opening this activity.
 */
package com.pridalin.zdllq.qqlogin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.Toast;

import com.pridalin.zdllq.frontia.RestTask;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

import java.net.URLEncoder;

public class QQLoginBridgeActivity extends Activity {

    private static final String AppId = "YOUR_QQ_APP_ID";// 替换成自己申请的qq登陆id

    /**
     * Shared by mTencent.login and onActivityResult; onComplete must store the token and openid
     * first, because performLogged reads the openid back from mTencent.
     */
    private IUiListener loginListener = new IUiListener() {

        @Override
        public void onComplete(Object response) {
            initOpenidAndToken((JSONObject) response);

            performLogged();
        }

        @Override
        public void onError(UiError e) {
            Toast.makeText(QQLoginBridgeActivity.this, e.errorMessage, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("QQ跳转中...");
        // mTencent is created only here, so every other method depends on onCreate having run
        // first.
        mTencent = Tencent.createInstance(AppId, getApplicationContext());
        if (!mTencent.isSessionValid()) {
            mTencent.login(this, "all", loginListener);
        } else {
            performLogged();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch on this activity's window closes it.
        finish();
        return super.onTouchEvent(event);
    }

    private Tencent mTencent;

    private void performLogged() {
        String openId = mTencent.getOpenId();
        // initOpenidAndToken sets nothing unless all three fields are present, so an incomplete
        // login response ends here with a toast and no lookup.
        if (TextUtils.isEmpty(openId)) {
            Toast.makeText(QQLoginBridgeActivity.this, "openId为空", Toast.LENGTH_SHORT).show();
        } else {
            new RestTask<JSONObject>(QQLoginBridgeActivity.this, "http://service" +
                    ".example/rest/qqlogin/finduserid?openid=" + URLEncoder.encode(openId)) {
                @Override
                protected void onPostExecuteSuc(JSONObject result) {
                    // optString gives an empty string when user_id is absent, and that value is
                    // still handed to the listener.
                    final String userId = result.optString("user_id");
                    UserInfo mInfo = new UserInfo(QQLoginBridgeActivity.this, mTencent.getQQToken());
                    mInfo.getUserInfo(new IUiListener() {

                        @Override
                        public void onComplete(Object response) {
                            JSONObject userInfo = (JSONObject) response;
                            String name = userInfo.optString("nickname");
                            // The helper's listener is static and single-use: it is cleared after
                            // the first delivery, so later responses report nothing until
                            // QQLoginHelper.login sets a new one.
                            if (QQLoginHelper.loginListener != null) {
                                QQLoginHelper.loginListener.onLogin(userId, name);
                                QQLoginHelper.loginListener = null;
                            }
                        }

                        @Override
                        public void onError(UiError e) {
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                }

                @Override
                protected JSONObject convertFromObject(Object object) throws Exception {
                    return (JSONObject) object;
                }
            }.setProgressDialog().execute();
        }
    }

    /**
     * 需要得到返回的jsonobject 中的字段
     */
    public void initOpenidAndToken(JSONObject jsonObject) {
        try {
            // getString throws on a missing key, which skips both setters, so the token and openid
            // are stored only when all three values are present and non-empty.
            String token = jsonObject.getString("access_token");
            String expires = jsonObject.getString("expires_in");
            String openId = jsonObject.getString("openid");
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
                    && !TextUtils.isEmpty(openId)) {
                mTencent.setAccessToken(token, expires);
                mTencent.setOpenId(openId);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 在调用Login的Actiivty中重写onActivityResult方法
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results with request code 11101 go to the Tencent SDK, which routes them to
        // loginListener; every result still reaches the superclass.
        if (requestCode == 11101) {
            Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
