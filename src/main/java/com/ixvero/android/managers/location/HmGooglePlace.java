/*
 * Wraps a place lookup response made of a status string and a result holding address components.
 * getAddress turns the result into an HmAddress only after hasAddress confirms the response is
 * usable. That check keeps HmGooglePlaceResult.getAddress from iterating a missing component list.
 */
package com.ixvero.android.managers.location;

import com.ixvero.android.managers.core.HmAddress;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HmGooglePlace implements Serializable {
    static final long serialVersionUID = 291814256222631972L;

    private String                  status;
    private HmGooglePlaceResult     result;

    @JsonProperty("status")
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @JsonProperty("result")
    public HmGooglePlaceResult getResult() {
        return result;
    }

    public void setResult(HmGooglePlaceResult result) {
        this.result = result;
    }

    public boolean hasAddress() {
        // The literal comes first, so a null status yields false instead of throwing; any status
        // other than exactly OK means no address.
        if(!"OK".equals(this.status))
            return false;
        if(this.result == null ||
           this.result.getAddress_components() == null ||
           this.result.getAddress_components().size() == 0)
            return false;
        return true;
    }

    public HmAddress getAddress() {
        if(!this.hasAddress())
            return null;

        return this.result.getAddress();
    }

    @JsonAnySetter
    public void handleUnknown(String key, Object value) {
        ;
    }

}
