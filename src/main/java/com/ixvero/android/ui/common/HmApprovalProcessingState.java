package com.ixvero.android.ui.common;

import java.io.Serializable;

/**
 * Progress of the pre-approval processing screen, stored so that it resumes where it stopped.
 */
public class HmApprovalProcessingState implements Serializable {

    static final long serialVersionUID = 5214789632541236987L;

    public int step;
    public int elapsedSeconds;
    public boolean submitted;
}
