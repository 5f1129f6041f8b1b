/*
 * Tests the property screen under Robolectric, opened the way search opens it: setup fetches
 * listing 1001 through the listing manager, makes it the current listing, and opens
 * HmPropertyViewActivity with it. Setup waits until the name and the availability table have
 * rendered, so each test starts from a loaded screen. Tests then click controls and check the
 * views, the intents recorded by the activity and application shadows, the activities they open by
 * hand, and the favorites and messages that BackendServer reports back. The text helpers read
 * rendered text, and allText walks every visible view under a root.
 */
package com.ixvero.android.ui.listings;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.managers.core.HmNull;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.listing.HmFloorPlanAggregate;
import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.managers.listing.HmSingleListingSet;
import com.ixvero.android.support.AppHost;
import com.ixvero.android.support.StandInBackend;
import com.ixvero.android.ui.image.HmImageViewActivity;
import com.ixvero.android.ui.messages.HmMessagingActivity;
import com.ixvero.android.ui.widgets.HmViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.net.URLDecoder;
import java.util.Collections;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The property screen and what it opens, reached from a listing in search, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HmPropertyViewActivityTest {

    private HmApplication app;
    private BackendServer backend;
    private HmPropertyViewActivity screen;

    @Before
    public void openFromSearch() {
        backend = StandInBackend.fresh();
        AppHost.signIn("5125550100");
        app = HmApplication.getInstance();
        // the map tray's listing (getListingWithProperty), opened as HmListingFragment.launchPropertyActivity does
        final HmListing[] listing = new HmListing[1];
        app.getListingManager().getListingWithProperty("1001", new HmHttpManager.Listener<HmSingleListingSet>() {
            public void onSuccess(HmSingleListingSet result, String tag, int maxAge) { listing[0] = result.getListing(); }
            public void onNotModified() { }
            // A failed fetch becomes an AssertionError, so it is not silently ignored.
            public void onFailure(HmException e) { throw new AssertionError(e); }
        }, "test");
        // The fetch answers through the listener, so setup waits until listing[0] has been filled
        // before it uses it.
        AppHost.idleUntil(() -> listing[0] != null);
        // The manager's current listing is set before the screen opens, and the same listing also
        // goes into getIntent with a null third argument.
        app.getListingManager().setCurrentListing(listing[0]);
        screen = AppHost.open(HmPropertyViewActivity.getIntent(app, listing[0], null));
        // The wait needs a non-empty name and more than one child in the availability table, so a
        // table that holds a single child does not count as loaded.
        AppHost.idleUntil(() -> text(screen, R.id.detail_property_name_text).length() > 0
                && ((ViewGroup) screen.findViewById(R.id.hm_listing_detail_availability_table)).getChildCount() > 1);
    }

    /**
     * One walk through the screen: the text it shows, the photo viewer, the one-bedroom floor
     * plans and the directions intent, in that order, all on the same screen instance.
     */
    @Test
    public void showsThePropertyAndOpensPhotosFloorPlansAndDirections() {
        assertEquals("Congress Lofts", text(screen, R.id.detail_property_name_text));
        assertEquals("200 Congress Ave", text(screen, R.id.detail_property_address_text));
        assertEquals("Austin, TX 78701", text(screen, R.id.detail_property_csz_text));
        // All visible text is gathered once, so prices, amenities and pet rules can be found
        // wherever the layout puts them.
        String shown = allText(screen.findViewById(R.id.hm_property_view_container));
        for (String s : new String[]{"Studio", "$1,160 - $1,205", "1 bd", "$1,430 - $1,595", "Pool", "Fitness center",
                "Package lockers", "Cats OK", "Dogs OK", "Two pets at most, 50 lb limit for dogs."}) {
            // The message carries the whole gathered text, so a failure shows what was on screen.
            assertTrue(s + " in " + shown, shown.contains(s));
        }
        HmViewPager photos = (HmViewPager) screen.findViewById(R.id.hm_property_image_list);
        // Three photos in the pager's adapter, and the counter starts at the first, which gives
        // "1/3".
        assertEquals(3, photos.getAdapter().getCount());
        assertEquals("1/3", text(screen, R.id.hm_property_cell_image_counter));

        // a photo opens the full-screen viewer on that photo
        photos.getChildAt(0).performClick();
        // Robolectric records a started activity rather than launching it, so the test takes the
        // intent from the screen's shadow and opens the viewer itself.
        Intent viewer = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(HmImageViewActivity.class.getName(), viewer.getComponent().getClassName());
        HmImageViewActivity images = AppHost.open(viewer);
        assertEquals("1/3", text(images, R.id.hm_image_viewer_counter));
        // One step right moves the viewer's counter from 1/3 to 2/3.
        images.findViewById(R.id.hm_image_viewer_move_right).performClick();
        assertEquals("2/3", text(images, R.id.hm_image_viewer_counter));

        // the one-bedroom row opens the floor plans with one bedroom
        ViewGroup table = (ViewGroup) screen.findViewById(R.id.hm_listing_detail_availability_table);
        View oneBed = null;
        for (int i = 0; i < table.getChildCount(); i++) {
            // Rows are recognised by their tag: only a row tagged with an HmFloorPlanAggregate
            // counts, and other children such as headers are passed over.
            Object group = table.getChildAt(i).getTag();
            if (group instanceof HmFloorPlanAggregate && ((HmFloorPlanAggregate) group).getBedroom_count() == 1) {
                // The last matching row wins. If no row has one bedroom, oneBed stays null and the
                // click below throws a NullPointerException.
                oneBed = table.getChildAt(i);
            }
        }
        oneBed.performClick();
        Intent plans = shadowOf(screen).getNextStartedActivityForResult().intent;
        final HmFloorPlanViewActivity floorPlans = AppHost.open(plans);
        final ListView list = (ListView) floorPlans.findViewById(R.id.units_list_view);
        // The floor-plan list gets its adapter only after loading, so the test waits for it before
        // counting.
        AppHost.idleUntil(() -> list.getAdapter() != null);
        // More than two items are required so that the loop below checks at least one plan. The
        // first two positions are not checked.
        assertTrue(list.getAdapter().getCount() > 2);
        for (int i = 2; i < list.getAdapter().getCount(); i++) {
            assertEquals(Integer.valueOf(1), ((HmFloorPlanWrapper) list.getAdapter().getItem(i)).getFloorPlan().getBedroom_count());
        }
        // getView builds the row for position 2 directly, without layout, so its text can be read
        // at once.
        View plan = list.getAdapter().getView(2, null, list);
        assertTrue(allText(plan), allText(plan).contains("$"));

        // directions open a maps intent for the property
        screen.findViewById(R.id.hm_property_direction_layout).performClick();
        // This intent is read from the application's shadow, not the screen's.
        Intent maps = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The destination is matched in its URL-encoded form: %2C is the comma between latitude
        // and longitude.
        assertTrue(maps.getDataString(), maps.getDataString().contains("daddr=30.2655%2C-97.744"));
    }

    @Test
    public void heartLikesAndUnlikesAndShowsTheFavoriteError() {
        final View heart = screen.findViewById(R.id.property_favorite_image);
        // The heart starts unselected, because listing 1001 is not yet a favorite on the backend.
        assertFalse(heart.isSelected());
        heart.performClick();
        // Selection follows the backend call, so the test waits for it before it reads the
        // backend.
        AppHost.idleUntil(heart::isSelected);
        // Exactly one favorite, 1001, is expected from backend.favoriteListingIds for argument 1.
        assertEquals(Collections.singletonList(1001L), backend.favoriteListingIds(1));

        heart.performClick();
        AppHost.idleUntil(() -> !heart.isSelected());
        assertTrue(backend.favoriteListingIds(1).isEmpty());

        // liked here, then unliked elsewhere: unliking here fails and says so
        heart.performClick();
        AppHost.idleUntil(heart::isSelected);
        final boolean[] gone = new boolean[1];
        // The favorite is deleted through the likes manager directly, so the backend loses it
        // while the screen still shows the heart selected.
        app.getLikesManager().deleteListingFavorite("1001", new HmHttpManager.Listener<HmNull>() {
            public void onSuccess(HmNull result, String tag, int maxAge) { gone[0] = true; }
            public void onNotModified() { }
            public void onFailure(HmException e) { throw new AssertionError(e); }
        });
        AppHost.idleUntil(() -> gone[0]);
        // This tap tries to unlike a favorite the backend no longer has. That failure is what
        // brings up the dialog tagged "alertDialog".
        heart.performClick();
        AppHost.idleUntil(() -> screen.getFragmentManager().findFragmentByTag("alertDialog") != null);
        DialogFragment error = (DialogFragment) screen.getFragmentManager().findFragmentByTag("alertDialog");
        assertEquals(app.getString(R.string.hm_unable_to_save_favorite),
                text(error.getDialog().getWindow().getDecorView(), R.id.hm_dialog_message_textview));
        // After the failed unlike the heart stays selected.
        assertTrue(heart.isSelected());
    }

    @Test
    public void callOpensTheDialerAndPostsTheCallOnceOffHook() {
        screen.findViewById(R.id.hm_contact_bar_call_layout).performClick();
        // The dial intent is recorded at once on the screen's shadow.
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5125550111", dial.getDataString());
        // After 300 ms with no off-hook state there is still no message, so dialing alone does not
        // post the call.
        AppHost.settle(300);
        assertTrue(backend.messages(1).isEmpty());

        // the telephony service reports the dialed call going off-hook (Robolectric's setCallState
        // passes a number only for ringing, so the registered listener is told directly)
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The reported number is formatted differently from the digits in the tel: URI, yet the
        // screen is still expected to match it to the call it placed.
        shadowOf(phone).getListener().onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "(512) 555-0111");
        AppHost.idleUntil(() -> !backend.messages(1).isEmpty());
        assertEquals("call", backend.messages(1).get(0).get("type").asText());
        // The posted call message names listing 1001, the listing the screen was opened with.
        assertEquals(1001L, backend.messages(1).get(0).get("listing_id").asLong());
        // Once the call is posted, the screen finishes itself.
        AppHost.idleUntil(screen::isFinishing);
    }

    @Test
    public void emailOpensTheMessageScreenWhichSendsAndConfirms() throws Exception {
        screen.findViewById(R.id.hm_contact_bar_email_layout).performClick();
        // AppHost.follow gives the activity the screen started, here the messaging screen.
        HmMessagingActivity message = AppHost.follow(screen);
        assertNotNull(message);
        String body = ((EditText) message.findViewById(R.id.hm_messaging_edit_text)).getText().toString();
        // The message body is prefilled and must already name the property.
        assertTrue(body, body.contains("Congress Lofts"));
        message.findViewById(R.id.hm_send_message).performClick();
        // A dialog message view appears only after sending, so waiting for it waits for the post
        // to be done.
        AppHost.idleUntil(() -> message.findViewById(R.id.hm_dialog_message_textview) != null);
        assertEquals("email", backend.messages(1).get(0).get("type").asText());
        // the app URL-encodes the text for the backend to decode (HmMessagingManager.postEmail)
        assertEquals(body, URLDecoder.decode(backend.messages(1).get(0).get("body").asText(), "UTF-8"));
        assertEquals(app.getString(R.string.hm_message_sent), text(message, R.id.hm_dialog_title_textview));
        // Confirming the sent dialog closes the messaging screen.
        message.findViewById(R.id.hm_dialog_positive_button).performClick();
        AppHost.idleUntil(message::isFinishing);
    }

    @Test
    public void anEmptyMessageIsRefused() {
        screen.findViewById(R.id.hm_contact_bar_email_layout).performClick();
        HmMessagingActivity message = AppHost.follow(screen);
        ((EditText) message.findViewById(R.id.hm_messaging_edit_text)).setText("");
        // Both send controls, the floating one and the regular one, must refuse empty text in the
        // same way.
        for (int send : new int[]{R.id.hm_messaging_floating_send, R.id.hm_send_message}) {
            message.findViewById(send).performClick();
            AppHost.idleUntil(() -> message.findViewById(R.id.hm_dialog_message_textview) != null);
            assertEquals(app.getString(R.string.hm_enter_some_text), text(message, R.id.hm_dialog_message_textview));
            message.findViewById(R.id.hm_dialog_positive_button).performClick();
            // The dialog must be gone before the next loop pass, or the next wait would see the
            // old dialog and pass at once.
            AppHost.idleUntil(() -> message.findViewById(R.id.hm_dialog_message_textview) == null);
        }
        AppHost.settle(300);
        // After both refusals nothing is posted, and the messaging screen stays open.
        assertTrue(backend.messages(1).isEmpty());
        assertFalse(message.isFinishing());
    }

    @Test
    public void aPropertyIdThatIsNoNumberIsToldAndCloses() {
        // This overload takes a property id as a string, and "abc" cannot be parsed as a number.
        HmPropertyViewActivity bad = AppHost.open(HmPropertyViewActivity.getIntent(app, "abc"));
        AppHost.idleUntil(() -> bad.findViewById(R.id.hm_dialog_message_textview) != null);
        assertEquals(app.getString(R.string.hm_encountered_invalid_property), text(bad, R.id.hm_dialog_message_textview));
        bad.findViewById(R.id.hm_dialog_positive_button).performClick();
        // The screen finishes right on the click, with no idling in between.
        assertTrue(bad.isFinishing());
    }

    static String text(Activity activity, int id) {
        // It reads through the window's decor view, so the View overload also serves dialog
        // windows, as in the favorite-error test.
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts of the shown views under root, one a line. */
    static String allText(View root) {
        StringBuilder out = new StringBuilder();
        // A view that is not VISIBLE is skipped together with all its children.
        if (root.getVisibility() == View.VISIBLE) {
            if (root instanceof TextView) {
                // Every TextView subclass is included, such as buttons and edit fields, each
                // followed by a newline.
                out.append(((TextView) root).getText()).append('\n');
            }
            if (root instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                    out.append(allText(((ViewGroup) root).getChildAt(i)));
                }
            }
        }
        return out.toString();
    }
}
