/*
 * Serializable bean that holds one user's onboarding answers and progress, read and written
 * through plain getters and setters. The data covers address, birth date, income, step name,
 * search criteria, roommate details and a completion flag. The Jackson any-setter gives JSON
 * properties without a matching setter somewhere to go, so extra fields don't stop parsing.
 */
package com.ixvero.android.managers.onboarding;

import com.ixvero.android.managers.core.HmAddress;
import com.ixvero.android.managers.core.HmSimpleDate;
import com.ixvero.android.managers.listing.HmSearchCriteria;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAnySetter;

public class HmOnboarding implements Serializable {

    /**
     * A fixed serialVersionUID keeps previously serialized instances readable while the field
     * layout stays compatible.
     */
    static final long serialVersionUID = 859869584675622132L;

	private HmAddress address;
    private HmSimpleDate dob;
    private String ssn;
    private String combinedIncome;
    private String membershipId;
    /**
     * Holds a step name; HmOnboardingManager.updateOnboardingStep compares it by position in its
     * ordered step list, and an empty or unlisted name counts as before the first step.
     */
    private String step;
    private HmSearchCriteria searchCriteria;
    /**
     * Defaults to false on a new instance, which HmOnboardingManager.isOnboardingComplete reads as
     * not finished.
     */
    private boolean onboardingComplete;
    /**
     * Boxed so it can be null when no count was given, unlike the primitive flags, which default
     * to false.
     */
    private Integer roommateCount;
    private boolean hasRoommates;
    private String movingText;
    private String defaultMarket;

    public HmOnboarding() {
    }

    public HmAddress getAddress() {
        return address;
    }

    public void setAddress(HmAddress address) {
        this.address = address;
    }

    public HmSimpleDate getDob() {
        return dob;
    }

    public void setDob(HmSimpleDate dob) {
        this.dob = dob;
    }

    public String getSsn() {
        return ssn;
    }

    public void setSsn(String ssn) {
        this.ssn = ssn;
    }

    public String getMembershipId() {
        return membershipId;
    }

    public void setMembershipId(String membershipId) {
        this.membershipId = membershipId;
    }

    public String getCombinedIncome() {
        return combinedIncome;
    }

    public void setCombinedIncome(String combinedIncome) {
        this.combinedIncome = combinedIncome;
    }

    public String getStep() {
        return step;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public HmSearchCriteria getSearchCriteria() {
        return searchCriteria;
    }

    public void setSearchCriteria(HmSearchCriteria searchCriteria) {
        this.searchCriteria = searchCriteria;
    }

    public boolean isOnboardingComplete() {
        return onboardingComplete;
    }

    public void setOnboardingComplete(boolean onboardingComplete) {
        this.onboardingComplete = onboardingComplete;
    }

    // Unknown JSON fields are ignored.
    @JsonAnySetter
    public void handleUnknown(String key, Object value) {
    }
    
    public Integer getRoommateCount() {
        return roommateCount;
    }

    public void setRoommateCount(Integer roommateCount) {
        this.roommateCount = roommateCount;
    }

    
    public boolean isHasRoommates() {
        return hasRoommates;
    }

    public void setHasRoommates(boolean hasRoommates) {
        this.hasRoommates = hasRoommates;
    }

    public String getMovingText() {
        return movingText;
    }

    public void setMovingText(String movingText) {
        this.movingText = movingText;
    }

    public String getDefaultMarket() {
        return defaultMarket;
    }

    public void setDefaultMarket(String defaultMarket) {
        this.defaultMarket = defaultMarket;
    }
}
