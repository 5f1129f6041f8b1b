package com.ixvero.android.managers.listing;

import java.util.Comparator;

/**
 * Orders units by the date they become available.
 */
public class HmUnitMostRecentComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        // Both units must have available_at set, or this throws.
        HmUnit u1 = (HmUnit) o1;
        HmUnit u2 = (HmUnit) o2;

        // Ascending order: the earliest date sorts first.
        return u1.getAvailable_at().getDate().compareTo(u2.getAvailable_at().getDate());
    }
}
