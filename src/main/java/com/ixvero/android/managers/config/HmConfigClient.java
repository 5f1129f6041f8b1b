/*
 * Jackson-mapped holder of two version strings, read from the minimum_version and current_version
 * keys. Values are kept as the raw strings from the JSON and are never parsed or compared here.
 * Each one stays null when its key is absent.
 */
package com.ixvero.android.managers.config;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HmConfigClient implements Serializable{

    // Fields
    static final long serialVersionUID = 894834547255632741L;

    private String minimum_version;
    private String current_version;

    @JsonProperty("minimum_version")
    public String getMinimum_version() {
        return minimum_version;
    }

    public void setMinimum_version(String minimum_version) {
        this.minimum_version = minimum_version;
    }

    @JsonProperty("current_version")
    public String getCurrent_version() {
        return current_version;
    }

    public void setCurrent_version(String current_version) {
        this.current_version = current_version;
    }

    /**
     * Any other key in the client object lands here and is dropped, so extra keys never stop
     * parsing.
     */
    @JsonAnySetter
    public void handleUnknown(String key, Object value) {}


}
