package com.ixvero.android.ui.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.crashlytics.android.Crashlytics;
import com.ixvero.android.R;
import com.ixvero.android.lib.error.HmLog;

/**
 * This activity exists to display an AlertDialog to the user. The interface to use it is to
 * get the intent by calling HmDisplayDialogActivity.getIntent() and then starting the activity.
 *
 */
public class HmDisplayDialogActivity extends FragmentActivity {

    private static final String TAG = HmDisplayDialogActivity.class.getSimpleName();

    public static final String KEY_TITLE = "title";
    public static final String KEY_TITLE_STRING = "title_string";

    public static final String KEY_MESSAGE = "message";
    public static final String KEY_MESSAGE_STRING = "message_string";

    /**
     * This is the method that should be used to get the intent in order to launch this activity.
     * This is to allow an interface so other activities know what to send to this activity.
     */
    public static Intent getIntent(Context context, int p_titleRes, int p_messageRes) {
        Intent intent = new Intent(context, HmDisplayDialogActivity.class);
        intent.putExtra(KEY_TITLE, p_titleRes)
                .putExtra(KEY_MESSAGE, p_messageRes);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Crashlytics.setString("activity", getClass().getSimpleName());

        HmLog.d(TAG, "onCreate", "Entering");

        AlertDialogFragment dialog = null;

        if (getIntent().hasExtra("string_title")) {
            dialog = AlertDialogFragment.newInstance(
                    "test_title",
                    "test_message",
                    R.string.dialog_positive);
        }

        // Checked second, so when both extras are present this dialog replaces the one built
        // above.
        if (getIntent().hasExtra(KEY_TITLE)) {
            int title = getIntent().getIntExtra(KEY_TITLE, 0);
            int message = getIntent().getIntExtra(KEY_MESSAGE, 0);
            dialog = AlertDialogFragment.newInstance(title, message, R.string.dialog_positive);
        }

        // With neither extra no dialog is shown and the activity does not finish itself.
        if (dialog != null) {
            // Not cancelable, so the positive button is the only way to dismiss the dialog and
            // finish the activity.
            dialog.setCancelable(false);
            dialog.setPositiveListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    HmDisplayDialogActivity.this.finish();
                }
            });
            dialog.show(getSupportFragmentManager(), "dialog");
        }
    }
}
