package com.ixvero.android.lib.error;

import android.content.Context;

import com.ixvero.android.R;

/**
 * The plain delegate: the app's generic title, the exception's description (or the generic
 * message) and an OK button in the standard dialog layout. It has no texts of its own for codes,
 * so HmErrorManager falls back to the generic ones.
 */
public class HmDefaultErrorDelegate implements HmErrorDelegate {

    private static final String TAG = HmDefaultErrorDelegate.class.getSimpleName();

    protected final Context context;

    public HmDefaultErrorDelegate(Context context) {
        this.context = context;
    }

    @Override
    public String titleForException(HmErrorManager errorManager, HmException exception) {
        return context.getString(R.string.hm_were_sorry);
    }

    @Override
    public String messageForException(HmErrorManager errorManager, HmException exception) {
        if (exception != null && exception.getDescription() != null && exception.getDescription().length() > 0) {
            return exception.getDescription();
        }
        return context.getString(R.string.hm_error_completing_your_request);
    }

    @Override
    public String buttonTextForException(HmErrorManager errorManager, HmException exception) {
        return context.getString(R.string.hm_ok);
    }

    @Override
    public int dialogViewForException(HmErrorManager errorManager, HmException exception) {
        return R.layout.fragment_standard_dialog;
    }

    @Override
    public String titleForCode(HmErrorManager errorManager, int code) {
        return null;
    }

    @Override
    public String descriptionforCode(HmErrorManager errorManager, int code) {
        return null;
    }

    @Override
    public String recoverySuggestionForCode(HmErrorManager errorManager, int code) {
        return null;
    }

    @Override
    public String stringForKey(HmErrorManager errorManager, String key) {
        return null;
    }

    @Override
    public void exceptionPresented(HmErrorManager errorManager, HmException exception) {
        HmLog.d(TAG, "exceptionPresented", exception == null ? "null" : exception.getCode() + " " + exception.getMessage());
    }
}
