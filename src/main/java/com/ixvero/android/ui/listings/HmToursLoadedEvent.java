/*
 * Plain event holder carrying one public string, the source activity's name.
 */
package com.ixvero.android.ui.listings;

public class HmToursLoadedEvent {

    public String sourceActivity;


    public HmToursLoadedEvent(String sourceActivity) {
        this.sourceActivity = sourceActivity;
    }
}
