/*
 * Tests the settings screen reached from the More menu; openSettings gives each test a fresh
 * backend, signs in and walks messages, More and settings. The start of settings is captured from
 * More as an IntentForResult and then launched with AppHost.open, so a test that ends settings can
 * pass its result back to More with receiveResult and check what More does with it. The fields are
 * protected and click is package-visible, so other tests in this package can reuse them.
 */
package com.ixvero.android.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.appboy.Appboy;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.support.AppHost;
import com.ixvero.android.support.StandInBackend;
import com.ixvero.android.ui.home.HmHomeActivity;
import com.ixvero.android.ui.messages.HmMessagesActivity;
import com.ixvero.android.ui.more.HmMoreActivity;
import com.ixvero.android.utils.HmDispatcherActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings, opened from the More menu. The staging and clear-onboarding rows exist only on a
 * betadebug build: HmSettingsBetaDebugTest tests them in a run with -Dbuild.type=betadebug.
 */
@RunWith(RobolectricTestRunner.class)
public class HmSettingsActivityTest {

    /**
     * Filled by openSettings; opened keeps the intent More started, needed to return the settings
     * result to More.
     */
    protected HmApplication app;
    protected HmMoreActivity more;
    protected ShadowActivity.IntentForResult opened;
    protected HmSettingsActivity settings;

    @BeforeClass
    public static void backend() {
        // Runs once per class; each test still resets the backend with fresh() below.
        StandInBackend.get();
    }

    @Before
    public void openSettings() {
        StandInBackend.fresh();
        AppHost.signIn("5125550100");
        app = HmApplication.getInstance();
        // The messages screen is opened only to reach the toolbar's More tab.
        Activity messages = AppHost.open(HmMessagesActivity.getIntent(app));
        messages.findViewById(R.id.hm_toolbar_more_layout).performClick();
        more = AppHost.follow(messages);
        more.findViewById(R.id.hm_menu_settings_cell).performClick();
        // The settings start is read as a for-result start, the form More uses for it.
        opened = shadowOf(more).getNextStartedActivityForResult();
        // Each getNextStartedActivity call takes one recorded start, so looping until null empties
        // the list.
        while (shadowOf(more).getNextStartedActivity() != null) {
            // forget the starts so far: each test looks at what it starts itself
        }
        // Launches the settings activity from the intent More would have started.
        settings = AppHost.open(opened.intent);
    }

    @Test
    public void pushSwitchIsStoredAndReachesAppboy() {
        // Stored settings are kept per user, so the push value is read with the signed-in user's
        // id.
        Long userId = HmApplication.getUserId_2();
        SwitchCompat push = (SwitchCompat) settings.findViewById(R.id.hm_settings_push_notifications_switch);
        // The switch is checked only after the GCM token has arrived.
        AppHost.idleUntil(() -> app.getUserManager().mGcmToken != null);
        assertTrue(push.isChecked());

        // Turning push off stores FALSE for the user and clears the Appboy registration id;
        // turning it on stores TRUE and passes the token again.
        push.performClick();
        assertEquals(Boolean.FALSE, app.getStoreManager().mPushNotifications.getData(userId));
        assertNull(Appboy.getInstance(app).getAppboyPushMessageRegistrationId());

        push.performClick();
        assertEquals(Boolean.TRUE, app.getStoreManager().mPushNotifications.getData(userId));
        assertEquals(app.getUserManager().mGcmToken, Appboy.getInstance(app).getAppboyPushMessageRegistrationId());
    }

    @Test
    public void feedbackOpensAnEmailToSupport() {
        // Registers a mail app so the mailto ACTION_SENDTO intent resolves to an activity.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.google.android.gm";
        mail.activityInfo.name = "com.google.android.gm.Compose";
        mail.activityInfo.applicationInfo = new ApplicationInfo();
        mail.activityInfo.applicationInfo.packageName = "com.google.android.gm";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);

        settings.findViewById(R.id.hm_settings_send_feedback).performClick();
        Intent email = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals(app.getString(R.string.hm_homeme_feedback_cs_address), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(app.getString(R.string.hm_homeme_feedback), email.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body includes the signed-in user's name.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Jordan"));
    }

    @Test
    public void signOutAsksThenClearsTheLoginAndGoesHome() {
        // Both the sign-out text and its image start the same question.
        settings.findViewById(R.id.hm_sign_out_text_view).performClick();
        click(settings, R.id.hm_dialog_positive_button);
        // Confirming finishes settings with RESULT_OK, and More acts on that result.
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        // Hands the settings result to More, which clears the login and starts home with
        // FLAG_ACTIVITY_CLEAR_TASK before finishing.
        shadowOf(more).receiveResult(opened.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertNull(app.getStoreManager().getLogin());
        assertFalse(app.isLoggedIn);
        Intent home = shadowOf(more).getNextStartedActivity();
        assertEquals(HmHomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(more.isFinishing());
    }

    @Test
    public void signOutCancelledAtTheQuestionKeepsTheLogin() {
        settings.findViewById(R.id.hm_sign_out_image_view).performClick();
        click(settings, R.id.hm_dialog_negative_button);
        AppHost.settle(200);
        assertFalse(settings.isFinishing());
        // Cancelling removes the alert fragment and leaves settings open with the login kept.
        assertNull(settings.getFragmentManager().findFragmentByTag(HmSettingsActivity.ALERT_FRAGMENT_TAG));
        assertNotNull(app.getStoreManager().getLogin());
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void backClosesTheSignOutQuestionThenLeaves() {
        settings.findViewById(R.id.hm_sign_out_text_view).performClick();
        AppHost.idleUntil(() -> settings.findViewById(R.id.hm_dialog_positive_button) != null);
        // The first back closes the question and keeps the login; only the second back finishes
        // settings.
        settings.onBackPressed();
        AppHost.settle(200);
        assertFalse(settings.isFinishing());
        assertNull(settings.getFragmentManager().findFragmentByTag(HmSettingsActivity.ALERT_FRAGMENT_TAG));
        assertNotNull(app.getStoreManager().getLogin());

        settings.onBackPressed();
        assertTrue(settings.isFinishing());
    }

    /** Waits for the alert fragment's button to show, then taps it. */
    static void click(Activity activity, int buttonId) {
        // The alert fragment adds its buttons after the click, so this waits until the button
        // exists and is shown.
        AppHost.idleUntil(() -> {
            View button = activity.findViewById(buttonId);
            return button != null && button.isShown();
        });
        activity.findViewById(buttonId).performClick();
        AppHost.settle(100);
    }
}
