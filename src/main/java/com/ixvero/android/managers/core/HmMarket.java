/*
 * Serializable JSON model of a named market with icon URLs, an active flag and an HmBoundingBox;
 * unknown JSON properties are skipped when reading.
 */
package com.ixvero.android.managers.core;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HmMarket implements Serializable {

    static final long serialVersionUID = 759367581593735412L;

    private HmImageUrl icon_urls;
    private String name;
    /**
     * Boxed, so an absent JSON value stays null rather than defaulting to false.
     */
    private Boolean active;
    private HmBoundingBox bounding_box;

    public HmMarket() {
    }

    /**
     * Leaves active null; only JSON or setActive fills it.
     */
    public static HmMarket newInstance(HmImageUrl icon_urls, String name, HmBoundingBox bounding_box) {
        HmMarket hmMarket = new HmMarket();
        hmMarket.icon_urls = icon_urls;
        hmMarket.name = name;
        hmMarket.bounding_box = bounding_box;
        return hmMarket;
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

    @JsonProperty("active")
    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    @JsonProperty("bounding_box")
    public HmBoundingBox getBounding_box() {
        return bounding_box;
    }

    public void setBounding_box(HmBoundingBox bounding_box) {
        this.bounding_box = bounding_box;
    }

    /**
     * Returns an HmLatLngBounds rather than a market. The corners are copied from the bounding box
     * into new LatLng objects and its toLatLngBounds supplies the bounds, so bounding_box and both
     * of its corners must be non-null.
     */
    public HmLatLngBounds clone() {
        return new HmLatLngBounds(new LatLng(this.bounding_box.getTop_left().getLat(), this.bounding_box.getTop_left().getLng())
                                , new LatLng(this.bounding_box.getBottom_right().getLat(), this.bounding_box.getBottom_right().getLng())
                                , this.bounding_box.toLatLngBounds()
                                );
    }
}
