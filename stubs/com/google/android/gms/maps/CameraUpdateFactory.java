/*
 * Stand-in for the Maps SDK's camera change factory. newLatLngBounds picks the largest zoom at
 * which the bounds fit inside the map less the padding (web-mercator, 256 dp tiles), centred on
 * the bounds.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate((c, size, density) -> new CameraPosition(latLng, c.zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate((c, size, density) -> new CameraPosition(latLng, zoom, c.tilt, c.bearing));
    }

    /**
     * Before layout this works against the default size from GoogleMap.size and does not throw;
     * the Maps SDK throws IllegalStateException for this update before the map has a size.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((c, size, density) -> {
            double width = Math.max(1, size.x - 2 * padding), height = Math.max(1, size.y - 2 * padding);
            double span = bounds.northeast.longitude - bounds.southwest.longitude;
            if (span < 0) span += 360;
            double fx = span / 360;
            double north = Projection.y(bounds.northeast.latitude), south = Projection.y(bounds.southwest.latitude);
            double fy = south - north, tile = 256 * density;
            double zoom = Math.min(fx > 0 ? Math.log(width / (tile * fx)) / Math.log(2) : 21,
                    fy > 0 ? Math.log(height / (tile * fy)) / Math.log(2) : 21);
            LatLng center = Projection.latLng(Projection.x(bounds.southwest.longitude) + fx / 2, (north + south) / 2);
            return new CameraPosition(center, (float) zoom, c.tilt, c.bearing);
        });
    }
}
