package com.ixvero.android.managers.tours;

import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.tours.HmTimeSlot;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Manage the scheduling and retrieving scheduled appointment information.
 * Singleton.
 *
 */
public class HmPropertyAppointmentScheduler {
    /**
     * Tag passed to HmLog calls in this class.
     */
    private static final String TAG = HmPropertyAppointmentScheduler.class.getSimpleName();

    public static final int APPOINTMENT_INTERVAL = 30;

    /**
     * Shared instance, created lazily by getInstance().
     */
    private static HmPropertyAppointmentScheduler scheduler = null;

    private GregorianCalendar startTime;
    private GregorianCalendar endTime;
    private int interval;

    private HmTourSet appointmentSet;

    /**
     * Captured once at construction; these values do not advance if the shared instance outlives
     * the day it was created.
     */
    private GregorianCalendar today = new GregorianCalendar();
    private int year;
    private int month;
    private int day;

    public HmPropertyAppointmentScheduler() {
        this.year = today.get(Calendar.YEAR);
        this.month = today.get(Calendar.MONTH);
        this.day = today.get(Calendar.DAY_OF_MONTH);
    }

    public HmTourSet getAppointmentSet() {
        return appointmentSet;
    }

    public void setAppointmentSet(HmTourSet appointmentSet) {
        this.appointmentSet = appointmentSet;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public GregorianCalendar getStartTime() {
        return startTime;
    }

    public void setStartTime(GregorianCalendar startTime) {
        this.startTime = startTime;
    }

    public GregorianCalendar getEndTime() {
        return endTime;
    }

    public void setEndTime(GregorianCalendar endTime) {
        this.endTime = endTime;
    }

    public static HmPropertyAppointmentScheduler getInstance() {
        if(scheduler == null) {
            // Created on the first call only; every later call returns the same object.
            scheduler = new HmPropertyAppointmentScheduler();
        }
        return scheduler;
    }

    /**
     * Get a list of available appointment times for a date.
     * Uses the given interval (in minutes) between time slots.
     * Returns "Select Time" as the first element of the list.
     * Represents the time zone as timeZone
     *
     * @param date
     * @param timeZone
     * @return
     */
    public List<HmTimeSlot> getTimeSlotList(GregorianCalendar date, int interval, TimeZone timeZone) {
        // Same as the four-argument version with the "Select Time" entry included.
        return getTimeSlotList(date, interval, true, timeZone);
    }

    /**
     * Get a list of available appointment times for a date.
     * Takes the interval between time slots as a parameter in minutes.
     * If addSelectTime is true, shows "Select Time" as first element of the list
     * Represents the time zone as timeZone
     *
     * @param date
     * @param interval
     * @param addSelectTime
     * @param timeZone
     * @return
     */
    public List<HmTimeSlot> getTimeSlotList(GregorianCalendar date, int interval, boolean addSelectTime, TimeZone timeZone) {
        List<HmTimeSlot> timeSlotList = new ArrayList<HmTimeSlot>();

        // If a date is not provided, assume today for appointment
        if (date == null) {
            date = (GregorianCalendar) Calendar.getInstance();
        }

        // Determine if a specified date is today
        boolean isToday = Helper.isToday(date);

        // Calculate the earliest available time of current date
        GregorianCalendar currentDate = (GregorianCalendar) Calendar.getInstance();
        if (timeZone != null) {
            // This changes the time zone of the caller's calendar, not a copy, so the caller sees
            // the new zone afterwards.
            date.setTimeZone(timeZone);
            currentDate.setTimeZone(timeZone);
        }

        // Only flag date slots before 2 hours into the future
        currentDate.add(Calendar.HOUR, 2);

        // Calculate empty calendar times...with the associated date provided
        GregorianCalendar startDate = (GregorianCalendar) date.clone();
        GregorianCalendar endDate = (GregorianCalendar) date.clone();

        // remove seconds for comparison
        startDate.set(Calendar.SECOND, 0);
        endDate.set(Calendar.SECOND, 0);
        currentDate.set(Calendar.SECOND, 0);

        // Offices open 10am - 5pm Monday through Friday, 10am - 4pm Saturday, 10am - 3pm Sunday
        int dayOfWeek = date.get(Calendar.DAY_OF_WEEK);
        // The end time is inclusive because the loop below runs while nextTime is not after
        // endDate. Example: a weekday at 30 minutes gives 15 slots, 10:00 through 17:00.
        switch (dayOfWeek) {
            case Calendar.SUNDAY :
                startDate.set(Calendar.HOUR_OF_DAY, 10);
                startDate.set(Calendar.MINUTE, 0);
                endDate.set(Calendar.HOUR_OF_DAY, 15);
                endDate.set(Calendar.MINUTE, 0);
                break;
            case Calendar.SATURDAY :
                startDate.set(Calendar.HOUR_OF_DAY, 10);
                startDate.set(Calendar.MINUTE, 0);
                endDate.set(Calendar.HOUR_OF_DAY, 16);
                endDate.set(Calendar.MINUTE, 0);
                break;
            default:
                startDate.set(Calendar.HOUR_OF_DAY, 10);
                startDate.set(Calendar.MINUTE, 0);
                endDate.set(Calendar.HOUR_OF_DAY, 17);
                endDate.set(Calendar.MINUTE, 0);
                break;
        }

        // set the timezone source for comparison
        if (timeZone != null) {
            currentDate.setTimeZone(timeZone);
        }

        // Initialize the next time index to be the start of the range
        GregorianCalendar nextTime = (GregorianCalendar) startDate.clone();

        // This entry is added before the loop, so slot positions in the list are shifted by one
        // when it is present.
        if (addSelectTime) {
            // Every time list must begin with "Select Time"
            HmTimeSlot selectItem = new HmTimeSlot(HmApplication.getInstance().getResources().getString(R.string.hm_select_time),
                    true, null);
            timeSlotList.add(selectItem);
        }

        // Create the time list
        while (!nextTime.after(endDate)) {
            // Dates other than today keep every slot regardless of the current time.
            if (!isToday || nextTime.after(currentDate)) {
                DateFormat dateFormat = new SimpleDateFormat("hh:mm a");
                dateFormat.setTimeZone(nextTime.getTimeZone());
                String nextTimeString = dateFormat.format(nextTime.getTime());

                // A slot is marked unavailable when a tour in appointmentSet falls on the same
                // minute.
                boolean taken = appointmentExists(nextTime);
                HmTimeSlot slot = new HmTimeSlot(nextTimeString, !taken, nextTime);
                timeSlotList.add(slot);
            }

            // calculate the over the next interval from the start date
            nextTime = (GregorianCalendar) nextTime.clone();
            // The interval must be positive: with zero or a negative value nextTime never passes
            // endDate and the loop never ends.
            nextTime.add(Calendar.MINUTE, interval);
        }
        return timeSlotList;
    }

    /**
     * Determines whether an appointment can be scheduled for today. The criteria is at least 2 hours ahead from
     * the current date and time, still on the same day, and before the day's closing time in the given time zone.
     *
     * @return true if it can be booked for today, otherwise false
     */
    public static boolean canBookToday(TimeZone timeZone) {
        HmLog.d(TAG, "canBookToday", "y1234 - entering");

        // Only the closing time is checked, so a call before the 10:00 opening still returns true.
        boolean result = false;

        // last appointment time available for the current day
        GregorianCalendar alwaysClosedAfter5pmDate = (GregorianCalendar) Calendar.getInstance();

        // Calculate the earliest available time of current date
        GregorianCalendar currentDateLess2Hours = (GregorianCalendar) Calendar.getInstance();

        // set the TimeZone to the same as the listing time zone
        if (timeZone != null) {
            // Both calendars start at the same instant, so after the zone change they hold the
            // same date and time fields.
            currentDateLess2Hours.setTimeZone(timeZone);
            alwaysClosedAfter5pmDate.setTimeZone(timeZone);
        }

        // Only flag date slots before 2 hours into the future
        currentDateLess2Hours.add(Calendar.HOUR, 2);

        if (timeZone != null) {
            HmLog.d(TAG, "canBookToday", "y1234 - available time = " + Helper.formatStandardDate(currentDateLess2Hours.getTime(), timeZone));
        }
        if (timeZone != null) {
            HmLog.d(TAG, "canBookToday", "y1234 - end time = " + Helper.formatStandardDate(alwaysClosedAfter5pmDate.getTime(), timeZone));
        }

        // are the two calculated times on the same day?
        if (Helper.isSameDay(currentDateLess2Hours, alwaysClosedAfter5pmDate)) {
            // is the adjusted current date time before closing time on the current date?
            // Offices open 10am - 5pm Monday through Friday, 10am - 4pm Saturday, 10am - 3pm Sunday
            int dayOfWeek = currentDateLess2Hours.get(Calendar.DAY_OF_WEEK);
            switch (dayOfWeek) {
                case Calendar.SUNDAY:
                    // Only the hour and minute are replaced, so seconds and milliseconds stay
                    // those of the current time.
                    alwaysClosedAfter5pmDate.set(Calendar.HOUR_OF_DAY, 15);
                    alwaysClosedAfter5pmDate.set(Calendar.MINUTE, 0);
                    break;
                case Calendar.SATURDAY:
                    alwaysClosedAfter5pmDate.set(Calendar.HOUR_OF_DAY, 16);
                    alwaysClosedAfter5pmDate.set(Calendar.MINUTE, 0);
                    break;
                default:
                    alwaysClosedAfter5pmDate.set(Calendar.HOUR_OF_DAY, 17);
                    alwaysClosedAfter5pmDate.set(Calendar.MINUTE, 0);
                    break;
            }

            // are there available times?
            if (currentDateLess2Hours.before(alwaysClosedAfter5pmDate)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Goes through list of appointments to see if an appointment with the same date exists.
     *
     * @param timeStamp
     * @return
     */
    private boolean appointmentExists(GregorianCalendar timeStamp) {
        boolean result = false;

        // With no tour set or no tours loaded, every slot counts as free.
        if (appointmentSet != null && appointmentSet.getTours() != null) {
            Iterator<HmTour> iAppointments = appointmentSet.getTours().iterator();

            while (iAppointments.hasNext()) {
                HmTour appointment = iAppointments.next();

                // compare ignoring seconds
                if (Helper.equalDatesWithoutSeconds(appointment.getTour_datetime(), timeStamp)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Get the position of where the current time resides in the calendar list.
     *
     * @param timeList
     * @param currentTime
     * @return
     */
    public static int getTimeListPosition(List<HmTimeSlot> timeList, GregorianCalendar currentTime) {
        int index = -1;
        // Returns -1 when currentTime is null or no slot matches; timeList itself must not be
        // null.
        if (currentTime != null) {
            for (int i = 0; i < timeList.size(); i++) {
                HmTimeSlot slot = timeList.get(i);
                if (slot.equalsCalendar(currentTime)) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    public class TimeLists {
        List<String> stringList;
        List<GregorianCalendar> dateList;

        public TimeLists(List<String> stringList, List<GregorianCalendar> dateList) {
            this.stringList = stringList;
            this.dateList = dateList;
        }
    }
}
