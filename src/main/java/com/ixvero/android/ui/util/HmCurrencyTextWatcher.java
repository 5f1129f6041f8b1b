/*
 * Formats an EditText's input as a whole-number amount, prefixed with the default locale's
 * currency symbol and grouped by that locale. On each edit, afterTextChanged strips the symbol and
 * separators and parses the digits as a long. A value above the hm_maximum_income resource is
 * rejected by restoring the text captured in beforeTextChanged. Otherwise the field is rewritten
 * as symbol plus grouped number, with the cursor at the end. Because setText calls the watcher
 * again, the isUpdating flag turns that nested call into a no-op. Symbols come from a static map
 * of currency code to symbol, filled lazily from all available locales.
 */
package com.ixvero.android.ui.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.lib.error.HmLog;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reformats the user input so the currency symbol appears in front and the digits are
 * grouped for the default locale.
 */
public class HmCurrencyTextWatcher implements TextWatcher {

    private final static String TAG = HmCurrencyTextWatcher.class.getSimpleName();

    private String current = "";
    /**
     * Weak reference, so the watcher does not keep the field alive; once the field is collected,
     * edits are ignored.
     */
    private final WeakReference<EditText> currency;

    public HmCurrencyTextWatcher(final EditText p_editText) {
        currency = new WeakReference<EditText>(p_editText);
    }

    /**
     * Method that removes all of the non-numeric data from the string so it can be
     * parsed into a long.
     */
    public static String unmaskCurrencyData(String p_masked) {
        // Strips the default locale's symbol, commas, periods and spaces, so "$1,234" becomes "1234". A
        // decimal point is dropped too, which means "12.50" parses as 1250. Any other character
        // stays in and makes Long.parseLong fail.
        String symbol = getCurrencySymbol(Locale.getDefault());
        // The symbol is placed raw inside a character class, so each of its characters is removed
        // on its own; \p{Zs} also removes space separators, such as a no-break space used for
        // grouping.
        String regex = "["+symbol+",.\\p{Zs}]";
        return p_masked.replaceAll(regex, "");
    }

    /**
     * Text as it was before the current edit; it is put back when the new text fails to parse or
     * exceeds the maximum.
     */
    private String holdValue;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        HmLog.d(TAG, "beforeTextChanged", "xxcur - setting hold value: " + s.toString());
        holdValue = s.toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    private int index;
    private boolean deletingDecimalPoint;

    /**
     * Set before this watcher calls setText and cleared by the nested afterTextChanged that the
     * call triggers, so formatted text is not formatted a second time.
     */
    boolean isUpdating = false;

    @Override
    public synchronized void afterTextChanged(Editable p_s) {

        HmLog.d(TAG, "afterTextChanged", "xxcur - setting hold value: " + p_s.toString());

        String s = p_s.toString();
        EditText editText = currency.get();

        HmLog.d(TAG, "afterTextChanged", "xxcur - has editText: " + (editText != null));

        if (editText != null)  {

            HmLog.d(TAG, "afterTextChanged", "xxcur - isUpdating: " + isUpdating);

            // This is the nested call caused by our own setText, so only the flag is reset.
            if (isUpdating) {
                isUpdating = false;
            }
            else {

                try {
                    isUpdating = true;

                    String symbol = getCurrencySymbol(Locale.getDefault());

                    if (symbol != null) {

                        // A field holding only the symbol, e.g. after every digit is deleted, is
                        // cleared completely.
                        if (s.equals(symbol)) {
                            s = "";
                        }

                        HmLog.d(TAG, "afterTextChanged", "xxcur - s = " + s);

                        if (s.length() != 0) {

                            HmLog.d(TAG, "afterTextChanged", "xxcur - s has data and parsing");

                            // Example: typing 5 after "$1,234" gives "$1,2345", which unmasks to
                            // "12345" and parses to 12345; with a "$" symbol and comma grouping it
                            // is then shown as "$12,345".
                            long val = Long.parseLong(unmaskCurrencyData(s));

                            HmLog.d(TAG, "afterTextChanged", "xxcur - parse succeeded: " + val);

                            long maxAllowedValue = HmApplication.getInstance().getResources()
                                    .getInteger(R.integer.hm_maximum_income);

                            // Don't allow numbers that exceed the maximum allowed value
                            if (val > maxAllowedValue) {
                                // Over the limit, the previous text returns unchanged, so the
                                // keystroke that crossed it is discarded.
                                s = holdValue;
                            }
                            else {
                                HmLog.d(TAG, "afterTextChanged", "xxcur - about to format");
                                s = symbol + NumberFormat.getNumberInstance(Locale.getDefault()).format(val);
                                HmLog.d(TAG, "afterTextChanged", "xxcur - formatted: " + s);
                            }
                        }

                        HmLog.d(TAG, "afterTextChanged", "xxcur - setting text");

                        editText.setText(s);

                        HmLog.d(TAG, "afterTextChanged", "xxcur - setting selection");

                        // The cursor goes to the end because reformatting moves separators, so
                        // earlier positions no longer line up.
                        editText.setSelection(s.length());
                    }
                }
                catch (NumberFormatException e) {

                    if (e.getMessage() != null) {
                        HmLog.d(TAG, "afterTextChanged", "xxcur - number format exception: " + e.getMessage());
                    }

                    // Input that still is not a valid long after unmasking, such as letters or too
                    // many digits, reverts to the prior text. isUpdating stays true, so the nested
                    // call from this setText just clears it.
                    editText.setText(holdValue);
                    // Clamps the cursor to the length of the text actually in the field.
                    editText.setSelection(Math.min(holdValue.length(), editText.getText().length()));
                }
            }
        }
    }

    private static final Map<String, String> mLocaleCurrencies = new HashMap<String, String>();

    public static String getCurrencySymbol(Locale locale) {

        String localeCurrency = null;

        // The map is filled only while it is empty; locales whose Currency lookup throws are
        // skipped.
        if (mLocaleCurrencies.size() == 0) {

            for (Locale ll : Locale.getAvailableLocales()) {
                try {
                    Currency currency = Currency.getInstance(ll);
                    mLocaleCurrencies.put(currency.getCurrencyCode(), currency.getSymbol());
                    HmLog.d(TAG, "getCurrencySymbol", currency.getCurrencyCode() + "#" + currency.getSymbol());
                } catch (Exception exc) {
                    // Locale not found
                }
            }
        }

        if (mLocaleCurrencies.size() != 0) {
            Currency currency = Currency.getInstance(locale);

            // Returns null when this locale's currency code is not in the map; afterTextChanged
            // then leaves the text as typed.
            if (mLocaleCurrencies.containsKey(currency.getCurrencyCode())) {
                localeCurrency = mLocaleCurrencies.get(currency.getCurrencyCode());
            }
        }

        return localeCurrency;
    }
}
