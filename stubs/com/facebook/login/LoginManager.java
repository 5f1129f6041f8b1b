/*
 * Stand-in for the Facebook SDK's sign-in: the real one signs in through the Facebook app or web
 * page; with no service to sign in to, every attempt ends as a cancel, reported on the main looper
 * to the callback registered by then. getLoginAttempts() lists the permissions each attempt asked
 * for.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    private FacebookCallback<LoginResult> mCallback;
    private final List<List<String>> mAttempts = new ArrayList<>();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public synchronized void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        synchronized (this) {
            mAttempts.add(new ArrayList<>(permissions));
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            FacebookCallback<LoginResult> callback;
            synchronized (this) {
                callback = mCallback;
            }
            if (callback != null) callback.onCancel();
        });
    }

    public void logOut() {
    }

    public synchronized List<List<String>> getLoginAttempts() {
        return new ArrayList<>(mAttempts);
    }
}
