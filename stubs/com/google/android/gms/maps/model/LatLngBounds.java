/*
 * Stand-in for the Maps SDK's lat/lng rectangle, with the SDK's rules: the longitude range may
 * cross the 180th meridian (southwest.longitude greater than northeast.longitude).
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (northeast.latitude < southwest.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
                    + southwest.latitude + " > " + northeast.latitude + ")");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    private boolean containsLongitude(double lng) {
        return southwest.longitude <= northeast.longitude
                ? southwest.longitude <= lng && lng <= northeast.longitude
                : southwest.longitude <= lng || lng <= northeast.longitude;
    }

    public boolean contains(LatLng point) {
        return southwest.latitude <= point.latitude && point.latitude <= northeast.latitude
                && containsLongitude(point.longitude);
    }

    public LatLng getCenter() {
        double lat = (southwest.latitude + northeast.latitude) / 2;
        double east = northeast.longitude, west = southwest.longitude;
        return new LatLng(lat, west <= east ? (east + west) / 2 : (east + 360 + west) / 2);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LatLngBounds && southwest.equals(((LatLngBounds) o).southwest)
                && northeast.equals(((LatLngBounds) o).northeast);
    }

    @Override
    public int hashCode() {
        return 31 * southwest.hashCode() + northeast.hashCode();
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }

    /** Grows to take in each point, widening the longitude range on the shorter side. */
    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY, north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN, east = Double.NaN;

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            double lng = point.longitude;
            if (Double.isNaN(west)) {
                west = east = lng;
            } else if (!(west <= east ? west <= lng && lng <= east : west <= lng || lng <= east)) {
                if ((west - lng + 360) % 360 < (lng - east + 360) % 360) {
                    west = lng;
                } else {
                    east = lng;
                }
            }
            return this;
        }

        public LatLngBounds build() {
            if (Double.isNaN(west)) throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
