package com.ixvero.android.support;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ixvero.android.HmApplication;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.login.HmAccessToken;
import com.ixvero.android.managers.login.HmSelf;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support that does the host's part: runs the main looper until the app's answers are in,
 * opens the activity an activity started (Robolectric only records the start), and signs a seed
 * user in the way the app stores a login.
 */
public final class AppHost {

    private static final List<Activity> opened = new ArrayList<>();

    private AppHost() {
    }

    /**
     * Runs the main looper, its clock moving with real time as on a device, until the condition
     * holds; fails after twenty seconds.
     */
    public static void idleUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the app did not get there in time");
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper for a while so that pending answers arrive. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Creates, starts and resumes the activity that the intent names. Activities that earlier tests
     * of this sandbox left running stop listening to the app's events first (EventBus is static).
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        for (Iterator<Activity> it = opened.iterator(); it.hasNext(); ) {
            Activity old = it.next();
            if (old.getApplication() != RuntimeEnvironment.getApplication()) {
                if (EventBus.getDefault().isRegistered(old)) {
                    EventBus.getDefault().unregister(old);
                }
                it.remove();
            }
        }
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(cls, intent).setup().get();
            opened.add(activity);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the activity that {@code from} started last, or returns null when it started none. */
    public static <T extends Activity> T follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : AppHost.<T>open(next);
    }

    /** Waits until {@code from} starts an activity, then opens that one. */
    public static <T extends Activity> T next(final Activity from) {
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return follow(from);
    }

    /** A manager listener that hands the answer on, and fails the test on a failure. */
    public static <T> HmHttpManager.Listener<T> onSuccess(final Consumer<T> then) {
        return new HmHttpManager.Listener<T>() {
            @Override
            public void onSuccess(T value, String tag, int maxAge) {
                then.accept(value);
            }

            @Override
            public void onNotModified() {
            }

            @Override
            public void onFailure(HmException exception) {
                throw new AssertionError(exception);
            }
        };
    }

    /** Stores a login for the seed user with that phone and loads the user as the app does. */
    public static void signIn(String phone) {
        String token = StandInBackend.get().signIn(phone);
        HmAccessToken login = new HmAccessToken();
        login.setAccess_token(token);
        login.setUser_id(StandInBackend.get().userByPhone(phone).path("id").asLong());
        HmApplication app = HmApplication.getInstance();
        app.getStoreManager().setLogin(login);
        final boolean[] done = new boolean[1];
        app.getUserManager().getCurrentUser(AppHost.<HmSelf>onSuccess(self -> done[0] = true), "AppHost");
        idleUntil(() -> done[0]);
        app.isLoggedIn = true;
    }
}
