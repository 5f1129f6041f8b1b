/*
 * Declares getters and setters for an entity list adapter's initialized flag, scroll state and
 * toolbar cell height.
 */
package com.ixvero.android.ui.common.adapters;

public interface IEntityListAdapter {
    /**
     * Java makes these interface fields public static final constants, separate from whatever
     * implementations return through the getters.
     */
    boolean mInitialized = false;
    int mScrollState = 0;
    int toolbarCellHeight = 0;

    boolean getInitialized();
    int getScrollState();
    int getToolbarCellHeight();

    void setInitialized(boolean value);
    void setScrollState(int value);
    void setToolbarCellHeight(int value);
}
