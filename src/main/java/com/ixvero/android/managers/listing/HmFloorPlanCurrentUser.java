/*
 * Holds the current user's floor plan approvals, read from the approvals JSON property.
 */
package com.ixvero.android.managers.listing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class HmFloorPlanCurrentUser implements Serializable {
	static final long serialVersionUID = 419823572372632482L;
	private List<HmFloorPlanApproval> approvals;

	@JsonProperty("approvals")
	public List<HmFloorPlanApproval> getApprovals() {
		return approvals;
	}

	public void setApprovals(List<HmFloorPlanApproval> approvals) {
		this.approvals = approvals;
	}

	@Override
	public HmFloorPlanCurrentUser clone() {
		HmFloorPlanCurrentUser clone = new HmFloorPlanCurrentUser();
		// The clone always gets a non-null list, empty when the source's list is null or empty.
		// Each approval in it is cloned, so adding to or editing the copy leaves the source alone.
		clone.setApprovals(new ArrayList<HmFloorPlanApproval>());
		if (this.getApprovals() != null && this.getApprovals().size() > 0) {
			for (HmFloorPlanApproval floor_plan : this.getApprovals()) {
				clone.getApprovals().add(floor_plan.clone());
			}
		}
		return clone;
	}

}
