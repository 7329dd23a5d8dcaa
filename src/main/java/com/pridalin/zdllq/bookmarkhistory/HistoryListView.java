/*
 * Shows browsing history as a paged list that loads more rows on demand. Each load-more runs a
 * background task that fetches the cursor for the current page. Back on the UI thread, that cursor
 * goes to the adapter and page advances by one. Clearing history or deleting an entry refetches
 * the current page directly on the UI thread. A tap returns the row's URL and title to the hosting
 * BookmarkHistoryActivity, and a long press offers open, open in new window, copy URL or delete.
 */
package com.pridalin.zdllq.bookmarkhistory;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pridalin.zdllq.DbAdapter;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.utils.BasicDialogBuilder;
import com.pridalin.zdllq.utils.MyUtils;
import com.pridalin.zdllq.utils.ResultTaskOld;

import me.maxwin.view.XListView;

public class HistoryListView extends XListView implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private Cursor cursor; /* 游标 */
	private HistoryAdapter historyAdapter;
	/**
	 * Page number passed to fetchHistory; it starts at 1 and grows by one after each load-more.
	 */
	private int page = 1;
	/**
	 * Lets only the first call to startLoadMoreOnce trigger a load.
	 */
	private boolean isLoadMoreOnce = false;

	public HistoryListView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		// The view must be inflated inside a BookmarkHistoryActivity; any other context makes this
		// cast throw ClassCastException.
		activity = (BookmarkHistoryActivity) context;
		this.setOnItemClickListener(this);
		this.setOnItemLongClickListener(this);

		this.setPullRefreshEnable(false);
		this.setPullLoadEnable(true);
		this.startLoadMore();
		// 设置监听器
		this.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {

			}

			@Override
			public void onLoadMore() {
				new ResultTaskOld(context) {
					@Override
					protected Boolean doInBackground(Void... params) {
						// 异步任务，获取要加载的新数据
						initCursor();

						// True means more rows may exist. The check treats the cursor as holding
						// every row up to this page: with a page size of 20, page 2 must return 40
						// rows to keep loading enabled, while 35 rows shows the no-more state.
						return cursor.getCount() == page * DbAdapter.HistoryPageCount;
					}

					@Override
					protected void onPostExecute(Boolean result) {
						if (result != null && result) {
							stopLoadMore();
						} else {
							showNoMore();
						}
						// The page advances whether or not more rows were found.
						page++;
						showCursor();
					}
				}.execute();
			}
		});

		// The adapter starts with no cursor; showCursor later swaps cursors in with changeCursor,
		// which closes the previous one.
		historyAdapter = new HistoryAdapter(getContext(), null, false);
		this.setAdapter(historyAdapter);
	}

	public void startLoadMoreOnce() {
		if (!isLoadMoreOnce) {
			isLoadMoreOnce = true;
			this.startLoadMore();
		}
	}

	private void fillData() {
		initCursor();
		showCursor();
	}

	private void showCursor() {
		if (historyAdapter == null) {
			historyAdapter = new HistoryAdapter(getContext(), cursor, false);
			this.setAdapter(historyAdapter);
		} else {
			historyAdapter.changeCursor(cursor);
		}
	}

	@SuppressWarnings("deprecation")
	private void initCursor() {
		try {
			DbAdapter dbAdapter = DbAdapter.getInstanse(getContext());
			dbAdapter.open();
			cursor = dbAdapter .fetchHistory(page);
			dbAdapter.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void clearData() {
		try {
			DbAdapter dbAdapter = DbAdapter.getInstanse(getContext());
			dbAdapter.open();
			dbAdapter.clearHistory();
			dbAdapter.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// After clearing, the list restarts from the first page.
		page = 1;
		fillData();
	}

	BookmarkHistoryActivity activity;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			final long id) {
		// The URL and title are read back from the row's text views as HistoryAdapter bound them,
		// not from the cursor.
		final String url = ((TextView) view.findViewById(R.id.HistoryRow_Url)).getText().toString();
		final String title = ((TextView) view.findViewById(R.id.HistoryRow_Title)).getText().toString();
		activity.finishAndReturnUrl(false, url, title);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, final long id) {

		// This is the tag HistoryAdapter.bindView set from the row's id column.
		final Integer historyId = ( (Integer) view.findViewById(R.id.HistoryRow_Title).getTag());
		final String title = ((TextView) view.findViewById(R.id.HistoryRow_Title)).getText().toString();
		final String url = ((TextView) view.findViewById(R.id.HistoryRow_Url)).getText().toString();
		BasicDialogBuilder builder = new BasicDialogBuilder(getContext());
		builder.setItems(R.array.History_Item_LongClick, new DialogInterface.OnClickListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The cases follow the item order in R.array.History_Item_LongClick.
						switch (which) {
						case 0:// 打开
							activity.finishAndReturnUrl(false, url, title);
							break;
						case 1:// 新窗口打开
							activity.finishAndReturnUrl(true, url, title);
							break;
						case 2:// 复制网址
							MyUtils.copyTextToClipboard(getContext(), url,
									getContext()
											.getString(
													R.string.EditBookmarkActivity_CopySuccess));
							break;
						case 3:// 删除
							try {
								DbAdapter dbAdapter = DbAdapter
										.getInstanse(getContext());
								dbAdapter.open();
								dbAdapter
										.deleteFromHistory(historyId.intValue());
								dbAdapter.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Reloads the current page so the deleted row leaves the list.
							fillData();
							break;
						}
					}
				});
		builder.create().show();

		// Returning true consumes the long press, so onItemClick does not also fire for it.
		return true;
	}

}
