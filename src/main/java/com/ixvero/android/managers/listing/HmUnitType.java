/*
 * Describes a unit type with its id, name, icon URLs and the ids of its floor plans, bound from
 * JSON with unknown keys ignored. clone returns a copy that shares the immutable strings, holds
 * its own icon URL object when one exists, and gets a new floor plan id list.
 */
package com.ixvero.android.managers.listing;

import com.ixvero.android.managers.core.HmImageUrl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HmUnitType implements Serializable {
    static final long serialVersionUID = 759322581565735412L;

    private String         id;
    private String         name;
    private HmImageUrl     icon_urls;
    private List<Integer>  floor_plan_ids;

    @JsonProperty("id")
    public String getId() {
        return id;
    }

    public void setId(String id) {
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

    @JsonProperty("floor_plan_ids")
    public List<Integer> getFloor_plan_ids() {
        return floor_plan_ids;
    }

    public void setFloor_plan_ids(List<Integer> floor_plan_ids) {
        this.floor_plan_ids = floor_plan_ids;
    }

    @Override
    public HmUnitType clone() {
        HmUnitType clonedObject = new HmUnitType();

        clonedObject.name           = this.name;
        clonedObject.id             = this.id;
        // A null icon stays null in the copy rather than being created empty.
        clonedObject.icon_urls      = this.icon_urls != null ? this.icon_urls.clone() : null;

        // The list is always created, so copying a type whose floor plan ids are null or empty
        // yields an empty list. Integer values are immutable and are added by reference.
        clonedObject.floor_plan_ids = new ArrayList<Integer>();
        if(this.floor_plan_ids != null && this.floor_plan_ids.size() != 0)
            for(Integer id : this.floor_plan_ids)
                clonedObject.floor_plan_ids.add(id);

        return clonedObject;
    }

}
