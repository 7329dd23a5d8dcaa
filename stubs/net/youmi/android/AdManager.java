// Stand-in for the Youmi ad SDK class net.youmi.android.AdManager: there is no ad service to set up.
package net.youmi.android;

import android.content.Context;

public class AdManager {

    public static AdManager getInstance(Context context) {
        return new AdManager();
    }

    public void init(String appId, String appSecret, boolean testMode, boolean logEnabled) {
    }
}
