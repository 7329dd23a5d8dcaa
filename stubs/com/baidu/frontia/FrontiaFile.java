// Stand-in for the Baidu Frontia SDK class com.baidu.frontia.FrontiaFile: a stored file, known by
// its remote path and its local (native) path.
package com.baidu.frontia;

public class FrontiaFile extends FrontiaObject {

    private String remotePath;
    private String nativePath;

    public String getRemotePath() {
        return remotePath;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }

    public String getNativePath() {
        return nativePath;
    }

    public void setNativePath(String nativePath) {
        this.nativePath = nativePath;
    }
}
