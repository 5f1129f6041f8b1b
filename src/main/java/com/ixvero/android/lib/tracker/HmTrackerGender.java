/*
 * Maps gender to integer codes and back; fromCode turns any code other than 1 or 2 into UNKNOWN.
 */
package com.ixvero.android.lib.tracker;

public enum HmTrackerGender {

    UNKNOWN(0), MALE(1), FEMALE(2);

    private int code;

    HmTrackerGender(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    public static HmTrackerGender fromCode(int code) {
        switch(code) {
            case 1: return MALE;
            case 2: return FEMALE;
            default: return UNKNOWN;
        }
    }
}
