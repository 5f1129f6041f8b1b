/*
 * Carries the current user's listing approvals, read from the JSON field "approvals", and can make
 * a deep copy of them.
 */
package com.ixvero.android.managers.likes;

import com.ixvero.android.managers.listing.HmListingApproval;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class HmFavoriteListingCurrentUser implements Serializable {

    static final long serialVersionUID = 419812572372654493L;

    private List<HmListingApproval> approvals;

    public HmFavoriteListingCurrentUser() {
    }

    @JsonProperty("approvals")
    public List<HmListingApproval> getApprovals() {
        return approvals;
    }

    public void setApprovals(List<HmListingApproval> approvals) {
        this.approvals = approvals;
    }

    /**
     * The copy always gets a new non-null list, empty when the source list is null or empty, and
     * each approval is cloned rather than shared.
     */
    public HmFavoriteListingCurrentUser clone() {
        HmFavoriteListingCurrentUser retval = new HmFavoriteListingCurrentUser();

        retval.approvals = new ArrayList<>();

        if (approvals != null && approvals.size() != 0) {
            for (HmListingApproval ap : approvals) {
                retval.approvals.add(ap.clone());
            }
        }

        return retval;
    }
}
