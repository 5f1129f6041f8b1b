/*
 * Receives one JSON response holding floor plans, units, unit types, addresses and current-user
 * approvals as separate flat lists. correlate then links them in place by id. It gives each floor
 * plan its unit type, its units and a price range computed from those units, gives each unit its
 * floor plan, and copies approval status onto floor plans. The maps built inside correlate are
 * local, so nothing is kept between calls. clone copies the lists but shares their elements, apart
 * from current_user.
 */
package com.ixvero.android.managers.listing;

import com.ixvero.android.managers.core.HmAddress;
import com.ixvero.android.managers.core.HmMinMax;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class HmFloorPlanSet implements Serializable {
	private static final long serialVersionUID = 432534282614311182L;
	private static String TAG = HmFloorPlanSet.class.getSimpleName();
	
	private List<HmFloorPlan> floor_plans;
	private List<HmUnit> units;
	private List<HmUnitType> unit_types;
	private List<HmAddress> addresses;
	private HmFloorPlanCurrentUser current_user;

	@JsonProperty("floor_plans")
	public List<HmFloorPlan> getFloor_plans() {
	
		return floor_plans;
	}
	
	public void setFloor_plans(List<HmFloorPlan> floor_plans) {
		
		this.floor_plans = floor_plans;
	}
	
	@JsonProperty("addresses")
	public List<HmAddress> getAddresses() {
	
		return addresses;
	}
	
	public void setAddresses(List<HmAddress> addresses) {
		this.addresses = addresses;
	}
	
	@JsonProperty("units")
	public List<HmUnit> getUnits() {
	
		return units;
	}
	
	public void setUnits(List<HmUnit> units) {
		this.units = units;
	}
	
	@JsonProperty("unit_types")
	public List<HmUnitType> getUnit_types() {
	
		return unit_types;
	}
	
	public void setUnit_types(List<HmUnitType> unit_types) {
		
		this.unit_types = unit_types;
	}
	
	@JsonProperty("current_user")
	public HmFloorPlanCurrentUser getCurrent_user() {

		return current_user;
	}

	public void setCurrent_user(HmFloorPlanCurrentUser current_user) {
		this.current_user = current_user;
	}

	@JsonAnySetter
	public void handleUnknown(String key, Object value) {		
	}
	
	public void correlate() {

		// Make unit type map
		HashMap<Integer,HmUnitType> unitTypeMap = new HashMap<Integer,HmUnitType>();
		if (this.unit_types != null) {
			for (HmUnitType unitType : this.unit_types) {
				// Unit type ids are strings parsed as ints here, outside any try, so a non-numeric
				// id throws NumberFormatException out of correlate. A repeated id leaves the last
				// type in the map.
				unitTypeMap.put(Integer.parseInt(unitType.getId()), unitType);
			}
		}
		
		// Correlate floor plan with unit type
		
		HashMap<Long,HmFloorPlan> floorPlanMap = new HashMap<Long,HmFloorPlan>();
		if (this.floor_plans != null) {
			for (HmFloorPlan floorPlan : this.floor_plans) {
				// The unit and approval steps below reuse this map, so it must be filled first. A
				// floor plan with a repeated id replaces the earlier one in the map.
				floorPlanMap.put(floorPlan.getId(), floorPlan);
				try {
					// A null or non-numeric unit_type_id throws here and is caught, which leaves
					// the plan's previous unitType in place. An id with no matching type sets
					// unitType to null.
					int unit_type_id = Integer.parseInt(floorPlan.getUnit_type_id());
					HmUnitType keyUnitType = unitTypeMap.get(unit_type_id);
					floorPlan.setUnitType(keyUnitType);
				} catch(Exception e) {
					e.printStackTrace();
				}

			}
		}
		
		// correlate unit list
		// Unit contains floor_plan_id
		// correlate unit with floor plan
		
		HashMap<Long,HmUnit> unitMap = new HashMap<Long,HmUnit>();
		if (this.units != null) {
			for (HmUnit unit : this.units) {
				unitMap.put(unit.getId(), unit);
				try {
					// correlate unit with floor plan
					Long floor_plan_id = unit.getFloor_plan_id();
					if (floor_plan_id != null) {
						HmFloorPlan keyFloorPlan = floorPlanMap.get(floor_plan_id);
						// A floor_plan_id with no matching plan sets the unit's floor plan to
						// null.
						unit.setFloorPlan(keyFloorPlan);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		if (this.floor_plans != null) {
			for (HmFloorPlan floorPlan : this.floor_plans) {
				// Each run replaces the list, so calling correlate again does not duplicate units.
				// Plans without unit_ids end with an empty list and keep their price_range.
				floorPlan.setUnits(new ArrayList<HmUnit>());
				if (floorPlan.getUnit_ids() == null
						|| floorPlan.getUnit_ids().size() == 0) {
					continue;
				}
				boolean firstTime = true;
				int minPrice = 0;
				int maxPrice = 0;
				for (Long id : floorPlan.getUnit_ids()) {
					if (id != null && unitMap.containsKey(id)) {
						HmUnit unit = unitMap.get(id);
						// Seeding min from the first matched unit keeps the starting 0 out of the
						// minimum. For prices 1500, 1200, 1800, min goes 1500, 1200, 1200 and max
						// ends at 1800.
						if (firstTime) {
							minPrice = unit.getPrice();
							firstTime = false;
						}
						minPrice=Math.min(unit.getPrice(),minPrice);
						maxPrice=Math.max(unit.getPrice(),maxPrice);
						// A unit id listed twice in unit_ids adds the same unit twice.
						floorPlan.getUnits().add(unit);
					}
				}
				if (floorPlan.getPrice_range() == null) {
					floorPlan.setPrice_range(new HmMinMax());
				}
				// If no listed id matched a unit, both bounds are written as 0, replacing any
				// range from JSON.
				floorPlan.getPrice_range().setMax(maxPrice);
				floorPlan.getPrice_range().setMin(minPrice);
			}
		}

		// Associate floor plan approvals with floor plans
		if (this.current_user != null && this.current_user.getApprovals() != null
				&& this.current_user.getApprovals().size() != 0
				&& floorPlanMap != null) {
			for(HmFloorPlanApproval approval : this.current_user.getApprovals()) {
				// Approvals with a null status or an unknown floor plan id are skipped. When
				// several approvals name one plan, the last one wins.
				if (approval.getStatus() != null
				&& floorPlanMap.containsKey(approval.getFloor_plan_id())) {
					HmFloorPlan floorPlan = floorPlanMap.get(approval.getFloor_plan_id());
					if (floorPlan != null) {
						floorPlan.setStatus(approval.getStatus());
					}
				}
			}
		}
	}
	
	@Override
	public HmFloorPlanSet clone() {
		HmFloorPlanSet clone = new HmFloorPlanSet();
		
		// Each list is new and non-null even if the source's list was null, but the units,
		// addresses, unit types and floor plans in it are the same objects. Only current_user is
		// deep-copied.
		clone.units = new ArrayList<HmUnit>();
		if (this.units != null && this.units.size() != 0) {
			for (HmUnit unit : this.units) {
				clone.units.add(unit);
			}
		}
		
		clone.addresses = new ArrayList<HmAddress>();
		if (this.addresses != null && this.addresses.size() != 0) {
			for (HmAddress address : this.addresses) {
				clone.addresses.add(address);
			}
		}
		
		clone.unit_types = new ArrayList<HmUnitType>();
		if (this.unit_types != null && this.unit_types.size() != 0) {
			for (HmUnitType unit_type : this.unit_types) {
				clone.unit_types.add(unit_type);
			}
		}
		
		clone.floor_plans = new ArrayList<HmFloorPlan>();
		if (this.floor_plans != null && this.floor_plans.size() != 0) {
			for (HmFloorPlan floor_plan : this.floor_plans) {
				clone.floor_plans.add(floor_plan);
			}
		}
		if (this.current_user != null) {
			clone.current_user = this.current_user.clone();
		}
		return clone;
	}
}
