package com.ixvero.android.managers.core;

import com.google.android.gms.maps.model.LatLng;
import com.ixvero.android.managers.utils.Helper;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A street address: a user's current or prior home (with its move-in and move-out dates) or a
 * property's location (with its coordinates and time zone).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HmAddress implements Serializable {

    static final long serialVersionUID = 734519283746510923L;

    private Long id;
    private String street_address;
    private String unit_number;
    private String city;
    private String state;
    private String zipcode;
    private Boolean current;
    private HmDate move_in_date;
    private HmDate move_out_date;
    private Double latitude;
    private Double longitude;
    private String timezone;

    /**
     * Set by the UI when the user empties an address that already has an id, so it gets deleted.
     */
    public boolean mEmpty;
    // Display texts filled by preProcess, e.g. "Austin 78701" and "Austin, TX".
    public String mCityZip;
    public String mCityState;

    @JsonProperty("id")
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @JsonProperty("street_address")
    public String getStreet_address() {
        return street_address;
    }

    public void setStreet_address(String street_address) {
        this.street_address = street_address;
    }

    @JsonProperty("unit_number")
    public String getUnit_number() {
        return unit_number;
    }

    public void setUnit_number(String unit_number) {
        this.unit_number = unit_number;
    }

    @JsonProperty("city")
    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    @JsonProperty("state")
    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    @JsonProperty("zipcode")
    public String getZipcode() {
        return zipcode;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    @JsonProperty("current")
    public Boolean getCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    @JsonProperty("move_in_date")
    public HmDate getMove_in_date() {
        return move_in_date;
    }

    public void setMove_in_date(HmDate move_in_date) {
        this.move_in_date = move_in_date;
    }

    @JsonProperty("move_out_date")
    public HmDate getMove_out_date() {
        return move_out_date;
    }

    public void setMove_out_date(HmDate move_out_date) {
        this.move_out_date = move_out_date;
    }

    @JsonProperty("latitude")
    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    @JsonProperty("longitude")
    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    @JsonProperty("timezone")
    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    /**
     * Null unless both coordinates are known.
     */
    public LatLng getLatLng() {
        return latitude == null || longitude == null ? null : new LatLng(latitude, longitude);
    }

    /**
     * "Austin, TX 78701"; parts that are missing are left out.
     */
    public String getCityStateZip() {
        return join(join(city, state, ", "), zipcode, " ");
    }

    /**
     * One line, as used for directions and sharing: "12 Main St Apt 4, Austin, TX 78701".
     */
    public String getFullAddress() {
        return join(join(street_address, unit_number, " "), getCityStateZip(), ", ");
    }

    /**
     * Two lines, street (and unit) over city, state and zip.
     */
    public String getAddressFormatted() {
        return join(join(street_address, unit_number, " "), getCityStateZip(), "\n");
    }

    public void preProcess() {
        mCityZip = join(city, zipcode, " ");
        mCityState = join(city, state, ", ");
    }

    /**
     * Street, city and state are filled in and the zip is a valid one; the unit is optional.
     */
    public boolean isValid() {
        return Helper.hasData(street_address) && Helper.hasData(city) && Helper.hasData(state)
                && Helper.isValidZip(zipcode);
    }

    /**
     * Whether the user lived here on the date: from move-in through move-out, inclusive. A missing
     * move-in date is open toward the past, a missing move-out date (a current address) toward the
     * future.
     */
    public boolean between(HmDate date) {
        if (date == null || date.getDate() == null) {
            return false;
        }
        long time = date.getDate().getTime();
        return start() <= time && time <= end();
    }

    /**
     * Whether the two stays share any time. One ending on the day the other begins does not
     * count.
     */
    public boolean overlaps(HmAddress other) {
        return other != null && start() < other.end() && other.start() < end();
    }

    /**
     * Same street, unit, city, state and zip, ignoring case and surrounding spaces.
     */
    public boolean equals(HmAddress other) {
        return other != null && same(street_address, other.street_address) && same(unit_number, other.unit_number)
                && same(city, other.city) && same(state, other.state) && same(zipcode, other.zipcode);
    }

    @Override
    public HmAddress clone() {
        HmAddress clone = new HmAddress();
        clone.id = id;
        clone.street_address = street_address;
        clone.unit_number = unit_number;
        clone.city = city;
        clone.state = state;
        clone.zipcode = zipcode;
        clone.current = current;
        clone.move_in_date = move_in_date;
        clone.move_out_date = move_out_date;
        clone.latitude = latitude;
        clone.longitude = longitude;
        clone.timezone = timezone;
        clone.mEmpty = mEmpty;
        clone.mCityZip = mCityZip;
        clone.mCityState = mCityState;
        return clone;
    }

    private long start() {
        return move_in_date == null || move_in_date.getDate() == null ? Long.MIN_VALUE : move_in_date.getDate().getTime();
    }

    private long end() {
        return move_out_date == null || move_out_date.getDate() == null ? Long.MAX_VALUE : move_out_date.getDate().getTime();
    }

    private static boolean same(String a, String b) {
        return (a == null ? "" : a.trim()).equalsIgnoreCase(b == null ? "" : b.trim());
    }

    private static String join(String a, String b, String separator) {
        if (!Helper.hasData(a)) {
            return Helper.hasData(b) ? b : "";
        }
        return Helper.hasData(b) ? a + separator + b : a;
    }
}
