/*
 * Holds the current user's favorite unit ids and approvals as read from JSON, with the Jackson
 * annotation on each getter binding the snake_case key. clone builds a copy whose lists are new
 * objects, so adding to or removing from the original's lists does not change the copy.
 */
package com.ixvero.android.managers.listing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class HmUnit2CurrentUser implements Serializable {
    static final long serialVersionUID = 923841582362612322L;

    private List<Long> favorite_unit_ids;
    private List<HmUnit2Approval> approvals;

    @JsonProperty("favorite_unit_ids")
    public List<Long> getFavorite_unit_ids() {
        return favorite_unit_ids;
    }

    public void setFavorite_unit_ids(List<Long> favorite_unit_ids) {
        this.favorite_unit_ids = favorite_unit_ids;
    }

    @JsonProperty("approvals")
    public List<HmUnit2Approval> getApprovals() {
        return approvals;
    }

    public void setApprovals(List<HmUnit2Approval> approvals) {
        this.approvals = approvals;
    }

    @Override
    public HmUnit2CurrentUser clone() {

        HmUnit2CurrentUser clonedObject = new HmUnit2CurrentUser();

        // The copy always gets a fresh approval list, empty when the source has none, and each
        // approval is added through its own clone.
        clonedObject.setApprovals(new ArrayList<HmUnit2Approval>());
        if(this.getApprovals() != null && this.getApprovals().size() > 0)
            for(HmUnit2Approval cur : this.getApprovals())
                clonedObject.getApprovals().add(cur.clone());

        // Unlike approvals, a null id list stays null in the copy.
        if(this.getFavorite_unit_ids() != null)
            clonedObject.setFavorite_unit_ids(new ArrayList<Long>(this.getFavorite_unit_ids()));

        return clonedObject;
    }
}
