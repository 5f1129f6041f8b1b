/*
 * Declares an interface with no methods or constants.
 */
package com.ixvero.android.lib.tracker;

public interface TrackerHelperInterface {

}
