/*
 * Holds one JSON page of listings together with their properties, pagination and the current
 * user's approvals and favorites, and joins them in memory. After Jackson fills the fields,
 * correlate gives each listing three things: its property, matched by property id; the user's
 * approval status; and the latest upcoming tour from a tour set. It then runs the listing's own
 * preProcess and hands the listings to HmListingManager to apply favorites. correlateTours repeats
 * only the tour step, and clone builds a copy through each element's own clone.
 */
package com.ixvero.android.managers.listing;

import com.ixvero.android.managers.tours.HmTourSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class HmListingSet implements Serializable {
    private static final long serialVersionUID = 124587292623650382L;
    private static String TAG = HmListingSet.class.getSimpleName();

    private List<HmListing> listings;
    private List<HmProperty> properties;
    private HmPagination pagination;
    private HmListingCurrentUser current_user;

    @JsonProperty("listings")
    public List<HmListing> getListings() {
        return listings;
    }

    public void setListings(List<HmListing> listings) {
        this.listings = listings;
    }

    @JsonProperty("properties")
    public List<HmProperty> getProperties() {
        return properties;
    }

    public void setProperties(List<HmProperty> properties) {
        this.properties = properties;
    }

    @JsonProperty("pagination")
    public HmPagination getPagination() {
        return pagination;
    }

    @JsonProperty("current_user")
    public HmListingCurrentUser getCurrent_user() {
        return current_user;
    }

    public void setCurrent_user(HmListingCurrentUser current_user) {
        this.current_user = current_user;
    }

    /**
     * Jackson routes every JSON key without a matching property here, and the empty body discards
     * it.
     */
    @JsonAnySetter
    public void handleUnknown(String key, Object value) {

    }

    /**
     * Mutates the listings in place and returns nothing. Null lists become empty ones so the later
     * steps can iterate. If current_user is null, no listing is touched at all, not even by the
     * tour step.
     */
    public void correlate(HmTourSet tourSet) {
        if(this.listings == null) {
            this.listings = new ArrayList<HmListing>();
        }
        if(this.properties == null) {
            this.properties = new ArrayList<HmProperty>();
        }

        // Create a map of unique listings
        HashMap<String, HmListing> listingMap = new HashMap<>();
        // Properties are keyed by id for constant-time lookup; a listing whose property_id has no
        // entry keeps whatever property it already had.
        HashMap<String, HmProperty> propertyMap = HmListingManager.createMapFromList(properties);

        if(current_user != null) {
            HashMap<String, HmListingApproval> approvalMap = HmListingManager.createMapFromList(current_user.getApprovals());

            for (HmListing listing : this.listings) {
                // With duplicate listing ids only the first listing enters listingMap, and that
                // map is the only view of the listings passed to updateListingsWithFavorites.
                if (!listingMap.containsKey(listing.getId())) {
                    listingMap.put(listing.getId(), listing);
                }

                if (propertyMap.containsKey(listing.getProperty_id())) {
                    HmProperty keyProperty = propertyMap.get(listing.getProperty_id());
                    listing.setProperty(keyProperty);
                }

                // Approvals are looked up by the listing's own id; the inner null check covers a
                // key that is present but maps to null.
                if (approvalMap.containsKey(listing.getId())) {
                    HmListingApproval keyApproval = approvalMap.get(listing.getId());
                    if (keyApproval != null) {
                        listing.setApprovalStatus(keyApproval.getStatus());
                    }
                }

                // The tour set is optional; with null the listing's appointment is left as it was.
                if (tourSet != null) {
                    listing.setAppointment(tourSet.findLatestUpcomingTourByListingId(listing.getId()));
                }

                // preProcess runs last for each listing, after its property, approval status and
                // appointment have been set.
                listing.preProcess();
            }

            // With no favorite ids the method ends here and skips the favorites pass; the
            // per-listing work above has already been done.
            if(current_user.getFavorite_listing_ids() == null || current_user.getFavorite_listing_ids().size() == 0) {
                return;
            }

            HmListingManager.updateListingsWithFavorites(current_user, listingMap);
        }
    }

    /**
     * Refreshes only the appointments. The listings list must be non-null, which correlate ensures
     * by substituting an empty list.
     */
    public void correlateTours(HmTourSet tourSet) {
        for (HmListing listing : this.listings) {
            if (tourSet != null) {
                listing.setAppointment(tourSet.findLatestUpcomingTourByListingId(listing.getId()));
            }
        }
    }

    /**
     * A null or empty listings or properties list becomes a new empty list in the copy, and
     * elements are copied through their own clone, so the copy never shares list objects with this
     * set.
     */
    public HmListingSet clone() {
        HmListingSet listingSet = new HmListingSet();

        listingSet.listings = new ArrayList<HmListing>();
        if(null != this.listings && !(this.listings.size() == 0)) {
            for (HmListing listing : this.listings) {
                listingSet.listings.add(listing.clone());
            }
        }
        listingSet.properties = new ArrayList<>();
        if(null != this.properties && !(this.properties.size() == 0)) {
            for (HmProperty property : this.properties) {
                listingSet.properties.add(property.clone());
            }
        }
        listingSet.pagination = this.pagination.clone(); // Must not be null!
        listingSet.current_user = this.current_user.clone(); // Must not be null!

        return listingSet;
    }
}
