/*
 * Exposes browser actions to page JavaScript. Each JavascriptInterface method can be called from a
 * page, and the ones that touch views or dialogs hand their work to the UI thread of
 * MainActivityZDLLQ. The navigation calls (get, navigate, back, forward, go) end in the shown
 * window or in zdWebView. form and anchorForm parse a FormInfo JSON and replay the form through
 * zdWebView.clickForm. download tries DownloadHandler and falls back to an external app through
 * downloadOther. The cookie methods read the shown window's cookie store together with the WebView
 * CookieManager, and show both in a dialog through showOnUi.
 */
package com.pridalin.zdllq.window;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;

import com.bossturban.webviewmarker.TextSelectionControlListener;
import com.bossturban.webviewmarker.TextSelectionController;
import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.model.FormInfo;
import com.pridalin.zdllq.preference.SettingActivity;
import com.pridalin.zdllq.utils.BasicDialogBuilder;
import com.pridalin.zdllq.utils.DownloadHandler;
import com.pridalin.zdllq.utils.MyUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;

/**
 * 返回给js的客户端方法
 * {@link #form(String)}
 *
 */
public class InJavaScriptLocalObj extends TextSelectionController {
    /**
     * View whose context builds the dialogs and intents here, and which loads pages and submits
     * forms; only the public constructor sets it.
     */
    ZDWebView zdWebView;

    private InJavaScriptLocalObj(TextSelectionControlListener listener)
    {
        super(listener);
    }
    /**
     * Passes no text-selection listener to the parent, so the zdWebView link is the only thing set
     * up here.
     */
    public InJavaScriptLocalObj(ZDWebView zdWebView) {
        super(null);
        this.zdWebView = zdWebView;
    }

    @JavascriptInterface
    public void log(String s){
        Log.d("faxJs", s);
    }

    @JavascriptInterface
    public void logE(String s){
        Log.e("faxJs", s);
    }


    @JavascriptInterface
    public void alert(final String title, String message)  {
        // Messages arrive URL-encoded, as in the error link built by RequestResult.getStatusStr,
        // so a "+" becomes a space and "%0A" a line break before display.
        final String msg = URLDecoder.decode(message);
        // JS calls come on the JavaBridge thread; dialogs are built on the UI thread.
        MainActivityZDLLQ.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
        BasicDialogBuilder basicDialogBuilder = new BasicDialogBuilder(zdWebView.getContext());
        // The negative button copies the decoded text to the clipboard; the positive button gets a
        // null label.
        basicDialogBuilder.setTitle(title).setMessage(msg).setNegativeButton(R.string.Commons_Copy, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MyUtils.copyTextToClipboard(zdWebView.getContext(), msg, null);
            }
        }).setPositiveButton(null).create().show();
            }
        });
    }


    @JavascriptInterface
    public void get(String url){
        // Delegates to navigate, so the load also happens on the UI thread.
        navigate(url);
    }

    /**
     * {@link FormInfo} 数据
     * @param forminfoJson
     */
    @JavascriptInterface
    public void anchorForm(final String forminfoJson) {

        // Parsed on the bridge thread; only the validity check and the click run on the UI thread.
        final FormInfo formInfo = new FormInfo(forminfoJson);
        MainActivityZDLLQ.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An invalid form is reported in an alert that includes the raw JSON, so the
                // rejected input can be seen.
                if (formInfo.canBeUse())
                    zdWebView.clickForm(formInfo);
                else{
                    alert("error", "表单无效\nform is invalid\n" + forminfoJson);
                }
            }
        });
    }

    /**
     * 若表单有效，且正在录制、禁止同步cookie或未启用系统表单提交，
     * 则在UI线程中通过{@link ZDWebView#clickForm}提交表单
     * {@link FormInfo} 数据
     * @param forminfoJson
     * @return 已由客户端提交时返回false,否则返回true
     */
    @JavascriptInterface
    public boolean form(final String forminfoJson){

        // An invalid form skips the client path entirely and yields true, so the page keeps its
        // own submit.
        final FormInfo formInfo = new FormInfo(forminfoJson);
        if (formInfo.canBeUse()){
            boolean  isRecording = MainActivityZDLLQ.getInstance().getShowingWindow().isRecording();
            boolean isPreventSyncCookie = SettingActivity.isPreventSyncCookie();
            if (isRecording || isPreventSyncCookie || !SettingActivity.isEnableSystemFormSubmit()) {
                MainActivityZDLLQ.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (formInfo.canBeUse())
                            zdWebView.clickForm(formInfo);
                        else {
                            alert("error", "表单无效\nform is invalid\n" + forminfoJson);
                        }
                    }
                });
                // Returned at once, before the posted click has run, so the page script cannot
                // rely on the client submit having finished.
                return false;
            }
        }
        return true;
    }

    /**
     * js方式跳转页面
     * @param url
     */
    @JavascriptInterface
    public void navigate(final String url) {
        // loadUrl is posted rather than called, so navigate returns to the script before the load
        // starts.
        MainActivityZDLLQ.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                zdWebView.loadUrl(url);
            }
        });
    }

    @JavascriptInterface
    public void back() {
        go(-1);
    }

    @JavascriptInterface
    public void forward() {
        go(1);
    }

    @JavascriptInterface
    public void go(final int pageAdd) {
        // JS calls come on the JavaBridge thread; the window (and its refusal toast) runs on the UI thread.
        MainActivityZDLLQ.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
        // Step count works as in history.go: 0 reloads the shown window, a negative value goes
        // back and a positive value goes forward.
        if (pageAdd == 0) {//重复当前
            zdWebView.getActivity().getShowingWindow().reload();
        } else if (pageAdd < 0) {
            // The first step uses clickGoBack(true) and the remaining steps use plain goBack; for
            // pageAdd = -3 that is one clickGoBack plus the loop at i = -2 and -1, three steps in
            // all.
            zdWebView.getActivity().getShowingWindow().clickGoBack(true);//退后当前
            for (int i = pageAdd + 1; i < 0; i++) {
                zdWebView.getActivity().getShowingWindow().goBack();
            }
        } else {
            // Mirror of the back case: pageAdd = 2 gives one clickGoForward and one goForward from
            // the loop at i = 1.
            zdWebView.getActivity().getShowingWindow().clickGoForward(true);//前进当前
            for (int i = pageAdd - 1; i > 0; i--) {
                zdWebView.getActivity().getShowingWindow().goForward();
            }
        }
            }
        });
    }

    @SuppressLint("NewApi")
    @JavascriptInterface
    public void download(String  url) {
        // DownloadHandler is used only from Gingerbread on; on older systems, or if it throws, the
        // URL goes to downloadOther instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            try {
                DownloadHandler.onDownloadStartNoStream(
                        MainActivityZDLLQ.getInstance(), url);
            } catch (Exception e) {
                downloadOther( url);
            }
        } else {
            downloadOther( url);
        }

    }

    @JavascriptInterface
    public void downloadOther(String  url) {
        //使用其他软件打开：同网页链接，只交给可由网页打开的应用；无应用可开或地址不能交出时不做事
        Intent intent = new Intent();
        intent.setData(Uri.parse(url));
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);

        try {
            zdWebView.getContext().startActivity(intent);
        } catch (Exception e) {
        }
    }

    @JavascriptInterface
    public void showCookie() {
        // JS calls come on the JavaBridge thread, where WebView methods may not be called; the window knows the address.
        String url = zdWebView.getActivity().getShowingWindow().getUrl();

        List<Cookie> cookies = MainActivityZDLLQ.getInstance().getShowingWindow().getCookieStore().getCookies();
        StringBuilder browserInf = new StringBuilder();

        for (Cookie c : cookies) {

            if (url.contains(c.getDomain())) {
                browserInf.append(c.getName()).append("=").append(c.getValue()).append("; ");
            }
        }
        // The dialog shows two lines: name=value pairs from the window's store, then the
        // CookieManager string for the same url, which prints as "null" when the WebView has none.
        browserInf.append("\n");
        String currentUrlCookie = CookieManager.getInstance().getCookie(url);
        browserInf.append(currentUrlCookie);
        showOnUi(browserInf);
    }


    @JavascriptInterface
    public void showAllCookie(){
        List<Cookie> cookies = MainActivityZDLLQ.getInstance().getShowingWindow().getCookieStore().getCookies();

        // Groups store cookies by domain and skips those with an empty domain; HashMap iteration
        // gives the groups in no fixed order.
        HashMap<String,List<Cookie>> listHashMap = new HashMap<>();
        for (int i = 0, size = cookies.size(); i < size; i++) {
            Cookie cookie = cookies.get(i);
            String domain = cookie.getDomain();
            if (TextUtils.isEmpty(domain)) continue;
            List<Cookie> cookieList = listHashMap.get(domain);
            if (cookieList == null) {
                cookieList = new ArrayList<>();
                listHashMap.put(domain, cookieList);
            }
            cookieList.add(cookie);
        }

        StringBuilder browserInf = new StringBuilder();
        CookieManager cookieManager = CookieManager.getInstance();
        for (Map.Entry<String,List<Cookie>> entry: listHashMap.entrySet()) {
            String domain = entry.getKey();
            List<Cookie> currentDomainList = entry.getValue();
            // Each block is "[domain]:" followed by a line of store cookies and a line of WebView
            // cookies, both after "*****", with a blank line between domains.
            browserInf.append("["+domain+"]:\n*****");
            for (Cookie cookie: currentDomainList) {
                browserInf.append(cookie.getName()+"="+cookie.getValue()+"; ");
            }
            browserInf.append("\n");
            // The WebView side is looked up by a URL that ZDWebCoreHelper builds from the cookie
            // domain, so only domains that also appear in the store are listed.
            String currentUrl = ZDWebCoreHelper.getUrlFormCookieDomain(domain);
            String cookieStr = cookieManager.getCookie(currentUrl);
            browserInf.append("*****").append(cookieStr).append("\n\n");
        }
        showOnUi(browserInf);
    }

    /**
     * Shared by both cookie methods, so the dialog is built on the UI thread with only a message
     * set.
     */
    private void showOnUi(final CharSequence message) {
        MainActivityZDLLQ.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new BasicDialogBuilder(zdWebView.getContext()).setMessage(message).create().show();
            }
        });
    }
}
