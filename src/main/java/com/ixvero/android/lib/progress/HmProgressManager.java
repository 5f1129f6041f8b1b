package com.ixvero.android.lib.progress;

/**
 * Counts the operations in progress and tells its listener when the app becomes busy (the first
 * begin) and idle again (the matching last end).
 */
public class HmProgressManager {

    private int busyCount;
    private HmProgressListener listener;

    public synchronized void setListener(HmProgressListener listener) {
        this.listener = listener;
    }

    public synchronized void begin() {
        if (busyCount++ == 0 && listener != null) {
            listener.onProgressChanged(true);
        }
    }

    public synchronized void end() {
        if (busyCount > 0 && --busyCount == 0 && listener != null) {
            listener.onProgressChanged(false);
        }
    }
}
