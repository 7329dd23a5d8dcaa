/*
 * Immutable pair of an HTTP status code and the body text read by FAXHttpUtil.execute. Null
 * content means the answer had no body.
 */
package com.lanvevel.http;

/**
 * An HTTP answer read as text: the status code and the body.
 */
public class StringResponse {
    private final int code;
    private final String content;

    public StringResponse(int code, String content) {
        this.code = code;
        this.content = content;
    }

    /** The HTTP status code. */
    public int getCode() {
        return code;
    }

    /** The body as text; null when the answer had no body. */
    public String getContent() {
        return content;
    }
}
