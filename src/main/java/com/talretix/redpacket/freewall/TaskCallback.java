/*
 * Receives the results of TaskManager's fetch methods on the background thread that fetched them:
 * the raw task array, a filtered task list, or an error message.
 */
package com.talretix.redpacket.freewall;

import java.util.List;

public interface TaskCallback {
    public void onSuccess(String taskListJson);

    public void onError(String errMsg);
    
    public void onTaskList(List<Task> taskList);
}
