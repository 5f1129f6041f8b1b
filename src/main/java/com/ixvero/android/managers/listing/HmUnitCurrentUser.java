/*
 * Carries the current user's id, favorite unit ids and approvals as bound from JSON through the
 * getter annotations. The favorite ids are strings, which is why HmUnitSet.correlate matches them
 * against the unit id's string form. clone produces a copy whose two lists are new objects and are
 * never null, so code holding a clone can add to them without null checks.
 */
package com.ixvero.android.managers.listing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class HmUnitCurrentUser implements Serializable {
    static final long serialVersionUID = 329841582362612492L;

    private Long                   id;
    private List<String>           favorite_unit_ids;
    private List<HmUnitApproval>   approvals;

    @JsonProperty("id")
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @JsonProperty("favorite_unit_ids")
    public List<String> getFavorite_unit_ids() {
        return favorite_unit_ids;
    }

    public void setFavorite_unit_ids(List<String> favorite_unit_ids) {
        this.favorite_unit_ids = favorite_unit_ids;
    }

    @JsonProperty("approvals")
    public List<HmUnitApproval> getApprovals() {
        return approvals;
    }

    public void setApprovals(List<HmUnitApproval> approvals) {
        this.approvals = approvals;
    }

    @Override
    public HmUnitCurrentUser clone() {

        HmUnitCurrentUser clonedObject = new HmUnitCurrentUser();
        // The id is shared directly; Long is immutable, so the copy cannot be altered through it.
        clonedObject.id                  = this.id;
        clonedObject.favorite_unit_ids   = new ArrayList<String>();
        if(this.favorite_unit_ids != null && this.favorite_unit_ids.size() != 0)
            for(String favorite_unit_id : this.favorite_unit_ids)
                clonedObject.favorite_unit_ids.add(favorite_unit_id);

        clonedObject.approvals           = new ArrayList<HmUnitApproval>();
        // Each approval is added through its own clone instead of by reference to the original
        // approval.
        if(this.approvals != null && this.approvals.size() != 0)
            for(HmUnitApproval approval : this.approvals)
                clonedObject.approvals.add(approval.clone());

        return clonedObject;
    }

}
