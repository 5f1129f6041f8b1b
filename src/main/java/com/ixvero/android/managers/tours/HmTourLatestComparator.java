package com.ixvero.android.managers.tours;

import java.util.Comparator;

/**
 * Compare tours by date, latest date first.
 *
 */
public class HmTourLatestComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        // Negates the earliest-first result; tours with equal dates still compare as 0.
        return ((HmTour) o1).getTour_datetime().compareTo(((HmTour) o2).getTour_datetime())*-1;
    }
}
