/*
 * Adapts a list of UrlSuggestionItem to rows of the suggestion list, each showing a title and a
 * URL. A row hides its title or URL TextView when that value is null or empty.
 */
package com.pridalin.zdllq.inputsite;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pridalin.zdllq.R;

import java.util.List;

public class UrlSuggestionAdapter extends BaseAdapter {

    public static final String URL_SUGGESTION_ID = "_id";
    public static final String URL_SUGGESTION_TITLE = "URL_SUGGESTION_TITLE";
    public static final String URL_SUGGESTION_URL = "URL_SUGGESTION_URL";
    public static final String URL_SUGGESTION_TYPE = "URL_SUGGESTION_TYPE";

    private Context context;

    private List<UrlSuggestionItem> items;

    public UrlSuggestionAdapter(Context context, List<UrlSuggestionItem> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * An out-of-range position returns null instead of throwing, which lets the activity read
     * position 0 of an empty list safely with a null check.
     */
    @Override
    public UrlSuggestionItem getItem(int position) {
        if (position >= 0 && position < getCount()) {
            return items.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; the code here identifies rows by position or by their views
        // instead.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is never reused, so each row starts
        // with both TextViews visible, and the hide branches below depend on that.
        View v = View.inflate(context, R.layout.input_site_suggestionrow, null);

        String title = getItem(position).getTitle();
        if (title == null || title.length() == 0) {
            ((TextView) v.findViewById(R.id.SuggestionRow_Title)).setVisibility(View.GONE);
        } else {
            ((TextView) v.findViewById(R.id.SuggestionRow_Title)).setText(title);
        }

        String url = getItem(position).getUrl();
        if (url == null || url.length() == 0) {
            ((TextView) v.findViewById(R.id.SuggestionRow_Url)).setVisibility(View.GONE);
        } else {
            ((TextView) v.findViewById(R.id.SuggestionRow_Url)).setText(url);
        }

        return v;
    }

}
