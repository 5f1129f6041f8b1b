package com.ixvero.android.lib.timing;

/**
 * HmDuration measures time passing, and returns it in specific time intervals.
 *
 */
public class HmDuration {

    Long initialTime;

    /** Create a new HmDuration from - at the moment of the instantiation. */
    public HmDuration () {
        this.initialTime = System.nanoTime();
    }

    /** Returns the elapsed time [nanoseconds] since the HmDuration was created. */
    public Long getElapsedNanoSeconds() {
        // Clamped so the reported elapsed time is never negative.
        return Math.max(System.nanoTime() - this.initialTime, 0L);
    }

    /** Returns the elapsed time [milliseconds] since the HmDuration was created. */
    public Long getElapsedMilliseconds() {
        // Integer division truncates toward zero, e.g. 1,999,999 ns gives 1 ms.
        return this.getElapsedNanoSeconds() / 1000000L;
    }

}
