/*
 * Robolectric tests that send HmDispatcherActivity the view intents a tapped link would carry,
 * then read the shadow application's queue of started intents to see which screens it opened. Each
 * test starts from a fresh StandInBackend, a signed-in user and an emptied start queue, so only
 * starts made after setup are read. A link opened in the background must start its screen and then
 * the dashboard. A link opened over a running screen must first show a confirmation dialog, and an
 * unknown path must start the home screen. A separate test sends the install-referrer broadcast
 * and waits for Branch's InstallListener to report the same referrer.
 */
package com.ixvero.android.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.managers.state.HmStateManager;
import com.ixvero.android.support.AppHost;
import com.ixvero.android.support.StandInBackend;
import com.ixvero.android.support.TaskStackStarts;
import com.ixvero.android.ui.dashboard.HmDashBoardActivity;
import com.ixvero.android.ui.home.HmHomeActivity;
import com.ixvero.android.ui.messages.HmMessagesActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import io.branch.referral.InstallListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** View intents for each path UriToIntentMapper knows, an unknown path, the install referrer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TaskStackStarts.class)
public class HmDeepLinkTest {

    private HmApplication app;
    private IntentHelper intents;

    @BeforeClass
    public static void backend() {
        StandInBackend.get();
    }

    @Before
    public void signIn() {
        StandInBackend.fresh();
        AppHost.signIn("5125550100");
        app = HmApplication.getInstance();
        intents = new IntentHelper();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // only the starts that follow count
        }
    }

    @Test
    public void inTheBackgroundEachLinkOpensItsScreenAboveTheDashboard() {
        // Each row pairs a link with the intent it must start, covering custom-scheme links and
        // http and https links on the app's host; rows with a trailing id, such as
        // tour/upcoming/31, expect the intent built with that id.
        Object[][] links = {
                {"homeme://renter_card", intents.newApprovalIntent(app)},
                {"homeme://search", intents.newSearchIntent(app)},
                {"homeme://tours", intents.newAppointmentsIntent(app)},
                {"homeme://tour/upcoming/31", intents.newAppointmentsIntent(app, "31")},
                {"homeme://likes", intents.newToursIntent(app)},
                {"https://app.example/more_menu", intents.newMoreIntent(app)},
                {"http://www.app.example/messages", intents.newMessagesIntent(app)},
                {"homeme://property/101", intents.newPropertyIntent(app, "101")},
        };
        for (Object[] link : links) {
            // setup already created and resumed the dispatcher; pause, stop and destroy finish its
            // lifecycle, so no dispatcher is left over when the next row runs.
            open((String) link[0]).pause().stop().destroy();
            Intent target = shadowOf(app).getNextStartedActivity();
            assertSame((String) link[0], (Intent) link[1], target);
            // The test expects the linked screen to be read from the queue first and the dashboard
            // second.
            Intent below = shadowOf(app).getNextStartedActivity();
            assertEquals(HmDashBoardActivity.class.getName(), below.getComponent().getClassName());
            // Advances the main looper 100 ms past HmStateManager.BACKGROUND_DELAY before the next
            // row, so that delay has run out after this dispatcher was destroyed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HmStateManager.BACKGROUND_DELAY + 100));
        }
    }

    @Test
    public void inTheForegroundTheLinkOpensAfterTheQuestion() {
        AppHost.open(HmMessagesActivity.getIntent(app));
        // Unlike the first test, get() keeps the dispatcher alive and resumed, so its dialog can
        // be found and clicked.
        HmDispatcherActivity asks = open("homeme://tour/accepted/31").get();
        AppHost.idleUntil(() -> asks.findViewById(R.id.hm_dialog_positive_button) != null);
        // The dialog title is compared with the string in upper case, so the test expects the
        // dialog to show it that way.
        assertEquals(app.getString(R.string.hm_tour_confirmed).toUpperCase(),
                ((TextView) asks.findViewById(R.id.hm_dialog_title_textview)).getText().toString());
        asks.findViewById(R.id.hm_dialog_positive_button).performClick();
        assertSame("tour", intents.newAppointmentsIntent(app, "31"), shadowOf(app).getNextStartedActivity());
        // After the positive button starts the appointments screen, the dispatcher must also
        // finish itself.
        assertTrue(asks.isFinishing());
    }

    @Test
    public void anUnknownLinkGoesHome() {
        open("homeme://nowhere/at/all");
        assertEquals(HmHomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theInstallReferrerReachesBranch() {
        // setPackage makes the broadcast explicit to the app's own package, so it reaches only
        // this app's receivers.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=friend&utm_campaign=share"));
        AppHost.idleUntil(() -> "utm_source=friend&utm_campaign=share".equals(InstallListener.getInstallReferrer()));
    }

    /** Opens the dispatcher with a view intent, as a tapped link does, and lets Branch answer. */
    private ActivityController<HmDispatcherActivity> open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, HmDispatcherActivity.class);
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the dispatcher handles the link before open returns.
        ActivityController<HmDispatcherActivity> controller = Robolectric.buildActivity(HmDispatcherActivity.class, view).setup();
        AppHost.settle(100);
        return controller;
    }

    /**
     * Compares the component and only the extras that the expected intent carries; extra keys
     * found only on the actual intent, and its action, data and flags, go unchecked, and an
     * expected intent without extras checks the component alone. Each failure message begins with
     * the link, and for extras also names the key.
     */
    private static void assertSame(String link, Intent expected, Intent actual) {
        assertEquals(link, expected.getComponent(), actual.getComponent());
        Bundle want = expected.getExtras() == null ? new Bundle() : expected.getExtras();
        for (String key : want.keySet()) {
            assertEquals(link + " " + key, want.get(key), actual.getExtras().get(key));
        }
    }
}
