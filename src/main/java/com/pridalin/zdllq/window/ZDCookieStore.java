/*
 * Cookie store whose addCookie first asks an optional CookieListener, while the Impl methods store
 * cookies without asking it.
 */
package com.pridalin.zdllq.window;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

public class ZDCookieStore extends BasicCookieStore {

    public interface CookieListener{
        boolean onAddCookie(Cookie cookie);
    }

    CookieListener mCookieListener;

    public ZDCookieStore(CookieListener cookieListener) {
        mCookieListener = cookieListener;
    }

    @Override
    public synchronized void addCookie(Cookie cookie) {
        // With no listener every cookie is kept; otherwise, onAddCookie returning false drops the
        // cookie.
        if (mCookieListener == null || mCookieListener.onAddCookie(cookie)) {
            addCookieImpl(cookie);
        }
    }

    public void addCookieImpl(Cookie cookie){
        super.addCookie(cookie);
    }

    /**
     * A null array adds nothing.
     */
    public void addCookiesImpl(Cookie[] cookies){
        if (cookies !=  null)
        for (Cookie cookie : cookies) {
            addCookieImpl(cookie);
        }
    }
}
