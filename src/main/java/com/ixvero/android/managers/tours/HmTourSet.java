package com.ixvero.android.managers.tours;

import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.core.HmDate;
import com.ixvero.android.managers.core.HmAddress;
import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.managers.listing.HmListingApproval;
import com.ixvero.android.managers.listing.HmListingManager;
import com.ixvero.android.managers.listing.HmProperty;
import com.ixvero.android.managers.shared.HmRating;
import com.ixvero.android.managers.utils.Helper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The HmTourSet class represents a collection of tours together with their listings, properties and addresses.
 */
@SuppressWarnings("serial")
@JsonIgnoreProperties(ignoreUnknown = true)
public class HmTourSet implements Serializable {

    /**
     * Changing this breaks reading instances serialized with the current value.
     */
    static final long serialVersionUID = 729823428674311332L;
    private final static String TAG = HmTourSet.class.getSimpleName();

    /** A list of tours appointments, or tours in the tour set. */
    private List<HmTour> appointments = new ArrayList<HmTour>();

    /**
     * A list of properties. Not to be confused with HmListings.
     */
    private List<HmProperty> properties = new ArrayList<HmProperty>();

    /** A list of listings in the tour set. */
    private List<HmListing> listings = new ArrayList<HmListing>();

    /** A list of addresses for the listing. */
    private List<HmAddress> addresses = new ArrayList<HmAddress>();

    /** The user running the application. */
    private HmTourSetCurrentUser current_user;

    /** The latest tour for each listing ID, built by correlate. */
    private HashMap<String, HmTour> listingApptMap;

    /**
     * If there are tours for the current client.
     */
    public boolean hasTours;

    /**
     * null until correlate has run.
     */
    public HashMap<String, HmTour> getListingApptMap() {
        return listingApptMap;
    }

    /**
     * Upcoming and past tours, built by correlate.
     */
    public List<HmTour> upcomingTours = new ArrayList<HmTour>();
    public List<HmTour> historyTours = new ArrayList<HmTour>();

    /** Tour appointments mapped to a ListingID */
    private HashMap<String, HmTour> tourMap = new HashMap<String, HmTour>();

    /**
     * This map is to build for the upcoming list view
     */
    private HashMap<String, HmTour> upcomingMap = new HashMap<String, HmTour>();

    /**
     * The latest tour for each listing, upcoming or past
     */
    private HashMap<String, HmTour> allMap = new HashMap<String, HmTour>();

    /**
     * The latest non cancelled upcoming tour for each listing
     */
    private HashMap<String, HmTour> nonCanceledUpcomingMap = new HashMap<String, HmTour>();


    public HmTourSet() {
        super();
    }

    /**************************************
     * GET/SET
     **************************************/
    @JsonAnySetter
    public void handleUnknown(String key, Object value) {
    }

    @JsonProperty("appointments")
    public List<HmTour> getTours() {
        return appointments;
    }

    public void setAppointments(List<HmTour> tours) {
        this.appointments = tours;
    }

    public HashMap<String, HmTour> getTourMap() {
        return this.tourMap;
    }

    @JsonProperty("properties")
    public List<HmProperty> getProperties() {
        return properties;
    }

    public void setProperties(List<HmProperty> properties) {
        this.properties = properties;
    }

    @JsonProperty("listings")
    public List<HmListing> getListings() {
        return listings;
    }

    public void setListings(List<HmListing> listings) {
        this.listings = listings;
    }

    @JsonProperty("addresses")
    public List<HmAddress> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<HmAddress> addresses) {
        this.addresses = addresses;
    }

    @JsonProperty("current_user")
    public HmTourSetCurrentUser getCurrent_user() {
        return current_user;
    }

    public void setCurrent_user(HmTourSetCurrentUser current_user) {
        this.current_user = current_user;
    }

    public void setTourMap(HashMap<String, HmTour> tourMap) {
        this.tourMap = tourMap;
    }


    /**************************************
     * MISC
     **************************************/
    public int size() {
        // Assumes appointments is not null, unlike hasAppointments.
        return this.appointments.size();
    }

    public void createListingAppointmentMap() {
        if (this.appointments == null || this.appointments.size() == 0) {
            return;
        }
        // With no appointments, the previous tourMap is kept rather than emptied.
        this.tourMap = HmTourSet.createUpcomingAppointmentMapFromList(this.appointments);
    }

    /**
     * Maps each listing id to a tour strictly after now. Tours without a datetime are skipped.
     * When several future tours share a listing, the last one in list order wins, whatever its
     * date. pastAppointment is cleared on the tours themselves.
     */
    public static HashMap<String, HmTour> createUpcomingAppointmentMapFromList(List<HmTour> listAppts) {
        HashMap<String, HmTour> mapAppts = new HashMap<String, HmTour>();
        GregorianCalendar now = (GregorianCalendar) GregorianCalendar.getInstance();

        if (listAppts != null) {
            for (HmTour appt : listAppts) {

                if (appt.getTour_datetime() != null && appt.getTour_datetime().after(now)) {
                    appt.pastAppointment = false;
                    mapAppts.put(appt.getListing_id(), appt);
                }
            }
        }

        return mapAppts;

    }

    /**
     * The correlate method is responsible for building fully-scoped tour, as the underlying structure returned by the API is
     * a pretty flat REST structure.
     */
    public void correlate(Long userId) {

        // Rebuilt on every call so repeated calls do not add the same tours to the two lists
        // again.
        this.listingApptMap = new HashMap<String, HmTour>();
        this.upcomingTours.clear();
        this.historyTours.clear();
        this.upcomingMap.clear();
        this.nonCanceledUpcomingMap.clear();
        this.allMap.clear();

        // An early return leaves listingApptMap and both lists empty and hasTours unchanged. A
        // user with tours but no approvals gets nothing correlated.
        if (this.appointments == null || this.appointments.size() <= 0 || this.listings == null || this.listings.size() <= 0 || this.current_user == null
                || this.current_user.getApprovals() == null || this.current_user.getApprovals().size() == 0) {
            return;              // these have to be set at this point for any association to happen
        }
        
        // this is set to true only if there is a tour appointment
        hasTours = true;

        // consume the list of properties in order to create a map
        HashMap<String, HmProperty> propsMap = HmListingManager.createMapFromList(this.properties);

        // with properties map in hand consume listings
        HashMap<String, HmListing> listingMap = HmListingManager.associateListings(this.listings, propsMap);

        // get a list of approvals and put in a map so we can quickly add approval information to listing
        HashMap<String, HmListingApproval> approvalMap = HmListingManager.createMapFromList(current_user.getApprovals());

        // extract ratings and then map them accordingly
        HashMap<String, HmRating> ratingMap = new HashMap<String, HmRating>(); // listing_id:rating
        HashMap<Long, HmRating> ratingMapByAppointment = new HashMap<Long, HmRating>(); // appointment_id:rating

        if (this.current_user.getRatings() != null) {
            for (HmRating rating : this.current_user.getRatings()) {
                if (rating.getListing_id() != null) {
                    // ratingMap is keyed by String, so the numeric listing id becomes its decimal
                    // text, e.g. 1042 becomes "1042". A later rating for the same key replaces the
                    // earlier one.
                    ratingMap.put(Long.toString(rating.getListing_id()), rating);
                } else {
                    // Ratings without a listing id are tied to a tour by appointment id and
                    // matched against t.getId() below.
                    ratingMapByAppointment.put(rating.getAppointment_id(), rating);
                }
            }
        }

        // obtain the current time of this instance
        GregorianCalendar timeNow = (GregorianCalendar) GregorianCalendar.getInstance();

        // now iterate through the list of tours and interpolate the information
        for (HmTour t : this.appointments) {

            // is this appointment associated with a rating taken after the tour?
            if (t.getId() != null) {
                long id = t.getId();
                if (ratingMapByAppointment.containsKey(id)) {
                    HmRating rating = ratingMapByAppointment.get(id);
                    if (rating != null) {
                        t.setRating(rating);
                    }
                }
            }

            if (t.getListing_id() != null) {
                // attach the listing to the tour
                if (listingMap.containsKey(t.getListing_id())) {
                    // get a clone of this listing
                    HmListing listing = listingMap.get(t.getListing_id()).clone(false);

                    HmDate scheduledAt = t.getScheduled_at();
                    if (scheduledAt != null && scheduledAt.getCalendar() != null) {
                        
                        // set the calendar to the timezone of the listing
                        TimeZone tz = listing.getTimeZone();
                        if (tz != null) {
                            // Calendar.setTimeZone keeps the instant and changes only the zone its
                            // fields are read in. The change is made on the tour's own
                            // scheduled_at calendar.
                            scheduledAt.getCalendar().setTimeZone(tz);
                        }
                        // Without scheduled_at, the tour keeps the datetime it already had.
                        t.setAppointment_datetime(scheduledAt.getCalendar()); // use the handy method of HmTour
                    }
                    
                    // is there an approval for this listing
                    if (approvalMap.containsKey(listing.getId())) {
                        // get the approval, in case it might be null
                        HmListingApproval approval = approvalMap.get(listing.getId());
                        if (approval != null) {
                            listing.setApprovalStatus(approval.getStatus());
                        }
                    }

                    // is there a rating for this?
                    if (ratingMap.containsKey(listing.getId())) {
                        HmRating rating = ratingMap.get(listing.getId());
                        if (rating != null) {
                            listing.setRating(rating);
                        }
                    }

                    // is the listing a favorite
                    if (this.current_user.getFavorite_listing_ids().contains(listing.getId())) {
                        listing.setFavorite(true);
                    }

                    // pre-process the content
                    listing.preProcess();

                    // set listing into tour
                    t.setListing(listing);
                }

                // with the tour and associated listing set, build an correlated map of listings to tours
                if (this.listingApptMap.containsKey(t.getListing_id())) {
                    HmTour lastAppt = this.listingApptMap.get(t.getListing_id());
                    if (t.getTour_datetime() != null && t.getTour_datetime().after(lastAppt.getTour_datetime())) {
                        this.listingApptMap.put(t.getListing_id(), t);
                    }
                } else {
                    this.listingApptMap.put(t.getListing_id(), t);
                }

                // Tours cancelled by userId stay out of upcomingTours, historyTours, upcomingMap,
                // nonCanceledUpcomingMap and allMap, though they remain in listingApptMap.
                if (!t.isCancelledByMe(userId)) {
                    // tours in the future are upcoming, the rest go to history
                    if (t.getTour_datetime() != null && t.getTour_datetime().after(timeNow)) {
                        t.pastAppointment = false;

                        // Purpose: Build upcoming list for front end
                        // upcomingMap holds one tour per listing ID; a later updated tour replaces it,
                        // but a cancelled tour only replaces another cancelled tour.
                        if (upcomingMap.containsKey(t.getListing_id())) {
                            HmTour tourOfListing = upcomingMap.get(t.getListing_id());
                            // replace it if this tour was updated later
                            if (t.getUpdated_at() != null && tourOfListing != null && tourOfListing.getUpdated_at() != null) {
                                if (t.getUpdated_at().getDate() != null && tourOfListing.getUpdated_at().getDate() != null) {
                                    if (t.getUpdated_at().getDate().after(tourOfListing.getUpdated_at().getDate())) {
                                        if (t.isCancelled()) {
                                            if (t.isCancelled() && tourOfListing.isCancelled()) {
                                                upcomingMap.put(t.getListing_id(), t);
                                            }
                                        } else {
                                            upcomingMap.put(t.getListing_id(), t);
                                        }
                                    }
                                }
                            }
                        } else {
                            upcomingMap.put(t.getListing_id(), t);
                        }

                        // try to get non cancelled upcoming appts
                        if (t.isCancelled() == false) {

                            // if it's not there put it in
                            if (nonCanceledUpcomingMap.containsKey(t.getListing_id())) {

                                // Per listing, the future non-cancelled tour with the latest
                                // updated_at wins. A missing date or an equal date keeps the one
                                // already held.
                                HmTour currentLatest = nonCanceledUpcomingMap.get(t.getListing_id());

                                // if it's there replace it if it's newer
                                if (t.getUpdated_at() != null && currentLatest != null && currentLatest.getUpdated_at() != null) {
                                    if (t.getUpdated_at().getDate() != null && currentLatest.getUpdated_at().getDate() != null) {
                                        // if the new appt date is newer update it
                                        if (t.getUpdated_at().getDate().after(currentLatest.getUpdated_at().getDate())) {
                                            nonCanceledUpcomingMap.put(t.getListing_id(), t);
                                        }
                                    }
                                }

                            } else {
                                nonCanceledUpcomingMap.put(t.getListing_id(), t);
                            }
                        }

                    } else {
                        // NON UPCOMING TOURS
                        t.pastAppointment = true;
                        // Unlike upcomingTours, history keeps every past tour, so a listing toured
                        // more than once appears several times.
                        this.historyTours.add(t);

                    }

                    // ALL tours (latest updated per listing)
                    if (allMap.containsKey(t.getListing_id())) {
                        // allMap spans upcoming and past tours and keeps the one with the latest
                        // updated_at per listing. A missing date or a tie keeps the first seen.
                        HmTour tourOfListing = allMap.get(t.getListing_id());
                        // replace it if this tour was updated later
                        if (t.getUpdated_at() != null && tourOfListing != null && tourOfListing.getUpdated_at() != null) {
                            if (t.getUpdated_at().getDate() != null && tourOfListing.getUpdated_at().getDate() != null) {
                                if (t.getUpdated_at().getDate().after(tourOfListing.getUpdated_at().getDate())) {
                                    allMap.put(t.getListing_id(), t);

                                }
                            }
                        }
                    } else {
                        allMap.put(t.getListing_id(), t);

                    }
                }

            }
        }

        // map the upcoming map to list
        Iterator iterator = upcomingMap.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next().toString();
            this.upcomingTours.add(upcomingMap.get(key));
            HmLog.d(TAG, "correlate", "x1357 - Key: " + key + "   -  Tour id: " + upcomingMap.get(key).getId());
        }

    }

    /**
     * Counts over all appointments rather than upcomingTours, so cancelled tours and several tours
     * of one listing each count.
     */
    public int getUpcomingAppointmentCount() {
        List<HmTour> upcomingAppointments = getListByType(true);
        if (upcomingAppointments == null) {
            return 0;
        }
        return upcomingAppointments.size();
    }

    /**
     * Determine whether current TourSet contains valid tour appointment(s). This is a truth check.
     * @return return true if associated tour appointment(s) available. False otherwise.
     */
    public boolean hasAppointments() {
        return this.appointments != null && this.appointments.size() > 0;
    }

    /**
     * The list must not be null. pastAppointment is written on the tours themselves, so a later
     * call asking for the other type overwrites it.
     */
    public static ArrayList<HmTour> getListByType(boolean upcoming, List<HmTour> appointment) {
        GregorianCalendar now = (GregorianCalendar) GregorianCalendar.getInstance();
        ArrayList<HmTour> outList = new ArrayList<HmTour>();
        for (HmTour a : appointment) {
            // A tour at exactly now is neither after nor before it, so it lands in neither list.
            if (upcoming && (a.getTour_datetime() != null && a.getTour_datetime().after(now) || (a.getTour_datetime() == null))) {
                a.pastAppointment = false;
                outList.add(a);
            }
            if (!upcoming && (a.getTour_datetime() != null && a.getTour_datetime().before(now) || (a.getTour_datetime() == null))) {
                a.pastAppointment = true;
                outList.add(a);
            }
        }
        return outList;
    }

    public ArrayList<HmTour> getListByType(boolean upcoming) {
        return getListByType(upcoming, this.getTours());
    }

    /**
     * Find the tour in the given list with the given ID.
     * @param tourId the tour ID
     * @return an HmTour object, or null if there is no object matching the ID passed in
     */
    public static HmTour findTourByTourId(Long tourId, List<HmTour> tours) {
        if (tours == null || tours.size() == 0) {
            return null;
        }
        // Long.equals compares values, so ids outside the small boxed cache still match. A null
        // tourId matches nothing.
        for (HmTour tmpTour : tours) {
            // Make sure the object and member data values are valid objects
            if (tmpTour != null && tmpTour.getId() != null && tmpTour.getId().equals(tourId)) {
                return tmpTour;
            }
        }
        return null;
    }

    /**
     * Find the tour within the current HmTourSet instance that has the id passed in
     * @param tourId the id of the tour being sought
     * @return the HmTour, if it is found. null otherwise.
     */
    public HmTour findTourByTourId(Long tourId) {
        return HmTourSet.findTourByTourId(tourId, this.appointments);
    }

    /**
     * Find the upcoming tour within the current HmTourSet instance for the listing id passed in
     * @param listingId - the listing we are looking for a tour
     */
    public HmTour findUpcomingAppointmentByListingIdMap(String listingId) {
        // tourMap is filled by createListingAppointmentMap or setTourMap, not by correlate.
        if (this.tourMap == null || this.tourMap.size() == 0) {
            return null;
        }

        if (this.tourMap.containsKey(listingId)) {
            HmTour t = this.tourMap.get(listingId);
            return t;
        }

        return null;

    }

    /**
     * Find the latest upcoming tour  within the current HmTourSet instance that is non canceled
     * @param listingId - the listing we are looking for a tour
     */
    public HmTour findLatestNonCanceledUpcomingTourByListingId(String listingId) {
        // nonCanceledUpcomingMap, upcomingMap and allMap are filled only by correlate, so before
        // it runs these lookups return null.
        if (this.nonCanceledUpcomingMap.containsKey(listingId)) {
            HmTour t = this.nonCanceledUpcomingMap.get(listingId);
            return t;
        }
        return null;
    }

    /**
     * Find the upcoming tour  within the current HmTourSet instance 
     * @param listingId - the listing we are looking for a tour
     */
    public HmTour findLatestUpcomingTourByListingId(String listingId) {
        if (this.upcomingMap.containsKey(listingId)) {
            HmTour t = this.upcomingMap.get(listingId);
            return t;
        }
        return null;
    }

    
    /**
     * Find last booked tour  within the current HmTourSet instance 
     * @param listingId - the listing we are looking for a tour
     */
    public HmTour findLatestTourByListingId(String listingId) {
        if (this.allMap.containsKey(listingId)) {
            HmTour t = this.allMap.get(listingId);
            return t;
        }
        return null;
    }
    
    /**
     * Find the tour within the current HmTourSet instance that matches the same date as the HmTour that was passed in
     * @param tourTime the time of the tour being sought
     * @return the HmTour, if it is found. null otherwise.
     */
    public HmTour findTourByTime(GregorianCalendar tourTime) {
        return HmTourSet.findTourByTime(tourTime, appointments);
    }

    /**
     * Find a non cancelled tour within the HmTour list whose date matches the provided date and return it
     */
    public static HmTour findTourByTime(GregorianCalendar tourTime, List<HmTour> tours) {
        if (tours == null || tours.size() == 0) {
            return null;
        }
        // The first match in list order is returned, and tours without a listing id are never
        // matched.
        for (HmTour tmpTour : tours) {
            // Make sure the object and member data values are valid objects
            if (tmpTour != null && tmpTour.getListing_id() != null && !tmpTour.isCancelled()) {
                // compare the dates ignoring seconds
                if (Helper.equalDatesWithoutSeconds(tmpTour.getTour_datetime(), tourTime)) {
                    return tmpTour;
                }
            }
        }
        return null;
    }

    public static HmTour findTourByListingId(String listingId, List<HmTour> tours, GregorianCalendar tourTime) {
        if (tours == null || tours.size() == 0) {
            return null;
        }
        for (HmTour tmpTour : tours) {
            // Make sure the object and member data values are valid objects
            if (tmpTour != null && tmpTour.getListing_id() != null && tmpTour.getListing_id().equals(listingId)
                    && tmpTour.getTour_datetime() != null && tmpTour.getTour_datetime().equals(tourTime)) {
                return tmpTour;
            }
        }
        return null;
    }


    public HmTour findTourByDateAndListingId(String listingId, GregorianCalendar tourTime) {
        return HmTourSet.findTourByListingId(listingId, this.appointments, tourTime);
    }

}
