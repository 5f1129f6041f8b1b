/*
 * A map rectangle held in two forms: top-left and bottom-right corners, and a Google Maps
 * LatLngBounds. It can be built from a center and distances, from explicit corners, or from
 * existing bounds. Containment and center come from the LatLngBounds, while fullyBounds and
 * distanceTo read the corners. The setters update each form independently, so a caller that
 * changes one must keep the other in step.
 */
package com.ixvero.android.managers.core;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.location.HmLocationManager;
import com.ixvero.android.managers.utils.Helper;

import java.util.ArrayList;
import java.util.List;

/**
 * Rectangular lat/lng bounds, kept as top-left and bottom-right corners along with a LatLngBounds.
 *
 */
public class HmLatLngBounds {

    private static String TAG = Helper.class.getSimpleName();

    private LatLng topLeft = null, bottomRight = null;

    private LatLngBounds latLngBounds;
    
    /**
     * Asks HmLocationManager for points north and south of the center by height and west and east
     * of it by width. The southern and northern latitudes are paired with the western and eastern
     * longitudes to make the SW and NE corners, and top-left and bottom-right are derived from
     * those same two points.
     */
    public HmLatLngBounds(LatLng centerPoint, double width, double height) {
        LatLng nPoint = HmLocationManager.getNorthLatLngByDistance(centerPoint, height);
        HmLog.d(TAG, "HmLatLngBounds- constructor", "w1234 - north: " + nPoint.toString());
        LatLng sPoint = HmLocationManager.getSouthLatLngByDistance(centerPoint, height);
        HmLog.d(TAG, "HmLatLngBounds- constructor", "w1234 - south: " + sPoint.toString());
        LatLng wPoint = HmLocationManager.getWestLatLngByDistance(centerPoint, width);
        HmLog.d(TAG, "HmLatLngBounds- constructor", "w1234 - west: " + wPoint.toString());
        LatLng ePoint = HmLocationManager.getEastLatLngByDistance(centerPoint, width);
        HmLog.d(TAG, "HmLatLngBounds- constructor", "w1234 - east: " + ePoint.toString());
        
        LatLng SW = new LatLng(sPoint.latitude, wPoint.longitude);
        HmLog.d(TAG, "HmLatLngBounds- constructor", "w1234 - SW: " + SW.toString());
        LatLng NE = new LatLng(nPoint.latitude, ePoint.longitude);
        HmLog.d(TAG, "HmLatLngBounds- constructor", "w1234 - NE: " + NE.toString());
        latLngBounds = new LatLngBounds(SW, NE);
        HmLog.d(TAG, "HmLatLngBounds- constructor", "w1234 - latLngBounds: " + latLngBounds.toString());
        topLeft = new LatLng(NE.latitude, SW.longitude);
        HmLog.d(TAG, "HmLatLngBounds- constructor", "w1234 - topLeft: " + topLeft.toString());
        bottomRight = new LatLng(SW.latitude, NE.longitude);
        HmLog.d(TAG, "HmLatLngBounds- constructor", "w1234 - bottomRight: " + bottomRight.toString());
    }

    public HmLatLngBounds(LatLng topLeftPoint, LatLng bottomRightPoint, LatLngBounds latLngBounds) {
        this.topLeft = topLeftPoint;
        this.bottomRight = bottomRightPoint;
        this.latLngBounds = latLngBounds;
    }

    /**
     * Top-left pairs the northeast latitude with the southwest longitude, and bottom-right pairs
     * the southwest latitude with the northeast longitude.
     */
    public HmLatLngBounds(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
        this.topLeft = new LatLng(latLngBounds.northeast.latitude, latLngBounds.southwest.longitude);
        this.bottomRight = new LatLng(latLngBounds.southwest.latitude, latLngBounds.northeast.longitude);
    }

    public LatLngBounds toLatLngBounds() {
        return new LatLngBounds(new LatLng(bottomRight.latitude, topLeft.longitude), new LatLng(topLeft.latitude, bottomRight.longitude));
    }

    /**
     * Corners are copied into new LatLng objects, while the LatLngBounds reference is shared with
     * the original.
     */
    public HmLatLngBounds clone() {
        return new HmLatLngBounds(new LatLng(this.topLeft.latitude, this.topLeft.longitude), new LatLng(this.bottomRight.latitude, this.bottomRight.longitude), this.latLngBounds);
    }

    public LatLng getTopLeft() {
        return topLeft;
    }

    public void setTopLeft(LatLng topLeft) {
        this.topLeft = topLeft;
    }

    public LatLng getBottomRight() {
        return bottomRight;
    }

    public void setBottomRight(LatLng bottomRight) {
        this.bottomRight = bottomRight;
    }

    public LatLngBounds getLatLngBounds() {
        return latLngBounds;
    }

    public void setLatLngBounds(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }

    public boolean contains(LatLng latLng) {
        return latLngBounds.contains(latLng);
    }

    public LatLng getCenter() {
        return latLngBounds.getCenter();
    }

    /**
     * True only when this box strictly encloses compare on all four sides, comparing raw degree
     * values. For example, top-left (10, 0) and bottom-right (0, 10) enclose top-left (9, 1) and
     * bottom-right (1, 9), but a shared edge gives false.
     */
    public boolean fullyBounds(HmLatLngBounds compare) {
        return (
                topLeft.latitude > compare.topLeft.latitude
                && bottomRight.latitude < compare.bottomRight.latitude
                && topLeft.longitude < compare.topLeft.longitude
                && bottomRight.longitude > compare.bottomRight.longitude
        );
    }

    /**
     * Returns the four corners of the LatLngBounds in the order southwest, northwest, northeast,
     * southeast, or null when no LatLngBounds is set.
     */
    public List<LatLng> getRectangleBounds() {
        List<LatLng> rectangle = null;

        if (latLngBounds != null) {
            rectangle = new ArrayList<>();
            rectangle.add(latLngBounds.southwest);
            rectangle.add(new LatLng(latLngBounds.northeast.latitude, latLngBounds.southwest.longitude));
            rectangle.add(latLngBounds.northeast);
            rectangle.add(new LatLng(latLngBounds.southwest.latitude, latLngBounds.northeast.longitude));
            return rectangle;
        }

        return rectangle;
    }

    /**
     * Measures the diagonal from top-left to bottom-right in metres with
     * android.location.Location.distanceTo, and returns null when either corner is missing.
     */
    public Float distanceTo() {

        Float results = null;

        if (topLeft != null && bottomRight != null) {
            Location loc1 = new Location("");
            loc1.setLatitude(topLeft.latitude);
            loc1.setLongitude(topLeft.longitude);

            Location loc2 = new Location("");
            loc2.setLatitude(bottomRight.latitude);
            loc2.setLongitude(bottomRight.longitude);

            float distanceInMeters = loc1.distanceTo(loc2);
            results = distanceInMeters;
        }

        return results;

    }
}
