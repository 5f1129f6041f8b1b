/*
 * Empty class with no fields or methods; an instance carries only its type.
 */
package com.ixvero.android.events;

public class FilterRequestEvent {
}
