/*
 * Shows a full-screen translucent dialog fragment with a title, a message, a single-line text
 * field and positive and negative buttons. Configuration comes from the arguments Bundle filled by
 * the newInstance overloads and from fields set through chained setters. Each edit to the field is
 * copied into the public mInputText. An optional evaluator then decides, from the new text,
 * whether the positive button is marked selected. Button clicks dismiss the dialog and then call
 * the matching callback. Cancelling the dialog calls the back-pressed callback instead.
 */
package com.ixvero.android.ui.util.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.ixvero.android.R;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.controls.HmEditText;
import com.ixvero.android.ui.controls.HmTextView;
import com.ixvero.android.ui.controls.HmTrackingButton;
import com.ixvero.android.ui.util.UiHelper;

import java.lang.ref.WeakReference;

/**
 *
 * A Input Dialog with standard width
 */

public class HmInputDialog extends DialogFragment implements View.OnClickListener{

    /**
     * These argument keys are public, so callers can also build the Bundle themselves.
     */
    public static String KEY_EDIT_TEXT_HINT = "edit_text_hint";

    public static String KEY_EDIT_TEXT_DEFAULT = "edit_text_default";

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

    public String getHintText() {
        return hintText;
    }

    /**
     * The evaluator runs on every text change, including the one caused by the default text during
     * creation. It only toggles the positive button's selected state; clicks on that button still
     * go through.
     */
    public HmInputDialog setEvaluateTextValue(OnEvaluateTextValue evaluateTextValue) {
        this.evaluateTextValue = evaluateTextValue;
        return this;
    }

    public HmInputDialog setHintText(String hintText) {
        this.hintText = hintText;
        return this;
    }

    private String hintText;

    public String getDefaultText() {
        return defaultText;
    }

    /**
     * A value set here takes precedence over KEY_EDIT_TEXT_DEFAULT, because the argument is read
     * only while defaultText is null.
     */
    public HmInputDialog setDefaultText(String defaultText) {
        this.defaultText = defaultText;
        return this;
    }

    private String defaultText;

    private String positiveText;
    private String negativeText;

    private OnEvaluateTextValue evaluateTextValue;

    public OnDialogClick getPositiveClick() {
        return positiveClick;
    }

    public HmInputDialog setPositiveClick(OnDialogClick positiveClick) {
        this.positiveClick = positiveClick;
        return this;
    }

    public OnDialogClick getNegativeClick() {
        return negativeClick;
    }

    public HmInputDialog setNegativeClick(OnDialogClick negativeClick) {
        this.negativeClick = negativeClick;
        return this;
    }

    public OnDialogBackPressed getDialogBackPressed() {
        return dialogBackPressed;
    }

    public HmInputDialog setDialogBackPressed(OnDialogBackPressed dialogBackPressed) {
        this.dialogBackPressed = dialogBackPressed;
        return this;
    }

    public String getPositiveText() {
        return positiveText;
    }

    public HmInputDialog setPositiveText(String positiveText) {
        this.positiveText = positiveText;
        return this;
    }

    public String getNegativeText() {
        return negativeText;
    }

    public HmInputDialog setNegativeText(String negativeText) {
        this.negativeText = negativeText;
        return this;
    }


    private HmEditText inputText;
    /**
     * Holds the latest field contents and starts as "". OnDialogClick passes no value, so a
     * positive callback reads the entered text from here.
     */
    public String mInputText = "";

    /**
     * No KEY_NEGATIVE is stored here, so onCreateDialog falls back to the hm_cancel string and the
     * negative button stays visible.
     */
    public static HmInputDialog newInstance(String title, String message, String positiveText, String editTextHint, String editTextDefault){
        HmInputDialog fragment = new HmInputDialog();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_POSITIVE, positiveText);
        args.putString(KEY_EDIT_TEXT_HINT, editTextHint);
        args.putString(KEY_EDIT_TEXT_DEFAULT, editTextDefault);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Without hint or default keys, the field starts empty and mInputText stays "" until the user
     * types.
     */
    public static HmInputDialog newInstance(String title, String message, String positiveText, String negativeText){
        HmInputDialog fragment = new HmInputDialog();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_POSITIVE, positiveText);
        args.putString(KEY_NEGATIVE, negativeText);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Passing "" as negativeText is what hides the negative button. A null value counts as absent,
     * so Bundle.getString substitutes the hm_cancel string.
     */
    public static HmInputDialog newInstance(String title, String message, String positiveText, String negativeText, String editTextHint, String editTextDefault){
        HmInputDialog fragment = new HmInputDialog();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_POSITIVE, positiveText);
        args.putString(KEY_NEGATIVE, negativeText);
        args.putString(KEY_EDIT_TEXT_HINT, editTextHint);
        args.putString(KEY_EDIT_TEXT_DEFAULT, editTextDefault);
        fragment.setArguments(args);
        return fragment;
    }

    public HmInputDialog show(Activity activity)
    {
        show(activity.getFragmentManager(), "alertDialog");
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // In this class the window is prepared before the arguments are read. If the window is
        // null, null is returned and no fields are filled.
        Dialog rootDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);

        final View view = getActivity().getLayoutInflater().inflate(R.layout.hm_fragment_standard_input_dialog, null);

        Drawable d = new ColorDrawable(Color.BLACK);
        d.setAlpha(130);

        if( rootDialog.getWindow() != null) {
            rootDialog.getWindow().setBackgroundDrawable(d);
            rootDialog.getWindow().setContentView(view);
        } else {
            return null;
        }

        // Get arguments
        if (getArguments() != null) {
            mTitle = getArguments().getString(KEY_TITLE, "");
            mMessage = getArguments().getString(KEY_MESSAGE, "");

            // Bundle.getString returns the fallback both when the key is missing and when it maps
            // to null. These lines run whenever arguments exist, so they replace any values from
            // setPositiveText or setNegativeText. For example, newInstance(t, m, "Save", null)
            // labels the buttons "Save" and the hm_cancel string.
            positiveText = getArguments().getString(KEY_POSITIVE, getResources().getString(R.string.hm_ok));
            negativeText = getArguments().getString(KEY_NEGATIVE, getResources().getString(R.string.hm_cancel));

            mHorizontal = getArguments().getBoolean(KEY_HORIZONTAL, true);

            // hint and default text passed to newInstance, unless set explicitly
            if (hintText == null) {
                hintText = getArguments().getString(KEY_EDIT_TEXT_HINT);
            }
            if (defaultText == null) {
                defaultText = getArguments().getString(KEY_EDIT_TEXT_DEFAULT);
            }
        }

        // Set Title and text
        HmTextView hmTextView = (HmTextView) view.findViewById(R.id.hm_dialog_title_textview);
        hmTextView.setText(mTitle);
        hmTextView = (HmTextView) view.findViewById(R.id.hm_dialog_message_textview);
        hmTextView.setText(mMessage);

        view.findViewById(R.id.hm_standard_alert_dialog_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // The field reference is kept in a member so the text watcher below can read its current
        // contents.
        inputText = (HmEditText) view.findViewById(R.id.standard_dialog_input_edittext);
        inputText.setOnFocusChangeListener(UiHelper.getOnFocusChangeListener());

        final HmTrackingButton positiveButton = (HmTrackingButton) view.findViewById(R.id.hm_dialog_positive_button);
        positiveButton.setText(positiveText);
        // The button is final so the text watcher can update its selected state.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if ( getActivity() == null
                        || getActivity().isDestroyed()
                        || getActivity().isFinishing()) return;

                HmLog.d(TAG,"positiveButton.setOnClickListener", "Y1234 - popping backstack");

                // Dismissal comes before the callback, so the callback sees mInputText as last
                // updated by the watcher.
                dismissAllowingStateLoss();

                if ( positiveClick != null )
                    positiveClick.onClick();
            }
        });

        HmTrackingButton negativeButton = (HmTrackingButton) view.findViewById(R.id.hm_dialog_negative_button);

        // With the defaults above, this hides the button only when an empty negative text was
        // passed explicitly, or when no arguments exist and no setter supplied one.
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

        inputText.setOnFocusChangeListener(UiHelper.getOnFocusChangeListener());
        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Handle input change
                mInputText = inputText.getText().toString();

                if (evaluateTextValue != null) {
                    // For example, an evaluator that requires length of at least 3 leaves the
                    // button unselected for "ab" and selects it for "abc". With no evaluator, the
                    // selected state is never changed here.
                    positiveButton.setSelected(evaluateTextValue.onEvaluate(mInputText));
                }
            }
        });

        // The hint is applied only when Helper.hasData accepts it, so a null or unusable hint
        // leaves the layout's own hint in place.
        if(Helper.hasData(hintText)) {
            inputText.setHint(hintText);
        }

        // Setting the default after the watcher is attached makes afterTextChanged run once, so
        // mInputText and the button's selected state match the pre-filled text from the start.
        if(Helper.hasData(defaultText)) {
            inputText.setText(defaultText);
        }

        return rootDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null)
        {
            if( getDialog().getWindow() != null) {
                // Full-screen window size lets the dimmed background cover the whole display.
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

    /**
     * The system calls this when the dialog is cancelled, for example by the back key. The button
     * handlers use dismissAllowingStateLoss, so they do not reach this callback.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (dialogBackPressed != null)
            dialogBackPressed.backPressed();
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

    public interface OnDialogClick {
        public void onClick();
    }

    /**
     * Return true to mark the positive button as selected for the given text.
     */
    public interface OnEvaluateTextValue {
        public boolean onEvaluate(String value);
    }

    public interface OnDialogBackPressed {
        public void backPressed();
    }

}
