// Stand-in for the Tencent QQ SDK session token com.tencent.connect.auth.QQToken. Also names where
// the stand-in Tencent keeps its one local QQ user, which UserInfo reads.
package com.tencent.connect.auth;

public class QQToken {

    /** SharedPreferences file of the local QQ user, with its openid and nickname. */
    public static final String LOCAL_USER_PREFS = "tencent_local_user";
    public static final String KEY_OPENID = "openid";
    public static final String KEY_NICKNAME = "nickname";

    private final String openId;

    /**
     * Only the openid is kept; the SDK token also holds the access token.
     */
    public QQToken(String openId) {
        this.openId = openId;
    }

    public String getOpenId() {
        return openId;
    }
}
