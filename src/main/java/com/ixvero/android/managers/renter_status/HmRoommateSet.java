package com.ixvero.android.managers.renter_status;

import com.ixvero.android.managers.login.HmUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Abstraction for user's roster of roommates.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class HmRoommateSet implements Serializable {
    static final long serialVersionUID = 729823417674343212L;

    private List<HmRoommateRequest> roommate_requests;
    private List<HmUser> users;

    /**
     * Cleared and rebuilt by each correlate call.
     */
    private HashMap<Long, HmUser> userMap = new HashMap<Long, HmUser>();
    private int outgoingCount;


    /**
     * JACKSON Methods
     */
    @JsonProperty("roommate_requests")
    public List<HmRoommateRequest> getRoommate_requests () { return roommate_requests;}
    public void setRoommate_requests(List<HmRoommateRequest> value) {roommate_requests = value;}

    public int getOutgoingCount () { return this.outgoingCount; }

    /**
     * Determine whether all of the desired roommates have been added --
     * number of roommate requests is at least the tentative roommate count
     */
    public boolean areAllRoommatesAdded(Integer tentative_roommate_count) {

        // A null tentative count means there is no target, so it is treated as reached.
        if (tentative_roommate_count == null) {
            return true;
        }

        // Counts every request left in the list, incoming ones included. For example, 2 requests
        // against a count of 2 gives true.
        return (roommate_requests.size() >= tentative_roommate_count) ? true : false;

    }

    /**
     * Determine whether all of the added roommates have accepted
     */
    public boolean areAllInviteesAccepted() {


        // An empty list gives true. Any status other than accepted, such as pending or rejected,
        // gives false.
        for (HmRoommateRequest request : roommate_requests) {
            if (!request.getStatus().equals(HmRoommateRequest.ACCEPTED)) {
                return false;
            }
        }

        return true;
    }

    public boolean incomingUnacceptedRequestsExist() {
        for (HmRoommateRequest request : roommate_requests) {
            // Unlike the version in HmIncomingRoommateSet, any status other than accepted counts
            // here. correlate has already removed rejected incoming requests.
            if (request.isIncoming() && !request.getStatus().equals(HmRoommateRequest.ACCEPTED)) {
                return true;
            }
        }
        return false;
    }

    public HmRoommateRequest getIncomingRequestById(long id) {
        for (HmRoommateRequest request : roommate_requests) {
            // Compares by value, because getId() is unboxed to long.
            if (request.isIncoming() && request.getId() == id) {
                return request;
            }
        }
        return null;
    }


    /**
     * A roommate set has "pre-approvals" complete when all requests are accepted
     * and every outgoing request's user is able to submit a reservation
     */
    public boolean areAllPreApprovalsComplete() {

        // An incoming request only needs to be accepted. An outgoing one also needs a linked user
        // who can submit a reservation.
        for (HmRoommateRequest request : roommate_requests) {
            if (!request.getStatus().equals(HmRoommateRequest.ACCEPTED)) {
                return false;
            }

            // Check now whether the request's user - when established - has pre-approvals
            // A null might be found there if the person has not logged in yet
            if (!request.isIncoming() && !(request.getUser() != null && request.getUser().canSubmitReservation())) {
                return false;
            }
        }

        return true;
    }

    @JsonProperty("requested_users")
    public List<HmUser> getUsers () { return users;}
    public void setUsers(List<HmUser> value) {users = value;}

    /**
     * A handle-all method to capture all JSON not handled by a specific property method
     */
    @JsonAnySetter
    public void handleUnknown(String key, Object value) {
    }

    /**
     * Link the requested users to their requests.  Filters and correlates the set according
     * to what's useful for UI
     */
    public void correlate() {
        // Cleared so users from an earlier call cannot link to these requests. The first user for
        // each id wins.
        userMap.clear();
        outgoingCount = 0;

        for (HmUser user : users) {
            if (!userMap.containsKey(user.getId())) {
                userMap.put(user.getId(), user);
            }
        }

        List<HmRoommateRequest> filteredRequests = new ArrayList<>();

        for (HmRoommateRequest roommateRequest : roommate_requests) {
            // Outgoing sets link by requested_user_id, not by user_id as HmIncomingRoommateSet
            // does.
            if (roommateRequest.getRequested_user_id() != null && userMap.containsKey(roommateRequest.getRequested_user_id())){
                roommateRequest.setUser(userMap.get(roommateRequest.getRequested_user_id()));
            }
            // Maintain outgoing count - we'll use this in some cases to determine completeness
            if (!roommateRequest.isIncoming()) {
                // This is counted before filtering, so every outgoing request is included whatever
                // its status.
                outgoingCount++;
            }

            // Filter the roommate sets for UI -- hide declined incoming requests, keep rejected
            // requests in the outgoing list
            if (!roommateRequest.isIncoming() || !roommateRequest.isDeclined()) {
                filteredRequests.add(roommateRequest);
            }
        }
        // Set our filtered list
        roommate_requests = filteredRequests;
    }

}
