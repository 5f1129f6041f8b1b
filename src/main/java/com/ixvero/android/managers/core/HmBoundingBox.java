/*
 * Serializable map rectangle stored for JSON as top-left and bottom-right HmLatLng corners, with
 * conversion to and from Google Maps LatLngBounds. Containment and center queries go through a
 * lazily built LatLngBounds. That cache is transient, so a deserialized box rebuilds it from its
 * corners on first use.
 */
package com.ixvero.android.managers.core;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

public class HmBoundingBox implements Serializable {

    static final long serialVersionUID = 239256842579871228L;

    private HmLatLng top_left, bottom_right;
    /**
     * Cache set by newInstance(LatLngBounds) or on first use of contains, getCenter or
     * getHmBoundingLatLng. The setters clear it, so it is rebuilt from the new corners.
     */
    private transient LatLngBounds googleBounds;

    public HmBoundingBox() {
    }

    public static HmBoundingBox newInstance(HmLatLng top_left, HmLatLng bottom_right) {
        HmBoundingBox hmBoundingBox = new HmBoundingBox();
        hmBoundingBox.top_left = top_left;
        hmBoundingBox.bottom_right = bottom_right;

        return hmBoundingBox;
    }

    /**
     * Maps the bounds onto this type's corner layout: top_left takes the northeast latitude and
     * southwest longitude, and bottom_right takes the southwest latitude and northeast longitude.
     * For example, SW (10, 20) and NE (30, 40) give top_left (30, 20) and bottom_right (10, 40).
     */
    public static HmBoundingBox newInstance(LatLngBounds latLngBounds) {
        HmBoundingBox hmBoundingBox = new HmBoundingBox();
        hmBoundingBox.googleBounds = latLngBounds;
        hmBoundingBox.top_left = HmLatLng.newInstance(latLngBounds.northeast.latitude, latLngBounds.southwest.longitude);
        hmBoundingBox.bottom_right = HmLatLng.newInstance(latLngBounds.southwest.latitude, latLngBounds.northeast.longitude);

        return hmBoundingBox;
    }

    @JsonProperty("top_left")
    public HmLatLng getTop_left() {
        return top_left;
    }

    public void setTop_left(HmLatLng top_left) {
        this.top_left = top_left;
        this.googleBounds = null;
    }

    @JsonProperty("bottom_right")
    public HmLatLng getBottom_right() {
        return bottom_right;
    }

    public void setBottom_right(HmLatLng bottom_right) {
        this.bottom_right = bottom_right;
        this.googleBounds = null;
    }

    /**
     * Inverse of the LatLngBounds factory. It builds a fresh object on each call without touching
     * the cache, and both corners must be set.
     */
    public LatLngBounds toLatLngBounds() {
        LatLng southWest =  new LatLng(bottom_right.getLat(), top_left.getLng());
        LatLng northEast = new LatLng(top_left.getLat(), bottom_right.getLng());
        return new LatLngBounds(southWest, northEast);
    }

    /**
     * Fills the cache if needed, then pairs new LatLng copies of the two corners with the cached
     * bounds.
     */
    public HmLatLngBounds getHmBoundingLatLng() {
        if (googleBounds == null)
            googleBounds = new LatLngBounds(new LatLng(bottom_right.getLat(), top_left.getLng()), new LatLng(top_left.getLat(), bottom_right.getLng()));

        return new HmLatLngBounds(new LatLng(top_left.getLat(), top_left.getLng()), new LatLng(bottom_right.getLat(), bottom_right.getLng()), googleBounds);
    }

    public boolean contains(LatLng latLng) {
        // fill lat-lng
        if (googleBounds == null) {
            googleBounds = toLatLngBounds();
        }
        return googleBounds.contains(latLng);
    }

    public LatLng getCenter() {
        // fill lat-lng
        if (googleBounds == null) {
            googleBounds = toLatLngBounds();
        }
        return googleBounds.getCenter();
    }

    /**
     * Copies only the corner references, so the clone shares them with this box; the clone's cache
     * starts empty and is rebuilt on first use.
     */
    @Override
    public HmBoundingBox clone() {
        HmBoundingBox cloneBbox = new HmBoundingBox();
        cloneBbox.bottom_right = this.bottom_right;
        cloneBbox.top_left = this.top_left;
        return cloneBbox;
    }
}
