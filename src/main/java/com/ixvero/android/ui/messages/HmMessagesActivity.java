/*
 * Shows the messages screen with two actions: opening in-app messaging through
 * UiHelper.launchIntercom, and composing an email to the customer support address. Each action
 * runs only when checkNetworkAndShowError returns false. The network-exit and event flags live in
 * fields and are exposed through the overridden accessors. On destroy, the content view's
 * drawables are unbound after the superclass has finished.
 */
package com.ixvero.android.ui.messages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.ixvero.android.R;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.tracker.HmTrackerHelperInterface;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.common.activities.HmToolbarActivity;
import com.ixvero.android.ui.controls.HmTextView;
import com.ixvero.android.ui.util.UiHelper;

@SuppressLint("Registered")
public class HmMessagesActivity extends HmToolbarActivity implements HmTrackerHelperInterface {

    public static final String LOGGING_OUT_KEY = "SETTINGS_LOGGING_OUT_KEY";
    private static final int SETTINGS_LOGOUT_REQUEST_CODE = 975;

    private RelativeLayout mShareLayout;
    private String SUB_CATEGORY = "MENU";
    private final String TAG = HmMessagesActivity.class.getSimpleName();

    /**
     * Both flags start true and change only through their setters.
     */
    private boolean exitOnNoNetwork = true;
    private boolean eventsEnabled = true;


    public static Intent getIntent(Context context) {
        return new Intent(context, HmMessagesActivity.class);
    }

    @Override
    public boolean isExitOnNoNetwork() {
        return exitOnNoNetwork;
    }

    @Override
    public void setExitOnNoNetwork(boolean exitOnNoNetwork) {
        this.exitOnNoNetwork = exitOnNoNetwork;
    }

    @Override
    public boolean isEventsEnabled() {
        return eventsEnabled;
    }

    @Override
    public void setEventsEnabled(boolean eventsEnabled) {
        this.eventsEnabled = eventsEnabled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call comes ahead of
        // super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        HmLog.d(TAG, "onCreate", "iiiii - class: " + this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);

        findViewById(R.id.hm_open_messages_command).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Launching proceeds only when the check returns false; otherwise the check itself
                // handles the error display.
                if (!checkNetworkAndShowError()) {
                    UiHelper.launchIntercom();
                }
            }
        });

        // Underline the text so the user knows this has a link underneath which will trigger email with predefined recipient
        HmTextView emailTextView = (HmTextView) findViewById(R.id.hm_messages_email);
        // The underline flag is ORed into the existing paint flags so the view's other text
        // styling is kept.
        emailTextView.setPaintFlags(emailTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        emailTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!checkNetworkAndShowError()) {
                    // The recipient and subject come from string resources, and the body is left
                    // empty for the user to fill in.
                    UiHelper.sendEmail(HmMessagesActivity.this, getString(R.string.hm_homeme_feedback_cs_address),  getString(R.string.hm_customer_support), "");
                }
            }
        });

    }


    @Override
    protected void onDestroy() {
        HmLog.d(TAG, "onDestroy", "iiiii - class: " + this.getClass().getName());
        super.onDestroy();
        // This runs after super.onDestroy, so getContentView must still return the inflated layout
        // at this point.
        Helper.unbindDrawables(getContentView());
        Runtime.getRuntime().gc();
    }

}
