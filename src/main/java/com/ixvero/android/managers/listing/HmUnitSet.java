/*
 * Groups one unit with its floor plan, amenities and the current user's relation to it,
 * deserialized from JSON with unknown keys dropped. Once the fields are filled, correlate indexes
 * the amenities by id and copies the user's approval status and favorite flag onto the unit, so
 * later readers of unit see that state directly. clone copies each part but not the amenity index,
 * so a copy needs correlate again before that index is built.
 */
package com.ixvero.android.managers.listing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HmUnitSet implements Serializable {
    private static final long serialVersionUID = 123534292264350482L;
    private static String TAG = HmUnitSet.class.getSimpleName();

    private List<HmNamedImages>        amenities;
    private HmFloorPlan                floor_plan;
    private HmUnit                     unit;
    private HmUnitCurrentUser          current_user;

    /**
     * Index from amenity id to amenity, assigned only by correlate; it stays null until correlate
     * runs.
     */
    private HashMap<Long,HmNamedImages> amenityMap;

    @JsonProperty("amenities")
    public List<HmNamedImages> getAmenities() {
        return amenities;
    }

    public void setAmenities(List<HmNamedImages> amenities) {
        this.amenities = amenities;
    }

    @JsonProperty("floor_plan")
    public HmFloorPlan getFloor_plan() {
        return floor_plan;
    }

    public void setFloor_plan(HmFloorPlan floor_plan) {
        this.floor_plan = floor_plan;
    }

    @JsonProperty("unit")
    public HmUnit getUnit() {
        return unit;
    }

    public void setUnit(HmUnit unit) {
        this.unit = unit;
    }

    @JsonProperty("current_user")
    public HmUnitCurrentUser getCurrent_user() {
        return current_user;
    }

    public void setCurrent_user(HmUnitCurrentUser current_user) {
        this.current_user = current_user;
    }

    /**
     * Receives any JSON key that has no matching property and discards it, alongside ignoreUnknown
     * on the class.
     */
    @JsonAnySetter
    public void handleUnknown(String key, Object value) {
        ;
    }

    /**
     * Correlate objects
     */
    public void correlate() {

        // Rebuilt on each call, so repeated calls reflect the current amenities; when two
        // amenities share an id, the later one in the list wins.
        amenityMap = new HashMap<Long,HmNamedImages>();

        if(this.amenities != null)
            for(HmNamedImages amenity : this.amenities)
                amenityMap.put(amenity.getId(), amenity);

        if(this.current_user != null) {
            // Only the first approval is checked, and its status replaces the unit's only when its
            // unit_id equals the unit's id. This step and the favorite check both read this.unit,
            // so unit must be set before correlate runs whenever the user carries approvals or
            // favorites. Example: unit id 42 with favorites 7 and 42 matches the string 42 and
            // sets favorite to true, while a list without 42 leaves the flag as it was rather than
            // clearing it.
            if(this.current_user.getApprovals() != null && this.current_user.getApprovals().size() != 0)
                if(this.current_user.getApprovals().get(0).getUnit_id().equals(this.unit.getId()))
                    this.unit.setStatus(this.current_user.getApprovals().get(0).getStatus());

            // Favorite ids are strings, so compare against the unit id's string form
            if(this.current_user.getFavorite_unit_ids() != null && this.current_user.getFavorite_unit_ids().size() != 0)
                if(this.current_user.getFavorite_unit_ids().contains(this.unit.getId().toString()))
                    this.unit.setFavorite(true);
        }

        return;
    }

    @Override
    public HmUnitSet clone() {

        HmUnitSet clonedObject = new HmUnitSet();

        if(this.floor_plan != null)
            clonedObject.floor_plan  = this.floor_plan.clone();
        if(this.unit != null)
            clonedObject.unit        = this.unit.clone();

        clonedObject.amenities       = new ArrayList<HmNamedImages>();
        if(this.amenities != null && this.amenities.size() != 0)
            for(HmNamedImages amenity : this.amenities)
                clonedObject.amenities.add(amenity.clone());

        if(this.current_user != null)
            clonedObject.current_user = this.current_user.clone();

        return clonedObject;
    }

}
