/*
 * Wraps a user record read from a JSON "user" field and gives null-tolerant shortcuts to its full
 * name and photo URLs, so callers need not check whether the nested user arrived.
 */
package com.ixvero.android.managers.login;

import com.ixvero.android.managers.core.HmImageUrlSmall;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * We receive a json message from the server with details of user object
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HmSelf implements Serializable {

    static final long serialVersionUID = 291789474443632242L;

    private HmUser user;

    @JsonProperty("user")
    public HmUser getUser() {
        return user;
    }

    public void setUser(HmUser user) {
        this.user = user;
    }

    /**
     * Returns an empty string, not null, when no user was received.
     */
    public String getFullName() {
        return (user == null) ? "" : user.getFullName();

    }

    /**
     * Null when no user was received.
     */
    public HmImageUrlSmall getPhotoUrls() {
        return (user == null) ? null : user.getPhoto_urls();

    }

    @JsonAnySetter
    public void handleUnknown(String key, Object value) {
    }

}
