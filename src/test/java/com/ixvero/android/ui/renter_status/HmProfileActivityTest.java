/*
 * Drives the renter profile screen under Robolectric along the path a user takes: sign in, open
 * the dashboard, tap the renter-pass tab, act on views, then wait with AppHost.idleUntil until the
 * backend shows the result. Each test starts from StandInBackend.fresh(), so the users signed in
 * by the JORDAN and CASEY numbers carry nothing over from earlier tests. openProfile replaces the
 * activity field each time it runs, and the helpers field, rows, row, tapRow and text always read
 * that field, so they act on the profile opened most recently. The roommate tests switch users
 * inside one test and read request state through backend.roommateRequests. The nested Contacts
 * provider answers the contact picker with one fixed contact.
 */
package com.ixvero.android.ui.renter_status;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvero.android.R;
import com.ixvero.android.managers.renter_status.HmRoommateRequest;
import com.ixvero.android.support.AppHost;
import com.ixvero.android.support.StandInBackend;
import com.ixvero.android.ui.controls.HmSlideUpEditText;
import com.ixvero.android.ui.dashboard.HmDashBoardActivity;

import org.codehaus.jackson.node.ObjectNode;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The renter profile reached from the toolbar's renter-pass tab: about me, the photo upload,
 * the pre-approval and roommates, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1640dp-xhdpi")
public class HmProfileActivityTest {
    /**
     * Phone numbers passed to AppHost.signIn; in the roommate tests Jordan sends the invites and
     * Casey receives them.
     */
    private static final String JORDAN = "5125550100";
    private static final String CASEY = "5125550101";

    /**
     * Reset before each test and read afterwards to check what the screen sent.
     */
    private BackendServer backend;
    /**
     * Set by openProfile; every helper below reads it, so switching users means calling
     * openProfile again before using any helper.
     */
    private HmProfileActivity activity;

    @Before
    public void backend() {
        // A new backend per test keeps saved profile fields and roommate requests from one test
        // out of the next.
        backend = StandInBackend.fresh();
    }

    @Test
    public void aboutMeIsSavedAndShownAgainAfterARestart() {
        openProfile(CASEY);
        field(R.id.hm_renter_first_name_layout).setText("Cass");
        field(R.id.hm_renter_last_name_layout).setText("Moran");
        field(R.id.hm_renter_email_layout).setText("cass.moran@example.com");
        field(R.id.hm_renter_income_layout).setText("61000");
        // The move-date item is looked up through its string resource, so the match uses the same
        // text the spinner shows.
        select(R.id.hm_profile_move_date_spinner, activity.getString(R.string.hm_in_the_next_month));
        select(R.id.hm_profile_city_spinner, "Dallas");
        activity.findViewById(R.id.hm_first_time_yes_layout).performClick();
        activity.findViewById(R.id.hm_have_roommates_yes_layout).performClick();
        // The submit button turns selected once the fields have been changed; asserting that
        // before the click shows the edits were registered.
        assertTrue(activity.findViewById(R.id.hm_renter_about_me_submit).isSelected());
        activity.findViewById(R.id.hm_renter_about_me_submit).performClick();

        // Income is the field waited on: once it reads 61000 the save has reached the backend and
        // the other fields are checked against the same user.
        AppHost.idleUntil(() -> backend.userByPhone(CASEY).path("income").asLong() == 61000);
        ObjectNode user = backend.userByPhone(CASEY);
        assertEquals("Cass", user.path("first_name").asText());
        assertEquals("Moran", user.path("last_name").asText());
        assertEquals("cass.moran@example.com", user.path("email").asText());
        assertEquals(activity.getString(R.string.hm_in_the_next_month), user.path("move_in_text").asText());
        assertEquals("Dallas", user.path("default_market").asText());
        assertTrue(user.path("is_first_time_renting").asBoolean());
        // Tapping yes on having roommates is stored as a tentative count of 1, not as a boolean.
        assertEquals(1, user.path("tentative_roommate_count").asInt());

        // a new screen shows what was saved
        AppHost.settle(500);
        // Finishing and reopening makes the new screen fill its views from what was loaded, not
        // from views left over from the edit.
        activity.finish();
        openProfile(CASEY);
        assertEquals("Cass", field(R.id.hm_renter_first_name_layout).getText().toString());
        assertEquals("Moran", field(R.id.hm_renter_last_name_layout).getText().toString());
        assertEquals("cass.moran@example.com", field(R.id.hm_renter_email_layout).getText().toString());
        // The income typed as 61000 comes back formatted as "$61,000".
        assertEquals("$61,000", field(R.id.hm_renter_income_layout).getText().toString());
        assertEquals(activity.getString(R.string.hm_in_the_next_month), selected(R.id.hm_profile_move_date_spinner));
        assertEquals("Dallas", selected(R.id.hm_profile_city_spinner));
        assertTrue(activity.findViewById(R.id.hm_first_time_yes_image).isSelected());
        assertTrue(activity.findViewById(R.id.hm_have_roommates_yes_image).isSelected());
        // After the reload nothing has been edited, so the submit button is no longer selected.
        assertFalse(activity.findViewById(R.id.hm_renter_about_me_submit).isSelected());
    }

    @Test
    public void aPhotoFromTheGalleryIsUploaded() throws Exception {
        // Granting camera and storage permissions up front lets the chooser act without a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openProfile(CASEY);
        // The plus badge shows while the user has no photo.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hm_profile_image_plus).getVisibility());
        activity.findViewById(R.id.hm_profile_photo).performClick();
        // One-element array so the lambda below can hand the found fragment back out.
        DialogFragment[] chooser = new DialogFragment[1];
        // Waits until the chooser fragment is added under its tag and has built its dialog, since
        // findViewById on the dialog needs both.
        AppHost.idleUntil(() -> (chooser[0] = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("imageChooserDialog")) != null && chooser[0].getDialog() != null);
        chooser[0].getDialog().findViewById(R.id.hm_image_chooser_gallery_layout).performClick();

        // The gallery option starts ACTION_GET_CONTENT for a result; the test answers it itself.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // A real 120 by 90 PNG is written so the screen has an actual image to read from the
        // returned Uri.
        File picture = new File(activity.getExternalFilesDir(null), "gallery.png");
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 80, 40));
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returns the file Uri as if the gallery had picked it.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // The upload is done once the backend user has photo_urls; the settle lets the screen
        // update the badge.
        AppHost.idleUntil(() -> backend.userByPhone(CASEY).has("photo_urls"));
        AppHost.settle(500);
        assertEquals(View.GONE, activity.findViewById(R.id.hm_profile_image_plus).getVisibility());

        // after a restart the system builds the chooser again from its class and arguments alone,
        // and its camera still writes to the file that the profile reads the photo from
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        activity.findViewById(R.id.hm_profile_photo).performClick();
        AppHost.idleUntil(() -> (chooser[0] = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("imageChooserDialog")) != null && chooser[0].getDialog() != null);
        // Builds a second chooser from only its class name and arguments, as the system does when
        // it restores a fragment, then swaps it in under the same tag.
        DialogFragment rebuilt = (DialogFragment) Fragment.instantiate(activity, chooser[0].getClass().getName(), chooser[0].getArguments());
        chooser[0].dismiss();
        rebuilt.show(activity.getFragmentManager(), "imageChooserDialog");
        AppHost.idleUntil(() -> rebuilt.getDialog() != null);
        rebuilt.getDialog().findViewById(R.id.hm_image_chooser_camera_layout).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // The rebuilt chooser still asks the camera to write to UserPhotoTemp.png, the file the
        // profile reads the photo from.
        assertEquals("UserPhotoTemp.png", ((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
    }

    @Test
    public void thePreApprovalRunsFromTheProfile() {
        openProfile(CASEY);
        // Before pre-approval the unapproved messages show; after it they are hidden and the
        // approved messages show.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hm_profile_unapproved_messages).getVisibility());
        // Opens the SSN slide-up; the settle lets its animation finish before the fields are
        // filled.
        activity.findViewById(R.id.hm_approval_ssn_layout).performClick();
        AppHost.settle(600);
        ((EditText) activity.findViewById(R.id.hm_slide_up_edit_3)).append("123");
        ((EditText) activity.findViewById(R.id.hm_slide_up_edit_2)).append("45");
        ((EditText) activity.findViewById(R.id.hm_slide_up_edit_4)).append("6789");
        // The date picker's OK is tapped without changing the date, so the default date is
        // submitted.
        activity.findViewById(R.id.hm_onboarding_dob_layout).performClick();
        Fragment[] picker = new Fragment[1];
        AppHost.idleUntil(() -> (picker[0] = activity.getFragmentManager().findFragmentByTag("Datepickerdialog")) != null
                && picker[0].getView() != null);
        picker[0].getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        AppHost.settle(300);
        // The address hint opens an autocomplete field; the test waits for suggestions before the
        // search action picks one.
        activity.findViewById(R.id.hm_onboarding_address_hint).performClick();
        AppHost.idleUntil(() -> activity.findViewById(R.id.hm_onboarding_address_edittext) != null);
        AutoCompleteTextView address = (AutoCompleteTextView) activity.findViewById(R.id.hm_onboarding_address_edittext);
        address.setText("100 Congress");
        AppHost.idleUntil(() -> address.getAdapter().getCount() > 0);
        address.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Save becomes selected only once an address has been chosen from the suggestions.
        AppHost.idleUntil(() -> activity.findViewById(R.id.hm_save_custom_address).isSelected());
        activity.findViewById(R.id.hm_save_custom_address).performClick();
        AppHost.idleUntil(() -> activity.findViewById(R.id.hm_renter_submit).isSelected());
        activity.findViewById(R.id.hm_renter_submit).performClick();

        // The backend returns a credit score of 742 for this user; waiting on both it and the
        // approved messages makes sure the screen has handled the reply too.
        AppHost.idleUntil(() -> backend.userByPhone(CASEY).path("credit_score").asInt() == 742
                && activity.findViewById(R.id.hm_profile_approved_messages).getVisibility() == View.VISIBLE);
        ObjectNode user = backend.userByPhone(CASEY);
        // The three SSN fields edit_3, edit_2 and edit_4 took 123, 45 and 6789, and the backend
        // gets them joined as 123456789.
        assertEquals("123456789", user.path("ssn").asText());
        // Typed "100 Congress" is stored as "100 Congress Ave", so the saved address is the picked
        // suggestion, not the typed text.
        assertEquals("100 Congress Ave", user.path("current_address").path("street_address").asText());
        assertEquals(View.GONE, activity.findViewById(R.id.hm_profile_unapproved_messages).getVisibility());
    }

    @Test
    public void aRoommateIsInvitedRemindedAcceptedAndDeleted() {
        openProfile(JORDAN);
        // The invite appears as one row for the sender and one pending request in the backend.
        invite("Casey Morgan", "casey.morgan@example.com");
        AppHost.idleUntil(() -> rows() == 1);
        List<ObjectNode> sent = backend.roommateRequests(1);
        assertEquals(1, sent.size());
        assertEquals("pending", sent.get(0).path("status").asText());
        assertEquals("Casey Morgan", sent.get(0).path("name").asText());

        tapRow(0);
        // On the sender's own pending request the accept button reads Remind instead of Accept.
        assertEquals(activity.getString(R.string.hm_roommate_remind), text(R.id.hm_renter_accept_roommate));
        activity.findViewById(R.id.hm_renter_accept_roommate).performClick();
        // The reminder is confirmed through the shared dialog's message view.
        AppHost.idleUntil(() -> activity.getString(R.string.hm_roommate_reminded).equals(text(R.id.hm_dialog_message_textview)));

        // Casey sees the request and accepts it
        openProfile(CASEY);
        // Reopening as Casey shows the same request, marked as incoming.
        AppHost.idleUntil(() -> rows() == 1);
        assertTrue(row(0).isIncoming());
        tapRow(0);
        // For the receiver the second button reads Reject.
        assertEquals(activity.getString(R.string.hm_roommate_reject), text(R.id.hm_renter_delete_reject_roommate));
        activity.findViewById(R.id.hm_renter_accept_roommate).performClick();
        // After accepting, the backend status is accepted and the single row is marked complete.
        AppHost.idleUntil(() -> "accepted".equals(backend.roommateRequests(3).get(0).path("status").asText())
                && rows() == 1 && row(0).isComplete());

        // and later removes it
        tapRow(0);
        // A complete request hides the accept button, leaving only delete.
        assertEquals(View.GONE, activity.findViewById(R.id.hm_renter_accept_roommate).getVisibility());
        activity.findViewById(R.id.hm_renter_delete_reject_roommate).performClick();
        // Deleting removes the request from the backend and the list; the empty view then shows.
        AppHost.idleUntil(() -> backend.roommateRequests(3).isEmpty() && rows() == 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hm_renter_roommates_empty).getVisibility());
    }

    @Test
    public void aContactIsInvitedAndTheRejectedRequestDeleted() {
        // Registers the Contacts class below under the contacts authority, so the screen's contact
        // queries reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        openProfile(JORDAN);
        activity.findViewById(R.id.hm_renter_roommate_contact).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The contact picker is started for a result with request code 55.
        assertEquals(55, pick.requestCode);
        // Contact id 7 matches the row the Contacts provider returns for contacts paths.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        AppHost.idleUntil(() -> rows() == 1);
        // The invite's email comes from the provider's email row for that contact.
        assertEquals("casey.morgan@example.com", backend.roommateRequests(1).get(0).path("email").asText());

        openProfile(CASEY);
        AppHost.idleUntil(() -> rows() == 1);
        tapRow(0);
        activity.findViewById(R.id.hm_renter_delete_reject_roommate).performClick();
        // Rejecting marks the request rejected in the backend but does not delete it.
        AppHost.idleUntil(() -> "rejected".equals(backend.roommateRequests(1).get(0).path("status").asText()));
        // a rejected request no longer shows to Casey
        AppHost.idleUntil(() -> rows() == 0);

        openProfile(JORDAN);
        // Jordan still sees the request, now marked declined, and the button offers Delete.
        AppHost.idleUntil(() -> rows() == 1 && row(0).isDeclined());
        tapRow(0);
        assertEquals(activity.getString(R.string.hm_roommate_delete), text(R.id.hm_renter_delete_reject_roommate));
        activity.findViewById(R.id.hm_renter_delete_reject_roommate).performClick();
        // Deleting the declined request removes it from the backend and from Jordan's list.
        AppHost.idleUntil(() -> backend.roommateRequests(1).isEmpty() && rows() == 0);
    }

    @Test
    public void anInviteWithAnInvalidEmailIsRefused() {
        openProfile(JORDAN);
        // The email has no top-level domain, so the invite is refused before any request is sent.
        invite("Casey Morgan", "casey.morgan@example");
        // text returns null until the dialog's message view exists, so this waits for the dialog.
        AppHost.idleUntil(() -> text(R.id.hm_dialog_message_textview) != null);
        // The refusal message includes the text that points at the contact field.
        assertTrue(text(R.id.hm_dialog_message_textview).contains(activity.getString(R.string.hm_invitee_field_contact)));
        // The settle gives any request that had been sent time to reach the backend before
        // checking that none did.
        AppHost.settle(500);
        assertTrue(backend.roommateRequests(1).isEmpty());
        assertEquals(0, rows());
    }
    /** Signs the user in and opens the profile from the dashboard's renter-pass tab. */
    private void openProfile(String phone) {
        // Signs in first, so the dashboard and profile load this user's data.
        AppHost.signIn(phone);
        HmDashBoardActivity dashboard = AppHost.open(HmDashBoardActivity.getIntent(RuntimeEnvironment.getApplication()));
        AppHost.settle(500);
        // The renter-pass tab on the dashboard toolbar starts the profile; AppHost.follow takes
        // the activity the dashboard started.
        dashboard.findViewById(R.id.hm_toolbar_renter_pass_layout).performClick();
        activity = AppHost.follow(dashboard);
        // Returns only after the roommate list has loaded, either with rows or with the empty view
        // shown, so tests start from a loaded screen.
        AppHost.idleUntil(() -> rows() > 0
                || activity.findViewById(R.id.hm_renter_roommates_empty).getVisibility() == View.VISIBLE);
    }

    private EditText field(int id) {
        // Profile fields are HmSlideUpEditText wrappers; text is read and set on the EditText
        // inside them.
        return ((HmSlideUpEditText) activity.findViewById(id)).getSlideUpEditText();
    }

    private void select(int spinnerId, String item) {
        Spinner spinner = (Spinner) activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Items are matched by their displayed text; the settle lets the selection listener
            // run.
            if (item.equals(spinner.getItemAtPosition(i).toString())) {
                spinner.setSelection(i);
                AppHost.settle(300);
                return;
            }
        }
        // Fails the test when no item matches, instead of leaving the previous selection in place.
        throw new AssertionError(item + " is not offered");
    }

    private String selected(int spinnerId) {
        // Reads the selected item's text, the same text select matches on.
        return ((Spinner) activity.findViewById(spinnerId)).getSelectedItem().toString();
    }

    private void invite(String name, String email) {
        ((EditText) activity.findViewById(R.id.hm_renter_roommate_name)).setText(name);
        ((EditText) activity.findViewById(R.id.hm_renter_roommate_email)).setText(email);
        // The invite button reads the name and email fields set just above.
        activity.findViewById(R.id.hm_renter_roommate_invite).performClick();
    }

    private int rows() {
        // Counts adapter items, so it is right even before the list has laid out its rows.
        return ((ListView) activity.findViewById(R.id.hm_renter_roommates_list)).getAdapter().getCount();
    }

    private HmRoommateRequest row(int position) {
        // List items are HmRoommateRequest objects, so their state can be checked directly.
        return (HmRoommateRequest) ((ListView) activity.findViewById(R.id.hm_renter_roommates_list)).getItemAtPosition(position);
    }

    /** Taps the photo of a row, which opens the request's message panel. */
    private void tapRow(int position) {
        ListView list = (ListView) activity.findViewById(R.id.hm_renter_roommates_list);
        // getChildAt needs a laid-out row, so this waits until the list has one at that position.
        AppHost.idleUntil(() -> list.getChildCount() > position);
        list.getChildAt(position).findViewById(R.id.item_roommate_image_view).performClick();
        // Each tap must open the message panel, whose buttons the tests then read and click.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hm_renter_message_panel).getVisibility());
    }

    private String text(int id) {
        View view = activity.findViewById(id);
        // Null when the view is absent, which lets waits poll for a dialog that has not yet been
        // shown.
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /** The contacts app's data for one contact, Casey Morgan, with an email and no phone. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor takes the caller's projection, so each row below gives one value per
            // requested column.
            MatrixCursor cursor = new MatrixCursor(projection);
            // A contacts path returns contact id 7 with the name Casey Morgan.
            if (uri.getPath().startsWith("/contacts")) {
                cursor.addRow(new Object[]{"7", "Casey Morgan"});
            } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(args[1])) {
                cursor.addRow(new Object[]{"casey.morgan@example.com"});
            } else if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(args[1])) {
                // The name query is answered by its first projected column: given name gives
                // Casey, anything else gives Morgan.
                cursor.addRow(new Object[]{projection[0].equals(
                        ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME) ? "Casey" : "Morgan"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The provider is read-only: getType and insert return null, and delete and update
            // change no rows.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
