package com.dlnetwork;

import java.util.List;

/**
 * Stand-in for the DevInit (dlnetwork) offer-wall SDK's task-list listener: DevInit.getTaskAdList
 * reports the sign-in tasks (as maps) or why they could not be read.
 */
public interface GetAdTaskListListener {

    void getAdListSucceeded(List list);

    void getAdListFailed(String error);
}
