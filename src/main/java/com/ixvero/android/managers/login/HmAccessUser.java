/*
 * Carries a login response as a Jackson-bound bean: the "access_token" string and the nested
 * "user" object are read into fields through the annotated getters and their setters, and the
 * whole object is Java-serializable.
 */
package com.ixvero.android.managers.login;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * We receive a json message from the server that contains the access token and
 * user info.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HmAccessUser implements Serializable {

    static final long serialVersionUID = 291889484883632142L;
    // ////////////////////////////// member variables
    private HmUser user;
    private String access_token;

    @JsonProperty("user")
    public HmUser getUser() {
        return user;
    }

    public void setUser(HmUser user) {
        this.user = user;
    }

    @JsonProperty("access_token")
    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    /**
     * Receives each JSON property that has no mapped setter and discards it, so extra server
     * fields have no effect.
     */
    @JsonAnySetter
    public void handleUnknown(String key, Object value) {
    }

}
