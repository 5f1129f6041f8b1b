package com.ixvero.android.lib.tracker;

public interface HmTrackerHelperInterface {

    /* view is the item in which the action is being taken,
       tab is the tab in which the action was done.
       If no tab is present, put empty string.
    */

    public String getTrackingName (String view);
    public String getTrackingName (String view, String tab);
    public String getTrackingPrefix ();

    /*If set, tracking name building will be bypassed*/
    public void setTrackingKey(String key);
    /**
     * Returns the key set by setTrackingKey, which replaces the built tracking name.
     */
    public String getTrackingKey();

}
