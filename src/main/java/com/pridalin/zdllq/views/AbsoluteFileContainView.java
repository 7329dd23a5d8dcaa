/*
 * Shows a chosen file's path in a bordered, centered white label with the fixed id
 * android.R.id.content. A path under the app directory is shown relative to a base directory, and
 * the stored File keeps that shown form. getFileAbsolutePath resolves it back against the base, or
 * falls back to the current script directory when no file is set.
 */
package com.pridalin.zdllq.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.MyApp;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.utils.MyUtils;

import java.io.File;

public class AbsoluteFileContainView extends TextView {

    /**
     * Set by setBaseDir; if still null when getBaseDir is called, it is filled lazily with the app
     * directory.
     */
    File baseDir;
    private File file;
    public static final int id = android.R.id.content;

    //获得相对路径，这样用户就看得到。
    //如果匹配不上的话，就返回绝对路径
    public String getFileRelativePath() {
        // Returns the stored path as shown, which is relative when setFile could shorten it and
        // absolute otherwise.
        return file == null ? null : file.getPath();
    }

    public String getFileAbsolutePath() {
        // Reads the baseDir field directly rather than getBaseDir(), so the lazy app-directory
        // default applies only if getBaseDir ran earlier, as setFile does for paths under the app
        // directory.
        return file == null ? MainActivityZDLLQ.getInstance().getShowingWindow().getScriptManager().getScriptFileDir().getPath() : MyUtils.getAbsolutePath(baseDir, file.getPath());
    }

    public void setBaseDir(File baseDir) {
        this.baseDir = baseDir;
    }

    public File getBaseDir() {
        if (baseDir == null)
            baseDir = MyApp.getAppDir();
        return baseDir;
    }

    public void setFile(File file) {
        if (file == null)
        {
            // The stored file is left as it was; only the label changes to the prompt.
            setText(R.string.please_select_file);
        }
        else {
            String path = file.getPath();

            try {
                // Only paths under the app directory are shortened; any exception from the
                // relative-path helper leaves the absolute path in place.
                if (path.startsWith(MyApp.getAppDir().getPath())) {
                    path = MyUtils.getRelativePath(getBaseDir().getPath(), path);
                }
            } catch (Exception e) {}

            setText(path);
            this.file = new File(path);
        }
    }


    public AbsoluteFileContainView(Context context) {
        super(context);
        init();
    }

    public AbsoluteFileContainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AbsoluteFileContainView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    private void init() {
        setId(android.R.id.content);
        // Six dp in pixels; at density 2 this is 12, giving 24 px left and right and 12 px top and
        // bottom.
        int pad = (int) (6 * getResources().getDisplayMetrics().density);
        setPadding(pad * 2, pad, pad * 2, pad);
        setBackgroundResource(R.drawable.common_border_on_blackbg);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
    }
}
