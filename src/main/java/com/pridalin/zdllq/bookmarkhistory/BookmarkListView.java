/*
 * Fills itself from the bookmark table as soon as it is inflated, and fillData re-queries after
 * each change made through it or through the host activity. A tap returns the row's url and title
 * for the current page, and a long press offers open here, open in a new window, edit, copy link
 * and delete, all read from the row's views. It must be inflated inside BookmarkHistoryActivity,
 * because the constructor casts its context to that class.
 */
package com.pridalin.zdllq.bookmarkhistory;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pridalin.zdllq.DbAdapter;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.utils.BasicDialogBuilder;
import com.pridalin.zdllq.utils.BookmarkDialogBuilder;
import com.pridalin.zdllq.utils.MyUtils;

/**
 * 书签列表，处理点击和长按项目的操作
 */
public class BookmarkListView extends ListView implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    BookmarkHistoryActivity activity;

    public BookmarkListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (BookmarkHistoryActivity) context;
        fillData();
        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
    }

    public void fillData() {
        try {
            DbAdapter dbAdapter = DbAdapter.getInstanse(getContext());
            dbAdapter.open();
            // The new cursor adapter is built first, and only then is the old adapter's cursor
            // closed and the adapter replaced.
            BookmarkAdapter bookmarkAdapter = new BookmarkAdapter(getContext(), dbAdapter.fetchBookmarks(), false);
            if (getAdapter() != null) {
                ((BookmarkAdapter) getAdapter()).getCursor().close(); // the replaced list's cursor
            }
            setAdapter(bookmarkAdapter);
            dbAdapter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Values are read from the row's text views rather than from the cursor, so they are
        // exactly what the row displays.
        String url = ((TextView) view.findViewById(R.id.BookmarkRow_Url)).getText().toString();
        String title = ((TextView) view.findViewById(R.id.BookmarkRow_Title)).getText().toString();
        activity.finishAndReturnUrl(false, url, title);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long rowId) {
        // The bookmark id comes from the title view's tag, which the row binding must set to an
        // Integer; edit and delete both use it.
        final Integer id = (Integer) view.findViewById(R.id.BookmarkRow_Title).getTag();
        final String title = ((TextView) view.findViewById(R.id.BookmarkRow_Title)).getText().toString();
        final String url = ((TextView) view.findViewById(R.id.BookmarkRow_Url)).getText().toString();
        new BasicDialogBuilder(getContext()).setItems(R.array.Bookmark_Item_LongClick, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    // 在当前网页中打开
                    case 0: {
                        activity.finishAndReturnUrl(false, url, title);
                        break;
                    }
                    // 在新网页中打开
                    case 1: {
                        activity.finishAndReturnUrl(true, url, title);
                        break;
                    }
                    // 修改
                    case 2: {
                        // Edits the row under its own id, and the callback re-fills the list
                        // afterwards.
                        new BookmarkDialogBuilder(activity, id, title, url).show(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                fillData();
                            }
                        });
                        break;
                    }
                    case 3: {
                        // 复制链接
                        MyUtils.copyTextToClipboard(getContext(), url, getContext().getString(R.string.EditBookmarkActivity_CopySuccess));
                        break;
                    }
                    // 删除
                    case 4: {
                        new BasicDialogBuilder(activity).setTitle(R.string.Commons_Prompt).setIcon(R.drawable.icon_bookmark)
                                .setMessage(R.string.Commons_DeleteSure).setPositiveButton(R.string.Commons_Delete
                                , new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        try {
                                            DbAdapter dbAdapter = DbAdapter.getInstanse(getContext());
                                            dbAdapter.open();
                                            // fillData runs only if the delete succeeds; any
                                            // exception is swallowed and the list stays as it was.
                                            dbAdapter.deleteBookmark(id.intValue());
                                            dbAdapter.close();
                                            fillData();
                                        } catch (Exception e) {
                                        }
                                    }
                                }).setNegativeButton(R.string.Commons_Cancel, null).create().show();
                        break;
                    }
                }
            }
        }).create().show();
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }
}
