/*
 * Reuses the file selector to pick a folder: FileBrowser opens in directory mode with no extension
 * filter, paths are shown relative to the parent of the app directory, and the current script's
 * folder is preselected.
 */
package com.pridalin.zdllq.views;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.pridalin.zdllq.FileBrowser;
import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.MyApp;

import java.io.File;

public class FolderSelectFragment extends FileSelectFragment {

    @Override
    public void onClick(View v) {
        startActivityForResult(new Intent(getActivity(), FileBrowser.class)
                .setData(Uri.fromFile(new File(fileContainView.getFileAbsolutePath())))
                .putExtra(FileBrowser.Extra_IsSelectDir, true), 1);
    }

    @Override
    protected File getBaseDir() {
        // The parent of the app directory is the base, so the shown path keeps the app folder's
        // own name as its first part.
        return MyApp.getAppDir().getParentFile();
    }

    @Override
    protected File getDefaultFile() {
        return MainActivityZDLLQ.getInstance().getShowingWindow().getScriptManager().getScriptFileDir();
    }

}
