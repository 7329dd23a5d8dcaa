// Stand-in for the Youmi offers SDK callback type net.youmi.android.offers.PointsChangeNotify.
package net.youmi.android.offers;

public interface PointsChangeNotify {
    void onPointBalanceChange(float balance);
}
