// Stand-in for the Tencent GDT ad SDK callback type com.qq.e.ads.splash.SplashADListener.
package com.qq.e.ads.splash;

public interface SplashADListener {
    void onADDismissed();

    void onNoAD(int errorCode);

    void onADPresent();

    void onADClicked();

    void onADTick(long millisUntilFinished);
}
