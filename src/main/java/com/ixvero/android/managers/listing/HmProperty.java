/*
 * Holds one rental property as read from JSON through Jackson annotations, along with values
 * derived from it for display. Address-based getters such as coordinates, timezone and the city
 * strings delegate to the nested address and return null when it is absent. Image entries are
 * turned into a lazily built, cached list of device-specific URLs. HmPropertySet.correlate fills
 * propertyAmenities from amenity_ids and sets favorited, and clone produces a copy whose lists are
 * new and whose nested objects are cloned.
 */
package com.ixvero.android.managers.listing;

import com.google.android.gms.maps.model.LatLng;
import com.ixvero.android.managers.core.HmAddress;
import com.ixvero.android.managers.core.HmImageUrl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Unknown JSON keys are not an error here; together with the empty handleUnknown they are simply
 * dropped.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class HmProperty implements Serializable {
	/**
	 * Changing this value makes instances serialized with the old value fail to deserialize with
	 * an InvalidClassException.
	 */
	static final long		serialVersionUID		=		620864782674612432L;
	
	private String			id;
	private String			entrata_id;
	private String			apartmentdata_id;
	private String 			name;
	private String 			description;
	private HmAddress 		address;
	private String 			ribbon_text;
	private List<Long> 		amenity_ids;
	private List<String> 	building_ids;
	private List<String>	tags;
	/**
	 * Starts as an empty list, so callers see an empty list rather than null until a setter
	 * replaces it.
	 */
	private List<HmBuilding>			buildings				=		new ArrayList<HmBuilding>();
	private List<HmImageUrl>		  	images;
	private HmPets							pets;
	/**
	 * Starts empty; HmPropertySet.correlate clears and refills it from amenity_ids, and the clear
	 * call needs it to be non-null.
	 */
	private List<HmNamedImages>			propertyAmenities		=			new ArrayList<HmNamedImages>();
	private String							phone_number;
	private List<HmFloorPlanAggregate>	floorPlanAggregates;
	/**
	 * Public flag written by HmPropertySet.correlate; it is separate from the private favorite
	 * field, which is the one clone copies.
	 */
	public boolean							favorited;
	private boolean							favorite;
	private String							timezone;

    @JsonProperty("id")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty("apartmentdata_id")
    public String getApartmentdata_id() {
        return apartmentdata_id;
    }

    public void setApartmentdata_id(String apartmentdata_id) {
        this.apartmentdata_id = apartmentdata_id;
    }

    /**
     * Only checks for null, so any non-null id counts as present.
     */
    public boolean hasApartmentDataId() {
    	return apartmentdata_id != null;
    }
    
    @JsonProperty("entrata_id")
    public String getEntrata_id() {
        return entrata_id;
    }

    public void setEntrata_id(String entrata_id) {
        this.entrata_id = entrata_id;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("phone_number")
    public String getPhone_number() {
        return phone_number;
    }

    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }

    @JsonProperty("address")
    public HmAddress getAddress() {
        return address;
    }
    
    public LatLng getLatLng() {
    	return address == null ? null : address.getLatLng();
    }

    public void setAddress(HmAddress address) {
        this.address = address;
    }

    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Comes from the address rather than the timezone field that setTimezone writes, so it is null
     * whenever there is no address.
     */
    @JsonProperty("timezone")
    public String getTimezone() {
    	return address == null ? null : address.getTimezone();
    }
    
    public void setTimezone(String timezone) {
    	this.timezone = timezone;
    }
    
    @JsonProperty("ribbon_text")
    public String getRibbon_text() {
        return ribbon_text;
    }

    public void setRibbon_text(String ribbon_text) {
        this.ribbon_text = ribbon_text;
    }
    
    /**
     * Mapped to the pet_policy JSON key, not pets.
     */
    @JsonProperty("pet_policy")
	public HmPets getPets() {
		return pets;
	}
	public void setPets(HmPets pets) {
		this.pets = pets;
	}

	@JsonProperty("building_ids")
    public List<String> getBuilding_ids() {
        return building_ids;
    }
	public void setBuilding_ids(List<String> building_ids) {
        this.building_ids = building_ids;
    }

	@JsonProperty("amenity_ids")
    public List<Long> getAmenity_ids() {
        return amenity_ids;
    }
	public void setAmenity_ids(List<Long> amenity_ids) {
        this.amenity_ids = amenity_ids;
    }

	/**
	 * Mapped to aggregate_floor_plan_data; HmPropertySet.correlate writes approval status into
	 * these entries by matching bedroom count.
	 */
	@JsonProperty("aggregate_floor_plan_data")
	public List<HmFloorPlanAggregate> getFloorPlanAggregates() {
		return floorPlanAggregates;
	}
	public void setFloorPlanAggregates(List<HmFloorPlanAggregate> floorPlanAggregates) {
		this.floorPlanAggregates = floorPlanAggregates;
	}
	/**
	 * Cache for getDeviceSpecificUrls: null means not yet built, while an empty list means built
	 * with no usable URLs.
	 */
	private List<String> deviceUrls = null;
	/**
	 * Built once from images; later calls return the same list without rereading images. Images
	 * whose device-specific URL is null are skipped, so three images with one null URL yield a
	 * list of two.
	 */
	public List<String> getDeviceSpecificUrls() {
		if (deviceUrls != null)
			return deviceUrls;
		deviceUrls = new ArrayList<String>();
		// With no images the empty list is still stored, so later calls return it without
		// rebuilding.
		if (images == null)
			return deviceUrls;
		for (HmImageUrl imageUrl : images) {
			String url = imageUrl.getDeviceSpecificUrl();
			if (url != null)
				deviceUrls.add(url);
		}
		return deviceUrls;
	}
	/**
	 * When the cache has been built, takes its first entry; otherwise reads the first image
	 * directly and leaves the cache unbuilt.
	 */
	public String getPrimaryDeviceSpecificUrl() {
		if (deviceUrls != null) {
			if (deviceUrls.size() == 0)
				return null;
			return deviceUrls.get(0);
		}
		if (images == null || images.size() == 0)
			return null;
		return images.get(0).getDeviceSpecificUrl();
	}
	
	/**
	 * Forwards to the address's own preProcess and does nothing when address is null.
	 */
	public void preProcess() {
		if (address != null)
			address.preProcess();
	}
	
	@JsonProperty("tags")
	public List<String> getTags() {
		return tags;
	}
	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	public List<HmBuilding> getBuildings() {
		return buildings;
	}
	public void setBuildings(List<HmBuilding> buildings) {
		this.buildings = buildings;
	}
	public List<HmImageUrl> getImages() {
		return images;
	}
	public void setImages(List<HmImageUrl> images) {
		this.images = images;
	}
	public List<HmNamedImages> getPropertyAmenities() {
		return propertyAmenities;
	}
	public void setPropertyAmenities(List<HmNamedImages> propertyAmenities) {
		this.propertyAmenities = propertyAmenities;
	}
	
	/**
	 * Reads the address's mCityZip field directly; null without an address.
	 */
	public String getCityZip() {
		if (address == null)
			return null;
		return address.mCityZip;
	}
	public String getCityState() {
		if (address == null)
			return null;
		return address.mCityState;
	}
	public String getCityStateZip() {
		if (address == null)
			return null;
		return address.getCityStateZip();
	}
	public String getFullAddress() {
		if (address == null)
			return null;
		return address.getFullAddress();
	}

	

	
	/**
	 * Accepts any JSON key with no matching property and discards its value.
	 */
	@JsonAnySetter
	public void handleUnknown(String key, Object value) { 
	}
	
	@Override
	public String toString() {
		// The raw id string, which is null when no id was set.
		return id;
	}
	
	/**
	 * Copies field by field: strings are shared, every list becomes a new list, and address,
	 * images, floor plan aggregates, amenities and pets go through their own clone methods.
	 * buildings, phone_number, timezone, favorited and the URL cache are not copied, so the copy
	 * starts with empty buildings and rebuilds its URL cache on first use.
	 */
	public HmProperty clone() {
		HmProperty property = new HmProperty();
		property.id = id;
		property.apartmentdata_id = apartmentdata_id;
		property.entrata_id = entrata_id;
		property.name = name;
		property.description = description;
		property.address = address == null ? null : address.clone();
		property.ribbon_text = ribbon_text;
		
		// A null source list becomes an empty list in the copy, so the copy's getter returns an
		// empty list instead of null.
		property.amenity_ids = new ArrayList<Long>();
		if (amenity_ids != null && amenity_ids.size() != 0) {
			for (Long amenity_id : amenity_ids) {
				property.amenity_ids.add(amenity_id);
			}
		}
		property.building_ids = new ArrayList<String>();
		if (building_ids != null && building_ids.size() != 0) {
			for (String building_id : building_ids) {
				property.building_ids.add(building_id);
			}
		}
		property.tags = new ArrayList<String>();
		if (tags != null && tags.size() != 0) {
			for (String tag : tags) {
				property.tags.add(tag);
			}
		}
		property.images = new ArrayList<HmImageUrl>();
		if (images != null && images.size() != 0) {
			for (HmImageUrl image : images) {
				property.images.add(image.clone());
			}
		}
		
		property.floorPlanAggregates = new ArrayList<HmFloorPlanAggregate>();
		if (floorPlanAggregates != null && floorPlanAggregates.size() != 0) {
			for (HmFloorPlanAggregate aggregatePlan : floorPlanAggregates) {
				property.floorPlanAggregates.add(aggregatePlan.clone());
			}
		}
		property.propertyAmenities = new ArrayList<HmNamedImages>();
		if (propertyAmenities != null && propertyAmenities.size() != 0) {
			for (HmNamedImages namedImage : propertyAmenities) {
				property.propertyAmenities.add(namedImage.clone());
			}
		}
		
		property.pets = pets == null ? null : pets.clone();
		
		property.images = new ArrayList<HmImageUrl>();
    	if (images != null && images.size() != 0) {
    		for (HmImageUrl image : images) {
    			property.images.add(image.clone());
    		}
    	}
	    property.favorite = favorite;
	    
		return property;
	}
}
