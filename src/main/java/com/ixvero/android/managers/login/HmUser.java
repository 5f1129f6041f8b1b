/*
 * Models the signed-in renter as a Jackson-bound, Java-serializable bean: JSON fields map onto
 * private fields through the annotated getters and setters, and unknown properties are discarded.
 * On top of the raw fields it derives status answers, such as whether a credit check may be
 * submitted, is processing or has produced a score, whether a reservation exists and whether the
 * renter profile is complete, treating null Boolean and Integer values as false or absent.
 * preProcess decodes the name fields in place, getMoveInDate parses the move-in text, and
 * cloneShallow copies a chosen subset of fields into a new instance.
 */
package com.ixvero.android.managers.login;

import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.core.HmAddress;
import com.ixvero.android.managers.core.HmImageUrlSmall;
import com.ixvero.android.managers.core.HmSimpleDate;
import com.ixvero.android.managers.utils.Helper;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * We receive a json message from the server with details of user object
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HmUser implements Serializable {
    /**
     * Log tag, used by hasSubmittedCreditCheck.
     */
    private static final String TAG = HmUser.class.getSimpleName();
    /**
     * Text removed from move_in_text before the remainder is parsed as a date.
     */
    private static final String DATE_PREFIX = "Date: ";

    /**
     * True whenever the server sent an active reservation id, whatever its value.
     */
    public boolean hasReservation() {
        return (active_reservation_id != null);
    }
    /**
     * Strips every occurrence of DATE_PREFIX, then parses the rest with the
     * Helper.simpleMmmDdYyyypattern format in the US locale, so month names are read in English
     * whatever the device locale. Returns null for null input or for text that does not parse.
     */
    public static GregorianCalendar getMoveInDate(String moveInText) {
        GregorianCalendar rval = null;
        if (moveInText == null)
            return rval;
        String move_in_date = moveInText.replace(DATE_PREFIX, "");
        // A fresh formatter per call, because SimpleDateFormat is not thread-safe and this method
        // is static.
        SimpleDateFormat mMmmDdYyyyFmt = new SimpleDateFormat(Helper.simpleMmmDdYyyypattern, Locale.US);

        try {
            Date inDate = mMmmDdYyyyFmt.parse(move_in_date);
            // Starts from the current time in the default time zone; setTime then replaces the
            // instant with the parsed date.
            rval = (GregorianCalendar) GregorianCalendar.getInstance();
            rval.setTime(inDate);
        } catch (ParseException e) {
            rval = null;
        }
        return rval;
    }

    public GregorianCalendar getMoveInDate() {
        return getMoveInDate(move_in_text);
    }

    /**
     * Fixed Java serialization version; changing it makes previously serialized users unreadable.
     */
    static final long serialVersionUID = 869849544585630141L;
    // ////////////////////////////// member variables
    private Long id;
    /**
     * Null means no reservation; see hasReservation.
     */
    private Long active_reservation_id;
    private String email;
    private String first_name;
    private String last_name;
    private String phone_number;
    private String password;
    private String photoPath;
    private HmImageUrlSmall photo_urls;
    private Long combined_income;
    private Long income;
    private String move_in_text;
    private HmSimpleDate birthdate;
    private HmAddress current_address;
    private String ssn;
    private String default_market;
    private String device_token;
    private String android_device_id;

    /**
     * Primitive, so it defaults to 0 rather than null when never set.
     */
    private int errorCode;
    private String errorMessage;
    private List<HmScoreError> credit_report_errors;
    private String facebook_access_token;
    /**
     * Null and 0 both mean no roommates in hasRoommates.
     */
    private Integer tentative_roommate_count;
    private Boolean can_submit_credit_check;
    private Boolean credit_report_has_error;
    /**
     * Counts as a submitted, verified score only when positive; null or 0 means not yet scored.
     */
    private Integer credit_score;
    private Boolean can_submit_reservation;
    private Boolean has_been_evicted;
    private Boolean is_first_time_renting;

    private String location;

    /**
     * No-argument constructor for Jackson, which needs one to instantiate the bean; the
     * five-argument constructor suppresses the implicit default.
     */
    public HmUser() {
    }

    /**
     * Copies names, contact, password, photo path, incomes, Facebook token, photo URLs, birthdate,
     * SSN, eviction, first-time-renter and credit-check permission. Id, reservation, move-in text,
     * credit score and errors, market, device fields, error code and message, and location stay
     * unset. Photo URLs and birthdate are shared references; the address is copied through its
     * clone method.
     */
    public HmUser cloneShallow() {
        HmUser clone = new HmUser();
        clone.setFirst_name(first_name);
        clone.setLast_name(last_name);
        clone.setEmail(email);
        clone.setPassword(password);
        clone.setPhone_number(phone_number);
        clone.setPhotoPath(photoPath);
        clone.setIncome(income);
        clone.setCombined_income(combined_income);
        clone.setFacebook_access_token(facebook_access_token);
        clone.setPhoto_urls(photo_urls);

        clone.setBirthdate(birthdate);
        clone.setSsn(ssn);
        clone.setHas_been_evicted(has_been_evicted);
        clone.setIs_first_time_renting(is_first_time_renting);

        clone.setCan_submit_credit_check(can_submit_credit_check);

        // A null address is left null rather than cloned.
        if (current_address != null) {
            clone.setCurrent_address(current_address.clone());
        }


        return clone;
    }

    /**
     * Sets only these five fields; everything else keeps its default of null or 0.
     */
    public HmUser(String email, String first_name, String last_name,
                  String phone_number, String password){
        this.email = email;
        this.first_name = first_name;
        this.last_name = last_name;
        this.phone_number = phone_number;
        this.password = password;
    }

    @JsonProperty("id")
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @JsonProperty("active_reservation_id")
    public Long getActive_reservation_id() {
        return this.active_reservation_id;
    }

    @JsonProperty("email")
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @JsonProperty("first_name")
    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    @JsonProperty("last_name")
    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    @JsonProperty("phone_number")
    public String getPhone_number() {
        return phone_number;
    }

    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    @JsonProperty("photo_urls")
    public HmImageUrlSmall getPhoto_urls() {
        return this.photo_urls;
    }

    private void setPhoto_urls(HmImageUrlSmall photo_urls) {
        this.photo_urls = photo_urls;
    }

    @JsonProperty("combined_income")
    public Long getCombined_income() {
        return combined_income;
    }

    public void setCombined_income(Long combined_income) {
        this.combined_income = combined_income;
    }

    @JsonProperty("move_in_text")
    public String getMove_in_text() {
        return move_in_text;
    }

    public void setMove_in_text(String move_in_text) {
        this.move_in_text = move_in_text;
    }

    @JsonProperty("credit_report_errors")
    public List<HmScoreError> getCredit_report_errors() {
        return this.credit_report_errors;
    }

    public void setCredit_report_errors(List<HmScoreError> credit_report_errors) {
        this.credit_report_errors = credit_report_errors;
    }

    /**
     * Walks credit_report_errors in list order and returns the first entry whose getRecoverable is
     * false. Returns null for a null or empty list, or when every entry is recoverable. For
     * [recoverable, unrecoverable A, unrecoverable B] it returns A.
     */
    public HmScoreError getFirstUnRecoverableError() {
        if ((credit_report_errors == null) || (credit_report_errors.size() == 0))
            return null;
        Iterator<HmScoreError> iterator = credit_report_errors.iterator();
        while (iterator.hasNext()) {
            HmScoreError err = iterator.next();
            if (!err.getRecoverable())
                return err;
        }
        return null;
    }

    /**
     * True when at least one credit report error is unrecoverable.
     */
    public boolean isCreditCheckUnrecoverable() {
        HmScoreError s = getFirstUnRecoverableError();
        return (s != null);
    }

    @JsonProperty("income")
    public Long getIncome() {
        return income;
    }

    public void setIncome(Long income) {
        this.income = income;
    }

    /**
     * Package-private getter paired with a private setter; cloneShallow copies the token through
     * them.
     */
    String getFacebook_access_token() {
        return facebook_access_token;
    }

    private void setFacebook_access_token(String facebook_access_token) {
        this.facebook_access_token = facebook_access_token;
    }

    @JsonProperty("current_address")
    public HmAddress getCurrent_address() {
        return current_address;
    }

    public void setCurrent_address(HmAddress current_address) {
        this.current_address = current_address;
    }

    @JsonProperty("ssn")
    public String getSsn() {
        return ssn;
    }

    public void setSsn(String ssn) {
        this.ssn = ssn;
    }

    @JsonProperty("birthdate")
    public HmSimpleDate getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(HmSimpleDate birthdate) {
        this.birthdate = birthdate;
    }

    @JsonProperty("default_market")
    public String getDefault_market() {
        return default_market;
    }

    public void setDefault_market(String market) {
        this.default_market = market;
    }

    @JsonProperty("tentative_roommate_count")
    public Integer getTentative_roommate_count() {
        return this.tentative_roommate_count;
    }

    public void setTentative_roommate_count(
            Integer tentative_roommate_count) {
        this.tentative_roommate_count = tentative_roommate_count;
    }

    @JsonProperty("can_submit_credit_check")
    public Boolean getCan_submit_credit_check() {
        return this.can_submit_credit_check;
    }

    public void setCan_submit_credit_check(Boolean can_submit_credit_check) {
        this.can_submit_credit_check = can_submit_credit_check;
    }

    @JsonProperty("credit_report_has_error")
    public Boolean getCredit_report_has_error() {
        return credit_report_has_error;
    }

    public void setCredit_report_has_error(Boolean credit_report_has_error) {
        this.credit_report_has_error = credit_report_has_error;
    }

    /**
     * Null is treated as false; only an explicit true permits submission.
     */
    public boolean canSubmitCreditCheck() {
        return (can_submit_credit_check != null) && (can_submit_credit_check == true);
    }

    /**
     * Logs the current score, then reports true only for a positive score; null, 0 or a negative
     * score all give false.
     */
    public boolean hasSubmittedCreditCheck() {
        HmLog.d(TAG, "hasSubmittedCreditCheck", "credit_score = " + credit_score);
        return (credit_score != null) && (credit_score > 0);
    }

    @JsonProperty("can_submit_reservation")
    public Boolean getCan_submit_reservation() {
        return can_submit_reservation;
    }

    public void setCan_submit_reservation(Boolean canSubmitReservation) {
        this.can_submit_reservation = canSubmitReservation;

    }

    /**
     * Null is treated as false, as in canSubmitCreditCheck.
     */
    public boolean canSubmitReservation() {
        return (can_submit_reservation != null) && (can_submit_reservation == true);

    }

    @JsonProperty("has_been_evicted")
    public Boolean getHas_been_evicted() {
        return has_been_evicted;
    }

    public void setHas_been_evicted(Boolean has_been_evicted) {
        this.has_been_evicted = has_been_evicted;
    }

    @JsonProperty("is_first_time_renting")
    public Boolean getIs_first_time_renting() {
        return is_first_time_renting;
    }

    public void setIs_first_time_renting(Boolean is_first_time_renting) {
        this.is_first_time_renting = is_first_time_renting;
    }

    /**
     * False if either side is null; otherwise the values are compared, so true against true gives
     * true and true against false gives false.
     */
    public boolean firstTimeMatches(Boolean isFTR) {
        return ((is_first_time_renting != null) && (isFTR != null))
                ? is_first_time_renting.equals(isFTR)
                : false;

    }
    /**
     * True while submission is allowed but no score exists yet: can_submit_credit_check true with
     * credit_score null or 0 gives true, while a score of 700 gives false.
     */
    public boolean isCreditProcessing() {
        return (canSubmitCreditCheck() && (credit_score == null || credit_score == 0));
    }
    /**
     * Same test as hasSubmittedCreditCheck, without the logging.
     */
    public boolean isVerified(){
        return (credit_score != null && credit_score > 0);
    }

    public String getLocation(){return location;}
    public void setLocation(String location){this.location=location;}

    @JsonProperty("credit_score")
    public Integer getCredit_score() {
        return credit_score;
    }

    public void setCredit_score(Integer credit_score) {
        this.credit_score = credit_score;
    }

    /**
     * Null or 0 gives false; any other count, negative included, gives true.
     */
    public boolean hasRoommates() {
        return (tentative_roommate_count != null && tentative_roommate_count != 0);
    }

    @JsonProperty("device_token")
    public String getDevice_token() {
        return this.device_token;
    }

    public void setDevice_token(String device_token) {
        this.device_token = device_token;
    }

    @JsonProperty("android_device_id")
    public String getAndroid_device_id() {
        return this.android_device_id;
    }

    public void setAndroid_device_id(String android_device_id) {
        this.android_device_id = android_device_id;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Treats null or empty parts as empty and adds the separating space only after a non-empty
     * first name. "Ann" and "Lee" give "Ann Lee", null and "Lee" give "Lee", and "Ann" with null
     * gives "Ann " with a trailing space.
     */
    public String getFullName() {
        String firstName = (Helper.isNullorEmpty(first_name)) ? "" : first_name;

        String lastName = (Helper.isNullorEmpty(last_name)) ? "" : last_name;

        return firstName + (firstName.equals("") ? "" : " ") + lastName;

    }

    /**
     * Complete only when every condition holds: an address that is present and reports itself
     * valid, an income, a non-empty SSN and a birthdate. The null check on the address must come
     * first so isValid is never called on null.
     */
    public boolean isRenterStatusComplete() {
        return ((this.getCurrent_address() != null) &&
                this.getCurrent_address().isValid() &&
                (this.getIncome() != null) &&
                !Helper.isNullorEmpty(this.getSsn()) &&
                (this.getBirthdate() != null));
    }

    /**
     * Rewrites the name fields in place. Each is passed through Helper.decodeUri, and only when
     * Helper.hasData accepts the result is the field replaced by it, with every "+" turned into a
     * space; so "Ann+Marie" becomes "Ann Marie". Otherwise the field keeps its previous value.
     */
    public void preProcess() {
        //make sure first_name and last name decoded
        String decodedFirstName;
        String decodedLastName;

        String decodedFirst = Helper.decodeUri(this.first_name);
        String decodedLast = Helper.decodeUri(this.last_name);

        if (Helper.hasData(decodedFirst)) {
            decodedFirstName = decodedFirst;
            this.first_name = decodedFirstName.replace("+", " ");
        }

        if (Helper.hasData(decodedLast)) {
            decodedLastName = decodedLast;
            this.last_name = decodedLastName.replace("+", " ");
        }
    }

    /**
     * Receives any JSON property with no mapped setter and discards it.
     */
    @JsonAnySetter
    public void handleUnknown(String key, Object value) {
    }

}
