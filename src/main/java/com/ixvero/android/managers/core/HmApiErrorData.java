package com.ixvero.android.managers.core;

/**
 * The error of an HmApiError: which item failed and the message for it.
 */
public class HmApiErrorData {

    public String item;
    public String message;

    public HmApiErrorData(String item, String message) {
        this.item = item;
        this.message = message;
    }
}
