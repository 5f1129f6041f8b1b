/*
 * Holds a calendar date as a Date parsed from, or formatted to, Helper's year-month-day pattern,
 * and reads year, month and day back through a default-zone Calendar. Strings are parsed straight
 * into the date. Calendars are first formatted to that pattern and then reparsed, which drops the
 * time of day.
 */
package com.ixvero.android.managers.core;

import com.ixvero.android.managers.utils.Helper;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * This class wraps a standard IxveRo Date object comprised of only minimal data - only the date, not time, of the
 * object is preserved.
 *
 */
public class HmSimpleDate implements Serializable {

	static final long serialVersionUID = 8618863458679893384L;

    static SimpleDateFormat yyyyDdMmDateFormat = new SimpleDateFormat(Helper.simpleYyyyMmDdpattern);

    static SimpleDateFormat pattern = new SimpleDateFormat(Helper.pattern);

	public boolean mEmpty;

    private Date date;

    public HmSimpleDate(boolean mEmpty) {
        this.mEmpty = true;
    }
    
    /**
     * Parses with the shared static format; on failure, date becomes null and no exception
     * escapes.
     */
    public HmSimpleDate(String date) {
        try {
            this.date = yyyyDdMmDateFormat.parse(date);
        } catch (ParseException e) {
            this.date = null;
            e.printStackTrace();
        }
    }
    
    public HmSimpleDate(Date date) {
        this.date = date;
    }

    public static HmDate parseFromString(String dateString) throws ParseException {
        HmDate result = new HmDate(dateString);
        result.setDate(HmSimpleDate.yyyyDdMmDateFormat.parse(dateString));
        return result;
    }
    
    /**
     * The round trip through the text form keeps only the calendar's year, month and day. For
     * example, 18:30 on a given day becomes midnight of that day in the default zone.
     */
    public static HmSimpleDate newInstance(GregorianCalendar calendar) {
        return new HmSimpleDate(HmSimpleDate.getSimpleFormattedDate(calendar));
    }
    
    public static String getSimpleFormattedDate(GregorianCalendar calendar) {
        if (calendar == null) return null;
        // A new Locale.US formatter is built on each call, so the output does not depend on the
        // device locale.
        SimpleDateFormat format1 = new SimpleDateFormat(Helper.simpleYyyyMmDdpattern, Locale.US);
        return format1.format(calendar.getTime());
    }
    
    public String getSimpleFormattedDate() {
        if (date == null) return null;
        SimpleDateFormat format1 = new SimpleDateFormat(Helper.simpleYyyyMmDdpattern, Locale.US);
        return format1.format(date.getTime());
    }
    
    public String getStandardDateString() {
        return Helper.formatStandardDate(date);
    }

    public Date getDate() {
        return date;
    }

    public int getYear() {
        if(date == null)
            return 0;
        GregorianCalendar cal = (GregorianCalendar) Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.YEAR);
    }

    /**
     * Returns Calendar.MONTH, which is zero-based (January is 0), and also returns 0 when date is
     * null.
     */
    public int getMonth() {
        if(date == null)
            return 0;
        GregorianCalendar cal = (GregorianCalendar) Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.MONTH);
    }

    public int getDay() {
        if(date == null)
            return 0;
        GregorianCalendar cal = (GregorianCalendar) Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Builds a new Calendar on each call, so changes made to it do not reach this object.
     */
    public Calendar getCalendar () {
    	Calendar cal = Calendar.getInstance();
        cal.setTime(date);
    	return cal;
    }
}
