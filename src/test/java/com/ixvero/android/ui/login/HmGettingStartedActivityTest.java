/*
 * Drives the sign-in and registration screen through its widgets and checks the results both in
 * the UI and in the BackendServer that openFromHome gets fresh for each test. Every test starts
 * from the screen as the home screen's register button opens it. Each test enters a phone number
 * with requestCode, then a verification code: either a wrong one or the one the backend last
 * recorded for that phone. The private step methods read and write widgets by id on the shared
 * activity field. awaitStart waits for the next started intent and takes it, so each started
 * screen is checked once.
 */
package com.ixvero.android.ui.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.ui.HmBaseActivity;
import com.ixvero.android.ui.controls.HmSlideUpEditText;
import com.ixvero.android.ui.dashboard.HmDashBoardActivity;
import com.ixvero.android.ui.home.HmHomeActivity;
import com.ixvero.android.ui.listings.HmSearchListingsActivity;
import com.ixvero.android.ui.onboarding.HmOnboardingActivity;
import com.ixvero.android.ui.util.dialog.HmInputDialog;
import com.ixvero.android.support.AppHost;
import com.ixvero.android.support.StandInBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import io.intercom.android.sdk.Intercom;
import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-in and registration through the real screen, opened from the home screen's register
 * button, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HmGettingStartedActivityTest {

    private static final String USER_1_PHONE = "5125550100";
    private static final String NEW_PHONE = "5125550199";

    private BackendServer backend;
    private HmGettingStartedActivity activity;

    @Before
    public void openFromHome() {
        // A fresh backend for each test, so codes, users and likes from one test never reach the
        // next.
        backend = StandInBackend.fresh();
        HmHomeActivity home = Robolectric.buildActivity(HmHomeActivity.class).setup().get();
        AppHost.settle(200);
        home.findViewById(R.id.home_register_button).performClick();
        // The register button must start this screen for a result with request code 321; the
        // intent it carries is what builds the activity under test.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(321, started.requestCode);
        shadowOf(home).getNextStartedActivity(); // the same start, in the list of all starts
        activity = Robolectric.buildActivity(HmGettingStartedActivity.class, started.intent).setup().get();
        assertTrue(shown(R.id.hm_getting_starting_layout));
    }

    @Test
    public void phoneSignInWithResendAndWrongCode() throws Exception {
        requestCode(USER_1_PHONE);
        String first = backend.lastCodeSentTo(USER_1_PHONE);

        // resend at once only asks to wait
        activity.findViewById(R.id.hm_code_resend_code).performClick();
        // The wait message is checked straight after the click, with no idling in between.
        assertEquals(activity.getString(R.string.hm_wait_for_code), text(R.id.hm_verification_code_error_message));

        // Five zeros is a code the backend did not send; no button is pressed, because filling the
        // fifth digit is enough for the screen to check the code.
        enterCode("00000");
        AppHost.idleUntil(() -> activity.getString(R.string.hm_invalid_code_supplied).equals(text(R.id.hm_verification_code_error_message)));
        assertTrue(shown(R.id.hm_verification_code_error_message));
        assertTrue(shown(R.id.hm_getting_started_verification_layout));
        // A rejected code leaves no login stored in the app.
        assertNull(HmApplication.getInstance().getStoreManager().getLogin());

        // after the wait a resend texts a new code
        Thread.sleep(10100);
        activity.findViewById(R.id.hm_code_resend_code).performClick();
        // Waits until the backend records a code different from the first, which shows the resend
        // sent a new one.
        AppHost.idleUntil(() -> !first.equals(backend.lastCodeSentTo(USER_1_PHONE)));

        enterCode(backend.lastCodeSentTo(USER_1_PHONE));
        Intent next = awaitStart();
        assertEquals(HmSearchListingsActivity.class.getName(), next.getComponent().getClassName());
        // The clear-task flag empties the back stack behind the search screen.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Both the stored login and HmApplication.getUser_2 now reflect the signed-in user, whose
        // id is 1 for USER_1_PHONE.
        assertEquals(Long.valueOf(1), HmApplication.getInstance().getStoreManager().getLogin().getUser_id());
        assertEquals("Jordan", HmApplication.getUser_2().getFirst_name());
        // the likes worker starts the next screen first, then sets the result and finishes
        AppHost.idleUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void userWithLikesGoesToDashboard() throws Exception {
        // Signs in on the backend directly to get a token and likes listing 1001 before the screen
        // is used, so the app's sign-in finds a user with likes; in the first test the same user
        // has no likes and goes to search instead.
        like(backend.signIn(USER_1_PHONE), 1001);
        signInAs(USER_1_PHONE);
        assertEquals(HmDashBoardActivity.class.getName(), awaitStart().getComponent().getClassName());
    }

    @Test
    public void newPhoneRegistersAndGoesToOnboarding() {
        signInAs(NEW_PHONE);
        // An unknown phone, once its code is entered, shows the sign-up form instead of starting
        // another screen.
        AppHost.idleUntil(() -> shown(R.id.hm_getting_started_sign_in_layout));

        type(R.id.register_first_name, "Taylor");
        type(R.id.register_last_name, "Brooks");
        type(R.id.register_email, "taylor.brooks@example.com");
        // Sign Up shows itself selected only once all three fields hold valid input; requestCode
        // relies on the same selected state for its Next command.
        assertTrue(activity.findViewById(R.id.hm_signup_next_command).isSelected());
        activity.findViewById(R.id.hm_signup_next_command).performClick();

        Intent next = awaitStart();
        assertEquals(HmOnboardingActivity.class.getName(), next.getComponent().getClassName());
        // The form's values reach both the backend's user record and the app's cached user.
        assertEquals("Taylor", backend.userByPhone(NEW_PHONE).path("first_name").asText());
        assertEquals("taylor.brooks@example.com", backend.userByPhone(NEW_PHONE).path("email").asText());
        assertEquals("Brooks", HmApplication.getUser_2().getLast_name());
    }

    @Test
    public void emptyOrInvalidFieldKeepsSignUpOff() {
        signInAs(NEW_PHONE);
        AppHost.idleUntil(() -> shown(R.id.hm_getting_started_sign_in_layout));

        // The last name is left empty, so Sign Up stays unselected and its click must do nothing.
        type(R.id.register_first_name, "Taylor");
        type(R.id.register_email, "taylor.brooks@example.com");
        View signUp = activity.findViewById(R.id.hm_signup_next_command);
        assertFalse(signUp.isSelected());
        signUp.performClick();

        type(R.id.register_last_name, "Brooks");
        // Every field is filled but the email is cut short, and that alone keeps Sign Up off.
        type(R.id.register_email, "taylor.brooks@");
        assertFalse(signUp.isSelected());
        signUp.performClick();
        // Lets pending work run, so that a registration would show in the assertions below if
        // either click had sent one.
        AppHost.settle(300);

        // backend.userByPhone gives null when no user was created for the phone.
        assertNull(backend.userByPhone(NEW_PHONE));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(shown(R.id.hm_getting_started_sign_in_layout));
    }

    @Test
    public void facebookImportHandlesTheCancel() {
        signInAs(NEW_PHONE);
        AppHost.idleUntil(() -> shown(R.id.hm_getting_started_sign_in_layout));
        // Counts the earlier attempts so that only the attempt this click makes is checked.
        int attempts = LoginManager.getInstance().getLoginAttempts().size();

        activity.findViewById(R.id.hm_getting_started_import_layout).performClick();
        AppHost.settle(300);

        List<List<String>> all = LoginManager.getInstance().getLoginAttempts();
        assertEquals(attempts + 1, all.size());
        // The click asks for exactly these two permissions, in this order.
        assertEquals(Arrays.asList("email", "public_profile"), all.get(all.size() - 1));
        // a cancel only logs: the form stays as it was, with no dialog
        assertTrue(shown(R.id.hm_getting_started_sign_in_layout));
        assertEquals("", editText(R.id.register_email).getText().toString());
        assertNull(activity.getFragmentManager().findFragmentByTag(HmBaseActivity.ALERT_FRAGMENT_TAG));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void troublePageDialsAndOpensChat() {
        requestCode(USER_1_PHONE);
        activity.findViewById(R.id.hm_get_help).performClick();
        assertTrue(shown(R.id.hm_having_trouble_layout));

        // ACTION_DIAL only opens the dialer with the number filled in.
        activity.findViewById(R.id.hm_trouble_call).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + activity.getString(R.string.hm_customer_phone), dial.getDataString());

        // Takes the messenger open count before the tap, so only opens caused by the tap are
        // counted.
        int opens = Intercom.client().getMessengerOpenCount();
        activity.findViewById(R.id.hm_trouble_message).performClick();
        AppHost.settle(200);
        // The chat does not open yet: the tap first asks for an email in an HmInputDialog, found
        // by its fragment tag.
        assertEquals(opens, Intercom.client().getMessengerOpenCount());
        HmInputDialog ask = (HmInputDialog) activity.getFragmentManager().findFragmentByTag("alertDialog");
        assertNotNull(ask);
        Dialog dialog = ask.getDialog();
        ((TextView) dialog.findViewById(R.id.standard_dialog_input_edittext)).setText("jordan.rivera@example.com");
        // Accepting the dialog opens the messenger once, passes the typed email as an attribute
        // and sets a user id.
        dialog.findViewById(R.id.hm_dialog_positive_button).performClick();
        AppHost.settle(200);

        assertEquals(opens + 1, Intercom.client().getMessengerOpenCount());
        assertEquals("jordan.rivera@example.com", Intercom.client().getAttributes().get("email"));
        assertNotNull(Intercom.client().getUserId());
    }

    // ---------------------------------------------------------------- steps

    private void requestCode(String phone) {
        // A full number selects the Next command, and the click is made only after asserting that.
        editText(R.id.hm_getting_phone_layout).setText(phone);
        assertTrue(activity.findViewById(R.id.hm_getting_next_command).isSelected());
        activity.findViewById(R.id.hm_getting_next_command).performClick();
        // Waits for both the verification page and a code recorded by the backend, because
        // signInAs reads that code straight after.
        AppHost.idleUntil(() -> shown(R.id.hm_getting_started_verification_layout)
                && backend.lastCodeSentTo(phone) != null);
    }

    /**
     * Runs the whole code step for a phone; what happens next depends on whether the backend knows
     * that phone.
     */
    private void signInAs(String phone) {
        requestCode(phone);
        enterCode(backend.lastCodeSentTo(phone));
    }

    /**
     * Writes one character into each of the five digit fields in order, so code needs at least
     * five characters or substring throws; for "00000", each field gets "0".
     */
    private void enterCode(String code) {
        int[] ids = {R.id.hm_pincode_digit_1, R.id.hm_pincode_digit_2, R.id.hm_pincode_digit_3,
                R.id.hm_pincode_digit_4, R.id.hm_pincode_digit_5};
        for (int i = 0; i < ids.length; i++) {
            ((TextView) activity.findViewById(ids[i])).setText(code.substring(i, i + 1));
        }
    }

    /**
     * Waits until the activity starts another screen and returns that intent.
     * getNextStartedActivity removes the intent from the queue, so a second call would not see it;
     * the one-element array lets the lambda keep the intent it took.
     */
    private Intent awaitStart() {
        Intent[] next = new Intent[1];
        AppHost.idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private void type(int layoutId, String text) {
        editText(layoutId).setText(text);
    }

    /**
     * Form fields are HmSlideUpEditText wrappers, and the text goes to the editable view each one
     * holds.
     */
    private TextView editText(int layoutId) {
        return ((HmSlideUpEditText) activity.findViewById(layoutId)).getSlideUpEditText();
    }

    /**
     * Checks only the view's own visibility; the id must be in the layout, or findViewById returns
     * null and this throws.
     */
    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Likes a listing for the user of that token, as the app's like button asks the backend. */
    private static void like(String token, long listingId) throws Exception {
        // Posts listing_id as a form body with the token in the access token header, and fails the
        // test unless the backend answers 200.
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.ixvero.example/api/v1/users/self/favorite_listings").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("X-HTTP-HOMEME-ACCESS-TOKEN", token);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("listing_id=" + listingId).getBytes("UTF-8"));
        }
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }
}
