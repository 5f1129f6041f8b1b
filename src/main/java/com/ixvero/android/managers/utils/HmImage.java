/*
 * Describes one image whose source is an Android resource id, a local File, or a URL with an
 * optional thumbnail URL, plus an optional numeric id. Each constructor fills only its own source
 * and leaves the others at null or 0. The class is Serializable and can be filled by Jackson 1,
 * where handleUnknown receives and drops properties without a matching setter.
 */
package com.ixvero.android.managers.utils;

import java.io.File;
import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAnySetter;

public class HmImage implements Serializable {
	static final long serialVersionUID = 124447558653650382L;
	
	/**
	 * Stays 0 unless the int constructor or setResourceId sets it, so 0 also means no resource was
	 * given.
	 */
	private int resourceId;
	
	private File file;
    private Long id;
	private String url;
	private String thumbnailUrl;
	
	/**
	 * Public flag with no logic in this class; it starts false and is not serialized any
	 * differently from the other fields.
	 */
	public boolean mLoad;
	
	public HmImage()
	{	
	}	
	
	public int getResourceId() {
		return resourceId;
	}

    public Long getId() {
        return id;
    }

    public void setId(Long id){ this.id = id; }
	
	public void setResourceId(final int super_id) {
		this.resourceId = super_id;
	}	
	
	public void setUrl(final String super_url) {
		this.url = super_url;
	}
	
	/**
	 * Looks only at url through Helper.isNullorEmpty; file and resourceId are not considered.
	 */
	public boolean isUrl() {
		return !Helper.isNullorEmpty(url);
	}	
	
	public String getUrl() {
		return url;
	}	
	
	public void setThumbnailUrl(final String super_thumbnailUrl) {
		this.thumbnailUrl = super_thumbnailUrl;
	}	
	
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}	
	
	public HmImage(final String super_url) {
		this.url = super_url;
	}  
	
	public HmImage(final String super_url, final Long id)
	{
		this.url = super_url;
        this.id = id;
	}

    public HmImage(final File super_file, final Long id)
    {
        this.file = super_file;
        this.id = id;
    }
	
	public HmImage(final String super_url, final String super_thumbnailUrl) {
		this.url = super_url;
		this.thumbnailUrl = super_thumbnailUrl;
	}  	
	
	public HmImage(final File super_file)
	{
		this.file = super_file;
	}		
	
	public File getFile()
	{
		return file;
	}
	
	public void setFile(final File super_file)
	{
		this.file = super_file;
	}	
	
	public HmImage(final int super_id) {
		this.resourceId = super_id;
	}    
	
	// Ignores unknown JSON properties.
	@JsonAnySetter
	public void handleUnknown(String key, Object value) 
	{
	}  	   
	
}
