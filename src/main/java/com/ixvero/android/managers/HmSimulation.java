package com.ixvero.android.managers;

/**
 * Script for simulateRequest: how long to wait, which listener callback to make, and what to hand
 * to onSuccess.
 */
public class HmSimulation {

    /****************************************************************************************************
     * Private members
     *****************************************************************************************************/

    private Integer  simulatedElapsedMs = 1000;  // Default:  1 second
    /**
     * Path values are 0 for onSuccess, 1 for onNotModified and 2 for onFailure. Any other value
     * makes no callback.
     */
    private int      listenerPath       = 0;     // Default:  success
    private String   tag;
    /**
     * Stays 0 unless set, and is passed to onSuccess unchanged.
     */
    private int      maxAge;

    /**
     * Passed to onSuccess as is. It stays null until setSimulatedObject is called.
     */
    private Object   simulatedObject;


    /****************************************************************************************************
     * Lifecycle management
     *****************************************************************************************************/
    /**
     * Simulate the given simulation by returning the listenerPath after simulatedElapsedMs
     *
     * @param simulatedElapsedMs
     * @param listenerPath
     */
    public HmSimulation(Integer simulatedElapsedMs, int listenerPath) {

        // A null value is accepted here, but simulateRequest fails when it unboxes it for the
        // sleep.
        this.simulatedElapsedMs = simulatedElapsedMs;
        this.listenerPath       = listenerPath;
    }

    /**
     * When required, the time and return path can be modified later by provided the getters and setters.
     */
    public HmSimulation() {
        // Defaults come from the field initializers
    }

    /****************************************************************************************************
     * Getters and setters
     *****************************************************************************************************/

    public Integer getSimulatedElapsedMs() {
        return simulatedElapsedMs;
    }

    /**
     * Setting null has the same effect as passing null to the constructor.
     */
    public void setSimulatedElapsedMs(Integer simulatedElapsedMs) {
        this.simulatedElapsedMs = simulatedElapsedMs;
    }

    public int getListenerPath() {
        return listenerPath;
    }

    public void setListenerPath(int listenerPath) {
        this.listenerPath = listenerPath;
    }

    public void setSimulatedObject(Object object) {
        this.simulatedObject = object;
    }

    public Object getSimulatedObject() {
        return simulatedObject;
    }


    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

}
