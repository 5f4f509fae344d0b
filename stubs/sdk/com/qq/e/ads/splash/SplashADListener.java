package com.qq.e.ads.splash;

/**
 * Stand-in for the GDT splash-ad listener: SplashAD reports what happened to the splash ad here.
 */
public interface SplashADListener {

    void onADPresent();

    void onADClicked();

    void onADTick(long millisUntilFinished);

    void onADDismissed();

    void onNoAD(int errorCode);
}
