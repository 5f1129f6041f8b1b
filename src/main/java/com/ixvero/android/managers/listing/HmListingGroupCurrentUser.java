/*
 * Group counterpart of HmListingCurrentUser, holding an id, favorite listing ids,
 * HmListingGroupApproval entries and a combined income, all read from JSON through the annotated
 * getters. Unlike the other models here it has no ignoreUnknown annotation, so JSON fields without
 * a matching property are handled according to the mapper's own configuration.
 */
package com.ixvero.android.managers.listing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class HmListingGroupCurrentUser implements Serializable
{
    final static long serialVersionUID = 419822582372612492L;

    private Long id;
    private List<String> favorite_listing_ids;
    private List<HmListingGroupApproval> approvals;
    private Long combined_income;

    @JsonProperty("id")
    public Long getId()
    {
        return id;
    }

    public void setId( Long id )
    {
        this.id = id;
    }

    @JsonProperty("combined_income")
    public Long getCombined_income()
    {
        return combined_income;
    }

    public void setCombined_income( Long combined_income )
    {
        this.combined_income = combined_income;
    }

    @JsonProperty("favorite_listing_ids")
    public List<String> getFavorite_listing_ids()
    {
        return favorite_listing_ids;
    }

    public void setFavorite_listing_ids( List<String> favorite_listing_ids )
    {
        this.favorite_listing_ids = favorite_listing_ids;
    }


    @JsonProperty("approvals")
    public List<HmListingGroupApproval> getApprovals()
    {
        return approvals;
    }

    public void setApprovals( List<HmListingGroupApproval> approvals )
    {
        this.approvals = approvals;
    }


    /**
     * Builds fresh lists so the copy's favorites and approvals can be edited independently. Each
     * approval is cloned, and null or empty source lists become empty lists. id and
     * combined_income are immutable Long values and are shared as they are.
     */
    @Override
    public HmListingGroupCurrentUser clone()
    {
        HmListingGroupCurrentUser copy;

        copy = new HmListingGroupCurrentUser();
        copy.id = this.id;
        copy.favorite_listing_ids = new ArrayList<String>();
        if ( this.favorite_listing_ids!= null && this.favorite_listing_ids.size() != 0)
        {
            for (String favorite_listing_id : this.favorite_listing_ids)
            {
                copy.favorite_listing_ids.add( favorite_listing_id );
            }
        }
        copy.approvals = new ArrayList<HmListingGroupApproval>();
        if ( this.approvals != null && this.approvals.size() != 0 )
        {
            for (HmListingGroupApproval approval : this.approvals)
            {
                copy.approvals.add( approval.clone() );
            }
        }
        copy.combined_income = this.combined_income;

        return copy;
    }
}
