package com.ixvero.android.lib.progress;

/**
 * The application's progress manager; HmApplication only declares a field of this type.
 */
public class HmProgressManager {
}
