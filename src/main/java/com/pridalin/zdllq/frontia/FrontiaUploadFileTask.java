/*
 * Uploads a local file to a remote path by streaming it as the body of an HTTP POST, and reports
 * progress and the final outcome to two optional listeners. The constructor builds the request at
 * once through initRequest. The entity's writeTo wraps the output stream, so each chunk written
 * adds to a running byte count and posts a progress callback to the main thread. The success and
 * failure callbacks identify the file by its native path, and success also gives the remote path.
 */
package com.pridalin.zdllq.frontia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.frontia.FrontiaFile;
import com.baidu.frontia.api.FrontiaStorageListener;
import com.pridalin.zdllq.MyApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;

public class FrontiaUploadFileTask extends ApiIgnoreResultTask {

    /**
     * Shared by all instances and bound to the main Looper, so progress callbacks run on the UI
     * thread whatever thread writes the entity.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    FrontiaFile file;

    FrontiaStorageListener.FileProgressListener progressListener;
    FrontiaStorageListener.FileTransferListener listener;

    protected FrontiaUploadFileTask(Context context, FrontiaFile file,
            FrontiaStorageListener.FileProgressListener progressListener,
            FrontiaStorageListener.FileTransferListener listener) {
        super(context);
        this.file = file;
        this.progressListener = progressListener;
        this.listener = listener;

        // A failure here, such as FileInputStream throwing for a missing local file, is only
        // printed, and then no request is set on the task.
        try {
            initRequest();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initRequest() throws Exception {
        HttpPost post = new HttpPost(MyApp.getFileApiUrl(file.getRemotePath()));
        final File localFile = new File(file.getNativePath());
        // The content length of the POST is the file's size at this moment, and the progress
        // callbacks report against that size.
        InputStreamEntity entity = new InputStreamEntity(new FileInputStream(localFile),
                localFile.length()) {
            long uploaded = 0;

            @Override
            public void writeTo(final OutputStream outstream) throws IOException {
                // Now write with some progress.
                super.writeTo(new FilterOutputStream(outstream) {
                    @Override
                    public void write(byte[] buffer, int offset, int length) throws IOException {
                        super.write(buffer, offset, length);
                        // uploaded is a running total over every write to this entity; for
                        // example, three 4096-byte writes give 12288.
                        uploaded += length;
                        if (progressListener != null) {
                            // The Runnable reads uploaded when it runs, not when it is posted, so
                            // a queued callback can report a larger count than the one reached at
                            // this write.
                            mainHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    progressListener.onProgress(file.getRemotePath(), uploaded, localFile.length());
                                }
                            });
                        }
                    }
                });
            }
        };
        post.setEntity(entity);
        setRequest(post);
    }

    @Override
    protected void onPostExecuteFail(int errorCode, String errorMsg) {
        if (listener != null) {
            listener.onFailure(file.getNativePath(), errorCode, errorMsg);
        }
    }

    @Override
    protected void onPostExecuteSuc(Object result) {
        if (listener != null) {
            listener.onSuccess(file.getNativePath(), file.getRemotePath());
        }
    }

}
