/*
 * Groups the JSON response for a single property: the property, its floor plans, the amenity
 * catalogue, an optional listing and the current user's approvals and favorites. After
 * deserialization, correlate links these pieces by resolving the property's amenity ids into
 * amenity objects, pointing the listing at the property, indexing floor plans by id, copying
 * approval status onto floor plan aggregates and setting favorite flags. clone copies the set, and
 * the copy has no floorPlanMap until correlate runs on it.
 */
package com.ixvero.android.managers.listing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class HmPropertySet  implements Serializable {
	private static final long	serialVersionUID	= 234534292624350382L;
	
	@SuppressWarnings("unused")
	private static String		TAG					= HmPropertySet.class.getSimpleName();
    
    private HmListingGroupCurrentUser current_user;
    private List<HmNamedImages> amenities;
    private HmProperty property;
    private List<HmFloorPlan> floor_plans;
    private HmListing listing;
    public boolean favorited;
    
    @JsonProperty("amenities")
	public List<HmNamedImages> getAmenities() {
		return amenities;
	}
	public void setAmenities(List<HmNamedImages> amenities) {
		this.amenities = amenities;
	}

	@JsonProperty("property")
	public HmProperty getProperty() {
		return property;
	}
	public void setProperty(HmProperty property) {
		this.property = property;
	}

	@JsonProperty("floor_plans")
	public List<HmFloorPlan> getFloor_plans() {
		return floor_plans;
	}
	public void setFloor_plans(List<HmFloorPlan> floor_plans) {
		this.floor_plans = floor_plans;
	}

	@JsonProperty("current_user")
	public HmListingGroupCurrentUser getCurrent_user() {
		return current_user;
	}
	public void setCurrent_user(HmListingGroupCurrentUser current_user) {
		this.current_user = current_user;
	}
	
	@JsonProperty("listing")
	public HmListing getListing() {
		return listing;
	}
	public void setListing(HmListing listing) {
		this.listing = listing;
	}
	
	/**
	 * Built by correlate and keyed by floor plan id; null until correlate runs.
	 */
	private HashMap<Long, HmFloorPlan> floorPlanMap;
	public HashMap<Long, HmFloorPlan> getFloorPlanMap() {
		return floorPlanMap;
	}
	
	public void setFloorPlanMap(HashMap<Long, HmFloorPlan> floorPlanMap) {
		this.floorPlanMap = floorPlanMap;
	}
	
	@JsonAnySetter
	public void handleUnknown(String key, Object value) { 
 	}
	
	/**
	 * Can run more than once: each run clears and refills the property's amenities and rebuilds
	 * floorPlanMap, while the favorite flags are only ever set to true.
	 */
	public void correlate() {
		// Create convenience maps
		HashMap<Long, HmNamedImages> amenityMap = new HashMap<Long, HmNamedImages>();
		// Amenities are attached only when the catalogue is present; ids with no catalogue entry
		// are skipped, so ids 1 and 5 against a catalogue holding only id 1 attach one amenity.
		if (amenities != null) {
			for (HmNamedImages namedImage : amenities) {
				amenityMap.put(namedImage.getId(), namedImage);
			}
			// Attach amenities to property
			if (property != null) {
				// Clearing first keeps repeated calls from adding the same amenities twice.
				property.getPropertyAmenities().clear();
				for(Long amenity_id : property.getAmenity_ids()){						
					if(amenityMap.containsKey(amenity_id)) {
						property.getPropertyAmenities().add(amenityMap.get(amenity_id));
					}
				}
			}
		}
		// Attach a pointer to the property in the listing
		if (listing != null) {
			listing.setProperty(property);
    	}
		// Create the floor plan map
		floorPlanMap = new HashMap<Long, HmFloorPlan>();
		if (floor_plans != null) {
			for (HmFloorPlan floorPlan : floor_plans) {
				floorPlanMap.put(floorPlan.getId(), floorPlan);
			}
		}
		// Attach approval status to floor plan aggregates with the same bedroom count
		if (current_user != null && current_user.getApprovals() != null && property != null
				&& property.getFloorPlanAggregates() != null && current_user.getApprovals().size() != 0 && property.getFloorPlanAggregates().size() != 0) {
			// Every matching pair is applied in order, so when two approvals share a bedroom count
			// the later status wins; approvals for 2 bedrooms with status A then B leave each
			// 2-bedroom aggregate at B. Aggregates with no matching approval keep their status.
			for (HmListingGroupApproval approval : current_user.getApprovals()) {
				for (HmFloorPlanAggregate aggFP : property.getFloorPlanAggregates()) {
					// A null bedroom count on either side never matches; equals compares the boxed
					// values, not their identity.
					if (aggFP.getBedroom_count() != null && approval.getBedroom_count() != null && aggFP.getBedroom_count().equals(approval.getBedroom_count())) {
						aggFP.setStatus(approval.getStatus());
					}
				}
			}
		}

    	// Attach favorite info to current property
    	if (current_user != null && current_user.getFavorite_listing_ids() != null && current_user.getFavorite_listing_ids().size() != 0) {
    		// Set whenever the user has any favorite listing id; the ids are not compared with the
    		// listing or the property.
    		favorited = true;
    		if (property != null)
    			property.favorited = true;
    	}
	}

	/**
	 * Floor plans are shared with the original, while amenities, property, listing and current
	 * user are cloned; floorPlanMap and favorited stay at their defaults.
	 */
	public HmPropertySet clone() {
		HmPropertySet propertySet = new HmPropertySet();
		
		propertySet.floor_plans = new ArrayList<HmFloorPlan>();
		if (floor_plans != null && floor_plans.size() != 0) {
			for (HmFloorPlan floor_plan : floor_plans) {
				propertySet.floor_plans.add(floor_plan);
			}
		}
    	
    	propertySet.amenities = new ArrayList<HmNamedImages>();
    	if (amenities != null && amenities.size() != 0) {
    		for (HmNamedImages amenity : amenities) {
    			propertySet.amenities.add(amenity.clone());
    		}
    	}
    	if (property != null)
    		propertySet.property = property.clone();
    	if (listing != null)
    		propertySet.listing = listing.clone();
    	if (current_user != null)
    		propertySet.current_user = current_user.clone();
    	
    	return propertySet;
    }


}
