package com.db.ta.sdk;

/**
 * Stand-in for the TuiA splash-ad listener: TMShTmView reports what happened to its ad here.
 */
public interface TMShTmListener {

    void onReceiveAd();

    void onFailedToReceiveAd();

    void onTimeOut();

    void onLoadFailed();

    void onCloseClick();

    void onAdClick();

    void onAdExposure();
}
