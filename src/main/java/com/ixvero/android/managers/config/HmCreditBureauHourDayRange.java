/*
 * One day's credit-bureau maintenance window parsed from JSON: a day number plus start and stop
 * times as strings. preProcess turns those strings into hour and minute ints. isBureauAvailable
 * then builds today's start and stop instants in UTC and reports the bureau open unless the given
 * time lies strictly between them.
 */
package com.ixvero.android.managers.config;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HmCreditBureauHourDayRange implements Serializable {

    // Fields
    static final long serialVersionUID = 749721531485498131L;

    /**
     * The hour and minute ints below hold 0 until preProcess runs. In that state both instants
     * become midnight UTC, and since no time lies strictly between two equal instants, the check
     * reports open.
     */
    private int day;
    private int startHour;
    private int startMinute;
    private int endHour;
    private int endMinute;

    @JsonProperty("day")
    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    @JsonProperty("start_hour")
    public String getStart_hour() {
        return start_hour;
    }

    public void setStart_hour(String start_hour) {
        this.start_hour = start_hour;
    }

    @JsonProperty("stop_hour")
    public String getStop_hour() {
        return stop_hour;
    }

    public void setStop_hour(String stop_hour) {
        this.stop_hour = stop_hour;
    }

    private String start_hour;
    private String stop_hour;
    public GregorianCalendar mStartHour;
    public GregorianCalendar mEndHour;

    /**
     * pre processing
     */
    public void preProcess() {

        //22:00:00
        String startHourString = start_hour.substring(0, 2);
        // The fixed positions assume the string starts with HH:MM. For example, "22:00:00" gives
        // hour 22 and minute 0, and the seconds are ignored.
        String startMinuteString = start_hour.substring(3, 5);
        startHour = Integer.parseInt(startHourString);
        startMinute = Integer.parseInt(startMinuteString);

        String endHourString = stop_hour.substring(0, 2);
        String endMinuteString = stop_hour.substring(3, 5);
        endHour = Integer.parseInt(endHourString);
        endMinute = Integer.parseInt(endMinuteString);
    }


    @NonNull
    private GregorianCalendar setCalendar (boolean isStartHour){
        // Starts from the current instant, switches the zone to UTC, then overwrites the time
        // fields. The date is therefore today's UTC date, and the hour and minute are read as UTC;
        // for example, 22:00 becomes 22:00 UTC today.
        GregorianCalendar calendar =(GregorianCalendar)Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.set(Calendar.HOUR_OF_DAY, isStartHour?startHour:endHour);
        calendar.set(Calendar.MINUTE, isStartHour?startMinute:endMinute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }


    public boolean isBureauAvailable (GregorianCalendar calendar_now)
    {
        GregorianCalendar calendarStart = setCalendar(true);
        GregorianCalendar calendarEnd = setCalendar(false);

        // Both ends count as open. For a 22:00 to 23:00 window, 22:30 UTC gives false, while
        // exactly 22:00:00.000 UTC gives true.
        boolean isOpen = !(calendar_now.after(calendarStart) && calendar_now.before(calendarEnd));
        return isOpen;
    }


    /**
     * Accepts and discards any key that no other property takes.
     */
    @JsonAnySetter
    public void handleUnknown(String key, Object value) {

    }

}
