package com.ixvero.android.managers.tours;

import com.ixvero.android.managers.listing.HmListingApproval;
import com.ixvero.android.managers.shared.HmRating;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * This object is used when the current user requests their tours. It contains values such as favorites and approvals that
 * can be used and/or correlated to the ToursSet object that is retrieved from the mobile API.
 */
@SuppressWarnings("serial")
@JsonIgnoreProperties(ignoreUnknown = true)
public class HmTourSetCurrentUser implements Serializable {
    
    /**
     * Changing this breaks reading instances serialized with the current value.
     */
    static final long serialVersionUID = 411822581372642491L;

    /** The user id for the user who requested a TourSet record. */
    private Long id;
    
    /** The current user favorite listing ids. */
    private List<String> favorite_listing_ids;
    
    /** The current user approval records */
    private List<HmListingApproval> approvals;
    
    /** The current user rating records */
    private List<HmRating> ratings;
    

    @JsonProperty("id")
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }


    @JsonProperty("favorite_listing_ids")
    public List<String> getFavorite_listing_ids() {
        return favorite_listing_ids;
    }

    public void setFavorite_listing_ids(List<String> favorite_listing_ids) {
        this.favorite_listing_ids = favorite_listing_ids;
    }
    
    @JsonProperty("approvals")
    public List<HmListingApproval> getApprovals() {
        return approvals;
    }

    public void setApprovals(List<HmListingApproval> approvals) {
        this.approvals = approvals;
    }
    
    @JsonProperty("ratings")
    public List<HmRating> getRatings() {
        return ratings;
    }

    public void setRatings(List<HmRating> ratings) {
        this.ratings = ratings;
    }
    
  
    /**
     * The clone always has non-null lists, which are empty when the source list is null or empty.
     * Each approval and rating is cloned, so a null element in those lists throws.
     */
    @Override
    public HmTourSetCurrentUser clone() {
        HmTourSetCurrentUser tourSetCurrentUserClone = new HmTourSetCurrentUser();
        
        // Long is immutable, so sharing it needs no copy.
        tourSetCurrentUserClone.id = this.id;
        
        // build a list of favorites
        tourSetCurrentUserClone.favorite_listing_ids = new ArrayList<String>();
        if (this.favorite_listing_ids != null && this.favorite_listing_ids.size() != 0) {
            for (String listing_id : this.favorite_listing_ids) {
                // Strings are immutable, so adding the same references is enough for the
                // favorites.
                tourSetCurrentUserClone.favorite_listing_ids.add(listing_id);
            }
        }
        
        // build a list of approvals
        tourSetCurrentUserClone.approvals = new ArrayList<HmListingApproval>();
        if (this.approvals != null && this.approvals.size() != 0) {
            for (HmListingApproval approval : this.approvals) {
            	// The copy holds the result of approval.clone() rather than the source object.
            	tourSetCurrentUserClone.approvals.add(approval.clone());
            }
        }
        
        // build a list of ratings
        tourSetCurrentUserClone.ratings = new ArrayList<HmRating>();
        if (this.ratings != null && this.ratings.size() != 0) {
            for (HmRating rating : this.ratings) {
            	tourSetCurrentUserClone.ratings.add(rating.clone());
            }
        }
        
        return tourSetCurrentUserClone;
    }

}
