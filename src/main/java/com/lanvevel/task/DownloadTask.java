/*
 * Streams an HTTP GET into a file on a background thread. doInBackground rewrites the URL through
 * MyApp.serverUrl, creates the target's folder, copies the body in 8 KB chunks and publishes
 * progress at most every 200 ms, plus once at the end. onProgressUpdate unboxes the two Long
 * values and writes them into the inherited progress dialog. Any exception or an error status
 * yields null, which the base class reports with the download-fail toast.
 */
package com.lanvevel.task;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import com.pridalin.zdllq.MyApp;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.utils.MyUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL (HTTP GET) into a file and reports the progress on the UI thread. The result is
 * the file, or null when the download failed or was cancelled.
 */
public abstract class DownloadTask extends ResultAsyncTask<File> {

    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;
    /** at most this often (ms) a progress update is published */
    private static final long PROGRESS_INTERVAL = 200;

    private final String url;
    private final File target;

    /**
     * Downloads into the app's external "Download" files dir (internal cache dir when there is no
     * external storage), named after the URL.
     */
    public DownloadTask(Context context, String url) {
        // Only the URL is passed for naming, with no content-disposition and no MIME type.
        this(context, url, new File(getDefaultDir(context), URLUtil.guessFileName(url, null, null)));
    }

    public DownloadTask(Context context, String url, File target) {
        super(context);
        this.url = url;
        this.target = target;
    }

    private static File getDefaultDir(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir returns null when external storage is unavailable, hence the
        // cache-dir fallback.
        return dir != null ? dir : context.getCacheDir();
    }

    @Override
    protected File doInBackground(Void... params) {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            conn = (HttpURLConnection) new URL(MyApp.serverUrl(url)).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            // The value is -1 when the server sends no length. It is widened to long so it matches
            // the long byte counter.
            long total = conn.getContentLength();
            File dir = target.getAbsoluteFile().getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            in = conn.getInputStream();
            // Opened after the input stream, so an error status, which makes getInputStream throw
            // for 4xx and 5xx answers, creates no file.
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8 * 1024];
            long done = 0;
            long lastPublish = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                // Checked per chunk, so a cancel stops the copy within one read.
                if (isCancelled()) {
                    return null;
                }
                out.write(buffer, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                // lastPublish starts at 0, so the first chunk always publishes. Later chunks
                // within 200 ms of the last publish are skipped.
                if (now - lastPublish >= PROGRESS_INTERVAL) {
                    lastPublish = now;
                    publishProgress(done, total);
                }
            }
            // This final update shows the last byte count even when the throttle skipped the last
            // chunk.
            publishProgress(done, total);
            return target;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The output is closed first so the file is flushed. Close failures are ignored.
            closeQuietly(out);
            closeQuietly(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        try {
            // publishProgress boxed the longs as Long, which matches these casts. A bad value is
            // logged rather than thrown on the UI thread.
            onProgressUpdate((Long) values[0], (Long) values[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on the UI thread while downloading; totalBytes is -1 when the server did not tell the
     * size. By default shows "done/total" in the progress dialog.
     */
    protected void onProgressUpdate(long byteCount, long totalBytes) throws Exception {
        if (pd != null) {
            // The totalBytes > 0 check also covers -1 (unknown) and 0, both of which show only the
            // count.
            pd.setMessage(totalBytes > 0 ? MyUtils.sizeToString(byteCount) + "/"
                    + MyUtils.sizeToString(totalBytes) : MyUtils.sizeToString(byteCount));
        }
    }

    @Override
    protected String getFailToast() {
        return resString(R.string.Commons_DownloadFail);
    }
}
