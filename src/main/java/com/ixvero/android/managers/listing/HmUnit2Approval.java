/*
 * A Jackson-mapped, serializable pair of a unit id, read from "id", and a status string, with a
 * field-by-field copy.
 */
package com.ixvero.android.managers.listing;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One user's approval status for a unit, keyed by the unit's id under "id".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HmUnit2Approval implements Serializable {

    /**
     * Java serialization rejects a stored object whose number no longer matches this one, so
     * changing it drops saved copies.
     */
    static final long serialVersionUID = 429354572535787214L;

    private Long id;
    private String status;

    @JsonProperty("id")
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @JsonProperty("status")
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public HmUnit2Approval clone() {
        // Long and String are immutable, so the copy shares nothing that can change.
        HmUnit2Approval clone = new HmUnit2Approval();
        clone.id = id;
        clone.status = status;
        return clone;
    }
}
