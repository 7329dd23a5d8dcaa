// Stand-in for the Baidu Frontia SDK storage object (com.baidu.frontia.api.FrontiaStorage) that
// Frontia.getStorage() gives. Data and files go through the app's own tasks, never through it.
package com.baidu.frontia.api;

import com.baidu.frontia.FrontiaFile;

public class FrontiaStorage {

    /** Nothing is ever uploaded through this object, so there is nothing to stop. */
    public void stopUploading(FrontiaFile file) {
    }
}
