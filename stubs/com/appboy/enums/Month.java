/*
 * Stand-in for the Appboy SDK's month enum.
 */
package com.appboy.enums;

public enum Month {
    JANUARY, FEBRUARY, MARCH, APRIL, MAY, JUNE, JULY, AUGUST, SEPTEMBER, OCTOBER, NOVEMBER, DECEMBER;

    /** Zero-based, like java.util.Calendar: 0 is JANUARY; out of range gives null. */
    public static Month getMonth(int month) {
        return month >= 0 && month < 12 ? values()[month] : null;
    }
}
