/*
 * Fills bookmark list rows from a cursor whose columns are, in order, id, title and url.
 */
package com.pridalin.zdllq.bookmarkhistory;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridalin.zdllq.R;

class BookmarkAdapter extends CursorAdapter {

	public BookmarkAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The row id is stored as the title view's tag so that the bookmark's id stays with the
		// row.
		view.findViewById(R.id.BookmarkRow_Title).setTag(cursor.getInt(0));//{Id, Title, Url}
		((TextView)view.findViewById(R.id.BookmarkRow_Title)).setText(cursor.getString(1));
		((TextView)view.findViewById(R.id.BookmarkRow_Url)).setText(cursor.getString(2));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View retView=View.inflate(context, R.layout.bookmarkhistory_bookmarkrow, null);
		// Binding here fills the newly inflated row from the current cursor position at once.
		bindView(retView, context, cursor);
		return retView;
	}
}
