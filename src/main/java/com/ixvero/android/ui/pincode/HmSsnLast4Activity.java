/*
 * Asks the user to re-enter the last four digits of an SSN in four one-character fields and tells
 * the calling activity whether they match the value passed in the launching intent. Each field's
 * TextWatcher keeps its field to one digit and moves focus forward when a digit is entered or back
 * when the field is emptied. Typing into the fourth field, or pressing Done or Enter in any field,
 * runs performNext, which joins the fields and compares them with the expected value. A match sets
 * RESULT_OK and finishes; a short or wrong code shakes the digit row and vibrates; Back sets
 * RESULT_CANCELED. The mIgnore flags are shared by setCode, the delete-key event handler and the
 * watchers, so that text changes made by the code are not treated as user typing, while
 * mCurrentEditText, kept by the focus listener, tells the delete-key handler which field is
 * active.
 */
package com.ixvero.android.ui.pincode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.tracker.HmAppSee;
import com.ixvero.android.lib.tracker.HmTrackAs;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.HmBaseActivity;
import com.ixvero.android.ui.controls.BackLinearLayout;
import com.ixvero.android.ui.controls.HmEditText;
import com.ixvero.android.ui.controls.HmTextView;
import com.ixvero.android.ui.util.UiHelper;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;

/**
 * Launched through getIntent, so the expected digits and the tracking category arrive as extras;
 * the result code is the only output, with an empty intent on success.
 */
public class HmSsnLast4Activity extends HmBaseActivity {


    /**
     * Extra keys written by getIntent and read back in onCreate.
     */
    public static String KEY_LAST_SSN = "LastSsn4";
    public static String KEY_CATEGORY = "KEY_CATEGORY";
    public static String KEY_WAS_RESET = "KEY_WAS_RESET";
    private static String TAG = HmSsnLast4Activity.class.getSimpleName();
    private String SUB_CATEGORY = "PIN_CODE";
    private BackLinearLayout mainLayout;
    private HmTextView pincodeTitleTextView;
    private LinearLayout digitsLayout;
    private String mLastSsn4;
    private String pinCode = "";
    private int mAnimationDuration = 500;
    private HmEditText digit1;
    private HmEditText digit2;
    private HmEditText digit3;
    private HmEditText digit4;
    /**
     * Holds the four fields in order, so index i here is the same as the Integer tag set on the
     * i-th field; the focus listener and the delete-key handler rely on that match.
     */
    private ArrayList<HmEditText> editTexts = new ArrayList<HmEditText>();
    /**
     * One flag per field index; while a flag is true, that field's watcher consumes the next
     * change without acting and clears the flag, so one flag covers exactly one afterTextChanged
     * call.
     */
    private boolean[] mIgnore = new boolean[4];

    /**
     * Last field to gain focus, set by mFocusChangeListener; it stays null until the first focus
     * change.
     */
    public HmEditText mCurrentEditText;
    public InputMethodManager imm;
    private String mCategory;

    /**
     * Builds the launch intent; lastSsn4 is the value the entry must equal, and category is passed
     * on to the tracking events.
     */
    public static Intent getIntent(Context context, String lastSsn4, String category) {
        Intent it = new Intent(context, HmSsnLast4Activity.class);
        it.putExtra(KEY_CATEGORY, category);
        it.putExtra(KEY_LAST_SSN, lastSsn4);
        return it;
    }

    /**
     * onCreate reassigns mLastSsn4 from the intent extra, so a value set here before onCreate is
     * replaced; only a call after onCreate changes what performNext compares against.
     */
    public void setLastSsn4(String last4) {
        this.mLastSsn4 = last4;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Either extra may be absent and then reads as null; a null expected value makes every
        // entry fail in performNext.
        mCategory = getIntent().getStringExtra(KEY_CATEGORY);
        mLastSsn4 = getIntent().getStringExtra(KEY_LAST_SSN);

        setContentView(R.layout.activity_ssn_last4);

        imm = (InputMethodManager) HmApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);

        mainLayout = (BackLinearLayout) findViewById(R.id.hm_pincode_top_layout);
        mainLayout.setActivity(this);

        mainLayout.setVisibility(View.VISIBLE);

        pincodeTitleTextView = (HmTextView) findViewById(R.id.hm_pincode_title);

        digitsLayout = (LinearLayout) findViewById(R.id.hm_digits_layout);

        digit1 = (HmEditText) findViewById(R.id.hm_pincode_digit_1);
        digit2 = (HmEditText) findViewById(R.id.hm_pincode_digit_2);
        digit3 = (HmEditText) findViewById(R.id.hm_pincode_digit_3);
        digit4 = (HmEditText) findViewById(R.id.hm_pincode_digit_4);

        editTexts.add(digit1);
        editTexts.add(digit2);
        editTexts.add(digit3);
        editTexts.add(digit4);

        // The tags are the field indexes 0 to 3 and are cast back to Integer by the focus listener
        // and the delete-key handler.
        digit1.setTag(0);
        digit2.setTag(1);
        digit3.setTag(2);
        digit4.setTag(3);

        digit1.setRawInputType(Configuration.KEYBOARD_12KEY); // or set inputType
        digit2.setRawInputType(Configuration.KEYBOARD_12KEY); // or set inputType
        digit3.setRawInputType(Configuration.KEYBOARD_12KEY); // or set inputType
        digit4.setRawInputType(Configuration.KEYBOARD_12KEY); // or set inputType

        digit1.setOnFocusChangeListener(mFocusChangeListener);
        digit1.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                int ndx = 0;

                // if ignore then return
                if (mIgnore[ndx]) {
                    // must turn off until return to user action
                    mIgnore[ndx] = false;
                    // must break to perform no further action if ignored
                    return;
                }


                HmLog.d(TAG, "digit1 - afterTextChanged", "Entered after ignore ");

                // Worked example: the field shows "5" with the cursor after it. Typing "7" gives
                // "57" with the selection at 2, so iPos is 0 and "5" is removed. Typing before the
                // digit gives "75" with the selection at 1, so iPos is 1 and "5" is removed again.
                // Either way the new digit stays.
                int iLen = editable.length();
                // drop the old digit: the one after the cursor if it sits at 1, else the first
                int iPos = digit1.getSelectionStart() == 1 ? 1 : 0;

                if (iLen > 1) {
                    // Changing the editable calls this watcher again, now with one character, and
                    // that second call takes the branch that moves focus.
                    editable.delete(iPos, iPos + 1);
                } else if (editable.length() > 0) {
                    HmLog.d(TAG, "digit1 - afterTextChanged", "digit2.requestFocus ");
                    // digit1 has no branch for an empty field because there is no earlier field to
                    // step back to.
                    digit2.requestFocus();
                }

            }
        });

        digit2.setOnFocusChangeListener(mFocusChangeListener);
        digit2.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                int ndx = 1;

                // if ignore then return
                if (mIgnore[ndx]) {
                    // must turn off until return to user action
                    mIgnore[ndx] = false;
                    // must break to perform no further action if ignored
                    return;
                }


                HmLog.d(TAG, "digit2 - afterTextChanged", "Entered after ignore ");

                int iLen = editable.length();
                int iPos = digit2.getSelectionStart() == 1 ? 1 : 0;

                if (iLen > 1) {
                    editable.delete(iPos, iPos + 1);
                } else if (editable.length() > 0) {
                    HmLog.d(TAG, "digit2 - afterTextChanged", "digit3.requestFocus ");
                    digit3.requestFocus();
                } else {
                    // The field was emptied, so focus returns to the previous field.
                    HmLog.d(TAG, "digit2 - afterTextChanged", "digit1.requestFocus ");
                    digit1.requestFocus();
                }
            }
        });
        digit3.setOnFocusChangeListener(mFocusChangeListener);
        digit3.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {


                int ndx = 2;

                // if ignore then return
                if (mIgnore[ndx]) {
                    // must turn off until return to user action
                    mIgnore[ndx] = false;
                    // must break to perform no further action if ignored
                    return;
                }


                HmLog.d(TAG, "digit3 - afterTextChanged", "Entered after ignore ");


                int iLen = editable.length();
                int iPos = digit3.getSelectionStart() == 1 ? 1 : 0;

                if (iLen > 1) {
                    editable.delete(iPos, iPos + 1);
                } else if (editable.length() > 0) {
                    HmLog.d(TAG, "digit3 - afterTextChanged", "digit4.requestFocus ");
                    digit4.requestFocus();
                } else {
                    HmLog.d(TAG, "digit3 - afterTextChanged", "digit2.requestFocus ");
                    digit2.requestFocus();
                }
            }
        });
        digit4.setOnFocusChangeListener(mFocusChangeListener);
        digit4.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                int ndx = 3;

                // if ignore then return
                if (mIgnore[ndx]) {
                    // must turn off until return to user action
                    mIgnore[ndx] = false;
                    // must break to perform no further action if ignored
                    return;
                }


                HmLog.d(TAG, "digit4 - afterTextChanged", "Entered after ignore ");


                int iLen = editable.length();
                int iPos = digit4.getSelectionStart() == 1 ? 1 : 0;

                if (iLen > 1) {
                    editable.delete(iPos, iPos + 1);
                } else if (editable.length() > 0) {
                    HmLog.d(TAG, "digit4 - afterTextChanged", "before performNext length = " + editable.length());
                    // A digit in the last field submits at once, without a Done press.
                    performNext();
                } else {
                    HmLog.d(TAG, "digit4 - afterTextChanged", "digit3.requestFocus ");
                    digit3.requestFocus();
                }
            }
        });

        digit1.setOnEditorActionListener(mEditActionListener);
        digit2.setOnEditorActionListener(mEditActionListener);
        digit3.setOnEditorActionListener(mEditActionListener);
        digit4.setOnEditorActionListener(mEditActionListener);

        digit1.requestFocus();

        HmLog.d(TAG, "onCreate", "bbbbb - showing keyboard");
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);


        setMainView();
    }

    /**
     * Shared by all four fields, so Done or Enter in any of them submits whatever has been typed
     * so far; a partial code leads to the error feedback.
     */
    TextView.OnEditorActionListener mEditActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

            // Soft keyboards report Done with a null event, while a hardware Enter arrives as a
            // key event; only its ACTION_DOWN counts, so one press does not submit twice on down
            // and up.
            if ((actionId == EditorInfo.IME_ACTION_DONE && event == null) ||
                    (event != null &&
                    event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                    event.getAction() == KeyEvent.ACTION_DOWN)) {
                HmLog.d(TAG, "onEditorAction", "IME done");
                performNext();
            }
            // Returning false leaves the action unconsumed, so the default editor handling still
            // runs.
            return false;

        }

    };


    View.OnFocusChangeListener mFocusChangeListener = new View.OnFocusChangeListener() {

        @Override

        public void onFocusChange(View v, boolean hasFocus) {

            HmEditText field = (HmEditText) v;

            if (field != null) {
                // Moving the cursor to the end on focus means a digit typed into a filled field
                // lands at position 1, leaving the selection at 2, so the watcher drops the old
                // first character.
                field.setSelection(field.getText().length());

                mCurrentEditText = editTexts.get((Integer) field.getTag());

            }

        }

    };

    /**
     * Sets the prompt and clears all four fields through setCode, which leaves focus on the first
     * field.
     */
    private void setMainView() {

        pincodeTitleTextView.setText(getString(R.string.hm_enter_last_4_ssn));

        pinCode = "";
        setCode(pinCode);

        editTexts.get(0).requestFocus();

    }

    private void performNext() {

        String code = getCode();

        HmLog.d(TAG, "performNext", "Entered - code length = " + code.length());

        // Each watcher trims its field to at most one character, so length 4 means every field
        // holds one digit; anything shorter means at least one field is empty.
        if (code.length() != 4) {

            HmLog.d(TAG, "performNext", "Code failed != 4 ");

            produceErrorFeedback();
        } else {

            pinCode = getCode();

            // Plain string equality, so the digits must match in order; the null check comes
            // first, so a null expected value fails without throwing.
            if (mLastSsn4 != null && mLastSsn4.equals(pinCode)) {

                HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("ENTRY_SUCCESS", mCategory, "PINCODE").build());

                // return intent
                Intent returnIntent = new Intent();

                // Only the result code carries meaning; the returned intent has no extras.
                setResult(Activity.RESULT_OK, returnIntent);

                finish();

            } else {

                HmLog.d(TAG, "performNext", "Code match failed ");

                HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("ENTRY_FAILED", mCategory, "PINCODE").build());

                // On a mismatch the four fields keep their digits; only pinCode is reset.
                produceErrorFeedback();

                pinCode = "";
            }

        }

    }

    /**
     * Concatenates in field order, so fields holding "1", "2", "" and "4" give "124", of length 3.
     */
    private String getCode() {

        return digit1.getText().toString() +
                digit2.getText().toString() +
                digit3.getText().toString() +
                digit4.getText().toString();
    }

    private void setCode(String code) {

        HmLog.d(TAG, "setCode", "Entered ");

        // Characters past index 3 are not used, and missing positions are cleared; for example
        // "12" fills fields 0 and 1 and empties fields 2 and 3.
        char[] chrs = code.toCharArray();
        for (int i = 0; i < 4; i++) {
            // Set before setText so that the watcher call caused by this change neither trims the
            // field nor moves focus.
            mIgnore[i] = true;

            if (i > chrs.length - 1) {

                editTexts.get(i).setText("");

            } else {
                editTexts.get(i).setText(String.valueOf(chrs[i]));
            }
        }

        // Focus is placed here after filling because the suppressed watchers left it wherever it
        // was.
        editTexts.get(0).requestFocus();
    }

    private void produceErrorFeedback() {

        // Shakes the digit row and vibrates for 500 ms; the same feedback is used for a short code
        // and a wrong code.
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.hm_shake);
        digitsLayout.startAnimation(anim);

        ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);

    }

    @Override
    protected void onPause() {

        // Hides the keyboard that onCreate forced open, so it does not stay up after this screen
        // leaves the foreground.
        UiHelper.hideKeyboard(this);
        super.onPause();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    /**
     * Receives GenericEvent from the EventBus; only the "DelKeyPressed" signal is handled, and
     * other signals are just logged.
     */
    @Override
    @Subscribe
    public void onEvent(GenericEvent event) {

        HmLog.d(TAG, "onEvent", "GenericEvent - event.signalText = " + event.signalText);

        if (event.signalText.equals("DelKeyPressed")) {

            HmLog.d(TAG, "onEvent", "GenericEvent = DelKeyPressed ");

            if (mCurrentEditText != null) {

                int value = (Integer) mCurrentEditText.getTag();

                HmLog.d(TAG, "onEvent", "GenericEvent - value = " + value);

                // Delete in an empty field steps back one field; in the first field, or in a field
                // that still holds a digit, nothing more happens here.
                if (value > 0) {
                    if (Helper.isNullorEmpty(editTexts.get(value).getText().toString())) {
                        // Flags the previous field so its watcher skips the next change it sees;
                        // that change then neither trims the field nor moves focus.
                        mIgnore[value - 1] = true;
                        editTexts.get(value - 1).requestFocus();

                        HmLog.d(TAG, "onEvent", "GenericEvent - request focus  value -1 = " + (value - 1));
                    }
                }
            }

        }

    }

    @Override
    public void onBackPressed() {
        // Marks the exit as cancelled, as distinct from RESULT_OK on a match.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

}
