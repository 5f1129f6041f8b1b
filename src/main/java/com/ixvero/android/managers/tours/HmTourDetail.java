package com.ixvero.android.managers.tours;

import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.managers.listing.HmProperty;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Represents tour information for client.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HmTourDetail implements Serializable {

    /**
     * Changing this value stops previously serialized details from being read back.
     */
    static final long serialVersionUID = 727823418614312312L;

    @SuppressWarnings("unused")
    private static final String TAG = HmTourDetail.class.getSimpleName();

    /**
     * After deserialization these four parts are not linked to one another until correlate() runs,
     * which requires listing and appointment to be non-null.
     */
    private HmTour appointment;
    private HmProperty property;
    private HmListing listing;
    private HmParticipant participant;

    public HmTourDetail() {
    }

    /**
     * JSON keys match these names exactly.
     */
    @JsonProperty("appointment")
    public HmTour getAppointment() {
        return appointment;
    }

    public void setAppointment(HmTour appointment) {
        this.appointment = appointment;
    }

    @JsonProperty("property")
    public HmProperty getProperty() {
        return property;
    }

    public void setProperty(HmProperty property) {
        this.property = property;
    }

    @JsonProperty("listing")
    public HmListing getListing() {
        return listing;
    }

    public void setListing(HmListing listing) {
        this.listing = listing;
    }

    @JsonProperty("participant")
    public HmParticipant getParticipant() {
        return participant;
    }

    public void setParticipant(HmParticipant participant) {
        this.participant = participant;
    }

    /**
     * Discards every unrecognized key so extra fields in the response never fail parsing.
     */
    @JsonAnySetter
    public void handleUnknown(String key, Object value) {
    }

    /**
     * Ensure that pieces of this object have some references to one another.
     *
     */
    public void correlate() {
        // listing has a property
        listing.setProperty(property);

        // listing has an appointment
        listing.setAppointment(appointment);

        // let the listing pre-process its data
        listing.preProcess();

        // appointment has a participant
        appointment.setParticipant(participant);

        // appointment has a listing
        appointment.setListing(listing);

        // correlate appointment date and time with time zone
        appointment.correlate();
    }
}
