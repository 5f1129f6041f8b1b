package com.ixvero.android.managers;

import java.io.Serializable;
import java.util.Calendar;

/**
 * The expiry clock starts when the object is built, so a clone or a newly built copy gets a fresh
 * creation time.
 */
public class HmRefreshableObject implements Serializable {

    // Fields
    static final long serialVersionUID = 279123616898103844L;

    // Lifetime in seconds
    private int maxAge;

    // The tag might be null if not based on a json response
    private String tag;

    // The date and time this object was created
    private Calendar created = Calendar.getInstance();


    /**
     * Only this tag-first constructor turns maxAge 0 into 3600 seconds.
     */
    public HmRefreshableObject(String tag, int maxAge) {

        this.tag    = tag;

        // When maxAge is missing, assume the value is still good for one hour
        this.maxAge = maxAge == 0 ? 3600 : maxAge;
    }


    /**
     * This constructor keeps maxAge 0 as is, so the object expires as soon as the clock passes its
     * creation time.
     */
    public HmRefreshableObject(int maxAge, String tag) {

        this.tag = tag;
        this.maxAge = maxAge;
    }



    public Calendar getExpiration() {
        Calendar expires = (Calendar)created.clone();
        // Expiration is the creation time plus maxAge seconds
        expires.add(Calendar.SECOND, this.maxAge);
        return expires;
    }

    /**
     * The check is strictly after, so at the exact expiration instant the object still counts as
     * fresh.
     */
    public boolean isExpired() {

        // If now() is greater than expiration, we're expired
        return Calendar.getInstance().after(getExpiration());
    }

    public String getTag() { return tag; }

    /**
     * This keeps maxAge exactly as stored but restarts the creation time, so the copy expires
     * later than the original.
     */
    public HmRefreshableObject clone() {

        HmRefreshableObject newObj = new HmRefreshableObject(this.maxAge, this.tag);
        return newObj;
    }
}
