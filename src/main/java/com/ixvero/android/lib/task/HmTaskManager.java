package com.ixvero.android.lib.task;

/**
 * The application's background task manager; the application asks it to cancel its tasks when it
 * ends. No caller submits tasks to it, so it holds none.
 */
public class HmTaskManager {

    public void cancelAllTasks() {
    }
}
