/*
 * Each test resets the backend, signs in, takes the notification factory Appboy holds and empties
 * the queue of started activities. Pushes are bundles built by push(). Background cases check the
 * notification's title and the intent saved in its content PendingIntent, then open that intent to
 * see where it leads. The foreground case expects no notification and a dispatcher start at once.
 * The receiver case sends the app's package-prefixed Appboy broadcasts and waits for the
 * dispatcher starts they cause.
 */
package com.ixvero.android.lib.push;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;

import com.appboy.Appboy;
import com.appboy.IAppboyNotificationFactory;
import com.appboy.configuration.AppboyConfigurationProvider;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.lib.launch.HmInvoke;
import com.ixvero.android.support.AppHost;
import com.ixvero.android.support.StandInBackend;
import com.ixvero.android.support.TaskStackStarts;
import com.ixvero.android.ui.listings.HmPropertyViewActivity;
import com.ixvero.android.ui.messages.HmMessagesActivity;
import com.ixvero.android.utils.HmDispatcherActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pushes through the factory the app installs in Appboy (as Appboy's receiver calls it) and
 * through HmPushBroadcastReceiver (as Appboy broadcasts them).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TaskStackStarts.class)
public class HmAppboyNotificationFactoryTest {

    /**
     * Set in signIn, after the app has been brought up for the signed-in user.
     */
    private HmApplication app;
    /**
     * The factory is read from Appboy, so the tests exercise exactly what the app installed there.
     */
    private IAppboyNotificationFactory factory;

    @BeforeClass
    public static void backend() {
        StandInBackend.get();
    }

    @Before
    public void signIn() {
        StandInBackend.fresh();
        AppHost.signIn("5125550100");
        app = HmApplication.getInstance();
        factory = Appboy.getCustomAppboyNotificationFactory();
        // Fails early when the app has not installed its own factory, rather than testing Appboy's
        // default.
        assertTrue(factory instanceof HmAppboyNotificationFactory);
        // getNextStartedActivity removes each entry, so this loop drops starts made during
        // sign-in.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // only the starts that follow count
        }
    }

    @Test
    public void inTheBackgroundAMappedPushBecomesTheAppsNotification() {
        // A property uri with a title is one the app's factory maps to its own notification.
        Notification notification = create(push("homeme://property/101", "Price drop"));
        assertEquals("Price drop", notification.extras.getString(Notification.EXTRA_TITLE));
        // The shadow gives back the intent wrapped in the content PendingIntent without firing it.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HmDispatcherActivity.class.getName(), opens.getComponent().getClassName());
        // The dispatcher receives the push's uri unchanged inside an HmInvoke extra.
        assertEquals("homeme://property/101", ((HmInvoke) opens.getSerializableExtra(HmDispatcherActivity.KEY_INVOKE)).mUri);

        // tapping it: the dispatcher opens the property above the dashboard
        AppHost.open(opens);
        // Opening the dispatcher starts the property screen for id 101.
        Intent property = shadowOf(app).getNextStartedActivity();
        assertEquals(HmPropertyViewActivity.class.getName(), property.getComponent().getClassName());
        // Bundle has no value equality, so the extras are compared through their string form
        // against the intent the property screen builds itself.
        assertEquals(HmPropertyViewActivity.getIntent(app, "101").getExtras().toString(), property.getExtras().toString());
    }

    @Test
    public void eachBackgroundPushOpensItsOwnInvocationWithOrWithoutASentTime() {
        create(push("homeme://property/101", "Price drop"));
        // Runs the looper briefly between the two pushes; the second then loses its sent time, and
        // its notification must still open the second uri, not the first.
        AppHost.settle(10);
        Bundle later = push("homeme://property/102", "New photos");
        later.remove("google.sent_time");
        Notification notification = create(later);
        assertEquals("New photos", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("homeme://property/102", ((HmInvoke) opens.getSerializableExtra(HmDispatcherActivity.KEY_INVOKE)).mUri);
    }

    @Test
    public void otherPushesGoToAppboysDefaultFactory() {
        // Three unmapped cases: no uri, a uri the app does not know, and a known uri with no
        // title.
        Bundle[] others = {push(null, "News"), push("homeme://nowhere", "News"), push("homeme://search", null)};
        for (Bundle other : others) {
            Notification notification = create(other);
            Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
            // Appboy's default notification opens the launcher, without the app's invoke extra.
            assertFalse(opens.hasExtra(HmDispatcherActivity.KEY_INVOKE));
            assertTrue(opens.hasCategory(Intent.CATEGORY_LAUNCHER));
        }
    }

    @Test
    public void inTheForegroundThePushOpensTheDispatcherAtOnce() {
        // With one of the app's activities open, the app counts as in the foreground.
        AppHost.open(HmMessagesActivity.getIntent(app));
        // A null result means no notification is posted for this push.
        assertNull(create(push("homeme://property/101", "Price drop")));
        Intent dispatcher = shadowOf(app).getNextStartedActivity();
        assertEquals("homeme://property/101", ((HmInvoke) dispatcher.getSerializableExtra(HmDispatcherActivity.KEY_INVOKE)).mUri);

        // The dispatcher asks in a dialog first; the test waits until its positive button exists
        // and taps it.
        HmDispatcherActivity asks = AppHost.open(dispatcher);
        AppHost.idleUntil(() -> asks.findViewById(R.id.hm_dialog_positive_button) != null);
        asks.findViewById(R.id.hm_dialog_positive_button).performClick();
        assertEquals(HmPropertyViewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theReceiverHandsReceivedAndOpenedPushesToTheDispatcher() {
        // Appboy's broadcast actions are prefixed with the app's package name.
        String prefix = app.getPackageName() + ".intent.";
        app.sendBroadcast(new Intent(prefix + "APPBOY_PUSH_RECEIVED").setPackage(app.getPackageName())
                .putExtras(push("homeme://messages", "Chat")));
        AppHost.settle(200);
        assertNull("a push received in the background waits for its notification", shadowOf(app).getNextStartedActivity());

        app.sendBroadcast(new Intent(prefix + "APPBOY_NOTIFICATION_OPENED").setPackage(app.getPackageName())
                .putExtras(push("homeme://messages", "Chat")));
        // Only once the push is opened does the dispatcher start with the push's uri.
        AppHost.idleUntil(() -> dispatched("homeme://messages"));

        // In the foreground, a received push is dispatched right away, without being opened.
        AppHost.open(HmMessagesActivity.getIntent(app));
        app.sendBroadcast(new Intent(prefix + "APPBOY_PUSH_RECEIVED").setPackage(app.getPackageName())
                .putExtras(push("homeme://more_menu", "More")));
        AppHost.idleUntil(() -> dispatched("homeme://more_menu"));
    }

    /**
     * Each call removes one started intent from the queue, so while idleUntil polls, any other
     * starts are used up and dropped.
     */
    private boolean dispatched(String uri) {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next != null && HmDispatcherActivity.class.getName().equals(next.getComponent().getClassName())
                && uri.equals(((HmInvoke) next.getSerializableExtra(HmDispatcherActivity.KEY_INVOKE)).mUri);
    }

    private Notification create(Bundle push) {
        // Uses a configuration provider for the app and an empty Bundle as the second extras
        // argument.
        return factory.createNotification(new AppboyConfigurationProvider(app), app, push, new Bundle());
    }

    /** A push as Appboy hands it over: "uri", "t" title, "a" text and the sent time. */
    private static Bundle push(String uri, String title) {
        Bundle push = new Bundle();
        if (uri != null) push.putString("uri", uri);
        if (title != null) push.putString("t", title);
        // The text is the same in every push; only the uri and title vary between tests.
        push.putString("a", "Tap to see it");
        // The sent time is now, and a test may remove it to check pushes that arrive without it.
        push.putLong("google.sent_time", System.currentTimeMillis());
        return push;
    }
}
