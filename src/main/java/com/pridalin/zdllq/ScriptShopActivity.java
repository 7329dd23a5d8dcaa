/*
 * Shows a remote script store as a paged, pull-to-refresh list backed by Frontia storage queries,
 * and lets the user open or download an entry. A search click builds a new FrontiaQuery from the
 * first keyword, optional type, sort and price filters (only while the advanced panel is expanded)
 * and an owner filter. It then resets the list and asks it to load. The list listener pages
 * through results ten at a time, tracked by `page`. In downloaded mode it first restricts the
 * query to script ids taken from the logged-in user's point-change records. A broadcast receiver
 * removes deleted scripts from the shown list.
 */
package com.pridalin.zdllq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.baidu.frontia.FrontiaData;
import com.baidu.frontia.FrontiaQuery;
import com.baidu.frontia.FrontiaQuery.SortOrder;
import com.baidu.frontia.api.FrontiaStorageListener.DataInfoListener;
import com.pridalin.zdllq.account.AccountHelp;
import com.pridalin.zdllq.frontia.FrontiaStorageHelper;
import com.pridalin.zdllq.model.ShopScript;
import com.pridalin.zdllq.utils.BasicDialogBuilder;
import com.pridalin.zdllq.utils.CustomTagHandler;
import com.pridalin.zdllq.utils.MyUtils;
import com.pridalin.zdllq.views.MySpinnerButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import me.maxwin.view.XListView;
import me.maxwin.view.XListView.IXListViewListener;

public class ScriptShopActivity extends ParentActivity implements OnClickListener, OnItemClickListener {
    public static final String Extra_UserIdFilter = "UserIdFilter";
    /**
     * Key of an int extra that is read only when a user id filter is also passed; it defaults to
     * FilterMode_MyShare.
     */
    public static final String Extra_FilterMode = "FileterMode";
    public static final String Extra_UserName = "UserName";
    /**
     * In this mode the query is restricted by the script's "userid" field; in
     * FilterMode_MyDownloaded it is restricted by an "id" list found through point-change records
     * instead.
     */
    public static final int FilterMode_MyShare = 0;
    public static final int FilterMode_MyDownloaded = 1;

    MySpinnerButton types_spinner;
    MySpinnerButton sort_spinner;
    EditText price1Et;
    EditText price2Et;
    EditText searchEt;
    Button search_btn;
    LinearLayout searchLayout;
    ImageButton searchlayout_up;
    ImageButton searchlayout_down;

    /**
     * Taken from the intent; when empty, no owner or download restriction is applied and no search
     * runs on start.
     */
    String userIdFilter;
    int filterMode;

    XListView listview;
    View notFountView;
    TextView promptTv;
    /**
     * Backing data of scriptAdapter; it is cleared on each new search and again when a first page
     * arrives.
     */
    ArrayList<ShopScript> scripts = new ArrayList<ShopScript>();
    ScriptShopListAdapter scriptAdapter;
    /**
     * Stays null until the first search; each search replaces it, so the refresh and load-more
     * callbacks fall back to clicking the search button while it is null.
     */
    FrontiaQuery query;
    /**
     * Count of pages loaded so far, used as the skip offset: after two successful loads page is 2
     * and the next request skips 2 * 10 = 20 records.
     */
    int page;
    /**
     * Used both as the query limit and to decide whether a result page may have a successor.
     */
    private static final int pageItemCount = 10;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.script_shop_layout);
        findViewById(R.id.title_back_btn).setOnClickListener(this);

        notFountView = findViewById(R.id.script_shop_not_fount);
        promptTv = (TextView) findViewById(R.id.script_shop_prompt);
        promptTv.setClickable(true);
        promptTv.setMovementMethod(LinkMovementMethod.getInstance());
        // The prompt text carries a custom "howtoshare" tag whose click opens a help dialog;
        // LinkMovementMethod is what makes that span clickable.
        promptTv.setText(Html.fromHtml(getString(R.string.Script_Shop_Prompt), null,
                new CustomTagHandler("howtoshare") {
                    @Override
                    public void onClick(View widget) {
                        new BasicDialogBuilder(ScriptShopActivity.this)
                                .setTitle(R.string.Script_Shop_HowToShareTitle)
                                .setMessage(R.string.Script_Shop_HowToShareMsg)
                                .setPositiveButton(R.string.Commons_IKown, null).create().show();
                    }
                }));

        searchLayout = (LinearLayout) findViewById(R.id.script_shop_searchlayout);
        searchLayout.setOnClickListener(this);
        types_spinner = (MySpinnerButton) findViewById(R.id.script_shop_types_spinner);
        sort_spinner = (MySpinnerButton) findViewById(R.id.script_shop_sorts_spinner);
        price1Et = (EditText) findViewById(R.id.script_shop_price_et1);
        price2Et = (EditText) findViewById(R.id.script_shop_price_et2);
        searchEt = (EditText) findViewById(R.id.script_shop_search_words_et);
        searchEt.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The IME search key is routed to the search button so both paths build the query
                // the same way; returning true consumes every editor action, not just search.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search_btn.performClick();
                }
                return true;
            }
        });
        searchEt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field turns the button into a "find all" action without an icon,
                // matching what a search with no keyword does.
                if (s.length() == 0) {
                    search_btn.setText(R.string.Script_Shop_FindAll);
                    search_btn.setCompoundDrawables(null, null, null, null);
                } else {
                    search_btn.setText(R.string.Script_Shop_Search);
                    search_btn
                            .setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_search, 0, 0, 0);
                }
            }
        });

        search_btn = (Button) findViewById(R.id.script_shop_search_btn);
        search_btn.setOnClickListener(this);
        searchlayout_up = (ImageButton) findViewById(R.id.script_shop_searchlayout_up);
        searchlayout_up.setOnClickListener(this);
        searchlayout_down = (ImageButton) findViewById(R.id.script_shop_searchlayout_down);
        searchlayout_down.setOnClickListener(this);

        listview = (XListView) findViewById(android.R.id.list);
        listview.setOnItemClickListener(this);
        listview.setPullRefreshEnable(true);
        listview.setPullLoadEnable(true);
        listview.setXListViewListener(new IXListViewListener() {

            @Override
            public void onRefresh() {
                // A refresh restarts at page 0; the old rows stay visible until the new first page
                // succeeds and clears them.
                page = 0;
                if (query == null) { // no search yet: search as the button does
                    search_btn.performClick();
                    return;
                }
                query.setSkip(page * pageItemCount);
                findData();
            }

            @Override
            public void onLoadMore() {
                if (query == null) { // no search yet: search as the button does
                    search_btn.performClick();
                    return;
                }
                // page is not reset here, so each successful load moves the skip forward by one
                // page.
                query.setSkip(page * pageItemCount);
                findData();
            }

            // In downloaded mode the id filter must be added to the query before the first page is
            // fetched. The lookup of point-change records runs while the current query (a search
            // makes a new one) has no id filter yet.
            private synchronized void findData() {
                // The point-change lookup is skipped when there is no user filter, when the mode
                // is not downloaded, or when the current query already has an "id" key from an
                // earlier lookup.
                if (TextUtils.isEmpty(userIdFilter)
                        || filterMode != FilterMode_MyDownloaded
                        || query.toJSONObject().has("id")) {
                    findDataImpl();
                } else {
                    // Finds point-change records of the logged-in user with a positive script id
                    // and a negative value; their script ids become the allowed ids of the current
                    // query.
                    FrontiaStorageHelper.findData(
                            new FrontiaQuery()
                                    .equals("FType", "pointchange")
                                    .greaterThan("scriptid", Integer.valueOf(0))
                                    .lessThan("value", Integer.valueOf(0))
                                    .equals("userid", AccountHelp.getLogedUserId()),
                            new DataInfoListener() {

                                @Override
                                public void onSuccess(List<FrontiaData> datas) {
                                    // A set drops repeated ids: records for scripts 5, 5 and 9
                                    // give the id list {5, 9}.
                                    HashSet<Long> scriptIdSet = new HashSet<Long>();
                                    for (FrontiaData f : datas) {
                                        scriptIdSet.add(MyUtils.parseLong(f.get("scriptid")));
                                    }
                                    // Adding the constraint to the shared query makes later pages
                                    // of the same search take the direct path above.
                                    query.in("id", scriptIdSet.toArray(new Long[scriptIdSet.size()]));
                                    findDataImpl();
                                }

                                @Override
                                public void onFailure(int errorCode, String errorMsg) {
                                    MyApp.toastOnUi(ScriptShopActivity.this,
                                            R.string.Commons_NetError);
                                    // Both footer and header loading states are stopped so the
                                    // list does not stay in a loading state after the failure.
                                    listview.stopLoadMore();
                                    listview.stopRefresh();
                                }
                            });
                }
            }

            private void findDataImpl() {
                FrontiaStorageHelper.findData(query, new DataInfoListener() {

                    @Override
                    public void onSuccess(List<FrontiaData> datas) {
                        // Clearing here, not when the request starts, keeps the previous results
                        // on screen during a refresh.
                        if (page == 0) {
                            scripts.clear();
                            scriptAdapter.notifyDataSetChanged();
                        }
                        page++;
                        listview.stopRefresh();
                        // The not-found view is shown only when the very first page is empty; an
                        // empty later page just ends paging.
                        if (datas.size() == 0 && scripts.size() == 0) {
                            listview.setVisibility(View.INVISIBLE);
                            notFountView.setVisibility(View.VISIBLE);
                        } else {
                            // A full page of 10 leaves load-more enabled; a short page, such as 7
                            // items, shows "no more". A last page of exactly 10 therefore needs
                            // one more empty request before "no more" appears.
                            if (datas.size() == pageItemCount) {
                                listview.stopLoadMore();
                            } else {
                                listview.showNoMore();
                            }
                        }
                        ArrayList<ShopScript> temp = new ArrayList<ShopScript>();
                        for (FrontiaData f : datas) {
                            // Records that fail to parse are skipped, but page was already
                            // incremented, so the skip still advances by a full page.
                            try {
                                temp.add(new ShopScript(f));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        scripts.addAll(temp);
                        scriptAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg) {
                        listview.stopLoadMore();
                        listview.stopRefresh();
                        Toast.makeText(ScriptShopActivity.this, R.string.Commons_NetError,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        scriptAdapter = new ScriptShopListAdapter();
        listview.setAdapter(scriptAdapter);

        userIdFilter = getIntent().getStringExtra(Extra_UserIdFilter);
        // With a user filter the search runs at once, and the title names either the current
        // user's list or another user's.
        if (!TextUtils.isEmpty(userIdFilter)) {
            filterMode = getIntent().getIntExtra(Extra_FilterMode, FilterMode_MyShare);
            search_btn.performClick();
            if (AccountHelp.isLogedUser(userIdFilter)) {
                if (filterMode == FilterMode_MyDownloaded) {
                    ((TextView) findViewById(R.id.title_back_btn))
                            .setText(R.string.Script_Shop_MyDownloaded);
                } else {
                    ((TextView) findViewById(R.id.title_back_btn))
                            .setText(R.string.Script_Shop_MyShare);
                }
            } else {
                String userName = getIntent().getStringExtra(Extra_UserName);
                if (TextUtils.isEmpty(userName)) {
                    // A blank name stands in when none was passed, so the formatted title still
                    // has an argument.
                    userName = " ";
                }
                if (filterMode == FilterMode_MyDownloaded) {
                    ((TextView) findViewById(R.id.title_back_btn)).setText(getString(
                            R.string.Script_Shop_OtherDownloaded, userName));
                } else {
                    ((TextView) findViewById(R.id.title_back_btn)).setText(getString(
                            R.string.Script_Shop_OtherShare, userName));
                }
            }
        }
        // Registered for the activity's lifetime and unregistered in onDestroy.
        registerReceiver(deleteScriptReceiver, new IntentFilter(ScriptDetailActivity.Action_Script_Delete));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(deleteScriptReceiver);
    }

    BroadcastReceiver deleteScriptReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The id defaults to -1, so broadcasts without a positive id are ignored; only the
            // first matching row is removed.
            long scriptId = intent.getLongExtra("scriptid", -1);
            if (scriptId > 0) {
                int size = scripts.size();
                for (int i = 0; i < size; i++) {
                    ShopScript s = scripts.get(i);
                    if (scriptId == s.getId()) {
                        scripts.remove(i);
                        scriptAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back_btn:
                finish();
                break;
            case R.id.script_shop_search_btn:
                listview.setVisibility(View.VISIBLE);
                notFountView.setVisibility(View.INVISIBLE);
                promptTv.setVisibility(View.INVISIBLE);
                MyUtils.hideKeyBoard(this, searchEt);
                // A fresh query also drops any "id" constraint from an earlier lookup, so
                // downloaded mode looks the ids up again for each search.
                query = new FrontiaQuery();
                // Only the first non-blank word is used, and the field is rewritten to it: "  foo
                // bar" splits into "", "", "foo", "bar", searches for "foo" and leaves "foo" in
                // the field.
                for (String keyword : searchEt.getText().toString().split(" ")) {
                    if (keyword.trim().length() > 0) {
                        // A script matches when its name or its labels contain the keyword.
                        query.regEx("name", "^.*" + keyword + ".*$")
                                .or(new FrontiaQuery().regEx(
                                        "labels",
                                        "^.*" + keyword + ".*$"));
                        searchEt.setText(keyword);
                        break;
                    }
                }
                // Every search is limited to records of type "script" and to one page of results.
                query.equals("FType", "script").setLimit(pageItemCount);

                // The up button is visible only while the advanced panel is expanded, so type,
                // sort and price filters apply only then.
                if (searchlayout_up.getVisibility() == View.VISIBLE) {
                    // Type position 0 adds no name filter; positions 1 and 2 add the name-ending
                    // constraints below.
                    if (types_spinner.getSelectedItemPosition() == 1) {
                        query.endsWith("name", "(.zdpk|.zds)");
                    } else if (types_spinner.getSelectedItemPosition() == 2) {
                        query.endsWith("name", ".zdp");
                    }
                    final int sortItemPosition = sort_spinner.getSelectedItemPosition();
                    // Sort positions map to newest id first, most downloads, price ascending,
                    // price descending and newest date; other positions add no sort.
                    switch (sortItemPosition) {
                        case 0:
                            query.addSort("id",
                                    SortOrder.DESC);
                            break;
                        case 1:
                            query.addSort("downcount",
                                    SortOrder.DESC);
                            break;
                        case 2:
                            query.addSort("price",
                                    SortOrder.ASC);
                            break;
                        case 3:
                            query.addSort("price",
                                    SortOrder.DESC);
                            break;
                        case 4:
                            query.addSort("date",
                                    SortOrder.DESC);
                            break;

                        default:
                            break;
                    }
                    // Integer.valueOf throws on an empty or non-numeric field, so that price bound
                    // is simply left out.
                    try {
                        query.greaterThanEqualTo("price",
                                Integer.valueOf(price1Et.getText().toString()));
                    } catch (Exception e) {
                    }
                    try {
                        query.lessThanEqualTo("price",
                                Integer.valueOf(price2Et.getText().toString()));
                    } catch (Exception e) {
                    }
                } else {
                    // With the panel collapsed, results come newest id first.
                    query.addSort("id",
                            SortOrder.DESC);
                }
                // Share mode filters by owner here; downloaded mode gets its id filter later, in
                // findData.
                if (!TextUtils.isEmpty(userIdFilter) && filterMode != FilterMode_MyDownloaded) {
                    query.equals("userid", userIdFilter);
                }
                // State is reset before loading so the first result page starts a new list with a
                // zero skip.
                page = 0;
                scripts.clear();
                scriptAdapter.notifyDataSetChanged();
                // The footer is stopped first so a load can start again even if one was shown as
                // running.
                listview.stopLoadMore();
                listview.startLoadMore();
                // The panel is collapsed after a search made with it open.
                if (searchlayout_up.getVisibility() == View.VISIBLE) {
                    searchlayout_up.performClick();
                }
                break;
            case R.id.script_shop_searchlayout_up:
                // The button is disabled until the slide ends to stop a second click from starting
                // another animation; the views are hidden only when it ends.
                v.setClickable(false);
                TranslateAnimation ta = new TranslateAnimation(0, 0, 0,
                        MyApp.convertDpi(-82));
                ta.setDuration(300);
                searchLayout.startAnimation(ta);
                ta.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        v.setClickable(true);
                        v.setVisibility(View.GONE);
                        ((ViewGroup) price1Et.getParent()).setVisibility(View.GONE);
                        ((ViewGroup) types_spinner.getParent()).setVisibility(View.GONE);
                        searchlayout_down.setVisibility(View.VISIBLE);
                    }
                });
                break;
            case R.id.script_shop_searchlayout_down:
                // The reverse slide starts 82 dp up and ends at rest; unlike collapsing, the rows
                // are shown at once rather than after the animation.
                TranslateAnimation slideDown = new TranslateAnimation(0, 0,
                        MyApp.convertDpi(-82), 0);
                slideDown.setDuration(300);
                searchLayout.startAnimation(slideDown);
                v.setVisibility(View.GONE);
                ((ViewGroup) price1Et.getParent()).setVisibility(View.VISIBLE);
                ((ViewGroup) types_spinner.getParent()).setVisibility(View.VISIBLE);
                searchlayout_up.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The item is taken through the list view rather than the adapter, then passed to the
        // detail screen.
        ShopScript shopScript = (ShopScript) listview.getItemAtPosition(position);
        ScriptDetailActivity.startMe(this, shopScript);
    }

    /**
     * Adapter over `scripts`; it also handles clicks on each row's download button.
     */
    class ScriptShopListAdapter extends BaseAdapter implements OnClickListener {

        @Override
        public int getCount() {
            return scripts.size();
        }

        @Override
        public ShopScript getItem(int position) {
            return scripts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; onItemClick does not use it.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are, so every field below is set again for each
            // position.
            if (convertView == null) {
                convertView = View.inflate(ScriptShopActivity.this, R.layout.script_shop_item,
                        null);
            }
            final ShopScript script = getItem(position);
            String fileName = script.getName();
            ImageView icon = (ImageView) convertView.findViewById(R.id.script_shop_item_icon);
            // The icon depends on the file-name ending; unknown endings get the generic file icon.
            if (fileName.endsWith(".ats.txt")
                    || fileName.endsWith(".zds")) {
                icon.setImageResource(R.drawable.icon_file_zds);
            } else if (fileName.endsWith(".zdp")) {
                icon.setImageResource(R.drawable.icon_file_zdp);
            } else if (fileName.endsWith(".zdpk")) {
                icon.setImageResource(R.drawable.icon_file_zdpk);
            } else {
                icon.setImageResource(R.drawable.icon_file);
            }
            ((TextView) convertView.findViewById(R.id.script_shop_item_name)).setText(script
                    .getName());
            final int price = script.getPrice();
            final int downCount = script.getDowncount();
            final String fileSize = MyUtils.sizeToString(script.getFilelength());
            final int size = script.getSize();

            // The summary is formatted from price, download count, the file length as a readable
            // size, and the script's size value.
            final String info = getString(R.string.Script_Shop_SimpleInfo, price, downCount,
                    fileSize, size);
            ((TextView) convertView.findViewById(R.id.script_shop_item_info)).setText(info);

            View downBtn = convertView.findViewById(R.id.script_shop_item_downbtn);
            // The script is stored on the button so the one shared click handler knows which entry
            // was tapped.
            downBtn.setTag(script);
            downBtn.setOnClickListener(this);

            ((TextView) convertView.findViewById(R.id.script_shop_item_sharedfrom)).setText(script.getUsername());
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // A download starts only when checkLogin returns true; otherwise the click does
            // nothing more here.
            if (AccountHelp.checkLogin(ScriptShopActivity.this)) {
                Object tag = v.getTag();
                if (tag instanceof ShopScript) {
                    ShopScript script = (ShopScript) tag;
                    AccountHelp.downloadScript(script, ScriptShopActivity.this);
                }
            }
        }

    }

}
