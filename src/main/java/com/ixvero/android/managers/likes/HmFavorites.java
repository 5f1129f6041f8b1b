/*
 * Plain JSON container for favorite listings and units under the keys "listings" and "units", with
 * unknown fields ignored; it does no linking or processing of its own, unlike the favorites sets
 * in this package.
 */
package com.ixvero.android.managers.likes;

import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.managers.listing.HmUnit;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HmFavorites implements Serializable {
    private static final long serialVersionUID = 764587293473697482L;
    private static String TAG = HmFavorites.class.getSimpleName();

    private List<HmListing> listings;
    /**
     * Either list stays null when its key is absent from the JSON.
     */
    private List<HmUnit> units;

    public HmFavorites() {
    }

    @JsonProperty("listings")
    public List<HmListing> getListings() {
        return listings;
    }

    public void setListings(List<HmListing> listings) {
        this.listings = listings;
    }

    @JsonProperty("units")
    public List<HmUnit> getUnits() {
        return units;
    }

    public void setUnits(List<HmUnit> units) {
        this.units = units;
    }


}
