/*
 * Plain value object that carries a page-change request: whether to skip, the target step, the
 * current user and whether to update. The five-argument constructor also sets incomeType, which
 * stays null with the four-argument one.
 */
package com.ixvero.android.managers.onboarding;

import com.ixvero.android.managers.login.HmUser;

public class HmChangePageEvent {
    public boolean skip;
    public int step;
    public HmUser user;
    public boolean update;
    public String incomeType;

    public HmChangePageEvent(boolean skip, int step, HmUser currentUser, boolean doUpdate) {
        this.skip = skip;
        this.step = step;
        user = currentUser;
        update = doUpdate;
    }
    public HmChangePageEvent(boolean skip, int step, HmUser currentUser, boolean doUpdate, String type) {
        this.skip = skip;
        this.step = step;
        user = currentUser;
        update = doUpdate;
        incomeType = type;
    }
}
