package com.ixvero.android.lib.progress;

/**
 * Accepts updates from the system about being "busy" or not.
 *
 */
public interface HmProgressListener
{
    /**
     * Receives true while busy and false once no longer busy.
     */
    public void onProgressChanged(boolean busy);
}
