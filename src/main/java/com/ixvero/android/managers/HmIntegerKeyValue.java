package com.ixvero.android.managers;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A config list entry: a number and its label, e.g. {"key": 0, "value": "Studio"} for bedrooms.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HmIntegerKeyValue implements Serializable {

    static final long serialVersionUID = 182736450918273645L;

    private Integer key;
    private Object value;

    @JsonProperty("key")
    public Integer getKey() {
        return key;
    }

    public void setKey(Integer key) {
        this.key = key;
    }

    @JsonProperty("value")
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
