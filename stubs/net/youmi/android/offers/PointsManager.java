// Stand-in for the Youmi offers SDK class net.youmi.android.offers.PointsManager: the offer-wall
// balance is always 0, so it never changes and nothing can be spent.
package net.youmi.android.offers;

import android.content.Context;

public class PointsManager {

    public static PointsManager getInstance(Context context) {
        return new PointsManager();
    }

    /** The balance never changes, so the listener is never told anything. */
    public void registerNotify(PointsChangeNotify notify) {
    }

    public void unRegisterNotify(PointsChangeNotify notify) {
    }

    /** @return whether the points were spent: never, as the balance is 0 */
    public boolean spendPoints(float amount) {
        return false;
    }
}
