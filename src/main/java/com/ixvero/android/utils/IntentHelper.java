/*
 * Factory for the intents and task stacks that take deep links and notifications to the app's main
 * screens. Each method calls the target activity's getIntent and adds launch flags. Profile,
 * search and more use CLEAR_TOP, which reuses an existing instance and removes the activities
 * above it. The dashboard stack uses MULTIPLE_TASK, and the dispatcher and home use NEW_TASK with
 * CLEAR_TASK to start a fresh task. UriToIntentMapper chooses among these by URI path, and the
 * dispatcher builds its background launch on getDashStack.
 */
package com.ixvero.android.utils;

import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;

import com.ixvero.android.HmApplication;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.ui.dashboard.HmDashBoardActivity;
import com.ixvero.android.ui.home.HmHomeActivity;
import com.ixvero.android.ui.listings.HmPropertyViewActivity;
import com.ixvero.android.ui.listings.HmSearchListingsActivity;
import com.ixvero.android.ui.messages.HmMessagesActivity;
import com.ixvero.android.ui.more.HmMoreActivity;
import com.ixvero.android.ui.renter_status.HmProfileActivity;
import com.ixvero.android.ui.tours.HmRatingsActivity;
import com.ixvero.android.ui.tours.HmTourActivity;

public class IntentHelper {
    // Project Statics
    private static String TAG = IntentHelper.class.getSimpleName();

    public IntentHelper() {}

    public Intent newApprovalIntent(Context context) {
        Intent intent = HmProfileActivity.getIntent(context, false);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public Intent newSearchIntent(Context context) {
        Intent intent = HmSearchListingsActivity.getIntent(context);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
    /**
     * Opens dashboard tab 0; newAppointmentsIntent without a tour id opens tab 1 of the same
     * activity.
     */
    public Intent newToursIntent(Context context) {
        Intent intent = HmDashBoardActivity.getIntent(context, 0);
        return intent;
    }

    // Routes to the appointments of the Tours.
    public Intent newAppointmentsIntent(Context context) {
        Intent intent = HmDashBoardActivity.getIntent(context, 1);
        return intent;
    }

    // Routes to the TourActivity for the particular Tour with the supplied tourId.
    public Intent newAppointmentsIntent(Context context, String tourId) {
        Intent intent = HmTourActivity.getIntent(context, tourId, "PUSH", "TOURS");
        return intent;
    }

    public Intent newMessagesIntent(Context context) {
        return HmMessagesActivity.getIntent(context);
    }

    public Intent newMoreIntent(Context context) {
        Intent intent = HmMoreActivity.getIntent(context);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public Intent newPropertyIntent(Context context, String property_id) {
        Intent intent = HmPropertyViewActivity.getIntent(context, property_id);
        return intent;
    }

    public Intent newRatingsIntent(Context context, String property_id) {
        HmLog.d(TAG, "newRatingsIntent", "iiiii - Entering");
        Intent intent = HmRatingsActivity.getIntent(context, property_id, "PUSH", "RATINGS");
        return intent;
    }

    /**
     * Shorthand for tab 0, the tab the dispatcher uses when it places a deep link target above the
     * dashboard.
     */
    public TaskStackBuilder getDashStack(Context context) {
        return getDashStack(context, 0);
    }

    /**
     * Returns a builder whose bottom entry is the dashboard on currentTab; callers add their
     * target with addNextIntent so Back from it lands on the dashboard. setFlags replaces any
     * flags the dashboard's getIntent had set.
     */
    public TaskStackBuilder getDashStack(Context context, int currentTab) {
        TaskStackBuilder builder = TaskStackBuilder.create(context);
        Intent intent = HmDashBoardActivity.getIntent(context, currentTab);
        intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        builder.addNextIntent(intent);
        return builder;
    }

    /**
     * Uses the application context because no caller context is passed; NEW_TASK with CLEAR_TASK
     * makes the dispatcher the root of a fresh task.
     */
    public Intent getDispatchIntent() {
        Intent intent = HmDispatcherActivity.getIntent(HmApplication.getContext(), false);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    public Intent getHomeIntent() {
        Intent intent = HmHomeActivity.getIntent(HmApplication.getContext());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); // Note that we explicitly set the home as the root of the stack.
        return intent;
    }
}
