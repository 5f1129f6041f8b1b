package com.ixvero.android.managers.login;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The login: the API access token and the id of the user it belongs to (null when the phone
 * number has no account yet).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HmAccessToken implements Serializable {

    static final long serialVersionUID = 290347561028374651L;

    private String access_token;
    private Long user_id;

    @JsonProperty("access_token")
    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    @JsonProperty("user_id")
    public Long getUser_id() {
        return user_id;
    }

    public void setUser_id(Long user_id) {
        this.user_id = user_id;
    }
}
