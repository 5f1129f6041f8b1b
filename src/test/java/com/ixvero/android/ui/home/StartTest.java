package com.ixvero.android.ui.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.support.AppHost;
import com.ixvero.android.support.StandInBackend;
import com.ixvero.android.ui.common.activities.HmToolbarActivity;
import com.ixvero.android.ui.listings.HmSearchListingsActivity;
import com.ixvero.android.ui.login.HmGettingStartedActivity;
import com.ixvero.android.ui.onboarding.HmOnboardingActivity;
import com.ixvero.android.ui.renter_status.HmProfileActivity;
import com.ixvero.android.utils.HmDispatcherActivity;

import org.codehaus.jackson.node.ObjectNode;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, its routing, the bottom toolbar and the resume checks. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void backend() {
        StandInBackend.get();
    }

    @Before
    public void reset() {
        StandInBackend.fresh();
    }

    private static Activity launch() {
        // This intent looks like the one the launcher would send, so the dispatcher does its usual
        // routing.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), HmDispatcherActivity.class.getName());
        // AppHost.next waits until the dispatcher starts something and then opens it, so this
        // returns the second screen.
        return AppHost.next(AppHost.open(launcher));
    }

    @Test
    public void coldStartShowsTheWalkthroughWhoseButtonOpensSignIn() {
        Activity home = launch();
        assertEquals(HmHomeActivity.class, home.getClass());
        final View register = home.findViewById(R.id.home_register_button);
        // The register button appears once the start checks finish, so the test waits for it to be
        // visible.
        AppHost.idleUntil(() -> register.getVisibility() == View.VISIBLE);
        assertTrue(showsText(home, home.getString(R.string.hm_get_preapproved)));

        register.performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(HmGettingStartedActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void signedInUserWithoutOnboardingGoesToOnboarding() {
        // This seed user is signed in but has not done onboarding, which adds one more hop after
        // launch().
        AppHost.signIn("5125550101");
        Activity next = AppHost.next(launch());
        assertEquals(HmOnboardingActivity.class, next.getClass());
    }

    @Test
    public void toolbarTabOpensItsScreenAndTheLastTabIsKept() {
        AppHost.signIn("5125550100");
        // This user has finished onboarding, so the hop after launch() lands on search.
        Activity search = AppHost.next(launch());
        assertEquals(HmSearchListingsActivity.class, search.getClass());

        search.findViewById(R.id.hm_toolbar_renter_pass_layout).performClick();
        Intent tab = shadowOf(search).getNextStartedActivity();
        assertEquals(HmProfileActivity.class.getName(), tab.getComponent().getClassName());
        // A tab switch clears the task, so the new tab replaces the stack rather than adding to
        // it.
        assertTrue((tab.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        HmToolbarActivity profile = AppHost.open(tab);

        // the next start lands on the last tab
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        // The empty loop above discards every start still recorded, so the start read next is the
        // one the new home activity makes.
        Activity next = AppHost.next(AppHost.open(new Intent(profile, HmHomeActivity.class)));
        assertEquals(HmProfileActivity.class, next.getClass());
    }

    @Test
    public void newerMinimumVersionShowsTheUpdateDialog() {
        // putObject sets a fresh "client" node in the environment config, so minimum_version is
        // the only value in it.
        ObjectNode client = ((ObjectNode) StandInBackend.get().config().get("environment")).putObject("client");
        client.put("minimum_version", "9.0");
        final Activity home = launch();
        AppHost.idleUntil(() -> showsText(home, home.getString(R.string.hm_mandatory_update)));
    }

    @Test
    public void offlineShowsTheNetworkDialog() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the app takes itself to be offline at launch.
        shadowOf(cm).setActiveNetworkInfo(null);
        final Activity home = launch();
        AppHost.idleUntil(() -> showsText(home, home.getString(R.string.hm_make_sure_you_are_connected)));
    }

    /** True when the activity or its latest shown dialog shows the text. */
    static boolean showsText(Activity activity, String text) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // A dialog counts only while it is showing, so one dismissed earlier cannot match.
        if (dialog != null && dialog.isShowing() && contains(dialog.getWindow().getDecorView(), text)) {
            return true;
        }
        return contains(activity.getWindow().getDecorView(), text);
    }

    private static boolean contains(View view, String text) {
        // A view that is not VISIBLE is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // The whole text of a TextView must match exactly; contentEquals compares it with any
        // CharSequence, including Spannable text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
