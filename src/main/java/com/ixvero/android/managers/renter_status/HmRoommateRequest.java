/*
 * Represents one roommate request as read from JSON, plus two fields set on the client: the linked
 * user and the incoming flag. The collection classes' correlate() methods fill in the user from
 * their user lists, and only HmIncomingRoommateSet sets incoming to true. The status checks
 * compare the raw status string with the three constants. canReserve() and getInitials() use the
 * linked user when there is one, and getInitials() falls back to the request's own name.
 */
package com.ixvero.android.managers.renter_status;

import com.ixvero.android.managers.core.HmDate;
import com.ixvero.android.managers.login.HmUser;
import com.ixvero.android.managers.utils.Helper;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class HmRoommateRequest implements Serializable {
    /**
     * These have package visibility so the set classes in this package can compare statuses
     * against them.
     */
    static final String PENDING  = "pending";
    static final String ACCEPTED = "accepted";
    static final String REJECTED = "rejected";

    static final long serialVersionUID = 849729531485698131L;
    /**
     * Each constant stores a lowercase string, which the package-private getValue() returns.
     */
    public enum RoommateRequestIndicatorType {
        approved ("approved"),
        pending("pending"),
        rejected("rejected");

        private final String value;
        RoommateRequestIndicatorType(String s) {
            value = s;
        }
        String getValue() { return value; }
    }


    private String email;
    private String name;
    private String phone_number;
    private Long id;
    private Long user_id;
    private Long invite_id;
    private Long requested_user_id;
    /**
     * Raw status text from the server. isComplete, isPending and isDeclined call equals on it, so
     * it must be set before any of them is called.
     */
    private String status;
    private HmDate created_at;
    private HmDate updated_at;

    /**
     * When the request arrives in the user's incoming roommate requests list, there is
     * nested user data for that user
     */

    private HmUser user;

    /**
     * True if created due to an incoming request, so potential for an accept
     */
    private boolean incoming;

    /**
     * ---------------
     * JACKSON Methods
     * ---------------
     */
    @JsonProperty("id")
    public Long getId () { return id;}
    public void setId(Long value) {id = value;}

    @JsonProperty("email")
    public String getEmail () { return email;}
    public void setEmail(String value) {email = value;}

    @JsonProperty("phone_number")
    public String getPhone_number () { return phone_number; }
    public void setPhone_number(String value) { phone_number = value; }

    @JsonProperty("user_id")
    public Long getUser_id () { return user_id;}
    public void setUser_id(Long value) {user_id = value;}

    @JsonProperty("invite_id")
    public Long getInvite_id () { return invite_id;}
    public void setInvite_id(Long value) {invite_id = value;}

    @JsonProperty("requested_user_id")
    public Long getRequested_user_id () { return requested_user_id;}
    public void setRequested_user_id(Long value) {requested_user_id = value;}

    @JsonProperty("name")
    public String getName () { return name;}
    public void setName(String value) {name = value;}

    @JsonProperty("status")
    public String getStatus() { return status; }
    public void setStatus(String value) {status = value;}
    /**
     * True only for exactly "accepted". Comparison is case-sensitive, so "Accepted" returns false.
     */
    public boolean isComplete() { return status.equals(ACCEPTED); }
    public boolean isPending()  { return status.equals(PENDING);}

    /**
     * The set filters use this check to hide declined incoming requests.
     */
    public boolean isDeclined() { return status.equals(REJECTED); }

    @JsonProperty("created_at")
    public HmDate getCreated_at() { return created_at; }
    public void  setCreated_at(HmDate value) {created_at = value;}

    @JsonProperty("updated_at")
    public HmDate getUpdated_at() { return updated_at; }
    public void  setUpdated_at(HmDate value) {updated_at = value;}

    /**
     * Defaults to false. Outgoing requests never have it set to true.
     */
    public boolean isIncoming() {return incoming;}
    public void setIncoming(boolean incoming) {this.incoming = incoming;}

    /**
     * Null until a correlate() call finds a matching user id.
     */
    public HmUser getUser () { return user; }
    public void setUser(HmUser value) { user = value; }

    /**
     * A handle-all method to capture all JSON not handled by a specific property method
     */
    @JsonAnySetter
    public void handleUnknown(String key, Object value) {
    }

    /**
     * Utility method for determining if the roommate is
     * 'reserve ready'
     */
    public boolean canReserve() {
        // Returns false when no user is linked, without asking any user object.
        return (user != null)  && user.canSubmitReservation();

    }

    /**
     * Shallow clone: copies only the email and phone number.
     */
    public HmRoommateRequest cloneShallow() {
        // The copy starts with a null id, status and user, and with incoming set to false.
        HmRoommateRequest cloneMe = new HmRoommateRequest();
        cloneMe.setEmail(email);
        cloneMe.setPhone_number(phone_number);
        return cloneMe;
    }

    public String getInitials() {
        // When a user is linked, its full name is used and the stored name is ignored. When none
        // is linked, the name field from the JSON is used.
        return user != null ? Helper.getInitials(user.getFullName()) : Helper.getInitials(name);
    }
}
