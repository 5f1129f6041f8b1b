/*
 * Stand-in for Fabric's kit base class: one SDK (here only Crashlytics) that Fabric.with starts.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
