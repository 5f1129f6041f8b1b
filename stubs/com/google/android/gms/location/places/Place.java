/*
 * Stand-in for Play services' place: one StandInPlaceList place. A city is a locality (1009) and
 * political (1012) with a viewport of about 30 km; an address is a street address (1021) with a
 * viewport of about 300 m.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Place {
    private final StandInPlaceList.Entry mEntry;

    Place(StandInPlaceList.Entry entry) {
        mEntry = entry;
    }

    static List<Integer> typesOf(StandInPlaceList.Entry entry) {
        return Collections.unmodifiableList(entry.isAddress() ? Arrays.asList(1021) : Arrays.asList(1009, 1012));
    }

    public String getId() {
        return mEntry.placeId;
    }

    public CharSequence getName() {
        return mEntry.name;
    }

    public CharSequence getAddress() {
        return mEntry.getFullText();
    }

    public LatLng getLatLng() {
        return new LatLng(mEntry.lat, mEntry.lng);
    }

    public LatLngBounds getViewport() {
        double half = mEntry.isAddress() ? 0.0015 : 0.15;
        return new LatLngBounds(new LatLng(mEntry.lat - half, mEntry.lng - half),
                new LatLng(mEntry.lat + half, mEntry.lng + half));
    }

    public List<Integer> getPlaceTypes() {
        return typesOf(mEntry);
    }

    @Override
    public String toString() {
        return mEntry.getFullText();
    }
}
