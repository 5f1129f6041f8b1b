package com.ixvero.android.lib.task;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A CountDownLatch whose waiters can be released early: abort() opens the latch, and await() then
 * throws InterruptedException, so a waiter never goes on as if every count had arrived.
 */
public class HmAbortableCountDownLatch extends CountDownLatch {

    private volatile boolean aborted;

    public HmAbortableCountDownLatch(int count) {
        super(count);
    }

    public void abort() {
        aborted = true;
        while (getCount() > 0) {
            countDown();
        }
    }

    @Override
    public void await() throws InterruptedException {
        super.await();
        if (aborted) {
            throw new InterruptedException("latch aborted");
        }
    }

    @Override
    public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
        boolean done = super.await(timeout, unit);
        if (aborted) {
            throw new InterruptedException("latch aborted");
        }
        return done;
    }
}
