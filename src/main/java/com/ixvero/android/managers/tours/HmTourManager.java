/*
 * Manages a user's tour appointments against the REST API and mirrors them into the device
 * calendar. Each network method builds an HmHttpRequest from the app's protocol, domain and API
 * path resources. It runs the request through the HmHttpManager and turns each callback into
 * onSuccess or onFailure on the caller's listener, with a not-modified reply reported as a server
 * error. getTours stores the loaded set in currentAppointmentSet under appointmentSetLock, and
 * addListingAppointment relies on that reload to find the tour it has just created. The static
 * calendar helpers query and edit CalendarContract events and reminders, recognising this app's
 * events by the tour path prefix that createCalendarEvent writes at the start of each description.
 */
package com.ixvero.android.managers.tours;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.lib.error.HmErrorManager;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.HmBaseManager;
import com.ixvero.android.managers.core.HmNull;
import com.ixvero.android.managers.error.HmErrorType;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.http.HmHttpRequest;
import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.managers.store.HmStoreManager;
import com.ixvero.android.managers.utils.Helper;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps three pieces of shared state: the selected appointment, the selected listing and the last
 * loaded tour set. Only the tour set is guarded by a lock; the other two are plain fields read and
 * written without synchronisation.
 */
public class HmTourManager extends HmBaseManager{
    private static final String TAG = HmTourManager.class.getSimpleName();
    private final HmHttpManager httpManager;
    private final HmErrorManager errorManager;
    private Resources resources;
    private HmTour currentAppointment;
    private HmTourSet currentAppointmentSet;
    private HmListing currentListing;
    /**
     * Guards currentAppointmentSet, which the HTTP success callback in getTours writes while the
     * getters and setters may run on other threads.
     */
    private final Object appointmentSetLock = new Object();
    private final Object requiredDocumentsLock = new Object();
    /**
     * Time of the last successful getTours load; clearCache resets it to null.
     */
    private GregorianCalendar lastAppointmentSetLoad;

    public static final int TOURS_DATE_SPAN = 90;

    /**
     * Path templates under the API path; String.format fills each %d with a listing or appointment
     * id, so ids must be passed as integral values.
     */
    private static final String ADD_LISTING_APPOINTMENT_URI = "/listings/%d/appointments";
    private static final String ADD_RATING_URI = "/users/self/appointments/%d/ratings";
    private static final String GET_LISTING_APPOINTMENT_URI =
            "/listings/%d/appointments/%d";
    private static final String GET_APPOINTMENT_URI = "/users/self/appointments/%d";
    private static final String GET_APPOINTMENTS_URI = "/users/self/appointments";
    private static final String UPDATE_LISTING_APPOINTMENT_URI = "/listings/%d/appointments/%d";
    /**
     * This template also carries the cancel message as a query parameter, which
     * cancelListingAppointment URL-encodes before formatting.
     */
    private static final String REMOVE_LISTING_APPOINTMENT_URI =
            "/listings/%d/appointments/%d?cancel_message=%s";

    public static final String HOMEME_CALENDAR_TAG = "HomeMeId:";
    /**
     * Marks this app's calendar events: createCalendarEvent writes the same literal at the start
     * of each event description, and both calendar lookups accept a row only when its description
     * starts with this value, so the two strings must stay equal.
     */
    public static final String HOMEME_EVENT_TOUR_PATH = "https://tours.example/tour/";

    private static final int SECONDS_PER_MINUTE = 60;
    //  This value is in minutes.
    private static final int APPOINTMENT_MAX_AGE = 15;
    /**
     * 60 seconds times 15 minutes gives 900 seconds.
     */
    private static final int APPOINTMENT_MAX_AGE_SECONDS = SECONDS_PER_MINUTE * APPOINTMENT_MAX_AGE;

    public Calendar mEventDateTime;


    public static final int MY_PERMISSIONS_REQUEST_READ_CALENDAR = 20101;
    public static final String ALERT_TYPE_RATING = "rating";

    /**
     * Resources come from the application instance so the API subdomain and path strings can be
     * read on every request. All three cached objects start null, so the getters return null until
     * a setter or getTours fills them.
     */
    public HmTourManager(final HmHttpManager httpManager, final HmStoreManager storeManager, final HmErrorManager errorManager) {
        this.httpManager = httpManager;
        this.errorManager = errorManager;
        resources = HmApplication.getInstance().getResources();
        currentAppointment = null;
        currentAppointmentSet = null;
        currentListing = null;
    }

    public HmTour getCurrentAppointment() {
        return currentAppointment;
    }

    public void setCurrentAppointment(final HmTour tour) {
        currentAppointment = tour;
    }

    public HmListing getCurrentListing() {
        return currentListing;
    }

    public void setCurrentListing(final HmListing listing) {
        currentListing = listing;
    }

    /**
     * Reads under the same lock as the writes, so a caller sees a set that getTours or the setter
     * has stored in full.
     */
    public HmTourSet getCurrentAppointmentSet() {
        synchronized(appointmentSetLock) {
            return currentAppointmentSet;
        }
    }

    /**
     * Drops only the tour set, so the next caller has to load it again; clearCache also resets the
     * current appointment, the listing and the load time.
     */
    public void invalidateCache() {
        setCurrentAppointmentSet(null);
    }

    public void setCurrentAppointmentSet(final HmTourSet set) {
        synchronized(appointmentSetLock) {
            currentAppointmentSet = set;
        }
    }


    /**
     * Fetches the whole appointment list from the network, correlates it with userId, caches it in
     * this manager and then passes it to the listener.
     */
    public void getTours(final Long userId, final HmHttpManager.Listener<HmTourSet> listener, final String requestTag) {
        HmLog.d(TAG, "getTours", "y2222 - entered");

        final String path = GET_APPOINTMENTS_URI;

        HmLog.d(TAG, "Get appointments path", "Path " +path);
        HmHttpRequest req = new HmHttpRequest(HmApplication.getProtocol(),
                resources.getString(R.string.api_subdomain),
                HmApplication.getDomain(),
                resources.getString(R.string.api_path),
                path, 0, null, requestTag);

        //  Clear any existing cache entry and force the reload
        HmApplication.getInstance().getHttpManager().clearCacheEntry(req.toUriString());

        httpManager.executeRequest(req, new HmHttpManager.Listener<HmTourSet>() {

            @Override
            public void onSuccess(HmTourSet result, String requestTag, int maxAge) {
                HmLog.d(HmTourManager.class.getSimpleName(), "getTours", "y2222 - onSuccess - correlating");
                // The set is correlated before it is stored, so the cached copy and the listener's
                // copy are the same prepared object.
                result.correlate(userId);
                synchronized (appointmentSetLock) {
                    HmLog.d(HmTourManager.class.getSimpleName(), "getTours", "y2222 - onSuccess - set currentAppointmentSet");
                    // Stored before the listener runs, so the listener and anything it calls can
                    // already read the new set through getCurrentAppointmentSet.
                    currentAppointmentSet = result;
                }
                // Records the moment of this successful load; it is written outside
                // appointmentSetLock.
                lastAppointmentSetLoad = (GregorianCalendar) Calendar.getInstance();
                listener.onSuccess(result, requestTag, maxAge);
            }


            @Override
        public void onNotModified() {
            // A not-modified reply brings no tour set to deliver, so the caller gets a
            // server-error exception instead of a success without data.
            listener.onFailure(errorManager.createException(
            HmErrorType.Server.getCode()));

        }

        @Override
            public void onFailure(HmException ex) {
                // Something went wrong.
                HmLog.d(TAG, "getTours", "y2222 - onFailure");
                listener.onFailure(ex);
            }
        }, HmTourSet.class);
    }

    /**
     * Fetches one appointment's detail by id. Unlike getTours, it does not clear the cache entry
     * first and does not keep the result in this manager.
     */
    public void getTourDetail (final long tourId, final HmHttpManager.Listener<HmTourDetail> listener, final String requestTag) {

        final String path = String.format(GET_APPOINTMENT_URI, tourId);

        HmLog.d(TAG, "Get appointment path", "Path " + path);
        HmHttpRequest req = new HmHttpRequest(HmApplication.getProtocol(),
                resources.getString(R.string.api_subdomain),
                HmApplication.getDomain(),
                resources.getString(R.string.api_path),
                path, 0, null, requestTag);

        httpManager.executeRequest(req, new HmHttpManager.Listener<HmTourDetail>() {

            @Override
            public void onSuccess(HmTourDetail result, String requestTag, int maxAge) {
                HmLog.d(HmTourManager.class.getSimpleName(), "getTourDetail", "onSuccess");
                // correlate runs before the listener sees the result, so callers get the detail
                // already prepared.
                result.correlate();
                listener.onSuccess(result, requestTag, maxAge);

            }

            @Override
            public void onNotModified() {
                listener.onFailure(errorManager.createException(
                HmErrorType.Server.getCode()));
            }

            @Override
            public void onFailure(HmException ex) {
                // Something went wrong.
                HmLog.d(HmTourManager.class.getSimpleName(), "getTourDetail", "onFailure");
                listener.onFailure(ex);
            }
        }, HmTourDetail.class);
    }


    /**
     * Creates an appointment for the tour's listing at its scheduled time, then reloads the full
     * tour list to find the created tour. The reload is needed because this request's response is
     * parsed as HmNull and carries no tour.
     */
    public void addListingAppointment(final long userId, final HmTour tour, final HmHttpManager.Listener<HmTour> listener) {

        // The listing id is held as a string and parsed here; a null or non-numeric id throws
        // NumberFormatException before any request is made.
        final long listingId = Long.parseLong(tour.getListing().getId());
        final String path = String.format(ADD_LISTING_APPOINTMENT_URI, listingId);

        HmLog.d(TAG, "Add listing appointment path", "Path " + path);
        String apptDate;

        // The scheduled_at value is formatted in the scheduled calendar's own time zone when one
        // is available, and with the no-argument formatter otherwise.
        GregorianCalendar cal = tour.getScheduled_at().getCalendar();
        if (cal != null) {
            TimeZone timeZone = cal.getTimeZone();
            if (timeZone == null) {
                apptDate = tour.getScheduled_at().getStandardDateString();
            } else {
                apptDate = tour.getScheduled_at().getStandardDateString(timeZone);
            }
        } else {
            apptDate = tour.getScheduled_at().getStandardDateString();
        }

        HmLog.d(TAG, "addAppointment", "y0987 - entering");

        final Map<String, String> params = new HashMap<String, String>();
        // scheduled_at is the only form parameter sent.
        params.put("scheduled_at", apptDate);

        HmHttpRequest req = new HmHttpRequest(HmApplication.getProtocol(),
                resources.getString(R.string.api_subdomain),
                HmApplication.getDomain(),
                resources.getString(R.string.api_path),
                path, 1, params);

        //execute request
        httpManager.executeRequest(req, new HmHttpManager.Listener<HmNull>() {

            @Override
            public void onSuccess(HmNull result, String requestTag, int maxAge) {
                HmLog.d(TAG, "addListingAppointment", "onSuccess");

                // Reload the tours to find the one just created
                HmApplication.getInstance().getTourManager().getTours(userId, new HmHttpManager.Listener<HmTourSet>() {
                        @Override
                        public void onSuccess(HmTourSet setResult, String tag, int maxAge) {
                            // The reload goes through the application's tour manager's getTours,
                            // so that manager's cached tour set is already replaced by the new
                            // list when this callback runs.
                            HmTour appointment = null;
                            HmLog.d(TAG, "addListingAppointment.onSuccess", "y4321 - checking date.getCalendar() != null");

                            // Without a tour datetime there is nothing to match on, so the
                            // listener receives null as the result even though the appointment was
                            // created.
                            if (tour.getTour_datetime() != null) {
                                HmLog.d(TAG, "addListingAppointment.onSuccess", "y4321 - has date.getCalendar() - starting find");
                                // The tour is looked up by listing id, turned back into a string,
                                // together with the tour datetime.
                                appointment = setResult.findTourByDateAndListingId(Long.toString(listingId), tour.getTour_datetime());
                                HmLog.d(TAG, "addListingAppointment.onSuccess", "y4321 - appointment == null: " + (appointment == null));
                            }
                            listener.onSuccess(appointment, tag, maxAge);

                        }

                        // getTours maps a not-modified reply to onFailure, so this callback is not
                        // reached through that path.
                        @Override
                        public void onNotModified() {
                        }

                        @Override
                        public void onFailure(HmException ex) {
                            // Something went wrong.
                            listener.onFailure(ex);
                        }
                    }, TAG);
                }




            @Override
            public void onNotModified() {
                listener.onFailure(errorManager.createException(
                        HmErrorType.Server.getCode()));
            }

            @Override
            public void onFailure(HmException ex) {
                // Something went wrong.
                HmLog.d(HmTourManager.class.getSimpleName(), "addListingAppointment", "onFailure");

                listener.onFailure(ex);
            }
        }, null);
    }

    /**
     * Inside the Runnable given to executeAsync, it formats both dates with Helper.formatSqlDate
     * and hands everything to the application's store manager, which reports to the listener. A
     * null date becomes an empty string rather than null.
     */
    public void storeAlert(final Long userId, final Long tableId, final String alertType, final GregorianCalendar alertDate, final GregorianCalendar completedDate, final String category, final String subCategory, final HmHttpManager.Listener<Long> listener) {
        executeAsync(new Runnable() {
            @Override
            public void run() {
                String sAlertDate;
                if (alertDate == null) {
                    sAlertDate = "";
                } else {
                    sAlertDate = Helper.formatSqlDate(alertDate);
                }

                String s;
                if (completedDate == null) {
                    s = "";
                } else {
                    s = Helper.formatSqlDate(completedDate);
                }

                HmApplication.getInstance().getStoreManager().storeAlert(userId, tableId, alertType, sAlertDate, s, category, subCategory, listener);
            }
        });
    }

    /**
     * Goes through executeAsync the same way storeAlert does; the alert to delete is picked by
     * user id, table id and alert type.
     */
    public void deleteAlert(final Long userId, final Long tableId, final String alertType, final HmHttpManager.Listener<Long> listener) {
        executeAsync(new Runnable() {
            @Override
            public void run() {
                HmApplication.getInstance().getStoreManager().deleteAlert(userId, tableId, alertType, listener);
            }
        });
    }


    /**
     * Sends both scores as one JSON body shaped {"ratings": {"listing": {"score": propertyRating,
     * "comment": ""}, "appointment": {"score": tourRating, "comment": ""}}}, with both comments
     * left empty.
     */
    public void addRating(final long apptId, final int propertyRating, final int tourRating, final HmHttpManager.Listener<HmNull> listener) {

        final String path = String.format(ADD_RATING_URI, apptId);

        HmLog.d(TAG, "Add rating path", "Path " + path);

        JSONObject oListing = new JSONObject();
        try {
            oListing.put("score", propertyRating);
            oListing.put("comment", "");
        } catch (JSONException e) {
            // A JSONException here is printed and the build continues, so the request still goes
            // out with whatever fields were added.
            e.printStackTrace();
        }

        JSONObject oTour = new JSONObject();
        try {
            oTour.put("score", tourRating);
            oTour.put("comment", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject ratings = new JSONObject();
        try {
            ratings.put("listing", oListing);
            ratings.put("appointment", oTour);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject body = new JSONObject();
        try {
            body.put("ratings", ratings);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> headers = new HashMap<>();
        // The JSON Content-Type header travels with the body, which is sent through
        // executeJsonRequest rather than as form parameters like the other requests here.
        headers.put("Content-Type", "application/json");

        HmHttpRequest req = new HmHttpRequest
                (HmApplication.getProtocol(),
                resources.getString(R.string.api_subdomain),
                HmApplication.getDomain(),
                resources.getString(R.string.api_path),
                path, 1, null, headers, body);


        httpManager.executeJsonRequest (req, new HmHttpManager.Listener<HmNull>()
        {

            @Override
            public void onSuccess(HmNull result, String requestTag, int maxAge) {
                HmLog.d(HmTourManager.class.getSimpleName(), "addRating", "onSuccess");
                listener.onSuccess(result, requestTag, maxAge);
            }

            @Override
            public void onNotModified() {
                listener.onFailure(errorManager.createException(
                HmErrorType.Server.getCode()));

            }

            @Override
            public void onFailure(HmException ex) {
                // Something went wrong.
                HmLog.d(HmTourManager.class.getSimpleName(), "addRating", "onFailure");

                listener.onFailure (ex);
            }
        }, null);

    }

    /**
     * Moves an existing appointment to a new time. appointmentDateTime is sent as scheduled_at
     * exactly as given, without the time-zone formatting that addListingAppointment applies, so
     * the caller owns its format.
     */
    public void updateListingAppointment(final long listingId, final long appointmentId, final String appointmentDateTime, final HmHttpManager.Listener<HmNull> listener) {


        final String path = String.format(UPDATE_LISTING_APPOINTMENT_URI, listingId, appointmentId);

        HmLog.d(TAG, "Update listing appointment path", "Path " + path);

        final Map<String, String> params = new HashMap<String, String>();
        params.put("scheduled_at", appointmentDateTime);

        HmHttpRequest req = new HmHttpRequest(HmApplication.getProtocol(),
                resources.getString(R.string.api_subdomain),
                HmApplication.getDomain(),
                resources.getString(R.string.api_path),
                path, 2, params);

        httpManager.executeRequest(req, new HmHttpManager.Listener<HmNull>() {

            @Override
            public void onSuccess(HmNull result, String requestTag, int maxAge) {
                HmLog.d(HmTourManager.class.getSimpleName(), "updateListingAppointment", "onSuccess");
                // The cached tour set is left as it was; a caller showing the list needs getTours
                // or invalidateCache to pick up the change.
                listener.onSuccess(result, requestTag, maxAge);

            }

            @Override
            public void onNotModified() {
                listener.onFailure(errorManager.createException(
                HmErrorType.Server.getCode()));

            }

            @Override
            public void onFailure(HmException ex) {
                // Something went wrong.
                HmLog.d(HmTourManager.class.getSimpleName(), "updateListingAppointment", "onFailure");

                listener.onFailure(ex);
            }
        }, null);
    }



    /**
     * Cancels an appointment and passes a message to the server; like updateListingAppointment, it
     * leaves currentAppointmentSet unchanged.
     */
    public void cancelListingAppointment (final long listingId, final long appointmentId, final String message, final HmHttpManager.Listener<HmNull> listener)
    {
        // The message goes into the cancel_message query parameter, URL-encoded.
        final String path = String.format(REMOVE_LISTING_APPOINTMENT_URI, listingId, appointmentId, Uri.encode(message));

        HmLog.d(TAG, "Remove listing favorites path", "Path " + path);

        HmHttpRequest req = new HmHttpRequest(HmApplication.getProtocol(),
                                              resources.getString(R.string.api_subdomain),
                                              HmApplication.getDomain(),
                                              resources.getString(R.string.api_path),
                                              path, 3, null);

        httpManager.executeRequest(req, new HmHttpManager.Listener<HmNull>() {

            @Override
            public void onSuccess(HmNull result, String requestTag, int maxAge) {
                HmLog.d(HmTourManager.class.getSimpleName(), "cancelListingAppointment", "onSuccess");
                listener.onSuccess(result, requestTag, maxAge);

            }

            @Override
            public void onNotModified() {
                listener.onFailure(errorManager.createException(
                HmErrorType.Server.getCode()));

            }

            @Override
            public void onFailure(HmException ex) {
                // Something went wrong.
                HmLog.d(HmTourManager.class.getSimpleName(), "cancelListingAppointment", "onFailure");

                listener.onFailure(ex);
            }
        }, null);
    }

    /**
     * Inserts a 30-minute event for the appointment into the given calendar and returns the new
     * event id, or null if the provider returns no URI. The appointment must have a tour datetime,
     * because start and end are both taken from it.
     */
    @SuppressWarnings("deprecation")
    public Long createCalendarEvent(final Context context, final String calendarId, HmTour appointment) {

        ContentValues l_event = new ContentValues();

        l_event.put("calendar_id", calendarId);
        String location = "";
        String name;
        // 30 * 60 * 1000 is 1,800,000 ms, added to the start to get DTEND, so a tour at 14:00 ends
        // at 14:30.
        int appointmentSpan = (30 * 60 * 1000);  //30 minute interval.

        HmListing listing = appointment.getListing();

        if (listing != null) {
            name = listing.getPropertyName();
            if (listing.getAddress() != null)
                location = listing.getAddress().getAddressFormatted() + "\n";
            // The event time zone is only set when a listing exists, and falls back to the device
            // default when the listing has none; with no listing, no EVENT_TIMEZONE value is put
            // at all.
            TimeZone timeZone = listing.getTimeZone();
            if (timeZone == null) {
                timeZone = TimeZone.getDefault();
            }
            l_event.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());
        }else {
            // Without a listing, both the title and the location use the localized not-available
            // text.
            name = context.getString(R.string.hm_na);
            location = context.getString(R.string.hm_address) + " " + context.getString(R.string.hm_na);
        }
        l_event.put(CalendarContract.Events.TITLE, context.getString(R.string.hm_homeme_tour_for) + name);
        // For tour id 42 this yields the tour path prefix followed by 42/show, which is the prefix
        // that calendarEventByIdExists and getCalendarEvent test for.
        l_event.put(CalendarContract.Events.DESCRIPTION, "https://tours.example/tour/" + appointment.getId().toString() + "/show");
        l_event.put(CalendarContract.Events.EVENT_LOCATION, location);
        l_event.put(CalendarContract.Events.DTSTART, appointment.getTour_datetime().getTimeInMillis());
        l_event.put(CalendarContract.Events.DTEND, appointment.getTour_datetime().getTimeInMillis() + appointmentSpan);
        l_event.put("customAppPackage", HmApplication.getInstance().getPackageName());
        l_event.put("customAppUri", "https://app.example/tour/" + appointment.getId().toString() + "/show");
        l_event.put(CalendarContract.Events.ALL_DAY, 0);
        l_event.put(CalendarContract.Events.STATUS, 1);

        // Only the flag is set here; the reminder row itself is added separately by
        // createReminderForEvent, using the id this method returns.
        l_event.put(CalendarContract.Events.HAS_ALARM, 1);

        Uri l_eventUri = Uri.parse("content://com.android.calendar/events");
        Uri l_uri = context.getContentResolver().insert(l_eventUri, l_event);

        HmLog.d(TAG, "createCalendarEvent", "URI: " + (l_uri != null ? l_uri.toString() : null));

        // The last path segment of the inserted event's URI is its numeric row id.
        return l_uri != null ? Long.parseLong(l_uri.getLastPathSegment()) : null;
    }

    /**
     * Converts timeSpan to minutes according to the unit named in timeSpanType and records that on
     * the appointment. It then inserts one reminder row for eventID and marks the appointment's
     * alarm as set.
     */
    public void createReminderForEvent(ContentResolver contentResolver, HmTour appointment, long eventID, int timeSpan, String timeSpanType) {

        String reminderUriString = "content://com.android.calendar/reminders";

        ContentValues reminderValues = new ContentValues();

        reminderValues.put("event_id", eventID);
        int duration = 0;
        // Lowercasing lets "Hours" or "DAYS" match. The checks run minute, hour, day, so a unit
        // text containing several of these takes the first match, and one containing none leaves
        // duration at 0.
        String timeType = timeSpanType.toLowerCase();

        if(timeType.contains("minute"))
            duration = timeSpan;
        else if(timeType.contains("hour"))
            duration = (timeSpan * 60);
        else if(timeType.contains("day"))
            duration = (timeSpan * 1440);

        // For example, 45 minutes gives 45, 2 hours gives 120 and 1 day gives 1440.
        appointment.setReminderMinutes(duration);

        reminderValues.put("minutes", duration);
        reminderValues.put("method", 1); // alert method, is set to METHOD_ALERT


        contentResolver.insert(Uri.parse(reminderUriString), reminderValues);

        appointment.setAlarmSet(true);

    }

    /**
     * Returns true when the event with this id exists, is not flagged deleted and has a
     * description starting with the tour path. A SecurityException from the query, as when
     * calendar permission is missing, leaves the cursor null and the result false.
     */
    public static boolean calendarEventByIdExists(Long eventId) {

        HmLog.d(TAG, "calendarEventByIdExists", "entering");

        String[] projection = new String[]{
                "calendar_id",
                "title",
                "description",
                "dtstart",
                "dtend",
                "allDay",
                "eventLocation",
                "_id",
                "deleted" };

        // Create the query selection parameters for the event.
        String selection = "( _id = " + eventId + " )";


        // Submit the query and get a Cursor object back.
        Cursor cursor = null;

        try {
            cursor = HmApplication.getInstance().getApplicationContext().getContentResolver().query(CalendarContract.Events.CONTENT_URI, projection, selection, null, null);
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }

        String desc;
        Integer deleted;
        Long eventIdFound;
        boolean eventFound = false;

        if (cursor != null && cursor.moveToFirst()) {
            do {
                desc = cursor.getString(cursor.getColumnIndex("description"));
                deleted = cursor.getInt(cursor.getColumnIndex("deleted"));

                HmLog.d(TAG, "calendarEventByIdExists", "qry12 - Description: " + desc);
                HmLog.d(TAG, "calendarEventByIdExists", "qry12 - Deleted: " + deleted);


                // Events created by this app carry the tour path in their description
                if (desc != null && desc.startsWith(HmTourManager.HOMEME_EVENT_TOUR_PATH) && deleted == 0) {
                    // We found the event we were looking for

                    eventIdFound = cursor.getLong(cursor.getColumnIndex("_id"));

                    // Columns 1 and 3 are title and dtstart because of their positions in the
                    // projection above, so reordering the projection changes what gets logged.
                    HmLog.d(TAG, "calendarEventByIdExists", "Title: " + cursor.getString(1) + " Start-Time: " + new java.util.Date(cursor.getLong(3)).toString());
                    HmLog.d(TAG, "calendarEventByIdExists", "Time millis: " + cursor.getLong(3));
                    // A row counts only when its description carries the tour path and the
                    // provider has not flagged it deleted.
                    eventFound = true;

                }

            } while (cursor.moveToNext());
        }

        // The cursor is closed whenever the query returned one, including when no row matched.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return eventFound;
    }
    /**
     * Finds this app's calendar event starting in the same minute as eventDateTime and returns its
     * _id, or null when nothing matches or the query throws SecurityException.
     */
    public static Long getCalendarEvent(java.util.Calendar eventDateTime) {

        HmLog.d(TAG, "getCalendarEvent", "entering");

        String[] projection = new String[]{
                "calendar_id",
                "title",
                "description",
                "dtstart",
                "dtend",
                "allDay",
                "eventLocation",
                "_id" };


        // Create the query selection parameters for the event.
        // Look for non-deleted events starting within the minute of the given time;
        // ours are recognised by the tour path in the description.

        Calendar startTime = Calendar.getInstance();
        Calendar endTime = Calendar.getInstance();

        // The zone is set before the fields, so year through minute are applied in eventDateTime's
        // own zone and the instant matches it; seconds and milliseconds are zeroed, which
        // truncates the time to the minute.
        startTime.setTimeZone(eventDateTime.getTimeZone());
        startTime.set(eventDateTime.get(java.util.Calendar.YEAR), eventDateTime.get(java.util.Calendar.MONTH), eventDateTime.get(java.util.Calendar.DAY_OF_MONTH), eventDateTime.get(java.util.Calendar.HOUR_OF_DAY), eventDateTime.get(java.util.Calendar.MINUTE), 0);
        startTime.set(java.util.Calendar.MILLISECOND, 0);

        HmLog.d(TAG, "getCalendarEvent", "startTime: " + new java.util.Date(startTime.getTimeInMillis()).toString());
        HmLog.d(TAG, "getCalendarEvent", "startTime: " + startTime.getTimeInMillis());

        endTime.setTimeZone(eventDateTime.getTimeZone());
        endTime.set(eventDateTime.get(java.util.Calendar.YEAR), eventDateTime.get(java.util.Calendar.MONTH), eventDateTime.get(java.util.Calendar.DAY_OF_MONTH), eventDateTime.get(java.util.Calendar.HOUR_OF_DAY), eventDateTime.get(java.util.Calendar.MINUTE), 0);
        endTime.set(java.util.Calendar.MILLISECOND, 0);
        // End is one minute after start: for 10:30:45 the window starts at 10:30:00.000 and
        // endTime is 10:31:00.000.
        endTime.add(java.util.Calendar.MINUTE, 1);

        HmLog.d(TAG, "getCalendarEvent", "endTime: " + new java.util.Date(endTime.getTimeInMillis()).toString());
        HmLog.d(TAG, "getCalendarEvent", "endTime: " + endTime.getTimeInMillis());

        // The upper bound is endTime minus 1 ms under a strict less-than, so in the example
        // dtstart must lie between 10:30:00.000 and 10:30:59.998. The DELETED test leaves removed
        // events out within the query itself.
        String selection = "(( dtstart >= " + startTime.getTimeInMillis() + " ) AND ( dtstart < " + (endTime.getTimeInMillis()-1) + " ) AND DELETED == 0 )";

        // Submit the query and get a Cursor object back.
        Cursor cursor = null;

        try {
            cursor = HmApplication.getInstance().getApplicationContext().getContentResolver().query(CalendarContract.Events.CONTENT_URI, projection, selection, null, null);
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }

        String desc;
        Long eventId = null;

        if (cursor != null && cursor.moveToFirst()) {
            do {
                desc = cursor.getString(cursor.getColumnIndex("description"));

                // When several rows match, each one overwrites eventId, so the last matching row
                // in cursor order is the one returned.
                if (desc != null && desc.startsWith(HmTourManager.HOMEME_EVENT_TOUR_PATH)) {
                    eventId = cursor.getLong(cursor.getColumnIndex("_id"));

                    HmLog.d(TAG, "getCalendarEvent", "Title: " + cursor.getString(1) + " Start-Time: " + new java.util.Date(cursor.getLong(3)).toString());
                    HmLog.d(TAG, "getCalendarEvent", "Time millis: " + cursor.getLong(3));
                }

            } while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return eventId;
    }

    /**
     * True when getCalendarEvent finds an id that is not negative; a null from an empty or refused
     * lookup gives false.
     */
    public static boolean calendarEventExists(java.util.Calendar eventDateTime){
        Long eventId;

        eventId = getCalendarEvent(eventDateTime);

        return (eventId != null && eventId > -1);
    }

    /**
     * Reads the minutes of the first reminder row for the event, taking column 1 because MINUTES
     * is second in the projection; returns null when the event has no reminders.
     */
    public static Integer getCalendarReminderMinutes(ContentResolver contentResolver, Long calendarEvent){
        String[] projection = new String[] {
                CalendarContract.Reminders._ID,
                CalendarContract.Reminders.MINUTES
        };

        Integer minutes = null;

        Cursor reminderCursor =
                CalendarContract.Reminders.query(contentResolver, calendarEvent, projection);

        if (reminderCursor.moveToNext()) {
            minutes = reminderCursor.getInt(1);
        }
        reminderCursor.close();

        return minutes;
    }

    /**
     * Deletes the event's reminders first, then the event row by its id. The deleted row count is
     * only logged, so a missing event goes unreported.
     */
    public static void removeCalendarEvent(ContentResolver contentResolver, Long calendarEvent) {

        removeReminders(contentResolver, calendarEvent);

        Uri eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, calendarEvent);
        int rows = contentResolver.delete(eventUri, null, null);

        HmLog.d(TAG, "removeCalendarEvent", "qry12 - Rows deleted: " + rows);

    }

    /**
     * Deletes the event's reminders one at a time, each by its _id appended to the Reminders
     * content URI.
     */
    public static void removeReminders(ContentResolver contentResolver, Long calendarEvent) {

        String[] projection = new String[] {
                CalendarContract.Reminders._ID
        };

        Cursor reminderCursor =
                CalendarContract.Reminders.query(contentResolver, calendarEvent, projection);

        while (reminderCursor.moveToNext()) {
            long reminderId = reminderCursor.getLong(0);
            Uri reminderUri = ContentUris.withAppendedId(CalendarContract.Reminders.CONTENT_URI, reminderId);
            int rows = contentResolver.delete(reminderUri, null, null);

            HmLog.d(TAG, "removeReminders", "qry12 - Rows deleted: " + rows);

        }

        reminderCursor.close();

    }


    /**
     * A simpler callback shape than HmHttpManager.Listener: success passes only the result,
     * without request tag or max age, and there is no not-modified case.
     */
    public static interface Listener<T> {

        void onSuccess(T result);

        void onFailure(HmException ex);

    }

    /**
     * Resets all cached state: the selected appointment, the tour set (through its locked setter),
     * the selected listing and the last-load time.
     */
    public void clearCache () {
        currentAppointment = null;
        setCurrentAppointmentSet(null);
        currentListing = null;
        lastAppointmentSetLoad = null;
    }

}
