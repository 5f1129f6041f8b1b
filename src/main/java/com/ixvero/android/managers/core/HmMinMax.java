/*
 * Serializable min/max pair for JSON whose getters report an unset bound as 0.
 */
package com.ixvero.android.managers.core;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

public class HmMinMax implements Serializable {

	static final long serialVersionUID = 239265482579817339L;
	
	private Integer min;
	private Integer max;

	public HmMinMax() {
	}
	
	@JsonProperty("min")
	public Integer getMin() {
        return ((min == null) ? 0 : min);
    }

    public void setMin(Integer min) {
        this.min = min;
    }
    
    @JsonProperty("max")
	public Integer getMax() {
		return ((max == null) ? 0 : max);
	}

	public void setMax(Integer max) {
		this.max = max;
	}
	
	/**
	 * Copies the raw fields, so an unset bound stays null in the copy rather than becoming the 0
	 * the getters report.
	 */
	public HmMinMax clone() {
        HmMinMax cloneMinMax = new HmMinMax();
        cloneMinMax.max = this.max;
        cloneMinMax.min = this.min;
        return cloneMinMax;
    }
}
