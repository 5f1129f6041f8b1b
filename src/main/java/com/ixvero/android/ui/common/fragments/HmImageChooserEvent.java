/*
 * Defines an empty class with only a no-argument constructor, so an instance carries nothing but
 * its type.
 */
package com.ixvero.android.ui.common.fragments;

public class HmImageChooserEvent {

    public HmImageChooserEvent(){}
}
