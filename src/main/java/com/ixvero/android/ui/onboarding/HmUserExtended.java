/*
 * Extends HmUser with monthly income fields and an income type. From these it derives a yearly
 * income, checks whether an income is present, and tells whether the monthly amount differs from
 * its original value.
 */
package com.ixvero.android.ui.onboarding;

import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.managers.login.HmUser;

public class HmUserExtended extends HmUser {
    public Long incomeMonthly;
    public Long incomeMonthlyOriginal;
    public Long incomeYearlyOriginal;
    public String incomeType;

    public boolean isMonthly() {
        // Compares against the R.string.hm_month resource text, so incomeType must hold that exact
        // string. A null type is not monthly.
        return (incomeType != null && (incomeType.equals(HmApplication.getInstance().getString(R.string.hm_month))));
    }

    public boolean isMonthlyDirty() {
        // Clean when both values are null, or both are set and equal; dirty otherwise. For
        // example, 500 against 500 is clean, and 500 against null is dirty.
        boolean isDirty = true;
        if (incomeMonthly == null && incomeMonthlyOriginal == null) {
            isDirty = false;
        } else if (incomeMonthly != null && incomeMonthlyOriginal != null) {
            if (incomeMonthly.equals(incomeMonthlyOriginal)) {
                isDirty = false;
            }
        }
        return isDirty;
    }

    public Long getAnnualizedIncome() {
        // A monthly type multiplies the monthly amount by 12, so 4000 becomes 48000. Otherwise it
        // returns HmUser's getIncome, or 0 when that is missing.
        Long income = 0L;

        if (isMonthly()) {
            income = incomeMonthly != null ? incomeMonthly * 12L : 0L;
        } else if (getIncome() != null) {
            income = getIncome();
        }
        return income;
    }

    public boolean hasIncome() {
        // Needs a type, plus a positive amount in whichever field that type selects.
        boolean hasIncome = true;

        if (incomeType == null) {
            hasIncome = false;
        } else if (isMonthly()) {
            if (incomeMonthly == null || incomeMonthly <= 0) {
                hasIncome = false;
            }
        } else if (getIncome() == null || getIncome() <= 0) {
            hasIncome = false;
        }

        return hasIncome;
    }
}
