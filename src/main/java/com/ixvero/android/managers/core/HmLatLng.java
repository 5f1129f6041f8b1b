/*
 * Holds a coordinate pair in the server's lat/lng JSON shape and converts it to the Maps LatLng
 * type for map code.
 */
package com.ixvero.android.managers.core;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A point as the server sends it: {"lat": .., "lng": ..}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HmLatLng implements Serializable {

    static final long serialVersionUID = 318425566104732741L;

    /**
     * Primitives, so a key missing from the JSON leaves 0, not null.
     */
    private double lat;
    private double lng;

    /**
     * Builds a point in code without going through JSON.
     */
    public static HmLatLng newInstance(double lat, double lng) {
        HmLatLng latLng = new HmLatLng();
        latLng.lat = lat;
        latLng.lng = lng;
        return latLng;
    }

    @JsonProperty("lat")
    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    @JsonProperty("lng")
    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }

    @Override
    public HmLatLng clone() {
        // A separate object with the same two values, built through newInstance.
        return newInstance(lat, lng);
    }
}
