/*
 * Orders suggestions by building a three-part integer key for each item and comparing the keys
 * left to right. A better match class therefore always wins over type, and type wins over match
 * position. Keys are rebuilt on every compare rather than cached.
 */
package com.pridalin.zdllq.inputsite;

import java.util.Comparator;
import java.util.Locale;

/**
 * Sorts suggestions by relevance to the typed query (case is ignored):
 * <ol>
 * <li>how the query matches (URL and query taken without "http://", "https://" and "www."):
 * the URL starts with it, then the title starts with it, then the URL contains it, then the
 * title contains it, then anything else;</li>
 * <li>the type: bookmark (2) before history (1) before completion (0);</li>
 * <li>the position of the match: earlier first.</li>
 * </ol>
 * Items that tie keep their order when sorted with Collections.sort.
 */
public class UrlSuggestionItemComparator implements Comparator<UrlSuggestionItem> {

    /**
     * Also the largest match class, so items that do not match at all sort after every matching
     * one.
     */
    private static final int NO_MATCH = 4;

    @Override
    public int compare(UrlSuggestionItem a, UrlSuggestionItem b) {
        int[] ka = key(a);
        int[] kb = key(b);
        for (int i = 0; i < ka.length; i++) {
            if (ka[i] != kb[i]) {
                // Parts are compared with < rather than by subtraction, so a Integer.MAX_VALUE
                // position cannot overflow the result.
                return ka[i] < kb[i] ? -1 : 1;
            }
        }
        return 0;
    }

    /** {match class, -type, match position}; smaller sorts first. */
    private static int[] key(UrlSuggestionItem item) {
        String q = stripUrl(lower(item.getQuery()).trim());
        String url = stripUrl(lower(item.getUrl()));
        String title = lower(item.getTitle());

        int matchClass;
        int position;
        // An empty query matches every URL prefix, so all items get class 0 and only the type
        // orders them.
        if (url.startsWith(q)) {
            matchClass = 0;
            position = 0;
        } else if (title.startsWith(q)) {
            matchClass = 1;
            position = 0;
        } else if (url.contains(q)) {
            matchClass = 2;
            position = url.indexOf(q);
        } else if (title.contains(q)) {
            matchClass = 3;
            position = title.indexOf(q);
        } else {
            matchClass = NO_MATCH;
            position = Integer.MAX_VALUE;
        }
        return new int[] { matchClass, -item.getType(), position };
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.US);
    }

    private static String stripUrl(String url) {
        if (url.startsWith("http://")) {
            url = url.substring("http://".length());
        } else if (url.startsWith("https://")) {
            url = url.substring("https://".length());
        }
        if (url.startsWith("www.")) {
            url = url.substring("www.".length());
        }
        return url;
    }
}
