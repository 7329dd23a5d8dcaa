// Stand-in for the Youmi ad SDK callback type net.youmi.android.normal.spot.SpotListener.
package net.youmi.android.normal.spot;

public interface SpotListener {
    void onShowSuccess();

    void onShowFailed(int errorCode);

    void onSpotClosed();

    void onSpotClicked(boolean isWebPage);
}
