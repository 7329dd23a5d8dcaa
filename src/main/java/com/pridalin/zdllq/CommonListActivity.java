/*
 * Shows a scrolling list of records on a titled screen, fed either by a URL template that returns
 * a JSON array or by a Frontia cloud-data query. The two startMe overloads pack the title, the row
 * layout and the data source into Intent extras. onCreate reads them back, rebuilds the query from
 * its JSON text, then adds one list view to the content frame. When a url extra is present that
 * branch wins and any query is ignored. Both branches inflate the same row layout and bind each
 * record through ListViewUtil.
 */
package com.pridalin.zdllq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.frontia.FrontiaData;
import com.baidu.frontia.FrontiaQuery;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.maxwin.view.FrontiaDataXListView;
import me.maxwin.view.ListViewUtil;
import me.maxwin.view.ObjectXListView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 另一个比较通用的list
 * 
 * */
public class CommonListActivity extends Activity {

    /**
     * Extra keys shared by startMe and onCreate; onCreate reads only these names, so both sides
     * must use the same keys.
     */
    public final static String Extra_ActivityTitle = "activityTitle";
    public final static String Extra_ItemLayoutRes = "itemLayoutRes";
    public final static String Extra_Url = "url";
    public final static String Extra_FrontiaQuery = "FrontiaQuery";
    public final static String Extra_FrontiaQuerySort = "FrontiaQuerySort";

    private ArrayList<JSONObject> datas = new ArrayList<JSONObject>();
    private String activityTitle;
    private int itemLayoutRes;
    private String url;
    private FrontiaQuery query;

    /**
     * Starts the URL-driven list; the url is stored as a format template that getUrl later fills
     * with the start index.
     */
    public static void startMe(Context context, String title, int itemLayoutRes, String url) {
        context.startActivity(new Intent(context, CommonListActivity.class)
                .putExtra(Extra_ActivityTitle, title).putExtra(Extra_ItemLayoutRes, itemLayoutRes)
                .putExtra(Extra_Url, url));
    }

    /**
     * The query travels as two JSON strings, its conditions and its sort, because onCreate
     * rebuilds it from text; query is dereferenced here, so it must not be null.
     */
    public static void startMe(Context context, String title, int itemLayoutRes, FrontiaQuery query) {
        context.startActivity(new Intent(context, CommonListActivity.class)
                .putExtra(Extra_ActivityTitle, title).putExtra(Extra_ItemLayoutRes, itemLayoutRes)
                .putExtra(Extra_FrontiaQuery, query.toJSONObject().toString())
                .putExtra(Extra_FrontiaQuerySort, query.getSort().toString()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityTitle = getIntent().getStringExtra(Extra_ActivityTitle);
        itemLayoutRes = getIntent().getIntExtra(Extra_ItemLayoutRes, 0);
        url = getIntent().getStringExtra(Extra_Url);
        try {
            JSONObject jsonQuery = new JSONObject(getIntent().getStringExtra(Extra_FrontiaQuery));
            query = new FrontiaQuery();
            // This limit of 10 has to match pageSize below, or the computed skip offsets would
            // overlap or leave gaps between pages.
            query.setLimit(10);
            // Each top-level key and value of the serialized conditions is handed back to
            // query.equals, one call per key.
            Iterator<String> jkeys = jsonQuery.keys();
            while (jkeys.hasNext()) {
                String key = jkeys.next();
                query.equals(key, jsonQuery.opt(key));
            }
            // Sort entries are written into the JSONObject returned by getSort(); nothing else
            // passes them to the query.
            JSONObject jsonSortQuery = new JSONObject(
                    getIntent().getStringExtra(Extra_FrontiaQuerySort));
            JSONObject queryBeSort = query.getSort();
            Iterator<String> sortKeys = jsonSortQuery.keys();
            while (sortKeys.hasNext()) {
                String key = sortKeys.next();
                queryBeSort.put(key, jsonSortQuery.opt(key));
            }

        } catch (Exception e) {
            // Parse failures are only logged. If one happens before query is assigned, query stays
            // null and the query branch is skipped; if it happens in the sort step, the query
            // keeps its conditions without the sorting.
            e.printStackTrace();
        }

        setContentView(R.layout.common_activity);

        TextView titleBackTv = (TextView) findViewById(R.id.title_back_btn);
        titleBackTv.setText(activityTitle);
        titleBackTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        FrameLayout contentLayout = (FrameLayout) findViewById(R.id.common_content);
        if (url != null) {
            ObjectXListView lv = new ObjectXListView(this);
            contentLayout.addView(lv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lv.setAdapter(new ObjectXListView.Adapter<JSONObject>() {

                @Override
                public View bindView(JSONObject data, View convertView) {
                    // A recycled row is reused and itemLayoutRes is inflated only when none is
                    // given; itemLayoutRes is 0 when the extra was absent.
                    convertView = convertView == null ? View.inflate(CommonListActivity.this,
                            itemLayoutRes, null) : convertView;
                    return ListViewUtil.bindViewWithKeyAndTag(data, convertView);
                }

                @Override
                public String getUrl(int startIndex) {
                    // The template gets the start index as its only argument: a template ending in
                    // start=%d gives start=20 for startIndex 20, and one with no specifier ignores
                    // the index.
                    return String.format(url, startIndex);
                }

                @Override
                public List<JSONObject> instanceNewList(String data) throws Exception {
                    ArrayList<JSONObject> newData = new ArrayList<JSONObject>();
                    JSONArray ja = new JSONArray(data);
                    int count = ja.length();
                    for (int i = 0; i < count; i++) {
                        // The response must be a JSON array; optJSONObject gives null for elements
                        // that are not objects, so those become null entries instead of being
                        // skipped.
                        newData.add(ja.optJSONObject(i));
                    }
                    return newData;
                }
            });
            lv.startLoadMore();
        } else if (query != null) {
            final int pageSize = 10;

            FrontiaDataXListView lv = new FrontiaDataXListView(this);
            contentLayout.addView(lv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            lv.setAdapter(new FrontiaDataXListView.Adapter() {
                @Override
                public FrontiaQuery getQuery(int startIndex) {
                    // Turns the start index into a row offset: startIndex 1 gives skip 0,
                    // startIndex 3 gives skip 20. The same query object is changed and returned
                    // for every page.
                    return query.setSkip((startIndex - 1) * pageSize);
                }

                @Override
                public View bindView(FrontiaData data, View convertView) {
                    convertView = convertView == null ? View.inflate(CommonListActivity.this,
                            itemLayoutRes, null) : convertView;
                    // Frontia records are turned into JSON so the same ListViewUtil binding serves
                    // both branches.
                    return ListViewUtil.bindViewWithKeyAndTag(data.toJSON(), convertView);
                }
            });
            lv.startLoadMore();
        }
    }
}
