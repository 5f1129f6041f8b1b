package com.ixvero.android.managers.tours;

import com.ixvero.android.managers.core.HmImageUrl;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The person who gives a tour: name and photos.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HmParticipant implements Serializable {

    static final long serialVersionUID = 719283746501928374L;

    private String full_name;
    private List<HmImageUrl> images;

    @JsonProperty("full_name")
    public String getFull_name() {
        return full_name;
    }

    public void setFull_name(String full_name) {
        this.full_name = full_name;
    }

    @JsonProperty("images")
    public List<HmImageUrl> getImages() {
        return images;
    }

    public void setImages(List<HmImageUrl> images) {
        this.images = images;
    }

    /**
     * The first photo in the size for this screen, or null without photos.
     */
    public String getPrimaryDeviceSpecificUrl() {
        return images == null || images.isEmpty() ? null : images.get(0).getDeviceSpecificUrl();
    }
}
