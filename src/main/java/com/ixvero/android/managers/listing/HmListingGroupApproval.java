/*
 * Holds one group approval entry from JSON, keyed by a bedroom count rather than a listing id,
 * together with a status string; unknown fields are ignored.
 */
package com.ixvero.android.managers.listing;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HmListingGroupApproval implements Serializable
{
    final static long serialVersionUID = 459354581565789412L;

    private Integer bedroom_count;
    private String status;

    @JsonProperty("bedroom_count")
    public Integer getBedroom_count()
    {
        return bedroom_count;
    }

    public void setBedroom_count( Integer bedroom_count )
    {
        this.bedroom_count = bedroom_count;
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


    /**
     * Integer and String are immutable, so this field-by-field copy is independent of the
     * original.
     */
    @Override
    public HmListingGroupApproval clone()
    {
        HmListingGroupApproval copy;

        copy = new HmListingGroupApproval();
        copy.bedroom_count = this.bedroom_count;
        copy.status = this.status;

        return copy;
    }

}
