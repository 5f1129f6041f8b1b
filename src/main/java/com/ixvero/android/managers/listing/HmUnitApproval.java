/*
 * A Jackson-mapped, serializable pair of a unit id, read from "unit_id", and a status string; its
 * text form is the bare id, and it copies field by field.
 */
package com.ixvero.android.managers.listing;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One user's approval status for one unit id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HmUnitApproval implements Serializable {

    /**
     * Java serialization checks this number on read; a change makes stored copies unreadable.
     */
    static final long serialVersionUID = 429354572535787213L;

    private Long unit_id;
    private String status;

    @JsonProperty("unit_id")
    public Long getUnit_id() {
        return unit_id;
    }

    public void setUnit_id(Long unit_id) {
        this.unit_id = unit_id;
    }

    @JsonProperty("status")
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * The unit id, the key HmListingManager.createMapFromList files it under.
     */
    @Override
    public String toString() {
        // A null unit_id gives the text "null", since String.valueOf turns a null reference into
        // that word.
        return String.valueOf(unit_id);
    }

    @Override
    public HmUnitApproval clone() {
        HmUnitApproval clone = new HmUnitApproval();
        clone.unit_id = unit_id;
        clone.status = status;
        return clone;
    }
}
