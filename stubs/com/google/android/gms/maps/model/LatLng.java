/*
 * Stand-in for the Maps SDK's coordinate: latitude clamped to [-90, 90], longitude wrapped into
 * [-180, 180), as in the SDK.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.longitude = -180 <= longitude && longitude < 180 ? longitude : ((longitude - 180) % 360 + 360) % 360 - 180;
        this.latitude = Math.max(-90, Math.min(90, latitude));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LatLng)) return false;
        LatLng other = (LatLng) o;
        return Double.doubleToLongBits(latitude) == Double.doubleToLongBits(other.latitude)
                && Double.doubleToLongBits(longitude) == Double.doubleToLongBits(other.longitude);
    }

    @Override
    public int hashCode() {
        long lat = Double.doubleToLongBits(latitude), lng = Double.doubleToLongBits(longitude);
        return 31 * (int) (lat ^ (lat >>> 32)) + (int) (lng ^ (lng >>> 32));
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
