/*
 * Marks a starting point with System.nanoTime at construction and again on each reset, then
 * reports the time since that mark. Every getter reads the clock again, so the values grow between
 * calls until reset moves the mark.
 */
package com.ixvero.android.managers;

/**
 * Encapsulates simple methods to mark durations
 */
public class HmDuration {

    /****************************************************************************************************
     * Members
     *****************************************************************************************************/
    Long initialTime;

    /****************************************************************************************************
     * Lifecycle management
     *****************************************************************************************************/

    /**
     * Constructor
     */
    public HmDuration() {

        // Save the initial nanotime
        initialTime = System.nanoTime();
    }

    /****************************************************************************************************
     * Public methods
     *****************************************************************************************************/

    public void reset() {

        // Save the initial nanotime
        initialTime = System.nanoTime();

    }

    public Long getElapsedNanoSeconds() {

        // The constructor always sets initialTime, so unboxing it here cannot meet null.
        Long elapsed = System.nanoTime() - initialTime; 

        // Never return negative elapseds
        elapsed = Math.max(elapsed, 0);

        return elapsed;
    }

    public Long getElapsedMilliseconds() {

        // Integer division truncates: 1,999,999 ns gives 1 ms.
        Long elapsed = getElapsedNanoSeconds() / (1000 * 1000);

        return elapsed;
    }

    public Long getElapsedMicroseconds() {

        // Truncates the same way: 1,999 ns gives 1 µs.
        Long elapsed = getElapsedNanoSeconds() / 1000;

        return elapsed;
    } 

}
