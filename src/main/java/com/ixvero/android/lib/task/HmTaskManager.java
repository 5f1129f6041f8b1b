package com.ixvero.android.lib.task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs the application's background tasks and cancels whatever is still pending or running when
 * the application ends.
 */
public class HmTaskManager {

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Future<?>> tasks = new ArrayList<>();

    public synchronized Future<?> submit(Runnable task) {
        Future<?> future = executor.submit(task);
        tasks.add(future);
        return future;
    }

    public synchronized void cancelAllTasks() {
        for (Future<?> task : tasks) {
            task.cancel(true);
        }
        tasks.clear();
    }
}
