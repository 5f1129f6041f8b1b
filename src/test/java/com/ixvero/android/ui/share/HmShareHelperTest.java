/*
 * Drives the app's share entry points (the more menu, a property screen and a tour's details) and
 * inspects the chooser intent each one starts. Before each test the fake package manager lists
 * four share packages as plain-text senders and the mail package as a mailto handler, so the
 * chooser has one intent per package. chooserTargets turns that chooser into a map from package
 * name to intent, and text reads the shared text for a package. Screens that load what they share
 * are tapped repeatedly by tapUntilChooser until a chooser shows up. The last test builds the
 * Facebook share activity directly and checks the link its dialog shows and that it closes once
 * resumed.
 */
package com.ixvero.android.ui.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import android.view.View;

import com.facebook.share.widget.ShareDialog;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.managers.core.HmDate;
import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.managers.tours.HmTour;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.support.AppHost;
import com.ixvero.android.support.StandInBackend;
import com.ixvero.android.ui.listings.HmPropertyViewActivity;
import com.ixvero.android.ui.more.HmMoreActivity;
import com.ixvero.android.ui.tours.HmTourActivity;
import com.ixvero.android.ui.messages.HmMessagesActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The share chooser gives SMS, email, Twitter and Facebook each the text HmShareHelper built
 * for it; Facebook's own share dialog gets the app link.
 */
@RunWith(RobolectricTestRunner.class)
public class HmShareHelperTest {

    /**
     * Package names of the share apps the tests register; chooserTargets keys its map by these
     * same names.
     */
    private static final String SMS = "com.android.mms", MAIL = "com.google.android.gm",
            TWITTER = "com.twitter.android", FACEBOOK = "com.facebook.katana";

    @BeforeClass
    public static void backend() {
        // Gets the backend once for the whole class, so it exists before the first test; each test
        // then asks for a fresh one in setUp.
        StandInBackend.get();
    }

    @Before
    public void setUp() {
        // The reset comes before the sign-in, so every test signs in against the same starting
        // data.
        StandInBackend.fresh();
        AppHost.signIn("5125550100");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Each package is listed as a handler of a plain-text ACTION_SEND, so a package-manager
        // query for that intent returns all four.
        for (String app : new String[]{SMS, MAIL, TWITTER, FACEBOOK}) {
            pm.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), resolveInfo(app));
        }
        // Only the mail package also answers a SENDTO to a mailto: address.
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), resolveInfo(MAIL));
    }

    @Test
    public void shareTheAppFromTheMoreMenu() {
        Activity messages = AppHost.open(HmMessagesActivity.getIntent(RuntimeEnvironment.getApplication()));
        messages.findViewById(R.id.hm_toolbar_more_layout).performClick();
        // The more screen is the activity the messages screen started from its toolbar button.
        HmMoreActivity more = AppHost.follow(messages);
        more.findViewById(R.id.hm_menu_share_cell).performClick();

        Map<String, Intent> targets = chooserTargets(shadowOf(more).getNextStartedActivity());
        String link = Helper.getApplicationLink(more);
        // The SMS text is the app blurb followed directly by the link, with nothing between them.
        assertEquals(more.getString(R.string.hm_app_is_everything) + link, text(targets, SMS));
        // Mail gets a subject and a body that contains the link; Twitter and Facebook get nothing
        // but the link.
        assertTrue(targets.get(MAIL).getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Sharing"));
        assertTrue(text(targets, MAIL).contains(link));
        assertEquals(link, text(targets, TWITTER));
        assertEquals(link, text(targets, FACEBOOK));
    }

    @Test
    public void shareAPropertyFromItsScreen() {
        HmPropertyViewActivity property = AppHost.open(HmPropertyViewActivity.getIntent(RuntimeEnvironment.getApplication(), "101"));
        // The property's data arrives asynchronously, so the share button is tapped on each poll
        // until a chooser is started.
        Map<String, Intent> targets = chooserTargets(tapUntilChooser(property, R.id.hm_property_view_cell_share));
        String subject = targets.get(MAIL).getStringExtra(Intent.EXTRA_SUBJECT);
        assertTrue(subject, subject.startsWith("Share Property: "));
        // The property name is cut from the mail subject after the prefix; an empty name or the
        // literal "null" fails, so a missing name cannot pass unseen.
        String name = subject.substring("Share Property: ".length());
        assertTrue(subject, name.length() > 0 && !name.equals("null"));
        String link = Helper.getApplicationLink(property);
        assertTrue(text(targets, SMS).contains(name));
        // The SMS text names the property and ends with the app link.
        assertTrue(text(targets, SMS).endsWith(link));
        assertTrue(text(targets, MAIL).contains(name));
        assertTrue(text(targets, TWITTER).contains(name));
        assertEquals(link, text(targets, FACEBOOK));
    }

    @Test
    public void shareATourFromItsDetails() {
        // Booked two days out so that the details screen shows an upcoming tour to share.
        HmTour tour = bookInTwoDays("1001");
        HmTourActivity tours = AppHost.open(HmTourActivity.getIntent(RuntimeEnvironment.getApplication(), tour.getListing(), "HOME", "TOURS"));
        Map<String, Intent> targets = chooserTargets(tapUntilChooser(tours, R.id.hm_tour_details_share_layout));
        String name = tour.getListing().getPropertyName();
        String link = Helper.getApplicationLink(tours);
        assertEquals("Share tour at " + name, targets.get(MAIL).getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(text(targets, MAIL).contains(tour.getListing().getStreetAddress()));
        assertTrue(text(targets, SMS).contains(name));
        // The SMS text has to fit in 156 characters while still naming the property.
        assertTrue(text(targets, SMS).length() <= 156);
        assertTrue(text(targets, TWITTER).contains(name));
        assertEquals(link, text(targets, FACEBOOK));
    }

    @Test
    public void facebookShareShowsTheAppLinkOnceAndClosesOnReturn() {
        // Lets the share dialog report that it can show; the finally block turns this back off so
        // later tests start from the default.
        ShareDialog.setCanShow(true);
        try {
            // setup() runs the activity through create, start and resume, which is where its
            // dialog is shown; both trailing arguments are null.
            ActivityController<HmFacebookShareActivity> controller = Robolectric.buildActivity(HmFacebookShareActivity.class,
                    HmFacebookShareActivity.getIntent(RuntimeEnvironment.getApplication(), "message", "subject", null, null)).setup();
            HmFacebookShareActivity share = controller.get();
            assertNotNull(ShareDialog.getLastShown());
            assertEquals(Uri.parse(Helper.getApplicationLink(share)), ShareDialog.getLastShown().getContentUrl());
            // back from the share dialog, the screen closes instead of showing it again
            controller.pause().resume();
            assertTrue(share.isFinishing());
        } finally {
            ShareDialog.setCanShow(false);
        }
    }

    /** Taps the share button until the screen has what it shares and opens the chooser. */
    private static Intent tapUntilChooser(Activity screen, int shareButton) {
        // A one-element array lets the lambda hand the chooser back out.
        Intent[] chooser = new Intent[1];
        AppHost.idleUntil(() -> {
            View button = screen.findViewById(shareButton);
            // The button may not be on screen yet, so a poll without it only drains started
            // activities.
            if (button != null) button.performClick();
            Intent next;
            // Every started activity is drained on each pass and only a chooser is kept, so other
            // activities the taps start never hide it.
            while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
                if (Intent.ACTION_CHOOSER.equals(next.getAction())) chooser[0] = next;
            }
            return chooser[0] != null;
        });
        return chooser[0];
    }

    /** A tour of the listing in two days at 11:00 in Austin, booked through the app. */
    private static HmTour bookInTwoDays(String listingId) {
        // Waits for the listing, books the tour under the user id from getUserId_2, waits for the
        // reply, and returns the booked tour.
        HmApplication app = HmApplication.getInstance();
        HmListing[] listing = new HmListing[1];
        app.getListingManager().getListingWithProperty(listingId, AppHost.onSuccess(set -> listing[0] = set.getListing()), "share");
        AppHost.idleUntil(() -> listing[0] != null);
        GregorianCalendar time = new GregorianCalendar(TimeZone.getTimeZone("America/Chicago"));
        // Works in Chicago time: at 20:30 on the 5th, this gives the 7th at 11:00:00.000.
        time.add(Calendar.DAY_OF_MONTH, 2);
        time.set(Calendar.HOUR_OF_DAY, 11);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        HmTour tour = new HmTour();
        tour.setListing(listing[0]);
        tour.setScheduled_at(new HmDate(time));
        tour.setAppointment_datetime(time);
        HmTour[] booked = new HmTour[1];
        app.getTourManager().addListingAppointment(HmApplication.getUserId_2(), tour, AppHost.onSuccess(result -> booked[0] = result));
        AppHost.idleUntil(() -> booked[0] != null);
        // setReferences is called on the returned tour before it is used, just as the tours test's
        // booking helper does.
        booked[0].setReferences();
        return booked[0];
    }
    /**
     * A minimal activity entry for a package; for com.twitter.android the activity name is
     * com.twitter.android.ShareActivity, and the label is the package name itself.
     */
    private static ResolveInfo resolveInfo(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".ShareActivity";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = packageName;
        return info;
    }

    /** The chooser's own intent and the ones offered beside it, by app. */
    static Map<String, Intent> chooserTargets(Intent chooser) {
        // The chooser's EXTRA_INTENT goes into the map first, then each intent from
        // EXTRA_INITIAL_INTENTS. Each needs a component because its package is the key, and a
        // later intent for the same package replaces an earlier one.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Map<String, Intent> targets = new HashMap<>();
        Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        targets.put(first.getComponent().getPackageName(), first);
        for (Parcelable p : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            Intent intent = (Intent) p;
            targets.put(intent.getComponent().getPackageName(), intent);
        }
        return targets;
    }

    private static String text(Map<String, Intent> targets, String app) {
        // Returns the EXTRA_TEXT of the intent offered to that package.
        return targets.get(app).getStringExtra(Intent.EXTRA_TEXT);
    }
}
