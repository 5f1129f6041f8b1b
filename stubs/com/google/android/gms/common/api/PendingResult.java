/*
 * Stand-in for Google Play services' pending result: the stand-ins answer at once, so await
 * returns the result directly and a callback gets it on the main looper, unless cancelled first.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public class PendingResult<R extends Result> {
    private final R mResult;
    private volatile boolean mCanceled;

    public PendingResult(R result) {
        mResult = result;
    }

    public R await() {
        return mResult;
    }

    public R await(long time, TimeUnit unit) {
        return mResult;
    }

    public void cancel() {
        mCanceled = true;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!mCanceled) callback.onResult(mResult);
        });
    }
}
