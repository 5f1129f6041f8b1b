/*
 * A single callback, onNetworkAvailable, that implementers run when the network is available.
 */
package com.ixvero.android.ui.common.interfaces;

public interface INetworkRestoredListener {
    void onNetworkAvailable();
}
