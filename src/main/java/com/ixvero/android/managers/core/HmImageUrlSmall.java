package com.ixvero.android.managers.core;

import android.content.res.Resources;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A small image (a user's photo) in two sizes: {"small": url, "medium": url}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HmImageUrlSmall implements Serializable {

    static final long serialVersionUID = 527163094117853363L;

    private String small;
    private String medium;

    @JsonProperty("small")
    public String getSmall() {
        return small;
    }

    public void setSmall(String small) {
        this.small = small;
    }

    @JsonProperty("medium")
    public String getMedium() {
        return medium;
    }

    public void setMedium(String medium) {
        this.medium = medium;
    }

    /**
     * Medium on screens denser than 1.5, small otherwise; either falls back to the other.
     */
    public String getDeviceSpecificUrl() {
        boolean dense = Resources.getSystem().getDisplayMetrics().density > 1.5f;
        String first = dense ? medium : small;
        return first != null && first.length() > 0 ? first : (dense ? small : medium);
    }
}
