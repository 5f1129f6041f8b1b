/*
 * Simple value holder for a market: a URL, an int resource id, a name, an optional bounding region
 * and a voter flag. The two constructors differ only in whether they set the bounding region.
 * Every field can also be changed later through its setter.
 */
package com.ixvero.android.managers.shared;

import com.ixvero.android.managers.core.HmLatLngBounds;

public class HmMarket {

    private String url;
    private int resourceId;
    private String name;
    private HmLatLngBounds boundingRegion;
    private boolean voter;


    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }

    public int getResourceId() {
        return resourceId;
    }
    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    public boolean isVoter() {
        return voter;
    }
    public void setVoter(boolean voter) {
        this.voter = voter;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public HmLatLngBounds getBoundingRegion() {
        return boundingRegion;
    }
    public void setBoundingRegion(HmLatLngBounds boundingRegion) {
        this.boundingRegion = boundingRegion;
    }

    /**
     * The bounding region stays null here until setBoundingRegion is called.
     */
    public HmMarket(String url, int resourceId, String name, boolean voter) {
        this.url = url;
        this.resourceId = resourceId;
        this.name = name;
        this.voter = voter;
    }

    public HmMarket(String url, int resourceId, String name, HmLatLngBounds boundingRegion, boolean voter) {
        this.url = url;
        this.resourceId = resourceId;
        this.name = name;
        this.boundingRegion = boundingRegion;
        this.voter = voter;
    }



}
