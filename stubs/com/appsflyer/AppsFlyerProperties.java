/*
 * Stand-in for AppsFlyer's properties: only the e-mail hashing choice the app passes.
 */
package com.appsflyer;

public class AppsFlyerProperties {
    public enum EmailsCryptType {
        NONE
    }
}
