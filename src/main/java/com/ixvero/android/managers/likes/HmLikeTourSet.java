/*
 * Pairs a tour set with the user's liked listings: correlate gives each favorite listing that
 * appears in the tour set's listing-to-appointment map its latest tour, and hasToursOrLikes says
 * whether there is anything to show.
 */
package com.ixvero.android.managers.likes;

import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.managers.tours.HmTourSet;

import java.io.Serializable;

public class HmLikeTourSet implements Serializable {

    private static final long serialVersionUID = 423187292373694382L;
    private static String TAG = HmLikeListingsSet.class.getSimpleName();

    public HmTourSet tourSet;
    public HmLikeListingsSet listingsSet;
    public boolean mDirty;

    public  HmLikeTourSet () {

    }

    public void correlate(){

        // Both tourSet and listingsSet must be set before this runs; neither is null-checked.
        if (tourSet.getListingApptMap() != null) {

            for (HmListing listing : this.listingsSet.getFavorite_listings()) {
                if (tourSet.getListingApptMap().containsKey(listing.getId())) {
                    listing.setAppointment(tourSet.findLatestTourByListingId(listing.getId()));
                }
            }
        }

    }

    public boolean hasToursOrLikes(){
        return (this.tourSet != null  && this.tourSet.hasAppointments()) || (this.listingsSet != null && this.listingsSet.getFavorite_listings().size() > 0 );
    }
}
