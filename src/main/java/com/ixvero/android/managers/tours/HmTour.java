/*
 * Holds one tour appointment mapped from JSON, plus app-only alarm and calendar-event fields, and
 * answers whether it is cancelled, cancelled by a given user, or still ahead of now. Its
 * appointment time is the value the rest of the code keys on: the scheduler marks a time slot
 * taken when a tour's time matches it ignoring seconds, the earliest and latest comparators sort
 * on it, and compareTo orders on it. correlate fills that time from scheduled_at in the listing's
 * time zone, so scheduled_at and the listing must be set first. Equality and hashing use only the
 * server id.
 */
package com.ixvero.android.managers.tours;

import com.ixvero.android.managers.core.HmDate;
import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.managers.listing.HmUnit;
import com.ixvero.android.managers.shared.HmRating;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Represents tour appointment information. Returned JSON values are
 * mapped to these field variables.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HmTour implements Serializable, Comparable {

    /**
     * Explicit serial version id; Java serialization checks it against the stream, so changing it
     * makes previously serialized tours fail to load.
     */
    static final long serialVersionUID = 659322571465735232L;

    private Long id;
    /**
     * Assigned only through setAppointment_datetime or correlate; while it is null, isFutureTour
     * returns false and compareTo throws.
     */
    private GregorianCalendar appointment_datetime;
    private HmDate scheduled_at;
    private HmDate created_at;
    private HmDate updated_at;
    private HmRating rating;

    private HmDate cancelled_at;
    private String cancel_message;
    private String cancel_comment;
    private Long cancelled_by_user_id;

    private boolean alarmSet; // app level alarm setting
    private Long eventId; // app level calendar event id

    private HmListing listing;
    private HmParticipant participant;

    private String listing_id;
    private String participant_id;
    private String user_id;

    /**
     * Public flag with no accessor; clone copies it, but nothing else here reads or writes it.
     */
    public boolean pastAppointment;

    // user reminder settings
    private Integer reminderMinutes;

    private HmUnit unit;

    public HmTour() {

    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public GregorianCalendar getTour_datetime() {
        return appointment_datetime;
    }

    public void setAppointment_datetime(GregorianCalendar appointment_datetime) {
        this.appointment_datetime = appointment_datetime;
    }

    public HmListing getListing() {
        return listing;
    }

    public void setListing(HmListing listing) {
        this.listing = listing;
    }

    public HmUnit getUnit() {
        return unit;
    }

    public void setUnit(HmUnit unit) {
        this.unit = unit;
    }

    public boolean isAlarmSet() {
        return alarmSet;
    }

    public void setAlarmSet(boolean alarmSet) {
        this.alarmSet = alarmSet;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public String getListing_id() {
        return listing_id;
    }

    public void setListing_id(String listing_id) {
        this.listing_id = listing_id;
    }

    public String getParticipant_id() {
        return participant_id;
    }

    public void setParticipant_id(String participant_id) {
        this.participant_id = participant_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public HmRating getRating() {
        return rating;
    }

    public void setRating(HmRating rating) {
        this.rating = rating;
    }

    public HmDate getScheduled_at() {
        return scheduled_at;
    }

    public HmParticipant getParticipant() {
        return participant;
    }

    public void setParticipant(HmParticipant participant) {
        this.participant = participant;
    }

    public void setScheduled_at(HmDate scheduled_at) {
        this.scheduled_at = scheduled_at;
    }

    public HmDate getCreated_at() {
        return created_at;
    }

    public void setCreated_at(HmDate created_at) {
        this.created_at = created_at;
    }

    public HmDate getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(HmDate updated_at) {
        this.updated_at = updated_at;
    }

    public HmDate getCancelled_at() {
        return cancelled_at;
    }

    /**
     * A cancellation counts only when the HmDate wrapper and its calendar are both present, so an
     * HmDate with a null calendar reads as not cancelled.
     */
    public boolean isCancelled() {
        return (cancelled_at != null && cancelled_at.getCalendar() != null);
    }

    @JsonProperty("cancelled_by_user_id")
    public Long getCancelled_by_user_id() {
        return cancelled_by_user_id;
    }

    public void setCancelled_by_user_id(Long cancelled_by_user_id) {
        this.cancelled_by_user_id = cancelled_by_user_id;
    }

    /**
     * Adds to the isCancelled test that both ids are non-null and equal by value through
     * Long.equals, so a null myUserId always yields false.
     */
    public boolean isCancelledByMe(Long myUserId) {
        return (cancelled_at != null && cancelled_at.getCalendar() != null &&
                myUserId != null && cancelled_by_user_id != null &&
                cancelled_by_user_id.equals(myUserId));
    }

    public void setCancelled_at(HmDate cancelled_at) {
        this.cancelled_at = cancelled_at;
    }

    public String getCancel_message() {
        return cancel_message;
    }

    public void setCancel_message(String cancel_message) {
        this.cancel_message = cancel_message;
    }

    public String getCancel_comment() {
        return cancel_comment;
    }

    public void setCancel_comment(String cancel_comment) {
        this.cancel_comment = cancel_comment;
    }

    /**
     * Compares against a fresh Calendar for the current instant; after compares instants, so time
     * zones do not matter, and a tour at exactly now is not in the future.
     */
    public boolean isFutureTour() {
        boolean result = false;
        if (appointment_datetime != null && appointment_datetime.after(Calendar.getInstance())) {
            result = true;
        }
        return result;
    }

    public Integer getReminderMinutes() {
        return reminderMinutes;
    }

    public void setReminderMinutes(Integer reminderMinutes) {
        this.reminderMinutes = reminderMinutes;
    }

    /**
     * Clone or deep copy this appointment object.
     *
     * @return clone of this appointment object
     */
    @Override
    public HmTour clone() {
        // Every field is copied; participant, rating and unit are shared with the original.
        HmTour appointment = new HmTour();
        appointment.pastAppointment = this.pastAppointment;
        appointment.alarmSet = this.alarmSet;
        if (this.appointment_datetime != null) {
            // The date, listing and the HmDate fields are copied.
            appointment.appointment_datetime = (GregorianCalendar) this.appointment_datetime.clone();
        }
        appointment.id = this.id;
        if (this.listing != null) {
            // How deep the listing copy goes depends on HmListing.clone, which is not part of this
            // class.
            appointment.listing = this.listing.clone();
        }
        appointment.cancelled_at = this.cancelled_at == null ? null : this.cancelled_at.clone();
        appointment.created_at = this.created_at == null ? null : this.created_at.clone();
        appointment.updated_at = this.updated_at == null ? null : this.updated_at.clone();
        appointment.participant = this.participant;
        appointment.rating = this.rating;
        appointment.unit = this.unit;
        // Strings and Longs are immutable, so sharing these references behaves the same as copying
        // them.
        appointment.listing_id = this.listing_id;
        appointment.eventId = this.eventId;
        appointment.reminderMinutes = this.reminderMinutes;
        appointment.cancel_comment = this.cancel_comment;
        appointment.cancelled_by_user_id = this.cancelled_by_user_id;
        appointment.cancel_message = this.cancel_message;
        appointment.participant_id = this.participant_id;
        appointment.scheduled_at = this.scheduled_at == null ? null : this.scheduled_at.clone();
        appointment.user_id = this.user_id;

        return appointment;
    }

    /**
     * Any other argument type throws ClassCastException, and a null time on either side throws
     * NullPointerException, so every tour in a sorted list needs a time first.
     */
    @Override
    public int compareTo(Object appointment) {
        // Tours compare by their appointment time; a GregorianCalendar argument is compared as it
        // is.
        GregorianCalendar appointmentDate = appointment instanceof HmTour
                ? ((HmTour) appointment).appointment_datetime : (GregorianCalendar) appointment;
        return this.appointment_datetime.compareTo(appointmentDate);
    }

    /**
     * Set references from an object to another it owns.
     * For example, HmListing has HmTour object.
     *
     */
    public void setReferences() {
        if (this.getListing() != null) { // Avoid null pointer exceptions for listing
            // Back-links the listing to this tour so code that holds only the listing can reach
            // the appointment.
            this.getListing().setAppointment(this);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Two tours are equal only when they are the same instance or both carry the same non-null
        // id; unsaved tours with null ids never equal each other.
        return (o == this || (o != null && o instanceof HmTour && id != null && id.equals(((HmTour) o).getId())));
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which stays consistent with equals because id-less tours equal
        // only themselves.
        return id == null ? 0 : id.hashCode();
    }

    /**
     * Adjusts the scheduled time to the listing's time zone.
     */
    public void correlate() {
        if (this.listing != null) {
            // Does nothing without a listing, leaving appointment_datetime as it was.
            correlate(this.listing.getTimeZoneId());
        }
    }

    public void correlate(String timeZoneId) {
        HmDate scheduledDate = this.getScheduled_at();
        // All three values must be present; otherwise the call leaves both scheduled_at and
        // appointment_datetime untouched.
        if (scheduledDate != null && scheduledDate.getCalendar() != null && timeZoneId != null) {
            // Changing the zone keeps the instant and shifts only the hour and day fields; for
            // example, 15:00 UTC reads as 10:00 in a zone five hours behind. TimeZone.getTimeZone
            // falls back to GMT for an unrecognised id.
            scheduledDate.getCalendar().setTimeZone(TimeZone.getTimeZone(timeZoneId));
            this.setAppointment_datetime(scheduledDate.getCalendar());
        }
    }
}
