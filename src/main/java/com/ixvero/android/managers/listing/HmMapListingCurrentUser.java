/*
 * Carries the signed-in user's id and favorite listing ids from a map-marker response, and can
 * copy itself.
 */
package com.ixvero.android.managers.listing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class HmMapListingCurrentUser implements Serializable {
    static final long serialVersionUID = 327821482262612492L;

    private Long id;
    private List<Long> favorite_listing_ids;

    public HmMapListingCurrentUser() {
    }

    @JsonProperty("id")
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @JsonProperty("favorite_listing_ids")
    public List<Long> getFavorite_listing_ids() {
        return favorite_listing_ids;
    }

    public void setFavorite_listing_ids(List<Long> favorite_listing_ids) {
        this.favorite_listing_ids = favorite_listing_ids;
    }

    /**
     * The id reference is shared because Long is immutable, while favorites go into a fresh list.
     * A null or empty source list therefore yields an empty, never null, list in the copy.
     */
    public HmMapListingCurrentUser clone() {
        HmMapListingCurrentUser currentUser = new HmMapListingCurrentUser();
        currentUser.id = this.id;

        currentUser.favorite_listing_ids = new ArrayList<Long>();
        if (null != this.favorite_listing_ids && !(this.favorite_listing_ids.size() == 0)) {
            for (Long favoriteListingId : this.favorite_listing_ids) {
                currentUser.favorite_listing_ids.add(favoriteListingId);
            }
        }
        return currentUser;
    }
}
