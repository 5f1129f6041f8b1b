/*
 * Stand-in for Google Play services' API client: the real one binds to the Play services app;
 * the stand-in services live in this app, so connect() always succeeds and tells the connection
 * callbacks on the main looper.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mConnected;
    private Runnable mPendingConnect;

    /**
     * Nothing in this stub calls onConnectionSuspended or onConnectionFailed, unlike Play
     * services, which reports dropped or failed connections.
     */
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mCallbacks = builder.mCallbacks;
        mFailedListeners = builder.mFailedListeners;
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public synchronized boolean isConnecting() {
        return mPendingConnect != null;
    }

    public synchronized void connect() {
        if (mConnected || mPendingConnect != null) return;
        mPendingConnect = () -> {
            List<ConnectionCallbacks> callbacks;
            synchronized (GoogleApiClient.this) {
                mPendingConnect = null;
                mConnected = true;
                callbacks = new ArrayList<>(mCallbacks);
            }
            for (ConnectionCallbacks callback : callbacks) callback.onConnected(null);
        };
        mHandler.post(mPendingConnect);
    }

    public synchronized void disconnect() {
        if (mPendingConnect != null) mHandler.removeCallbacks(mPendingConnect);
        mPendingConnect = null;
        mConnected = false;
    }

    public synchronized void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
        mCallbacks.remove(callbacks);
    }

    public synchronized void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        mFailedListeners.remove(listener);
    }

    public static final class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * The API and scope are ignored, so build accepts a builder with none, whereas the Play
         * services builder throws when no API was added.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
