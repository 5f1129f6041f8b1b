/*
 * A single callback for implementers to run when Play services are restored.
 */
package com.ixvero.android.ui.common.interfaces;

public interface IPlayServicesRestoredListener {
    void onPlayServicesRestored();
}
