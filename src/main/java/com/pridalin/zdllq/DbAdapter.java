/*
 * Stores bookmarks, browsing history and saved windows in one SQLite database, reached through a
 * single lazily created instance. open() must run before any other method, because it alone sets
 * mDb; close() leaves the database open. History inserts queued through postAddHistory run on one
 * process-wide background thread, while the other reads and writes run on the caller's thread, and
 * WAL mode lets them overlap. Dates are stored as text in DefaultFormat, whose fixed-width,
 * year-first layout makes text ordering match time order; the date sorting and history truncation
 * rely on this.
 */
package com.pridalin.zdllq;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.pridalin.zdllq.inputsite.UrlSuggestionItem;
import com.pridalin.zdllq.inputsite.UrlSuggestionItemComparator;
import com.pridalin.zdllq.script.ZDScriptManager;
import com.pridalin.zdllq.window.ZDPage;
import com.pridalin.zdllq.window.ZDWindow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import json.JSONObjectFixed;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 管理bookmark history window的数据库
 * 
 */
public class DbAdapter {

    public static final String BOOKMARKS_ROWID = "_id";
    public static final String BOOKMARKS_TITLE = "title";
    public static final String BOOKMARKS_URL = "url";
    public static final String BOOKMARKS_CREATION_DATE = "creation_date";
    public static final String BOOKMARKS_Extra = "extra";

    public static final String HISTORY_ROWID = "_id";
    public static final String HISTORY_TITLE = "title";
    public static final String HISTORY_URL = "url";
    public static final String HISTORY_LAST_VISITED_DATE = "last_visited_date";
    public static final String HISTORY_Extra = "extra";
    public static final String Window_ROWID = "_id";
    public static final String Window_Name = "name";
    public static final String Window_Extra = "extra";
    public static final String Window_Cookies = "cookies";
    public static final String Window_ScriptList = "scriltlist";
    public static final String Window_Page = "page";
    /**
     * Fixed-width timestamp with the most significant field first, so text written in it sorts
     * chronologically; the ORDER BY and < comparisons on the date columns depend on that.
     */
    public static final String DefaultFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    private static final String TAG = "faxDbAdapter";
    private static DbAdapter bookmarkHistoryDbAdapter=null;
    // 数据库访问
    private SQLiteDatabase mDb;
    private DatabaseHelper mDbHelper;

    /**
     * fetchHistory returns page times this many rows, not one page of this size.
     */
    public static final int HistoryPageCount = 100;// 每页数量
    // 数据库名称和版本
    private static final String DATABASE_NAME = "ZDLLQ";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old number on existing installs;
     * new installs run only onCreate.
     */
    private static final int DATABASE_VERSION = 4;
    // bookmark表名称和建立sql
    private static final String BOOKMARKS_DATABASE_TABLE = "BOOKMARKS";
    private static final String BOOKMARKS_DATABASE_CREATE = "CREATE TABLE "
            + BOOKMARKS_DATABASE_TABLE + " (" + BOOKMARKS_ROWID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, " + BOOKMARKS_TITLE + " TEXT, " + BOOKMARKS_URL
            + " TEXT NOT NULL, " + BOOKMARKS_CREATION_DATE + " DATE, " + BOOKMARKS_Extra + " TEXT"
            + ");";
    // history表名称和建立sql
    private static final String HISTORY_DATABASE_TABLE = "HISTORY";
    private static final String HISTORY_DATABASE_CREATE = "CREATE TABLE " + HISTORY_DATABASE_TABLE
            + " (" + HISTORY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + HISTORY_TITLE
            + " TEXT, " + HISTORY_URL + " TEXT NOT NULL, " + HISTORY_LAST_VISITED_DATE
            + " DATE, " + HISTORY_Extra + " TEXT" + ");";
    // Window表，保存上次打开的窗口和cookie信息
    private static final String Window_DATABASE_TABLE = "Window";
    private static final String Window_DATABASE_CREATE = "CREATE TABLE " + Window_DATABASE_TABLE
            + " (" + Window_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + Window_Name
            + " TEXT, " + Window_Extra + " TEXT, " + Window_Cookies + " TEXT, "
            + Window_ScriptList + " TEXT, " + Window_Page + " TEXT" + ");";


    /**
     * Lazy singleton without synchronization; the Context from the first call is kept for the
     * instance's life and later contexts are ignored.
     */
    public static DbAdapter getInstanse(Context ctx){
        if (bookmarkHistoryDbAdapter==null){
            bookmarkHistoryDbAdapter = new DbAdapter(ctx);
        }
        return bookmarkHistoryDbAdapter;
    }

    private final Context mContext;

    /**
     * One writer thread per process, started when the class loads; dbHandler runs posted tasks on
     * its looper.
     */
    private static HandlerThread handlerThread = new HandlerThread("DBWriter");
    static {
        handlerThread.start();
    }

    /**
     * handleMessage does nothing beyond the default, so only Runnables given to post() do work on
     * this thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler dbHandler = new Handler(handlerThread.getLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);


        }
    };

    private DbAdapter(Context ctx) {
        this.mContext = ctx;
    }

    // 内部数据库辅助类
    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context,DbAdapter db) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mParent=db;
        }
        private DbAdapter mParent;

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Fresh installs get all three tables at the current schema, extra columns included,
            // so they never go through onUpgrade.
            db.execSQL(BOOKMARKS_DATABASE_CREATE);
            db.execSQL(HISTORY_DATABASE_CREATE);
            db.execSQL(Window_DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The cases fall through so each old version applies every later step: from 1 or 2 the
            // window extra column is added and then the bookmark and history extra columns, from 3
            // only those two. Any other old version changes nothing.
            switch (oldVersion) {
            case 2:
            case 1:
                db.execSQL("ALTER TABLE " + Window_DATABASE_TABLE + " ADD " + Window_Extra
                        + " TEXT;");
            case 3:
                db.execSQL("ALTER TABLE " + BOOKMARKS_DATABASE_TABLE + " ADD " + BOOKMARKS_Extra
                        + " TEXT;");
                db.execSQL("ALTER TABLE " + HISTORY_DATABASE_TABLE + " ADD " + HISTORY_Extra
                        + " TEXT;");
                break;
            default:
                break;
            }
        }
    }

    @SuppressLint("NewApi")
    public DbAdapter open() throws Exception {
        // A new helper and connection are made only when there is no handle or it was closed, so
        // repeated calls reuse one connection.
        if (mDb == null || !mDb.isOpen()) {
            mDbHelper = new DatabaseHelper(mContext,this);
            mDb = mDbHelper.getWritableDatabase();
            if (Build.VERSION.SDK_INT >= 11) {//API 11
                // Write-ahead logging lets queries on caller threads proceed while the writer
                // thread commits history.
                mDb.enableWriteAheadLogging();
            }
        }
        return this;
    }

    /**
     * Does nothing: the shared connection stays open for the process, so a caller closing it
     * cannot cut off other users of the singleton.
     */
    public void close() {
    }

    /**
     * 以下是bookmarks数据库操作函数
     */

    public Cursor fetchBookmarks() {
        // The sort mode comes from default preferences: 0 sorts by url and 1 by title, both
        // ignoring case; 2 and any unknown value give the newest creation date first, so a stored
        // 5 behaves like 2.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        int sortMode = settings.getInt("BookMarkSortMode", 2);
        String sortClause;
        switch (sortMode) {
        case 0:
            sortClause = "url COLLATE NOCASE";
            break;
        case 1:
            sortClause = "title COLLATE NOCASE";
            break;
        case 2:
            sortClause = "creation_date DESC";
            break;
        default:
            sortClause = "creation_date DESC";
        }

        // The extra column is not selected; callers get only id, title, url and creation date.
        return mDb.query(BOOKMARKS_DATABASE_TABLE,
                new String[] { BOOKMARKS_ROWID, BOOKMARKS_TITLE, BOOKMARKS_URL,
                        BOOKMARKS_CREATION_DATE },
                null, null, null, null, sortClause);
    }

    public Cursor fetchBookmarksWithLimitForStartPage(int limit) {
        // Only title and url are returned, ordered by title ignoring case, with limit passed as
        // the LIMIT text.
        return mDb.query(BOOKMARKS_DATABASE_TABLE,
                new String[] { BOOKMARKS_TITLE, BOOKMARKS_URL },
                null, null, null, null, BOOKMARKS_TITLE + " COLLATE NOCASE", Integer.toString(limit));
    }

    /**
     * 找到一个地址是否被添加为收藏。
     * if the url be saved to bookmarks，return id；if not, return -1.
     * 
     * */
    public long getBookmarkIdFromUrl(String loadedUrl) {
        // A null or empty url, no match, and any query error all give -1; when several rows share
        // the url, the first returned row's id is used.
        if (loadedUrl == null || loadedUrl.length()==0) return -1;
        long id = -1;
        try {
            String where = "("+BOOKMARKS_URL+" = ?)";
            Cursor mCursor = mDb.query(BOOKMARKS_DATABASE_TABLE, new String[] { BOOKMARKS_ROWID},
                    where, new String[] { loadedUrl }, null, null, null);
            if (mCursor.moveToFirst()) {
                id = mCursor.getLong(0);
                mCursor.close();
            } else {
                mCursor.close();
            }
        } catch (Exception e) {
        }
        return id;
    }

    /**
     * Stamps the new bookmark with the current local time.
     */
    public synchronized long addBookmark(String title, String url) {
        return addBookmark(title, url, getNowDate());
    }

    /**
     * Synchronized like addHistory, so the look-up and the insert of one call cannot interleave
     * with another synchronized call on this instance.
     */
    public synchronized long addBookmark(String title,String url,String creationDate){
        // An empty title or url is rejected with -1 before the database is touched.
        if (title == null || title.length() == 0 || url == null || url.length() == 0)return -1;
        if (creationDate == null) creationDate = getNowDate();
        long id = getBookmarkIdFromUrl(url);
        // A url already saved is updated in place, with a new title and the same id and creation
        // date, so re-adding it here returns the old id instead of adding a row.
        if (id != -1) {
            updateBookmark(id, title, url);
            return id;
        } else {
            ContentValues initialValues = new ContentValues();
            initialValues.put(BOOKMARKS_TITLE, title);
            initialValues.put(BOOKMARKS_URL, url);
            initialValues.put(BOOKMARKS_CREATION_DATE, creationDate);
            // insert returns the new row id, or -1 if the insert fails.
            id = mDb.insert(BOOKMARKS_DATABASE_TABLE, null, initialValues);
            return id;
        }
    }

    public boolean updateBookmark(long rowId, String title, String url) {
        ContentValues args = new ContentValues();
        args.put(BOOKMARKS_TITLE, title);
        args.put(BOOKMARKS_URL, url);

        // True only when at least one row changed; the creation date is left as it was.
        return mDb.update(BOOKMARKS_DATABASE_TABLE, args, BOOKMARKS_ROWID + "=" + rowId, null) > 0;
    }

    public boolean deleteBookmark(long rowId) {
        // Negative ids return false without a query, so the -1 from getBookmarkIdFromUrl can be
        // passed straight in.
        if (rowId < 0) return false;
        return mDb.delete(BOOKMARKS_DATABASE_TABLE, BOOKMARKS_ROWID + "=" + rowId, null) > 0;
    }

    public void clearBookmarks() {
        mDb.execSQL("DELETE FROM " + BOOKMARKS_DATABASE_TABLE + ";");
    }

    /**
     * Returns {title, url} for the id, or null when no row matches; the _id column is read but
     * left out of the result.
     */
    public String[] getBookmarkById(long id) {
        Cursor mCursor = mDb.query(true, BOOKMARKS_DATABASE_TABLE, new String[] { BOOKMARKS_ROWID,
                BOOKMARKS_TITLE, BOOKMARKS_URL }, BOOKMARKS_ROWID + "=" + id, null, null, null,
                null, null);

        String[] result = null;
        if (mCursor.moveToFirst()) {
            result = new String[] { mCursor.getString(mCursor.getColumnIndex(BOOKMARKS_TITLE)),
                    mCursor.getString(mCursor.getColumnIndex(BOOKMARKS_URL)) };
            mCursor.close();
        } else {
            mCursor.close();
        }
        return result;
    }

    /**
     * 以下是搜索结果数据库操作函数
     * 
     */

    public List<UrlSuggestionItem> getUrlSuggestions(String query) {
        List<UrlSuggestionItem> allResult = new ArrayList<UrlSuggestionItem>();
        // A null query gives an empty list. Otherwise the text is wrapped as %query% for LIKE, so
        // a % or _ in the input acts as a wildcard.
        if (query != null) {
            String str = "%" + query + "%";
            allResult = new ArrayList<UrlSuggestionItem>();
            Cursor c = null;
            // Get results from BookMarks database
            try {
                // An empty query lists the 30 newest bookmarks unfiltered; otherwise it lists up
                // to 30 of the newest whose title or url contains the text.
                if (TextUtils.isEmpty(query)) {
                    c = mDb.query(BOOKMARKS_DATABASE_TABLE, new String[] { BOOKMARKS_ROWID,
                            BOOKMARKS_TITLE, BOOKMARKS_URL }, null, null, null, null,
                            BOOKMARKS_CREATION_DATE + " DESC", "30");
                } else {
                    c = mDb.query(BOOKMARKS_DATABASE_TABLE, new String[] { BOOKMARKS_ROWID,
                            BOOKMARKS_TITLE, BOOKMARKS_URL }, BOOKMARKS_TITLE + " LIKE ?"
                            + " OR " + BOOKMARKS_URL + " LIKE ?", new String[] { str, str }, null,
                            null, BOOKMARKS_CREATION_DATE + " DESC", "30");
                }
            } catch (Exception e) {

            }
            // A failed query leaves c null and this source is skipped; bookmark items carry type
            // 2.
            if (c != null) {
                if (c.moveToFirst()) {

                    do {
                        UrlSuggestionItem item = new UrlSuggestionItem(query,
                                c.getString(c.getColumnIndex(BOOKMARKS_TITLE)),
                                c.getString(c.getColumnIndex(BOOKMARKS_URL)), 2);
                        if (!allResult.contains(item))// 不重复添加
                            allResult.add(item);
                    } while (c.moveToNext());
                }
                c.close();
            }
            // Get results from History database
            c = null;
            // History is read the same way with type 1; an item equal to one already listed from
            // bookmarks is not added again, so the bookmark entry is the one kept.
            try {
                if (TextUtils.isEmpty(query)) {
                    c = mDb.query(HISTORY_DATABASE_TABLE, new String[] { HISTORY_ROWID,
                            HISTORY_TITLE, HISTORY_URL }, null, null, null, null,
                            HISTORY_LAST_VISITED_DATE + " DESC", "30");
                } else {
                    c = mDb.query(HISTORY_DATABASE_TABLE, new String[] { HISTORY_ROWID,
                            HISTORY_TITLE, HISTORY_URL }, HISTORY_TITLE + " LIKE ?"
                            + " OR " + HISTORY_URL + " LIKE ?", new String[] { str, str }, null, null,
                            HISTORY_LAST_VISITED_DATE + " DESC", "30");
                }
            } catch (Exception e) {

            }
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        UrlSuggestionItem item = new UrlSuggestionItem(query,
                                c.getString(c.getColumnIndex(HISTORY_TITLE)),
                                c.getString(c.getColumnIndex(HISTORY_URL)), 1);
                        if (!allResult.contains(item))// 不重复添加
                            allResult.add(item);
                    } while (c.moveToNext());
                }
                c.close();
            }
            // Only a non-empty query is reordered by UrlSuggestionItemComparator; the empty case
            // keeps bookmarks first, then history, each newest first.
            if (query.length() > 0) {
                Collections.sort(allResult, new UrlSuggestionItemComparator());
            }
            // url补全
            if (query.endsWith(".")) {
                UrlSuggestionItem item = new UrlSuggestionItem(query, query + "net", query + "net",
                        0);
                if (!allResult.contains(item))// 不重复添加
                    allResult.add(0, item);

                item = new UrlSuggestionItem(query, query + "cn", query + "cn", 0);
                if (!allResult.contains(item))// 不重复添加
                    allResult.add(0, item);

                item = new UrlSuggestionItem(query, query + "com", query + "com", 0);
                if (!allResult.contains(item))// 不重复添加
                    allResult.add(0, item);
            }
        }
        return allResult;
    }
    // Atomic: posts count up on the caller's thread, the writer thread counts down.
    private final AtomicInteger addingHistoryPendingCount=new AtomicInteger();
    public void postAddHistory(final String title, final String url, final String extra) {

        // A call that finds more than 10 writes waiting is dropped rather than queued, so history
        // from bursts beyond that is lost.
        if(addingHistoryPendingCount.get()>10){//多余的将被抛弃
            return;
        }

        addingHistoryPendingCount.incrementAndGet();
        dbHandler.post(new Runnable() {
            @Override
            public void run() {

                try {
                    addHistory(title, url, extra);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The decrement comes after the try/catch, so a failing write still frees its
                // slot; without it the count would stay above 10 and every later history write
                // would be dropped.
                addingHistoryPendingCount.decrementAndGet();
            }
        });
    }

    /**
     * 添加history
     * 
     * @param title
     *            history页面标题
     * @param url
     *            history页面地址
     * @param extra
     *            额外需要保存的信息
     */
    private synchronized void addHistory(String title, String url, String extra) {
        // An empty url skips the write but still runs the daily truncation check below.
        if (!TextUtils.isEmpty(url)) {
            long id = getHistoryItemIdByUrl(url);
            if (id != -1) {// 已经存在，更新
                ContentValues args = new ContentValues();
                args.put(HISTORY_TITLE, title);
                args.put(HISTORY_LAST_VISITED_DATE, getNowDate());
                // A null extra leaves any stored extra unchanged on update and the column empty on
                // insert.
                if (extra != null) args.put(HISTORY_Extra, extra);
                mDb.update(HISTORY_DATABASE_TABLE, args, HISTORY_ROWID + "=" + id, null);
            } else {
                ContentValues initialValues = new ContentValues();
                initialValues.put(HISTORY_TITLE, title);
                initialValues.put(HISTORY_URL, url);
                initialValues.put(HISTORY_LAST_VISITED_DATE, getNowDate());
                if (extra != null) initialValues.put(HISTORY_Extra, extra);
                mDb.insert(HISTORY_DATABASE_TABLE, null, initialValues);
            }
        }

        // 每天至少执行一次删除
        try {
            Calendar date = Calendar.getInstance();
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
            // Only the day of the month is remembered, and the default 0 matches no real day, so
            // the first call ever truncates. With a last run on the 5th, a call on the 6th
            // truncates and stores 6.
            int removeOnDay = settings.getInt("lastTruncateHistoryDay", 0);
            if (removeOnDay != date.get(Calendar.DAY_OF_MONTH)) {
                truncateHistory();
                settings.edit().putInt("lastTruncateHistoryDay", date.get(Calendar.DAY_OF_MONTH))
                        .apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Cursor fetchHistory(int page) {
        // LIMIT is page times 100, so page 3 returns the newest 300 rows, pages 1 to 3 together; 0
        // or a negative page acts as 1.
        if(page<=0)page=1;
        return mDb.query(HISTORY_DATABASE_TABLE, new String[] { HISTORY_ROWID, HISTORY_TITLE,
                HISTORY_URL, HISTORY_LAST_VISITED_DATE, HISTORY_Extra }, null, null, null, null,
                HISTORY_LAST_VISITED_DATE + " DESC", "" + page * HistoryPageCount);
    }

    /**
     * Exact url match, giving the first row's id or -1; unlike getBookmarkIdFromUrl, query errors
     * are not caught here.
     */
    private long getHistoryItemIdByUrl(String url) {
        long id = -1;
        Cursor mCursor = mDb.query(HISTORY_DATABASE_TABLE,// 所需要查看的表
                new String[] { HISTORY_ROWID,
                }, "url = ?", new String[] { url }, null, null, null);
        if (mCursor.moveToFirst()) {
            id = mCursor.getLong(mCursor.getColumnIndex(HISTORY_ROWID));
        }
        mCursor.close();
        return id;
    }

    /**
     * The same update-or-insert as addHistory, without the extra column and without the daily
     * truncation.
     */
    private void updateHistory(String title, String url) {
        long id = getHistoryItemIdByUrl(url);
        if (id != -1) {// 已经存在，更新
            ContentValues args = new ContentValues();
            args.put(HISTORY_TITLE, title);
            args.put(HISTORY_LAST_VISITED_DATE, getNowDate());
            mDb.update(HISTORY_DATABASE_TABLE, args, HISTORY_ROWID + "=" + id, null);
        } else {
            ContentValues initialValues = new ContentValues();
            initialValues.put(HISTORY_TITLE, title);
            initialValues.put(HISTORY_URL, url);
            initialValues.put(HISTORY_LAST_VISITED_DATE, getNowDate());
            mDb.insert(HISTORY_DATABASE_TABLE, null, initialValues);
        }
    }

    public void deleteFromHistory(long id) {
        mDb.execSQL("DELETE FROM " + HISTORY_DATABASE_TABLE + " WHERE " + HISTORY_ROWID + " = "
                + id + ";");
    }

    public void clearHistory() {
        mDb.execSQL("DELETE FROM " + HISTORY_DATABASE_TABLE + ";");
    }

    /**
     * 清除过期的历史记录
     */
    public void truncateHistory() {
        // Deletes every row whose stored date text sorts before the cutoff from getHistoryLimit,
        // which works only because DefaultFormat text orders like time.
        mDb.execSQL("DELETE FROM " + HISTORY_DATABASE_TABLE + " WHERE "+ HISTORY_LAST_VISITED_DATE+" < \""+getHistoryLimit()+"\";");
    }

    /**
     * Current local time in DefaultFormat; a new SimpleDateFormat per call keeps this usable from
     * both the writer thread and callers, as that class is not thread-safe.
     */
    private String getNowDate() {
        Calendar date = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat(DefaultFormat);
        return format.format(date.getTime());
    }

    private String getHistoryLimit() {
        // The setting is stored as a string; a missing or unparsable value keeps 7 days.
        int days=7;
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MyApp
                    .getContext());
            days = Integer.valueOf(settings.getString("setting_HistoryLimit", "7"));
        } catch (Exception e) {
        }
        // The cutoff is 23:59:59.000 on the day that lies days days back. With 7, rows from that
        // day and earlier are removed, except its final second, and today plus the previous 6 days
        // stay; a setting of 0 puts the cutoff at the end of today.
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, -days);
        date.set(Calendar.HOUR_OF_DAY, 23);
        date.set(Calendar.MINUTE, 59);
        date.set(Calendar.SECOND, 59);
        date.set(Calendar.MILLISECOND, 0);
        SimpleDateFormat format = new SimpleDateFormat(DefaultFormat);
        return format.format(date.getTime());
    }

    /**
     * 以下是Window数据库操作函数
     */

    public void clearWindowsInfo() {
        try {
            // Errors are ignored, so callers get no sign of whether rows were removed.
            mDb.execSQL("DELETE FROM " + Window_DATABASE_TABLE + ";");
        } catch (Exception e) {
        }
    }

    private Cursor fetchWindowInDb() {

      // All columns, lowest row id first, so windows come back in the order they were saved.
      return  mDb.query(Window_DATABASE_TABLE, null,
                null, null, null, null, Window_ROWID);
    }

    /**
     * Rebuilds saved windows row by row; returns null when the table is empty or no row could be
     * rebuilt.
     */
    @Deprecated
    public ArrayList<ZDWindow> fetchWindows() {
        Cursor c = fetchWindowInDb();
        if (c.getCount() <= 0) {
            c.close();
            return null;
        }
        ArrayList<ZDWindow> windows = new ArrayList<ZDWindow>();
        while (true) {
            try {
                // 全部读完后才清除保存的窗口，出错时保留
                if(!c.moveToNext()) {
                    clearWindowsInfo();
                    break;
                }
                // Page, name and script list must all rebuild: an exception from them, or from
                // createWindow, goes to the outer catch, which ends the loop, keeps the table rows
                // and returns the windows read so far.
                ZDPage mPage = ZDPage.valueOf(c.getString(c.getColumnIndex(Window_Page)));
                String mName = c.getString(c.getColumnIndex(Window_Name));
                ZDScriptManager mScriptmanager = ZDScriptManager.valueOf(c.getString(c
                        .getColumnIndex(Window_ScriptList)));
                BasicClientCookie[] mCookies = null;
                // cookies
                try {
                    // Cookies are a JSON array of [name, value, domain] arrays; a parse error is
                    // only logged and leaves mCookies null, or partly filled once the array was
                    // allocated.
                    final JSONArray array = new JSONArray(c.getString(c
                            .getColumnIndex(Window_Cookies)));
                    mCookies = new BasicClientCookie[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        JSONArray cookieStrings = array.getJSONArray(i);
                        mCookies[i] = new BasicClientCookie(cookieStrings.getString(0), cookieStrings.getString(1));
                        mCookies[i].setDomain(cookieStrings.getString(2));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String mSettings = null;
                try {
                    // The window settings are the setting_window string inside the extra JSON; if
                    // that lookup fails, mSettings stays null and is still passed to new
                    // JSONObject below.
                    String extras = c.getString(c.getColumnIndex(Window_Extra));
                    mSettings = new JSONObjectFixed(extras).getString("setting_window");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                windows.add(ZDWindow.createWindow(mName, mPage, mScriptmanager, mCookies, new JSONObject(mSettings)));
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }

        }
        c.close();
        // An empty result is returned as null, the same as an empty table.
        if(windows.size()==0)windows=null;
        return windows;
    }

}
