/*
 * Holds one selectable time slot: its display text, whether it may be chosen, and its calendar
 * time. toString returns the text, so list widgets that render items by toString show it.
 */
package com.ixvero.android.ui.tours;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class HmTimeSlot {

    public String timeText;
    public boolean enabled = true;
    public GregorianCalendar time;

    public HmTimeSlot(String text, boolean enabled, GregorianCalendar time) {
        this.timeText = text;
        this.enabled = enabled;
        this.time = time;
    }

    @Override
    public String toString() {
        return timeText;
    }

    @Override
    public boolean equals(Object obj) {
        // Two slots match on hour of day and minute only. Date, seconds, text and the enabled flag
        // are ignored, and a slot whose time is null never matches, even another null-time slot.
        if (obj == null || !(obj instanceof HmTimeSlot))
            return false;
        HmTimeSlot hmTimeSlot = (HmTimeSlot) obj;
        return hmTimeSlot.time != null && time != null &&
                hmTimeSlot.time.get(Calendar.HOUR_OF_DAY) == time.get(Calendar.HOUR_OF_DAY) &&
                hmTimeSlot.time.get(Calendar.MINUTE) == time.get(Calendar.MINUTE);
    }

    /**
     * Applies the same hour-and-minute test to a bare calendar, so 14:30 on any day matches a slot
     * at 14:30.
     */
    public boolean equalsCalendar(GregorianCalendar cal) {
        return cal != null && time != null &&
                cal.get(Calendar.HOUR_OF_DAY) == time.get(Calendar.HOUR_OF_DAY) &&
                cal.get(Calendar.MINUTE) == time.get(Calendar.MINUTE);
    }
}
