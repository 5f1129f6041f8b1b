/*
 * Pairs a property set with a unit set in one public holder.
 */
package com.ixvero.android.managers.listing;

public class HmPropertyUnitSet {
	public HmPropertySet		propertySet;
	public HmUnitSet			unitSet;
}
