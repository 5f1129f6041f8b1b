/*
 * Jackson-mapped catalog of listing definitions: rent and square-footage ranges, tour and contact
 * credit-score requirements, bedroom and bathroom options, unit-type and amenity image sets, and
 * markets. Each getter is annotated with its JSON key and returns the stored reference as is. A
 * key missing from the JSON therefore leaves its field null, and every caller shares the same list
 * object. Holidays are not read from JSON; they come from a fixed list built on the first
 * getHolidays call.
 */
package com.ixvero.android.managers.config;

import com.ixvero.android.managers.HmIntegerKeyValue;
import com.ixvero.android.managers.core.HmDate;
import com.ixvero.android.managers.core.HmMarket;
import com.ixvero.android.managers.core.HmMinMax;
import com.ixvero.android.managers.listing.HmNamedImages;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * ignoreUnknown together with the any-setter below means unexpected keys never fail parsing. It
 * also means that if a getter's JSON key is changed while the JSON keeps the old name, the field
 * just stays null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HmConfigDefinitions implements Serializable{

    // Fields
    static final long serialVersionUID = 894733536155332761L;

    private HmMinMax rent;
    /**
     * tour and contact are separate HmRequireCreditScore objects, each with its own
     * require_credit_score flag.
     */
    private HmRequireCreditScore tour;
    private HmRequireCreditScore contact;
    private HmMinMax square_footage;


    /**
     * Option lists keep the order they had in the JSON array.
     */
    private List<HmIntegerKeyValue> bedroom;
    private List<HmIntegerKeyValue> bathroom;

    private List<HmNamedImages> unit_types;
    private List<HmNamedImages> unit_amenities;
    private List<HmNamedImages> property_amenities;

    private List<HmMarket> markets;

    // Filled lazily by getHolidays
    private List<HmDate> holidays;


    @JsonProperty("rent")
    public HmMinMax getRent(){
        return rent;
    };

    public void setRent(HmMinMax rent){
        this.rent = rent;
    };


    @JsonProperty("tour")
    public HmRequireCreditScore getTour(){
        return tour;
    };

    public void setTour(HmRequireCreditScore tour){
        this.tour = tour;
    };


    @JsonProperty("contact")
    public HmRequireCreditScore getContact(){
        return contact;
    };

    public void setContact(HmRequireCreditScore contact){
        this.contact = contact;
    };

    @JsonProperty("square_footage")
    public HmMinMax getSquare_footage() {
        return square_footage;
    }

    public void setSquare_footage(HmMinMax square_footage) {
        this.square_footage = square_footage;
    }




    @JsonProperty("bedroom")
    public List<HmIntegerKeyValue> getBedroom(){
        return bedroom;
    };

    public void setBedroom(List<HmIntegerKeyValue> bedroom){
        this.bedroom = bedroom;
    };

    @JsonProperty("bathroom")
    public List<HmIntegerKeyValue> getBathroom(){
        return bathroom;
    };

    public void setBathroom(List<HmIntegerKeyValue> bathroom){
        this.bathroom = bathroom;
    };

    @JsonProperty("unit_types")
    public List<HmNamedImages> getUnit_types(){
        return unit_types;
    };

    public void setUnit_types(List<HmNamedImages> unit_types){
        this.unit_types = unit_types;
    };

    @JsonProperty("unit_amenities")
    public List<HmNamedImages> getUnit_amenities(){
        return unit_amenities;
    };

    public void setUnit_amenities(List<HmNamedImages> unit_amenities){
        this.unit_amenities = unit_amenities;
    };

    @JsonProperty("property_amenities")
    public List<HmNamedImages> getProperty_amenities(){
        return property_amenities;
    };

    public void setProperty_amenities(List<HmNamedImages> property_amenities){
        this.property_amenities = property_amenities;
    };


    @JsonProperty("markets")
    public List<HmMarket> getMarkets(){
        return markets;
    };

    public void setMarkets(List<HmMarket> markets){
        this.markets = markets;
    };


    /**
     * Built once: the timeZone argument only takes effect on the first call. Later calls return
     * the same list even when given a different zone, and each caller gets that one mutable list,
     * so a change made by one caller is seen by all.
     */
    public List<HmDate> getHolidays(TimeZone timeZone) {

        // Fixed holiday dates
        if (holidays == null) {

            // Only reached while holidays is still null, which is the case after construction
            // because no JSON key fills this field.
            holidays = new ArrayList<HmDate>();

            // Entries are added in calendar order, and callers see them in this order.
            holidays.add(new HmDate("2017-02-17", 2, timeZone));
            holidays.add(new HmDate("2017-05-29", 2, timeZone));
            holidays.add(new HmDate("2017-07-04", 2, timeZone));
            holidays.add(new HmDate("2017-09-04", 2, timeZone));
            holidays.add(new HmDate("2017-11-23", 2, timeZone));
            holidays.add(new HmDate("2017-12-25", 2, timeZone));

            holidays.add(new HmDate("2018-05-28", 2, timeZone));
        }

        return holidays;
    }



    /**
     * Accepts and discards any key that no other property takes.
     */
    @JsonAnySetter
    public void handleUnknown(String key, Object value) {}



}
