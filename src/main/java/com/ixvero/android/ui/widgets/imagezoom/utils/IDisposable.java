package com.ixvero.android.ui.widgets.imagezoom.utils;

/**
 * Provides disposable services
 */
public interface IDisposable {

    /**
     * Disposes all components used by this object
     */
    void dispose();
}
