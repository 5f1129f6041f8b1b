/*
 * Books a tour, or moves an existing one, in three steps. onCreateView reads the tour manager's
 * current listing and its tour, then fills a day spinner and, from the chosen day, a time spinner.
 * The time spinner uses the scheduler's slots, checked against the manager's current appointment
 * set. book sends an add or update request through the manager. Its listener calls confirm, which
 * stores the tour as current and posts the events the activity reacts to. The chosen positions
 * live in fields, so a rebuilt view restores them. An "AppointmentsLoaded" event refills the times
 * while the fragment is started.
 */
package com.ixvero.android.ui.tours;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.core.HmDate;
import com.ixvero.android.managers.core.HmNull;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.managers.listing.HmListingManager;
import com.ixvero.android.managers.tours.HmPropertyAppointmentScheduler;
import com.ixvero.android.managers.tours.HmTour;
import com.ixvero.android.managers.tours.HmTourManager;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.HmBaseFragment;
import com.ixvero.android.ui.controls.HmTextView;
import com.ixvero.android.ui.controls.HmTrackingButton;
import com.ixvero.android.ui.util.UiHelper;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Books a tour of the tour manager's current listing, or reschedules its upcoming tour. It offers
 * the open days of the next TOURS_DATE_SPAN days and the scheduler's time slots for the chosen day,
 * then posts "Reload" and "ShowConfirmation" for HmTourActivity. Close posts "ShowMyAppointments".
 */
public class HmTourModalFragment extends HmBaseFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private static String TAG = HmTourModalFragment.class.getSimpleName();

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String KEY_MODAL = "KEY_MODAL";
    private static final String KEY_CATEGORY = "KEY_CATEGORY";
    private static final String KEY_SUBCATEGORY = "KEY_SUBCATEGORY";

    /**
     * Set from the arguments; true shows the close button.
     */
    private boolean mModal;
    private String mCategory;
    /**
     * Passed on to HmRatingsActivity.postRatingAlertData in confirm.
     */
    private String mSubCategory;

    private Spinner mDaySpinner;
    private Spinner mTimeSpinner;

    /**
     * Kept across the view being rebuilt, as when an alert dialog replaces this fragment for a while.
     */
    private int mDayPosition = -1;
    /**
     * A value of -1 means no time has been chosen yet. It is reset whenever another day is picked,
     * so the tour's own slot or the first slot is chosen again.
     */
    private int mTimePosition = -1;

    private HmListing mListing;
    /**
     * A null time zone makes the day calendar use the device default.
     */
    private TimeZone mTimeZone;
    /**
     * The upcoming tour being rescheduled; null when a new tour is booked.
     */
    private HmTour mTour;

    /**
     * A modal one covers the calling screen and offers a close button.
     */
    public static HmTourModalFragment newInstance(boolean modal, String category, String subCategory) {
        HmTourModalFragment fragment = new HmTourModalFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_MODAL, modal);
        args.putString(KEY_CATEGORY, category);
        args.putString(KEY_SUBCATEGORY, subCategory);
        // The flags travel as arguments, so they are read again in onCreate even after the
        // fragment is recreated.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: not modal, and no category or
        // subcategory.
        if (getArguments() != null) {
            mModal = getArguments().getBoolean(KEY_MODAL);
            mCategory = getArguments().getString(KEY_CATEGORY);
            mSubCategory = getArguments().getString(KEY_SUBCATEGORY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tour_modal, container, false);

        HmTourManager manager = HmApplication.getInstance().getTourManager();
        // The listing is read again on every view build, so a change of current listing between
        // builds is picked up.
        mListing = manager.getCurrentListing();
        HmTour tour = mListing == null ? null : mListing.getTour();
        // Only an upcoming tour that is still on is moved; a past or cancelled one is booked again.
        mTour = (tour != null && tour.getId() != null && tour.isFutureTour() && !tour.isCancelled()) ? tour : null;
        mTimeZone = mListing == null ? null : mListing.getTimeZone();

        HmLog.d(TAG, "onCreateView", "reschedule: " + (mTour != null));

        ((HmTextView) view.findViewById(R.id.hm_tour_modal_title)).setText(mTour != null ? R.string.hm_tour_reschedule_title : R.string.hm_tour_book_title);
        // The button text and the title both follow mTour: reschedule wording when a tour is being
        // moved, booking wording otherwise.
        HmTrackingButton bookButton = (HmTrackingButton) view.findViewById(R.id.hm_tour_modal_book_button);
        bookButton.setText(mTour != null ? R.string.hm_reschedule : R.string.hm_tour_book_button);
        bookButton.setOnClickListener(this);

        View close = view.findViewById(R.id.hm_tour_modal_close);
        // Only a modal instance can be closed from here; otherwise the close view is gone, but it
        // still gets the listener.
        close.setVisibility(mModal ? View.VISIBLE : View.GONE);
        close.setOnClickListener(this);

        // Without a current listing the name and address keep their layout text.
        if (mListing != null) {
            ((HmTextView) view.findViewById(R.id.hm_tour_modal_property_name)).setText(mListing.getPropertyName());
            ((HmTextView) view.findViewById(R.id.hm_tour_modal_address)).setText(mListing.getFullAddress());
        }

        mDaySpinner = (Spinner) view.findViewById(R.id.hm_tour_modal_day_spinner);
        mTimeSpinner = (Spinner) view.findViewById(R.id.hm_tour_modal_time_spinner);
        // Listeners are set before the spinners are filled. When the day spinner reports position
        // 0 while mDayPosition is still -1, the values differ, so mDayPosition becomes 0 and the
        // times are filled again.
        mDaySpinner.setOnItemSelectedListener(this);
        mTimeSpinner.setOnItemSelectedListener(this);

        // The order matters: fillTimes reads the day spinner's selected item, which exists only
        // after fillDays has set its adapter.
        fillDays();
        fillTimes();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so events posted while the fragment is
        // stopped are not received here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * The activity reloads the tours on resume; the new set marks the slots already taken.
     */
    @Override
    @Subscribe
    public void onEvent(GenericEvent event) {
        // The getView check stops a refill when there are no spinners to fill.
        if ("AppointmentsLoaded".equals(event.signalText) && getView() != null) {
            fillTimes();
        }
    }

    /**
     * Today is offered only while a slot two hours ahead is left. Holidays stay in the list as
     * closed days, so that the days keep their places.
     */
    private void fillDays() {
        GregorianCalendar day = (GregorianCalendar) (mTimeZone == null ? Calendar.getInstance() : Calendar.getInstance(mTimeZone));
        // If today cannot be booked, the first entry is tomorrow. The list still holds
        // TOURS_DATE_SPAN entries, so it then ends one day later.
        if (!HmPropertyAppointmentScheduler.canBookToday(mTimeZone)) {
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        SimpleDateFormat format = new SimpleDateFormat("EEE, MMM d");
        // Formatting in the calendar's own time zone keeps each label on the same day as the
        // calendar it describes.
        format.setTimeZone(day.getTimeZone());

        List<HmTimeSlot> days = new ArrayList<>();
        for (int i = 0; i < HmTourManager.TOURS_DATE_SPAN; i++) {
            String text = format.format(day.getTime());
            boolean open = !HmListingManager.isHoliday(day, mTimeZone);
            // The calendar is cloned because the loop keeps advancing it; without the clone every
            // entry would share one calendar and end on the last day.
            days.add(new HmTimeSlot(open ? text : getString(R.string.hm_tour_day_closed, text), open, (GregorianCalendar) day.clone()));
            // The tour being moved starts on its own day.
            if (mDayPosition < 0 && mTour != null && Helper.isSameDay(day, mTour.getTour_datetime())) {
                mDayPosition = i;
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }

        mDaySpinner.setAdapter(new SlotAdapter(getActivity(), days));
        // When no day is chosen, or the tour's day is not in the list, the first entry is
        // selected.
        mDaySpinner.setSelection(Math.max(mDayPosition, 0));
    }

    /**
     * The slots of the chosen day, after "Select time". Slots of a closed day are all shown as not
     * open.
     */
    private void fillTimes() {
        HmTimeSlot day = (HmTimeSlot) mDaySpinner.getSelectedItem();
        // An empty day list has no selected item, and then the time spinner is left as it is.
        if (day == null) {
            return;
        }
        HmPropertyAppointmentScheduler scheduler = HmPropertyAppointmentScheduler.getInstance();
        // The scheduler is a shared instance. The current appointment set is handed to it on every
        // refill, so taken slots follow the most recently loaded set.
        scheduler.setAppointmentSet(HmApplication.getInstance().getTourManager().getCurrentAppointmentSet());
        // Given a clone, so the scheduler cannot move the day entry's own calendar.
        List<HmTimeSlot> slots = scheduler.getTimeSlotList((GregorianCalendar) day.time.clone(),
                HmPropertyAppointmentScheduler.APPOINTMENT_INTERVAL, mTimeZone);
        for (HmTimeSlot slot : slots) {
            // A slot stays open only if the scheduler offers it and its day is open.
            slot.enabled = slot.enabled && day.enabled;
        }

        if (mTimePosition < 0 && mTour != null && Helper.isSameDay(day.time, mTour.getTour_datetime())) {
            // The tour's time is looked up only on its own day, and only while no time is chosen.
            mTimePosition = HmPropertyAppointmentScheduler.getTimeListPosition(slots, mTour.getTour_datetime());
        }
        mTimeSpinner.setAdapter(new SlotAdapter(getActivity(), slots));
        // Clamped into the list. A kept position of 12 with 8 slots selects 7, and -1 selects 0.
        // An empty list gives min(-1, -1) = -1, which max turns into 0.
        mTimeSpinner.setSelection(Math.max(Math.min(mTimePosition, slots.size() - 1), 0));
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent == mDaySpinner) {
            // A repeated report of the same day is ignored, so a chosen time is not reset by the
            // spinner re-reporting its selection.
            if (position != mDayPosition) {
                mDayPosition = position;
                mTimePosition = -1;
                fillTimes();
            }
        } else {
            // Any report from the other spinner is taken as the time choice.
            mTimePosition = position;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onClick(View v) {
        // Both the close and book views send their clicks here, told apart by view id.
        switch (v.getId()) {
            case R.id.hm_tour_modal_close:
                EventBus.getDefault().post(new GenericEvent("ShowMyAppointments"));
                break;
            case R.id.hm_tour_modal_book_button:
                book();
                break;
        }
    }

    /**
     * Only a slot the scheduler offers, on an open day, is sent.
     */
    private void book() {
        HmTimeSlot day = (HmTimeSlot) mDaySpinner.getSelectedItem();
        HmTimeSlot slot = (HmTimeSlot) mTimeSpinner.getSelectedItem();

        // A slot without a time cannot be booked.
        if (slot == null || slot.time == null) {
            showMessage(R.string.hm_tour_choose_time);
            return;
        }
        // The holiday check runs again on the slot's own time, besides the day and slot flags.
        if (!day.enabled || !slot.enabled || HmListingManager.isHoliday(slot.time, mTimeZone)) {
            showMessage(R.string.hm_tour_time_not_open);
            return;
        }
        // A true answer from checkNetworkAndShowError ends the booking here, as does a missing
        // listing or activity.
        if (mListing == null || getBaseActivity() == null || getBaseActivity().checkNetworkAndShowError()) {
            return;
        }

        // Cloned so the slot in the adapter stays unchanged; the time is sent with its
        // milliseconds set to 0.
        GregorianCalendar time = (GregorianCalendar) slot.time.clone();
        time.set(Calendar.MILLISECOND, 0);
        HmTourManager manager = HmApplication.getInstance().getTourManager();

        // The progress display is cleared by confirm, by a listener's failure path, or when the
        // new tour is not found.
        startProcessing(getString(R.string.hm_updating_information));
        if (mTour != null) {
            HmLog.d(TAG, "book", "rescheduling tour " + mTour.getId());
            // Long.parseLong throws NumberFormatException if the listing id is not a decimal
            // number. The date string is built in the listing's time zone.
            manager.updateListingAppointment(Long.parseLong(mListing.getId()), mTour.getId(),
                    new HmDate(time).getStandardDateString(mTimeZone), new RescheduleListener(this, mTour, time));
        } else {
            HmLog.d(TAG, "book", "booking listing " + mListing.getId());
            // A new tour carries the listing and the chosen time in both its scheduled and
            // appointment fields.
            HmTour tour = new HmTour();
            tour.setListing(mListing);
            tour.setScheduled_at(new HmDate(time));
            tour.setAppointment_datetime(time);
            manager.addListingAppointment(HmApplication.getUserId_2(), tour, new BookListener(this));
        }
    }

    private void showMessage(int messageId) {
        // With no activity attached, the message is dropped.
        if (getBaseActivity() != null) {
            getBaseActivity().showAlertDialog(getString(R.string.hm_were_sorry), getString(messageId), getString(R.string.hm_ok));
        }
    }

    /**
     * The booked tour becomes the current one, its rating reminder is stored, and the activity is
     * told to mark the tours changed and show the confirmation.
     */
    private void confirm(HmListing listing, HmTour tour) {
        listing.setAppointment(tour);
        tour.setListing(listing);
        HmTourManager manager = HmApplication.getInstance().getTourManager();
        manager.setCurrentListing(listing);
        manager.setCurrentAppointment(tour);
        HmRatingsActivity.postRatingAlertData(listing, mCategory, mSubCategory, null);

        // Processing is cleared before the events are posted. "Reload" is posted before
        // "ShowConfirmation".
        clearProcessing();
        EventBus.getDefault().post(new GenericEvent("Reload"));
        EventBus.getDefault().post(new GenericEvent("ShowConfirmation"));
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * addListingAppointment answers with the new tour found in the reloaded set, or null if it is
     * not there; then the tours list is shown instead of a confirmation.
     */
    private static class BookListener implements HmHttpManager.Listener<HmTour> {
        /**
         * Held weakly, so a pending request does not keep a closed fragment alive.
         */
        private final WeakReference<HmTourModalFragment> wFragment;

        BookListener(HmTourModalFragment fragment) {
            wFragment = new WeakReference<>(fragment);
        }

        @Override
        public void onSuccess(HmTour tour, String tag, int maxAge) {
            HmTourModalFragment fragment = wFragment.get();
            // If the fragment is gone or detached, the result is dropped and nothing is cleared or
            // posted.
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            // Without the new tour there is nothing to confirm. The tours are reloaded and the
            // list is shown.
            if (tour == null) {
                fragment.clearProcessing();
                EventBus.getDefault().post(new GenericEvent("Reload"));
                EventBus.getDefault().post(new GenericEvent("ShowMyAppointments"));
                return;
            }
            // The listing attached to the returned tour is preferred, with the fragment's listing
            // as the fallback.
            fragment.confirm(tour.getListing() != null ? tour.getListing() : fragment.mListing, tour);
        }

        @Override
        public void onNotModified() {
        }

        @Override
        public void onFailure(HmException ex) {
            HmTourModalFragment fragment = wFragment.get();
            // Failures are handled whenever the fragment still exists, even if it is detached.
            if (fragment != null) {
                fragment.clearProcessing();
                fragment.handleException(ex);
            }
        }
    }

    /**
     * The tour keeps its id; only its time changes.
     */
    private static class RescheduleListener implements HmHttpManager.Listener<HmNull> {
        private final WeakReference<HmTourModalFragment> wFragment;
        /**
         * The tour and time captured at the request. The tour is changed in place only on success.
         */
        private final HmTour tour;
        private final GregorianCalendar time;

        RescheduleListener(HmTourModalFragment fragment, HmTour tour, GregorianCalendar time) {
            wFragment = new WeakReference<>(fragment);
            this.tour = tour;
            this.time = time;
        }

        @Override
        public void onSuccess(HmNull result, String tag, int maxAge) {
            HmTourModalFragment fragment = wFragment.get();
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            // The same tour object gets the new time in both fields, then goes through the same
            // confirm path as a new booking.
            tour.setScheduled_at(new HmDate(time));
            tour.setAppointment_datetime(time);
            fragment.confirm(fragment.mListing, tour);
        }

        @Override
        public void onNotModified() {
        }

        @Override
        public void onFailure(HmException ex) {
            HmTourModalFragment fragment = wFragment.get();
            if (fragment != null) {
                fragment.clearProcessing();
                fragment.handleException(ex);
            }
        }
    }

    /**
     * Days and time slots, greyed out and not selectable from the list when not open.
     */
    private static class SlotAdapter extends ArrayAdapter<HmTimeSlot> {

        SlotAdapter(Context context, List<HmTimeSlot> slots) {
            // Both the closed view and the drop-down rows use item_tour_slot, with the label in
            // android.R.id.text1.
            super(context, R.layout.item_tour_slot, android.R.id.text1, slots);
            setDropDownViewResource(R.layout.item_tour_slot);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the list ask isEnabled for each row, so closed entries cannot
            // be picked from the drop-down.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItem(position).enabled;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            return paint(super.getView(position, convertView, parent), position);
        }

        @Override
        public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
            return paint(super.getDropDownView(position, convertView, parent), position);
        }

        /**
         * The row root is cast to TextView, so item_tour_slot's root must be that text view. Rows
         * are recoloured on every bind because recycled views keep their old colour.
         */
        private View paint(View view, int position) {
            ((TextView) view).setTextColor(UiHelper.getColor(getItem(position).enabled
                    ? R.color.hm_guide_dark_gray : R.color.hm_guide_light_gray_subheaders));
            return view;
        }
    }
}
