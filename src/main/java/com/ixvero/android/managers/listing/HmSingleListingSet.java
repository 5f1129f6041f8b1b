/*
 * Holds the JSON response for one listing together with the current user's approvals and
 * favorites, plus a property set attached separately through setPropertySet. correlate copies the
 * user's approval status and favorite flag onto the listing and gives the listing the property
 * from the property set.
 */
package com.ixvero.android.managers.listing;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class HmSingleListingSet  implements Serializable {
	private static final long	serialVersionUID	= 369587192622651182L;
	
	@SuppressWarnings("unused")
	private static String		TAG					= HmSingleListingSet.class.getSimpleName();
	
	private HmListing			listing;
	private HmListingCurrentUser  current_user;
	private HmPropertySet		propertySet;
	
	@JsonProperty("listing")
	public HmListing getListing() {
		return listing;
	}
	public void setListings(HmListing listing) {
		this.listing = listing;
	}
	
	@JsonProperty("current_user")
	public HmListingCurrentUser getCurrent_user() {
		return current_user;
	}
	public void setCurrent_user(HmListingCurrentUser current_user) {
		this.current_user = current_user;
	}
	
	public HmPropertySet getPropertySet() {
		return propertySet;
	}
	
	public void setPropertySet(HmPropertySet propertySet) {
		this.propertySet = propertySet;
	}
	
	@JsonAnySetter
	public void handleUnknown(String key, Object value) { 
 	}
	
	public void correlate() {
		
		if (listing != null) {
			if (current_user != null && current_user.getApprovals() != null && current_user.getApprovals().size() != 0) {
				// Attach approval status to current listing
				for (HmListingApproval approval : current_user.getApprovals()) {
					// Approval listing ids are numeric while the listing id is a string, so the
					// number is converted to text before comparing; every matching approval is
					// applied, and the last one wins.
					if (Long.toString(approval.getListing_id()).equals(listing.getId()))
						listing.setApprovalStatus(approval.getStatus());
				}
				// Attach favorite info to current listing
				for (String favorite_listing_id : current_user.getFavorite_listing_ids()) {
					if (favorite_listing_id.equals(listing.getId())) {
						listing.setFavorite(true);
					}
	    		}
			}
			if (propertySet != null && propertySet.getProperty() != null) {
				listing.setProperty(propertySet.getProperty());
			}
		}
	}
	
	/**
	 * Requires listing and current_user to be non-null; the property set is not copied.
	 */
	public HmSingleListingSet clone() {
		HmSingleListingSet listingSet = new HmSingleListingSet();
		
		listingSet.listing = listing.clone();
		listingSet.current_user = current_user.clone();
		
		return listingSet;
	}
}
