/*
 * Holds one window's browser settings: the user-agent string, proxy host, port and credentials, a
 * WAP-proxy flag and whether to save history. Values come from a JSON object, or from the app's
 * default shared preferences when that object is null or reading it throws. They can be written
 * back to either form under the same keys. Each setProxy variant clears the other proxy mode and
 * then calls the window's webCore.refreshProxy, so the owning ZDWindow must already have webCore
 * set.
 */
package com.pridalin.zdllq.window;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pridalin.zdllq.MyApp;

import org.json.JSONException;
import org.json.JSONObject;

public class ZDWindowSetting {

    private static final String Key_Setting_UA = "setting_UA";
    private static final String Key_Setting_ProxyIp = "setting_ProxyIp";
    private static final String Key_Setting_ProxyPort = "setting_ProxyPort";
    private static final String Key_Setting_ProxyUserName = "setting_ProxyUserName";
    private static final String Key_Setting_ProxyPassword = "setting_ProxyPassword";
    private static final String Key_Setting_UseWapProxy = "setting_UseWapProxy";
    private static final String Key_Setting_SaveHistory = "setting_SaveHistory";

    public ZDWindowSetting(ZDWindow zdWindow){
        this.zdWindow = zdWindow;
        initWithPreferences();
    }

    /**
     * A null json or any exception while reading it falls back to preferences. Fields already read
     * from json before the exception remain whenever their preference key is absent, because the
     * preference read uses current values as defaults.
     */
    ZDWindowSetting(ZDWindow zdWindow, JSONObject json){
        this.zdWindow = zdWindow;
        if(json == null){
            initWithPreferences();
        }else {
            try {
                initWithJson(json);
            } catch (Exception e){
                e.printStackTrace();
                initWithPreferences();
            }
        }
    }

    /**
     * The opt getters do not throw for missing keys. Each absent key keeps the current field
     * value, so a partial object leaves the field initialisers in place.
     */
    private void initWithJson(JSONObject json) throws JSONException {
        mUA = json.optString(Key_Setting_UA, mUA);
        mProxyIp = json.optString(Key_Setting_ProxyIp, mProxyIp);
        mProxyPort = json.optInt(Key_Setting_ProxyPort, mProxyPort);
        mProxyUserName = json.optString(Key_Setting_ProxyUserName, mProxyUserName);
        mProxyPassword = json.optString(Key_Setting_ProxyPassword, mProxyPassword);
        isUseWapProxy = json.optBoolean(Key_Setting_UseWapProxy, isUseWapProxy);
        isSaveHistory = json.optBoolean(Key_Setting_SaveHistory, isSaveHistory);
    }

    /**
     * Uses MyApp's context rather than a caller's. Each missing key keeps the initialiser value:
     * for example, the port stays -1 and history saving stays true.
     */
    private void initWithPreferences(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApp.getContext());
        mUA = sp.getString(Key_Setting_UA, mUA);
        mProxyIp = sp.getString(Key_Setting_ProxyIp, mProxyIp);
        mProxyPort = sp.getInt(Key_Setting_ProxyPort, mProxyPort);
        mProxyUserName = sp.getString(Key_Setting_ProxyUserName, mProxyUserName);
        mProxyPassword = sp.getString(Key_Setting_ProxyPassword, mProxyPassword);
        isUseWapProxy = sp.getBoolean(Key_Setting_UseWapProxy, isUseWapProxy);
        isSaveHistory = sp.getBoolean(Key_Setting_SaveHistory, isSaveHistory);
    }

    /**
     * commit writes synchronously on the calling thread. A null string is stored as a removal of
     * that key.
     */
    public void saveToPreferences(Context context){
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(Key_Setting_UA, mUA)
                .putString(Key_Setting_ProxyIp, mProxyIp)
                .putInt(Key_Setting_ProxyPort, mProxyPort)
                .putString(Key_Setting_ProxyUserName, mProxyUserName)
                .putString(Key_Setting_ProxyPassword, mProxyPassword)
                .putBoolean(Key_Setting_UseWapProxy, isUseWapProxy)
                .putBoolean(Key_Setting_SaveHistory, isSaveHistory)
                .commit();
    }

    private ZDWindow zdWindow;

    public boolean isSaveHistory() {
        return isSaveHistory;
    }

    public void setSaveHistory(boolean isSaveHistory) {
        this.isSaveHistory = isSaveHistory;
    }

    private boolean isSaveHistory = true; //是否保存到历史记录

    public String getUA() {
        return mUA;
    }

    public void setUA(String UA) {
        this.mUA = UA;
    }

    private String mUA = "UCWEB/2.0 (Symbian; U; S60 V1; en-US; nokia E520) U2/1.0.0 UCBrowser/8.6.0.199 U2/1.0.0 Mobile";

    /**
     * Turns WAP mode on or off and always clears the custom host, credentials and port (back to
     * -1), even when isUse is false.
     */
    public void setProxy(boolean isUse){
        isUseWapProxy = isUse;
        mProxyIp = null;
        mProxyPort = -1;
        mProxyUserName = null;
        mProxyPassword = null;
        zdWindow.webCore.refreshProxy();
    }

    public void setProxy(String ip, int port) {
        // Proxy without credentials, so both are stored as null.
        setProxy(ip, port, null, null);
    }

    /**
     * A custom proxy turns WAP mode off. refreshProxy runs last so it sees every new value.
     */
    public void setProxy(String ip, int port, String userName, String password) {
        isUseWapProxy = false;
        mProxyIp = ip;
        mProxyPort = port;
        mProxyUserName = userName;
        mProxyPassword = password;
        zdWindow.webCore.refreshProxy();
    }

    public boolean isUseWapProxy() {
        return isUseWapProxy;
    }

    public String getProxyIp() {
        return mProxyIp;
    }

    public int getProxyPort() {
        return mProxyPort;
    }

    public String getProxyUserName() {
        return mProxyUserName;
    }

    public String getProxyPassword() {
        return mProxyPassword;
    }

    private String mProxyIp; //代理的IP
    /**
     * -1 means no custom port has been set.
     */
    private int mProxyPort = -1;  //代理的端口
    private String mProxyUserName; //用户名
    private String mProxyPassword; //密码

    /**
     * Only the setProxy methods keep this flag exclusive with a custom host; both loaders can
     * restore a WAP flag and a host together.
     */
    private boolean isUseWapProxy = false;


    public JSONObject toJSON(){
        JSONObject json = null;
        try {
            // JSONObject.put with a null value removes the key, so a null host or credential is
            // omitted and later reads back as the current field value.
            json = new JSONObject()
                .put(Key_Setting_UA, mUA)
                .put(Key_Setting_ProxyIp, mProxyIp)
                .put(Key_Setting_ProxyPort, mProxyPort)
                .put(Key_Setting_ProxyUserName, mProxyUserName)
                .put(Key_Setting_ProxyPassword, mProxyPassword)
                .put(Key_Setting_UseWapProxy, isUseWapProxy)
                .put(Key_Setting_SaveHistory, isSaveHistory);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
