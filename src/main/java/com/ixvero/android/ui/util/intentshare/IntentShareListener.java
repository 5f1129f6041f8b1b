package com.ixvero.android.ui.util.intentshare;

/**
 * Hears how a share chooser ended: the package of the app the user picked, or that the chooser was
 * left without a pick.
 */
public interface IntentShareListener {

    void onCompleted(String packageName);

    void onCanceled();
}
