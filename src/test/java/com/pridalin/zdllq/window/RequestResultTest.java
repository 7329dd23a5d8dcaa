/*
 * Checks how RequestResult decodes a page body and classifies a response. The charset comes from a
 * meta tag, else from the Content-Type charset, else GBK. The content type and status code decide
 * whether the response is a download and whether the request succeeded.
 */
package com.pridalin.zdllq.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.Charset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestResultTest {

    private static RequestResult result(String html, String charset, String contentType) {
        // The body is encoded in the given charset, so the two-character text comes back only if
        // decoding picks the same one. The status starts at 200.
        RequestResult r = new RequestResult(html.getBytes(Charset.forName(charset)), 200);
        r.setContentType(contentType);
        return r;
    }

    @Test
    public void charsetComesFromMetaThenHeaderThenGbkDefault() {
        String text = "\u4e2d\u6587";
        String meta = "<html><head><meta charset=\"utf-8\"></head><body>" + text + "</body></html>";
        assertTrue(result(meta, "UTF-8", "text/html").decodeResult().contains(text));

        String plain = "<html><head></head><body>" + text + "</body></html>";
        assertTrue(result(plain, "UTF-8", "text/html; charset=utf-8").decodeResult().contains(text));
        // There is no meta tag and no header charset, yet GBK bytes still decode, so GBK is the
        // fallback.
        assertTrue(result(plain, "GBK", "text/html").decodeResult().contains(text));
    }

    @Test
    public void onlyNonPageTypesDownloadAndOnly2xxSucceeds() {
        assertTrue(result("x", "UTF-8", "application/zip").isDownloadContentType());
        // A WML page type is treated as a page, not a download.
        assertFalse(result("x", "UTF-8", "text/vnd.wap.wml").isDownloadContentType());
        RequestResult r = result("x", "UTF-8", "text/html");
        assertTrue(r.isRequestSuc());
        r.setStatusCode(404);
        assertFalse(r.isRequestSuc());
        // The status string is the code in decimal.
        assertEquals("404", r.getStatusStr());
    }
}
