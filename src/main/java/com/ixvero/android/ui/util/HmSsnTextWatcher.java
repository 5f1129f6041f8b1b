/*
 * Formats a social security number field as the user types, adding a dash once three or six
 * characters are present, and offers static helpers to strip, format and mask a number.
 * beforeTextChanged records whether an edit removes exactly a dash. afterTextChanged reads that
 * flag so a deleted dash is not put straight back, then rewrites the field and restores the
 * cursor.
 */
package com.ixvero.android.ui.util;

import android.text.Editable;
import android.text.TextWatcher;

import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.controls.HmEditText;

import java.lang.ref.WeakReference;

public class HmSsnTextWatcher implements TextWatcher {

    private static final String TAG = HmSsnTextWatcher.class.getSimpleName();
    /**
     * Held weakly so the watcher does not keep the field alive; afterTextChanged reads it on every
     * edit.
     */
    WeakReference<HmEditText> mWeakEditText;
    private OnTextChangedListener onTextChangedListener;
    private boolean spaceDeleted;

    public void setOnTextChangedListener(OnTextChangedListener onTextChangedListener) {
        this.onTextChangedListener = onTextChangedListener;
    }

    public HmSsnTextWatcher(HmEditText editText) {
        mWeakEditText = new WeakReference<HmEditText>(editText);
    }

    public static String unMask(String ssn) {
        // Keeps only ASCII digits, so "123-45-6789" becomes "123456789".
        return ssn.replaceAll("[^0-9]", "");
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
        // True only when the replaced range is exactly one dash; typing replaces an empty range,
        // so this gives false.
        spaceDeleted = "-".equals(s.subSequence(start, start+count).toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
        HmEditText editText = mWeakEditText.get();
        // Detached before setText so the rewrite does not re-enter this method, and attached again
        // at the end.
        editText.removeTextChangedListener(this);
        int selectionStart = editText.getSelectionStart();
        String formattedText = formatText(s);
        editText.setText(formattedText);
        // Shifts the cursor by the number of added characters: typing "123" with the cursor at 3
        // gives "123-", so 4 - 3 + 3 puts it after the dash.
        editText.setSelection(formattedText.length() - s.length() + selectionStart);

        if (spaceDeleted) {
            spaceDeleted = false;
        }
        if (onTextChangedListener != null) {
            onTextChangedListener.textChanged();
        }
        editText.addTextChangedListener(this);
    }

    private String formatText(CharSequence s) {
        StringBuilder formattedString = new StringBuilder();
        // Lengths count the raw text, earlier dashes included, so "123" and "123-45" each get a
        // dash appended.
        if (s.length() == 3 || s.length() == 6) {
            if (!spaceDeleted) {
                formattedString.append(s).append("-");
            } else {
                formattedString.append(s);
            }
        }
        else {
            formattedString.append(s);
        }
        return formattedString.toString();
    }

    public static String formatSsn(String ssn) {
            String formattedText;
            if (Helper.isNullorEmpty(ssn)) {
                formattedText = "";
            }
            else {
                StringBuilder formattedString = new StringBuilder();
                // Inserts dashes before indexes 3 and 5, so "123456789" becomes "123-45-6789".
                for (int count =0; count < ssn.length(); count++) {
                    if (count ==3 || count ==5 )
                        formattedString.append("-");
                    formattedString.append(ssn.charAt(count));
                }
                formattedText = formattedString.toString();
            }

            return formattedText;
    }

    public static String maskSsn(String ssn) {
        String mskSsn = ssn;
        // Only a nine-character string is masked, keeping its last four characters; any other
        // length comes back unchanged.
        if (mskSsn.length() == 9) {
            mskSsn = "***-**-" + mskSsn.substring(5, 9);
        }

        return mskSsn;
    }

    public interface OnTextChangedListener {
        void textChanged();
    }

}
