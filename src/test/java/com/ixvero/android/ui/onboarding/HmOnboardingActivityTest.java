/*
 * Drives the onboarding screen from the home screen's routing through market choice, income and
 * move-in, the credit approval form with its SSN, birth date and address, the processing screen
 * and the completion page. Results are checked in the widgets and in the user record of the
 * BackendServer, which each test gets fresh. setUp runs before any screen opens: it empties the
 * credit maintenance hours and stores a move-in choice on the user. Every activity is opened
 * through open, which records its controller in opened so tearDown can stop it; openOnboarding
 * relies on the home screen's controller being first in that list. The step methods work on the
 * shared activity field and wait with AppHost.idleUntil or with settle on the main looper.
 */
package com.ixvero.android.ui.onboarding;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.managers.core.HmMarket;
import com.ixvero.android.managers.onboarding.HmOnboardingManager;
import com.ixvero.android.support.AppHost;
import com.ixvero.android.support.StandInBackend;
import com.ixvero.android.ui.controls.HmSlideUpEditText;
import com.ixvero.android.ui.home.HmHomeActivity;
import com.ixvero.android.ui.listings.HmSearchListingsActivity;
import com.ixvero.android.ui.pincode.HmSsnLast4Activity;
import com.ixvero.android.ui.renter_status.HmCreditScrollableAlertDialog;
import com.ixvero.android.ui.util.ManagedViewPager;
import com.ixvero.android.ui.widgets.HmSmallImageViewWithPlaceholder;

import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Onboarding, credit pre-approval and revealing the SSN with its last 4, from the
 * home screen's routing of a renter whose onboarding is not complete, against the backend
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HmOnboardingActivityTest {

    private static final String CASEY = "5125550101";

    private BackendServer backend;
    private HmOnboardingActivity activity;
    /**
     * Controllers are kept in the order they were opened; tearDown walks all of them, and
     * openOnboarding pauses the one at index 0.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = StandInBackend.fresh();
        // every day open for credit checks, whatever day the test runs
        ((ArrayNode) backend.config().path("environment").path("credit_maintenance_hours")).removeAll();
        // a move-in choice made earlier
        put(backend.signIn(CASEY), "move_in_text="
                + URLEncoder.encode(RuntimeEnvironment.getApplication().getString(R.string.hm_casually_looking), "UTF-8"));
    }

    /** Stops what the test opened, as leaving it would: stopped activities leave the EventBus. */
    @After
    public void tearDown() {
        // Each controller is closed on its own, so one that throws does not keep the others open.
        for (ActivityController<?> controller : opened) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already stopped or destroyed
            }
        }
    }

    @Test
    public void marketVoteIncomeSkipAndCompletionLeadToSearch() throws Exception {
        openOnboarding(CASEY);

        // a city that is not listed: vote for it through the Places suggestions
        AppHost.idleUntil(() -> marketTile("Don't see") != null);
        // Tapping the vote tile moves the market pager to its search page, index 1.
        marketTile("Don't see").performClick();
        AppHost.idleUntil(() -> pager(R.id.hm_market_pager).getCurrentItem() == 1);
        AutoCompleteTextView city = (AutoCompleteTextView) activity.findViewById(R.id.hm_market_search_autocomplete);
        city.setText("Portl");
        // Suggestions arrive asynchronously, so the first one is taken only once the adapter has
        // any.
        AppHost.idleUntil(() -> city.getAdapter().getCount() > 0);
        String suggestion = city.getAdapter().getItem(0).toString();
        assertTrue(suggestion, suggestion.startsWith("Portland, OR"));
        city.setText(suggestion);
        // Voting moves the pager to page 2, which names the voted city; done then returns it to
        // the market list at page 0.
        activity.findViewById(R.id.hm_market_vote_now).performClick();
        AppHost.idleUntil(() -> pager(R.id.hm_market_pager).getCurrentItem() == 2);
        assertTrue(text(R.id.hm_market_vote_city_text).contains("Portland"));
        activity.findViewById(R.id.hm_market_vote_done).performClick();
        AppHost.idleUntil(() -> pager(R.id.hm_market_pager).getCurrentItem() == 0);

        // a listed market is saved to the user and leads to the income page
        pickMarket("Dallas");
        // A listed market is saved to the user record as default_market, and the onboarding pager
        // moves on to the income page.
        AppHost.idleUntil(() -> "Dallas".equals(backend.userByPhone(CASEY).path("default_market").asText()));

        // income and a move-in date from the picker (it offers today)
        enterIncome("60000", 4);
        AppHost.idleUntil(() -> backend.userByPhone(CASEY).path("income").asLong() == 60000
                && corePager().getCurrentItem() == 1);
        // Compares against today's date through the app's own formatter, so the test assumes the
        // date does not change while it runs.
        assertEquals(HmOnboardingManager.formatMoveInText((GregorianCalendar) Calendar.getInstance()),
                backend.userByPhone(CASEY).path("move_in_text").asText());
        assertEquals(activity.getString(R.string.hm_year),
                HmApplication.getInstance().getStoreManager().mIncomeType.getData(3L));

        // skip the credit check: the processing screen runs without it, then the completion page
        activity.findViewById(R.id.hm_onboarding_skip_and_take).performClick();
        // The skip tap opens a dialog, and pressing its negative button goes on without a credit
        // check, as the rest of the test shows.
        AppHost.idleUntil(() -> activity.findViewById(R.id.hm_dialog_negative_button) != null);
        activity.findViewById(R.id.hm_dialog_negative_button).performClick();
        // Waits for the completion page, index 2, and for the processing screen's root to leave
        // the view tree.
        AppHost.idleUntil(() -> pager(R.id.hm_onboarding_pager).getCurrentItem() == 2
                && activity.findViewById(R.id.hm_ob_proc_root) == null);
        assertTrue(shown(R.id.hm_onboarding_completion_welcome_panel));
        // With the check skipped, the user record has no credit_score field at all.
        assertFalse(backend.userByPhone(CASEY).has("credit_score"));

        activity.findViewById(R.id.hm_onboarding_completion_listings).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(HmSearchListingsActivity.class.getName(), search.getComponent().getClassName());
        // Opening the listings also finishes onboarding.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void approvalRunsTheCreditCheckAndShowsTheRenterCard() throws Exception {
        toApprovalPage();
        // The SSN goes in as three parts, "123", "45" and "6789", which the backend stores joined
        // as "123456789".
        enterSsn("123", "45", "6789");
        pickBirthDate();
        enterAddress("100 Congress");
        // Once saved, the address hint shows the street of the first suggestion.
        assertTrue(text(R.id.hm_onboarding_address_hint).startsWith("100 Congress Ave"));

        submitApproval();
        AppHost.idleUntil(() -> pager(R.id.hm_onboarding_pager).getCurrentItem() == 2
                && activity.findViewById(R.id.hm_ob_proc_root) == null);
        ObjectNode user = backend.userByPhone(CASEY);
        assertEquals("123456789", user.path("ssn").asText());
        assertEquals("100 Congress Ave", user.path("current_address").path("street_address").asText());
        // The street and zipcode come from the suggestion that the search key picked.
        assertEquals("78701", user.path("current_address").path("zipcode").asText());
        assertEquals(742, user.path("credit_score").asInt());
        // getApprovalCompleted shows that the submit's response reached its listener.
        assertTrue("the submit's own answer reached its listener", activity.getApprovalCompleted());
        assertTrue(shown(R.id.hm_onboarding_completion_approved_panel));
        assertEquals(activity.getString(R.string.hm_onboarding_completion_approved_title),
                text(R.id.hm_onboarding_completion_status));
    }

    @Test
    public void failedCreditCheckShowsTheReportErrors() throws Exception {
        toApprovalPage();
        // the stand-in's credit bureau finds no report for an SSN ending 9999
        enterSsn("123", "45", "9999");
        pickBirthDate();
        enterAddress("100 Congress");

        submitApproval();
        HmCreditScrollableAlertDialog[] dialog = new HmCreditScrollableAlertDialog[1];
        // Waits for both the fragment tagged "alertDialog" and its Dialog, since the fragment can
        // be found before its dialog exists.
        AppHost.idleUntil(() -> (dialog[0] = (HmCreditScrollableAlertDialog) activity.getFragmentManager()
                .findFragmentByTag("alertDialog")) != null && dialog[0].getDialog() != null);
        // Gives the dialog's content looper time to lay out before its views are read.
        settle(200);
        View card = dialog[0].getDialog().getWindow().getDecorView();
        ViewGroup errors = (ViewGroup) card.findViewById(R.id.hm_credit_layout);
        // The first child of the error layout carries the report's first error.
        assertEquals("No credit report was found for this SSN.", ((TextView) errors.getChildAt(0)).getText().toString());

        // back to the form, where the SSN carries the report's error
        card.findViewById(R.id.hm_dialog_negative_button).performClick();
        AppHost.idleUntil(() -> activity.findViewById(R.id.hm_ob_proc_root) == null);
        // Both pagers are back on the approval form: the onboarding pager at page 1 and the core
        // pager at page 1.
        assertEquals(1, pager(R.id.hm_onboarding_pager).getCurrentItem());
        assertEquals(1, corePager().getCurrentItem());
        assertTrue(shown(R.id.hm_onboarding_ssn_score_icon));
    }

    @Test
    public void ssnTheFormRejectsIsNotSent() throws Exception {
        // The address and birth date are filled first here, so the SSN is the only field that can
        // fail.
        toApprovalPage();
        enterAddress("100 Congress");
        pickBirthDate();
        enterSsn("123", "45", "0000");

        // Pressed directly, without submitApproval's wait for the command to show selected.
        activity.findViewById(R.id.hm_onboarding_core_command_button).performClick();
        settle(500);
        assertTrue(shown(R.id.hm_onboarding_ssn_error_layout));
        assertEquals(activity.getString(R.string.hm_invalid_ssn), text(R.id.hm_onboarding_ssn_error));
        // Neither the SSN nor the processing screen appears, so the form stopped the submit.
        assertFalse(backend.userByPhone(CASEY).has("ssn"));
        assertNull(activity.findViewById(R.id.hm_ob_proc_root));
    }

    @Test
    public void closedCreditBureauSkipsTheApprovalPage() throws Exception {
        // closed all day, every day
        ArrayNode hours = (ArrayNode) backend.config().path("environment").path("credit_maintenance_hours");
        // One range for each day, 0 through 6, each from 00:00:00 to 23:59:59, so no hour of any
        // day is open.
        for (int day = 0; day < 7; day++) {
            ObjectNode range = hours.addObject();
            range.put("day", day);
            range.put("start_hour", "00:00:00");
            range.put("stop_hour", "23:59:59");
        }
        openOnboarding(CASEY);
        pickMarket("Austin");
        enterIncome("60000", 1);

        // After the income step the onboarding pager goes straight to the completion page while
        // the core pager stays at 0, so the approval form was never shown.
        AppHost.idleUntil(() -> pager(R.id.hm_onboarding_pager).getCurrentItem() == 2);
        assertEquals(60000, backend.userByPhone(CASEY).path("income").asLong());
        assertEquals(0, corePager().getCurrentItem());
        assertTrue(shown(R.id.hm_onboarding_completion_welcome_panel));
    }

    @Test
    public void revealingTheSsnAsksForItsLastFourDigits() throws Exception {
        // Stores an SSN on the user before the screen opens, so the form starts filled.
        put(backend.signIn(CASEY), "ssn=123456789");
        toApprovalPage();
        TextView ssnPart = (TextView) activity.findViewById(R.id.hm_slide_up_edit_4);
        // Only the last part, "6789", is checked, together with its masked input type.
        assertEquals("6789", ssnPart.getText().toString());
        assertTrue(masked(ssnPart));

        // the birth date asks too
        activity.findViewById(R.id.hm_onboarding_dob_show_hide).performClick();
        ShadowActivity.IntentForResult dob = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(HmSsnLast4Activity.class.getName(), dob.intent.getComponent().getClassName());
        // Cancelling the request leaves the birth date masked.
        shadowOf(activity).receiveResult(dob.intent, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.hm_mask_date), text(R.id.hm_onboarding_birth_date_text_view));

        activity.findViewById(R.id.hm_profile_ssn_show_hide).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // The last four digits of the stored SSN go to HmSsnLast4Activity as the value the entry
        // must match.
        assertEquals("6789", asked.intent.getStringExtra(HmSsnLast4Activity.KEY_LAST_SSN));
        HmSsnLast4Activity last4 = open(Robolectric.buildActivity(HmSsnLast4Activity.class, asked.intent));

        // Wrong digits leave the check open; the matching digits finish it with RESULT_OK.
        enterDigits(last4, "1234");
        assertFalse(last4.isFinishing());
        enterDigits(last4, "6789");
        assertTrue(last4.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(last4).getResultCode());

        // Passing the check's result back to onboarding unmasks the SSN part and switches the
        // toggle to hide.
        shadowOf(activity).receiveResult(asked.intent, shadowOf(last4).getResultCode(), shadowOf(last4).getResultIntent());
        assertFalse(masked(ssnPart));
        assertEquals(activity.getString(R.string.hm_hide), text(R.id.hm_profile_ssn_show_hide));
    }

    // ---------------------------------------------------------------- steps

    /** Signs the renter in and follows the home screen's routing into onboarding. */
    private void openOnboarding(String phone) {
        // Signs in before home opens, so home's routing sees a renter whose onboarding is not
        // finished.
        AppHost.signIn(phone);
        HmHomeActivity home = open(Robolectric.buildActivity(HmHomeActivity.class));
        // The peek waits without taking the intent; the get below then takes it.
        AppHost.idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(HmOnboardingActivity.class.getName(), next.getComponent().getClassName());
        // Home is opened first, so it is index 0; it is paused and stopped before onboarding
        // opens, as leaving it would, and tearDown's later attempt to stop it again is caught.
        opened.get(0).pause().stop();
        activity = open(Robolectric.buildActivity(HmOnboardingActivity.class, next));
        // Onboarding is ready once the Austin market tile is on screen.
        AppHost.idleUntil(() -> marketTile("Austin") != null);
    }

    private void toApprovalPage() throws Exception {
        // Austin with move-in choice 1, with the credit hours cleared in setUp, leads to the
        // approval form at core pager page 1.
        openOnboarding(CASEY);
        pickMarket("Austin");
        enterIncome("60000", 1);
        AppHost.idleUntil(() -> corePager().getCurrentItem() == 1);
    }

    private void pickMarket(String name) {
        // marketTile scrolls toward the tile and returns null until it is in view, so the wait
        // repeats until the tile can be tapped.
        AppHost.idleUntil(() -> marketTile(name) != null);
        marketTile(name).performClick();
        AppHost.idleUntil(() -> pager(R.id.hm_onboarding_pager).getCurrentItem() == 1);
        // The income field must exist before enterIncome looks it up.
        AppHost.idleUntil(() -> activity.findViewById(R.id.hm_onboarding_income_layout) != null);
    }

    /** Types the yearly income and picks a move-in choice (4: a date), then presses Next. */
    private void enterIncome(String income, int moveIn) {
        // The income type is tapped before the income is typed.
        activity.findViewById(R.id.hm_income_type_textview).performClick();
        ((HmSlideUpEditText) activity.findViewById(R.id.hm_onboarding_income_layout)).getSlideUpEditText().setText(income);
        activity.findViewById(R.id.hm_onboarding_move_layout).performClick();
        // Lets the move-in layout open on the looper before the spinner inside it is looked up.
        settle(600);
        ((Spinner) activity.findViewById(R.id.hm_profile_move_date_spinner)).setSelection(moveIn);
        // Only choice 4 opens the date picker here.
        if (moveIn == 4) {
            acceptDatePicker();
        }
        // The command is pressed only once it shows selected.
        AppHost.idleUntil(() -> activity.findViewById(R.id.hm_onboarding_core_command_layout).isSelected());
        activity.findViewById(R.id.hm_onboarding_core_command_button).performClick();
    }

    /** Taps the SSN field and types the three parts. */
    private void enterSsn(String first, String middle, String last) {
        // The tap and settle make the SSN edit fields exist before typing; the first part goes to
        // hm_slide_up_edit_3, the middle to hm_slide_up_edit_2 and the last to hm_slide_up_edit_4.
        activity.findViewById(R.id.hm_approval_ssn_layout).performClick();
        settle(600);
        ((EditText) activity.findViewById(R.id.hm_slide_up_edit_3)).append(first);
        ((EditText) activity.findViewById(R.id.hm_slide_up_edit_2)).append(middle);
        ((EditText) activity.findViewById(R.id.hm_slide_up_edit_4)).append(last);
    }

    /** Opens the birth date picker and accepts the date it offers. */
    private void pickBirthDate() {
        activity.findViewById(R.id.hm_onboarding_dob_layout).performClick();
        acceptDatePicker();
    }

    private void acceptDatePicker() {
        Fragment[] picker = new Fragment[1];
        // Waits for the picker fragment by its tag and for its view, because the OK button lives
        // in that view.
        AppHost.idleUntil(() -> (picker[0] = activity.getFragmentManager().findFragmentByTag("Datepickerdialog")) != null
                && picker[0].getView() != null);
        // The OK button's id comes from the date picker library's resources, not from the app's.
        picker[0].getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        settle(300);
    }

    /** Searches the address, takes the first suggestion with the keyboard's search key, saves it. */
    private void enterAddress(String search) {
        activity.findViewById(R.id.hm_onboarding_address_hint).performClick();
        AppHost.idleUntil(() -> activity.findViewById(R.id.hm_onboarding_address_edittext) != null);
        AutoCompleteTextView address = (AutoCompleteTextView) activity.findViewById(R.id.hm_onboarding_address_edittext);
        address.setText(search);
        // Waits for suggestions so the search key has a first one to take.
        AppHost.idleUntil(() -> address.getAdapter().getCount() > 0);
        address.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Save is pressed only after it shows selected, and the address edit field leaving the
        // view tree marks the address screen closed.
        AppHost.idleUntil(() -> activity.findViewById(R.id.hm_save_custom_address).isSelected());
        activity.findViewById(R.id.hm_save_custom_address).performClick();
        AppHost.idleUntil(() -> activity.findViewById(R.id.hm_onboarding_address_edittext) == null);
    }

    private void submitApproval() {
        // The same wait for the selected state as in enterIncome, before the submit.
        AppHost.idleUntil(() -> activity.findViewById(R.id.hm_onboarding_core_command_layout).isSelected());
        activity.findViewById(R.id.hm_onboarding_core_command_button).performClick();
    }

    private static void enterDigits(HmSsnLast4Activity last4, String digits) {
        // There are four digit fields, so digits needs at least four characters; for "6789", field
        // 1 gets "6" and field 4 gets "9".
        int[] ids = {R.id.hm_pincode_digit_1, R.id.hm_pincode_digit_2, R.id.hm_pincode_digit_3, R.id.hm_pincode_digit_4};
        for (int i = 0; i < ids.length; i++) {
            ((TextView) last4.findViewById(ids[i])).setText(digits.substring(i, i + 1));
        }
    }

    /** The picture of the market tile whose name starts so; null (scrolling to it) while not shown. */
    private View marketTile(String name) {
        ListView list = (ListView) activity.findViewById(R.id.hm_market_list_view);
        // The list may be null while the market page is not showing, and then this returns null.
        for (int i = 0; list != null && i < list.getCount(); i++) {
            if (((HmMarket) list.getItemAtPosition(i)).getName().startsWith(name)) {
                // Outside the visible rows, setSelection scrolls toward the item and null tells
                // the caller's wait to try again.
                if (i < list.getFirstVisiblePosition() || i > list.getLastVisiblePosition()) {
                    list.setSelection(i);
                    return null;
                }
                // A ListView holds child views only for its visible rows, so the child index is
                // the item index minus the first visible position; for example, item 5 with
                // position 3 first visible is child 2.
                View row = list.getChildAt(i - list.getFirstVisiblePosition());
                return ((HmSmallImageViewWithPlaceholder) row.findViewById(R.id.hm_market_image_view)).getImageView();
            }
        }
        return null;
    }

    private <T extends Activity> T open(ActivityController<T> controller) {
        // The controller is recorded before setup, so tearDown also covers a controller whose
        // setup throws.
        opened.add(controller);
        return controller.setup().get();
    }

    private ManagedViewPager pager(int id) {
        return (ManagedViewPager) activity.findViewById(id);
    }

    private ManagedViewPager corePager() {
        return pager(R.id.hm_onboarding_core_pager);
    }

    private static boolean masked(TextView part) {
        // A part counts as masked when its input type has the number password variation bit set.
        return (part.getInputType() & InputType.TYPE_NUMBER_VARIATION_PASSWORD) != 0;
    }

    private boolean shown(int id) {
        // Unlike a plain visibility check, a missing view counts as not shown, and isShown also
        // needs every ancestor to be visible.
        View v = activity.findViewById(id);
        return v != null && v.isShown();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
    private static void settle(long virtualMillis) {
        // Advances the main looper's clock by the given virtual milliseconds and runs the tasks
        // that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(virtualMillis));
    }

    /** Updates the renter as the app's profile would, for the state a test starts from. */
    private static void put(String token, String form) throws Exception {
        // Sends the form as a PUT body with the token in the access token header, and fails the
        // test unless the backend answers 200.
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.ixvero.example/api/v1/users/self").openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.setRequestProperty("X-HTTP-HOMEME-ACCESS-TOKEN", token);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }
}
