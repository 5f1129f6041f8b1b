/*
 * Stand-in for the Appsee SDK's session start details, handed to AppseeListener; the app reads none.
 */
package com.appsee;

public class AppseeSessionStartedInfo {
}
