/*
 * A Jackson-mapped, serializable holder for one address part: its full and abbreviated names and
 * its list of type tags; fields it does not declare are skipped on read.
 */
package com.ixvero.android.managers.location;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One entry of "address_components" in a Google place details answer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HmGoogleAddressComponent implements Serializable {

    static final long serialVersionUID = 811203948576120394L;

    private String long_name;
    private String short_name;
    /**
     * Null when the answer has no "types" key, since Jackson leaves unset fields untouched.
     */
    private List<String> types;

    @JsonProperty("long_name")
    public String getLong_name() {
        return long_name;
    }

    public void setLong_name(String long_name) {
        this.long_name = long_name;
    }

    @JsonProperty("short_name")
    public String getShort_name() {
        return short_name;
    }

    public void setShort_name(String short_name) {
        this.short_name = short_name;
    }

    @JsonProperty("types")
    public List<String> getTypes() {
        return types;
    }

    public void setTypes(List<String> types) {
        this.types = types;
    }
}
