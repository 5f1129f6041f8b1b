package com.ixvero.android.managers.core;

import android.content.res.Resources;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One image in three sizes for screen densities: {"1x": url, "2x": url, "3x": url}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HmImageUrl implements Serializable {

    static final long serialVersionUID = 527163094117853362L;

    private String url1x;
    private String url2x;
    private String url3x;

    @JsonProperty("1x")
    public String getUrl1x() {
        return url1x;
    }

    @JsonProperty("1x")
    public void setUrl1x(String url1x) {
        this.url1x = url1x;
    }

    @JsonProperty("2x")
    public String getUrl2x() {
        return url2x;
    }

    @JsonProperty("2x")
    public void setUrl2x(String url2x) {
        this.url2x = url2x;
    }

    @JsonProperty("3x")
    public String getUrl3x() {
        return url3x;
    }

    @JsonProperty("3x")
    public void setUrl3x(String url3x) {
        this.url3x = url3x;
    }

    /**
     * The size that fits this screen's density; a missing size falls back to the next larger one
     * and then to the smaller ones. Null when there is no url at all.
     */
    public String getDeviceSpecificUrl() {
        float density = Resources.getSystem().getDisplayMetrics().density;
        String[] order = density > 2 ? new String[]{url3x, url2x, url1x}
                : density > 1 ? new String[]{url2x, url3x, url1x}
                : new String[]{url1x, url2x, url3x};
        for (String url : order) {
            if (url != null && url.length() > 0) {
                return url;
            }
        }
        return null;
    }

    @Override
    public HmImageUrl clone() {
        HmImageUrl clone = new HmImageUrl();
        clone.url1x = url1x;
        clone.url2x = url2x;
        clone.url3x = url3x;
        return clone;
    }
}
