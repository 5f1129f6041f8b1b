/*
 * Plain alert record with public fields. Its identity for equals and hashCode rests only on
 * alertId, userId, tableId and alertType, so two alerts that differ only in dates or categories
 * compare equal.
 */
package com.ixvero.android.managers.core;

import java.util.GregorianCalendar;

public class HmAlert {

    public Long alertId;
    public Long userId;
    public Long tableId;

    public String alertType;
    public GregorianCalendar completedDate, alertDate;
    public String category, subCategory;

    public HmAlert () { }

    public HmAlert (Long alertId, Long userId, Long tableId, String alertType, GregorianCalendar completedDate, GregorianCalendar alertDate, String category, String subCategory) {
        this.alertId = alertId;
        this.userId = userId;
        this.tableId = tableId;
        this.alertType = alertType;
        this.completedDate = completedDate;
        this.alertDate = alertDate;
        this.category = category;
        this.subCategory = subCategory;
    }

    /**
     * Shallow copy: the two GregorianCalendar fields are shared with the original, so changing a
     * date through the copy also changes the source.
     */
    @Override
    public HmAlert clone() {
        return new HmAlert(this.alertId, this.userId, this.tableId, this.alertType,
                this.completedDate, this.alertDate, this.category, this.subCategory);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HmAlert hmAlert = (HmAlert) o;

        return !(hmAlert == null
                || !eq(alertId, hmAlert.alertId)
                || !eq(userId, hmAlert.userId)
                || !eq(tableId, hmAlert.tableId)
                || !eq(alertType, hmAlert.alertType)
                );
    }

    /**
     * Uses the same four fields as equals with the usual 31 multiplier and counts null as 0, so
     * equal alerts hash alike.
     */
    @Override
    public int hashCode() {
        int result = hash(alertId);
        result = 31 * result + hash(userId);
        result = 31 * result + hash(tableId);
        result = 31 * result + hash(alertType);
        return result;
    }

    /**
     * Null-aware equality: two nulls are equal, and a null never equals a non-null value.
     */
    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private static int hash(Object o) {
        return o == null ? 0 : o.hashCode();
    }

}
