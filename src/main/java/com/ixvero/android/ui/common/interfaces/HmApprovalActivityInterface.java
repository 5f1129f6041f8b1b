/*
 * Lets an activity expose and update a flag that records whether approval has completed.
 */
package com.ixvero.android.ui.common.interfaces;

public interface HmApprovalActivityInterface {
    boolean getApprovalCompleted();
    void setApprovalCompleted(boolean value);
}
