package com.qq.e.ads.interstitial;

/**
 * Stand-in for the GDT interstitial ad: the app only declares fields of this type and never
 * loads one, so it has no members.
 */
public class InterstitialAD {
}
