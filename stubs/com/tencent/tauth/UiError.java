// Stand-in for the Tencent QQ SDK error type com.tencent.tauth.UiError.
package com.tencent.tauth;

public class UiError {

    public final String errorMessage;

    public UiError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
