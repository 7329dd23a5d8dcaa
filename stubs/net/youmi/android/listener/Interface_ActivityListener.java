// Stand-in for the Youmi ad SDK callback type net.youmi.android.listener.Interface_ActivityListener:
// told when an offer or share wall has closed.
package net.youmi.android.listener;

import android.content.Context;

public interface Interface_ActivityListener {
    void onActivityDestroy(Context context);
}
