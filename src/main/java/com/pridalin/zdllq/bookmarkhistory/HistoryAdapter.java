/*
 * Binds browsing-history rows from a database cursor to list row views. Each row shows the title,
 * the URL, a visit time reformatted from the stored date text, and an optional window name read
 * from a JSON column. newView inflates the row layout and fills it through the same bindView path.
 */
package com.pridalin.zdllq.bookmarkhistory;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridalin.zdllq.DbAdapter;
import com.pridalin.zdllq.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import json.JSONObjectFixed;

class HistoryAdapter extends CursorAdapter {
	
	
	
	SimpleDateFormat outformat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss"); 
	/**
	 * Parses column 3, which holds text in DbAdapter.DefaultFormat; outformat then renders it as
	 * year-month-day with 24-hour time.
	 */
	SimpleDateFormat informat = new SimpleDateFormat(DbAdapter.DefaultFormat);
	
	// cursor是一个游标
	public HistoryAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The row id from column 0 is kept as the title view's tag, so the long-press handler can
		// delete the entry without rereading the cursor.
		view.findViewById(R.id.HistoryRow_Title).setTag(cursor.getInt(0));
		((TextView)view.findViewById(R.id.HistoryRow_Title)).setText(cursor.getString(1));
		((TextView)view.findViewById(R.id.HistoryRow_Url)).setText(cursor.getString(2));
		try {
			((TextView)view.findViewById(R.id.HistoryRow_Date)).setText(outformat.format(informat.parse(cursor.getString(3))));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		TextView extraTv = (TextView) view.findViewById(R.id.HistoryRow_Extra);
		String windowName = null;
		try {
			// Any failure here, such as a null or non-JSON column 4 or a missing name key, leaves
			// windowName null.
			windowName = new JSONObjectFixed(cursor.getString(4)).getString("name");
		} catch (Exception e) {
		}
		
		if (windowName != null) {
			extraTv.setText(context.getString(R.string.window_name) + ":" + windowName);
		}else{
			// Row views are reused, so clearing here stops a name from an earlier row from
			// showing.
			extraTv.setText(null);
		}
		
	}
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = View.inflate(context, R.layout.bookmarkhistory_histotyrow, null);
		bindView(view, context, cursor);
		return view;
	}

}
