/*
 * A Jackson-mapped, serializable record of an id, a name and icon URLs, with a copy method that
 * gives the copy its own icon object.
 */
package com.ixvero.android.managers.listing;

import com.ixvero.android.managers.core.HmImageUrl;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A named item with an icon: a unit type or an amenity from the config, a property or a unit.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HmNamedImages implements Serializable {

    /**
     * Java serialization compares this number when reading back a stored object; changing it makes
     * copies written under the old number fail to deserialize.
     */
    static final long serialVersionUID = 604718293541276455L;

    private Long id;
    private String name;
    private HmImageUrl icon_urls;

    @JsonProperty("id")
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("icon_urls")
    public HmImageUrl getIcon_urls() {
        return icon_urls;
    }

    public void setIcon_urls(HmImageUrl icon_urls) {
        this.icon_urls = icon_urls;
    }

    @Override
    public HmNamedImages clone() {
        HmNamedImages clone = new HmNamedImages();
        clone.id = id;
        clone.name = name;
        // The icons are cloned too, so changing the copy's icons leaves this object's alone; a
        // null stays null.
        clone.icon_urls = icon_urls == null ? null : icon_urls.clone();
        return clone;
    }
}
