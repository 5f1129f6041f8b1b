/*
 * Binds parking details from JSON: how many uncovered, covered and garage spaces there are and
 * whether street parking exists.
 */
package com.ixvero.android.managers.listing;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

public class HmParking implements Serializable {
    static final long serialVersionUID = 819824582654615331L;

    /**
     * Boxed types let a key missing from the JSON stay null, which is distinct from a count of 0
     * or a false flag.
     */
    private Integer uncovered_count, covered_count, garage_count;
    private Boolean has_street_parking;

    public HmParking() {
    }

    @JsonProperty("uncovered_count")
    public Integer getUncovered_count() {
        return uncovered_count;
    }

    public void setUncovered_count(Integer uncovered_count) {
        this.uncovered_count = uncovered_count;
    }

    @JsonProperty("covered_count")
    public Integer getCovered_count() {
        return covered_count;
    }

    public void setCovered_count(Integer covered_count) {
        this.covered_count = covered_count;
    }

    @JsonProperty("garage_count")
    public Integer getGarage_count() {
        return garage_count;
    }

    public void setGarage_count(Integer garage_count) {
        this.garage_count = garage_count;
    }

    @JsonProperty("has_street_parking")
    public Boolean getHas_street_parking() {
        return has_street_parking;
    }

    public void setHas_street_parking(Boolean has_street_parking) {
        this.has_street_parking = has_street_parking;
    }
}
