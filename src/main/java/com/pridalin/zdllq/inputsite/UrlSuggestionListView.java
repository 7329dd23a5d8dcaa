/*
 * A ListView that replaces its adapter with fresh database suggestions for the given filter text
 * on each fillData call.
 */
package com.pridalin.zdllq.inputsite;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.pridalin.zdllq.DbAdapter;

public class UrlSuggestionListView extends ListView {

    public UrlSuggestionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void fillData(String filter) {
        try {
            DbAdapter dba = DbAdapter.getInstanse(getContext());
            dba.open();
            // The database is closed right after the query, so the list must be fully built by
            // then; if any step throws, the error is printed, the old adapter stays and close is
            // skipped.
            setAdapter(new UrlSuggestionAdapter(getContext(), dba.getUrlSuggestions(filter)));
            dba.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
