/*
 * Holds the markers and total result count from a map search response plus the current user's
 * favorite ids, and flags single markers as favorites. correlate rebuilds an index from listing id
 * to marker and sets the favorite flags. clearMarkersSelected resets every selected flag. clone
 * copies through each element's clone.
 */
package com.ixvero.android.managers.listing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class HmMapMarkerSet implements Serializable {
    private static final long serialVersionUID = 124587192521655372L;

    private Long total_results;
    private List<HmMapMarker> map_markers;
    private HmMapListingCurrentUser current_user;

    /**
     * Index from listing id to marker, filled only by correlate; a clone starts with it empty
     * until correlate is called on the copy.
     */
    private HashMap<Long, HmMapMarker> markerMap = new HashMap<>();

    @JsonProperty("total_results")
    public Long getTotal_results() {
        return this.total_results;
    }

    public void setTotal_results(Long total_results) {
        this.total_results = total_results;
    }

    @JsonProperty("map_markers")
    public List<HmMapMarker> getMap_markers() {
        return this.map_markers;
    }

    public void setMap_markers(List<HmMapMarker> map_markers) {
        this.map_markers = map_markers;
    }

    @JsonProperty("current_user")
    public HmMapListingCurrentUser getCurrent_user() {
        return this.current_user;
    }

    public void setCurrent_user(HmMapListingCurrentUser current_user) {
        this.current_user = current_user;
    }

    @JsonAnySetter
    public void handleUnknown(String key, Object value) {

    }

    public void correlate() {
        // Cleared first so ids from an earlier response do not linger, even when the early return
        // below leaves the map empty.
        markerMap.clear();

        // Collect the unique favorite listing ids
        HashSet<Long> favoriteIds = new HashSet<>();

        boolean useFavorites = null != this.current_user && this.current_user.getFavorite_listing_ids() != null;

        if(useFavorites) {
            for (Long fav: this.current_user.getFavorite_listing_ids()) {
                if(!favoriteIds.contains(fav)) {
                    favoriteIds.add(fav);
                }
            }
        }

        if(this.map_markers == null || this.map_markers.size() == 0) {
            return;
        }

        for(HmMapMarker map_marker: this.map_markers) {
            // For duplicate listing ids the first marker stays in the map.
            if (!markerMap.containsKey(map_marker.getListing_id())) {
                markerMap.put(map_marker.getListing_id(), map_marker);
            }

            boolean isFavorite = false;
            // Clusters never become favorites. A single marker is only ever set to true here, so
            // one absent from the favorites keeps whatever flag it already had.
            if(!map_marker.isCluster()) {
                if (useFavorites & favoriteIds.contains(map_marker.getListing_id())) {
                    isFavorite = favoriteIds.contains(map_marker.getListing_id());
                    map_marker.setFavorite(isFavorite);
                }
            }
        }
    }

    public void clearMarkersSelected() {
        // map_markers must be set; only the selected flag changes, not any image already drawn on
        // the map.
        for(HmMapMarker marker: this.map_markers) {
            marker.setSelected(false);
        }
    }

    public HmMapMarkerSet clone() {
        HmMapMarkerSet listingSet = new HmMapMarkerSet();

        listingSet.total_results = this.total_results;
        // The copy's current_user is made by cloning this one, so current_user must be set before
        // clone is called.
        listingSet.current_user = this.current_user.clone();

        listingSet.map_markers = new ArrayList<HmMapMarker>();
        if(null != this.map_markers && !(this.map_markers.size() == 0)) {
            for (HmMapMarker map_marker : this.map_markers) {
                listingSet.map_markers.add(map_marker.clone());
            }
        }

        return listingSet;
    }
}
