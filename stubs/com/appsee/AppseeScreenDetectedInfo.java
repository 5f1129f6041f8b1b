/*
 * Stand-in for the Appsee SDK's screen detection details, handed to AppseeListener; the app reads none.
 */
package com.appsee;

public class AppseeScreenDetectedInfo {
}
