package com.ixvero.android.lib.task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Holds the application's background tasks and cancels whatever is still pending or running when
 * the application ends.
 */
public class HmTaskManager {

    private final List<Future<?>> tasks = new ArrayList<>();

    public synchronized void cancelAllTasks() {
        for (Future<?> task : tasks) {
            task.cancel(true);
        }
        tasks.clear();
    }
}
