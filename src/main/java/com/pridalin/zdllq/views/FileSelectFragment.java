/*
 * A fragment that shows a selected file and, for ".zdp" plug-in scripts, the usage note read from
 * that script. Tapping the path opens FileBrowser with request code 1 and an extension filter
 * chosen by the fragment's tag; the returned path goes through setFile. Subclasses change the base
 * directory, default file and browse mode through the protected hooks. setFile writes to infoTv,
 * so it needs onCreateView to have run first.
 */
package com.pridalin.zdllq.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridalin.zdllq.FileBrowser;
import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.script.RunPlugScript;
import com.pridalin.zdllq.script.ZDScriptManager;
import com.pridalin.zdllq.utils.MyUtils;

import java.io.File;

/**
 * 文件选择控件
 */
public class FileSelectFragment extends Fragment implements View.OnClickListener{

    AbsoluteFileContainView fileContainView;
    TextView infoTv;

    public void setFile(String path) {
        if (fileContainView != null) {
            // A null path resets the label to its prompt text.
            fileContainView.setFile(path == null ? null : new File(path));
        }
        //看看能不能出一个关于这个脚本的简介。
        infoTv.setText(null);
        infoTv.setVisibility(View.GONE);
        if (path != null && path.endsWith(".zdp")) {
            try {
                // The path may be relative to the base directory, so it is resolved against the
                // same base before the annotation is read; any failure just leaves the note
                // hidden.
                String absPath = MyUtils.getAbsolutePath(getBaseDir(), path);
                String annotation = RunPlugScript.getAnnotation(absPath);
                if (!TextUtils.isEmpty(annotation)) {
                    infoTv.setText(getString(R.string.Commons_HowToUse) + ": " + annotation);
                    infoTv.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {}
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Request code 1 matches the one sent from onClick.
        if (requestCode == 1) {
            if (data != null && data.getData() != null) {
                String path = data.getData().getPath();
                if (path != null) {
                    setFile(path);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final File file = getDefaultFile();
        LinearLayout ll = new LinearLayout(getActivity());
        ll.setOrientation(LinearLayout.VERTICAL);

        fileContainView = new AbsoluteFileContainView(getActivity());
        // The base is set first, so the initial relative path is computed against the same base
        // that getFileAbsolutePath later resolves it with.
        fileContainView.setBaseDir(getBaseDir());
        fileContainView.setFile(file);
        fileContainView.setOnClickListener(this);
        // Five dp here replaces the six-dp padding set in the view's own init.
        int pad = (int) (5 * getResources().getDisplayMetrics().density);
        fileContainView.setPadding(pad * 2, pad, pad * 2, pad);


        infoTv = new TextView(getActivity());
        infoTv.setTextColor(Color.WHITE);
        infoTv.setTextSize(12);
        infoTv.setVisibility(View.GONE);

        ll.addView(fileContainView, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.addView(infoTv, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        return ll;
    }

    protected File getDefaultFile() {
        return null;
    }

    protected File getBaseDir() {
        ZDScriptManager manager = MainActivityZDLLQ.getInstance().getShowingWindow().getScriptManager();
        // Inside a package the package file itself serves as the base for relative paths;
        // otherwise the script's folder does.
        return manager.isInPackage() ? manager.getScriptFile() : manager.getScriptFileDir();
    }

    protected String[] getFilterNames() {
        // Returns null when the tag is missing or unmatched, and that null is passed to
        // FileBrowser as the filter extra.
        String[] filterNames = null;
        String tag = getTag();
        if (tag != null) {
            if (tag.equals(getString(R.string.type_run_plugin))) {
                filterNames = new String[]{".zdp"};
            } else if (tag.equals(getString(R.string.local_scripts))
                    || tag.equals(getString(R.string.change_to))) {
                filterNames = new String[]{".ats.txt", ".zds", ".zdpk"};
            } else if (tag.equals(getString(R.string.bund_script))) {
                filterNames = new String[]{".ats.txt", ".zds", ".zdpk"};
            }
        }
        return filterNames;
    }

    @Override
    public void onClick(View v) {
        // Browsing starts at the absolute form of the current selection, or at the script
        // directory when nothing is selected.
        startActivityForResult(new Intent(getActivity(), FileBrowser.class)
                .setData(Uri.fromFile(new File(fileContainView.getFileAbsolutePath())))
                .putExtra(FileBrowser.Extra_FilterNames, getFilterNames())
                .putExtra(FileBrowser.Extra_IsSelectDir, false)

                , 1);
    }
}
