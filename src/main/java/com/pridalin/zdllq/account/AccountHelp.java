/*
 * Gathers sign-in, points and VIP handling into static methods that share static state.
 * initLogedUser restores a saved user from the default SharedPreferences, makes it Frontia's
 * current account and calls checkAndSaveLogedInfo. That method starts initPoint, looks up the
 * user-info record dated by network time, may log the user out, and then calls initVip. initPoint
 * and initVip try an HTTP endpoint first and fall back to summing Frontia records. Each ends by
 * broadcasting a refresh action and calling checkAndSaveLogedInfo again, and three InitDateState
 * fields stop the repeats. Script shop downloads, uploads and edits are priced from a config
 * record and charged through changePoint, which writes point-change records.
 */
package com.pridalin.zdllq.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.waps.AppConnect;
import cn.waps.AppListener;
import cn.waps.UpdatePointsListener;

import com.baidu.frontia.Frontia;
import com.baidu.frontia.FrontiaACL;
import com.baidu.frontia.FrontiaAccount;
import com.baidu.frontia.FrontiaData;
import com.baidu.frontia.FrontiaFile;
import com.baidu.frontia.FrontiaObject;
import com.baidu.frontia.FrontiaQuery;
import com.baidu.frontia.FrontiaRole;
import com.baidu.frontia.FrontiaUser;
import com.baidu.frontia.api.FrontiaAuthorization;
import com.baidu.frontia.api.FrontiaAuthorizationListener;
import com.baidu.frontia.api.FrontiaStorageListener;
import com.pridalin.zdllq.CommonActivity;
import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.MyApp;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.RunScriptService;
import com.pridalin.zdllq.ad.ADConfiger;
import com.pridalin.zdllq.frontia.FrontiaStorageHelper;
import com.pridalin.zdllq.frontia.RestTask;
import com.pridalin.zdllq.model.ShopScript;
import com.pridalin.zdllq.model.VInfo;
import com.pridalin.zdllq.qqlogin.QQLoginHelper;
import com.pridalin.zdllq.script.ZDScriptFactory;
import com.pridalin.zdllq.script.ZDScriptManager;
import com.pridalin.zdllq.utils.BasicDialogBuilder;
import com.pridalin.zdllq.utils.MyUtils;
import com.pridalin.zdllq.utils.NetTimeHelper;
import com.pridalin.zdllq.utils.ResultTaskOld;
import com.lanvevel.http.FAXHttpUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.youmi.android.listener.Interface_ActivityListener;
import net.youmi.android.offers.OffersBrowserConfig;
import net.youmi.android.offers.OffersManager;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此类把处理用户登录的内容都集合在一起，同时也把与积分有关的内容也集合在一起
 */
public class AccountHelp {
    /**
     * FType is the field name written into every Frontia data record to tell record kinds apart.
     * The Type_ constants below are its values, and every FrontiaQuery in this class filters on
     * it, so renaming any of these strings would stop queries from matching records already
     * stored.
     */
    public static final String FType = "FType";
    public static final String Type_UserInfo = "userinfo";
    public static final String Type_PointChange = "pointchange";
    public static final String Type_VipChange = "vipchange";
    public static final String Type_ScriptComment = "script_comment";

    /**
     * UserId and ScriptId are used both as JSON keys when writing records and as query filters.
     * UserId is also the key for the saved login JSON, which initLogedUser parses back.
     */
    public static final String UserId = "userid";
    public static final String ScriptId = "scriptid";

    /**
     * FType value of configuration records; getScriptChargeInfo reads the one whose "type" field
     * is "script_charge".
     */
    public static final String AppConfig = "appcfg";//配置
    /**
     * Field of a user-info record. checkAndSaveLogedInfo logs the user out whenever it is present,
     * and adds its value to the message when it is a String.
     */
    public static final String HType = "HType";

    /**
     * Key of the access token inside the "user" JSON saved by onLoginSuccess and read back by
     * initLogedUser.
     */
    public static final String Token = "token";


    /**
     * The two refresh actions are broadcast both when loading starts and when it ends, so
     * receivers simply re-read getPointState or getVipState each time. The logout action is sent
     * by logout() and closes the account screen.
     */
    public static final String Action_RefreshPoint = "RefreshPoint";
    public static final String Action_RefreshVip = "refreshVip";
    public static final String Action_Logout = "logout";

    //安装包签名的MD5，用于校验安装包是否被修改
    public static final String s = "f815de617ed77f83d51dadfd63707bba";
    /**
     * Second accepted digest. When the running package matches it, checkS turns MyApp.LOG on,
     * which also enables isInADAndDebug.
     */
    public static final String s_d = "07d621fedccd03320069a1c88f404f81";

    /**
     * Turns an encoded message into display text through MyUtils.e, with FType as the second
     * argument. Every escaped literal passed to toasts and dialogs in this class goes through here
     * or through toastRestoreSOnUi first.
     */
    public static String restore(String keyStr) {
        return MyUtils.e(FType, keyStr);
    }

    /**
     * Returns the MD5 of the first signing certificate's char string. It returns null only when
     * the package manager cannot find this package.
     */
    private static String getS() {
        String sign = null;
        try {
            PackageManager pm = MyApp.getContext().getPackageManager();
            Signature[] ss = pm.getPackageInfo(MyApp.getContext().getPackageName(),
                    PackageManager.GET_SIGNATURES).signatures;
            sign = MyUtils.MD5(ss[0].toCharsString());
        } catch (PackageManager.NameNotFoundException e) {
        }
        return sign;
    }

    /**
     * The result is true when the digest equals s (logging off) or s_d (logging on). For s_d,
     * replacing the digest with the version code leaves exactly the version code, so the
     * comparison holds. Any other digest is left unchanged by both replace calls and handed to
     * Integer.valueOf. Callers end the process with System.exit(-1) when this returns false.
     */
    public static boolean checkS() {
        boolean check = true;
        String sign = getS();
        if (sign.equals(s)) {
            MyApp.LOG = false;
        } else {
            if (sign.equals(s_d)) {
                MyApp.LOG = true;
            }
            // Example: with version code 42 and a digest equal to s_d, the string becomes "42", i
            // is 42 and check stays true.
            int i = Integer.valueOf(sign.replace(s, MyApp.getVersionCode() + "").
                    replace(s_d, MyApp.getVersionCode() + ""));
            if (i != MyApp.getVersionCode())
                check = false;
        }
        return check;
    }

    /**
     * Forwards to isLoged; the point-change helpers call this private name.
     */
    private static boolean isLogin() {
        return isLoged();
    }

    /**
     * Returns true only if an account is already current. Otherwise it opens the login chooser and
     * returns false at once, without waiting, so callers must stop and let the user repeat the
     * action after signing in.
     */
    public static boolean checkLogin(Activity context) {
        boolean isL = false;
        if (isLogin()) {//已登录
            isL = true;
        } else {//未登录，询问登录
            login(context);
        }
        return isL;
    }

    /**
     * Clears the saved "user" entry so initLogedUser restores nothing on the next start. The steps
     * below reset every cache and state, so a later login reloads everything from scratch.
     */
    public static void logout() {
        PreferenceManager.getDefaultSharedPreferences(MyApp.getContext()).edit()
                .putString("user", null).commit();
        // With both caches null, getPoint returns -1 and isVip returns false until a new login
        // reloads them.
        pointJson = null;
        vipInfoJson = null;

        //重置状态
        checkedLogedInfoState = InitDateState.PreToInit;
        // PreToInit rather than InitFail, so the status text reads "please wait" and the guard in
        // checkAndSaveLogedInfo lets the next login run.
        initPointState = InitDateState.PreToInit;
        initVipState = InitDateState.PreToInit;

        // This must run before the current account is cleared, because setBDPushId only writes to
        // the user-info record while an account is current.
        setBDPushId("", "");//清除推送的id

        // From here on isLoged is false, and getLogedUserId returns an empty string.
        Frontia.setCurrentAccount(null);
        //提示
        MainActivityZDLLQ.getInstance().sendBroadcast(new Intent(Action_Logout));
        //清权限
        Frontia.getAuthorization().clearAllAuthorizationInfos();

        // Runs after vipInfoJson was cleared, so the saved last-login VIP flag becomes false and
        // the service is restarted without VIP.
        refreshNotifiBarServiceAndSaveVipInfo();
    }

    /**
     * Saves id, token and name as JSON under "user", in exactly the shape initLogedUser parses. A
     * failure while saving is only printed, and the login still goes on to the toast, the info
     * check and the account screen.
     */
    private static void onLoginSuccess(final Activity context, FrontiaUser user) {
        //保存登录信息
        try {
            JSONObject save = new JSONObject();
            save.put(UserId, user.getId());
            save.put(Token, user.getAccessToken());
            save.put("name", user.getName());
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("user", save.toString()).apply();
            //
            Frontia.setCurrentAccount(user);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ///登录成功
        Toast.makeText(MyApp.getContext(), "已登录:\n" + user.getName(),
                Toast.LENGTH_SHORT).show();
        //检查是否登录按设备，初始化积分、VIP，并保存VIP信息
        checkAndSaveLogedInfo();
        //打开帐户信息
        openAccountActivity(context);
    }

    /**
     * Chooses whether the QQ entry in the chooser uses QQLoginHelper or Frontia authorization. It
     * starts true and is overwritten once by the asynchronous result of the static block below.
     */
    private static boolean QQSSOLogin = true;

    static {
        // Runs once, when the class is first loaded. A null result or a failed request keeps the
        // default, and setToast(false) keeps failures silent.
        new RestTask<Boolean>(null, "http://service.example/rest/qqlogin/ssoenable") {
            @Override
            protected void onPostExecuteSuc(Boolean o) {
                if (o != null) {
                    QQSSOLogin = o;
                }
            }

            @Override
            protected Boolean convertFromObject(Object object) throws Exception {
                return (Boolean) object;
            }
            //不提示结果
        }.setToast(false).execute();
    }

    /**
     * Parallel to mediaTypesValue: the dialog lists the labels, and the clicked index picks the
     * media type at the same position. Both arrays must keep the same order and length.
     */
    private static String[] mediaTypes = new String[]{
            FrontiaAuthorization.MediaType.KAIXIN.toString(),
            FrontiaAuthorization.MediaType.RENREN.toString(),
            FrontiaAuthorization.MediaType.QZONE.toString(),
            FrontiaAuthorization.MediaType.QQWEIBO.toString(),
            FrontiaAuthorization.MediaType.SINAWEIBO.toString(),
            FrontiaAuthorization.MediaType.BAIDU.toString(),
    };
    /**
     * Label compared case-insensitively with the clicked entry to send the QZONE position to
     * QQLoginHelper.
     */
    private static String mediaTypesValueQQ = "QQ";
    private static String[] mediaTypesValue = new String[]{
            "开心网", "人人网", mediaTypesValueQQ, "腾讯微博", "新浪微博", "百度"
    };

    /**
     * Shows the chooser of sign-in services. On success either path ends in onLoginSuccess.
     * Exceptions thrown while starting a login are swallowed, so a failed start just leaves the
     * dialog closed.
     */
    private static void login(final Activity context) {
        new BasicDialogBuilder(context).setTitle("使用授权账户登录")
                .setItems(mediaTypesValue, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (QQSSOLogin && mediaTypesValueQQ.equalsIgnoreCase(mediaTypesValue[which])) {
                                //qq登录
                                QQLoginHelper.login(context, new QQLoginHelper.LoginFromQQListener() {
                                    @Override
                                    public void onLogin(String openId, String name) {
                                        // The account is built locally: its id is the QQ openId,
                                        // and its access token is the literal "token".
                                        FrontiaUser user = new FrontiaUser(openId);
                                        user.setName(name);
                                        user.setAccessToken("token");
                                        onLoginSuccess(context, user);
                                    }
                                });
                            } else {
                                Frontia.getAuthorization().authorize(context, mediaTypes[which],
                                        new FrontiaAuthorizationListener.AuthorizationListener() {
                                            // Guards against the listener reporting success more
                                            // than once, which would save the user and open the
                                            // account screen twice.
                                            private boolean isSuced = false;

                                            @Override
                                            public void onSuccess(FrontiaUser result) {
                                                if (isSuced) {
                                                    if (MyApp.LOG)
                                                        Log.e("AccountLogin", "onSuccess,but has onSuccessed?break");
                                                    return;
                                                }
                                                isSuced = true;
                                                onLoginSuccess(context, result);
                                            }

                                            @Override
                                            public void onFailure(int errCode, String errMsg) {
                                                // Failures only show the message; cancelling does
                                                // nothing, so the user can simply open the chooser
                                                // again.
                                                Toast.makeText(MyApp.getContext(), "登录出错:\n" + errMsg,
                                                        Toast.LENGTH_SHORT).show();
                                            }

                                            @Override
                                            public void onCancel() {

                                            }
                                        });
                            }
                        } catch (Exception e) {

                        }
                    }
                }).setNegativeButton(null)
                .create().show();
    }

    /**
     * 从本地恢复上次登录的用户，并检查登录信息、初始化积分、VIP。
     */
    public static boolean initLogedUser() {
        //检查是否自己修改
        if (!checkS()) System.exit(-1);
        //
        boolean isOk = true;
        // Any missing key or malformed saved JSON throws into the catch, which logs out to discard
        // the bad entry and returns false.
        try {
            //
            String userStr = PreferenceManager.getDefaultSharedPreferences(MyApp.getContext())
                    .getString("user", null);
            // The null check means a user who never signed in gets true back with no account set.
            if (userStr != null) {//登陆过
                JSONObject save = new JSONObject(userStr);
                FrontiaUser user = new FrontiaUser(save.getString(UserId));
                user.setAccessToken(save.getString(Token));
                user.setName(save.getString("name"));
                //
                Frontia.setCurrentAccount(user);
                //检查是否登录按设备，初始化积分、VIP，并保存VIP信息
                checkAndSaveLogedInfo();
            }

        } catch (Exception e) {
            // Printing alone would keep the broken entry, so logout() also removes it from
            // preferences.
            e.printStackTrace();
            logout();
            isOk = false;
        }
        return isOk;
    }

    /**
     * True only when logging is on (the s_d-signed package) and the current id is one of these two
     * ids. Such accounts skip point charges and download fees, and only they can run
     * delFakeScript. With no account, the id is an empty string and the result is false.
     */
    public static boolean isInADAndDebug() {
        return MyApp.LOG && (getLogedUserId().equals("100000001") || getLogedUserId().equals("100000002"));
    }

    /**
     * Compares the current account's id with userid. If looking up the account throws, the user is
     * treated as not logged in.
     */
    public static boolean isLogedUser(String userid) {
        FrontiaAccount myAccount = null;
        try {
            myAccount = Frontia.getCurrentAccount();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return myAccount != null && myAccount.getId().equals(userid);
    }

    /**
     * Returns an empty string rather than null when no account is set, because the
     * NullPointerException is caught. This keeps URL concatenation and the equals calls in this
     * class away from null.
     */
    public static String getLogedUserId() {
        String id = "";
        try {
            id = Frontia.getCurrentAccount().getId();
        } catch (Exception e) {
        }
        return id;
    }

    /**
     * Lookup errors count as not logged in.
     */
    public static boolean isLoged() {
        boolean isLogined = false;
        try {
            if (Frontia.getCurrentAccount() != null)
                isLogined = true;
        } catch (Exception e) {
        }
        return isLogined;
    }

    public static String getLogedUserName() {
        String name = "";
        try {
            name = Frontia.getCurrentAccount().getName();
        } catch (Exception e) {
        }
        return name;
    }

    /**
     * Frontia role granted read and write rights in every owner-scoped ACL built below. This lets
     * an administrator account change any user's records.
     */
    private static FrontiaAccount admin = new FrontiaRole("admin");

    /**
     * 数据所有者可写，其他人的不可写，所有人可读
     */
    public static void setPublicRPrivateWACL(FrontiaObject data) {
        // Does nothing when no account is current, so the record keeps its default ACL. For
        // FrontiaData the ACL JSON is also stored in the "_acl" field next to setACL; a
        // FrontiaFile only gets setACL.
        FrontiaAccount myAccount = null;
        try {
            myAccount = Frontia.getCurrentAccount();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (myAccount != null) {
            FrontiaACL ACL = new FrontiaACL();
            ACL.setPublicReadable(true);
            ACL.setAccountWritable(myAccount, true);
            ACL.setAccountWritable(admin, true);
            if (data instanceof FrontiaData) {
                ((FrontiaData) data).put("_acl", ACL.toJSON());
            }
            data.setACL(ACL);
        }
    }

    /**
     * 任何人都可读可写
     */
    public static void setPublicRWACL(FrontiaObject data) {
        // Needs no current account, so it always applies. Shop script records use it, which lets
        // another user's download update their "downcount" field.
        FrontiaACL ACL = new FrontiaACL();
        ACL.setPublicReadable(true);
        ACL.setPublicWritable(true);
        if (data instanceof FrontiaData) {
            ((FrontiaData) data).put("_acl", ACL.toJSON());
        }
        data.setACL(ACL);
    }

    /**
     * 只有拥有者和管理员才可读可写
     */
    public static void setPrivateRWACL(FrontiaObject data) {
        // Readable and writable only by the owner and the admin role; does nothing when no account
        // is current.
        FrontiaAccount myAccount = null;
        try {
            myAccount = Frontia.getCurrentAccount();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (myAccount != null) {
            FrontiaACL ACL = new FrontiaACL();
            ACL.setAccountReadable(myAccount, true);
            ACL.setAccountReadable(admin, true);
            ACL.setAccountWritable(myAccount, true);
            ACL.setAccountWritable(admin, true);
            if (data instanceof FrontiaData) {
                ((FrontiaData) data).put("_acl", ACL.toJSON());
            }
            data.setACL(ACL);
        }
    }

    /**
     * 只有拥有者和管理员才可读,拥有者不可写
     */
    public static void setPrivateRACL(FrontiaObject data) {
        // The owner may read but not write, while admin may do both. changePoint uses this for
        // point-change records, so users cannot edit their own balance entries.
        FrontiaAccount myAccount = null;
        try {
            myAccount = Frontia.getCurrentAccount();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (myAccount != null) {
            FrontiaACL ACL = new FrontiaACL();
            ACL.setAccountReadable(myAccount, true);
            ACL.setAccountReadable(admin, true);
            ACL.setAccountWritable(myAccount, false);
            ACL.setAccountWritable(admin, true);
            if (data instanceof FrontiaData) {
                ((FrontiaData) data).put("_acl", ACL.toJSON());
            }
            data.setACL(ACL);
        }
    }

    /**
     * Same rules for an explicit user id, used when writing point records for someone other than
     * the signed-in user, such as an author's share or a penalty.
     */
    public static void setPrivateRACL(String userId, FrontiaObject data) {
        FrontiaUser owner = new FrontiaUser(userId);
        FrontiaACL ACL = new FrontiaACL();
        ACL.setAccountReadable(owner, true);
        ACL.setAccountReadable(admin, true);
        ACL.setAccountWritable(owner, false);
        ACL.setAccountWritable(admin, true);
        if (data instanceof FrontiaData) {
            ((FrontiaData) data).put("_acl", ACL.toJSON());
        }
        data.setACL(ACL);
    }

    /**
     * 不管成功与否，本地都记录
     */
    private static String lastBaiduUserId;
    /**
     * Together with lastBaiduUserId this remembers the last pair written. It is set before the
     * update's result is known, so a failed write is not retried for the same pair.
     */
    private static String lastBaiduChannelId;

    /**
     * Null arguments are ignored, and an unchanged pair is skipped. The update uses $set so only
     * the two push fields change on the current user's user-info record. All errors are swallowed.
     */
    public static void setBDPushId(String userId, String channelId) {
        if (userId == null || channelId == null) return;
        if (userId.equals(lastBaiduUserId) && channelId.equals(lastBaiduChannelId)) return;
        //
        try {
            FrontiaAccount account = Frontia.getCurrentAccount();
            if (account != null) {
                //保存或更新baidu
                lastBaiduUserId = userId;
                lastBaiduChannelId = channelId;
                FrontiaData modify = new FrontiaData();
                modify.put("baiduUserId", userId);
                modify.put("baiduChannelId", channelId);
                FrontiaData newData = new FrontiaData();
                newData.put("$set", modify.toJSON());
                FrontiaStorageHelper.updateData(new FrontiaQuery().
                                equals(UserId, account.getId()).equals(FType, Type_UserInfo),
                        newData, null);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 更新当前登录用户的属性
     */
    @SuppressWarnings("unused")
    private static void updateLogedUserAttr(Map<String, Object> map) {
        // Unlike setBDPushId, this lets an exception from the account lookup reach the caller.
        // $set keeps every field not in the map.
        FrontiaAccount account = Frontia.getCurrentAccount();
        if (account != null) {
            FrontiaData modify = new FrontiaData();
            modify.putAll(map);
            FrontiaData newData = new FrontiaData();
            newData.put("$set", modify.toJSON());
            FrontiaStorageHelper.updateData(new FrontiaQuery().
                            equals(UserId, account.getId()).equals(FType, Type_UserInfo),
                    newData, null);
        }
    }

    /**
     * PreToInit: never loaded, or reset by logout. Initing: a request is in flight. Inited: the
     * data is ready. InitFail: the last attempt failed, and the next call may retry.
     */
    public enum InitDateState {PreToInit, Initing, Inited, InitFail}

    /**
     * Guards checkAndSaveLogedInfo. Initing and Inited make it return early. This ends the loop in
     * which initPoint and initVip call back into it after every success.
     */
    private static InitDateState checkedLogedInfoState = InitDateState.PreToInit;

    /**
     * Set from the user-info record when one is found; it falls back to 0 when the field is
     * missing or cannot be parsed.
     */
    private static Long lastSharedTime;//最后一次分享时间
    /**
     * 检查是否登录按设备，初始化积分、VIP，并保存VIP信息
     * <p/>
     * 检查规则：同一天在不同设备登录则登出
     * <p/>
     * 自动把信息保存到服务器,并加设备信息
     */
    public static void checkAndSaveLogedInfo() {
        // Only PreToInit and InitFail go on, so a failed check is retried by the next caller, such
        // as the end of initVip.
        if (checkedLogedInfoState == InitDateState.Inited
                || checkedLogedInfoState == InitDateState.Initing) {//检查失败则重试
            return;
        }
        //检查是否自己修改
        if (!checkS()) System.exit(-1);
        //
        FrontiaAccount account = null;
        try {
            account = Frontia.getCurrentAccount();
        } catch (Exception e) {
            e.printStackTrace();
        }
        //
        if (account != null) {
            //初始化积分(已初始化则不再重复,否则其成功后的重试会不停循环)
            if (initPointState != InitDateState.Inited) initPoint();
            //
            checkedLogedInfoState = InitDateState.Initing;
            // The account captured when the check started is the one queried and updated, even if
            // the current account changes before the callbacks run.
            final FrontiaAccount finalAccount = account;

            // Login days are compared using network time, not the device clock. If network time
            // cannot be fetched, the state becomes InitFail and VIP is still loaded.
            NetTimeHelper.getNetTime(true, true, new NetTimeHelper.NetTimeListener() {
                @Override
                public void onSuccess(final long netTime) {
                    //查询登录信息
                    FrontiaQuery query = new FrontiaQuery().
                            equals(UserId, finalAccount.getId()).
                            equals(FType, Type_UserInfo);
                    // Looks up this user's user-info records. When several are returned,
                    // guessUserDataItemFromList picks the most recent one.
                    FrontiaStorageHelper.findData(query, 2, null, new FrontiaStorageListener.DataInfoListener() {
                        @Override
                        public void onFailure(int errCode, String errMsg) {
                            //VIP已初始化则不再重复,否则其成功后的重试会不停循环
                            if (initVipState != InitDateState.Inited) initVip();
                            //
                            checkedLogedInfoState = InitDateState.InitFail;
                            // Only an invalid-token error shows the re-login toast. Other errors
                            // fail silently, and InitFail allows a retry on the next call.
                            if (errCode == FrontiaStorageHelper.Error_Invalid_Access_Token) {
                                MainActivityZDLLQ.getInstance().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(MainActivityZDLLQ.getInstance(),
                                                "用户登陆授权信息过期或无效\n积分、商城等部分功能将会异常\n请重新登陆",
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onSuccess(List<FrontiaData> frontiaDatas) {
                            // No record yet means a first login. A new user-info record is
                            // inserted with public read and owner-or-admin write rights, and the
                            // insert's result is ignored.
                            if (frontiaDatas.size() == 0) {
                                FrontiaData newData = new FrontiaData();
                                newData.put(UserId, finalAccount.getId());
                                newData.put(FType, Type_UserInfo);
                                newData.put("name", finalAccount.getName());
                                newData.put("device", MyApp.imei());
                                newData.put("version", MyApp.getVersionName());
                                newData.put("lastLogedTime", netTime);
                                setPublicRPrivateWACL(newData);
                                //不处理结果,失败了下次还会插入
                                FrontiaStorageHelper.insertData(newData, null);
                                // Marked Inited before the insert completes, so a failed insert is
                                // only retried after the next app start or a logout.
                                checkedLogedInfoState = InitDateState.Inited;
                                OffersManager.getInstance(MainActivityZDLLQ.getInstance()).
                                        setCustomUserId(finalAccount.getId());
                                initVip();
                            } else {
                                // Several records can exist; the one with the largest
                                // lastLogedTime is used for the checks below.
                                FrontiaData dataItem = guessUserDataItemFromList(
                                        frontiaDatas);
                                try {
                                    lastSharedTime = MyUtils.parseLong(dataItem.get("lastSharedTime"));
                                } catch (Exception e) {
                                    lastSharedTime = 0L;
                                }

                                // The device id compared with the stored "device" and written back
                                // later.
                                String imei = MyApp.imei();
                                try {
                                    Object obj = dataItem.get(HType);
                                    // Any HType value forces a logout, shows the message in a
                                    // dialog and a toast, and leaves the state at InitFail.
                                    if (obj != null) {//有HType标记则登出
                                        logout();
                                        final Object htype = obj;
                                        MainActivityZDLLQ.getInstance().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                String toastMsg = restore("\u763d\u9612\u5948\u8d55\uff7f\u5f15\u5219\u8d5f\u6247\u5d97\u88ed\u5243\u4e43\u9ea1\u5468\u5313");
                                                if (htype instanceof String) {
                                                    toastMsg += "\n" + restore("\u53d9\u56b4\uff63") + String.valueOf(htype);
                                                }
                                                new BasicDialogBuilder(MainActivityZDLLQ.getInstance())
                                                        .setTitle(R.string.Commons_Prompt).setMessage(toastMsg)
                                                        .setPositiveButton(null).create().show();
                                                //
                                                MyApp.toastOnUi(toastMsg);
                                            }
                                        });
                                        checkedLogedInfoState = InitDateState.InitFail;
                                        return;
                                    }
                                    // A missing lastLogedTime makes the unboxing in new Date
                                    // throw. The catch below then lets the login continue as if
                                    // there were no conflict.
                                    Long lastLogedTime = MyUtils.parseLong(dataItem.get("lastLogedTime"));
                                    final String lastDevice = String.valueOf(dataItem.get("device"));
                                    // The deprecated Date getters use the device time zone, so
                                    // "same day" means the same calendar date there. Example: a
                                    // previous login at 23:50 and this one at 00:10 the next day
                                    // have different dates, so no logout happens.
                                    Date date = new Date(netTime);
                                    Date lastLoginDate = new Date(lastLogedTime);

                                    // The rule: same calendar date and a different device id means
                                    // the account is in use elsewhere, so this device is logged
                                    // out.
                                    if (lastLogedTime != null &&
                                            date.getYear() == lastLoginDate.getYear()
                                            && date.getMonth() == lastLoginDate.getMonth() &&
                                            date.getDate() == lastLoginDate.getDate()//同一天登录
                                            && !imei.equals(lastDevice)//设备不同，则自动登出
                                            ) {
                                        // Logs out first, then shows the previous time, the
                                        // previous device and this device in a dialog and a toast
                                        // on the UI thread.
                                        logout();
                                        //检查并提示
                                        final Long finalLastLogedTime = lastLogedTime;
                                        MainActivityZDLLQ.getInstance().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                //toast只能在主线程运行
                                                String toastMsg = restore("\u763d\u9612\u5948\u8d55\uff7f\u6b89\u597d\u5393\u808d\u574d\u4e46\u4e7e\u8bc7\u5977\u4e6f\u763d\u9612");
                                                toastMsg += "\n" + restore("\u4e4c\u6b75\u7602\u5f25\uff7f") + MyUtils.formatShowedTime(finalLastLogedTime);
                                                toastMsg += "\n" + restore("\u4e4c\u6b75\u8bc7\u5977\uff7f") + lastDevice;
                                                toastMsg += "\n" + restore("\u5f15\u5219\u8bc7\u5977\uff7f") + imei;
                                                new BasicDialogBuilder(MainActivityZDLLQ.getInstance())
                                                        .setTitle(R.string.Commons_Prompt).setMessage(toastMsg)
                                                        .setPositiveButton(null).create().show();
                                                //
                                                MyApp.toastOnUi(toastMsg);
                                            }
                                        });
                                        // InitFail here, combined with logout resetting the state,
                                        // means a new login runs the whole check again.
                                        checkedLogedInfoState = InitDateState.InitFail;
                                        return;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                //
                                checkedLogedInfoState = InitDateState.Inited;
                                //用户login
                                String userId = getLogedUserId();
                                // Gives the offer-wall SDK the user id and enables server
                                // callbacks, so points earned there can be credited to this
                                // account. The wall's own points layout is hidden.
                                OffersManager.getInstance(MainActivityZDLLQ.getInstance()).
                                        setCustomUserId(userId);
                                //
                                OffersManager.getInstance(MainActivityZDLLQ.getInstance()).onAppLaunch();
                                OffersManager.getInstance(MainActivityZDLLQ.getInstance()).setUsingServerCallBack(true);
                                OffersBrowserConfig.getInstance(MainActivityZDLLQ.getInstance()).
                                        setPointsLayoutVisibility(false);

                                //更新用户登录数据,用$set只更新这些字段
                                FrontiaData modify = new FrontiaData();
                                modify.put("name", finalAccount.getName());
                                modify.put("device", imei);
                                modify.put("version", MyApp.getVersionName());
                                modify.put("lastLogedTime", netTime);
                                FrontiaData newData = new FrontiaData();
                                newData.put("$set", modify.toJSON());
                                // Matches by the current id from getLogedUserId rather than
                                // finalAccount; the two are the same unless the account changed
                                // meanwhile.
                                FrontiaStorageHelper.updateData(new FrontiaQuery().
                                        equals(UserId, userId).equals(FType, Type_UserInfo), newData, null);
                                //初始化VIP
                                initVip();
                            }
                        }
                    });
                }

                @Override
                public void onFailure() {
                    // Also the path taken when the device has no network. VIP is still loaded, and
                    // initVip has its own network-time fallback.
                    checkedLogedInfoState = InitDateState.InitFail;
                    if (initVipState != InitDateState.Inited) initVip();
                }
            });
        }
    }

    /**
     * Returns null for a null or empty list. Otherwise it returns the item with the largest
     * positive lastLogedTime, keeping the first item when none has one. Items without a time are
     * skipped. Example: times 100, missing and 300 give the third item; all missing gives the
     * first.
     */
    private static FrontiaData guessUserDataItemFromList(
            List<FrontiaData> frontiaDatas) {
        if (frontiaDatas == null || frontiaDatas.size() == 0)
            return null;
        FrontiaData dataItem = frontiaDatas.get(0);
        try {
            if (frontiaDatas.size() > 1) {//只在多个数据时需要检查
                Long maxItem = 0L;
                for (FrontiaData eachItem : frontiaDatas) {
                    Long itemLogedTime =
                            MyUtils.parseLong(eachItem.get("lastLogedTime"));
                    if (itemLogedTime != null && itemLogedTime > maxItem) {
                        maxItem = itemLogedTime;
                        dataItem = eachItem;
                    }
                }
            }
        } catch (Exception e) {
            //不处理
        }
        return dataItem;
    }

    /**
     * Holds the VIP JSON, either the server's reply (isVip, limitTime and optional msg) or one
     * built by initVipInfoWithFrontiaApi. It is null after logout.
     */
    private static JSONObject vipInfoJson;

    /**
     * Maps the load state to status text. Once loaded, a limit of null or 0 means an ordinary
     * user, and a negative limit shows the server's msg. A positive limit shows the expiry when
     * isVip is true, and the expired text otherwise.
     */
    public static String getVipState() {
        String VipState;
        if (initVipState == InitDateState.PreToInit) {
            VipState = "请稍后...";
        } else if (initVipState == InitDateState.Initing) {
            VipState = "正在刷新...";
        } else if (initVipState == InitDateState.InitFail) {
            VipState = "初始化失败,请重试";
        } else {
            Long limitTime = getVipLimitTime();
            if (limitTime == null || limitTime == 0) {
                VipState = "普通用户";
            } else if (limitTime < 0) {
                VipState = "数据异常";
                try {
                    if (vipInfoJson != null) {
                        VipState = vipInfoJson.optString("msg", VipState);
                    }
                } catch (Exception e) {
                }
            } else {
                // The VIP flag comes from the JSON, not from comparing limitTime with the clock,
                // so the server or the fallback decides expiry.
                VipState = isVip() ?
                        ("VIP(" + MyUtils.formatShowedTimeH(limitTime) + "到期)") :
                        "普通用户(会员已过期)";
            }
        }
        return VipState;
    }

    /**
     * False when vipInfoJson is null (the NullPointerException is caught) or the flag is missing.
     */
    public static boolean isVip() {
        boolean isVip = false;
        try {
            isVip = vipInfoJson.optBoolean("isVip");
        } catch (Exception e) {
        }
        return isVip;
    }

    /**
     * Returns null when logged out, when no JSON is loaded, or when limitTime is missing. If the
     * account lookup throws, the error is printed and the JSON read below still decides.
     */
    private static Long getVipLimitTime() {
        try {
            if (Frontia.getCurrentAccount() == null || vipInfoJson == null) return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Long limitTime = null;
        try {
            limitTime = vipInfoJson.getLong("limitTime");
        } catch (Exception e) {
        }
        return limitTime;
    }

    /**
     * Stores the flag together with the device-clock time, which isLostLoginVip uses to limit how
     * long the flag counts.
     */
    private static void saveLastLoginIsVip(boolean isLastLoginVip) {
        //保存最后一次登录是否为VIP
        PreferenceManager.getDefaultSharedPreferences(MyApp.getContext()).edit()
                .putBoolean("isLastLoginVip", isLastLoginVip)
                .putLong("lastVCacheTime", System.currentTimeMillis())
                .apply();
    }

    /**
     * 15天内保存过的最后一次登录是否为VIP
     */
    public static boolean isLostLoginVip() {
        // A saved flag counts only if it was written in the past and less than 15 days ago. A
        // timestamp in the future, for example after the clock was set back, fails the first test.
        // Example: saved 3 days ago returns the stored flag; saved 16 days ago returns false.
        long lastVipCacheTime = PreferenceManager.getDefaultSharedPreferences(MyApp.getContext())
                .getLong("lastVCacheTime", 0);
        long now = System.currentTimeMillis();
        if (lastVipCacheTime < now &&
                (now - lastVipCacheTime) < TimeUnit.DAYS.toMillis(15)) {
            return PreferenceManager.getDefaultSharedPreferences(MyApp.getContext())
                    .getBoolean("isLastLoginVip", false);
        } else {
            return false;
        }
    }

    /**
     * State of the VIP load, reset by logout and read by getVipState and the retry checks.
     */
    private static InitDateState initVipState = InitDateState.PreToInit;

    /**
     * 联网获取VIP相关信息，失败时使用Frontia的Api查询
     */
    public static void initVip() {
        // Without an account nothing is loaded. If the lookup throws, the error is printed and the
        // load still starts.
        try {
            if (Frontia.getCurrentAccount() == null) return;
        } catch (Exception e) {
            e.printStackTrace();
        }
        //
        if (initVipState != InitDateState.Initing) {
            //提示
            initVipState = InitDateState.Initing;
            // This broadcast at the start lets open screens switch to the "refreshing" text right
            // away.
            MyApp.getContext().sendBroadcast(new Intent(Action_RefreshVip));
            //联网获取
            new ResultTaskOld(MainActivityZDLLQ.getInstance()) {
                @Override
                protected Boolean doInBackground(Void... params) {
                    boolean isSuc;
                    try {
                        // The reply must parse as JSON. Any network or parse error takes the
                        // fallback, and vipInfoJson and the state are only set once the parse
                        // succeeded.
                        String s = FAXHttpUtil.reqForGet("http://service.example/userVip?userid=" +
                                getLogedUserId() + "&version=" + MyApp.getVersionCode());
                        JSONObject newVipInfoJson = new JSONObject(s);
                        vipInfoJson = newVipInfoJson;
                        initVipState = InitDateState.Inited;
                        isSuc = true;
                    } catch (Exception e) {
                        isSuc = false;
                    }
                    return isSuc;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    // Success saves the VIP flag and restarts the service, retries the login check
                    // (which returns at once if it already passed), then broadcasts the end of the
                    // load.
                    if (result != null && result) {
                        //获取成功
                        //刷新通知后台
                        refreshNotifiBarServiceAndSaveVipInfo();
                        //刷新其他
                        checkAndSaveLogedInfo();
                        //通知完成
                        MyApp.getContext().sendBroadcast(new Intent(Action_RefreshVip));
                    } else {
                        //获取失败
                        NetTimeHelper.getNetTime(true, false, new NetTimeHelper.NetTimeListener() {
                            @Override
                            public void onSuccess(long netTime) {
                                // The fallback needs network time because it decides isVip by
                                // comparing that time with the computed end.
                                initVipInfoWithFrontiaApi(netTime);
                            }

                            @Override
                            public void onFailure() {
                                //
                                initVipState = InitDateState.InitFail;
                                // Without network time VIP stays at InitFail, and the end is still
                                // broadcast so screens stop showing "refreshing".
                                toastRestoreSOnUi("\u8d60\u6263\u5264\u59bb\u5373\u5977\u8d71");
                                //通知完成
                                MyApp.getContext().sendBroadcast(new Intent(Action_RefreshVip));
                            }
                        });
                    }
                }
            }.setToast(false).execute();

        }
    }

    /**
     * Rebuilds the VIP end from all vipchange records sorted by time ascending. Each purchase
     * extends from whichever is later: the running end or its own time. Example: day 0 for 30 days
     * ends at day 30; day 10 for 30 more ends at day 60; day 100 for 7 days restarts and ends at
     * day 107.
     */
    private static void initVipInfoWithFrontiaApi(final long netTime) {
        FrontiaStorageHelper.findData(new FrontiaQuery().equals(UserId, getLogedUserId()).
                        equals(FType, Type_VipChange).addSort("time", FrontiaQuery.SortOrder.ASC),
                new FrontiaStorageListener.DataInfoListener() {
                    @Override
                    public void onSuccess(List<FrontiaData> frontiaDatas) {
                        int size = frontiaDatas.size();
                        long limitTime = 0;
                        //获取VIP期限
                        if (size > 0) {
                            for (int i = 0; i < size; i++) {
                                FrontiaData data = frontiaDatas.get(i);
                                Integer daycount = (Integer) data.get("daycount");
                                Long time = MyUtils.parseLong(data.get("time"));
                                if (limitTime < time) {
                                    limitTime = time;
                                }
                                // The 1L makes the product a long. 30 days is 2,592,000,000 ms,
                                // which would overflow an int.
                                limitTime += 1L * daycount * 24 * 60 * 60 * 1000;
                            }
                        }
                        //封装到json里返回
                        vipInfoJson = new JSONObject();
                        try {
                            vipInfoJson.putOpt("limitTime", limitTime);
                            // VIP only while netTime is before the computed end; no records give a
                            // limit of 0 and an ordinary user.
                            vipInfoJson.putOpt("isVip", netTime < limitTime);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        //
                        initVipState = InitDateState.Inited;
                        MyApp.getContext().sendBroadcast(new Intent(Action_RefreshVip));
                        //刷新通知后台
                        refreshNotifiBarServiceAndSaveVipInfo();
                        //刷新登录相关信息
                        checkAndSaveLogedInfo();
                    }

                    @Override
                    public void onFailure(int arg0, String arg1) {
                        //
                        initVipState = InitDateState.InitFail;
                        toastRestoreSOnUi("\u8d60\u6263\u5264\u59bb\u5373\u5977\u8d71");
                        //通知完成
                        MyApp.getContext().sendBroadcast(new Intent(Action_RefreshVip));
                    }
                });
    }

    /**
     * Restarts the service so it sees the new VIP state, then caches isVip() for isLostLoginVip.
     */
    private static void refreshNotifiBarServiceAndSaveVipInfo() {
        refreshNotifiBarService();
        //保存是否VIP用户
        saveLastLoginIsVip(isVip());
    }

    /**
     * Uses MainActivityZDLLQ's instance to build the intent. Any error is printed rather than
     * thrown, so the callers' sequence continues.
     */
    public static void refreshNotifiBarService() {
        //刷新通知后台
        try {
            MyApp.getContext().startService(new Intent(MainActivityZDLLQ.getInstance(),
                    RunScriptService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds either the raw server reply or {"point": n} from the fallback. It is parsed on every
     * read and edited in place by changePoint.
     */
    private static String pointJson;

    /**
     * State of the point load, used like initVipState.
     */
    private static InitDateState initPointState = InitDateState.PreToInit;

    /**
     * Same pattern as initVip. The Initing check prevents a second request while one is in flight,
     * and both the start and the end are broadcast with Action_RefreshPoint.
     */
    public static void initPoint() {
        try {
            if (Frontia.getCurrentAccount() == null) return;
        } catch (Exception e) {
            e.printStackTrace();
        }
        //
        if (initPointState != InitDateState.Initing) {
            initPointState = InitDateState.Initing;
            //提示
            MyApp.getContext().sendBroadcast(new Intent(Action_RefreshPoint));
            //初始化
            new ResultTaskOld(MainActivityZDLLQ.getInstance()) {
                @Override
                protected Boolean doInBackground(Void... unused) {
                    boolean isSuc;
                    try {
                        // The reply is stored without parsing, so a non-JSON body still counts as
                        // success, and getPoint then returns -1.
                        String s = FAXHttpUtil.reqForGet("http://service.example/userPoint?userid="
                                + getLogedUserId() + "&version=" + MyApp.getVersionCode());
                        pointJson = s;
                        initPointState = InitDateState.Inited;
                        isSuc = true;
                    } catch (Exception e) {
                        isSuc = false;
                    }
                    return isSuc;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // doInBackground here always returns a non-null Boolean, so unboxing it is
                    // fine.
                    if (result) {//成功
                        //发送完成提示
                        MyApp.getContext().sendBroadcast(new Intent(Action_RefreshPoint));
                        //刷新其他
                        checkAndSaveLogedInfo();
                    } else {
                        //使用Frontia的Api查询
                        initPointUseFrontiaApi();
                    }
                }
            }.setToast(false).execute();
        }
    }

    /**
     * Fallback: the balance is the sum of "value" over all of the user's point-change records.
     * Example: records +100, -30 and -5 give 65.
     */
    private static void initPointUseFrontiaApi() {
        FrontiaStorageHelper.findData(new FrontiaQuery().equals(UserId, getLogedUserId()).
                        equals(FType, Type_PointChange),
                new FrontiaStorageListener.DataInfoListener() {
                    @Override
                    public void onSuccess(List<FrontiaData> frontiaDatas) {
                        int point = 0;
                        if (frontiaDatas.size() > 0) {
                            for (FrontiaData data : frontiaDatas) {
                                int value = (Integer) data.get("value");
                                point += value;
                            }
                        }
                        //封装到json里返回
                        JSONObject json = new JSONObject();
                        try {
                            json.put("point", point);
                            pointJson = json.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        //
                        initPointState = InitDateState.Inited;
                        MyApp.getContext().sendBroadcast(new Intent(Action_RefreshPoint));
                        //刷新其他
                        checkAndSaveLogedInfo();
                    }

                    @Override
                    public void onFailure(int arg0, String arg1) {
                        //
                        initPointState = InitDateState.InitFail;
                        //发送完成提示
                        MyApp.getContext().sendBroadcast(new Intent(Action_RefreshPoint));
                    }
                });
    }

    /**
     * Before loading finishes it returns status text. Once loaded, a negative point shows the
     * server's "msg" if there is one, and otherwise shows the number, which is -1 when the cache
     * cannot be parsed.
     */
    public static String getPointState() {
        String PointState;
        if (initPointState == InitDateState.PreToInit) {
            PointState = "请稍后...";
        } else if (initPointState == InitDateState.Initing) {
            PointState = "正在刷新...";
        } else if (initPointState == InitDateState.InitFail) {
            PointState = "初始化失败,请重试";
        } else {
            int point = getPoint();
            if (point < 0) {
                try {
                    JSONObject json = new JSONObject(pointJson);
                    return json.getString("msg");
                } catch (Exception e) {
                    return "" + point;
                }
            } else {
                return "" + point;
            }
        }
        return PointState;
    }

    /**
     * Returns -1 when logged out, when nothing is cached, or when "point" is missing. The balance
     * checks below treat -1 as a real balance.
     */
    private static int getPoint() {
        int point = -1;
        try {
            if (Frontia.getCurrentAccount() == null) return point;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (pointJson != null) {
            try {
                point = new JSONObject(pointJson).optInt("point", -1);
            } catch (Exception e) {
            }
        }
        return point;
    }

    /**
     * 充值
     */
    public static void startChargePoint(final Context context) {
        // The user id goes into the config URL, and PayInfoTask shows a progress dialog while it
        // loads.
        new PayInfoTask(context, "http://service.example/rest/pay/config?user_id="
                + getLogedUserId()).setProgressDialog().execute();
    }

    /**
     * 分享内容获取积分
     */
    public static void shareAppWarnPoint(final Activity context) {
        // The default positive button opens the waps share wall. With both channels enabled, the
        // negative button opens the youmi wall and the positive one the waps wall. With only
        // youmi, the positive button is replaced. With neither, only a toast is shown and no
        // dialog.
        BasicDialogBuilder dialogBuilder = new BasicDialogBuilder(context).setTitle("分享内容获取积分")
                .setMessage("1.分享内容即可获得积分\n" +
                        "2.积分获取可能会有一定时间延迟\n" +
                        "3.在非手机设备上，积分可能无法获取\n" +
                        "4.如果没有获取到积分可能是手机不兼容,暂时无解(可以尝试重启程序/手机再试)")
                .setPositiveButton(R.string.Commons_IKown, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startShowWapsShare(context);
                    }
                });
        // These flags come from ADConfiger, so the dialog's buttons follow its current settings.
        if (ADConfiger.wapsShareEnable && ADConfiger.youmiShareEnable) {
            dialogBuilder.setNegativeButton("进入通道1",
                    new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            net.youmi.android.offers.OffersManager.getInstance(context).showShareWall(youmiOfferActivityListener);
                        }
                    }).setPositiveButton("进入通道2", new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startShowWapsShare(context);
                }
            });
        } else if (ADConfiger.youmiShareEnable) {
            dialogBuilder.setPositiveButton(R.string.Commons_IKown,
                    new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            net.youmi.android.offers.OffersManager.getInstance(context).showShareWall(youmiOfferActivityListener);
                        }
                    });
        } else if (ADConfiger.wapsShareEnable) {
            // the dialog's IKown button opens the waps wall (it was opened here too, so twice)
        } else {
            Toast.makeText(context, "暂无可用渠道，请使用其它方式获取积分", Toast.LENGTH_SHORT).show();
            return;
        }
        dialogBuilder.create().show();
    }

    /**
     * 下载软件获取积分
     */
    public static void startWarnPoint(final Activity context) {
        // Same channel selection as shareAppWarnPoint, but it opens the app-download offer walls
        // instead of the share walls.
        BasicDialogBuilder dialogBuilder = new BasicDialogBuilder(context)
                .setTitle("下载软件免费获取积分")
                .setMessage("1.软件下载安装完成后,请立即打开软件," +
                        "尽量保证运行5分钟以上(不能后台)\n" +
                        "2.积分获取可能会有一定时间延迟\n" +
                        "3.在非手机设备上，积分可能无法获取\n" +
                        "4.每天都有获取积分的量的限制，一般早上列表里的软件较多\n" +
                        "5.如果严格按照说明来,但没有获取到积分可能是手机不兼容,暂时无解(可以尝试重启程序/手机再试)")
                .setPositiveButton(R.string.Commons_IKown, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startShowWapsOffer(context);
                    }
                });
        if (ADConfiger.wapsOffersEnable && ADConfiger.youmiOffersEnable) {
            dialogBuilder.setNegativeButton("进入通道1",
                    new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            net.youmi.android.offers.OffersManager.getInstance(context).showOffersWall(youmiOfferActivityListener);
                        }
                    }).setPositiveButton("进入通道2", new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startShowWapsOffer(context);
                }
            });
        } else if (ADConfiger.youmiOffersEnable) {
            dialogBuilder.setPositiveButton(R.string.Commons_IKown,
                    new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            net.youmi.android.offers.OffersManager.getInstance(context).showOffersWall(youmiOfferActivityListener);
                        }
                    });
        } else if (ADConfiger.wapsOffersEnable) {
            // the dialog's IKown button opens the waps wall (it was opened here too, so twice)
        } else {
            Toast.makeText(context, "暂无可用渠道，请使用其它方式获取积分", Toast.LENGTH_SHORT).show();
            return;
        }
        dialogBuilder.create().show();
    }

    /**
     * Lets callers add fields to a point-change record before it is inserted, such as waps'
     * orderID or the bought script's id.
     */
    public static interface DataModifier {
        public void modifyData(FrontiaData data);
    }

    /**
     * When the youmi wall closes, points are reloaded, since credits arrive through the server
     * rather than through this class.
     */
    private static Interface_ActivityListener youmiOfferActivityListener = new Interface_ActivityListener() {
        @Override
        public void onActivityDestroy(Context context) {
            initPoint();
        }
    };

    /**
     * Moves the whole waps balance into this app's points: it reads the total, spends all of it,
     * and only when spending succeeds records the same amount with orderID "waps". If spending
     * fails, nothing is recorded and the balance stays for the next check.
     */
    private static void checkWapsPoint(final Context context) {
        AppConnect.getInstance(context).getPoints(new UpdatePointsListener() {
            @Override
            public void getUpdatePoints(String currencyName, final int pointTotal) {
                AppConnect.getInstance(context).spendPoints(pointTotal, new UpdatePointsListener() {
                    @Override
                    public void getUpdatePoints(String leftCurrencyName, int leftPointTotal) {
                        AccountHelp.changePoint(context, pointTotal,
                                "安装软件获得" + pointTotal + "积分", null, new DataModifier() {
                                    @Override
                                    public void modifyData(FrontiaData data) {
                                        data.put("orderID", "waps");
                                    }
                                });
                    }

                    @Override
                    public void getUpdatePointsFailed(String error) {
                    }
                });
            }

            @Override
            public void getUpdatePointsFailed(String error) {
            }
        });
    }

    /**
     * The close listener is set before the wall opens, so closing it always triggers the transfer.
     */
    private static void startShowWapsOffer(final Activity context) {
        AppConnect.getInstance(context).setOffersCloseListener(new AppListener() {
            @Override
            public void onOffersClose() {
                AccountHelp.checkWapsPoint(context);
            }
        });
        AppConnect.getInstance(context).showOffers(context);
    }

    private static void startShowWapsShare(final Activity context) {
        AppConnect.getInstance(context).setOffersCloseListener(new AppListener() {
            @Override
            public void onOffersClose() {
                AccountHelp.checkWapsPoint(context);
            }
        });
        AppConnect.getInstance(context).showShareOffers(context);
    }

    /**
     * Checks the balance now but defers writing. It returns a no-op for a value of 0 or a debug
     * admin, a runnable that calls changePoint when the balance suffices, and null when logged out
     * or short of points (after prompting). Callers only go ahead when the result is not null.
     */
    private static Runnable prepareChangePointRun(
            final Context context, final int value, final String why,
            final Long mTime) {
        if (isLogin()) {
            if (value == 0 || isInADAndDebug()) {
                return new Runnable() {
                    @Override
                    public void run() {
                    }
                };
            } else {
                // getPoint gives -1 when the balance is unknown. Example: a balance of 20 with
                // value -25 gives -5, so the user is prompted and null is returned. An unknown
                // balance refuses every charge.
                if (value + getPoint() >= 0) {
                    return new Runnable() {
                        @Override
                        public void run() {
                            changePoint(context, value,
                                    why, mTime);
                        }
                    };
                } else {
                    // A dialog needs an Activity, so other contexts only get a toast.
                    if (context instanceof Activity) {
                        new BasicDialogBuilder(context).
                                setTitle(R.string.Commons_Prompt).
                                setMessage(restore("\u648b\u4f08\u5948\u8d55\uff7f\u79a9\u5252\u4e74\u8dc3")).
                                setNegativeButton(null).
                                setNeutralButton("积分充值", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startChargePoint(context);
                                    }
                                }).
                                setPositiveButton("免费获取积分", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startWarnPoint((Activity) context);
                                    }
                                })
                                .create().show();
                    } else {
                        toastRestoreSOnUi("\u648b\u4f08\u5948\u8d55\uff7f\u79a9\u5252\u4e74\u8dc3");
                    }
                }
            }
        }
        return null;
    }

    /**
     * Overload without a DataModifier.
     */
    static boolean changePoint(Context context, int value, String why, Long mTime) {
        return changePoint(context, value, why, mTime, null);
    }

    /**
     * @param value 正数/负数/0
     */
    static boolean changePoint(Context context, int value, String why,
                               Long time, DataModifier dataModify) {
        //检查积分点数是否够用,不够则询问充值或免费获取
        if (isLogin()) {
            // Zero succeeds without writing a record. Note that true means the insert was started,
            // not that it finished.
            if (value == 0) return true;
            // The same balance check as prepareChangePointRun. Being short shows the recharge and
            // free-points choices, and returns false.
            if (value + getPoint() < 0) {
                if (context instanceof Activity) {
                    new BasicDialogBuilder(context).
                            setTitle(R.string.Commons_Prompt).
                            setMessage(restore("\u648b\u4f08\u5948\u8d55\uff7f\u79a9\u5252\u4e74\u8dc3")).
                            setNegativeButton(null).
                            setNeutralButton("积分充值", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startChargePoint(context);
                                }
                            }).
                            setPositiveButton("免费获取积分", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startWarnPoint((Activity) context);
                                }
                            })
                            .create().show();
                } else {
                    toastRestoreSOnUi("\u648b\u4f08\u5948\u8d55\uff7f\u79a9\u5252\u4e74\u8dc3");
                }
                return false;
            } else {
                //1.确认time时间
                if (time == null) time = NetTimeHelper.getCachedNetTime();
                //2.更新缓存
                if (pointJson != null) {
                    // Adjusts the cached balance at once, so getPoint reflects the change before
                    // the delayed reload. If "point" is missing, the error is printed and the
                    // cache is left as it was.
                    try {
                        JSONObject json = new JSONObject(pointJson);
                        pointJson = json.put("point", json.getInt("point") + value).toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                //
                FrontiaData data = new FrontiaData();
                // Record fields are the ones initPointUseFrontiaApi sums and isScriptDownloaded
                // queries.
                data.put(UserId, getLogedUserId());
                data.put(FType, Type_PointChange);
                data.put("value", value);
                data.put("why", why);
                data.put("time", time);
                data.put("version", MyApp.getVersionName());
                // The ACL is set before the modifier runs, so the modifier adds fields only. The
                // owner can read this record but not edit it.
                setPrivateRACL(data);
                //修改(如果有)
                if (dataModify != null) dataModify.modifyData(data);
                //3.插入积分变动，成功后推迟2秒刷新积分
                FrontiaStorageHelper.insertData(data, 3, new FrontiaStorageListener.DataInsertListener() {
                    @Override
                    public void onSuccess() {
                        // Removing before posting debounces reloads: several quick successes lead
                        // to one initPoint, 2 s after the last one.
                        MainActivityZDLLQ.getInstance().getUiHandler().removeCallbacks(initPointRun);
                        MainActivityZDLLQ.getInstance().getUiHandler().postDelayed(initPointRun, 2000);
                    }

                    @Override
                    public void onFailure(int arg0, String arg1) {
                        // On failure the pending reload is cancelled, and the optimistic cache
                        // stays until the next initPoint.
                        MainActivityZDLLQ.getInstance().getUiHandler().removeCallbacks(initPointRun);
                        String msg = "\u79a9\u5252\u53a1\u52d8\u5954\u8d63";
                        toastRestoreSOnUi(msg);
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * A single shared instance is needed so that removeCallbacks can find the earlier post.
     */
    private static Runnable initPointRun = new Runnable() {
        @Override
        public void run() {
            initPoint();
        }
    };

    /**
     * Builds a point-change record for any user, with owner-read-only rights, without inserting it
     * or checking a balance.
     */
    public static FrontiaData preChangePointData(String userId, int value, String why, Long mTime) {
        if (mTime == null) mTime = NetTimeHelper.getCachedNetTime();
        //
        FrontiaData data = new FrontiaData();
        data.put(UserId, userId);
        data.put(FType, Type_PointChange);
        data.put("value", value);
        data.put("why", why);
        data.put("time", mTime);
        data.put("version", MyApp.getVersionName());
        setPrivateRACL(userId, data);
        //
        return data;
    }

    /**
     * 给别人分点,慎用
     */
    private static void changePoint(String userId, int value, String why, Long time) {
        // No balance check and no cache update here; the record is inserted straight into storage
        // for the given user.
        if (value == 0) return;
        //
        FrontiaStorageHelper.insertData(preChangePointData(userId, value, why, time), 2, null);
    }

    //删除虚假脚本并扣除作者积分
    public static void delFakeScript(final ShopScript script, int price) {
        // Only a debug admin can run this. Only when the record delete reports at least one row
        // does it also remove the remote file and deduct the price from the author.
        if (isInADAndDebug()) {
            FrontiaQuery query = new FrontiaQuery().equals(AccountHelp.FType, "script").
                    equals("id", script.getId()).equals(UserId, script.getUserId());
            //
            FrontiaStorageHelper.deleteData(query, new FrontiaStorageListener.DataOperationListener() {
                @Override
                public void onSuccess(long count) {
                    if (count > 0) {
                        //删除云端文件
                        FrontiaFile file = new FrontiaFile();
                        file.setRemotePath(script.getPath());
                        FrontiaStorageHelper.deleteFile(file, null);
                        changePoint(script.getUserId(), -price, "恶意虚假脚本：" + script.getName(),
                                null);
                    }
                }

                @Override
                public void onFailure(int errCode, String errMsg) {

                }
            });
        }
    }

    //购买会员
    public static void buyVInfo(final VInfo buyInfo, Activity activity) {
        // The server performs the purchase. Its "msg" becomes the toast, and success reloads both
        // VIP and points.
        new ResultTaskOld(activity) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result != null && result) {
                    AccountHelp.initVip();
                    AccountHelp.initPoint();
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
                pairs.add(new BasicNameValuePair("userid", AccountHelp.getLogedUserId()));
                pairs.add(new BasicNameValuePair("daycount", buyInfo.getDaycount() + ""));
                pairs.add(new BasicNameValuePair("version", MyApp.getVersionCode() + ""));
                pairs.add(new BasicNameValuePair("versionName", MyApp.getVersionName()));
                // Request errors and unparsable replies end in the catch, which shows the
                // network-error text and reports failure.
                String postR = FAXHttpUtil.reqForPost("http://service.example/buyVip", pairs);
                //
                boolean isSuc = false;
                try {
                    JSONObject json = new JSONObject(postR);
                    setToast(json.optString("msg", null));
                    isSuc = json.optBoolean("suc");
                } catch (Exception e) {
                    e.printStackTrace();
                    setToast(activity.getString(R.string.Commons_NetError));
                    isSuc = false;
                }
                return isSuc;
            }
        }.setProgressDialogDefault().execute();
    }

    /**
     * Callback for the pricing config: the down_ values price downloads and the up_ values price
     * uploads, with discount, author share and extra given in percent.
     */
    public static interface ScriptChargeInfoListener {
        void onSuccess(int down_basic, int down_author_get, int down_discount, int up_basic, int up_extra);

        void onFailure(int arg0, String arg1);
    }

    /**
     * Reads the first config record. Any field that is missing or not an Integer takes its
     * default: down_basic 3, down_author_get 50%, down_discount 100%, up_basic 10, up_extra 100%.
     * No record calls onFailure with -1.
     */
    private static void getScriptChargeInfo(Activity activity, final ScriptChargeInfoListener listener) {
        FrontiaStorageHelper.findData(new FrontiaQuery().equals(FType, AppConfig).
                equals("type", "script_charge"), activity, new FrontiaStorageListener.DataInfoListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) {
                    listener.onFailure(code, msg);
                }
            }

            @Override
            public void onSuccess(List<FrontiaData> datas) {
                if (datas.size() > 0) {
                    FrontiaData data = datas.get(0);
                    //
                    int down_basic = 3;
                    try {
                        down_basic = (Integer) data.get("down_basic");
                    } catch (Exception e) {
                    }
                    int down_author_get = 50;
                    try {
                        down_author_get = (Integer) data.get("down_author_get");
                    } catch (Exception e) {
                    }
                    int down_discount = 100;
                    try {
                        down_discount = (Integer) data.get("down_discount");
                    } catch (Exception e) {
                    }
                    int up_basic = 10;
                    try {
                        up_basic = (Integer) data.get("up_basic");
                    } catch (Exception e) {
                    }
                    int up_extra = 100;
                    try {
                        up_extra = (Integer) data.get("up_extra");
                    } catch (Exception e) {
                    }
                    //
                    if (listener != null) {
                        listener.onSuccess(down_basic, down_author_get, down_discount, up_basic, up_extra);
                    }
                } else {
                    if (listener != null) {
                        listener.onFailure(-1, "not found info in net");
                    }
                }
            }
        });
    }

    public static interface ResultListener {
        void onTrue(String msg);

        void onFalse(String msg);
    }

    /**
     * A script counts as bought when any point-change record of this user carries its ScriptId, so
     * one result is enough. On a query failure neither callback runs; only a toast is shown, so
     * the caller's flow stops.
     */
    public static void isScriptDownloaded(final ShopScript script, final Activity activity,
                                          final ResultListener resultListener) {
        FrontiaStorageHelper.findData(new FrontiaQuery().
                        equals(AccountHelp.FType, Type_PointChange).equals(UserId, getLogedUserId()).
                        equals(ScriptId, script.getId()).setLimit(1), activity,
                new FrontiaStorageListener.DataInfoListener() {
                    @Override
                    public void onSuccess(List<FrontiaData> frontiaDatas) {
                        if (frontiaDatas == null || frontiaDatas.size() == 0) {
                            if (resultListener != null) {
                                resultListener.onFalse("");
                            }
                        } else {
                            if (resultListener != null) {
                                resultListener.onTrue("");
                            }
                        }
                    }

                    @Override
                    public void onFailure(int arg0, String arg1) {
                        //
                        MyApp.toastOnUi(activity, R.string.Commons_NetError);
                    }
                });
    }

    /**
     * @param listener msg=评论信息
     */
    public static void isScriptCommented(final long scriptId, final Activity activity,
                                         final ResultListener listener) {
        // The onTrue message is built from the first comment's rating and content, for the
        // update-comment prompt.
        FrontiaStorageHelper.findData(new FrontiaQuery().
                        equals(FType, Type_ScriptComment).equals(UserId, getLogedUserId()).
                        equals(AccountHelp.ScriptId, scriptId).setLimit(1), activity,
                new FrontiaStorageListener.DataInfoListener() {
                    @Override
                    public void onSuccess(List<FrontiaData> frontiaDatas) {
                        if (frontiaDatas == null || frontiaDatas.size() == 0) {
                            if (listener != null) {
                                listener.onFalse("");
                            }
                        } else {
                            int star = MyUtils.parseInt(frontiaDatas.get(0).get("rating"));
                            String content = String.valueOf(frontiaDatas.get(0).get("content"));
                            //
                            if (listener != null) {
                                listener.onTrue(activity.getString(R.string.Script_Shop_UpdateCommentAlert,
                                        star, content));
                            }
                        }
                    }

                    @Override
                    public void onFailure(int errCode, String errMsg) {
                        //
                        MyApp.toastOnUi(activity, R.string.Commons_NetError);
                    }
                });
    }

    /**
     * Requires login, and caches network time, which later point records read through
     * getCachedNetTime. An existing file with the same name needs confirmation before
     * downloadScriptImpl overwrites it.
     */
    public static void downloadScript(final ShopScript script, final Activity activity) {
        if (AccountHelp.checkLogin(activity)) {//检查登录
            NetTimeHelper.cacheNetTime();
            final File downToFile = getScriptDownloadFile(script);
            if (downToFile == null) {
                Toast.makeText(activity, R.string.Commons_DoFail, Toast.LENGTH_SHORT).show();
                return;
            }
            // The name is rechecked in downloadScriptImpl, because this dialog can stay open for a
            // while.
            if (downToFile.exists()) {//检查是否存在相同文件名
                new BasicDialogBuilder(activity).setTitle(R.string.Commons_Prompt)
                        .setMessage(downToFile.getPath() + "\n"
                                + activity.getString(R.string.Commons_FileExist_AreYouSureToWrite))
                        .setPositiveButton(R.string.Commons_Ok, new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                downloadScriptImpl(script, activity, true);
                            }
                        })
                        .setNegativeButton(null).create().show();
            } else {
                downloadScriptImpl(script, activity, false);
            }
        }
    }

    /**
     * 脚本在下载目录中的保存位置，不在下载目录内时返回null
     */
    private static File getScriptDownloadFile(ShopScript script) {
        // Accepts the name only if its canonical path stays inside the download folder. The
        // separator is appended so that a sibling folder such as "dirX" does not match "dir".
        // Example: with folder /sd/scripts, the name "../a.zds" resolves to /sd/a.zds and returns
        // null.
        String base = MyApp.getScriptDownloadDir() + File.separator;
        File file = new File(base + script.getName());
        try {
            String dirPath = new File(base).getCanonicalPath();
            if (!dirPath.endsWith(File.separator)) dirPath += File.separator;
            if (file.getCanonicalPath().startsWith(dirPath)) return file;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void downloadScriptImpl(
            final ShopScript script, final Activity activity, final boolean isOverWrite) {
        // The remote path is the "path" stored when the script was shared.
        FrontiaFile fFile = new FrontiaFile();
        fFile.setRemotePath(script.getPath());
        //保存到指定位置中
        final File downToFile = getScriptDownloadFile(script);
        if (downToFile == null) {
            Toast.makeText(activity, R.string.Commons_DoFail, Toast.LENGTH_SHORT).show();
            return;
        }
        fFile.setNativePath(downToFile.getPath());
        //下载、设置次数、提示完成
        final FrontiaStorageListener.FileTransferListener downListener = new FrontiaStorageListener.FileTransferListener() {

            // The library may save under a different name. When overwriting, the existing file is
            // deleted and the new one renamed to the chosen name; if the rename fails, the dialog
            // shows the actual name.
            @Override
            public void onSuccess(String target, String newTargetName) {
                File newFile = new File(newTargetName);
                if (isOverWrite && !newFile.equals(downToFile)) {
                    if (downToFile.exists()) downToFile.delete();
                    boolean isOk = newFile.renameTo(downToFile);
                    if (isOk) newFile = downToFile;
                }
                final File finalFile = newFile;
                new BasicDialogBuilder(activity).
                        setTitle(R.string.Commons_DownloadSuc).
                        setMessage(activity.getString(R.string.Commons_FilePath) + ":\n" +
                                newFile.getPath() + "\n" + activity.getString(R.string.Commons_IsLoadNow)).
                        setNegativeButton(null).
                        setPositiveButton(R.string.Commons_Load, new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Load hands the file's URI to the main activity.
                                activity.startActivity(new Intent(activity, MainActivityZDLLQ.class)
                                        .setData(Uri.fromFile(finalFile)));
                            }
                        }).create().show();
            }

            @Override
            public void onFailure(String target, int errCode, String errMsg) {
            }
        };
        // Used only for paid downloads: it adds 1 to the script's downcount through $inc, then
        // does the same as downListener.
        final FrontiaStorageListener.FileTransferListener downAndDealListener = new FrontiaStorageListener.FileTransferListener() {

            @Override
            public void onSuccess(String target, String newTargetName) {
                //更新下载次数
                FrontiaData modify = new FrontiaData();
                modify.put("downcount", 1);
                FrontiaData newData = new FrontiaData();
                newData.put("$inc", modify.toJSON());
                FrontiaStorageHelper.updateData(new FrontiaQuery().
                        equals("id", script.getId()).
                        equals(FType, "script"), newData, null);
                //打开文件
                downListener.onSuccess(target, newTargetName);
            }

            @Override
            public void onFailure(String target, int errCode, String errMsg) {
                downListener.onFailure(target, errCode, errMsg);
            }
        };
        //管理员调试或作者本人下载跳过计费
        if (isInADAndDebug() || isLogedUser(script.getUserId())) {
            FrontiaStorageHelper.downloadFile(fFile, activity, downListener);
        }
        //个人下载需要先计算资费情况
        else {
            //查询是否购买过
            isScriptDownloaded(script, activity, new ResultListener() {
                @Override
                public void onTrue(String msg) {
                    //已购买过，直接下载
                    FrontiaStorageHelper.downloadFile(fFile, activity, downListener);
                }

                @Override
                public void onFalse(String msg) {
                    //下载计费信息
                    getScriptChargeInfo(activity, new ScriptChargeInfoListener() {
                        @Override
                        public void onSuccess(final int down_basic, final int down_author_get,
                                              int down_discount, int up_basic, int up_extra) {
                            // Integer division truncates at each step. Example: price 20, basic 3,
                            // discount 80 gives charge (23*80)/100 = 18, and author_get =
                            // 20*80/100 = 16, then 16*50/100 = 8.
                            int charge = (script.getPrice() + down_basic) * down_discount / 100;
                            int author_get =
                                    script.getPrice() * down_discount / 100 * down_author_get / 100;
                            // "--" means no discount is shown for 100% or more.
                            final String discountText = (down_discount < 100 ? (down_discount + "%") : "--");
                            final String msg = activity.getString(R.string.Script_Shop_DownAskCharge,
                                    down_basic, script.getPrice(), discountText, charge, author_get, charge);
                            final String chargeS = "" + charge;
                            new BasicDialogBuilder(activity).setTitle(R.string.Script_Download).
                                    setMessage(msg).setNegativeButton(null).
                                    setPositiveButton(new Dialog.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            String why = restore("\u4e4d\u8f29\u8163\u675c\u82d4\u8d7f\u79bb\u527f") + chargeS + ":" + script.getName();
                                            //付费、下载、提示
                                            int chargeValue = Integer.valueOf(chargeS);
                                            if (chargeValue < 0) {
                                                throw new AndroidRuntimeException("charge must >=0,but now is" + chargeS);
                                            }
                                            // The user pays first. Only when changePoint accepts
                                            // the charge does the download start and the author
                                            // get a share; the ScriptId marks this script as
                                            // bought.
                                            if (changePoint(activity, -chargeValue,
                                                    why, null, new DataModifier() {
                                                        @Override
                                                        public void modifyData(FrontiaData data) {
                                                            data.put(ScriptId, script.getId());
                                                        }
                                                    })) {
                                                FrontiaStorageHelper.downloadFile(fFile, activity, downAndDealListener);
                                                //作者提成
                                                if (author_get > 0) {
                                                    // The author's share is a separate record built by
                                                    // preChangePointData, so it has no balance check and
                                                    // does not touch this user's cache.
                                                    why = restore("\u815c\u6778\u88d2\u4e7b\u8f18\uff4a\u83e3\u5fee\u799f\u5263") + author_get + ":" + script.getName();
                                                    FrontiaData anthorData = preChangePointData(script.getUserId(),
                                                            author_get, why, null);
                                                    anthorData.put(ScriptId, script.getId());
                                                    FrontiaStorageHelper.insertData(anthorData, null);
                                                }
                                            }
                                        }
                                    }).create().show();
                        }

                        @Override
                        public void onFailure(int arg0, String arg1) {
                            //
                            Toast.makeText(activity, R.string.Commons_DoFail, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });

        }
    }

    /**
     * Decodes the message through restore, then toasts it on the UI thread.
     */
    public static void toastRestoreSOnUi(String msg) {
        MyApp.toastOnUi(restore(msg));
    }

    /**
     * 分享脚本到脚本商城时的上传回调
     */
    private static interface UploadScriptListener {
        /**
         * Receives the checked inputs and a deferred charge, which the implementer runs only after
         * the server save succeeds.
         */
        void startUpload(String detail, String labels, int newPrice, Runnable preChargePointRun);
    }

    /**
     * Loads pricing, then shows the share form with a live fee preview. The fee is up_basic plus
     * the price times up_extra%.
     */
    private static void showUploadScriptDg(final Activity activity, final ShopScript script,
                                           final UploadScriptListener listener) {
        NetTimeHelper.cacheNetTime();
        //获取收费信息
        getScriptChargeInfo(activity, new ScriptChargeInfoListener() {
            @Override
            public void onSuccess(int down_basic, int down_author_get, int down_discount,
                                  int up_basic, int up_extra) {
                final int basic = up_basic;
                // Turns up_extra into a factor; 100 becomes 1.0.
                final float extra = up_extra / 100f;
                //计费提示显示
                View shareToShop = View.inflate(activity, R.layout.script_share_to_shop, null);
                //名字
                ((TextView) shareToShop.findViewById(R.id.script_share_name)).setText(script.getName());
                final TextView chargeTv = (TextView) shareToShop.findViewById(R.id.script_share_servicecharge_info);
                final EditText priceEt = (EditText) shareToShop.findViewById(R.id.script_share_price);
                priceEt.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Example: basic 10, extra 1.0, typed price 5 gives "10+5*100% = 15".
                        // Unparsable text counts as 0.
                        int priceValue = 0;
                        try {
                            priceValue = Integer.valueOf(s.toString());
                        } catch (Exception e) {
                        }
                        chargeTv.setText(basic + "+" + priceValue + "*" +
                                (int) (extra * 100) + "% = " + (int) (basic + priceValue * extra));
                    }
                });
                // Set after the watcher is attached, so the preview is filled in when the dialog
                // opens.
                priceEt.setText(script.getPrice() + "");
                //详情：zdpk文件不显示详情
                final EditText detailTv = (EditText) shareToShop.findViewById(R.id.script_share_detail);
                detailTv.setText(script.getDetail());
                // For .zdpk files the detail row is hidden, and the detail is later read from the
                // file itself.
                if (script.getName().endsWith(".zdpk")) {
                    ((ViewGroup) detailTv.getParent()).setVisibility(View.GONE);
                }
                //搜索标签
                final EditText labelsTv = (EditText) shareToShop.findViewById(R.id.script_share_search_labels);
                labelsTv.setText(script.getLabels());
                new BasicDialogBuilder(activity).setTitle(R.string.Script_Share).
                        setView(shareToShop).setNegativeButton(true).setPositiveButton(new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface shareToShopDg, int which) {
                                String labels = labelsTv.getText().toString();
                                // Labels longer than 40 characters are rejected, and the form
                                // stays open for editing.
                                if (labels.length() > 40) {
                                    Toast.makeText(activity, "搜索标签不能超过40个字", Toast.LENGTH_SHORT).show();
                                } else {
                                    int priceValue = 0;
                                    try {
                                        priceValue = Integer.valueOf(priceEt.getText().toString());
                                    } catch (Exception e) {
                                    }
                                    // An unparsable price becomes 0 and a negative one is raised
                                    // to 0, so the charge is at least up_basic when that is not
                                    // negative.
                                    if (priceValue < 0) priceValue = 0;
                                    // Truncated to int. Example: basic 10, price 3, extra 0.5
                                    // gives 11.5, which becomes 11.
                                    int charge = (int) (basic + priceValue * extra);
                                    if (charge < 0) System.exit(-1);
                                    //收费上传
                                    String why = restore("\u4e4c\u4f74\u8163\u675c\u82d4\u8d7f\u79bb\u527f") + charge;
                                    //
                                    Runnable preChargePointRun = prepareChangePointRun(activity, -charge, why, null);
                                    // Null means logged out or short of points. The prompt has
                                    // already been shown and the form stays open.
                                    if (preChargePointRun != null) {
                                        shareToShopDg.dismiss();
                                        //
                                        listener.startUpload(detailTv.getText().toString(), labels,
                                                priceValue, preChargePointRun);
                                    }
                                }
                            }
                        }).setDismissOnClick(false).create().show();
            }

            @Override
            public void onFailure(int arg0, String arg1) {
                //
                Toast.makeText(activity, R.string.Commons_DoFail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Updates a shared script's editable fields through $set, then updates the local ShopScript
     * and charges the fee.
     */
    public static void modifySharedScript(final Activity activity, final ShopScript script,
                                          final FrontiaStorageListener.DataOperationListener listener) {
        showUploadScriptDg(activity, script, new UploadScriptListener() {
            @Override
            public void startUpload(final String detail, final String labels, final int price,
                                    final Runnable preChangePointRun) {
                FrontiaData modify = new FrontiaData();
                // For .zdpk files the detail is never overwritten, and an empty detail keeps the
                // stored one.
                if (!script.getName().endsWith(".zdpk")) {//不清除zdpk，其余zds更新
                    if (detail != null && detail.length() > 0)
                        modify.put("detail", detail);
                }
                modify.put("labels", labels);
                modify.put("price", price);
                try {
                    modify.put("username", script.getUsername());
                } catch (Exception e) {
                }
                // The date is reset to the cached network time on every edit.
                final long time = NetTimeHelper.getCachedNetTime();
                modify.put("date", time);
                //
                FrontiaData newData = new FrontiaData();
                newData.put("$set", modify.toJSON());
                // The literal "FType" and "userid" equal the FType and UserId constants. The
                // author's id is in the filter, so only their own record matches.
                FrontiaStorageHelper.updateData(new FrontiaQuery().
                                equals("FType", "script").equals("id", script.getId()).
                                equals("userid", script.getUserId()),
                        newData, activity, new FrontiaStorageListener.DataOperationListener() {
                            @Override
                            public void onSuccess(long count) {
                                script.setDetail(detail);
                                script.setLabels(labels);
                                script.setPrice(price);
                                script.setDate(time);
                                listener.onSuccess(count);
                                // The fee is charged only after the update succeeds, and after the
                                // caller's listener was told.
                                preChangePointRun.run();//更新成功后付费
                            }

                            @Override
                            public void onFailure(int code, String msg) {
                                listener.onFailure(code, msg);
                            }
                        });
            }
        });
    }

    /**
     * Builds the script manager in the background. A .zds with linked files asks whether to pack
     * them together; otherwise the file itself is shared. A null manager ends silently.
     */
    public static void shareScript(final Activity activity, final File file) {
        new ResultTaskOld(activity) {
            ZDScriptManager manager;

            @Override
            protected Boolean doInBackground(Void... params) {
                manager = ZDScriptFactory.createZDScriptManager(file.getPath());
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (manager != null) {
                    if (file.getPath().endsWith(".zds") &&
                            manager.getLinkedOtherFiles().size() > 0) {
                        //询问全脚本分享
                        new BasicDialogBuilder(activity).setTitle(R.string.Commons_Prompt).
                                setMessage(R.string.Script_ShareLinkedZDSAlert).
                                setPositiveButton(R.string.Script_SharePacked, new Dialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ZDScriptFactory.packScriptManagerAndShare(activity, manager);
                                    }
                                }).setNegativeButton(R.string.Script_ShareDirect, new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //直接分享文件
                                shareScriptImpl(activity, file, manager.size());
                            }
                        }).create().show();
                    } else {
                        //直接分享文件
                        shareScriptImpl(activity, file, manager.size());
                    }
                }
            }
        }.setToast(false).setProgressDialogDefault().execute();
    }

    /**
     * The file must exist and be non-empty, and the parsed script must report a positive size
     * before any share option is offered.
     */
    private static void shareScriptImpl(final Activity activity, final File file, final int scriptSize) {
        if (file == null || !file.exists() || file.length() == 0) {
            Toast.makeText(activity, R.string.Commons_FileNotExist, Toast.LENGTH_SHORT).show();
            return;
        }
        if (scriptSize <= 0) {
            Toast.makeText(activity, R.string.Script_ParseError, Toast.LENGTH_SHORT).show();
        } else {
            new BasicDialogBuilder(activity).setItems(R.array.Script_ShareWays,
                    new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0://share to friends
                                    shareFileToFriends(activity, file);
                                    break;
                                case 1://share to shop
                                    // When logged out, only the login chooser opens, and the user
                                    // has to choose sharing again afterwards.
                                    if (!isLoged()) {
                                        login(activity);
                                    } else {
                                        //upload to service
                                        showUploadScriptDg(activity, new ShopScript(file.getName()),
                                                new UploadScriptListener() {
                                                    @Override
                                                    public void startUpload(final String detail,
                                                                            final String labels, final int price,
                                                                            final Runnable preChargePointRun) {
                                                        // The cached network time serves as the script's id
                                                        // and as the last part of its remote path.
                                                        final long scriptId = NetTimeHelper.getCachedNetTime();
                                                        final FrontiaAccount account = Frontia.getCurrentAccount();
                                                        final String userId = account.getId();
                                                        final FrontiaFile fFile = new FrontiaFile();
                                                        fFile.setNativePath(file.getPath());
                                                        // Files are stored under the uploader's id, as
                                                        // /scripts/<userId>/<scriptId>.
                                                        fFile.setRemotePath("/scripts/" +
                                                                userId + "/" + scriptId);
                                                        //
                                                        setPublicRPrivateWACL(fFile);
                                                        //
                                                        FrontiaStorageHelper.uploadFile(fFile, activity,
                                                                new FrontiaStorageListener.FileTransferListener() {
                                                                    @Override
                                                                    public void onSuccess(String source, final String newTargetName) {
                                                                        //把服务搜索信息存入数据库
                                                                        FrontiaData data = new FrontiaData();
                                                                        data.put("id", scriptId);
                                                                        data.put(AccountHelp.FType, "script");
                                                                        // The stored path is the name the library returned,
                                                                        // which downloadScriptImpl and delFakeScript use to
                                                                        // reach the file.
                                                                        data.put("path", newTargetName);
                                                                        data.put("userid", userId);
                                                                        data.put("username", account.getName());
                                                                        if (file.getName().endsWith(".zdpk")) {
                                                                            data.put("detail", ZDScriptFactory.getZDPKDetail(file));
                                                                        } else {
                                                                            data.put("detail", detail);
                                                                        }
                                                                        data.put("name", file.getName());
                                                                        data.put("labels", labels);
                                                                        data.put("date", NetTimeHelper.getCachedNetTime());
                                                                        data.put("filelength", file.length());
                                                                        data.put("size", scriptSize);
                                                                        data.put("price", price);
                                                                        data.put("downcount", 0);
                                                                        //
                                                                        setPublicRWACL(data);
                                                                        //
                                                                        FrontiaStorageHelper.insertData(data, activity, new FrontiaStorageListener.DataInsertListener() {
                                                                            @Override
                                                                            public void onSuccess() {
                                                                                // The fee is charged only after both the file and
                                                                                // the record are saved.
                                                                                preChargePointRun.run();//保存成功后付费
                                                                                Toast.makeText(activity, R.string.Commons_UploadSuc, Toast.LENGTH_SHORT).show();
                                                                            }

                                                                            @Override
                                                                            public void onFailure(int errCode, String errMsg) {
                                                                                //
                                                                                FrontiaStorageHelper.deleteFile(fFile, null);
                                                                                //
                                                                                Toast.makeText(activity, R.string.Commons_UploadFail, Toast.LENGTH_SHORT).show();
                                                                            }
                                                                        });
                                                                    }

                                                                    @Override
                                                                    public void onFailure(String source, int errCode, String errMsg) {
                                                                        //
                                                                        Toast.makeText(activity, R.string.Commons_UploadFail, Toast.LENGTH_SHORT).show();
                                                                    }
                                                                });
                                                    }
                                                });
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }).setNegativeButton(null).create().show();
        }
    }

    /**
     * 分享文件给好友
     */
    public static void shareFileToFriends(Activity context, File file) {
        MyUtils.shareFileToFriends(context, file, "*/*");
    }

    /**
     * 打开帐户信息
     */
    public static void openAccountActivity(Context context) {
        // Checked against the main activity, so when logged out the login chooser appears there
        // and the account screen is not opened.
        if (checkLogin(MainActivityZDLLQ.getInstance())) {
            //
            CommonActivity.startMe(context, R.layout.userinfo_layout, new CommonActivity.CommonActivityListener() {
                @Override
                public void onCreateFinish(final CommonActivity commonActivity) {
                    // The account may have been cleared before the screen finished creating, in
                    // which case the screen closes at once.
                    final FrontiaUser user = (FrontiaUser) Frontia.getCurrentAccount();
                    if (user == null) {
                        commonActivity.finish();
                        return;
                    }
                    //
                    if (NetTimeHelper.getLastGetNetTime() == null) {
                        NetTimeHelper.cacheNetTime();
                    }
                    //提示
                    commonActivity.registerReceiver(new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            ((TextView) commonActivity.findViewById(R.id.User_point)).
                                    setText(getPointState());
                        }
                    }, new IntentFilter(Action_RefreshPoint));
                    commonActivity.registerReceiver(new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            ((TextView) commonActivity.findViewById(R.id.User_Type)).
                                    setText(getVipState());
                        }
                    }, new IntentFilter(Action_RefreshVip));
                    commonActivity.registerReceiver(new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            commonActivity.finish();
                        }
                    }, new IntentFilter(Action_Logout));
                    //初始化数据
                    ((TextView) commonActivity.findViewById(R.id.User_Name)).
                            setText(user.getName() + "(id:" + user.getId() + ")");
                    ((TextView) commonActivity.findViewById(R.id.User_Type)).
                            setText(getVipState());
                    ((TextView) commonActivity.findViewById(R.id.User_BandDivice)).
                            setText(MyApp.imei());
                    ((TextView) commonActivity.findViewById(R.id.User_point)).
                            setText(getPointState());
                }
            });
        }
    }

    /**
     * Opens a mail app with a fixed subject. When no app can handle the intent, the thrown
     * exception is caught and a toast is shown instead.
     */
    public static void suggestAndFeelBack(Activity context) {
        try {
            Intent data = new Intent(Intent.ACTION_SENDTO);
            data.setData(Uri.parse("mailto:" + "support@service.example"));
            data.putExtra(Intent.EXTRA_SUBJECT, "反馈与建议");
            data.putExtra(Intent.EXTRA_TEXT, "");
            context.startActivity(data);
        } catch (Exception e) {
            Toast.makeText(context, R.string.Commons_NotFindMailApp, Toast.LENGTH_SHORT).show();
        }
    }


}
