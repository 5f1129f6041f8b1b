package com.ixvero.android.managers.renter_status;

import com.ixvero.android.managers.login.HmUser;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class HmRoommateResponse implements Serializable {
    static final long serialVersionUID = 529723417874343252L;

    private HmRoommateRequest roommate_request;
    private HmUser requested_user;

    /**
     * JACKSON Methods
     */
    @JsonProperty("roommate_request")
    public HmRoommateRequest getRoommate_request () { return roommate_request;}
    public void setRoommate_request(HmRoommateRequest value) {roommate_request = value;}

    @JsonProperty("requested_user")
    public HmUser getRequested_user () { return requested_user;}
    public void setRequested_user(HmUser value) {requested_user = value;}

    /**
     * A handle-all method to capture all JSON not handled by a specific property method
     */
    @JsonAnySetter
    public void handleUnknown(String key, Object value) {
    }

    /**
     * Link the requested user to the roommate request
     */
    public void correlate() {
        // Overwrites any user already on the request, and sets null if requested_user is absent.
        // roommate_request must be non-null.
        roommate_request.setUser(requested_user);
    }


}
