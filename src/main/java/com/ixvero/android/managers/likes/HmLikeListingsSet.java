/*
 * JSON payload of a user's favorite listings plus their properties, addresses and per-user
 * approvals. correlate() links each listing to its property and approval status, marks it favorite
 * and records that as its starting favorite state, so didFavoritesChange() can later tell whether
 * the user toggled any. clone() and cloneListings() build copies whose elements are each cloned.
 * correlate must run first for the change check to mean anything.
 */
package com.ixvero.android.managers.likes;

import com.ixvero.android.managers.core.HmAddress;
import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.managers.listing.HmListingApproval;
import com.ixvero.android.managers.listing.HmListingManager;
import com.ixvero.android.managers.listing.HmProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HmLikeListingsSet implements Serializable {
    private static final long serialVersionUID = 984587292573698382L;
    private static String TAG = HmLikeListingsSet.class.getSimpleName();

    private List<HmListing> favorite_listings;
    private List<HmProperty> properties;
    private List<HmAddress> addresses;
    private HmFavoriteListingCurrentUser current_user;

    /**
     * Set to true only by correlate when both listings and approvals are non-empty; nothing here
     * resets it, and clone does not copy it.
     */
    public boolean hasLikes;

    public HmLikeListingsSet() {
    }


    @JsonProperty("favorite_listings")
    public List<HmListing> getFavorite_listings() {
        return favorite_listings;
    }

    public void setFavorite_listings(List<HmListing> listings) {
        this.favorite_listings = listings;
    }

    @JsonProperty("properties")
    public List<HmProperty> getProperties() {
        return properties;
    }

    public void setProperties(List<HmProperty> properties) {
        this.properties = properties;
    }

    @JsonProperty("addresses")
    public List<HmAddress> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<HmAddress> addresses) {
        this.addresses = addresses;
    }

    @JsonProperty("current_user")
    public HmFavoriteListingCurrentUser getCurrent_user() {
        return current_user;
    }

    public void setCurrent_user(HmFavoriteListingCurrentUser current_user) {
        this.current_user = current_user;
    }

    //
    // put the items from the two main maps (listings and properties) so that things
    // can be displayed in a list view.
    //
    public void correlate() {

        HashMap<String, HmProperty> pHash = HmListingManager.createMapFromList(this.properties);
        // Same guard as the unit set: with listings but no approvals, nothing is linked, marked or
        // preprocessed.
        if (favorite_listings != null && favorite_listings.size() != 0 && this.current_user != null && this.current_user.getApprovals() != null && this.current_user.getApprovals().size() != 0) {

            hasLikes = true;

            HashMap<String, HmListingApproval> approvalHash = HmListingManager.createMapFromList(this.current_user.getApprovals());
            HashMap<String, HmListing> lHash = new HashMap<>();

            for (HmListing listing : favorite_listings) {

                if (!lHash.containsKey(listing.getId())) {
                    lHash.put(listing.getId(), listing);
                }

                // A listing whose property_id has no match keeps whatever property it already had.
                if (pHash.containsKey(listing.getProperty_id())) {

                    HmProperty aProperty = pHash.get(listing.getProperty_id());
                    listing.setProperty(aProperty);
                }

                if (approvalHash.containsKey(listing.getId())) {

                    HmListingApproval approval = approvalHash.get(listing.getId());

                    if (approval != null) {
                        listing.setApprovalStatus(approval.getStatus());
                    }
                }

                listing.setFavorite(true);
                // Baseline for didFavoritesChange; the favorite flag may later be changed by the
                // user while this stays true.
                listing.mOriginalFavorite = true;

                // preProcess runs last, after the property, status and favorite flags are in place
                // on the listing.
                listing.preProcess();
            }
        }
    }

    /**
     * Returns at the first listing whose flag differs from its baseline; for example, with three
     * listings and the second one unfavorited, it stops there and returns true. An empty list
     * gives false, and favorite_listings must not be null.
     */
    public boolean didFavoritesChange() {
        boolean mdirty = false;

        for (HmListing listing : favorite_listings) {
            if (listing.isFavorite() != listing.mOriginalFavorite) {
                mdirty = true;
                break;
            }
        }

        return mdirty;
    }

    /**
     * Each list is rebuilt and non-null even when the source is null, with every element cloned;
     * current_user is cloned when present.
     */
    public HmLikeListingsSet clone() {
        HmLikeListingsSet retval = new HmLikeListingsSet();
        retval.favorite_listings = new ArrayList<>();

        if (favorite_listings != null && favorite_listings.size() != 0) {
            for (HmListing listing : favorite_listings) {
                retval.favorite_listings.add(listing.clone());
            }
        }

        retval.properties = new ArrayList<>();
        if (properties != null && properties.size() != 0) {
            for (HmProperty p : properties) {
                retval.properties.add(p.clone());
            }
        }

        retval.addresses = new ArrayList<>();
        if (addresses != null && addresses.size() != 0) {
            for (HmAddress address : addresses) {
                retval.addresses.add(address.clone());
            }
        }

        retval.current_user = current_user != null ? current_user.clone() : null;

        return retval;
    }

    /**
     * Copies only the listings, each cloned; favorite_listings must not be null.
     */
    public List<HmListing> cloneListings() {

        List<HmListing> output = new ArrayList<>();

        for (HmListing listing : favorite_listings) {
            output.add(listing.clone());
        }

        return output;
    }
}
