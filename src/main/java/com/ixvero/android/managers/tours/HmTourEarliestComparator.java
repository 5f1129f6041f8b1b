package com.ixvero.android.managers.tours;

import java.util.Comparator;

/**
 * Compare tours by date, earliest date first.
 *
 */
public class HmTourEarliestComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        // Both tours must have a date; a null date throws NullPointerException.
        return ((HmTour) o1).getTour_datetime().compareTo(((HmTour) o2).getTour_datetime());
    }
}
