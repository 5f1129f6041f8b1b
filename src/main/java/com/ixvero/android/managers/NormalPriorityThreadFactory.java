/*
 * Thread factory for the normal pool. It names threads with a prefix plus a per-factory counter
 * starting at 1, so names are unique within one factory, and gives them Thread.NORM_PRIORITY.
 */
package com.ixvero.android.managers;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NormalPriorityThreadFactory  implements ThreadFactory {

    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final String namePrefix;

    public NormalPriorityThreadFactory() {
        namePrefix = "hm-normal-thread-";
    }

    @Override
    public Thread newThread(Runnable r) {

        Thread t = new Thread(r, namePrefix + threadNumber.getAndIncrement());
        t.setPriority(Thread.NORM_PRIORITY);

        return t;
    }
}
