/*
 * Hosts a two-page pager with a bookmark list and a history list. A single overflow button is
 * shared by both pages, and initSpinnerBtn swaps its items and listener whenever the page changes.
 * The bookmark menu clears, saves, loads, adds and re-sorts bookmarks. Saving turns every bookmark
 * row into a JSON array through backupBookmarks and writes it either to a user-named .bak file or
 * to a temp file that is uploaded through Frontia storage under a path built from the current
 * account id. Loading goes the other way through restoreBookmarks, fed by a Frontia download or by
 * a file picked in FileBrowser and returned in onActivityResult. Each action that changes the
 * table ends with fillData on the bookmark list, and list rows call finishAndReturnUrl to hand a
 * URL back as the activity result.
 */
package com.pridalin.zdllq.bookmarkhistory;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.frontia.Frontia;
import com.baidu.frontia.FrontiaFile;
import com.baidu.frontia.api.FrontiaStorageListener;
import com.pridalin.zdllq.DbAdapter;
import com.pridalin.zdllq.FileBrowser;
import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.MyApp;
import com.pridalin.zdllq.ParentActivity;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.account.AccountHelp;
import com.pridalin.zdllq.frontia.FrontiaStorageHelper;
import com.pridalin.zdllq.utils.BasicDialogBuilder;
import com.pridalin.zdllq.utils.BookmarkDialogBuilder;
import com.pridalin.zdllq.utils.MyUtils;
import com.pridalin.zdllq.utils.ResultTaskOld;
import com.pridalin.zdllq.views.AbsoluteFileContainView;
import com.pridalin.zdllq.views.MySpinnerImageButton;
import com.pridalin.zdllq.views.MyViewPagerAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import json.JSONObjectFixed;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 书签和历史，三个功能：
 * <ol>
 *     <li>显示查询书签和历史</li>
 *     <li>保存和读取书签到百度云空间或者内存卡</li>
 *     <li>新建或修改书签</li>
 * </ol>
 */
public class BookmarkHistoryActivity extends ParentActivity {

    /**
     * Shared-preferences key for the bookmark sort choice; the sort dialog stores the picked item
     * index under it and reads it back with a default of 2 when nothing has been saved.
     */
    public final static String Key_BookMarkSortMode = "BookMarkSortMode";

    /**
     * One overflow button serves both pages; its items are replaced on every page switch, so the
     * listener that handles a tap depends on the page currently shown.
     */
    MySpinnerImageButton mySpinnerImageButton;
    ViewPager viewPager;
    /**
     * Page roots inflated once in initViews; the menu listeners and restoreBookmarks find the list
     * views inside them by id.
     */
    View bookmarkpage, historypage;

    /**
     * Receives the .bak file chosen in FileBrowser by the load-from-storage entry; a restore
     * starts only for an OK result with Request_RestoreFromSdcard and a non-null data URI.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == Request_RestoreFromSdcard && data != null && data.getData() != null) {
            // The URI path is used as a plain file path, which fits the file URI the picker was
            // started with.
            final String path = data.getData().getPath();
            // Reading and inserting run off the UI thread; a null result stands for an exception
            // such as a file that cannot be opened.
            new ResultTaskOld(this) {
                @Override
                protected Boolean doInBackground(Void... voids) {
                    try {
                        // restoreBookmarks returns false on unreadable JSON, and on success it
                        // posts a list refresh before returning true.
                        return restoreBookmarks(new FileInputStream(path));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.setProgressDialogDefault().execute();
        }
    }

    /**
     * Request code that ties the FileBrowser launch in the load menu to onActivityResult.
     */
    private static final int Request_RestoreFromSdcard = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookmarkhistory_layout);
        initViews();
    }

    /**
     * Builds the pager in the order bookmark page (0), then history page (1); onPageSelected,
     * onclick and initSpinnerBtn all rely on these indexes.
     */
    private void initViews() {
        mySpinnerImageButton = (MySpinnerImageButton) findViewById(R.id.more_btn);

        ArrayList<View> viewList = new ArrayList<View>();
        bookmarkpage = View.inflate(this, R.layout.bookmarkhistory_bookmark_page, null);
        historypage = View.inflate(this, R.layout.bookmarkhistory_history_page, null);
        viewList.add(bookmarkpage);
        viewList.add(historypage);
        MyViewPagerAdapter pagerAdapter = new MyViewPagerAdapter(viewList);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);
        // Keeps the radio buttons and the overflow menu in step with swipes; taps on the radio
        // buttons go the other way through onclick.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            boolean firstSelected = true;// 第一次切换时，更新数据

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        ((RadioButton) findViewById(R.id.bookmarkhistory_bookmark_but)).setChecked(true);
                        initSpinnerBtn(0);
                        break;
                    case 1:
                        ((RadioButton) findViewById(R.id.bookmarkhistory_history_but)).setChecked(true);
                        initSpinnerBtn(1);
                        // History starts loading only on the first visit to page 1, so opening the
                        // activity does not query history until the user switches to it; later
                        // visits do not start it again.
                        if (firstSelected) {
                            firstSelected = false;
                            ((HistoryListView) historypage.findViewById(R.id.bookmarkhistory_history_listview)).startLoadMoreOnce();
                        }
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Sets the bookmark menu for the page shown at start, before any page change has been
        // reported.
        initSpinnerBtn(0);
    }

    /**
     * Page 0 gets the bookmark item array handled by bookmarkpageListener, and page 1 gets a
     * single Clear item handled by historypageListener; any other value leaves the button as it
     * was.
     */
    private void initSpinnerBtn(int page) {
        if (page == 0) {
            mySpinnerImageButton.setItems(R.array.Bookmark_ExtraBtn, bookmarkpageListener);
        } else if (page == 1) {
            mySpinnerImageButton.setItems(new String[]{getString(R.string.Commons_Clear)}, historypageListener);
        }
    }

    /**
     * Handles bookmark overflow items by index: 0 clear all, 1 save, 2 load, 3 add, 4 sort; this
     * order must match R.array.Bookmark_ExtraBtn.
     */
    private DialogInterface.OnClickListener bookmarkpageListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            switch (which) {
                case 0: {
                    BookmarkListView listView = (BookmarkListView) bookmarkpage.findViewById(R.id.bookmarkhistory_bookmark_listview);
                    // An empty list shows a toast instead of the confirmation; unlike the history
                    // check, no header or footer rows are subtracted here.
                    if (listView.getCount() == 0) {
                        Toast.makeText(BookmarkHistoryActivity.this, R.string.Commons_EmptyList, Toast.LENGTH_SHORT).show();
                    } else {
                        new BasicDialogBuilder(BookmarkHistoryActivity.this).setTitle(R.string.Commons_Prompt)
                                .setMessage(R.string.EditBookmarkActivity_ClearSure).setPositiveButton(R.string
                                        .Commons_Ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // A database error is only printed; the list is re-filled
                                        // either way, so it shows whatever the table now holds.
                                        try {
                                            DbAdapter dbAdapter = DbAdapter.getInstanse(BookmarkHistoryActivity.this);
                                            dbAdapter.open();
                                            dbAdapter.clearBookmarks();
                                            dbAdapter.close();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // fillData queries the table again and swaps in a new
                                        // adapter, so the cleared rows leave the screen.
                                        BookmarkListView listView = (BookmarkListView) bookmarkpage.findViewById(R.id.bookmarkhistory_bookmark_listview);
                                        listView.fillData();
                                    }
                                }).setNegativeButton(R.string.Commons_Cancel, null).create().show();
                    }
                    break;
                }
                case 1: {
                    BookmarkListView listView = (BookmarkListView) bookmarkpage.findViewById(R.id.bookmarkhistory_bookmark_listview);
                    // Saving an empty list is refused up front; backupBookmarks would also return
                    // false for zero rows.
                    if (listView.getCount() == 0) {
                        Toast.makeText(BookmarkHistoryActivity.this, R.string.Commons_EmptyList, Toast.LENGTH_SHORT).show();
                    } else {
                        new BasicDialogBuilder(BookmarkHistoryActivity.this)
                                .setItems(R.array.Bookmark_ExtraBtn_Save, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        // Item 0 of the save list is the cloud upload; any other
                                        // item opens the save-to-storage dialog.
                                        if (which == 0) {
                                            // checkLogin gates the upload; when it returns false,
                                            // nothing more happens in this branch.
                                            if (AccountHelp.checkLogin(BookmarkHistoryActivity.this)) {
                                                final ProgressDialog pd = new ProgressDialog(BookmarkHistoryActivity.this);
                                                pd.setMessage(getString(R.string.Commons_PleaseWait));
                                                new ResultTaskOld(BookmarkHistoryActivity.this) {
                                                    @Override
                                                    protected Boolean doInBackground(Void... voids) {
                                                        // The backup always goes to the same temp file name,
                                                        // so each upload rewrites that file.
                                                        final File tempFile = new File(MyApp.getDataTempDir(), "bookmarks.bak");
                                                        try {
                                                            // Only a non-empty backup that was written
                                                            // successfully is uploaded.
                                                            if (backupBookmarks(new FileOutputStream(tempFile))) {
                                                                final FrontiaFile file = new FrontiaFile();
                                                                file.setNativePath(tempFile.getPath());
                                                                // The remote name is built only from the account id
                                                                // and matches the path the load action downloads
                                                                // from.
                                                                file.setRemotePath("/bookmarks/" + Frontia.getCurrentAccount().getId());
                                                                AccountHelp.setPrivateRWACL(file);

                                                                // The upload finishes later through the callbacks;
                                                                // while it runs, the dialog text shows bytes done
                                                                // over total, formatted by sizeToString.
                                                                FrontiaStorageHelper.uploadFile(file, new FrontiaStorageListener.FileProgressListener() {
                                                                    @Override
                                                                    public void onProgress(String srcPath, long min, long max) {
                                                                        pd.setMessage(MyUtils.sizeToString(min) + "/" + MyUtils.sizeToString(max));
                                                                    }
                                                                }, new FrontiaStorageListener.FileTransferListener() {

                                                                    @Override
                                                                    public void onSuccess(String source, String newTargetName) {
                                                                        // Dismisses the dialog and removes the temp backup;
                                                                        // onFailure does the same and adds errMsg to its
                                                                        // toast.
                                                                        pd.dismiss();
                                                                        tempFile.delete();
                                                                        Toast.makeText(BookmarkHistoryActivity.this, getString(R.string.Commons_DoSuccess), Toast.LENGTH_SHORT).show();
                                                                    }

                                                                    @Override
                                                                    public void onFailure(String source, int errCode, String errMsg) {
                                                                        pd.dismiss();
                                                                        tempFile.delete();
                                                                        Toast.makeText(BookmarkHistoryActivity.this, getString(R.string.Commons_DoFail) + ":" + errMsg, Toast.LENGTH_SHORT).show();
                                                                    }
                                                                });
                                                                // true means the upload was started, not that it has
                                                                // finished.
                                                                return true;
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        // Once an upload has started, success or failure is
                                                        // reported by the transfer callbacks; the task's own
                                                        // toast is only for a backup that was not written.
                                                        pd.dismiss();
                                                        return false;
                                                    }
                                                }.setProgressDialog(pd).setToast(false, true).setDismissPd(false).execute();
                                            }
                                        } else {
                                            // Save dialog: a folder view opened at the app
                                            // directory, a name field prefilled with bookmarks,
                                            // and a fixed .bak suffix label.
                                            final View contentView = View.inflate(BookmarkHistoryActivity.this, R.layout.dialog_save, null);
                                            AbsoluteFileContainView fileContainView = (AbsoluteFileContainView) contentView.findViewById(android.R.id.content);
                                            if (fileContainView != null) {
                                                fileContainView.setFile(MyApp.getAppDir());
                                            }
                                            final TextView tv = (TextView) contentView.findViewById(android.R.id.input);
                                            tv.setText("bookmarks");
                                            ((TextView) contentView.findViewById(android.R.id.text2)).setText(".bak");
                                            new BasicDialogBuilder(BookmarkHistoryActivity.this).setTitle(R.string.Commons_Save)
                                                    .setView(contentView).setNegativeButton(R.string.Commons_Cancel, null).setPositiveButton(R.string.Commons_Ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    String fileName = tv.getText().toString();
                                                    // A blank or whitespace-only name fails with a toast
                                                    // and writes nothing.
                                                    if (fileName.trim().length() == 0) {
                                                        Toast.makeText(BookmarkHistoryActivity.this, R.string.Commons_DoFail, Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        AbsoluteFileContainView fileContainView = (AbsoluteFileContainView) contentView.findViewById(android.R.id.content);
                                                        String path = fileContainView.getFileAbsolutePath()
                                                                + File.separator + fileName;
                                                        // Example: folder dir with name mybk gives
                                                        // dir/mybk.bak, while a typed name of mybk.bak is
                                                        // left as it is rather than becoming mybk.bak.bak.
                                                        if (!path.endsWith(".bak")) path += ".bak";
                                                        final File file = new File(path);
                                                        // The task is built before the existence check, so
                                                        // the same instance runs either at once or after the
                                                        // overwrite confirmation; a null result means
                                                        // opening or writing the file threw.
                                                        ResultTaskOld task = new ResultTaskOld(BookmarkHistoryActivity.this) {
                                                            @Override
                                                            protected Boolean doInBackground(Void... voids) {
                                                                try {
                                                                    return backupBookmarks(new FileOutputStream(file));
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                                return null;
                                                            }
                                                        }.setProgressDialogDefault();
                                                        // An existing file is overwritten only after the
                                                        // user confirms; the negative button closes the
                                                        // dialog without running the task.
                                                        if (file.exists()) {
                                                            new BasicDialogBuilder(BookmarkHistoryActivity.this)
                                                                    .setTitle(R.string.Commons_Prompt).setMessage(R.string.Commons_FileExist_AreYouSureToWrite)
                                                                    .setNegativeButton(null).setPositiveButton(new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                                    // Runs the prepared backup task only after the
                                                                    // overwrite is confirmed.
                                                                    task.execute();
                                                                }
                                                            }).create().show();
                                                        } else {
                                                            task.execute();
                                                        }
                                                    }
                                                }
                                            }).create().show();
                                        }
                                    }
                                }).setNegativeButton(null).create().show();
                    }
                    break;
                }
                // Load offers the cloud copy (item 0) or a file on storage (any other item);
                // restored rows are added with addBookmark alongside existing ones, not in place
                // of them.
                case 2: {
                    new BasicDialogBuilder(BookmarkHistoryActivity.this)
                            .setItems(R.array.Bookmark_ExtraBtn_Load, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    if (which == 0) {
                                        if (AccountHelp.checkLogin(BookmarkHistoryActivity.this)) {
                                            // Any old temp file is deleted first, so the download
                                            // lands in a fresh file at the same local path the
                                            // upload uses.
                                            File tempFile = new File(MyApp.getDataTempDir(), "bookmarks.bak");
                                            tempFile.delete();
                                            final FrontiaFile file = new FrontiaFile();
                                            file.setNativePath(tempFile.getPath());
                                            // Same account-keyed remote path that the upload
                                            // writes to.
                                            file.setRemotePath("/bookmarks/" + Frontia.getCurrentAccount().getId());
                                            final ProgressDialog pd = new ProgressDialog(BookmarkHistoryActivity.this);
                                            pd.setMessage(getString(R.string.Commons_PleaseWait));
                                            // The dialog is shown here because the download runs
                                            // through callbacks; it is dismissed on failure, and
                                            // on success it is handed on to the restore task.
                                            pd.show();
                                            FrontiaStorageHelper.downloadFile(file,
                                                    new FrontiaStorageListener.FileProgressListener() {
                                                        @Override
                                                        public void onProgress(String source, long min, long max) {
                                                            pd.setMessage(MyUtils.sizeToString(min) + "/" + MyUtils.sizeToString(max));
                                                        }
                                                    }, new FrontiaStorageListener.FileTransferListener() {
                                                        @Override
                                                        public void onSuccess(String source, final String newName) {
                                                            // The restore reads the file at the path reported as
                                                            // newName, not the requested temp path, and runs as
                                                            // a background task.
                                                            new ResultTaskOld(BookmarkHistoryActivity.this) {
                                                                @Override
                                                                protected Boolean doInBackground(Void... voids) {
                                                                    File newFile = new File(newName);
                                                                    try {
                                                                        return restoreBookmarks(new FileInputStream(newFile));
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                    return null;
                                                                }
                                                            }.setProgressDialog(pd).execute();
                                                        }

                                                        @Override
                                                        public void onFailure(String source, int errCode, String errMsg) {
                                                            pd.dismiss();
                                                            // 提示失败原因
                                                            Toast.makeText(BookmarkHistoryActivity.this, getString(R.string.Commons_DoFail) + ":"
                                                                    + errMsg, Toast.LENGTH_SHORT).show();

                                                        }
                                                    });
                                        }
                                    } else {
                                        // Opens FileBrowser at the app directory, filtered to .bak
                                        // names; the chosen file comes back through
                                        // onActivityResult.
                                        startActivityForResult(new Intent(BookmarkHistoryActivity.this, FileBrowser.class)
                                                .setData(Uri.fromFile(MyApp.getAppDir())).putExtra(FileBrowser.Extra_FilterNames,
                                                        new String[]{".bak"}), Request_RestoreFromSdcard);
                                    }
                                }
                            }).setNegativeButton(null).create().show();
                    break;
                }
                case 3: {
                    // Passes id -1 with an empty title and url, unlike the real row id passed when
                    // editing from the list; the callback re-fills the list afterwards.
                    new BookmarkDialogBuilder(BookmarkHistoryActivity.this, -1, "", "")
                            .show(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    BookmarkListView listView = (BookmarkListView) bookmarkpage.findViewById(R.id.bookmarkhistory_bookmark_listview);
                                    listView.fillData();
                                }
                            });
                    break;
                }
                case 4: {
                    // When no choice has been saved, the default of 2 preselects the third sort
                    // entry.
                    int mode = PreferenceManager.getDefaultSharedPreferences(BookmarkHistoryActivity.this).getInt(Key_BookMarkSortMode, 2);
                    new BasicDialogBuilder(BookmarkHistoryActivity.this).setSingleChoiceItems(R.array.Bookmark_ExtraBtn_Sort, mode, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // commit writes synchronously, so the new index is stored before the
                            // list is re-filled on the next lines.
                            PreferenceManager.getDefaultSharedPreferences(BookmarkHistoryActivity.this).edit().putInt(BookmarkHistoryActivity.Key_BookMarkSortMode, which).commit();
                            BookmarkListView listView = (BookmarkListView) bookmarkpage.findViewById(R.id.bookmarkhistory_bookmark_listview);
                            listView.fillData();
                        }
                    }).setNegativeButton(null).show();
                    break;
                }
            }
        }
    };
    /**
     * The history page has one overflow item, Clear, at index 0.
     */
    private DialogInterface.OnClickListener historypageListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            switch (which) {
                case 0: {
                    // clear history
                    HistoryListView listView = (HistoryListView) historypage.findViewById(R.id.bookmarkhistory_history_listview);
                    if (listView.getCount() - listView.getHeaderViewsCount() - listView.getFooterViewsCount() == 0) { // the list has a header and a footer row
                        Toast.makeText(BookmarkHistoryActivity.this, R.string.Commons_EmptyList, Toast.LENGTH_SHORT).show();
                    } else {
                        new BasicDialogBuilder(BookmarkHistoryActivity.this).setTitle(R.string.Commons_Prompt)
                                .setMessage(R.string.EditBookmarkActivity_ClearSure).setPositiveButton(R.string
                                        .Commons_Ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Clearing is left to HistoryListView.clearData, while
                                        // bookmarks are cleared through DbAdapter in this
                                        // activity.
                                        HistoryListView listView = (HistoryListView) historypage.findViewById(R.id.bookmarkhistory_history_listview);
                                        listView.clearData();
                                    }
                                }).setNegativeButton(R.string.Commons_Cancel, null).create().show();
                    }
                    break;
                }
            }
        }
    };

    /**
     * Closes without calling setResult, so the caller gets the default cancelled result.
     */
    public void click_finish(View view) {
        finish();
    }

    /**
     * Radio-button taps move the pager with smooth scrolling, and onPageSelected then updates the
     * menu, which keeps both inputs in sync.
     */
    public void onclick(View v) {
        switch (v.getId()) {
            case R.id.bookmarkhistory_bookmark_but: {
                viewPager.setCurrentItem(0, true);
                break;
            }
            case R.id.bookmarkhistory_history_but: {
                viewPager.setCurrentItem(1, true);
                break;
            }
        }
    }

    /**
     * 备份书签到输出流
     */
    private boolean backupBookmarks(OutputStream os) throws Exception {
        // Serializes all bookmark rows as a JSON array and writes it to the stream; it returns
        // false with nothing written when there are no rows, because the length test comes first
        // in the && on the return line.
        DbAdapter dbAdapter = DbAdapter.getInstanse(this);
        dbAdapter.open();
        Cursor cursor = dbAdapter.fetchBookmarks();
        dbAdapter.close();
        JSONArray array = new JSONArray();
        // Cursor columns 1, 2 and 3 are read as title, url and date. For example, one row gives
        // [{"title":"A","url":"u","date":"d"}], so the column order must match fetchBookmarks.
        while (cursor.moveToNext()) {
            JSONObjectFixed bookmarkJson = new JSONObjectFixed();
            bookmarkJson.put("title", cursor.getString(1));
            bookmarkJson.put("url", cursor.getString(2));
            bookmarkJson.put("date", cursor.getString(3));
            array.put(bookmarkJson);
        }
        cursor.close();
        return array.length() > 0 && MyUtils.writeOutputStream(array.toString(), os); // 书签为0时，不备份
    }

    /**
     * 从输入流恢复书签到数据库
     */
    private boolean restoreBookmarks(InputStream is) throws Exception {
        // Reads the whole stream as one JSON array and adds one bookmark per object element;
        // elements that are not objects are skipped.
        DbAdapter dbAdapter = DbAdapter.getInstanse(BookmarkHistoryActivity.this);
        dbAdapter.open();
        try {
            String s = MyUtils.readInputStream(is);
            JSONArray array = new JSONArray(s);
            // A missing title, url or date key throws, which ends the loop and returns false; rows
            // added before that point stay in the table.
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                if (json != null) {
                    dbAdapter.addBookmark(json.getString("title"), json.getString("url"), json.getString("date"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        dbAdapter.close();
        // This method runs on a worker task, so the list refresh is posted to the UI thread before
        // true is returned.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BookmarkListView listView = (BookmarkListView) bookmarkpage.findViewById(R.id.bookmarkhistory_bookmark_listview);
                listView.fillData();
            }
        });

        return true;
    }

    /**
     * 返回数据给上一个Activity
     *
     * @param isNewWindow 是否在新的标签页打开
     * @param url         网址
     * @param title       标题
     */
    public void finishAndReturnUrl(boolean isNewWindow, String url, String title) {
        // Puts the url in the intent data, the title in an extra and the new-window flag in
        // another extra, then finishes; if an exception is thrown before finish, it is printed and
        // the activity stays open.
        try {
            Intent intent = new Intent();
            intent.setData(Uri.parse(url));
            intent.putExtra("title", title);
            intent.putExtra(MainActivityZDLLQ.Extra_isNewWindow, isNewWindow);
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
