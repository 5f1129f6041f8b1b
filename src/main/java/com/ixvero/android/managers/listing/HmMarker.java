/*
 * An empty class with no fields, methods or behavior of its own.
 */
package com.ixvero.android.managers.listing;

public class HmMarker {
}
