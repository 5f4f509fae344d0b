package com.db.ta.sdk;

/**
 * Stand-in for the TuiA interstitial-ad listener: TMItTm reports what happened to its ad here.
 */
public interface TmListener {

    void onReceiveAd();

    void onFailedToReceiveAd();

    void onLoadFailed();

    void onCloseClick();

    void onAdClick();

    void onAdExposure();
}
