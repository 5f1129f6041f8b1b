/*
 * Holds one approval entry from JSON, made of a listing id and a status string. Unknown fields are
 * ignored, toString prints the id, and clone copies each field.
 */
package com.ixvero.android.managers.listing;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HmListingApproval implements Serializable
{
    final static long serialVersionUID = 459354581565789412L;

    private Long listing_id;
    private String status;

    @JsonProperty("listing_id")
    public Long getListing_id()
    {
        return listing_id;
    }

    public void setListing_id( Long listing_id )
    {
        this.listing_id = listing_id;
    }


    @JsonProperty("status")
    public String getStatus()
    {
        return status;
    }

    public void setStatus( String status )
    {
        this.status = status;
    }

    @Override
    public String toString()
    {
        // String.valueOf renders an absent listing_id as "null" rather than unboxing it.
        return String.valueOf( listing_id );
    }

    /**
     * Both fields are immutable Long and String values, so copying the references gives a fully
     * independent object.
     */
    @Override
    public HmListingApproval clone()
    {
        HmListingApproval copy;

        copy = new HmListingApproval();
        copy.listing_id = this.listing_id;
        copy.status = this.status;

        return copy;
    }

}
