/*
 * Pairs a floor plan id with an approval status for the current user. HmFloorPlanSet.correlate
 * copies a non-null status onto the matching floor plan. Both fields are immutable values, so
 * clone's field copy is fully independent.
 */
package com.ixvero.android.managers.listing;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class HmFloorPlanApproval implements Serializable {
	static final long serialVersionUID = 429354572535787212L;
	private Long floor_plan_id;
	private String status;

	@JsonProperty("floor_plan_id")
	public Long getFloor_plan_id() {
		return floor_plan_id;
	}

	public void setFloor_plan_id(Long floor_plan_id) {
		this.floor_plan_id = floor_plan_id;
	}

	@JsonProperty("status")
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public HmFloorPlanApproval clone() {
		HmFloorPlanApproval clone = new HmFloorPlanApproval();
		clone.floor_plan_id = this.floor_plan_id;
		clone.status = this.status;
		return clone;
	}
	
	

}
