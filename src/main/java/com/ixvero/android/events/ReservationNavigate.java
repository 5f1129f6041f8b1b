/*
 * Carries a page string and, only through the second constructor, a BigDecimal amount; otherwise
 * amount stays null.
 */
package com.ixvero.android.events;

import java.math.BigDecimal;

public class ReservationNavigate {
    public BigDecimal amount;
    public String page;


    public ReservationNavigate(String page)
    {
        this.page = page;
    }
    public ReservationNavigate(String page, BigDecimal amount)
    {
        this.page = page;
        this.amount = amount;
    }
}
