/*
 * Value object for one address-bar suggestion, with no setters. Equality and hash use only the
 * URL, so a bookmark and a history entry with the same URL count as duplicates, for example in a
 * set or a contains check.
 */
package com.pridalin.zdllq.inputsite;

/**
 * One row of the address suggestions: a bookmark, a history entry or a completion of what the
 * user typed. Two items are equal when their URLs are equal.
 */
public class UrlSuggestionItem {

    private String query;
    private String title;
    private String url;
    /**
     * 0, 1 or 2 as listed at the constructor; UrlSuggestionItemComparator sorts higher types
     * first.
     */
    private int type;

    /**
     * @param query the text the user typed
     * @param type 2 bookmark, 1 history, 0 completion (such as query + "com")
     */
    public UrlSuggestionItem(String query, String title, String url, int type) {
        this.query = query;
        this.title = title;
        this.url = url;
        this.type = type;
    }

    public String getQuery() {
        return query;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public int getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UrlSuggestionItem)) {
            return false;
        }
        String other = ((UrlSuggestionItem) o).url;
        // Two null URLs are equal, and hashCode gives both 0, which keeps it consistent with
        // equals.
        return url == null ? other == null : url.equals(other);
    }

    @Override
    public int hashCode() {
        return url == null ? 0 : url.hashCode();
    }
}
