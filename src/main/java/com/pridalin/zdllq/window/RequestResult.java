/*
 * Holds the outcome of one HTTP request (body bytes, status code, final URL, content type and an
 * error text) and turns the body into a String. decodeResult chooses the charset through
 * getCharSet. getCharSet tries, in order, a WML content type, an explicitly set charset, meta tags
 * in the head, the Content-Type header, an XML declaration and finally defaultCharSet, and keeps
 * its choice in charSet. getStatusStr and isRequestSuc read statusCode together with errorMessage
 * to describe or judge the outcome.
 */
package com.pridalin.zdllq.window;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.net.URLEncoder;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 请求的结果
 *
 */
public class RequestResult {
    private byte [] bytes;
    private long contentLength;
    private String finalUrl;
    private String charSet;
    /**
     * Last fallback of getCharSet when no header, meta tag or XML declaration names a charset.
     */
    private String defaultCharSet = "GBK";
    private String contentType;
    private String errorMessage;
    private int statusCode;

    /**
     * Drops the body and the text fields so they can be collected; statusCode, contentLength and
     * defaultCharSet keep their values.
     */
    void recycle(){
        bytes = null;
        finalUrl = null;
        charSet = null;
        contentType = null;
        errorMessage = null;
    }
    public byte[] getBytes() {
        return bytes;
    }
    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }
    public long getContentLength() {
        return contentLength;
    }
    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }
    public int getStatusCode() {
        return statusCode;
    }
    /**
     * 文本描述的错误详情
     */
    public String getStatusStr(){
        String statusStr;
        // When statusCode is 0 or below, or a 2xx code, the code itself explains nothing, so a
        // generic text is shown instead; any other code, e.g. 404, is returned as "404".
        if (statusCode <= 0 || (statusCode >= 200 && statusCode < 300)) {
            // The error text is URL-encoded so quotes and line breaks cannot end the single-quoted
            // JavaScript string; the link calls local_obj.alert, and the alert in
            // InJavaScriptLocalObj decodes its message again.
            if (errorMessage == null || errorMessage.length() == 0)
                statusStr = "请求异常";
            else
                statusStr = "请求异常&nbsp;<a onclick=\"javascript:local_obj.alert('错误详情','" + URLEncoder.encode(errorMessage) + "');\" href=\"#\">查看详情</a>";
        } else {
            statusStr = "" + statusCode;
        }
        return statusStr;
    }
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
    public String getFinalUrl() {
        return finalUrl;
    }
    public void setFinalUrl(String finalUrl) {
        this.finalUrl = finalUrl;
    }

    public RequestResult() {
    }

    public RequestResult(byte[] bytes,int statusCode) {
        this.bytes = bytes;
        this.statusCode = statusCode;
    }

    public void setDefaultCharSet(String defaultCharSet) {
        this.defaultCharSet = defaultCharSet;
    }

    public void setCharSet(String charSet) {
        this.charSet = charSet;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public boolean isDownloadContentType() {
        boolean downloadFile;
        // Only HTML, XML and WML types are shown as pages. Anything else, e.g. "application/pdf",
        // counts as a download, and a missing type never does; "application/xhtml+xml" contains
        // "html", so it is not a download.
        if (contentType == null)
            downloadFile = false;
        else
            downloadFile = !contentType.contains("html") && !contentType.contains("xml") && !contentType.contains("wml");
        return downloadFile;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * 从返回的字节数组中，解析编码,并解码最终字节数据
     */
    public String decodeResult() {
        String resultContent;
        if (bytes == null) {
            resultContent = null;
        } else {
            try {
                // getCharSet may throw, e.g. for a charset name the platform does not know; the
                // bytes are then decoded with the platform default charset.
                resultContent = new String(bytes, getCharSet());
            } catch (Exception e) {
                e.printStackTrace();
                resultContent = new String(bytes);
            }
        }
        return resultContent;
    }

    /**
     * 判断字符集
     */
    @SuppressLint("DefaultLocale")
    private String getCharSet() throws Exception {

        // A WML content type forces UTF-8 and overrides any charset set earlier.
        if (contentType!= null && contentType.toLowerCase().contains("wml")) {
            charSet = "UTF-8";
        }

        if (!TextUtils.isEmpty(charSet)) {
        } else {
            // The bytes are read with the platform default charset only to locate the head and its
            // meta tags.
            String text = new String(bytes);
            final int start = text.indexOf("<head");

            int searchStartIndex = 0;
            if (start < 0) {
                searchStartIndex = 0;
            } else {
                // Skipping the five characters of "<head" starts the search for "</head>" after
                // the opening tag; without a head tag, the whole text is searched from 0.
                searchStartIndex = start + 5;
            }
            int headEndIndex = text.indexOf("</head>", searchStartIndex);

            // Meta tags are parsed only when "</head>" is found after position 0; otherwise the
            // header and XML checks below decide.
            if (headEndIndex > 0) {
                String head = text.substring(searchStartIndex, headEndIndex);
                Elements metaEls = Jsoup.parse(head).select("meta");
                for (Element metaEl : metaEls) {
                    String httpEquiv = metaEl.attr("http-equiv");
                    if (httpEquiv.equalsIgnoreCase("Content-Type")) {
                        String contentStr = metaEl.attr("content");
                        // For content "text/html; charset=gb2312", the parts are "text/html" and "
                        // charset=gb2312", and the second yields "GB2312".
                        String[] contentArray = contentStr.split(";");
                        for (String s : contentArray) {
                            if (s.contains("charset=")) {
                                charSet = s.split("=")[1].toUpperCase();
                            }
                        }
                    } else if (!TextUtils.isEmpty(metaEl.attr("charset"))) { // html5 meta
                        charSet = metaEl.attr("charset").toUpperCase();
                    }
                    // 第一个给出字符集的meta即为结果
                    if (!TextUtils.isEmpty(charSet)) {
                        break;
                    }
                }
            }

            if (TextUtils.isEmpty(charSet)){
                // Runs only when no meta tag named a charset; "text/html; charset=utf-8" splits
                // into "text/html; " and "utf-8", giving "UTF-8".
                if (contentType != null && contentType.contains("charset=")){
                    charSet = contentType.split("charset=")[1].toUpperCase();
                }
            }

            if (!TextUtils.isEmpty(charSet)) {
            } else {
                // Only a declaration containing encoding="UTF-8" in exactly that form is
                // recognised; any other encoding, or lowercase "utf-8", falls through to
                // defaultCharSet.
                if ( text.startsWith("<?xml ")){
                    final int searchXmlEnd = text.indexOf("?>");
                    String xmlHead = text.substring(0,searchXmlEnd);
                    if (xmlHead.contains("encoding=\"UTF-8\"")){
                        charSet = "UTF-8";
                    }
                }
                if (!TextUtils.isEmpty(charSet)) {
                } else {
                    charSet = defaultCharSet;
                }
            }
        }
        // The result stays in charSet, so a second decodeResult call skips the search.
        return charSet;
    }

    /**
     * 请求是否成功
     */
    public boolean isRequestSuc() {
        // A 2xx code alone is not enough: a 200 with errorMessage set still counts as a failure.
        return statusCode >=200 && statusCode < 300 && TextUtils.isEmpty(errorMessage);
    }

}
