/*
 * Carries summary values for a group of floor plans read from JSON: price and square footage as
 * min/max pairs, a bedroom count and a status. Unknown JSON properties go to handleUnknown, which
 * discards them. clone gives the copy its own range objects.
 */
package com.ixvero.android.managers.listing;

import com.ixvero.android.managers.core.HmMinMax;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class HmFloorPlanAggregate implements Serializable {
	private static String TAG = HmFloorPlanAggregate.class.getSimpleName();
	static final long serialVersionUID = 624587202623640372L;
	private HmMinMax price;
	private HmMinMax square_footage;
	private Integer bedroom_count;
	private String status = null;
	
	@JsonProperty("bedroom_count")
	public Integer getBedroom_count() {
		
		return bedroom_count;
	}
	
	public void setBedroom_count(Integer bedroom_count) {
		
		this.bedroom_count = bedroom_count;
	}
	
	@JsonProperty("price")
	public HmMinMax getPrice() {
		
		return price;
	}
	
	public void setPrice(HmMinMax price) {
		
		this.price = price;
	}
	
	@JsonProperty("square_footage")
	public HmMinMax getSquare_footage() {
		
		return square_footage;
	}
	
	public void setSquare_footage(HmMinMax square_footage) {
		
		this.square_footage = square_footage;
	}
	
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	
	@Override
	public HmFloorPlanAggregate clone() {
		HmFloorPlanAggregate clone = new HmFloorPlanAggregate();
		// Ranges are cloned, so editing the copy's min or max leaves the source untouched. A null
		// range stays null in the copy.
		if (this.price != null) {
			clone.price = this.price.clone();
		}
		if (this.square_footage != null) {
			clone.square_footage = this.square_footage.clone();
		}
		// status and bedroom_count are immutable String and Integer values, so sharing the
		// references is enough.
		clone.status = this.status;
		clone.bedroom_count = this.bedroom_count;
		return clone;
	}
	
	@JsonAnySetter
	public void handleUnknown(String key, Object value) {		
	}
	
	
}
