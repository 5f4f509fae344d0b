package com.dlnetwork;

/**
 * Stand-in for the DevInit (dlnetwork) offer-wall SDK's offer kinds: the offer list and the three
 * sign-in task lists.
 */
public enum AdType {
    ADLIST, ADSIGNTASKLIST, ADTIMETASKLIST, ADINSTALLTASKLIST
}
