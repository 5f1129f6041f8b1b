/*
 * Serializable value holding a room count and its icon image URLs, with plain getters and setters
 * and no JSON annotations or derived values.
 */
package com.ixvero.android.managers.listing;

import com.ixvero.android.managers.core.HmImageUrl;

import java.io.Serializable;

public class HmRoom implements Serializable {
	static final long		serialVersionUID		=		129264582574617339L;
	
	private Integer count;
    private HmImageUrl icon_urls;
        
    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public HmImageUrl getIcon_urls() {
        return icon_urls;
    }

    public void setIcon_urls(HmImageUrl icon_urls) {
        this.icon_urls = icon_urls;
    }
    
}
