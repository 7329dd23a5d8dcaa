// Stand-in for the Tencent GDT ad SDK callback type
// com.qq.e.ads.interstitial.InterstitialADListener.
package com.qq.e.ads.interstitial;

public interface InterstitialADListener {
    void onADReceive();

    void onNoAD(int errorCode);

    void onADOpened();

    void onADExposure();

    void onADClosed();

    void onADClicked();

    void onADLeftApplication();
}
