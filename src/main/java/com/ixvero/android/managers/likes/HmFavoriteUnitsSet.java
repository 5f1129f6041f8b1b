/*
 * JSON payload of a user's favorite units with the properties, addresses, floor plans and per-user
 * approvals that go with them, ignoring unknown JSON fields. After Jackson fills the lists through
 * the setters, correlate() must run to attach to each unit its approval status, floor plan and
 * property, using string-keyed maps built by HmListingManager.createMapFromList. Addresses are
 * carried along but correlate does not use them.
 */
package com.ixvero.android.managers.likes;

import com.ixvero.android.managers.core.HmAddress;
import com.ixvero.android.managers.listing.HmFloorPlan;
import com.ixvero.android.managers.listing.HmListingManager;
import com.ixvero.android.managers.listing.HmProperty;
import com.ixvero.android.managers.listing.HmUnit;
import com.ixvero.android.managers.listing.HmUnitApproval;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HmFavoriteUnitsSet implements Serializable {
    private static final long serialVersionUID = 315587293473698382L;
    private static String TAG = HmFavoriteUnitsSet.class.getSimpleName();

    private List<HmUnit> favorite_units;
    private List<HmProperty> properties;
    private List<HmAddress> addresses;
    private HmFavoriteUnitCurrentUser current_user;
    private List<HmFloorPlan> floor_plans;

    public HmFavoriteUnitsSet() {
    }


    @JsonProperty("favorite_units")
    public List<HmUnit> getFavorite_units() {
        return favorite_units;
    }

    public void setFavorite_units(List<HmUnit> units) {
        this.favorite_units = units;
    }

    @JsonProperty("properties")
    public List<HmProperty> getProperties() {
        return properties;
    }

    public void setProperties(List<HmProperty> properties) {
        this.properties = properties;
    }

    @JsonProperty("addresses")
    public List<HmAddress> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<HmAddress> addresses) {
        this.addresses = addresses;
    }

    @JsonProperty("current_user")
    public HmFavoriteUnitCurrentUser getCurrent_user() {
        return current_user;
    }

    public void setCurrent_user(HmFavoriteUnitCurrentUser current_user) {
        this.current_user = current_user;
    }

    @JsonProperty("floor_plans")
    public List<HmFloorPlan> getFloor_plans() {
        return floor_plans;
    }

    public void setFloor_plans(List<HmFloorPlan> floor_plans) {
        this.floor_plans = floor_plans;
    }

    //
    // put the items from the two main maps (units and properties) so that things
    // can be displayed in a list view.
    //
    public void correlate() {

        // Built from properties before the guard, and read only in the floor plan step below.
        HashMap<String, HmProperty> pHash = HmListingManager.createMapFromList(this.properties);
        // Nothing is linked unless there is at least one unit and at least one approval; with
        // units but no approvals, no unit is marked favorite or given a floor plan here.
        if (favorite_units != null && favorite_units.size() != 0 && this.current_user != null && this.current_user.getApprovals() != null && this.current_user.getApprovals().size() != 0) {

            HashMap<String, HmUnitApproval> approvalHash = HmListingManager.createMapFromList(this.current_user.getApprovals());
            HashMap<String, HmUnit> uHash = new HashMap<>();

            for (HmUnit unit : favorite_units) {

                if (!uHash.containsKey(unit.getId())) {
                    uHash.put(unit.getId().toString(), unit);
                }

                // Approvals are keyed by id string; a unit with no matching approval keeps its
                // current status.
                if (approvalHash.containsKey(unit.getId().toString())) {

                    HmUnitApproval approval = approvalHash.get(unit.getId().toString());
                    if (approval != null) {
                        unit.setStatus(approval.getStatus());
                    }
                }

                // Every unit in the list is marked favorite, whether or not an approval matched.
                unit.setFavorite(true);

                // The floor plan map is built from floor_plans, and associateFloorPlansWithUnits
                // is given the full unit list, not just this unit.
                HashMap<String, HmFloorPlan> fph = HmListingManager.createMapFromList(this.floor_plans);

                HmListingManager.associateFloorPlansWithUnits(this.favorite_units, fph);

                // Two-step link: for example, a unit with floor_plan_id 12 gets fph["12"], and if
                // that plan's property_id is 5 the unit also gets pHash["5"]; a missing link at
                // either step leaves the later fields unset.
                if (unit.getFloor_plan_id() != null) {
                    if (fph.containsKey(unit.getFloor_plan_id().toString())) {
                        HmFloorPlan fp = fph.get(unit.getFloor_plan_id().toString());
                        unit.setFloorPlan(fp);

                        if (fp != null && fp.getProperty_id() != null) {

                            if (pHash.containsKey(fp.getProperty_id().toString())) {
                                HmProperty aProperty = pHash.get(fp.getProperty_id().toString());
                                unit.setProperty(aProperty);
                            }
                        }
                    }
                }
            }
        }
    }
}
