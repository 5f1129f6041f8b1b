/*
 * Jackson-mapped environment section: nested definitions, client versions and Facebook settings,
 * several link and text strings, and a list of credit-bureau maintenance windows. After parsing,
 * preProcess must run once to parse each window's times and index the windows by day in hoursMap.
 * Until then every day lookup returns null and the availability checks report open.
 * isCreditBureauAvailable takes today's weekday from the device calendar, finds that day's window
 * and asks it whether the current time falls inside.
 */
package com.ixvero.android.managers.config;

import com.ixvero.android.lib.error.HmLog;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HmConfigEnvironment implements Serializable {

    // Fields
    static final long serialVersionUID = 894834247253632721L;
    private static final String TAG = HmConfigEnvironment.class.getSimpleName();

    // The following are mapped by jackson parser
    private HmConfigDefinitions   definitions;
    private HmConfigClient        client;
    private HmFacebook            facebook;
    /**
     * Windows as read from JSON; their time strings stay unparsed until preProcess.
     */
    private List<HmCreditBureauHourDayRange> credit_maintenance_hours;
    private String store_link;
    private String about_us;
    private String reservation_policy;
    private String share_icon;
    private String share_link;
    private String share_message;

    /**
     * Derived index from day number to window, filled only by preProcess and not mapped from JSON.
     * The no-argument availability check looks up keys 0 (Sunday) to 6 (Saturday).
     */
    private Map<Integer, HmCreditBureauHourDayRange> hoursMap = new HashMap<Integer, HmCreditBureauHourDayRange>();


    @JsonProperty("definitions")
    public HmConfigDefinitions getDefinitions() {
        return definitions;
    }

    public void setDefinitions(HmConfigDefinitions definitions) {
        this.definitions = definitions;
    }

    @JsonProperty("client")
    public HmConfigClient getClient() {
        return client;
    }

    public void setClient(HmConfigClient client) {
        this.client = client;
    }

    @JsonProperty("facebook")
    public HmFacebook getFacebook() {
        return facebook;
    }

    public void setFacebook(HmFacebook facebook) {
        this.facebook = facebook;
    }


    @JsonProperty("credit_maintenance_hours")
    public List<HmCreditBureauHourDayRange> getCredit_maintenance_hours() {
        return credit_maintenance_hours;
    }

    public void setCredit_maintenance_hours(List<HmCreditBureauHourDayRange> credit_maintenance_hours) {
        this.credit_maintenance_hours = credit_maintenance_hours;
    }

    @JsonProperty("store_link")
    public String getStore_link() {
        return store_link;
    }

    public void setStore_link(String store_link) {
        this.store_link = store_link;
    }


    @JsonProperty("reservation_policy")
    public String getReservation_policy() {
        return reservation_policy;
    }

    public void setReservation_policy(String reservation_policy) {
        this.reservation_policy = reservation_policy;
    }

    @JsonProperty("about_us")
    public String getAbout_us() {
        return about_us;
    }

    public void setAbout_us(String about_us) {
        this.about_us = about_us;
    }

    @JsonProperty("share_link")
    public String getShare_link() {
        return share_link;
    }

    public void setShare_link(String share_link) {
        this.share_link = share_link;
    }

    @JsonProperty("share_icon")
    public String getShare_icon() {
        return share_icon;
    }

    public void setShare_icon(String share_icon) {
        this.share_icon = share_icon;
    }

    @JsonProperty("share_message")
    public String getShare_message() {
        return share_message;
    }

    public void setShare_message(String share_message) {
        this.share_message = share_message;
    }

    /**
     * preprocess config
     */
    public void preProcess() {

        // A null or empty list leaves the map untouched.
        if (credit_maintenance_hours != null && credit_maintenance_hours.size() !=0){

            // If two windows share a day, the later one in the list replaces the earlier one in
            // the map, though both are preprocessed. Running preProcess again re-parses and
            // re-puts, which gives the same map.
            for (HmCreditBureauHourDayRange dayRange : credit_maintenance_hours) {
                // Throws if a window's time strings are null, shorter than five characters or not
                // numeric, leaving the map holding only the windows handled before it.
                dayRange.preProcess();
                hoursMap.put(dayRange.getDay(), dayRange);
            }
        }
    }

    /**
     * Returns null when no window exists for the day; the boxed key matches the Integer keys that
     * preProcess puts.
     */
    public HmCreditBureauHourDayRange getCreditBureauRangeByDay(int day) {
        if (!hoursMap.containsKey(new Integer(day))) return null;
        return hoursMap.get(new Integer(day));
    }


    public boolean isCreditBureauAvailable()
    {
        HmLog.d(TAG, "isCreditBureauAvailable", "BUR01 - Entered");
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday) in the default time zone; for example,
        // Wednesday is 4 and becomes 3.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        day -= 1; // Sunday becomes 0
        HmLog.d(TAG, "isCreditBureauAvailable", "BUR01 - day: " + day);
        return isCreditBureauAvailable(day);
    }


    public boolean isCreditBureauAvailable(int day)
    {
        boolean isOpen = true; //default state should be open in case we don't have a day range for this

        HmLog.d(TAG, "isCreditBureauAvailable (int day)", "BUR01 - Entered");
        // Autoboxing turns the int day into an Integer key, so it matches the keys put by
        // preProcess.
        HmCreditBureauHourDayRange dayRange =  hoursMap.get(day);
        HmLog.d(TAG, "isCreditBureauAvailable ", "BUR01 - dayRange == null: " + (dayRange == null));

        if (dayRange != null) {
            HmLog.d(TAG, "isCreditBureauAvailable ", "BUR01 - dayRange.getStart_hour() " + dayRange.getStart_hour());
            HmLog.d(TAG, "isCreditBureauAvailable ", "BUR01 - dayRange.getStop_hour() " + dayRange.getStop_hour());
            // The window is checked against a fresh Calendar.getInstance(), so the result depends
            // on the moment this runs. The window returns false only while that moment lies
            // strictly inside it.
            isOpen = dayRange.isBureauAvailable((GregorianCalendar)Calendar.getInstance());
        }
        return isOpen;
    }


    /**
     * Same lookup as getCreditBureauRangeByDay: null for a day with no window, and for every day
     * before preProcess.
     */
    public HmCreditBureauHourDayRange getCreditBureauDayRange(int day)
    {

        return hoursMap.get(day);
    }




    /**
     * Accepts and discards any key that no other property takes.
     */
    @JsonAnySetter
    public void handleUnknown(String key, Object value) {

    }

}
