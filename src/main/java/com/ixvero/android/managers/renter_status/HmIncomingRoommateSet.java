/*
 * Holds the incoming roommate requests and the users who sent them, both filled from JSON by
 * Jackson; JSON keys with no matching property are dropped. correlate() indexes the users by id,
 * attaches each request's sender through its user_id and marks every request as incoming.
 * incomingUnacceptedRequestsExist() then scans the requests for one that is incoming and pending,
 * so it should run after correlate().
 */
package com.ixvero.android.managers.renter_status;

import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.login.HmUser;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class HmIncomingRoommateSet implements Serializable {
    static final long serialVersionUID = 629822417574313212L;
    private static final String TAG = HmIncomingRoommateSet.class.getSimpleName();

    private List<HmRoommateRequest> roommate_requests;
    private List<HmUser> users;

    /**
     * Filled only by correlate() and never cleared, so a second call keeps the entries from the
     * first.
     */
    private HashMap<Long, HmUser> userMap = new HashMap<Long, HmUser>();


    /**
     * JACKSON Methods
     */
    @JsonProperty("roommate_requests")
    public List<HmRoommateRequest> getRoommate_requests () { return roommate_requests;}
    public void setRoommate_requests(List<HmRoommateRequest> value) {roommate_requests = value;}

    @JsonProperty("users")
    public List<HmUser> getUsers () { return users;}
    public void setUsers(List<HmUser> value) {users = value;}

    /**
     * A handle-all method to capture all JSON not handled by a specific property method
     */
    @JsonAnySetter
    public void handleUnknown(String key, Object value) {
    }


    //----------------------------------------------------------

    public void correlate() {
        for (HmUser user : users) {
            // If two users share an id, the first one in the list is kept and later ones are
            // ignored.
            if (!userMap.containsKey(user.getId())) {
                userMap.put(user.getId(), user);
            }
        }

        for (HmRoommateRequest roommateRequest : roommate_requests) {
            // A request with a null user_id, or one that matches no user, keeps whatever user it
            // already had.
            if (roommateRequest.getUser_id() != null && userMap.containsKey(roommateRequest.getUser_id())){
                roommateRequest.setUser(userMap.get(roommateRequest.getUser_id()));
            }

            // Every request is flagged as incoming, whether or not a user was found for it.
            roommateRequest.setIncoming(true);
        }
    }

    public boolean incomingUnacceptedRequestsExist() {

        HmLog.d(TAG, "incomingUnacceptedRequestsExist",

                "hhhhh - Roommate count - " + roommate_requests.size());

        for (HmRoommateRequest request : roommate_requests) {

            HmLog.d(TAG, "incomingUnacceptedRequestsExist",
                    "hhhhh - incoming =  " + request.isIncoming() + "  :  status = " + request.getStatus());

            // Only "pending" counts: an incoming request that is accepted or rejected is passed
            // over. The status must not be null here.
            if (request.isIncoming() && request.getStatus().equals(HmRoommateRequest.PENDING)) {
                return true;
            }
        }
        // Also the result for an empty request list.
        return false;
    }

}
