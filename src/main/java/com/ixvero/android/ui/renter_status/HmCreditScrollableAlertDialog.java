/*
 * Shows a full-screen translucent dialog that lists a user's credit report errors, with an OK
 * button and a second button used only in the onboarding flow. The factories pack the title, user,
 * button texts and onboarding flag into the arguments bundle. onCreateDialog reads them back, adds
 * either one plain row or one bulleted row per error, and wires the buttons to dismiss the dialog
 * and then run the callbacks set through the chained setters. A delayed task measures the filled
 * list and caps the scroll view's height, showing a scroll indicator when the list is taller than
 * that limit. onStart then stretches the window to the screen size.
 */
package com.ixvero.android.ui.renter_status;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ixvero.android.R;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.login.HmScoreError;
import com.ixvero.android.managers.login.HmUser;
import com.ixvero.android.ui.controls.HmTextView;
import com.ixvero.android.ui.controls.HmTrackingButton;
import com.ixvero.android.ui.util.UiHelper;
import com.ixvero.android.ui.util.dialog.HmStandardAlertDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Also implements View.OnClickListener through onClick at the bottom, separately from the
 * anonymous listeners that onCreateDialog attaches to the buttons.
 */
public class HmCreditScrollableAlertDialog extends DialogFragment implements View.OnClickListener {

    private static final String TAG = HmStandardAlertDialog.class.getSimpleName();

    private static final String KEY_TITLE = "title";
    /**
     * The user and the plain message share this key, and onCreateDialog keeps the stored value
     * only when it is an HmUser.
     */
    private static final String KEY_USER = "message";
    /**
     * No factory here stores this key, so onCreateDialog always falls back to true for it.
     */
    private static final String KEY_HORIZONTAL = "KEY_HORIZONTAL";
    private static final String KEY_ONBOARDING = "onboarding";
    private static final String KEY_POSITIVE = "positive";
    private static final String KEY_NEGATIVE = "negative";

    private WeakReference<Context> mContext;
    private boolean mHorizontal;
    private String mTitle;
    private HmUser mUser;
    private boolean mFromOnboarding;
    private LinearLayout mCreditLayout;
    private ImageView mScrollIndicator;
    /**
     * Filled only with the bulleted rows, so the line count summed in the delayed task stays 0
     * when a single plain row is shown.
     */
    private List<HmTextView> mScoreTextViewList = new ArrayList<>();

    public interface OnDialogClick {
        void onClick();
    }

    public interface OnDialogBackPressed {
        void backPressed();
    }

    /**
     * The callbacks live only in fields, not in the arguments bundle, so a dialog that the
     * fragment manager rebuilds starts with them null until they are set again.
     */
    private OnDialogClick positiveClick;
    private OnDialogClick negativeClick;
    private OnDialogBackPressed dialogBackPressed;

    private String positiveText;
    private String negativeText;

    public OnDialogClick getPositiveClick() {
        return positiveClick;
    }

    public HmCreditScrollableAlertDialog setPositiveClick(OnDialogClick positiveClick) {
        this.positiveClick = positiveClick;
        return this;
    }

    public OnDialogClick getNegativeClick() {
        return negativeClick;
    }

    public HmCreditScrollableAlertDialog setNegativeClick(OnDialogClick negativeClick) {
        this.negativeClick = negativeClick;
        return this;
    }

    public OnDialogBackPressed getDialogBackPressed() {
        return dialogBackPressed;
    }

    public HmCreditScrollableAlertDialog setDialogBackPressed(OnDialogBackPressed dialogBackPressed) {
        this.dialogBackPressed = dialogBackPressed;
        return this;
    }

    public String getPositiveText() {
        return positiveText;
    }

    /**
     * A text set here before the dialog is built is replaced in onCreateDialog whenever arguments
     * exist, and every factory sets arguments.
     */
    public HmCreditScrollableAlertDialog setPositiveText(String positiveText) {
        this.positiveText = positiveText;
        return this;
    }

    public String getNegativeText() {
        return negativeText;
    }

    public HmCreditScrollableAlertDialog setNegativeText(String negativeText) {
        this.negativeText = negativeText;
        return this;
    }

    /**
     * A null positive or negative text is stored as null, and onCreateDialog then reads it back as
     * "Ok" or "Cancel" because Bundle.getString returns its default for a null value.
     */
    public static HmCreditScrollableAlertDialog newInstance(String title, HmUser user, String positiveText, String negativeText, boolean fromOnboarding) {
        HmCreditScrollableAlertDialog f = new HmCreditScrollableAlertDialog();

        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putSerializable(KEY_USER, user);
        args.putString(KEY_POSITIVE, positiveText);
        args.putString(KEY_NEGATIVE, negativeText);
        args.putBoolean(KEY_ONBOARDING, fromOnboarding);
        f.setArguments(args);

        return f;
    }

    /**
     * The message is stored under the user key as a String. Because it is not an HmUser, a dialog
     * built this way shows only the title, no credit rows, the hm_ok button and no second button.
     */
    public static HmCreditScrollableAlertDialog newInstance(String title, String message) {
        HmCreditScrollableAlertDialog f = new HmCreditScrollableAlertDialog();

        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_USER, message);
        f.setArguments(args);

        return f;
    }

    /**
     * Shows the dialog at once under the tag "alertDialog" and returns it, so callbacks can still
     * be chained on before the user clicks.
     */
    public static HmCreditScrollableAlertDialog with(Activity activity, String title, String message) {
        HmCreditScrollableAlertDialog d = HmCreditScrollableAlertDialog.newInstance(title, message);
        d.show(activity.getFragmentManager(), "alertDialog");
        return d;
    }

    public HmCreditScrollableAlertDialog show(Activity activity) {
        HmCreditScrollableAlertDialog.this.show(activity.getFragmentManager(), "alertDialog");
        return HmCreditScrollableAlertDialog.this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The fields are reset from the bundle each time the dialog is built, and any missing key
        // falls back to the default given here.
        if (getArguments() != null) {
            mTitle = getArguments().getString(KEY_TITLE, "Dialog");
            Object user = getArguments().getSerializable(KEY_USER);
            mUser = user instanceof HmUser ? (HmUser) user : null;
            mHorizontal = getArguments().getBoolean(KEY_HORIZONTAL, true);
            positiveText = getArguments().getString(KEY_POSITIVE, "Ok");
            negativeText = getArguments().getString(KEY_NEGATIVE, "Cancel");
            mFromOnboarding = getArguments().getBoolean(KEY_ONBOARDING, false);
        }

        // The translucent theme, together with a black drawable at alpha 130 of 255, gives a
        // partly see-through dim backdrop behind the content view.
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        final View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_credit_scrollable_dialog, null);
        Drawable d = new ColorDrawable(Color.BLACK);
        d.setAlpha(130);

        if (dialog.getWindow() == null) {
            dialog = null;
        } else {
            dialog.getWindow().setBackgroundDrawable(d);
            dialog.getWindow().setContentView(v);

            final HmTextView titleMessage = v.findViewById(R.id.hm_dialog_title_textview);
            titleMessage.setText(mTitle);

            mCreditLayout = v.findViewById(R.id.hm_credit_layout);
            mScrollIndicator = v.findViewById(R.id.hm_credit_scroll_indicator);
            mScrollIndicator.setVisibility(View.GONE);

            if (mUser != null && mUser.getCredit_report_errors() != null && mUser.getCredit_report_errors().size() > 0) {
                // Check if there is at least one un-recoverable error.
                // IF YES: show only the un-recoverable error message.
                // IF NO: show all the error messages.
                HmScoreError unRecoverableError = mUser.getFirstUnRecoverableError();
                // With no un-recoverable error but exactly one error, that single error is also
                // shown as one plain row. For example, one recoverable error gives one plain row,
                // two recoverable errors give two bulleted rows, and any set of errors for which
                // getFirstUnRecoverableError returns an error shows only that error's row.
                if (unRecoverableError == null && mUser.getCredit_report_errors().size() == 1) {
                    unRecoverableError = mUser.getCredit_report_errors().get(0);
                }

                if (unRecoverableError != null) {
                    // show only the un-recoverable error
                    HmTextView message = (HmTextView) getActivity().getLayoutInflater().inflate(R.layout.item_credit_unbulleted, null);
                    message.setText(unRecoverableError.getDescription());
                    mCreditLayout.addView(message);
                } else {
                    for (HmScoreError error : mUser.getCredit_report_errors()) {
                        // Each bulleted row is its own inflated layout, and its text view is kept
                        // in mScoreTextViewList so the delayed task can sum its lines.
                        View messageLayout = getActivity().getLayoutInflater().inflate(R.layout.item_credit_bulleted, null);
                        final HmTextView message = messageLayout.findViewById(R.id.hm_dialog_message_textview);
                        mScoreTextViewList.add(message);
                        message.setText(error.getDescription());
                        mCreditLayout.addView(messageLayout);
                    }
                }

                // Measuring is put off by 75 ms so the rows added above can be laid out first.
                // Read right away, getHeight would still be 0 and could never exceed the limit.
                mCreditLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int dimenHeight = (int)v.getResources().getDimension(R.dimen.hm_credit_scrollview_height);
                        HmLog.d(TAG, "onCreateDialog", "t2468 - mCreditLayout.postDelayed - mCreditLayout.height: " + mCreditLayout.getHeight());
                        HmLog.d(TAG, "onCreateDialog", "t2468 - mCreditLayout.postDelayed - dimen height: " + dimenHeight);
                        int lines = 0;
                        for (HmTextView tv: mScoreTextViewList) {
                            lines += tv.getLineCount();
                        }

                        // For example, with a limit of 300 px and a list 420 px tall, the scroll
                        // view is fixed at 300 px and the indicator appears. A list 250 px tall
                        // keeps its natural height and the indicator stays hidden.
                        if (mCreditLayout.getHeight() > dimenHeight) {
                            final ScrollView scrollView = v.findViewById(R.id.hm_credit_scrollview);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dimenHeight);
                            scrollView.setLayoutParams(params);
                            mScrollIndicator.setVisibility(View.VISIBLE);
                        }
                        HmLog.d(TAG, "onCreateDialog", "t2468 - mCreditLayout.postDelayed - lines: " + lines);
                    }
                }, 75);
            }

            // avoid click-thru to dim area
            v.findViewById(R.id.hm_standard_alert_dialog_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });

            HmTrackingButton okButton = (HmTrackingButton) v.findViewById(R.id.hm_dialog_positive_button);
            // Outside onboarding the supplied positive text is ignored, and the button always
            // reads the hm_ok string.
            String btnText = mFromOnboarding ? positiveText : getString(R.string.hm_ok);
            okButton.setText(btnText);
            okButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // A click that arrives while the activity is finishing or destroyed is dropped
                    // without dismissing the dialog or calling back.
                    if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {

                        HmLog.d(TAG, "positiveButton.setOnClickListener", "Y1234 - popping backstack");
                        // Dismissing with state loss allowed keeps the call from throwing if the
                        // activity has already saved its state. The dialog is dismissed before the
                        // callback runs.
                        dismissAllowingStateLoss();
                        if (positiveClick != null) {
                            positiveClick.onClick();
                        }
                    }
                }
            });

            HmTrackingButton backButton = (HmTrackingButton) v.findViewById(R.id.hm_dialog_negative_button);
            if (mFromOnboarding) {
                backButton.setText(negativeText);
                backButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {

                            HmLog.d(TAG, "negativeButton.setOnClickListener", "Y1234 - popping backstack");
                            dismissAllowingStateLoss();
                            if (negativeClick != null) {
                                negativeClick.onClick();
                            }
                        }
                    }
                });
            } else {
                // Outside onboarding only one button is shown, so the negative callback never
                // fires from this dialog.
                backButton.setVisibility(View.GONE);
            }
        }

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() != null) {
            if (getDialog().getWindow() != null){
                // Sizing the window to the full screen lets the dim background, and the empty
                // click listener on the root layout, cover the whole display.
                getDialog().getWindow().setLayout(
                        UiHelper.getScreenWidth(getActivity()),
                        UiHelper.getScreenHeight(getActivity()));
            }
            getDialog().setCanceledOnTouchOutside(true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is held weakly so this fragment does not keep it alive after it is detached.
        mContext = new WeakReference<Context>(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        // Unlike the button listeners, this handler pops the child fragment back stack immediately
        // and does not dismiss the dialog. Only the positive button's id triggers a callback, and
        // only while the activity is still alive.
        if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
            if (getChildFragmentManager() != null) {
                getChildFragmentManager().popBackStackImmediate();
            }

            if (v.getId() == R.id.hm_dialog_positive_button) {
                if (positiveClick != null) {
                    positiveClick.onClick();
                }
            }
        }
    }

}
