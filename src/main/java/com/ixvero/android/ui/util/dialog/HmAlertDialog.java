/*
 * Shows a full-screen translucent dialog fragment with a title, a message, a positive button and
 * an optional negative button. Title, message and positive text travel in the arguments Bundle
 * built by newInstance. Callbacks and button texts go into fields through chained setters before
 * showing. onCreateDialog reads the arguments, inflates the layout and wires each button to
 * dismiss the dialog and then call its callback. onStart stretches the window to the screen size.
 */
package com.ixvero.android.ui.util.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.ixvero.android.R;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.controls.HmTextView;
import com.ixvero.android.ui.controls.HmTrackingButton;
import com.ixvero.android.ui.util.UiHelper;

import java.lang.ref.WeakReference;

/**
 * Alert dialog to be used standard for the app
 */
public class HmAlertDialog  extends DialogFragment implements  View.OnClickListener {

    private static final String KEY_HORIZONTAL = "KEY_HORIZONTAL";
    private boolean mHorizontal;
    private String mTitle;
    private String mMessage;
    private OnDialogClick positiveClick;
    private OnDialogClick negativeClick;
    private OnDialogBackPressed dialogBackPressed;
    private static String TAG = HmStandardAlertDialog.class.getSimpleName();

    private static String KEY_TITLE = "title";
    private static String KEY_MESSAGE = "message";
    private static String KEY_POSITIVE = "positive";
    private static String KEY_NEGATIVE = "negative";

    private WeakReference<Context> mContext;

    private String positiveText;
    private String negativeText;

    public OnDialogClick getPositiveClick() {
        return positiveClick;
    }

    /**
     * Setter values live only in this instance's fields, not in the arguments Bundle, so
     * onCreateDialog rebuilds them only from arguments and whatever the setters stored on this
     * object.
     */
    public HmAlertDialog setPositiveClick(OnDialogClick positiveClick) {
        this.positiveClick = positiveClick;
        return this;
    }

    public OnDialogClick getNegativeClick() {
        return negativeClick;
    }

    public HmAlertDialog setNegativeClick(OnDialogClick negativeClick) {
        this.negativeClick = negativeClick;
        return this;
    }

    public OnDialogBackPressed getDialogBackPressed() {
        return dialogBackPressed;
    }

    public HmAlertDialog setDialogBackPressed(OnDialogBackPressed dialogBackPressed) {
        this.dialogBackPressed = dialogBackPressed;
        return this;
    }

    public String getPositiveText() {
        return positiveText;
    }

    public HmAlertDialog setPositiveText(String positiveText) {
        this.positiveText = positiveText;
        return this;
    }

    public String getNegativeText() {
        return negativeText;
    }

    public HmAlertDialog setNegativeText(String negativeText) {
        this.negativeText = negativeText;
        return this;
    }

    /**
     * Commits the fragment through the activity's FragmentManager under the tag "alertDialog" and
     * returns this instance, so a chain of setters can end with show.
     */
    public HmAlertDialog show(Activity activity)
    {
        show(activity.getFragmentManager(), "alertDialog");
        return this;
    }

    /**
     * Positive text stored here is used only when setPositiveText has not already supplied one,
     * because onCreateDialog reads KEY_POSITIVE only while positiveText is null.
     */
    public static HmAlertDialog newInstance(String title, String message, String positiveText){
        HmAlertDialog fragment = new HmAlertDialog();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_POSITIVE, positiveText);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Without KEY_POSITIVE, the positive label comes only from setPositiveText; if that is never
     * called, positiveText stays null when it reaches the button.
     */
    public static HmAlertDialog newInstance(String title, String message)
    {
        HmAlertDialog fragment = new HmAlertDialog();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates the dialog and shows it at once, leaving no chance to attach callbacks or texts
     * before the show transaction is committed.
     */
    public static HmAlertDialog with(Activity activity, String title, String message)
    {
        HmAlertDialog dialog = newInstance(title, message);
        dialog.show(activity.getFragmentManager(), "alertDialog");
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get arguments
        if(getArguments() != null) {
            // Absent keys fall back to "", so the title and message views show empty text instead
            // of receiving null.
            mTitle = getArguments().getString(KEY_TITLE, "");
            mMessage = getArguments().getString(KEY_MESSAGE, "");
            mHorizontal = getArguments().getBoolean(KEY_HORIZONTAL, true);
            // text passed to newInstance, unless set explicitly
            if (positiveText == null) {
                positiveText = getArguments().getString(KEY_POSITIVE);
            }
        }

        // The translucent, title-less theme lets the dimmed window background below show through
        // around the inflated layout.
        Dialog rootDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);

        final View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_standard_dialog, null);

        Drawable d = new ColorDrawable(Color.BLACK);
        // Alpha 130 of 255 gives a black scrim at about 51% opacity behind the dialog content.
        d.setAlpha(130);

        if( rootDialog.getWindow() != null) {
            rootDialog.getWindow().setBackgroundDrawable(d);
            rootDialog.getWindow().setContentView(view);
        } else {
            // Without a window there is nothing to host the layout, so creation stops here and no
            // button wiring happens.
            return null;
        }

        // Set Title and text
        HmTextView hmTextView = (HmTextView) view.findViewById(R.id.hm_dialog_title_textview);
        hmTextView.setText(mTitle);
        hmTextView = (HmTextView) view.findViewById(R.id.hm_dialog_message_textview);
        hmTextView.setText(mMessage);

        // Registering a listener makes the layout clickable, so taps on it are consumed here
        // rather than passed on to the window behind it.
        view.findViewById(R.id.hm_standard_alert_dialog_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        HmTrackingButton positiveButton = (HmTrackingButton) view.findViewById(R.id.hm_dialog_positive_button);
        positiveButton.setText(positiveText);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A click that arrives after the activity is gone or finishing does nothing: the
                // dialog is not dismissed and no callback runs.
                if ( getActivity() == null
                        || getActivity().isDestroyed()
                        || getActivity().isFinishing()) return;

                HmLog.d(TAG,"positiveButton.setOnClickListener", "Y1234 - popping backstack");

                // Dismissal is requested before the callback runs, and the state-loss variant does
                // not throw if the activity has already saved its state.
                dismissAllowingStateLoss();

                if ( positiveClick != null )
                    positiveClick.onClick();
            }
        });

        HmTrackingButton negativeButton = (HmTrackingButton) view.findViewById(R.id.hm_dialog_negative_button);

        // Only setNegativeText feeds this check, because onCreateDialog reads no negative text
        // from the arguments; with no text the button is set to GONE and takes no layout space.
        if ( !Helper.isNullorEmpty(negativeText)) {

            negativeButton.setText(negativeText);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if ( getActivity() == null
                            || getActivity().isDestroyed()
                            || getActivity().isFinishing()) return;

                    HmLog.d(TAG,"negativeClick.setOnClickListener", "Y1234 - popping backstack");

                    dismissAllowingStateLoss();

                    if ( negativeClick != null )
                        negativeClick.onClick();
                }
            });
        } else {
            negativeButton.setVisibility(View.GONE);
        }

        return rootDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null)
        {
            if( getDialog().getWindow() != null) {
                // Sizing the window to the full screen makes the translucent scrim cover the whole
                // display, not just the area of the content.
                getDialog().getWindow().setLayout(UiHelper.getScreenWidth(getActivity()), UiHelper.getScreenHeight(getActivity()));
            }
            getDialog().setCanceledOnTouchOutside(true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mContext = new WeakReference<>(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {

        if ( getActivity() == null
                || getActivity().isDestroyed()
                || getActivity().isFinishing()) return;

        if (getChildFragmentManager() != null) {
            getChildFragmentManager().popBackStackImmediate();
        }

        if (v.getId() == R.id.hm_dialog_positive_button)
        {
            if(positiveClick != null)
                positiveClick.onClick();
        } else {
            if(negativeClick != null)
                negativeClick.onClick();
        }
    }

    /**
     * Callback with no arguments, fired after the matching button has requested dismissal.
     */
    public interface OnDialogClick {
        public void onClick();
    }

    public interface OnDialogBackPressed {
        public void backPressed();
    }

}// Class
