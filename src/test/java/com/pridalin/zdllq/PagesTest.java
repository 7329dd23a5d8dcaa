/*
 * Base class that gives each test a fresh TestPages server before it runs and stops it afterwards,
 * plus helpers that build minimal html pages.
 */
package com.pridalin.zdllq;

import org.junit.After;
import org.junit.Before;

/** Base of the browser tests: pages served on 127.0.0.1 for each test. */
public abstract class PagesTest {
    protected TestPages pages;

    @Before
    public void serve() throws Exception {
        pages = new TestPages();
    }

    @After
    public void stop() {
        pages.stop();
    }

    static String page(String title) {
        // The title doubles as the body text.
        return page(title, title);
    }

    static String page(String title, String body) {
        // Title and body are inserted unescaped, so callers can pass html such as links.
        return "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>";
    }
}
