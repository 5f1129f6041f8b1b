package com.ixvero.android.ui.util.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixvero.android.R;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.HmBaseFragment;
import com.ixvero.android.ui.controls.HmTextView;
import com.ixvero.android.ui.controls.HmTrackingButton;

/**
 * The app's standard alert: a card with a title, a message and one or two buttons on a dimmed
 * background. The caller puts it into a container with a back stack entry; a button or
 * onBackPressed pops that entry and then calls its listener.
 */
public class HmStandardAlertDialog extends HmBaseFragment {

    private static final String TAG = HmStandardAlertDialog.class.getSimpleName();

    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_POSITIVE = "positive";
    private static final String KEY_NEGATIVE = "negative";
    private static final String KEY_HORIZONTAL = "horizontal";

    // Listeners live only in fields, so a fragment the system recreates has none.
    private OnDialogClick positiveClick;
    private OnDialogClick negativeClick;
    private OnDialogBackPressed dialogBackPressed;
    private boolean mDismissed;

    public static HmStandardAlertDialog newInstance(String title, String message, String positive, String negative) {
        return newInstance(title, message, positive, negative, true);
    }

    /**
     * horizontal puts the buttons side by side, false stacks them. A null or empty negative text
     * shows the positive button only.
     */
    public static HmStandardAlertDialog newInstance(String title, String message, String positive, String negative, boolean horizontal) {
        HmStandardAlertDialog dialog = new HmStandardAlertDialog();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_POSITIVE, positive);
        args.putString(KEY_NEGATIVE, negative);
        args.putBoolean(KEY_HORIZONTAL, horizontal);
        dialog.setArguments(args);
        return dialog;
    }

    public HmStandardAlertDialog setPositiveClick(OnDialogClick positiveClick) {
        this.positiveClick = positiveClick;
        return this;
    }

    public HmStandardAlertDialog setNegativeClick(OnDialogClick negativeClick) {
        this.negativeClick = negativeClick;
        return this;
    }

    public HmStandardAlertDialog setDialogBackPressed(OnDialogBackPressed dialogBackPressed) {
        this.dialogBackPressed = dialogBackPressed;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_standard_alert_dialog, container, false);
        Bundle args = getArguments();

        ((HmTextView) view.findViewById(R.id.hm_dialog_title_textview)).setText(args.getString(KEY_TITLE));
        ((HmTextView) view.findViewById(R.id.hm_dialog_message_textview)).setText(args.getString(KEY_MESSAGE));
        ((LinearLayout) view.findViewById(R.id.hm_dialog_buttons_layout)).setOrientation(
                args.getBoolean(KEY_HORIZONTAL, true) ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        HmTrackingButton positiveButton = (HmTrackingButton) view.findViewById(R.id.hm_dialog_positive_button);
        positiveButton.setText(args.getString(KEY_POSITIVE));
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dismiss() && positiveClick != null) positiveClick.onClick();
            }
        });

        HmTrackingButton negativeButton = (HmTrackingButton) view.findViewById(R.id.hm_dialog_negative_button);
        String negative = args.getString(KEY_NEGATIVE);
        if (Helper.isNullorEmpty(negative)) {
            negativeButton.setVisibility(View.GONE);
        } else {
            negativeButton.setText(negative);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dismiss() && negativeClick != null) negativeClick.onClick();
                }
            });
        }
        return view;
    }

    /**
     * Called by the host's back handling: closes the dialog and tells the back-press listener.
     * Returns false when it closed the dialog (the back press is used), true when the dialog was
     * already closed, so the host handles the back press itself.
     */
    @Override
    public boolean onBackPressed() {
        if (!dismiss()) return true;
        if (dialogBackPressed != null) dialogBackPressed.backPressed();
        return false;
    }

    /** Pops the dialog's back stack entry once; false when it was already closed or is not shown. */
    private boolean dismiss() {
        if (mDismissed || !isAdded()) return false;
        mDismissed = true;
        HmLog.d(TAG, "dismiss", "popping " + getTag());
        getFragmentManager().popBackStack();
        return true;
    }

    public interface OnDialogClick {
        void onClick();
    }

    public interface OnDialogBackPressed {
        void backPressed();
    }
}
