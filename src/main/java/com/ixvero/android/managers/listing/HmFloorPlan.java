/*
 * Holds one floor plan read from JSON, plus links that other code fills in later.
 * HmFloorPlanSet.correlate sets the unit type and the unit objects, and it may overwrite the
 * status from the current user's approvals. Image URLs become a device-specific list on first
 * request, and that list is cached. clone copies the images, unit type and price range deeply but
 * shares the unit objects.
 */
package com.ixvero.android.managers.listing;

import com.ixvero.android.managers.core.HmImageUrl;
import com.ixvero.android.managers.core.HmMinMax;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HmFloorPlan implements Serializable {
	private static String TAG = HmFloorPlan.class.getSimpleName();
	static final long serialVersionUID = 329333581465721512L;
	/**
	 * Starts empty rather than null. HmFloorPlanSet.correlate replaces it with a fresh list
	 * holding the units named by unit_ids.
	 */
	private List<HmUnit> units = new ArrayList<HmUnit>();
	/**
	 * Cache for getDeviceSpecificUrls. Null means it has not been built yet, and a built empty
	 * list is kept as it is.
	 */
	private List<String> deviceUrls = null;
	private HmUnitType unitType;
	private int index;
	private String status;
	private Long id;
	private Long property_id;
	/**
	 * Can come from JSON, but HmFloorPlanSet.correlate overwrites its min and max with prices from
	 * the matched units whenever unit_ids is non-empty.
	 */
	private HmMinMax price_range;
	private String description;
	private String name;
	private String bathroom_count;
	private Integer bedroom_count;
	private String building_id;
	private String unit_type_id;
	private Integer square_footage;
	private List<HmImageUrl> images;
	private List<Long> unit_ids;

	@JsonProperty("id")
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@JsonProperty("property_id")
	public Long getProperty_id() {
		return property_id;
	}

	public void setProperty_id(Long property_id) {
		this.property_id = property_id;
	}

	@JsonProperty("bathroom_count")
	public String getBathroom_count() {
		return bathroom_count;
	}

	public void setBathroom_count(String bathroom_count) {
		this.bathroom_count = bathroom_count;
	}

	@JsonProperty("bedroom_count")
	public Integer getBedroom_count() {
		return bedroom_count;
	}

	public void setBedroom_count(Integer bedroom_count) {
		this.bedroom_count = bedroom_count;
	}

	@JsonProperty("building_id")
	public String getBuilding_id() {
		return building_id;
	}

	public void setBuilding_id(String building_id) {
		this.building_id = building_id;
	}

	@JsonProperty("description")
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@JsonProperty("name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@JsonProperty("square_footage")
	public Integer getSquare_footage() {
		return square_footage;
	}

	public void setSquare_footage(Integer square_footage) {
		this.square_footage = square_footage;
	}

	@JsonProperty("price_range")
	public HmMinMax getPrice_range() {
		return price_range;
	}

	public void setPrice_range(HmMinMax price_range) {
		this.price_range = price_range;
	}

	@JsonProperty("unit_type_id")
	public String getUnit_type_id() {
		return unit_type_id;
	}

	public void setUnit_type_id(String unit_type_id) {
		this.unit_type_id = unit_type_id;
	}

	@JsonProperty("unit_ids")
	public List<Long> getUnit_ids() {
		return unit_ids;
	}

	public void setUnit_ids(List<Long> unit_ids) {
		this.unit_ids = unit_ids;
	}

	@JsonProperty("images")
	public List<HmImageUrl> getImages() {
		return images;
	}

	public void setImages(List<HmImageUrl> images) {
		this.images = images;
	}

	public List<HmUnit> getUnits() {
		return units;
	}

	public void setUnits(List<HmUnit> units) {
		this.units = units;
	}

	public HmUnitType getUnitType() {
		return unitType;
	}

	public void setUnitType(HmUnitType unitType) {
		this.unitType = unitType;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Get status of a floor plan
	 * 
	 * @return
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * Set status of a floor plan
	 * 
	 * @param status
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	public List<String> getDeviceSpecificUrls() {
		// The list is built once, so changing images later through setImages does not rebuild it.
		if (this.deviceUrls != null) {
			return this.deviceUrls;
		} else {
			this.deviceUrls = new ArrayList<String>();
			if (this.images == null) {
				return this.deviceUrls;
			}
			// Images whose device-specific URL is null are dropped, so positions here need not
			// match positions in images.
			for (HmImageUrl i : this.images) {
				String imageUrl = i.getDeviceSpecificUrl();
				if (imageUrl != null) {
					this.deviceUrls.add(imageUrl);
				}
			}
			return this.deviceUrls;
		}
	}

	public String getPrimaryDeviceSpecificUrl() {
		// When the cache exists, its first entry is used, and that entry already skips images with
		// no device URL. Without the cache, the first image is read directly, so a null URL there
		// returns null even if later images have one.
		if (this.deviceUrls != null) {
			if (this.deviceUrls.size() == 0) {
				return null;
			}
			return this.deviceUrls.get(0);
		} else if (this.images != null && this.images.size() != 0) {
			return this.images.get(0).getDeviceSpecificUrl();
		}
		return null;
	}

	public int getUnitCount() {
		// -1 means unit_ids was never set, which keeps it apart from a known count of zero.
		return (this.unit_ids == null) ? -1 : this.unit_ids.size();
	}

	public void correlate() {
	}

	@Override
	public String toString() {
		// String.valueOf renders an absent id as "null" rather than unboxing it.
		return String.valueOf(this.id);
	}

	@Override
	public HmFloorPlan clone() {
		// deviceUrls is not copied, so the clone builds its own cache from its copied images on
		// first use.
		HmFloorPlan clone = new HmFloorPlan();
		clone.id = this.id;
		clone.property_id = this.property_id;
		clone.bathroom_count = this.bathroom_count;
		clone.bedroom_count = this.bedroom_count;
		clone.building_id = this.building_id;
		clone.description = this.description;
		clone.name = this.name;
		clone.square_footage = this.square_footage;
		clone.unit_type_id = this.unit_type_id;
		clone.index = this.index;
		clone.status = this.status;
		// images becomes an empty list even when the source's is null. unit_ids below stays null
		// in that case, so getUnitCount on the clone still returns -1.
		clone.images = new ArrayList<HmImageUrl>();
		if (this.images != null && this.images.size() != 0) {
			for (HmImageUrl image : this.images) {
				clone.images.add(image.clone());
			}
		}
		clone.unit_ids = (this.unit_ids == null) ? null : new ArrayList<Long>();
		if (this.unit_ids != null && this.unit_ids.size() != 0) {
			for (Long unit_id : this.unit_ids) {
				clone.unit_ids.add(unit_id);
			}
		}
		// The unit list is new but holds the same unit objects, so changing a unit through the
		// clone changes it for the source too.
		clone.units = new ArrayList<HmUnit>();
		if (this.units != null && this.units.size() != 0) {
			for (HmUnit unit : this.units) {
				clone.units.add(unit);
			}
		}
		if (this.unitType != null) {
			clone.unitType = this.unitType.clone();
		}
		if (this.price_range != null) {
			clone.price_range = this.price_range.clone();
		}
		return clone;
	}
}
