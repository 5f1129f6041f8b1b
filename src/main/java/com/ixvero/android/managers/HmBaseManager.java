/*
 * Gives managers two fixed-size thread pools, each sized to the device's core count, plus a way to
 * post work to the Android main thread and a static string-resource lookup. Low-priority and
 * normal-priority work go to separate pools, each with its own thread factory and its own
 * unbounded queue. simulateRequest fakes a network call on the low pool: it waits the simulated
 * time, then calls the one Listener method picked by the simulation's path code. Those callbacks
 * run on the pool thread, so any UI work inside them has to go through executeOnMain.
 */
package com.ixvero.android.managers;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ixvero.android.HmApplication;
import com.ixvero.android.lib.error.HmException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Base class for managers
 */
public class HmBaseManager {

    /****************************************************************************************************
     * Static members
     *****************************************************************************************************/
    private static final int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    /**
     * Keep-alive only retires threads above the core size. Core and maximum are equal here and
     * core timeout is never enabled, so idle threads stay alive.
     */
    private static final int KEEP_ALIVE_TIME = 1;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    /****************************************************************************************************
     * Private members
     *****************************************************************************************************/
    private final BlockingQueue<Runnable> lowWorkQueue                = new LinkedBlockingQueue<Runnable>();
    private final BlockingQueue<Runnable> normalWorkQueue                = new LinkedBlockingQueue<Runnable>();

    /**
     * Each manager instance owns its own pools, and threads start on demand as tasks arrive, up to
     * the core count.
     */
    private ThreadPoolExecutor lowExecutor = new ThreadPoolExecutor(
            NUMBER_OF_CORES,
            NUMBER_OF_CORES,
            KEEP_ALIVE_TIME,
            KEEP_ALIVE_TIME_UNIT,
            lowWorkQueue,
            new LowPriorityThreadFactory());

    private ThreadPoolExecutor normalExecutor = new ThreadPoolExecutor(
            NUMBER_OF_CORES,
            NUMBER_OF_CORES,
            KEEP_ALIVE_TIME,
            KEEP_ALIVE_TIME_UNIT,
            normalWorkQueue,
            new NormalPriorityThreadFactory());


    /****************************************************************************************************
     * Public interfaces
     *****************************************************************************************************/
    public interface Listener<T> {
        void onSuccess(T value, String tag, int maxAge);
        void onFailure(HmException error);
        void onNotModified();
    }

    /****************************************************************************************************
     * Public methods
     *****************************************************************************************************/
    /**
     * Executes the runnable asynchronously on the low priority pool.
     *
     * @param r   The runnable
     */
    public void executeAsync(final Runnable r) {

        lowExecutor.execute(r);
    }

    /**
     * Executes the runnable asynchronously on the normal priority pool.
     *
     * @param r   The runnable
     */
    public void executeNormalAsync(final Runnable r) {

        normalExecutor.execute(r);
    }


    /**
     * Callable from any thread. A new Handler bound to the main looper is made on each call, and
     * the runnable runs later on the main thread, after messages already queued there.
     */
    public void executeOnMain(final Runnable r) {

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(r);
    }

    /****************************************************************************************************
     * Simulators
     ****************************************************************************************************/
    public void simulateRequest(final HmSimulation simulationObject, final Listener listener) {

        executeAsync(new Runnable() {

            @Override
            public void run() {

                // With a null listener nothing runs, not even the sleep, but the task still takes
                // a turn on the low pool.
                if (listener != null) {

                    // A missing simulation fails at once and skips the delay.
                    if (simulationObject == null) {
                        listener.onFailure(new HmException(0, "No simulation object specified", "No description"));
                    } else {

                        // Simulate the elapsed time
                        SystemClock.sleep(simulationObject.getSimulatedElapsedMs());

                        // Return depending on the listener path requested
                        switch (simulationObject.getListenerPath()) {

                            // Paths other than 0, 1 and 2 match no case, so after the sleep the
                            // listener hears nothing.
                            case 0: // success
                                listener.onSuccess(simulationObject.getSimulatedObject(), simulationObject.getTag(), simulationObject.getMaxAge());
                                break;

                            // The failure path sends the same message as a missing simulation
                            // object.
                            case 2: // failure
                                listener.onFailure(new HmException(0, "No simulation object specified", "No description"));
                                break;

                            case 1: // not modified
                                listener.onNotModified();
                                break;
                        }
                    }
                }
            }
        });
    }

    /****************************************************************************************************
     * Public statics
     *****************************************************************************************************/

    public static String getString(int resourceId) {

        // Static, so it needs no manager instance; the lookup goes through the context returned by
        // HmApplication.
        return HmApplication.getContext().getString(resourceId);
    }

}
