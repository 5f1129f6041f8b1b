/*
 * Masks phone input in an HmEditText to the (###) ###-#### form as the user types. Static helpers
 * strip non-digits and format a string with either the parentheses mask or the hyphen mask.
 * onTextChanged rebuilds the masked text from the digits, writes it back with setText, places the
 * cursor, sets the field's mIgnoreSelection flag, then notifies an optional listener. The
 * isUpdating flag makes the callback fired by that setText only record the new digits in old.
 * Reformatting can be switched off with setEditsDisabled or skipped through the public mIgnore
 * flag.
 */
package com.ixvero.android.ui.util;

import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.ui.controls.HmEditText;

import java.lang.ref.WeakReference;

/**
 * Class that handles reformatting of user input so it fits the (###) ###-#### mask.
 */
public class HmPhoneTextWatcher implements TextWatcher {

    private final static String TAG = HmPhoneTextWatcher.class.getSimpleName();

    public static final String PARENS_MASK = "(###) ###-####";
    public static final String HYPHENS_MASK = "###-###-####";

    private boolean editsDisabled = false;

    private boolean isUpdating;
    /**
     * Digits of the last formatted text; comparing them with the new digits tells an insertion
     * from a deletion.
     */
    private String old = "";
    private WeakReference<HmEditText> phoneTextView;
    public boolean mIgnore;

    private OnPhoneTextChangedListener onPhoneTextChangedListener;

    public HmPhoneTextWatcher(HmEditText editPhone) {
        phoneTextView = new WeakReference<>(editPhone);
    }

    public HmPhoneTextWatcher(HmEditText editText, OnPhoneTextChangedListener p_onPhoneTextChangedListener) {
        phoneTextView = new WeakReference<>(editText);
        onPhoneTextChangedListener = p_onPhoneTextChangedListener;
    }

    public boolean isEditsDisabled() {
        return editsDisabled;
    }

    public void setEditsDisabled(boolean editsDisabled) {
        this.editsDisabled = editsDisabled;
    }

    public void setOnPhoneTextChangedListener(OnPhoneTextChangedListener p_onPhoneTextChangedListener) {
        onPhoneTextChangedListener = p_onPhoneTextChangedListener;
    }

    public static String unmaskPhoneData(String phone) {
        if (phone == null) {
            return null;
        }
        else {
            // Keeps only digits; e.g. "(555) 123-4567" becomes "5551234567", and an empty or
            // all-symbol string becomes "".
            return phone.replaceAll("[^0-9]*", "");
        }
    }

    public static String formatParensString(String p_phoneText) {
        return getFormatWithMask(p_phoneText, PARENS_MASK);
    }

    public static String formatHyphensString(String p_phoneText) {
        return getFormatWithMask(p_phoneText, HYPHENS_MASK);
    }

    @NonNull
    private static String getFormatWithMask(String p_phoneText, String p_mask) {

        String str = HmPhoneTextWatcher.unmaskPhoneData(p_phoneText);
        String tempMask = "";

        int i = 0;
        // Example: digits "55512" with PARENS_MASK give "(555) 12". A leading literal is still
        // emitted for empty input, so "" gives "(".
        for (char m: p_mask.toCharArray()) {

            if (m == '#') {
                // break when we run out of characters in the text to match # against. This way
                // we don't add more characters than were in the original string.
                if (i < str.length()) {
                    tempMask += "" + str.charAt(i);
                    i++;
                }
                else {
                    break;
                }
            }
            else {
                tempMask += m;
            }
        }

        return tempMask;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        HmLog.d(TAG, "onTextChanged", "PHTX1");

        HmLog.d(TAG, "onTextChanged", "PHTX1 - entered");
        HmLog.d(TAG, "onTextChanged", "PHTX1 - start: " + start);
        HmLog.d(TAG, "onTextChanged", "PHTX1 - before: " + before);
        HmLog.d(TAG, "onTextChanged", "PHTX1 - count: " + count);

        if (editsDisabled) {
            HmLog.d(TAG, "onTextChanged", "PHTX1 - editsDisabled: " + editsDisabled);
            return;
        }

        if (mIgnore) {
            HmLog.d(TAG, "onTextChanged", "PHTX1 - mIgnore: " + mIgnore);
            return;
        }

        HmEditText editText = phoneTextView.get();

        if (editText != null) {

            String str = HmPhoneTextWatcher.unmaskPhoneData(s.toString());

            String tempMask = "";

            if (!isUpdating) {

                int i = 0;
                int added = 0;
                int ndx = -1;

                // Grows by one for each literal inserted at or after the edit start, so added
                // counts the mask characters that end up before the cursor.
                int cursorMax = start;

                for (char m: PARENS_MASK.toCharArray()) {

                    ndx++;

                    // On a deletion, the walk reaches the charAt failure as soon as the digits run
                    // out, so trailing literals are dropped: "555" gives "(555)" minus the ")",
                    // i.e. "(555". On an insertion, "555" gives "(555) ". If the digit count is
                    // unchanged, for example when a separator was deleted, every position takes a
                    // digit and the result is bare digits.
                    if (m == '#' || str.length() == old.length() || (str.length() < old.length() && str.length() == i)) {
                        try {
                            tempMask += "" + str.charAt(i);
                            i++;
                        } catch (Exception ex) {
                            // charAt past the last digit throws, which ends the walk.
                            break;
                        }

                    } else {

                        tempMask += m;

                        // Example: typing 5 into an empty field (start 0) adds "(" before the
                        // cursor, so added becomes 1; the text becomes "(5) ".
                        if (ndx + 1 > start && ndx <= cursorMax) {
                            cursorMax++;
                            added++;
                        }
                    }
                }

                isUpdating = true;

                HmLog.d(TAG, "onTextChanged", "PHTX1 - setText: " + tempMask);

                editText.setText(tempMask);

                HmLog.d(TAG, "onTextChanged", "PHTX1 - after setText: " + tempMask);

                if (count != 0) {

                    HmLog.d(TAG, "onTextChanged", "PHTX1 - added: " + added);
                    HmLog.d(TAG, "onTextChanged", "PHTX1 - start + added + 1: " + (start + added + 1));
                    HmLog.d(TAG, "onTextChanged", "PHTX1 - tempMask.length(): " + tempMask.length());
                    HmLog.d(TAG, "onTextChanged", "PHTX1 - Math.min(start + added + 1, tempMask.length()): " + Math.min(start + added + 1, tempMask.length()));
                    // Continuing that example, the cursor goes to min(0 + 1 + 1, 4) = 2, just
                    // after the 5.
                    editText.setSelection(Math.min(start + added + 1, tempMask.length()));
                    editText.mIgnoreSelection = true;
                }
                else {

                    // Deletion path: scans back from the edit start past mask characters, so the
                    // cursor lands right after the nearest remaining digit.
                    int currPos = Math.min(start, tempMask.length());

                    if (tempMask.length() > 0 && currPos > -1) {
                        for (int j = currPos; j > 0; j--) {

                            String posChar = tempMask.substring(j - 1, j);

                            if (!PARENS_MASK.contains(posChar)) {
                                currPos = j;
                                HmLog.d(TAG, "onTextChanged", "PHTX1 - setting currPos: " + currPos);
                                break;
                            }
                        }
                    }

                    HmLog.d(TAG, "onTextChanged", "PHTX1 - setting position - currPos: " + currPos);
                    HmLog.d(TAG, "onTextChanged", "PHTX1 - setting position - tempMask.length(): " + tempMask.length());

                    editText.setSelection(getCurrentSelectionPosition(currPos, tempMask.length()));
                    editText.mIgnoreSelection = true;
                }

                if (onPhoneTextChangedListener != null) {
                    onPhoneTextChangedListener.onTextChanged();
                }
            }
            else {

                HmLog.d(TAG, "onTextChanged", "PHTX1 - isUpdating: " + isUpdating);

                // Runs for the callback triggered by our own setText; it only stores the digits
                // for the next comparison.
                old = str;
                isUpdating = false;
            }
        }
    }

    /**
     * Scans the field's current text the same way as the deletion path in onTextChanged. Returns
     * the position just after the nearest non-mask character at or before the cursor, 0 if the
     * field is gone, or -1 if only mask characters precede it. E.g. on "(555) 1" with cursor 6, it
     * skips " " and ")" and returns 4.
     */
    public int getPriorNonMaskPosition(int currentCursorPosition) {

        HmLog.d(TAG, "getPriorNonMaskPosition", "PHTX1 - Entering");

        EditText editText = phoneTextView.get();

        if (editText == null) {
            return 0;
        }

        String tempMask = editText.getText().toString();

        int currPos = Math.min(currentCursorPosition, tempMask.length());

        if (tempMask.length() > 0 && currPos > -1) {
            for (int j = currPos; j > 0; j--) {

                String posChar = tempMask.substring(j - 1, j);

                if (!PARENS_MASK.contains(posChar)) {
                    HmLog.d(TAG, "getPriorNonMaskPosition", "PHTX1 - returning position: " + j);
                    return j;
                }
            }
        }

        return -1;
    }

    /**
     * Clamps a cursor position into 0..currLen, so setSelection never gets an index outside the
     * text.
     */
    private int getCurrentSelectionPosition(int currPos, int currLen) {

        int newPosition = currPos;

        newPosition = Math.max(newPosition, 0);

        newPosition = Math.min(newPosition, currLen);

        return newPosition;
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Called after each reformat done by onTextChanged, but not for the nested update that setText
     * causes.
     */
    public interface OnPhoneTextChangedListener {
        public void onTextChanged();
    }
}
