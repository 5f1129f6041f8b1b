/*
 * Stand-in for Play services' place data API: the real one asks Google's Places service; this one
 * answers from StandInPlaceList. Autocomplete keeps the places whose text contains the typed text
 * and that pass the filter (cities: 5, regions: 4, address: 2, establishment: 34, geocode: 1007,
 * none: 0; country), those inside the bias bounds first.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class GeoDataApi {

    GeoDataApi() {
    }

    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query,
                                                                                 LatLngBounds bounds,
                                                                                 AutocompleteFilter filter) {
        List<AutocompletePrediction> inside = new ArrayList<>();
        List<AutocompletePrediction> outside = new ArrayList<>();
        for (StandInPlaceList.Entry entry : StandInPlaceList.match(query)) {
            if (filter != null && !passes(entry, filter)) continue;
            boolean in = bounds != null && bounds.contains(new LatLng(entry.lat, entry.lng));
            (in ? inside : outside).add(new AutocompletePrediction(entry, query.trim()));
        }
        inside.addAll(outside);
        return new PendingResult<>(new AutocompletePredictionBuffer(inside));
    }

    private static boolean passes(StandInPlaceList.Entry entry, AutocompleteFilter filter) {
        if (filter.mCountry != null && !filter.mCountry.equalsIgnoreCase(entry.country)) return false;
        switch (filter.mTypeFilter) {
            case 4:
            case 5:
                return !entry.isAddress();
            case 2:
                return entry.isAddress();
            case 34:
                return false;
            default:
                return true;
        }
    }

    /** An unknown id gives a successful, empty buffer. */
    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        List<Place> places = new ArrayList<>();
        for (String id : placeIds) {
            StandInPlaceList.Entry entry = StandInPlaceList.byId(id);
            if (entry != null) places.add(new Place(entry));
        }
        return new PendingResult<>(new PlaceBuffer(places));
    }
}
