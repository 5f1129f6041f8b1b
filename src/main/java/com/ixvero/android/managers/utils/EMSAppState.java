/*
 * Serializable snapshot of where the user was: an activity name, page, position and a pov-open
 * flag. All four are boxed, so each may be null, and the constructor copies them as given. A
 * separate loaded flag starts false and changes only through setLoaded.
 */
package com.ixvero.android.managers.utils;

import java.io.Serializable;

public class EMSAppState implements Serializable
{
    /**
     * Fixed serial version, so serialized copies stay readable while the field set stays the same.
     */
    static final long serialVersionUID = 139123614898171372L;

    /**
     * The constructor never sets this, so every new instance starts unloaded until setLoaded(true)
     * is called.
     */
    private boolean loaded = false;

    private String activity;
    private Integer page;
    private Integer position;
    private Boolean povOpen;

    public EMSAppState(String activity, Integer page, Integer position, Boolean povOpen)
    {
        this.activity = activity;
        this.page = page;
        this.position = position;
        this.povOpen = povOpen;
    }

    public boolean isLoaded() 
    {
        return loaded;
    }

    public void setLoaded(boolean loaded) 
    {
        this.loaded = loaded;
    }

    
    public String getActivity() 
    {
        return activity;
    }

    public void setActivity(String activity) 
    {
        this.activity = activity;
    }

    public Integer getPage() 
    {
        return page;
    }

    public void setPage(Integer page) 
    {
        this.page = page;
    }

    public Integer getPosition() 
    {
        return position;
    }

    public void setPosition(Integer position) 
    {
        this.position = position;
    }

    public Boolean getPovOpen() 
    {
        return povOpen;
    }

    public void setPovOpen(Boolean povOpen) 
    {
        this.povOpen = povOpen;
    }
}
