/*
 * Wraps the image_urls JSON list and, on first request, turns it into a cached list of
 * device-specific URL strings. Unknown JSON properties go to handleUnknown and are dropped.
 */
package com.ixvero.android.managers.listing;

import com.ixvero.android.managers.core.HmImageUrl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonProperty;

public class HmImageUrls implements Serializable {
	static final long serialVersionUID = 429814582774614332L;
	private List<HmImageUrl> imageUrls;
	private List<String> deviceUrls = null;
	
	@JsonProperty("image_urls")
	public List<HmImageUrl> getImageUrls() {
		
		return imageUrls;
	}
	
	public void setImageUrls(List<HmImageUrl> imageUrls) {
		
		this.imageUrls = imageUrls;
	}
	
	public List<String> getDeviceSpecificUrls () {
		// The cache is built once and skips null URLs. A later setImageUrls does not rebuild it,
		// and a null source gives a cached empty list.
		if(this.deviceUrls != null) {
			return this.deviceUrls;
		} else {
			this.deviceUrls = new ArrayList<String>();
			if (this.imageUrls == null) {
				return this.deviceUrls;
			}
			for (HmImageUrl i : this.imageUrls) {
				String str = i.getDeviceSpecificUrl();
				if (str != null) {
					this.deviceUrls.add(str);
				}
			}		
			return this.deviceUrls;
		}
	}
	
	@JsonAnySetter
	public void handleUnknown(String key, Object value) {		
	}
}
