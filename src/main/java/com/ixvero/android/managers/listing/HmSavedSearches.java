/*
 * Wraps the list of saved search criteria read from the saved_searches JSON key.
 */
package com.ixvero.android.managers.listing;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonProperty;

public class HmSavedSearches implements Serializable {
	static final long		serialVersionUID		=		999815582774644332L;
	
	private List<HmSearchCriteria> saved_searches;

    @JsonProperty("saved_searches")
    public List<HmSearchCriteria> getSaved_searches() {
        return saved_searches;
    }

    public void setSaved_searches(List<HmSearchCriteria> saved_searches) {
        this.saved_searches = saved_searches;
    }

    /**
     * This class has no ignoreUnknown annotation, so this empty any-setter is what receives and
     * drops JSON keys that have no matching property.
     */
    @JsonAnySetter
    public void handleUnknown(String key, Object value) { 
 	}
}
