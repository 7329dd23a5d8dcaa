// Stand-in for the Baidu Frontia SDK listener types com.baidu.frontia.api.FrontiaStorageListener.*:
// the callbacks of data and file storage calls.
package com.baidu.frontia.api;

import com.baidu.frontia.FrontiaData;

import java.util.List;

public interface FrontiaStorageListener {

    interface DataInfoListener {
        void onSuccess(List<FrontiaData> datas);

        void onFailure(int errCode, String errMsg);
    }

    interface DataInsertListener {
        void onSuccess();

        void onFailure(int errCode, String errMsg);
    }

    interface DataOperationListener {
        void onSuccess(long count);

        void onFailure(int errCode, String errMsg);
    }

    interface FileOperationListener {
        void onSuccess(String remotePath);

        void onFailure(String remotePath, int errCode, String errMsg);
    }

    interface FileProgressListener {
        void onProgress(String source, long bytes, long total);
    }

    interface FileTransferListener {
        void onSuccess(String source, String newTargetName);

        void onFailure(String source, int errCode, String errMsg);
    }
}
