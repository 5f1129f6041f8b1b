/*
 * Handles a tour push notification: the launching intent carries a tour id, a category and a
 * subcategory, and on creation the activity shows its layout and asks the user whether to rate the
 * tour. Choosing "Rate Now" starts HmRatingsActivity for that tour with the fixed category "PUSH"
 * and subcategory "RATINGS". The skip and back-press callbacks do nothing here. The
 * exit-on-no-network and events flags default to true and are only stored and returned.
 */
package com.ixvero.android.ui.common.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.RelativeLayout;

import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.ui.HmBaseActivity;
import com.ixvero.android.ui.tours.HmRatingsActivity;
import com.ixvero.android.ui.util.dialog.HmStandardAlertDialog;

@SuppressLint("Registered")
public class HmPushHandlerActivity extends HmBaseActivity {
    private static final String KEY_TOUR_ID = "KEY_TOUR_ID";
    private static final String KEY_CATEGORY = "KEY_CATEGORY";
    private static final String KEY_SUBCATEGORY = "KEY_SUBCATEGORY";
    private final String TAG = HmPushHandlerActivity.class.getSimpleName();
    public static final String LOGGING_OUT_KEY = "SETTINGS_LOGGING_OUT_KEY";
    private static final int SETTINGS_LOGOUT_REQUEST_CODE = 975;
    private RelativeLayout mShareLayout;
    private long mTourId;
    private String mCategory;
    private String mSubCategory;

    private boolean exitOnNoNetwork = true;
    private boolean eventsEnabled = true;

    /**
     * Builds the launch intent. The three values go in as extras under the private keys that
     * onCreate reads back, so callers should start this activity through here.
     */
    public static Intent getIntent(final Context context, final long tour_id,
                                   final String category, final String sub_category) {
        Intent intent = new Intent(context, HmPushHandlerActivity.class);
        intent.putExtra(KEY_TOUR_ID, tour_id);
        intent.putExtra(KEY_CATEGORY, category);
        intent.putExtra(KEY_SUBCATEGORY, sub_category);
        return intent;
    }

    public boolean isExitOnNoNetwork() {
        return exitOnNoNetwork;
    }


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

    /*
     * Activity methods
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // note:  this must be above the call to super.

        HmLog.d(TAG, "onCreate","iiiii - class: " + getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_handler);

        // A missing tour id yields -1, which is passed to the ratings screen unchanged.
        mTourId = getIntent().getLongExtra(KEY_TOUR_ID,-1);
        showAlertDialog(
                "Notification",
                "Would you like to rate your tour?",
                "Rate Now",
                "Skip",
                new HmStandardAlertDialog.OnDialogClick() {
                    @Override
                    public void onClick() {
                        HmLog.d(TAG, "onCreate", "edcba - showDialog - start rating activity");
                        // mTourId is read when the button is tapped, so it holds the value
                        // onCreate stored. The intent is built with the application context, but
                        // it is started through this activity.
                        Intent returnIntent = HmRatingsActivity.getIntent(HmApplication.getContext(),
                                mTourId,
                                "PUSH",
                                "RATINGS");
                        startActivity(returnIntent);
                    }
                },
                new HmStandardAlertDialog.OnDialogClick() {
                    @Override
                    public void onClick() {
                    }
                },
                new HmStandardAlertDialog.OnDialogBackPressed() {
                    @Override
                    public void backPressed() {
                    }
                });
        // Category and subcategory are read from the same intent only after the dialog is
        // requested. The dialog callbacks do not use them.
        mCategory = getIntent().getStringExtra(KEY_CATEGORY);
        mSubCategory = getIntent().getStringExtra(KEY_SUBCATEGORY);
    }
}
