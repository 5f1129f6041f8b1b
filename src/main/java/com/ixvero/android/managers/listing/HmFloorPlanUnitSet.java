/*
 * Holds the units of one floor plan and the current user's unit approvals and favorites from a
 * JSON response. correlate takes the floor plan these units belong to and points every unit at it.
 * It then marks units by id with the user's approval status and favorite flag. clone copies the
 * unit list and shares its units, while current_user gets its own clone.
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
public class HmFloorPlanUnitSet implements Serializable {
	private static final long serialVersionUID = 234734291164350482L;
	private static String TAG = HmFloorPlanUnitSet.class.getSimpleName();
	
	private List<HmUnit> units;
	private HmUnit2CurrentUser current_user;

	@JsonProperty("units")
	public List<HmUnit> getUnits() {
	
		return units;
	}
	
	public void setUnits(List<HmUnit> units) {
		
		this.units = units;
	}
	
	@JsonProperty("current_user")
	public HmUnit2CurrentUser getCurrent_user() {
		return current_user;
	}

	public void setCurrent_user(HmUnit2CurrentUser current_user) {
		this.current_user = current_user;
	}

	@JsonAnySetter
	public void handleUnknown(String key, Object value) {		
	}
	
	public void correlate(HmFloorPlan floorPlan) {

		
		// correlate unit list
		// correlate unit with floor plan
		// correlate unit with approval
		
		HashMap<Long,HmUnit> unitMap = new HashMap<Long,HmUnit>();
		if (this.units != null) {
			for (HmUnit unit : this.units) {
				// Units are linked to the plan passed in, not looked up by their own
				// floor_plan_id. If a unit id repeats, the map keeps only the last unit, so
				// approvals and favorites reach only that one.
				unitMap.put(unit.getId(), unit);
				unit.setFloorPlan(floorPlan);
			}
		}
		// correlate approvals with units
		if (this.current_user != null && this.current_user.getApprovals() != null
				&& this.current_user.getApprovals().size() != 0
				&& unitMap != null) {
			for(HmUnit2Approval approval : this.current_user.getApprovals()) {
				// Approvals with a null status or an id not among the units are skipped. Later
				// approvals for the same unit overwrite earlier ones.
				if (approval.getStatus() != null
				&& unitMap.containsKey(approval.getId())) {
					HmUnit unit = unitMap.get(approval.getId());
					if (unit != null) {
						unit.setStatus(approval.getStatus());
					}
				}
			}
		}

		// correlate favorites with units
		if (this.current_user != null && this.current_user.getFavorite_unit_ids() != null
				&& this.current_user.getFavorite_unit_ids().size() != 0
				&& unitMap != null) {
			for(Long id : this.current_user.getFavorite_unit_ids()) {
				if (id != null && unitMap.containsKey(id)) {
					HmUnit unit = unitMap.get(id);
					// Favorites only set the flag to true. Units that are not listed keep whatever
					// flag they already had.
					unit.setFavorite(true);
				}
			}
		}
		
	}
	
	@Override
	public HmFloorPlanUnitSet clone() {
		HmFloorPlanUnitSet clone = new HmFloorPlanUnitSet();
		
		clone.units = new ArrayList<HmUnit>();
		if (this.units != null && this.units.size() != 0) {
			for (HmUnit unit : this.units) {
				clone.units.add(unit);
			}
		}
		if (this.current_user != null) {
			clone.current_user = this.current_user.clone();
		}
		return clone;
	}
}
