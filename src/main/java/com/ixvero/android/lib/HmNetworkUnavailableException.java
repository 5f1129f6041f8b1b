/*
 * Exception whose message is the app's localized request-not-completed connectivity string, read
 * through the application instance when it is constructed.
 */
package com.ixvero.android.lib;

import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.lib.error.HmException;

public class HmNetworkUnavailableException extends HmException {
    public HmNetworkUnavailableException() {
        super(HmApplication.getInstance().getString(R.string.hm_request_not_completed_make_sure_you_are_connected));
    }
}
