/*
 * Models the current user as returned in JSON: an id, the ids of favorite listings and a list of
 * HmListingApproval entries, with unknown fields ignored. Its clone produces a copy whose lists
 * can be changed without affecting the original.
 */
package com.ixvero.android.managers.listing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HmListingCurrentUser implements Serializable
{
    final static long serialVersionUID = 419822582372612492L;

    private Long id;
    private List<String> favorite_listing_ids;
    private List<HmListingApproval> approvals;

    @JsonProperty("id")
    public Long getId()
    {
        return id;
    }

    public void setId( Long id )
    {
        this.id = id;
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
    public List<HmListingApproval> getApprovals()
    {
        return approvals;
    }

    public void setApprovals( List<HmListingApproval> approvals )
    {
        this.approvals = approvals;
    }


    /**
     * New lists are always created, so a null or empty source list becomes an empty list in the
     * copy. For example, a user with null favorites and two approvals clones to an empty favorites
     * list and two freshly cloned approvals. The id strings are shared, which is harmless because
     * strings are immutable.
     */
    @Override
    public HmListingCurrentUser clone()
    {
        HmListingCurrentUser copy;

        copy = new HmListingCurrentUser();
        copy.id = this.id;
        copy.favorite_listing_ids = new ArrayList<String>();
        if ( this.favorite_listing_ids!= null && this.favorite_listing_ids.size() != 0)
        {
            for (String favorite_listing_id : this.favorite_listing_ids)
            {
                copy.favorite_listing_ids.add( favorite_listing_id );
            }
        }
        copy.approvals = new ArrayList<HmListingApproval>();
        if ( this.approvals != null && this.approvals.size() != 0 )
        {
            for (HmListingApproval approval : this.approvals)
            {
                copy.approvals.add( approval.clone() );
            }
        }

        return copy;
    }
}
