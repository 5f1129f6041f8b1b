package com.ixvero.android.ui.dashboard;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.managers.core.HmDate;
import com.ixvero.android.managers.core.HmNull;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.managers.tours.HmTour;
import com.ixvero.android.support.AppHost;
import com.ixvero.android.support.StandInBackend;
import com.ixvero.android.ui.common.fragments.HmContactDialogFragment;
import com.ixvero.android.ui.listings.HmPropertyViewActivity;
import com.ixvero.android.ui.listings.HmSearchListingsActivity;
import com.ixvero.android.ui.tours.HmTourActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dashboard and notes and photos on a liked listing, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HmDashBoardActivityTest {

    /**
     * Set in signIn(); the dashboard and its likes list are set by openDashboardCell() and shared
     * by the helpers that follow.
     */
    private HmApplication app;
    private BackendServer backend;
    private HmDashBoardActivity dash;
    private ListView likes;

    @BeforeClass
    public static void startBackend() {
        StandInBackend.get();
    }

    @Before
    public void signIn() {
        // Resetting before sign-in means each test begins with no likes, notes or tours left from
        // another test.
        backend = StandInBackend.fresh();
        // The later Main.db queries and backend.appointments(1) take this user's id to be 1.
        AppHost.signIn("5125550100");
        app = HmApplication.getInstance();
    }

    /** Liked listings and booked tours from the stand-in; each cell action opens its screen. */
    @Test
    public void likesAndToursTabsOpenTheCellActions() {
        // Only 1001 is liked; 1002 is only booked, so the likes list below must hold exactly one
        // listing.
        like("1001");
        book("1002");
        View cell = openDashboardCell();
        assertEquals(1, likes.getCount());
        assertEquals("1001", ((HmListing) likes.getItemAtPosition(0)).getId());
        assertEquals("Congress Lofts", text(cell, R.id.hm_listing_cell_name));
        ShadowActivity shadow = shadowOf(dash);

        // Registers a text/plain ACTION_SEND handler, so the share action has somewhere to send
        // to.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), sender("org.example.messages"));
        cell.findViewById(R.id.hm_like_cell_tool_share_button).performClick();
        // Share wraps its intent in a chooser rather than starting a target directly.
        assertEquals(Intent.ACTION_CHOOSER, shadow.getNextStartedActivity().getAction());

        cell.findViewById(R.id.hm_like_cell_tool_function_button).performClick();
        // Booking is started for a result, so it is read with getNextStartedActivityForResult, not
        // getNextStartedActivity.
        ShadowActivity.IntentForResult book = shadow.getNextStartedActivityForResult();
        assertEquals(HmTourActivity.class.getName(), book.intent.getComponent().getClassName());

        // The details area is separate from the tool buttons and also starts its screen for a
        // result.
        cell.findViewById(R.id.hm_likes_cell_property_details_layout).performClick();
        ShadowActivity.IntentForResult details = shadow.getNextStartedActivityForResult();
        assertEquals(HmPropertyViewActivity.class.getName(), details.intent.getComponent().getClassName());

        cell.findViewById(R.id.hm_like_cell_tool_contact_button).performClick();
        // The contact dialog comes up through a fragment transaction, so the test polls for the
        // tag until it holds an HmContactDialogFragment.
        AppHost.idleUntil(() -> dash.getFragmentManager().findFragmentByTag("ContactFragment") instanceof HmContactDialogFragment);

        // Switching to the tours tab selects its toolbar entry at once, while the upcoming list
        // fills in later.
        dash.findViewById(R.id.hm_dash_toolbar_tours_layout).performClick();
        assertTrue(dash.findViewById(R.id.hm_dash_toolbar_tours_selector).isSelected());
        // The tours list is ready once a row with a visible tour time appears in it; the test
        // waits for that rather than for the list alone.
        AppHost.idleUntil(() -> {
            View tours = dash.findViewById(R.id.hm_my_appt_upcoming_list_view);
            return tours != null && tours.findViewById(R.id.hm_listing_tour_time) != null
                    && tours.findViewById(R.id.hm_listing_tour_time).getVisibility() == View.VISIBLE;
        });
        assertEquals(1, backend.appointments(1).size());
    }

    /** Unliking the last listing leaves the empty panel, whose button opens search. */
    @Test
    public void unlikingTheLastListingOffersSearch() {
        like("1001");
        View cell = openDashboardCell();
        // The heart on the cell unlikes; with 1001 as the only like, the list becomes empty.
        cell.findViewById(R.id.hm_listing_cell_favorites).performClick();
        View empty = dash.findViewById(R.id.hm_no_favorites_layout);
        // The empty panel is captured before the click and polled until it shows, since the unlike
        // answer arrives asynchronously.
        AppHost.idleUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertTrue(backend.favoriteListingIds(1).isEmpty());
        assertEquals(View.GONE, dash.findViewById(R.id.hm_favorites_layout).getVisibility());

        dash.findViewById(R.id.hm_likes_search_button).performClick();
        assertEquals(HmSearchListingsActivity.class.getName(),
                shadowOf(dash).getNextStartedActivity().getComponent().getClassName());
        // Going to search from the empty panel also finishes the dashboard.
        assertTrue(dash.isFinishing());
    }

    /** A note is stored in Main.db, shown with its count, and removed from its menu. */
    @Test
    public void noteIsStoredShownAndRemoved() {
        like("1001");
        // The notes entry sits in the cell's detail, which only shows once the cell is expanded.
        View cell = expand(openDashboardCell());
        cell.findViewById(R.id.hm_like_cell_detail_notes_layout).performClick();
        typeNote("Parking", "Garage has two spots");

        // The count text reads "(n)"; "(1)" means the new note was stored and the cell refreshed.
        AppHost.idleUntil(() -> "(1)".equals(text(cell, R.id.hm_likes_cell_notes_count)));
        // The stored row carries the user, the listing and the note text exactly as typed.
        assertEquals(1, rows("note", "user_id=1 AND listing_id=1001 AND note_text='Garage has two spots'"));
        ListView notes = (ListView) cell.findViewById(R.id.hm_like_cell_detail_notes_panel);
        // The notes panel is a ListView whose rows show up later, so the test waits for exactly
        // one.
        AppHost.idleUntil(() -> notes.getChildCount() == 1);
        View row = notes.getChildAt(0);
        assertEquals("Garage has two spots", text(row, R.id.hm_item_note_text_view));

        // A long click opens a context menu, and the remove item there asks for confirmation with
        // the positive button.
        row.performLongClick();
        pickMenuItem(app.getString(R.string.hm_remove));
        dash.findViewById(R.id.hm_dialog_positive_button).performClick();
        AppHost.idleUntil(() -> "(0)".equals(text(cell, R.id.hm_likes_cell_notes_count)));
        // Checking by user alone shows no note of this user is left, for any listing.
        assertEquals(0, rows("note", "user_id=1"));
    }

    /** A note without text is refused and nothing is stored. */
    @Test
    public void emptyNoteIsNotStored() {
        like("1001");
        // This opens the note editor from the cell's tool button, without expanding the cell.
        openDashboardCell().findViewById(R.id.hm_like_cell_tool_note_button).performClick();
        // Text made of spaces only counts as empty, so the editor shows the alert rather than
        // storing it.
        typeNote("Parking", "  ");
        AppHost.idleUntil(() -> dash.getFragmentManager().findFragmentByTag("alertDialog") != null);
        DialogFragment alert = (DialogFragment) dash.getFragmentManager().findFragmentByTag("alertDialog");
        assertEquals(app.getString(R.string.hm_please_add_note_text),
                text(alert.getDialog().getWindow().getDecorView(), R.id.hm_dialog_message_textview));
        // Runs the looper a while longer, so a late write would land before the row count is
        // taken.
        AppHost.settle(300);
        assertEquals(0, rows("note", "user_id=1"));
    }

    /** A gallery photo is saved as a file with its path in Main.db, viewed, and removed there. */
    @Test
    public void galleryPhotoIsSavedViewedAndRemoved() throws Exception {
        // Camera and storage permissions are granted up front, so the chooser goes straight to the
        // gallery intent.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        like("1001");
        View cell = expand(openDashboardCell());
        cell.findViewById(R.id.hm_like_cell_detail_photos_layout).performClick();
        AppHost.idleUntil(() -> dash.getFragmentManager().findFragmentByTag("imageChooserDialog") != null);
        DialogFragment chooser = (DialogFragment) dash.getFragmentManager().findFragmentByTag("imageChooserDialog");
        chooser.getDialog().findViewById(R.id.hm_image_chooser_gallery_layout).performClick();
        // Picking from the gallery is an ACTION_GET_CONTENT started for a result.
        ShadowActivity.IntentForResult pick = shadowOf(dash).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

        // A 40x30 PNG is written to the cache directory so the result below points at a real image
        // file.
        File picked = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // receiveResult hands the file Uri to the dashboard as the answer to the pick intent
        // recorded above.
        shadowOf(dash).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        AppHost.idleUntil(() -> "(1)".equals(text(cell, R.id.hm_likes_cell_photos_count)));
        // The app copies the pick to its own file and keeps that path in Main.db; the path read
        // back from the database is checked on disk.
        File saved = new File(photoPath());
        assertTrue(saved.getName().startsWith("Likes_") && saved.exists());

        TwoWayView strip = (TwoWayView) cell.findViewById(R.id.hm_like_cell_detail_photos_panel);
        AppHost.idleUntil(() -> strip.getChildCount() == 1);
        // Tapping the thumbnail opens the photo viewer, whose trash button asks for confirmation.
        strip.getChildAt(0).findViewById(R.id.hm_item_photo_top_image).performClick();
        AppHost.idleUntil(() -> dash.getFragmentManager().findFragmentByTag("PhotoImageViewer") != null);
        dash.findViewById(R.id.hm_image_viewer_trash_imageView).performClick();
        // In this confirmation, the negative button is the one the test uses to delete.
        AppHost.idleUntil(() -> dash.getFragmentManager().findFragmentByTag("alertDialog") != null);
        ((DialogFragment) dash.getFragmentManager().findFragmentByTag("alertDialog"))
                .getDialog().findViewById(R.id.hm_dialog_negative_button).performClick();

        // Once the count is back to "(0)", the database row and the copied file must both be gone,
        // and the viewer must close.
        AppHost.idleUntil(() -> "(0)".equals(text(cell, R.id.hm_likes_cell_photos_count)));
        assertEquals(0, rows("photo_path", "user_id=1"));
        assertFalse(saved.exists());
        AppHost.idleUntil(() -> dash.getFragmentManager().findFragmentByTag("PhotoImageViewer") == null);
    }

    // ---------------------------------------------------------------- helpers

    /** Likes the listing through the app's likes manager (POST to the stand-in). */
    private void like(String listingId) {
        // A one-element array gives the listener a flag it can set, since locals captured by the
        // lambda must be effectively final.
        final boolean[] done = new boolean[1];
        app.getLikesManager().setListingFavorite(listingId, new HmHttpManager.Listener<HmNull>() {
            public void onSuccess(HmNull value, String tag, int maxAge) { done[0] = true; }
            public void onNotModified() { }
            public void onFailure(HmException e) { throw new AssertionError(e); }
        }, null);
        AppHost.idleUntil(() -> done[0]);
    }

    /** Books a tour three days ahead through the app's tour manager. */
    private void book(String listingId) {
        HmListing listing = new HmListing();
        listing.setId(listingId);
        HmTour tour = new HmTour();
        tour.setListing(listing);
        // The tour is three days ahead at 14 o'clock local time, with minutes and seconds kept
        // from now; run at 10:07 on day d, it books day d+3 at 14:07, so it is always upcoming.
        GregorianCalendar when = new GregorianCalendar();
        when.add(Calendar.DAY_OF_MONTH, 3);
        when.set(Calendar.HOUR_OF_DAY, 14);
        tour.setScheduled_at(new HmDate(when));
        final boolean[] done = new boolean[1];
        // The appointment goes out under user id 1, the seed user signed in before each test.
        app.getTourManager().addListingAppointment(1, tour, new HmHttpManager.Listener<HmTour>() {
            public void onSuccess(HmTour value, String tag, int maxAge) { done[0] = true; }
            public void onNotModified() { }
            public void onFailure(HmException e) { throw new AssertionError(e); }
        });
        AppHost.idleUntil(() -> done[0]);
    }

    /** Opens the dashboard as the app builds its intent and returns the first liked-listing cell. */
    private View openDashboardCell() {
        dash = AppHost.open(HmDashBoardActivity.getIntent(app));
        likes = (ListView) dash.findViewById(R.id.hm_favorites_tour_list_view);
        // Waits until the list has laid out at least one row, so getChildAt(0) below is not null.
        AppHost.idleUntil(() -> likes.getChildCount() > 0);
        return likes.getChildAt(0);
    }

    /** Taps the cell's toolbar, which opens its detail (notes, photos, contact bar). */
    private View expand(View cell) {
        // Tapping the toolbar expands the cell, which is only usable once its detail has a height
        // above zero.
        cell.findViewById(R.id.hm_like_cell_toolbar).performClick();
        AppHost.idleUntil(() -> cell.findViewById(R.id.hm_like_cell_detail).getHeight() > 0);
        return cell;
    }

    private void typeNote(String title, String note) {
        // The note editor shows over the list in hm_base_top_container; the list must stay
        // attached under it.
        AppHost.idleUntil(() -> dash.findViewById(R.id.hm_likes_note_edit_input) != null);
        assertEquals(View.VISIBLE, dash.findViewById(R.id.hm_base_top_container).getVisibility());
        assertTrue("the panel covers the list, it doesn't replace it", likes.isAttachedToWindow());
        ((TextView) dash.findViewById(R.id.hm_likes_title_edit_input)).setText(title);
        TextView input = (TextView) dash.findViewById(R.id.hm_likes_note_edit_input);
        input.setText(note);
        // The Done editor action submits the note, as the keyboard's Done key would.
        input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
    }

    /** Chooses the item with that title in the context menu that is showing. */
    private void pickMenuItem(String title) {
        // The context menu is the latest dialog shown and an AlertDialog; its items are matched by
        // their toString() text.
        Dialog menu = ShadowDialog.getLatestDialog();
        assertNotNull("no context menu", menu);
        ListView items = ((AlertDialog) menu).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(items.getItemAtPosition(i).toString())) {
                items.performItemClick(null, i, i);
                // After the item click, the looper runs so the confirmation it opens is showing
                // before the caller taps it.
                AppHost.settle(200);
                return;
            }
        }
        // Reached only when no item matches the title.
        throw new AssertionError("no menu item " + title);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * A minimal ResolveInfo naming a package and its ".Send" activity, with a label, so the
     * package manager can match it to the share intent.
     */
    private static ResolveInfo sender(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Send";
        info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = packageName;
        return info;
    }

    /** Rows of a Main.db table matching the condition (read from the database file). */
    private long rows(String table, String where) {
        // Each count opens Main.db read-only and closes it after the query, so the app's own
        // connection is left as it was.
        try (SQLiteDatabase db = mainDb()) {
            return android.database.DatabaseUtils.queryNumEntries(db, table, where);
        }
    }

    private String photoPath() {
        try (SQLiteDatabase db = mainDb();
             android.database.Cursor c = db.rawQuery("SELECT photo_url FROM photo_path WHERE user_id=? AND listing_id=?",
                     new String[]{"1", "1001"})) {
            // Exactly one photo row may exist for user 1 and listing 1001; otherwise the test
            // fails before reading the path.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(0);
        }
    }

    private SQLiteDatabase mainDb() {
        // Opens the app's Main.db file at its database path read-only, so these checks cannot
        // change it.
        return SQLiteDatabase.openDatabase(app.getDatabasePath("Main.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }
}
