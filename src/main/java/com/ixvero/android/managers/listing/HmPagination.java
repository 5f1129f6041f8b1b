/*
 * Records the current page number and last-page flag from a paged response, for JSON binding and
 * copying.
 */
package com.ixvero.android.managers.listing;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

public class HmPagination implements Serializable {
    static final long serialVersionUID = 259265454379822339L;

    private Integer current_page;
    private Boolean is_last_page;

    public HmPagination() {
    }

    @JsonProperty("current_page")
    public Integer getCurrent_page() {
        return current_page;
    }

    public void setCurrent_page(Integer current_page) {
        this.current_page = current_page;
    }

    public Boolean getIs_last_page() {
        return is_last_page;
    }

    @JsonProperty("is_last_page?")
    public void setIs_last_page(Boolean is_last_page) {
        this.is_last_page = is_last_page;
    }

    /**
     * Both fields are immutable boxed values, so copying the references yields an independent
     * copy.
     */
    public HmPagination clone() {
        HmPagination pagination = new HmPagination();
        pagination.current_page = this.current_page;
        pagination.is_last_page = this.is_last_page;
        return pagination;
    }
}
