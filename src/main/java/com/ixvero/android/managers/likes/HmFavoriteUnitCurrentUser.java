/*
 * Holds the current user's unit approvals, read from the JSON field "approvals";
 * HmFavoriteUnitsSet reads them to set each favorite unit's status. Unlike the listing version, it
 * has no clone.
 */
package com.ixvero.android.managers.likes;

import com.ixvero.android.managers.listing.HmUnitApproval;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class HmFavoriteUnitCurrentUser implements Serializable {

    static final long serialVersionUID = 419812561372124499L;

    private List<HmUnitApproval> approvals;

    public HmFavoriteUnitCurrentUser() {
    }

    @JsonProperty("approvals")
    public List<HmUnitApproval> getApprovals() {
        return approvals;
    }

    public void setApprovals(List<HmUnitApproval> approvals) {
        this.approvals = approvals;
    }
}
