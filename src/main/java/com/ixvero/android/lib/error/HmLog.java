/*
 * Thin wrapper over android.util.Log: each level writes under the given tag, with the message
 * prefixed by the calling method's name through format.
 */
package com.ixvero.android.lib.error;

import android.util.Log;

/**
 * Logging helper: every line carries the tag, the method it comes from and the message.
 */
public final class HmLog {

    private HmLog() {
    }

    /**
     * The class's simple name, the same form the TAG constants in these classes use.
     */
    public static String buildTag(Class<?> cls) {
        return cls.getSimpleName();
    }

    public static void v(String tag, String method, String msg) {
        Log.v(tag, format(method, msg));
    }

    public static void d(String tag, String method, String msg) {
        Log.d(tag, format(method, msg));
    }

    public static void i(String tag, String method, String msg) {
        Log.i(tag, format(method, msg));
    }

    public static void e(String tag, String method, String msg) {
        Log.e(tag, format(method, msg));
    }

    /**
     * A null throwable logs an empty message; otherwise the message is its toString, and the stack
     * trace follows.
     */
    public static void e(String tag, String method, Throwable t) {
        Log.e(tag, format(method, t == null ? "" : t.toString()), t);
    }

    public static void e(String tag, String method, String msg, Throwable t) {
        Log.e(tag, format(method, msg), t);
    }

    /**
     * E.g. format("send", "GET /x") gives "send: GET /x".
     */
    private static String format(String method, String msg) {
        return method + ": " + msg;
    }
}
