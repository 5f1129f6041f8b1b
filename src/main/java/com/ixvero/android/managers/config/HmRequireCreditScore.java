/*
 * Holds a single require_credit_score flag from JSON as a Boolean, so it is true, false or null;
 * clone copies it into a new instance.
 */
package com.ixvero.android.managers.config;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

public class HmRequireCreditScore implements Serializable{


    // Fields
    static final long serialVersionUID = 2391394825798173249L;

    private Boolean require_credit_score;

    @JsonProperty("require_credit_score")
    public Boolean getRequire_credit_score() {
        return require_credit_score;
    }

    public void setRequire_credit_score(Boolean require_credit_score) {
        this.require_credit_score = require_credit_score;
    }

    /**
     * Boolean values are immutable, so sharing the reference gives an independent copy.
     */
    public HmRequireCreditScore clone() {

        HmRequireCreditScore minMax = new HmRequireCreditScore();
        minMax.require_credit_score = this.require_credit_score;

        return minMax;
    }

}
