/*
 * Plain mutable holder that pairs a listing with an optional floor plan, a hero flag and a hero
 * image URL. It does no checks, and each field is read and written through its own getter and
 * setter.
 */
package com.ixvero.android.ui.listings;

import com.ixvero.android.managers.listing.HmFloorPlan;
import com.ixvero.android.managers.listing.HmListing;

public class HmFloorPlanWrapper {

    private HmListing listing;


    public boolean isHero() {
        return hero;
    }

    public void setHero(boolean hero) {
        this.hero = hero;
    }

    /**
     * Defaults to false; neither constructor sets it, so it changes only through setHero.
     */
    private boolean hero;

    public String getHeroUrl() {
        return heroUrl;
    }

    public void setHeroUrl(String heroUrl) {
        this.heroUrl = heroUrl;
    }

    private String heroUrl;

    private HmFloorPlan floorPlan;


    public HmFloorPlan getFloorPlan() {
        return floorPlan;
    }

    /**
     * Replaces any floor plan given at construction; null is accepted.
     */
    public void setFloorPlan(HmFloorPlan unit) {
        this.floorPlan = unit;
    }

    public HmListing getListing() {
        return listing;
    }

    public void setListing(HmListing listing) {
        this.listing = listing;
    }

    /**
     * Listing-only form: floorPlan and heroUrl stay null until their setters are called.
     */
    public HmFloorPlanWrapper(HmListing listing) {
        this.listing = listing;
    }

    public HmFloorPlanWrapper(HmFloorPlan floorPlan, HmListing listing) {
        this.floorPlan = floorPlan;
        this.listing = listing;
    }
}
