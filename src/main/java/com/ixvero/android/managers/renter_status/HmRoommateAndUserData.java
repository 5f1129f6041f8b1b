package com.ixvero.android.managers.renter_status;

import com.ixvero.android.managers.login.HmUser;

/**
 * Helper class to retrieve roommate and user data in one call
 * Especially useful for determining when to display certain
 * view components
 */
public class HmRoommateAndUserData {

    public HmRoommateSet roommateSet;
    public HmUser user;

    /**
     * A null roommateSet counts as complete, as in the other checks. Otherwise every request must
     * be accepted and the outgoing count must reach the user's tentative count. For example, 2
     * outgoing against a count of 3 is false.
     */
    public boolean areRoommatesComplete() {

        // No roommates chose
        if (roommateSet == null) {
            return true;
        }

        // Either: all the roommates are accepted and equal to the number of
        // tentative roommates entered
        if (roommateSet.areAllInviteesAccepted()
                && roommateSet.getOutgoingCount() >= user.getTentative_roommate_count()) {

            return true;
        }

        // roommate set does not meet tentative roommate requirement
        return false;
    }

    /**
     * Unlike areRoommatesComplete, acceptance is not required here. Only the outgoing count is
     * compared.
     */
    public boolean areAllRoommatesAdded() {

        // No roommates chose
        if (roommateSet == null) {
            return true;
        }

        // The roommates meet/exceed the tentative roommate count.  This check is used in situations
        // where it may be OK to submit the roommates with less than the tentativeCount, but wont be OK
        // if the user has attempted to add less than this count
        if (roommateSet.getOutgoingCount() >= user.getTentative_roommate_count()) {
            return true;
        }

        // roommate set does not meet tentative roommate requirement
        return false;
    }

    public boolean areAllRoommatesInvited() {

        // No roommates chose
        if (roommateSet == null) {
            return true;
        }

        // This count covers every request left after correlate filtering, incoming ones included,
        // not only outgoing ones.
        if (roommateSet.areAllRoommatesAdded(user.getTentative_roommate_count()) && roommateSet.areAllInviteesAccepted()) {
            return true;
        }
        return false;
    }

    public boolean areAllPreApprovalsComplete() {

        // No roommates chose
        if (roommateSet == null) {
            return true;
        }

        // A null user gives false rather than skipping the count check.
        if ((user != null) && roommateSet.areAllRoommatesAdded(user.getTentative_roommate_count()) && roommateSet.areAllPreApprovalsComplete()) {
            return true;
        }
        return false;
    }

}
