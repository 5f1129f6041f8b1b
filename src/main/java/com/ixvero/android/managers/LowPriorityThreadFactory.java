/*
 * Thread factory for the low-priority pool. It names threads with a prefix and a per-factory
 * counter starting at 1, and gives them priority 2, below Thread.NORM_PRIORITY.
 */
package com.ixvero.android.managers;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class LowPriorityThreadFactory  implements ThreadFactory {

    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final String namePrefix;

    public LowPriorityThreadFactory() {
        namePrefix = "hm-low-thread-";
    }

    @Override
    public Thread newThread(Runnable r) {

        Thread t = new Thread(r, namePrefix + threadNumber.getAndIncrement());
        t.setPriority(2);

        return t;
    }
}
