package com.dlnetwork;

/**
 * Stand-in for the DevInit (dlnetwork) offer-wall SDK's points listener: DevInit.download reports
 * the offer done (name, package, points earned) or why it earned nothing.
 */
public interface OnAddPointsListener {

    void addPointsSucceeded(String offerName, String packName, int points);

    void addPointsFailed(String error);
}
