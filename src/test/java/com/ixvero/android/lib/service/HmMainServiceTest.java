/*
 * Drives HmMainService's timer task and HmNotificationPublisher broadcasts under Robolectric and
 * checks which activities they start or what they post. Before each test a rating alert dated an
 * hour back is stored for tour 4242, and the application's queue of started activities is drained,
 * so each test sees only the starts it causes. tick() builds and starts the service once, then
 * runs a new timer task by hand instead of waiting for the real timer. nextStarted() and alerts()
 * poll through AppHost.idleUntil until their asynchronous answer arrives. The service built by the
 * first tick is reused by later ticks in the same test and is destroyed in stopService.
 */
package com.ixvero.android.lib.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.lib.receiver.HmNotificationPublisher;
import com.ixvero.android.managers.core.HmAlert;
import com.ixvero.android.support.AppHost;
import com.ixvero.android.support.StandInBackend;
import com.ixvero.android.support.TaskStackStarts;
import com.ixvero.android.ui.common.activities.HmPushHandlerActivity;
import com.ixvero.android.ui.dashboard.HmDashBoardActivity;
import com.ixvero.android.ui.messages.HmMessagesActivity;
import com.ixvero.android.ui.tours.HmRatingsActivity;
import com.ixvero.android.ui.tours.HmTourActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A rating alert stored after a tour is picked up by HmMainService's timer; and
 * HmNotificationPublisher's rating and upcoming-tour types.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TaskStackStarts.class)
public class HmMainServiceTest {

    /**
     * Tour id stored with the alert; the tests expect it back as the "TourID" extra of the rating
     * start.
     */
    private static final long TOUR_ID = 4242L;
    private HmApplication app;
    /**
     * Stays null until the first tick() builds the service, so tests that only broadcast never
     * create one.
     */
    private ServiceController<HmMainService> service;

    @BeforeClass
    public static void backend() {
        StandInBackend.get();
    }

    @Before
    public void storeAlert() {
        StandInBackend.fresh();
        AppHost.signIn("5125550100");
        app = HmApplication.getInstance();
        // storeAlert writes through the store's databases, so setup waits until their
        // initialization reports complete.
        AppHost.idleUntil(() -> app.getStoreManager().isDatabasesInitializationComplete());
        // Dates the alert an hour before now; for example, at 14:00 it is stored as 13:00.
        GregorianCalendar anHourAgo = new GregorianCalendar();
        anHourAgo.add(GregorianCalendar.HOUR, -1);
        // A single-slot array lets the lambda hand out the stored row's id; it stays null until
        // the success callback runs.
        final Long[] stored = new Long[1];
        app.getTourManager().storeAlert(HmApplication.getUserId_2(), TOUR_ID, "rating", anHourAgo, null, "TOURS", "RATINGS",
                AppHost.onSuccess(value -> stored[0] = value));
        AppHost.idleUntil(() -> stored[0] != null);
        // Drains every start recorded so far, so that later reads of the queue see only what the
        // service or publisher starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // only the starts that follow count
        }
    }

    @After
    public void stopService() {
        // Destroys the service only when tick() built one.
        if (service != null) service.destroy();
    }

    @Test
    public void inTheForegroundTheTimerAsksToRate() throws Exception {
        // With an activity open the tick goes through HmPushHandlerActivity, not straight to the
        // rating screen.
        Activity showing = AppHost.open(HmMessagesActivity.getIntent(app));
        tick();
        Intent handler = nextStarted(HmPushHandlerActivity.class);
        HmPushHandlerActivity ask = AppHost.open(handler);
        // The dialog's views appear asynchronously, so the test waits for the positive button
        // before reading the message.
        AppHost.idleUntil(() -> ask.findViewById(R.id.hm_dialog_positive_button) != null);
        assertEquals("Would you like to rate your tour?",
                ((android.widget.TextView) ask.findViewById(R.id.hm_dialog_message_textview)).getText().toString());
        ask.findViewById(R.id.hm_dialog_positive_button).performClick();
        Intent rate = shadowOf(ask).getNextStartedActivity();
        assertEquals(HmRatingsActivity.class.getName(), rate.getComponent().getClassName());
        assertEquals(TOUR_ID, rate.getLongExtra("TourID", 0));

        // the alert is done: the next tick asks nothing
        assertNotNull(alerts().get(0).completedDate);
        while (shadowOf(showing).getNextStartedActivity() != null) {
            // forget the starts so far
        }
        tick();
        // Gives the second tick time to act, so the null below is not just an early look at the
        // queue.
        AppHost.settle(300);
        assertNull(shadowOf(showing).getNextStartedActivity());
    }

    @Test
    public void inTheBackgroundTheTimerOpensDashboardAndRating() throws Exception {
        // No activity is open, so the tick itself starts the rating screen and the dashboard.
        tick();
        // nextStarted skips starts up to and including the rating, so the dashboard read next is
        // the start queued after it.
        Intent rate = nextStarted(HmRatingsActivity.class);
        assertEquals(TOUR_ID, rate.getLongExtra("TourID", 0));
        Intent dashboard = shadowOf(app).getNextStartedActivity();
        assertEquals(HmDashBoardActivity.class.getName(), dashboard.getComponent().getClassName());
        // The -1 default makes a missing KEY_INITIAL_PAGE extra fail instead of passing as 0.
        assertEquals(1, dashboard.getIntExtra("KEY_INITIAL_PAGE", -1));
    }

    @Test
    public void publisherOpensRatingOrTourInTheForeground() {
        // An open activity puts the app in the foreground, where the publisher starts screens for
        // both types.
        AppHost.open(HmMessagesActivity.getIntent(app));
        app.sendBroadcast(new Intent(app, HmNotificationPublisher.class)
                .putExtra(HmNotificationPublisher.HM_NOTIFICATION_TYPE, HmNotificationPublisher.HM_NOTIFICATION_TYPE_RATINGS));
        nextStarted(HmRatingsActivity.class);
        app.sendBroadcast(new Intent(app, HmNotificationPublisher.class)
                .putExtra(HmNotificationPublisher.HM_NOTIFICATION_TYPE, HmNotificationPublisher.HM_NOTIFICATION_TYPE_IMPENDING_TOUR));
        nextStarted(HmTourActivity.class);
    }

    @Test
    public void publisherPostsItsNotificationInTheBackground() {
        // The notification handed to the publisher; the check below expects it posted with the
        // ratings type as its id.
        Notification notification = new NotificationCompat.Builder(app).setSmallIcon(R.drawable.hm_app_icon)
                .setContentTitle("Rate your tour").build();
        app.sendBroadcast(new Intent(app, HmNotificationPublisher.class)
                .putExtra(HmNotificationPublisher.HM_NOTIFICATION_TYPE, HmNotificationPublisher.HM_NOTIFICATION_TYPE_RATINGS)
                .putExtra(HmNotificationPublisher.HM_NOTIFICATION, notification));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotification takes a notification id, here the ratings type constant, so the post
        // must use that type as the id.
        AppHost.idleUntil(() -> shadowOf(manager).getNotification(HmNotificationPublisher.HM_NOTIFICATION_TYPE_RATINGS) != null);
        // Nothing is started in the background; setup already emptied the queue, so any start here
        // would be new.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Starts the service as the app does and runs one tick of its timer (due 40 s after the start). */
    private void tick() throws Exception {
        // Built and started once per test, so a second tick sees the alert state left by the
        // first.
        if (service == null) {
            // startCommand(0, 1) passes no flags and start id 1.
            service = Robolectric.buildService(HmMainService.class).create().startCommand(0, 1);
            // Reads the private loadTimer field only to confirm that starting the service
            // scheduled a timer; the test never waits for it.
            Field timer = HmMainService.class.getDeclaredField("loadTimer");
            timer.setAccessible(true);
            assertNotNull("the timer is scheduled", timer.get(service.get()));
        }
        // Creates the inner MainTimerTask by reflection with the service as its enclosing instance
        // and runs it on the test thread, so one tick happens now.
        Constructor<?> task = Class.forName(HmMainService.class.getName() + "$MainTimerTask")
                .getDeclaredConstructor(HmMainService.class);
        task.setAccessible(true);
        ((TimerTask) task.newInstance(service.get())).run();
    }

    /**
     * Reads the application's started-activity queue until a start of the given class appears;
     * starts of other classes are consumed on the way and cannot be read again.
     */
    private Intent nextStarted(Class<?> activity) {
        final Intent[] found = new Intent[1];
        AppHost.idleUntil(() -> {
            Intent next;
            while (found[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null) {
                // getComponent is null for intents that name no class, and those are skipped.
                if (next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Lists the rating alerts for the signed-in user through the store and waits for the callback;
     * the untyped slot needs the unchecked cast below.
     */
    private List<HmAlert> alerts() {
        final Object[] result = new Object[1];
        app.getStoreManager().getAllAlerts(HmApplication.getUserId_2(), "rating", AppHost.onSuccess(value -> result[0] = value));
        AppHost.idleUntil(() -> result[0] != null);
        @SuppressWarnings("unchecked") List<HmAlert> alerts = (List<HmAlert>) result[0];
        return alerts;
    }
}
