/*
 * Rating mapped from JSON, with an optional score and comment, linked to an appointment or a
 * listing and carrying two timestamps. Unknown JSON keys are ignored. getRatingType() decides the
 * kind from listing_id alone. clone() builds a copy field by field.
 */
package com.ixvero.android.managers.shared;

import com.ixvero.android.managers.core.HmDate;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Abstraction for rating objects.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class HmRating implements Serializable {
    static final long serialVersionUID = 424322571424235232L;



    /**
     * getRatingType() returns one of these two values.
     */
    private static final int RATING_TYPE_TOUR = 0;
    private static final int RATING_TYPE_LISTING = 1;

    private Long id;
    private String comment;
    /**
     * Boxed, so an unscored rating holds null rather than 0.
     */
    private Integer score;
    private Long appointment_id;
    private Long listing_id;
    private HmDate updated_at;
    private HmDate created_at;

    /*
     ** JACKSON Methods - Get/Set for all Rating fields
     */
    @JsonProperty("id")
    public Long getId () {return id;}
    public void setId(Long value) {id = value;}

    @JsonProperty("comment")
    public String getComment () {return comment;}
    public void setComment(String value) {comment = value;}

    @JsonProperty("score")
    public Integer getScore () {return score;}
    public void setScore(Integer value) {score = value;}

    @JsonProperty("appointment_id")
    public Long getAppointment_id () {return appointment_id;}
    public void setAppointment_id(Long value) {appointment_id = value;}

    @JsonProperty("listing_id")
    public Long getListing_id () {return listing_id;}
    public void setListing_id(Long value) {listing_id = value;}

    @JsonProperty("created_at")
    public HmDate getCreated_at () {return created_at;}
    public void setCreated_at(HmDate value) {created_at = value;}

    @JsonProperty("updated_at")
    public HmDate getUpdated_at () {return updated_at;}
    public void setUpdated_at(HmDate value) {updated_at = value;}




    public int getRatingType () {

        // Example: listing_id 42 gives 1 (listing) even if appointment_id is also set. A null
        // listing_id gives 0 (tour) whatever appointment_id holds.
        return (listing_id != null) ? RATING_TYPE_LISTING : RATING_TYPE_TOUR;
    }

    /**
     * Clone this one
     */
    @Override
    public HmRating clone() {

        // Uses the no-arg constructor instead of super.clone(). The id, comment, listing,
        // appointment and score values are shared references.
        HmRating ratingClone = new HmRating();
        ratingClone.id = id;
        ratingClone.comment = comment;
        ratingClone.listing_id = listing_id;
        ratingClone.appointment_id = appointment_id;
        ratingClone.score = score;
        // A null timestamp stays null. Otherwise HmDate's own clone() produces the value.
        ratingClone.updated_at = (updated_at == null) ? null : updated_at.clone();
        ratingClone.created_at = (created_at == null) ? null : created_at.clone();

        return ratingClone;
    }

}
