/*
 * Static helpers for the tooltip package: walking a Context to its Activity, debug-gated logging,
 * null-safe equality, and a rectangle containment check with a margin.
 */
package com.ixvero.android.ui.controls.tooltip;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

final class Utils {

    private Utils() {
    }

    @Nullable
    static Activity getActivity(@Nullable Context context) {
        if (null == context) {
            return null;
        } else if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            return getActivity(((ContextWrapper) context).getBaseContext());
        }

        return null;
    }

    /**
     * Does nothing unless Tooltip.dbg is set, and formats only inside a branch, so disabled
     * logging costs no formatting; any mode other than INFO, WARN, DEBUG or ERROR logs as verbose.
     */
    static void log(String tag, int mode, String format, final Object... args) {
        if (Tooltip.dbg) {
            switch (mode) {
                case Log.INFO:
                    Log.i(tag, String.format(format, args));
                    break;

                case Log.WARN:
                    Log.w(tag, String.format(format, args));
                    break;

                case Log.DEBUG:
                    Log.d(tag, String.format(format, args));
                    break;

                case Log.ERROR:
                    Log.e(tag, String.format(format, args));
                    break;

                default:
                    Log.v(tag, String.format(format, args));
                    break;
            }
        }
    }

    /**
     * Two nulls are equal; otherwise the first object's equals decides.
     */
    static boolean equals(@Nullable Object object1, @Nullable Object object2) {
        if (null == object1) {
            return object2 == null;
        } else {
            return object1.equals(object2);
        }
    }

    /**
     * Shrinks the child by the margin on every side before testing containment; for a child of
     * (0,0,100,100) and margin 5, the check is whether rect1 contains (5,5,95,95).
     */
    static boolean rectContainsRectWithTolerance(@NonNull Rect rect1, @NonNull Rect childRect1, int permittedMargin) {
        return rect1.contains(childRect1.left + permittedMargin,
                childRect1.top + permittedMargin,
                childRect1.right - permittedMargin,
                childRect1.bottom - permittedMargin);
    }
}
