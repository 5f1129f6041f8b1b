/*
 * Uses Robolectric to run the tour screens end to end against StandInBackend and a calendar
 * content provider registered before each test. Tests reach the booking modal from a property
 * screen or open HmTourActivity directly for a tour that bookThroughTheManager booked through the
 * tour manager for user 1. They then act on the spinners, dialogs and child screens and check the
 * result against the backend's appointments and the calendar rows. Since screens load
 * asynchronously, steps wait through AppHost.idleUntil on a condition or AppHost.settle for a
 * fixed time. Times are built, formatted and compared in the Austin zone, so slot times, clock
 * strings and day strings all agree.
 */
package com.ixvero.android.ui.tours;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.managers.core.HmDate;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.managers.listing.HmSingleListingSet;
import com.ixvero.android.managers.tours.HmTour;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.support.AppHost;
import com.ixvero.android.support.StandInBackend;
import com.ixvero.android.ui.listings.HmPropertyViewActivity;
import com.ixvero.android.ui.renter_status.HmProfileActivity;
import com.ixvero.standin.calendar.StandInCalendarProvider;

import org.codehaus.jackson.node.ObjectNode;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Booking, rescheduling, details and cancel, calendar reminder and rating of a tour,
 * through the tour screens against the backend stand-in and the calendar stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HmTourActivityTest {

    /**
     * All slot times, clock strings and day strings are computed in this zone, so they agree
     * whatever the machine's default zone is.
     */
    private static final TimeZone AUSTIN = TimeZone.getTimeZone("America/Chicago");

    private HmApplication app;
    /**
     * The backend returned by fresh() for the current test; the tests read user 1's appointments
     * and the served config from it.
     */
    private BackendServer backend;

    @BeforeClass
    public static void startBackend() {
        StandInBackend.get();
    }

    @Before
    public void start() {
        // Each test gets a fresh backend and a newly registered calendar provider; the calendar
        // checks below go through the app's content resolver.
        backend = StandInBackend.fresh();
        Robolectric.setupContentProvider(StandInCalendarProvider.class, StandInCalendarProvider.AUTHORITY);
        app = HmApplication.getInstance();
    }

    @Test
    public void bookFromThePropertyThenReschedule() {
        AppHost.signIn("5125550100");
        HmTourActivity tours = openBookingFromProperty();
        assertEquals(app.getString(R.string.hm_tour_book_title), text(tours, R.id.hm_tour_modal_title));

        // Day index 1 with skip 0 selects the first open slot of that day.
        HmTimeSlot booked = pickOpenSlot(tours, 1, 0);
        tours.findViewById(R.id.hm_tour_modal_book_button).performClick();
        // Waits for both the details fragment and the backend's single appointment, because the
        // screen and the server update separately.
        AppHost.idleUntil(() -> details(tours) != null && backend.appointments(1).size() == 1);
        ObjectNode appointment = backend.appointments(1).get(0);
        // The server's scheduled_at must match the chosen slot down to the minute.
        assertSameMinute(booked.time, appointment.get("scheduled_at").getTextValue());
        AppHost.idleUntil(() -> clock(booked.time).equals(text(tours, R.id.hm_tour_details_appt_time)));

        // The edit button reopens the modal, this time with the reschedule title.
        tours.findViewById(R.id.hm_tour_detail_edit_tour).performClick();
        AppHost.idleUntil(() -> tours.findViewById(R.id.hm_tour_modal_book_button) != null);
        assertEquals(app.getString(R.string.hm_tour_reschedule_title), text(tours, R.id.hm_tour_modal_title));
        // With skip 2 this picks the third open slot of the same day, so the time really changes.
        HmTimeSlot moved = pickOpenSlot(tours, 1, 2);
        tours.findViewById(R.id.hm_tour_modal_book_button).performClick();
        AppHost.idleUntil(() -> tours.findViewById(R.id.hm_tour_modal_book_button) == null);

        List<ObjectNode> after = backend.appointments(1);
        assertEquals(1, after.size());
        // The id is unchanged, so a reschedule updates the existing appointment instead of adding
        // another.
        assertEquals(appointment.get("id"), after.get(0).get("id"));
        assertSameMinute(moved.time, after.get(0).get("scheduled_at").getTextValue());
        AppHost.idleUntil(() -> clock(moved.time).equals(text(tours, R.id.hm_tour_details_appt_time)));

        // Going back returns RESULT_OK with KEY_REFRESH_TOURS set, so the caller reloads its
        // tours.
        tours.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(tours).getResultCode());
        assertTrue(shadowOf(tours).getResultIntent().getBooleanExtra("KEY_REFRESH_TOURS", false));
    }

    @Test
    public void verifiedOnlyToursSendAnUnverifiedUserToApprovalFirst() {
        AppHost.signIn("5125550101");
        // While the flag is off, the tour button starts the tour screen directly, even for this
        // user.
        HmPropertyViewActivity open = openProperty(false);
        open.findViewById(R.id.hm_contact_bar_tour_layout).performClick();
        assertEquals(HmTourActivity.class.getName(),
                shadowOf(open).getNextStartedActivityForResult().intent.getComponent().getClassName());

        ((ObjectNode) backend.config().path("environment").path("definitions").path("tour"))
                .put("require_credit_score", true);
        // After the served config turns on require_credit_score, openProperty(true) waits until
        // the app's own config reports it.
        HmPropertyViewActivity property = openProperty(true);
        property.findViewById(R.id.hm_contact_bar_tour_layout).performClick();
        // With the flag on, the first screen started is the profile screen, not the tour screen.
        ShadowActivity.IntentForResult approval = shadowOf(property).getNextStartedActivityForResult();
        assertEquals(HmProfileActivity.class.getName(), approval.intent.getComponent().getClassName());

        // Handing RESULT_OK back from the profile screen makes the property screen go on to start
        // the tour screen.
        shadowOf(property).receiveResult(approval.intent, Activity.RESULT_OK, null);
        Intent tours = shadowOf(property).getNextStartedActivityForResult().intent;
        assertEquals(HmTourActivity.class.getName(), tours.getComponent().getClassName());
    }

    @Test
    public void aHolidayIsNotBooked() {
        AppHost.signIn("5125550100");
        HmTourActivity tours = openBookingFromProperty();
        Spinner days = (Spinner) tours.findViewById(R.id.hm_tour_modal_day_spinner);
        // The day at spinner index 2 becomes a holiday; its date is formatted in Austin time and
        // added to the app's holiday list for that zone.
        HmTimeSlot holiday = (HmTimeSlot) days.getItemAtPosition(2);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        day.setTimeZone(AUSTIN);
        String date = day.format(holiday.time.getTime());
        HmApplication.getConfig().getEnvironment().getDefinitions().getHolidays(AUSTIN).add(new HmDate(date, 2, AUSTIN));

        // The spinners were read before the holiday was added and still offer an open slot on that
        // day, but booking it is refused with the not-open message.
        pickOpenSlot(tours, 2, 0);
        tours.findViewById(R.id.hm_tour_modal_book_button).performClick();
        AppHost.settle(500);
        assertEquals(app.getString(R.string.hm_tour_time_not_open), text(tours, R.id.hm_dialog_message_textview));
        tours.findViewById(R.id.hm_dialog_positive_button).performClick();
        AppHost.settle(500);

        // The day is now offered as closed, with none of its slots open.
        days = (Spinner) tours.findViewById(R.id.hm_tour_modal_day_spinner);
        // Once the dialog is dismissed, the selected day is the same calendar day but disabled.
        HmTimeSlot closed = (HmTimeSlot) days.getSelectedItem();
        assertTrue(Helper.isSameDay(holiday.time, closed.time));
        assertFalse(closed.enabled);
        Spinner times = (Spinner) tours.findViewById(R.id.hm_tour_modal_time_spinner);
        // Each time entry is either a placeholder without a time or a disabled slot.
        for (int i = 0; i < times.getCount(); i++) {
            assertTrue(((HmTimeSlot) times.getItemAtPosition(i)).time == null || !((HmTimeSlot) times.getItemAtPosition(i)).enabled);
        }
        // Forcing index 1 anyway still gets the not-open message, and no appointment reaches the
        // backend.
        times.setSelection(1);
        AppHost.settle(300);
        tours.findViewById(R.id.hm_tour_modal_book_button).performClick();
        AppHost.settle(500);
        assertEquals(app.getString(R.string.hm_tour_time_not_open), text(tours, R.id.hm_dialog_message_textview));
        assertTrue(backend.appointments(1).isEmpty());
    }

    @Test
    public void detailsShowTheTourAndCancelTellsTheCaller() {
        AppHost.signIn("5125550100");
        HmTour tour = bookThroughTheManager("1001", 2);
        HmTourActivity tours = AppHost.open(HmTourActivity.getIntent(app, tour.getListing(), "HOME", "TOURS"));
        // Both the fragment and its mTourDetail must exist before the detail fields are read.
        AppHost.idleUntil(() -> details(tours) != null && details(tours).mTourDetail != null);

        assertEquals(tour.getListing().getPropertyName(), text(tours, R.id.hm_tour_details_property_name));
        assertEquals(tour.getListing().getStreetAddress(), text(tours, R.id.hm_tour_details_street_address));
        assertEquals(tour.getListing().getCityStateZip(), text(tours, R.id.hm_tour_details_csz));
        assertEquals(clock(tour.getTour_datetime()), text(tours, R.id.hm_tour_details_appt_time));
        // The date text is only checked for the year, so its format can change without breaking
        // this test.
        assertTrue(text(tours, R.id.hm_tour_details_appt_date).contains(Integer.toString(tour.getTour_datetime().get(Calendar.YEAR))));
        assertEquals(tour.getId(), details(tours).mTourDetail.getAppointment().getId());
        assertEquals(View.VISIBLE, tours.findViewById(R.id.hm_tour_details_cancel_my_tour).getVisibility());

        // Cancelling asks for confirmation, then shows the canceled message once the backend has
        // set cancelled_at.
        tours.findViewById(R.id.hm_tour_details_cancel_my_tour).performClick();
        AppHost.settle(300);
        assertEquals(app.getString(R.string.hm_cancel_tour_message), text(tours, R.id.hm_dialog_message_textview));
        tours.findViewById(R.id.hm_dialog_positive_button).performClick();
        AppHost.idleUntil(() -> app.getString(R.string.hm_your_tour_has_been_canceled).equals(text(tours, R.id.hm_dialog_message_textview)));
        assertTrue(backend.appointments(1).get(0).has("cancelled_at"));

        // Dismissing the canceled message finishes the screen with RESULT_OK and
        // KEY_REFRESH_TOURS, so the caller refreshes.
        tours.findViewById(R.id.hm_dialog_positive_button).performClick();
        assertTrue(tours.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tours).getResultCode());
        assertTrue(shadowOf(tours).getResultIntent().getBooleanExtra("KEY_REFRESH_TOURS", false));
    }

    @Test
    public void calendarEventWithReminderIsAddedEditedAndRemoved() {
        // Calendar permissions are granted before anything tries to write an event.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        AppHost.signIn("5125550100");
        HmTour tour = bookThroughTheManager("1001", 3);
        HmTourActivity tours = AppHost.open(HmTourActivity.getIntent(app, tour.getListing(), "HOME", "TOURS"));
        AppHost.idleUntil(() -> details(tours) != null && details(tours).mTourDetail != null);
        View alarm = tours.findViewById(R.id.hm_tour_details_alarm);
        // The alarm icon stays hidden until an event has been added to the calendar.
        assertEquals(View.GONE, alarm.getVisibility());

        // The calendar row starts the reminder picker; choosing 1 Hour stores a reminder of 60
        // minutes.
        tours.findViewById(R.id.hm_tour_details_calendar_layout).performClick();
        chooseReminder(tours, "1 Hour");
        assertEquals(View.VISIBLE, alarm.getVisibility());
        long eventId = onlyEvent(tour);
        assertEquals(60, reminderMinutes(eventId));

        // Tapping the event in the calendar app opens the tour.
        app.getTourManager().setCurrentListing(null);
        // HANDLE_CUSTOM_EVENT is the intent the calendar sends for an event that carries a custom
        // app URI.
        HmTourActivity fromCalendar = AppHost.open(new Intent("android.provider.calendar.action.HANDLE_CUSTOM_EVENT")
                .setClassName(app, HmTourActivity.class.getName()).putExtra("customAppUri", eventColumn(eventId, "customAppUri")));
        AppHost.idleUntil(() -> tour.getListing().getPropertyName().equals(text(fromCalendar, R.id.hm_tour_details_property_name)));
        assertEquals(tour.getId(), app.getTourManager().getCurrentAppointment().getId());
        fromCalendar.finish();
        app.getTourManager().setCurrentListing(tour.getListing());

        // Tapping the alarm asks whether to modify the alert; the positive button reopens the
        // picker, and 1 Day turns into 1440 minutes on the same event id.
        alarm.performClick();
        AppHost.settle(300);
        assertEquals(app.getString(R.string.hm_modify_this_alert), text(tours, R.id.hm_dialog_message_textview));
        tours.findViewById(R.id.hm_dialog_positive_button).performClick();
        chooseReminder(tours, "1 Day");
        assertEquals(eventId, onlyEvent(tour));
        assertEquals(1440, reminderMinutes(eventId));

        // The negative button on that dialog removes the alert: the icon hides and no event or
        // reminder rows remain.
        alarm.performClick();
        AppHost.settle(300);
        tours.findViewById(R.id.hm_dialog_negative_button).performClick();
        AppHost.settle(300);
        assertEquals(View.GONE, alarm.getVisibility());
        assertEquals(0, count(CalendarContract.Events.CONTENT_URI.toString()));
        assertEquals(0, count(CalendarContract.Reminders.CONTENT_URI.toString()));
    }

    @Test
    public void ratePastTourAndOfferToRescheduleAMissedOne() {
        AppHost.signIn("5125550100");
        // Minus one day books the tour for yesterday, so it is past and the edit button reads book
        // again.
        HmTour tour = bookThroughTheManager("1001", -1);
        HmTourActivity tours = AppHost.open(HmTourActivity.getIntent(app, tour.getListing(), "HOME", "TOURS"));
        AppHost.idleUntil(() -> details(tours) != null && details(tours).mTourDetail != null);
        assertEquals(app.getString(R.string.hm_book_again), text(tours, R.id.hm_tour_detail_edit_tour));

        tours.findViewById(R.id.hm_tour_details_rating_layout).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(tours).getNextStartedActivityForResult();
        HmRatingsActivity rating = AppHost.open(opened.intent);
        AppHost.settle(1000);
        assertEquals(tour.getListing().getPropertyName(), text(rating, R.id.hm_move_in_property_name));
        // The index is the zero-based child: 3 is the fourth child of the property row and 4 the
        // fifth of the tour row. The result then carries 4 for the property and the backend stores
        // a score of 5 with an empty comment.
        star(rating, R.id.hm_ratings_property_stars_layout, 3);
        star(rating, R.id.hm_ratings_tours_stars_layout, 4);
        rating.findViewById(R.id.hm_rating_rate_now_button).performClick();
        AppHost.idleUntil(rating::isFinishing);
        ObjectNode rated = (ObjectNode) backend.appointments(1).get(0).get("rating");
        assertEquals(5, rated.get("score").getIntValue());
        assertEquals("", rated.get("comment").getTextValue());
        assertEquals(Activity.RESULT_OK, shadowOf(rating).getResultCode());
        assertEquals(4, shadowOf(rating).getResultIntent().getIntExtra(HmRatingsActivity.KEY_PROPERTY_RATING, 0));

        // Opened directly, the ratings screen offers the missed-tour button; confirming starts the
        // tour screen for a result.
        HmRatingsActivity missed = AppHost.open(HmRatingsActivity.getIntent(app, tour.getListing(), "HOME", "TOURS"));
        AppHost.settle(500);
        missed.findViewById(R.id.hm_rating_missed_tour_button).performClick();
        AppHost.settle(300);
        assertEquals(app.getString(R.string.hm_like_to_reschedule), text(missed, R.id.hm_dialog_message_textview));
        missed.findViewById(R.id.hm_dialog_positive_button).performClick();
        HmTourActivity again = AppHost.open(shadowOf(missed).getNextStartedActivityForResult().intent);
        AppHost.idleUntil(() -> details(again) != null && details(again).mTourDetail != null);
        again.findViewById(R.id.hm_tour_detail_edit_tour).performClick();
        AppHost.idleUntil(() -> again.findViewById(R.id.hm_tour_modal_book_button) != null);
        pickOpenSlot(again, 1, 0);
        again.findViewById(R.id.hm_tour_modal_book_button).performClick();
        // Rebooking after a missed tour leaves two appointments, unlike the reschedule above,
        // which kept just one.
        AppHost.idleUntil(() -> backend.appointments(1).size() == 2 && again.findViewById(R.id.hm_tour_modal_book_button) == null);
    }

    @Test
    public void toursSortByTheirTime() {
        // The earlier tour is created second yet sorts first, so ordering follows the appointment
        // time (1 May 15:00 before 2 May 11:00) and not the order of creation.
        GregorianCalendar later = new GregorianCalendar(2026, Calendar.MAY, 2, 11, 0);
        GregorianCalendar earlier = new GregorianCalendar(2026, Calendar.MAY, 1, 15, 0);
        HmTour first = new HmTour();
        first.setAppointment_datetime(later);
        HmTour second = new HmTour();
        second.setAppointment_datetime(earlier);
        List<HmTour> sorted = new ArrayList<>(Arrays.asList(first, second));
        Collections.sort(sorted);
        assertEquals(Arrays.asList(second, first), sorted);
    }

    // ---------------------------------------------------------------- helpers

    /**
     * The property screen for listing 1001, as the search list opens it, once its data and the
     * config with tours verified-only or not are in.
     */
    private HmPropertyViewActivity openProperty(boolean verifiedOnly) {
        // Waits until the container is visible, the config is loaded and its require_credit_score
        // equals the argument, then settles 300 ms more.
        HmPropertyViewActivity property = AppHost.open(HmPropertyViewActivity.getIntent(app, listing("1001"), null));
        AppHost.idleUntil(() -> property.findViewById(R.id.hm_property_view_container).getVisibility() == View.VISIBLE
                && HmApplication.getConfig() != null
                && HmApplication.getConfig().getEnvironment().getDefinitions().getTour().getRequire_credit_score() == verifiedOnly);
        AppHost.settle(300);
        return property;
    }

    private HmTourActivity openBookingFromProperty() {
        // Always opens the property with the flag off, asserts that the tour button started the
        // tour screen, and lets that screen load for 1000 ms.
        HmPropertyViewActivity property = openProperty(false);
        property.findViewById(R.id.hm_contact_bar_tour_layout).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(property).getNextStartedActivityForResult();
        assertEquals(HmTourActivity.class.getName(), opened.intent.getComponent().getClassName());
        HmTourActivity tours = AppHost.open(opened.intent);
        AppHost.settle(1000);
        return tours;
    }

    /** Selects the day at that place and the open slot after skipping some; returns the slot. */
    private HmTimeSlot pickOpenSlot(Activity activity, int day, int skip) {
        Spinner days = (Spinner) activity.findViewById(R.id.hm_tour_modal_day_spinner);
        // Settles after the day changes so that the time spinner read next lists that day's slots.
        days.setSelection(day);
        AppHost.settle(300);
        Spinner times = (Spinner) activity.findViewById(R.id.hm_tour_modal_time_spinner);
        for (int i = 0; i < times.getCount(); i++) {
            HmTimeSlot slot = (HmTimeSlot) times.getItemAtPosition(i);
            // The post-decrement counts only real, enabled slots; placeholders and disabled slots
            // stop at the earlier checks. With skip 2, the first open slot tests 2 and the second
            // tests 1, so the third, which tests 0, is selected.
            if (slot.time != null && slot.enabled && skip-- == 0) {
                times.setSelection(i);
                AppHost.settle(300);
                return slot;
            }
        }
        // Reached when the day has fewer than skip + 1 open slots.
        throw new AssertionError("no open slot");
    }

    /** A tour of the listing that many days from now at 11:00 in Austin, booked through the app. */
    private HmTour bookThroughTheManager(String listingId, int days) {
        // days may be negative, which gives a tour in the past at 11:00:00.000 Austin time.
        GregorianCalendar time = new GregorianCalendar(AUSTIN);
        time.add(Calendar.DAY_OF_MONTH, days);
        time.set(Calendar.HOUR_OF_DAY, 11);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        HmTour tour = new HmTour();
        tour.setListing(listing(listingId));
        tour.setScheduled_at(new HmDate(time));
        tour.setAppointment_datetime(time);
        final HmTour[] booked = new HmTour[1];
        // Books for user id 1, the same user the tests read with backend.appointments(1). A
        // failure throws from the callback, while onNotModified leaves booked empty.
        app.getTourManager().addListingAppointment(1L, tour, new HmHttpManager.Listener<HmTour>() {
            @Override
            public void onSuccess(HmTour result, String tag, int maxAge) {
                booked[0] = result;
            }

            @Override
            public void onNotModified() {
            }

            @Override
            public void onFailure(HmException ex) {
                throw new AssertionError(ex);
            }
        });
        AppHost.idleUntil(() -> booked[0] != null);
        booked[0].setReferences();
        return booked[0];
    }

    private HmListing listing(String id) {
        final HmListing[] found = new HmListing[1];
        // A failure throws from the callback; the wait below ends once the listing is set.
        app.getListingManager().getListingWithProperty(id, new HmHttpManager.Listener<HmSingleListingSet>() {
            @Override
            public void onSuccess(HmSingleListingSet result, String tag, int maxAge) {
                found[0] = result.getListing();
            }

            @Override
            public void onNotModified() {
            }

            @Override
            public void onFailure(HmException ex) {
                throw new AssertionError(ex);
            }
        }, "test");
        AppHost.idleUntil(() -> found[0] != null);
        return found[0];
    }

    private static HmTourDetailsFragment details(Activity activity) {
        // Returns null until the details fragment is added under this tag, and the wait conditions
        // rely on that.
        return (HmTourDetailsFragment) activity.getFragmentManager().findFragmentByTag("TOUR_DETAIL");
    }

    private static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Returns null for a view that is not on screen, so a condition like
        // expected.equals(text(...)) is simply false instead of throwing.
        return view == null ? null : ((TextView) view).getText().toString();
    }

    private static String clock(GregorianCalendar time) {
        // Twelve-hour clock with marker in Austin time; 11:00 comes out as 11:00 AM in an English
        // locale.
        SimpleDateFormat format = new SimpleDateFormat("hh:mm a");
        format.setTimeZone(AUSTIN);
        return format.format(time.getTime());
    }

    private static void assertSameMinute(GregorianCalendar expected, String actual) {
        // Parses the server string as an HmDate and compares it with the expected time, ignoring
        // seconds.
        assertTrue(actual, Helper.equalDatesWithoutSeconds(expected, new HmDate(actual).getCalendar()));
    }

    /** Picks the lead time in the reminder dialog the details screen opened, and hands its answer back. */
    private void chooseReminder(HmTourActivity tours, String leadTime) {
        // The picker must have been started for a result; its answer is handed back to the tour
        // screen by hand.
        ShadowActivity.IntentForResult opened = shadowOf(tours).getNextStartedActivityForResult();
        assertNotNull(opened);
        HmRemindersDialogActivity reminders = AppHost.open(opened.intent);
        ListView list = (ListView) reminders.findViewById(R.id.hm_appt_reminders_listview);
        int position = -1;
        // There is no break, so if the label is listed twice, the last position is the one used.
        for (int i = 0; i < list.getCount(); i++) {
            if (leadTime.equals(list.getItemAtPosition(i))) {
                position = i;
            }
        }
        assertNotEquals(-1, position);
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        // Choosing an entry must finish the picker before its result code and intent are passed
        // on.
        assertTrue(reminders.isFinishing());
        shadowOf(tours).receiveResult(opened.intent, shadowOf(reminders).getResultCode(), shadowOf(reminders).getResultIntent());
        AppHost.settle(300);
    }

    private long onlyEvent(HmTour tour) {
        // There must be exactly one event; its description is the tour's show link with the tour
        // id, and its start equals the tour time in milliseconds.
        Cursor events = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{"_id", "description", "dtstart"}, null, null, null);
        assertEquals(1, events.getCount());
        events.moveToFirst();
        assertEquals("https://tours.example/tour/" + tour.getId() + "/show", events.getString(1));
        assertEquals(tour.getTour_datetime().getTimeInMillis(), events.getLong(2));
        long id = events.getLong(0);
        events.close();
        return id;
    }

    private String eventColumn(long eventId, String column) {
        // Reads one column of the event with this id; the row has to exist.
        Cursor event = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[]{column},
                "_id = ?", new String[]{Long.toString(eventId)}, null);
        event.moveToFirst();
        String value = event.getString(0);
        event.close();
        return value;
    }

    private int reminderMinutes(long eventId) {
        // There must be exactly one reminder for the event; its minutes value is returned.
        Cursor reminders = CalendarContract.Reminders.query(app.getContentResolver(), eventId, new String[]{"minutes"});
        assertEquals(1, reminders.getCount());
        reminders.moveToFirst();
        int minutes = reminders.getInt(0);
        reminders.close();
        return minutes;
    }

    private int count(String uri) {
        // Counts every row at the URI, with no projection or filter.
        Cursor cursor = app.getContentResolver().query(android.net.Uri.parse(uri), null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Clicks the child at a zero-based index of the row, so index 3 is the fourth child.
     */
    private static void star(Activity activity, int row, int index) {
        ((android.view.ViewGroup) activity.findViewById(row)).getChildAt(index).performClick();
    }
}
