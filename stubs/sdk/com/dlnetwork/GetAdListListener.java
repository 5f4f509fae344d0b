package com.dlnetwork;

import java.util.List;

/**
 * Stand-in for the DevInit (dlnetwork) offer-wall SDK's offer-list listener: DevInit.getList
 * reports one page of offers (as maps) or why they could not be read.
 */
public interface GetAdListListener {

    void getAdListSucceeded(List list);

    void getAdListFailed(String error);
}
