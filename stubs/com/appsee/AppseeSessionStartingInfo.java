/*
 * Stand-in for the Appsee SDK's session starting details, handed to AppseeListener; the app reads none.
 */
package com.appsee;

public class AppseeSessionStartingInfo {
}
