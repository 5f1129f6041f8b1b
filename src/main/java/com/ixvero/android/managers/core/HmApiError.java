package com.ixvero.android.managers.core;

/**
 * Wraps error data, optionally with a technical error message.
 */
public class HmApiError {

    /**
     * Non-null after the String constructors; the wrapping constructor stores whatever it is
     * given, null included.
     */
    public HmApiErrorData error;
    /**
     * No constructor here sets mJson, so it stays null until assigned directly.
     */
    public String mJson;
    /**
     * Stays null unless the three-argument constructor is used.
     */
    public String technicalError;

    /**
     * Builds an HmApiError by wrapping existing error data.
     *
     * @param error - the wrapped HmApiErrorData object
     */
    public HmApiError(HmApiErrorData error) {
        this.error = error;
    }

    /**
     * Builds an HmApiError from an error type and description.
     *
     * @param item - the ApiError error type
     * @param mMessage - the ApiError error description
     */
    public HmApiError(String item, String mMessage) {
        error = new HmApiErrorData(item, mMessage);
    }

    /**
     * Builds an HmApiError from an error type and description, plus a technical error message.
     *
     * @param item - the ApiError error type
     * @param mMessage - the ApiError error description
     * @param technicalError - the technical error
     */
    public HmApiError(String item, String mMessage, String technicalError) {
        error = new HmApiErrorData(item, mMessage);
        this.technicalError = technicalError;
    }
}
