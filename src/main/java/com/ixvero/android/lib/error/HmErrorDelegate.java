/*
 * Callback interface through which an HmErrorManager asks for the title, message, button text and
 * dialog view for an exception, and for the texts of numeric error codes and keyed strings. It is
 * also told once an exception has been presented.
 */
package com.ixvero.android.lib.error;

public interface HmErrorDelegate
{
    String titleForException(HmErrorManager errorManager, HmException exception);

    String messageForException(HmErrorManager errorManager, HmException exception);

    String buttonTextForException(HmErrorManager errorManager, HmException exception);

    int dialogViewForException(HmErrorManager errorManager, HmException exception);

    String titleForCode(HmErrorManager errorManager, int code);

    String descriptionforCode(HmErrorManager errorManager, int code);

    String recoverySuggestionForCode(HmErrorManager errorManager, int code);

    String stringForKey(HmErrorManager errorManager, String key);

    void exceptionPresented(HmErrorManager errorManager, HmException exception);
}
