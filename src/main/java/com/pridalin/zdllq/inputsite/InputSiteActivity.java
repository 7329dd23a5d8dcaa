/*
 * Screen where the user types a web address or search text and gets it back as the data of the
 * result Intent. When launched with the search extra, Go builds a search URL from the text.
 * Otherwise the passed URL starts preselected, and Go normalizes the text with
 * ZDWebCoreHelper.getFixedUrl. Each text change toggles the Go, cancel and clear buttons and
 * refills the suggestion list from the database. Tapping a suggestion returns its URL directly.
 * The new-window flag is returned as false in every case.
 */
package com.pridalin.zdllq.inputsite;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.ParentActivity;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.utils.MyUtils;
import com.pridalin.zdllq.window.ZDWebCoreHelper;

import java.net.URLEncoder;

/**
 * 本Activity提供了利用启动Intent传入Extra_Url参数来设置初始URL
 *
 */
public class InputSiteActivity extends ParentActivity implements
        TextWatcher, OnItemClickListener {
	
    public static final String Extra_Url="url";
    public static final String Extra_IsSearch="search";
	
	/**
	 * The URL-encoded user text is appended directly after this prefix, so it must end with the
	 * parameter name and the equals sign.
	 */
	public static final String BaiduSearchHead="http://wap.baidu.com/s?word=";

    EditText siteEt;
    UrlSuggestionListView urlSuggestionListView;

    /**
     * Set only in onCreate from the search extra; it decides whether Go searches or opens the text
     * as an address.
     */
    private boolean isSearch=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_site_layout);
        urlSuggestionListView=(UrlSuggestionListView) findViewById(R.id.input_site_listview);
        urlSuggestionListView.setOnItemClickListener(this);
        siteEt=(EditText) findViewById(R.id.input_site_edittext);
        siteEt.addTextChangedListener(this);
        siteEt.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Sends the keyboard's Go action through the same handler as the Go button.
                if(actionId==EditorInfo.IME_ACTION_GO) {
                    onclick(findViewById(R.id.input_site_go_btn));
                }
                // Returning true consumes every editor action, not only Go, so other actions get
                // no default handling.
                return true;
            }
        });

        // An exception while reading the extras is ignored, and the screen keeps whatever state it
        // had reached.
        try {
            if(getIntent().getBooleanExtra(Extra_IsSearch, false)) {
                ((Button)findViewById(R.id.input_site_go_btn)).setText(R.string.Commons_Search);
                ((EditText)findViewById(R.id.input_site_edittext)).setHint(R.string.InputSite_PleaseInputSearchText);
                isSearch=true;
            } else {
                siteEt.setText(getIntent().getStringExtra(Extra_Url));
                // Selecting the whole preset URL lets the first typed character replace it.
                siteEt.setSelection(0, siteEt.getText().length());
            }
        } catch(Exception e) {
        }

        //延迟200ms后弹出输入法
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }               
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // onPostExecute runs on the UI thread, so the keyboard is requested there after
                // the background sleep ends.
                MyUtils.showSystemInputBord(siteEt);
            }
        }.execute();
        
    }

    public void onclick(View v) {
        switch(v.getId()) {
        case R.id.input_site_clear_btn:
            siteEt.getText().clear();
            break;
        case R.id.input_site_cancle_btn:
            finish();
            break;
        case R.id.input_site_go_btn:
            String input=siteEt.getText().toString();
            if(isSearch) {
                // For example, the input "a b" gives the search prefix followed by "a+b", because
                // URLEncoder encodes a space as a plus sign.
                finishAndReturnUrl(false, BaiduSearchHead+URLEncoder.encode(input));
            } else {
                input=ZDWebCoreHelper.getFixedUrl(input);
                // An empty result from getFixedUrl rejects the input: a toast is shown and the
                // screen stays open.
                if(input.length()==0) {
                    Toast.makeText(this, R.string.Toast_EditBookmark_UrlError, Toast.LENGTH_SHORT).show();
                } else {
                    finishAndReturnUrl(false, input);
                }
            }
            break;
        }
    }

    public void finishAndReturnUrl(boolean isNewWindow, String url) {
        Intent it = new Intent();
        // Trimming removes leading and trailing spaces from every returned URL, including those
        // from suggestion taps.
        it.setData(Uri.parse(url.trim()));
        it.putExtra(MainActivityZDLLQ.Extra_isNewWindow, isNewWindow);
        setResult(RESULT_OK, it);
        finish();
    }

    /**
     * Text seen by the previous afterTextChanged call; it is null before the first call, so the
     * suggestion step below is skipped then.
     */
    private String lastInputText;

    @Override
    public void afterTextChanged(Editable s) {
        if(s!=null) {
            String nowinput = s.toString();
            // When there is text, Go and clear are shown and cancel is hidden; when it is empty,
            // the reverse happens, with clear set INVISIBLE so it keeps its place in the layout.
            if(s.length()>0) {
                findViewById(R.id.input_site_go_btn).setVisibility(View.VISIBLE);
                findViewById(R.id.input_site_cancle_btn).setVisibility(View.GONE);
                findViewById(R.id.input_site_clear_btn).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.input_site_go_btn).setVisibility(View.GONE);
                findViewById(R.id.input_site_cancle_btn).setVisibility(View.VISIBLE);
                findViewById(R.id.input_site_clear_btn).setVisibility(View.INVISIBLE);
            }
            // The list is queried again on every change, so position 0 below matches the current
            // text.
            urlSuggestionListView.fillData(s.toString());

            //输入变长时，按首条提示整理出用户想要的地址（结果暂未使用）
            if(lastInputText!=null&&nowinput.length()>lastInputText.length()) {
                // Reached only when the text grew, for example from "ba" to "bai", and never on
                // deletions; removing the listener stops any edit made in this block from
                // re-entering afterTextChanged.
                siteEt.removeTextChangedListener(this);

                // Null when the suggestion list is empty, because the adapter returns null for an
                // out-of-range position.
                UrlSuggestionItem item=(UrlSuggestionItem) urlSuggestionListView.getItemAtPosition(0);
                if(item!=null) {
                    String wantsite=item.getUrl();
                    if(nowinput.startsWith("http://")&&!wantsite.startsWith("http://")) {
                        wantsite="http://"+wantsite;
                    }
                    if(!nowinput.startsWith("http://")&&wantsite.startsWith("http://")) {
                        wantsite=wantsite.substring("http://".length());
                    }
                }
                siteEt.addTextChangedListener(this);
            }
            // Updated on every call, including when the text shrinks, so the next comparison uses
            // the latest text.
            lastInputText=nowinput;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Reads the URL back from the tapped row's TextView rather than from the adapter item.
        String url = ((TextView)view.findViewById(R.id.SuggestionRow_Url)).getText().toString();
        finishAndReturnUrl(false, url);
    }



}
