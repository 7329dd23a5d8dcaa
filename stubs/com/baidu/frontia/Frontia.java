// Stand-in for the Baidu Frontia SDK entry class (com.baidu.frontia.Frontia): no SDK service is
// reached; it keeps the current account and hands out the local sign-in and the storage object.
package com.baidu.frontia;

import android.content.Context;

import com.baidu.frontia.api.FrontiaAuthorization;
import com.baidu.frontia.api.FrontiaStorage;

public class Frontia {

    private static Context context;
    private static FrontiaAccount currentAccount;
    private static FrontiaAuthorization authorization;
    private static final FrontiaStorage storage = new FrontiaStorage();

    /** Keeps the application context for the sign-in; always succeeds. */
    public static boolean init(Context ctx, String apiKey) {
        context = ctx.getApplicationContext();
        return true;
    }

    /** The signed-in account, or null when nobody is signed in. */
    public static FrontiaAccount getCurrentAccount() {
        return currentAccount;
    }

    public static void setCurrentAccount(FrontiaAccount account) {
        currentAccount = account;
    }

    public static synchronized FrontiaAuthorization getAuthorization() {
        if (authorization == null) {
            authorization = new FrontiaAuthorization(context);
        }
        return authorization;
    }

    public static FrontiaStorage getStorage() {
        return storage;
    }
}
