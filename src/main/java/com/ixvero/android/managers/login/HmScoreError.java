package com.ixvero.android.managers.login;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A problem the credit bureau had with the user's data: error_type "ssn" or "address", whether
 * the user can fix it, and the text to show.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HmScoreError implements Serializable {

    static final long serialVersionUID = 381920475610293847L;

    private String error_type;
    private Boolean recoverable;
    private String description;

    @JsonProperty("error_type")
    public String getError_type() {
        return error_type;
    }

    public void setError_type(String error_type) {
        this.error_type = error_type;
    }

    @JsonProperty("recoverable")
    public Boolean getRecoverable() {
        return recoverable;
    }

    public void setRecoverable(Boolean recoverable) {
        this.recoverable = recoverable;
    }

    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
