/*
 * Shows the details of the tour appointment on the tour manager's current listing and routes the
 * user's actions from it. Those actions are directions, sharing, contact, reschedule or book
 * again, cancel, rating, and adding or removing a device calendar event with a reminder. The
 * listing is always read from HmApplication's tour manager, not from the arguments. onResume fills
 * the header views through setData and then requests the tour detail over HTTP. GetTourListener
 * stores that result in mTourDetail and posts SetLeasaDataRunnable to fill the tour guide section.
 * Permission results, reminder-dialog results and rating results only set flags, and the next
 * onResume turns at most one dialog flag into a dialog. Event bus messages come in through onEvent
 * while the fragment is registered between onStart and onStop, and it posts messages such as
 * ShowTour, ShowCancelDialog and Reload for other receivers.
 */
package com.ixvero.android.ui.tours;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v13.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.tracker.HmAppSee;
import com.ixvero.android.lib.tracker.HmTrackAs;
import com.ixvero.android.managers.core.HmNull;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.managers.shared.HmRating;
import com.ixvero.android.managers.tours.HmParticipant;
import com.ixvero.android.managers.tours.HmTour;
import com.ixvero.android.managers.tours.HmTourDetail;
import com.ixvero.android.managers.tours.HmTourManager;
import com.ixvero.android.managers.tours.HmTourSet;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.HmBaseActivity;
import com.ixvero.android.ui.common.fragments.HmGenericBaseFragment;
import com.ixvero.android.ui.controls.HmTextView;
import com.ixvero.android.ui.controls.HmTrackingButton;
import com.ixvero.android.ui.listings.HmPropertyViewActivity;
import com.ixvero.android.ui.share.HmShareHelper;
import com.ixvero.android.ui.util.UiHelper;
import com.ixvero.android.ui.util.dialog.HmStandardAlertDialog;
import com.ixvero.android.ui.widgets.HmSmallImageViewWithPlaceholder;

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
 * Implements View.OnClickListener itself, so every view wired in onCreateView sends its clicks to
 * the single onClick switch, which picks the action by view id.
 */
public class HmTourDetailsFragment extends HmGenericBaseFragment implements
        View.OnClickListener {

    /**
     * Used as the log tag and also passed as the request tag to getTourDetail in getTour.
     */
    private static String TAG = HmTourDetailsFragment.class.getSimpleName();

    public static final String KEY_LISTING = "Listing";

    /**
     * Argument keys for the analytics category and subcategory. onCreate reads them into category
     * and subCategory, which go into tracking events and the ratings intent.
     */
    private static final String KEY_CATEGORY = "KEY_CATEGORY";
    private static final String KEY_SUBCATEGORY = "KEY_SUBCATEGORY";

    private String CATEGORY = "TOURS";
    private String category;
    private String subCategory;

    /**
     * Stores only the category and subcategory. The permission keys are absent, so onCreate reads
     * null into mPermissions and mGrantResults on this path.
     */
    public static HmTourDetailsFragment newInstance(String category, String subCategory) {
        HmTourDetailsFragment fragment = new HmTourDetailsFragment();
        Bundle args = new Bundle();

        args.putString(KEY_CATEGORY, category);
        args.putString(KEY_SUBCATEGORY, subCategory);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Also stores permission names and grant results in the arguments. onCreate reads them back,
     * and onResume passes them to onRequestPermissionsResult when a deferred permission flag is
     * set.
     */
    public static HmTourDetailsFragment newInstance(String[] permissions, int[] grantResults,
                                                    String category, String subCategory) {
        HmTourDetailsFragment fragment = new HmTourDetailsFragment();
        Bundle args = new Bundle();

        args.putStringArray(KEY_PERMISSIONS, permissions);
        args.putIntArray(KEY_GRANT_RESULTS, grantResults);
        args.putString(KEY_CATEGORY, category);
        args.putString(KEY_SUBCATEGORY, subCategory);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Request code for HmRemindersDialogActivity. onActivityResult builds the calendar event and
     * reminder only when this code comes back with RESULT_OK.
     */
    public static final int REMINDERS_REQUEST_CODE = 321;

    /**
     * The write and read codes go to ActivityCompat.requestPermissions and pick the branch in
     * onRequestPermissionsResult. RATING_REQUEST_CODE marks results from HmRatingsActivity.
     */
    private static final int WRITE_PERMISSIONS_REQUEST_CODE = 96;
    private static final int READ_PERMISSIONS_REQUEST_CODE = 97;
    private static final int RATING_REQUEST_CODE = 501;

    private HmSmallImageViewWithPlaceholder heroImageView;
    private HmTextView nameTextView;
    private HmTextView addressTextView;
    private HmTextView cszTextView;
    private HmTextView dateTextView;
    private HmTextView timeTextView;
    private ImageView alarmImageView;

    private LinearLayout calendarLayout;
    private LinearLayout ratingLayout;
    private LinearLayout ratingStarsLayout;
    /**
     * Star ImageViews in the child order of ratingStarsLayout, so index 0 is the first star.
     * setStarsForPosition fills stars from index 0 up to a given index.
     */
    private List<ImageView> ratingImageViewList;

    private HmTextView mCancelMyTour;
    private HmTrackingButton mEditTour;

    private HmListing mListing;

    private HmSmallImageViewWithPlaceholder mProfileFaceImageView;
    private HmTextView managerName;
    private HmTextView yourTourGuideText;
    private HmTextView managerSubTitle;
    private LinearLayout participantLayout;
    private LinearLayout tourCancelMessage;

    private LinearLayout mTourToolbar;
    private View mTourToolbarDivider;

    /**
     * Applied to the tour date before the weekday, month, day and year are read. The date line is
     * therefore computed in UTC, while the time line uses the listing's own time zone.
     */
    private TimeZone utcTimeZone;
    /**
     * Both listeners are created once in onCreate and reused for every request. Each reaches the
     * fragment through wFragment and does nothing if the fragment is gone.
     */
    private CancelTourListener cancelTourListener;
    private GetTourListener getTourListener;

    /**
     * Last tour detail received by GetTourListener. It is null until the first successful
     * response, and SetLeasaDataRunnable does nothing while it is null.
     */
    public HmTourDetail mTourDetail;

    /**
     * Most recently shown dialog. Each button callback sets it back to null, and onBackPressed
     * forwards the back key to it.
     */
    private HmStandardAlertDialog mDialog;

    /**
     * Filled from the rating activity result. mRating is a one-based star count that onResume
     * converts to a star index by subtracting 1.
     */
    private boolean mRatingModified;
    private int mRating;

    /**
     * Set from activity or permission callbacks and cleared in onResume once acted on, so the
     * follow-up dialog appears only after the fragment is resumed, and only once.
     */
    private boolean mResumePromptAndCreate;
    private boolean mResumeShowAlarmSet;

    /**
     * Explanation flags are set when the system says a rationale should be shown, and denial flags
     * when it says not. onResume shows a Retry/Cancel dialog for whichever flag it reaches first,
     * then clears that flag.
     */
    private boolean mShowWriteExplanation;
    private boolean mShowReadExplanation;
    private boolean mShowWriteDenial;
    private boolean mShowReadDenial;

    /**
     * Public so code outside this class can set them. onResume clears each flag it finds set and
     * replays onRequestPermissionsResult with the arrays taken from the arguments.
     */
    public boolean mDeferredWritePermissionsExecution;
    public boolean mDeferredReadPermissionsExecution;

    public static final String KEY_PERMISSIONS = "Permissions";
    public static final String KEY_GRANT_RESULTS = "GrantResults";

    /**
     * Copied from the arguments in onCreate. They are null unless the permission-carrying
     * newInstance built the fragment.
     */
    private String mPermissions[] = null;
    private int mGrantResults[] = null;

    /**
     * Each call reads the tour manager's current listing again, so two calls in one method can see
     * different listings, or null, if the manager changes it in between.
     */
    private HmListing getListing() {
        return HmApplication.getInstance().getTourManager().getCurrentListing();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HmLog.d(TAG, "onCreate", "i9876 - Entering");

        // Missing keys read as null, so a fragment built by the first newInstance ends up with
        // null permission arrays.
        if (getArguments() != null) {
            mPermissions = (String[]) getArguments().getSerializable(KEY_PERMISSIONS);
            mGrantResults = (int[]) getArguments().getSerializable(KEY_GRANT_RESULTS);
            category = getArguments().getString(KEY_CATEGORY);
            subCategory = getArguments().getString(KEY_SUBCATEGORY);
        }

        utcTimeZone = TimeZone.getTimeZone("UTC");
        // The listeners are built here rather than per request, so cancelTour must set the tour on
        // cancelTourListener before each cancel call.
        cancelTourListener = new CancelTourListener(HmTourDetailsFragment.this);
        getTourListener = new GetTourListener(HmTourDetailsFragment.this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        HmLog.d(TAG, "onCreateView", "i9876 - Entering");

        View view = inflater.inflate(R.layout.fragment_tour_details, container, false);

        heroImageView = (HmSmallImageViewWithPlaceholder) view.findViewById(R.id.hm_tour_details_hero_image);

        // Only a sticky GenericEvent whose signalText is RatingComplete is removed here. Any other
        // sticky GenericEvent stays on the bus for the rating branch in onResume, and the null
        // check keeps equals from running on a null signal.
        GenericEvent event = EventBus.getDefault().getStickyEvent(GenericEvent.class);

        if (event != null) {
            if (event.signalText != null) {
                if (event.signalText.equals("RatingComplete")) {
                    EventBus.getDefault().removeStickyEvent(GenericEvent.class);
                }
            }
        }

        nameTextView = (HmTextView) view.findViewById(R.id.hm_tour_details_property_name);
        addressTextView = (HmTextView) view.findViewById(R.id.hm_tour_details_street_address);
        cszTextView = (HmTextView) view.findViewById(R.id.hm_tour_details_csz);
        dateTextView = (HmTextView) view.findViewById(R.id.hm_tour_details_appt_date);
        timeTextView = (HmTextView) view.findViewById(R.id.hm_tour_details_appt_time);
        alarmImageView = (ImageView) view.findViewById(R.id.hm_tour_details_alarm);
        // The alarm icon and the calendar row both lead to the same calendar flow in onClick.
        alarmImageView.setOnClickListener(this);

        mEditTour = (HmTrackingButton) view.findViewById(R.id.hm_tour_detail_edit_tour);
        mEditTour.setOnClickListener(this);

        // The contact and directions views are only needed for their clicks, so no field keeps
        // them.
        view.findViewById(R.id.hm_tour_detail_contact).setOnClickListener(this);

        view.findViewById(R.id.hm_tour_details_directions_layout).setOnClickListener(this);

        calendarLayout = (LinearLayout) view.findViewById(R.id.hm_tour_details_calendar_layout);
        calendarLayout.setOnClickListener(this);

        ratingLayout = (LinearLayout) view.findViewById(R.id.hm_tour_details_rating_layout);
        ratingLayout.setOnClickListener(this);

        ratingStarsLayout = (LinearLayout) view.findViewById(R.id.hm_ratings_tours_stars_layout);

        view.findViewById(R.id.hm_tour_details_share_layout).setOnClickListener(this);

        mCancelMyTour = (HmTextView) view.findViewById(R.id.hm_tour_details_cancel_my_tour);
        mCancelMyTour.setOnClickListener(this);

        // The property name is underlined and clickable, and onClick opens HmPropertyViewActivity
        // for the current listing.
        nameTextView.setOnClickListener(this);
        UiHelper.underlineText(nameTextView);

        //Leases Stuff
        mProfileFaceImageView = (HmSmallImageViewWithPlaceholder) view.findViewById(R.id.hm_tour_details_image_view);
        mProfileFaceImageView.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
        managerName = (HmTextView) view.findViewById(R.id.hm_tour_detail_manager_name);
        yourTourGuideText = (HmTextView) view.findViewById(R.id.hm_tour_detail_your_tour_guide);
        managerSubTitle = (HmTextView) view.findViewById(R.id.hm_tour_detail_manager_subtitle);
        participantLayout = (LinearLayout) view.findViewById(R.id.hm_tour_detail_participant_layout);
        tourCancelMessage = (LinearLayout) view.findViewById(R.id.hm_tour_detail_cancel_message_layout);
        // The cancel message and the tour guide label start hidden. SetLeasaDataRunnable shows
        // them once the tour detail says whether the tour is cancelled and has a participant.
        tourCancelMessage.setVisibility(View.GONE);

        yourTourGuideText.setVisibility(View.GONE);

        mTourToolbar = (LinearLayout) view.findViewById(R.id.hm_tour_details_toolbar);
        mTourToolbarDivider = view.findViewById(R.id.hm_tour_detail_toolbar_divider);

        // Collected once per view creation. Each star is tagged with its position under the given
        // id key.
        ratingImageViewList = getImageList(ratingStarsLayout, R.id.hm_ratings_property_stars_layout);


        HmLog.d(TAG, "onCreate", "i9876 - managerName is null " + (managerName == null));
        managerName = (HmTextView) view.findViewById(R.id.hm_tour_detail_manager_name);

        return view;
    }

    @Override
    public void onResume() {
        HmLog.d(TAG, "onResume", "i9876 - Entering");

        super.onResume();

        // Resumes the Glide requests paused in onPause and onStop, so the hero image can finish
        // loading.
        Glide.with(this).resumeRequests();

        HmLog.d(TAG, "onResume", "i9876 - managerName == null " + (managerName == null));

        // The branches are exclusive, so a resume that shows one dialog skips the deferred
        // permissions, the rating update and the data reload in the final else. Those run on a
        // later resume once every dialog flag is clear.
        if (mResumePromptAndCreate) {
            // Reached after the write permission was granted in onRequestPermissionsResult. The
            // flag is cleared after the call so the prompt appears only once.
            promptAndCreateAlert();
            mResumePromptAndCreate = false;
        } else if (mResumeShowAlarmSet) {
            // Confirms the alarm after onActivityResult created or updated the calendar reminder
            // and set mResumeShowAlarmSet.
            mDialog = getBaseActivity().showAlertDialog(
                    HmApplication.getInstance().getString(R.string.hm_alarm_set),
                    HmApplication.getInstance().getString(R.string.hm_your_alarm_for_this_tour_has_been_set),
                    HmApplication.getInstance().getString(R.string.hm_ok),
                    new HmStandardAlertDialog.OnDialogClick() {
                      @Override
                      public void onClick() {
                        mDialog = null;
                      }
                    });
            mResumeShowAlarmSet = false;
        } else if (mShowWriteExplanation) {
            // Retry asks for the write permission again, using the tour date that initializeData
            // stored in the tour manager's mEventDateTime.
            mDialog = getBaseActivity().showAlertDialog(
                    getString(R.string.hm_calendar_event),
                    getString(R.string.hm_write_calendar_required),
                    getString(R.string.hm_retry),
                    getString(R.string.hm_cancel),
                    new HmStandardAlertDialog.OnDialogClick() {
                        @Override
                        public void onClick() {
                            checkWritePermission(
                                    HmApplication.getInstance().getTourManager().mEventDateTime);
                            mDialog = null;
                        }
                    },
                    new HmStandardAlertDialog.OnDialogClick() {
                        @Override
                        public void onClick() {
                            mDialog = null;
                        }
                    });
            HmLog.d(TAG, "onResume", "txcall - mShowWriteExplanation = false");
            mShowWriteExplanation = false;
        } else if (mShowReadExplanation) {
            // Same Retry flow for the read permission, which setCalendarIndicator needs before it
            // can detect an existing event.
            mDialog = getBaseActivity().showAlertDialog(
                    getString(R.string.hm_calendar_event),
                    getString(R.string.hm_read_calendar_required),
                    getString(R.string.hm_retry),
                    getString(R.string.hm_cancel),
                    new HmStandardAlertDialog.OnDialogClick() {
                        @Override
                        public void onClick() {
                            checkReadPermission(
                                    HmApplication.getInstance().getTourManager().mEventDateTime);
                            mDialog = null;
                        }
                    },
                    new HmStandardAlertDialog.OnDialogClick() {
                        @Override
                        public void onClick() {
                            mDialog = null;
                        }
                    });
            HmLog.d(TAG, "onResume", "txcall - mShowReadExplanation = false");
            mShowReadExplanation = false;
        } else if (mShowWriteDenial) {
            // Shown when the write permission was denied and the system reports that no rationale
            // should be shown. Retry still calls checkWritePermission.
            mDialog = getBaseActivity().showAlertDialog(
                    getString(R.string.hm_calendar_event),
                    getString(R.string.hm_write_your_calendar_event),
                    getString(R.string.hm_retry),
                    getString(R.string.hm_cancel),
                    new HmStandardAlertDialog.OnDialogClick() {
                        @Override
                        public void onClick() {
                          checkWritePermission(
                                  HmApplication.getInstance().getTourManager().mEventDateTime);
                            mDialog = null;
                        }
                    },
                    new HmStandardAlertDialog.OnDialogClick() {
                        @Override
                        public void onClick() {
                            mDialog = null;
                        }
                    });
            mShowWriteDenial = false;
        } else if (mShowReadDenial) {
            // Read-permission counterpart of the denial dialog above. Cancel only clears mDialog.
            mDialog = getBaseActivity().showAlertDialog(
                    getString(R.string.hm_calendar_event),
                    getString(R.string.hm_check_for_existing_tour_permission),
                    getString(R.string.hm_retry),
                    getString(R.string.hm_cancel),
                    new HmStandardAlertDialog.OnDialogClick() {
                        @Override
                        public void onClick() {
                            checkReadPermission(
                                    HmApplication.getInstance().getTourManager().mEventDateTime);
                            mDialog = null;
                        }
                    },
                    new HmStandardAlertDialog.OnDialogClick() {
                        @Override
                        public void onClick() {
                            mDialog = null;
                        }
                    });
            mShowReadDenial = false;
        } else {
          HmLog.d(TAG, "onResume", "txcall - Checking - mDeferredWritePermissionsExecution");

          // Each deferred flag is cleared before its replay so the replay runs once. The replay
          // only sets one of the dialog flags above, and the next onResume turns that flag into a
          // dialog.
          if (mDeferredWritePermissionsExecution) {
            HmLog.d(TAG, "onResume", "txcall - mDeferredWritePermissionsExecution = true");
            mDeferredWritePermissionsExecution = false;
            onRequestPermissionsResult(WRITE_PERMISSIONS_REQUEST_CODE, mPermissions, mGrantResults);
          }

          HmLog.d(TAG, "onResume", "txcall - Checking - mDeferredReadPermissionsExecution");

          if (mDeferredReadPermissionsExecution) {
            HmLog.d(TAG, "onResume", "txcall - mDeferredReadPermissionsExecution = true");
            mDeferredReadPermissionsExecution = false;
            onRequestPermissionsResult(READ_PERMISSIONS_REQUEST_CODE, mPermissions, mGrantResults);
          }

          // If no sticky GenericEvent was waiting, a progress indicator starts, and onEvent's
          // RatingComplete case clears it later. If one was waiting, it is removed and the stars
          // are shown from mRating right away.
          if (mRatingModified) {

            HmLog.d(TAG, "onResume", "u1357 - mRatingModified");

            GenericEvent event = EventBus.getDefault().removeStickyEvent(GenericEvent.class);

            if (event == null) {

              HmLog.d(TAG, "onResume", "txcall - event is null - startProcessing");

              startProcessing();
            } else {

              HmLog.d(TAG, "onResume", "txcall - event is not null - set ratings");

              Activity activity = getActivity();
              // For example, mRating 4 gives index 3, which fills stars 0 through 3 and then makes
              // them unclickable. mRating 0 gives index -1, which setStarsForPosition clamps to 0,
              // so the first star is filled.
              if (activity != null && activity.getIntent() != null && mRating > -1) {
                setStarsForPosition(ratingImageViewList, mRating - 1);
                setStarsDisabled(ratingImageViewList);
              }
            }

            mRatingModified = false;
          }

          // Resets the guide photo to the placeholder icon before the detail reload.
          // SetLeasaDataRunnable replaces it when the participant has an image url.
          mProfileFaceImageView.setImageResource(R.drawable.hm_signup_profile_icon);


          // The header is refreshed and the detail fetched only when the current listing has a
          // tour. Without one, the views keep whatever they showed before.
          mListing = getListing();

          HmLog.d(TAG, "onResume", "u1357 - has listing: " + (mListing == null ? false : true));
          if (mListing != null) {
            if (mListing.getTour() != null) {
              setData();
              getTour(mListing.getTour().getId());
            }
          }
        }
    }

    @Override
    public void onPause() {
        // Pauses image loading while the fragment is not in the foreground, and onResume resumes
        // it.
        Glide.with(this).pauseRequests();
        super.onPause();
    }

    @Override
    public void onStop() {
        Glide.with(this).pauseRequests();
        // Unregisters from the bus to match the register call in onStart, so onEvent no longer
        // fires while the fragment is stopped.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Fills the name, address, hero image and rating stars from the current listing, then runs
     * initializeData. With no listing it clears the three text lines. setCalendarIndicator runs in
     * both cases.
     */
    public void setData() {
        HmLog.d(TAG, "setData", "i9876 - entering");

        HmLog.d(TAG, "setData", "i9876 - managerName is null " + (managerName == null));

        HmListing listing = getListing();


        if (listing != null) {

            HmLog.d(TAG, "setData", "i9876 - listing not null");

            nameTextView.setText(listing.getPropertyName());
            addressTextView.setText(listing.getStreetAddress());
            cszTextView.setText(listing.getCityStateZip());

            String url = listing.getPrimaryDeviceSpecificUrl();

            if (url != null) {
              HmLog.d(TAG, "setData", "i9876 - get hero");


              // An animated preloader is started and set as the placeholder before the load. Both
              // Glide callbacks call stopAnimation so it never keeps running after the load ends.
              heroImageView.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
              AnimationDrawable animationDrawable = UiHelper.getPreloaderDrawable(HmApplication.getInstance().getApplicationContext());
              animationDrawable.start();
              heroImageView.setPlaceholderImage(animationDrawable);

              // A ViewTarget on the composite widget is used because the image must go through
              // setImage on the widget, not into a plain ImageView. On success, the drawable's
              // current frame is set.
              Glide.with(this).load(url).crossFade().into(new ViewTarget<HmSmallImageViewWithPlaceholder, GlideDrawable>(heroImageView) {
                @Override
                public void onResourceReady(GlideDrawable glideDrawable,
                                            GlideAnimation<? super GlideDrawable> glideAnimation) {
                  heroImageView.setImage(glideDrawable.getCurrent());

                  heroImageView.stopAnimation();
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                  // On failure the fail view becomes a square whose sides are
                  // hm_fail_image_length, centered horizontally, with a top margin of 8 times the
                  // integer density. For example, density 3 gives a 24 px margin, and the
                  // coming-soon image is shown.
                  Resources res = getResources();
                  RelativeLayout.LayoutParams failImageParams = new RelativeLayout.LayoutParams(
                    (int) res.getDimension(R.dimen.hm_fail_image_length),
                    (int) res.getDimension(R.dimen.hm_fail_image_length)
                  );
                  failImageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                  int topMargin = 8 * UiHelper.getDensity();
                  failImageParams.topMargin = topMargin;

                  heroImageView.getFailView().setLayoutParams(failImageParams);
                  heroImageView.setFailImageResource(R.drawable.hm_coming_soon);

                  heroImageView.stopAnimation();
                }
              });
            }

            HmLog.d(TAG, "setData", "i9876 - get rating");
            HmRating rating = listing.getRating();

            if (rating != null) {

                // The score is one-based and is clamped to a star index from 0 to 4. For example,
                // score 7 gives 6, clamped to 4, so all five stars fill, and score 0 gives -1,
                // clamped to 0, so one star fills.
                int position = rating.getScore() - 1;

                if (position > 4) {
                    position = 4;
                }

                if (position < 0) {
                    position = 0;
                }

              setStarsForPosition(ratingImageViewList, position);

              // Making the stars unclickable also makes ratingLayout unclickable, so a listing
              // that already has a rating can no longer open the ratings screen from this row.
              setStarsDisabled(ratingImageViewList);
            }

            // Called only inside the non-null branch because initializeData reads getListing()
            // without checking it.
            initializeData();
        } else {
            nameTextView.setText("");
            addressTextView.setText("");
            cszTextView.setText("");
        }

        // Runs with or without a listing. setCalendarIndicator makes its own checks for the read
        // permission and a listing.
        setCalendarIndicator();
    }

    private void setCalendarIndicator() {
        // Reading the device calendar needs READ_CALENDAR, so without it the alarm state is left
        // as it is.
        if (hasReadPermission() && getListing() != null) {
            HmTour appointment = getListing().getTour();

            if (appointment != null) {
                Long eventId = HmTourManager.getCalendarEvent(appointment.getTour_datetime());

                // An event id above -1 means an event matching the tour time was found. The
                // appointment is then marked as having an alarm and the icon shown. When nothing
                // is found, the existing alarm state is not cleared.
                if (eventId != null && eventId > -1) {
                    appointment.setAlarmSet(true);
                    appointment.setEventId(eventId);
                    displayAlertText();
                }
            }
        }
    }

    /**
     * Fills the date, time and action visibility for the tour of the current listing. It does
     * nothing if the tour or its date is missing. Callers must ensure a current listing exists.
     */
    public void initializeData(){
        HmLog.d(TAG, "initializeData", "i9876 - entering ");


        HmLog.d(TAG, "initializeData", "i9876 - managerName is null " + (managerName == null));

        HmTour appointment = getListing().getTour();

        if(appointment != null && appointment.getTour_datetime() != null){

            HmLog.d(TAG, "initializeData", "i9876 - has tour ");

            // Saves the tour time in the tour manager so the Retry buttons in onResume's
            // permission dialogs can pass it to checkWritePermission and checkReadPermission.
            HmApplication.getInstance().getTourManager().mEventDateTime = appointment.getTour_datetime();
            GregorianCalendar tourDate = appointment.getTour_datetime();
            tourDate.setTimeZone(utcTimeZone);
            // The date reads as long weekday, short month, day of month and year, joined as
            // "<weekday>, <month> <day>, <year>".
            String dayOfWeek = Helper.getLongDayOfWeek(tourDate) + ", ";
            String monthName = Helper.getShortMonthDisplayName(tourDate) + " ";
            String dayOfMonth = tourDate.get(Calendar.DAY_OF_MONTH) + ", ";
            String year = "" + tourDate.get(Calendar.YEAR);

            dateTextView.setText(dayOfWeek + monthName + dayOfMonth + year);

            boolean isFutureAppointment = appointment.isFutureTour();
            boolean cancelledTour = appointment.isCancelled();
            // Past tours show the rating row, and future tours show the add-to-calendar row. The
            // cancel link appears only for future tours that are not cancelled.
            ratingLayout.setVisibility(isFutureAppointment ? View.GONE : View.VISIBLE);
            calendarLayout.setVisibility(!isFutureAppointment ? View.GONE
                                                                  : View.VISIBLE);

            mCancelMyTour.setVisibility(isFutureAppointment && !appointment.isCancelled()
                                        ? View.VISIBLE : View.GONE);

            boolean disableEditOrBookAgain = false;

            // For a past tour, the tour set is searched for a later, non-cancelled, upcoming tour
            // on the same listing id. If one exists, booking again is blocked.
            if (!isFutureAppointment) {
              HmLog.d(TAG, "initializeData", "i9876 - !upcoming ");
                /* check to see if there is an active tour for this listing, and disable if active */
                HmTourSet tourSet = HmApplication.getInstance().getTourManager().getCurrentAppointmentSet();
                if (tourSet != null && appointment.getListing() != null
                    && appointment.getListing().getId() != null) {
                    HmTour activeTour = tourSet.findLatestNonCanceledUpcomingTourByListingId(appointment.getListing().getId());
                    if (activeTour != null) {
                        /* there is an active appointment, disable the book again button */
                        disableEditOrBookAgain = true;
                    }
                }
            }

            // Future, non-cancelled tours read Reschedule, and all others read Book again. The
            // selected state carries whether the action is allowed, and onClick checks it:
            // selected posts ShowTour, unselected shows the already-have-a-tour dialog.
            mEditTour.setText(getString(isFutureAppointment && !cancelledTour
                                        ? R.string.hm_reschedule : R.string.hm_book_again));
            mEditTour.setSelected(disableEditOrBookAgain ? false : true);

            // Twelve-hour time with an AM/PM marker, such as 14:05 shown as 02:05 PM. It uses the
            // listing's time zone when present and the formatter's default zone otherwise.
            SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a");
            TimeZone timeZone = getListing().getTimeZone();

            if(timeZone != null){
                formatter.setTimeZone(timeZone);
            }

            String timeString = formatter.format(tourDate.getTime());
            timeTextView.setText(timeString);

            // Only shows the icon when the flag is already set. A tour without the flag keeps
            // whatever icon visibility the view had.
            if(appointment.isAlarmSet()) {
                displayAlertText();
            }
        }
    }

    /**
     * Every child is cast to ImageView, so the layout must contain only ImageViews. Each view's
     * tag under key holds its child index, from 0 upward.
     */
    private List<ImageView> getImageList(LinearLayout layout, int key) {
        List<ImageView> result = new ArrayList<>();

        for (int i = 0; i < layout.getChildCount(); ++i) {
            ImageView view = (ImageView) layout.getChildAt(i);

            if (view != null) {
                view.setTag(key, i);
                result.add(view);
            }
        }

        return result;
    }

    /**
     * Clamps tag to 0 through size-1 and fills every star up to and including that index. For
     * example, tag 2 with five stars fills stars 0, 1 and 2. Stars above tag keep their current
     * image. With an empty list the clamp gives -1 and the loop does nothing.
     */
    private void setStarsForPosition(List<ImageView> imageViews, int tag) {
        if (tag < 0) {
            tag = 0;
        }

        if (tag > (imageViews.size() - 1)) {
            tag = imageViews.size() - 1;
        }

        for (int i = 0; i < imageViews.size(); ++i) {
            ImageView view = imageViews.get(i);

            if (view != null) {
                if (i <= tag) {
                    view.setImageResource(R.drawable.hm_star_filled);
                }
            }
        }
    }

    /**
     * Makes every star, the rating row and the stars row unclickable, so a shown rating can no
     * longer be changed from this screen.
     */
    private void setStarsDisabled(List<ImageView> imageViews) {
        for (int i = 0; i < imageViews.size(); ++i) {
            ImageView view = imageViews.get(i);

            if (view != null) {
                view.setClickable(false);
            }
        }

        ratingLayout.setClickable(false);
        ratingStarsLayout.setClickable(false);
    }

    /**
     * Without a current listing or tour, nothing changes.
     */
    private void displayAlertText(){
        if(getListing() != null) {
            HmTour appointment = getListing().getTour();
            if(appointment != null) {

                if (appointment.isAlarmSet()) {
                    Calendar calendar = (Calendar) appointment.getTour_datetime().clone();

                    if (appointment.getReminderMinutes() != null) {
                        calendar.add(Calendar.MINUTE, appointment.getReminderMinutes() * -1);
                    }
                }

                // The icon follows the appointment's alarm flag: visible when set, gone otherwise.
                alarmImageView.setVisibility(appointment.isAlarmSet()
                                             ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * When a pager shows this page and its view already exists, the date, time and buttons are
     * recomputed. isViewShown records whether that view was present. Becoming invisible changes
     * nothing here.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            if (getView() != null) {
                isViewShown = true;
                initializeData();
            }else {
                isViewShown = false;
            }
        }
    }

    /**
     * Most branches first call checkNetworkAndShowError on the base activity and drop the action
     * when it returns true. Several branches also stop when the activity is null, destroyed or
     * finishing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            // Opens driving directions to the listing's property, but only while the hosting
            // activity is alive and the network check passes.
            case R.id.hm_tour_details_directions_layout:

                if(getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                  if (getBaseActivity() != null
                      && getBaseActivity().checkNetworkAndShowError()) {
                    break;
                  }

                  if (getListing() != null) {
                    UiHelper.launchDrivingDirections(getListing().getProperty());
                  }
                }
                break;
            case R.id.hm_tour_details_alarm:
            case R.id.hm_tour_details_calendar_layout:
                // With WRITE_CALENDAR already granted, the event flow starts at once. Otherwise
                // the user is first asked whether to grant calendar access.
                if (hasWritePermission()) {
                    promptAndCreateAlert();
                } else {
                  if (getBaseActivity() != null
                      && getBaseActivity().checkNetworkAndShowError()) {
                    break;
                  }

                    mDialog = getBaseActivity().showAlertDialog(
                            getString(R.string.hm_calendar_access),
                            getString(R.string.hm_provide_calendar_access),
                            getString(R.string.hm_yes),
                            getString(R.string.hm_no),
                            new HmStandardAlertDialog.OnDialogClick() {
                                @Override
                                public void onClick() {
                                  // Yes requests the write permission for the tour time. The
                                  // answer arrives in onRequestPermissionsResult, which sets a
                                  // flag that the next onResume acts on.
                                  if (getBaseActivity() == null
                                      || !getBaseActivity().checkNetworkAndShowError()) {
                                    HmTour tourAppointment = getListing().getTour();
                                    if (tourAppointment != null
                                        && tourAppointment.getTour_datetime()
                                           != null) {
                                      checkWritePermission(
                                        tourAppointment.getTour_datetime());
                                    }

                                    mDialog = null;
                                    if (getActivity() != null
                                        && !getActivity().isDestroyed()
                                        && getActivity().isFinishing()) {
                                    }
                                  }
                                }
                            },
                            new HmStandardAlertDialog.OnDialogClick() {
                                @Override
                                public void onClick() {
                                    mDialog = null;
                                }
                            });
                }
                break;
            case R.id.hm_tour_details_rating_layout:
                if (getBaseActivity() != null
                      && getBaseActivity().checkNetworkAndShowError()) {
                  break;
                }
                // Opens the ratings screen for the current listing with the analytics category and
                // subcategory. Its result comes back through onActivityResult under
                // RATING_REQUEST_CODE.
                Intent ratingsIntent = HmRatingsActivity.getIntent(HmApplication.getInstance(), getListing(), category, subCategory);
                startActivityForResult(ratingsIntent, RATING_REQUEST_CODE);
                break;
            case R.id.hm_tour_details_share_layout:
                if (getBaseActivity() != null
                    && getBaseActivity().checkNetworkAndShowError()) {
                  break;
                }
              if(getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing()) {
                break;
              }
                // Share
                HmShareHelper.shareTour(getActivity(), getListing().getTour());
                break;
            case R.id.hm_tour_details_property_name:
                if (getBaseActivity() != null
                      && getBaseActivity().checkNetworkAndShowError()) {
                  break;
                }

              if(getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing()) {
                break;
              }

              // Opens the property page for the current listing, passing null as the third
              // argument.
              Intent intent = HmPropertyViewActivity.getIntent(getActivity(),
                                                               getListing(),
                                                               null);
                startActivity(intent);
                break;
            case R.id.hm_tour_detail_contact:
                if (getBaseActivity() != null
                      && getBaseActivity().checkNetworkAndShowError()) {
                  break;
                }
                // Opens the inherited contact dialog for the current listing with the flags true
                // and false.
                launchContactDialog(getActivity(), getListing(), true, false);

                break;
            case R.id.hm_tour_detail_edit_tour:
              if (getBaseActivity() != null
                    && getBaseActivity().checkNetworkAndShowError()) {
                break;
              }

              // The selected state was set in initializeData. It is false only when a past tour's
              // listing already has an upcoming tour.
              if (mEditTour.isSelected() == true) {
                    EventBus.getDefault().post(new GenericEvent("ShowTour", true));
                } else {
                    mDialog = getBaseActivity().showAlertDialog(
                            getString(R.string.hm_were_sorry),
                            getString(R.string.hm_you_already_have_an_upcoming_tour),
                            getString(R.string.hm_ok),
                            new HmStandardAlertDialog.OnDialogClick() {
                                @Override
                                public void onClick() {
                                    mDialog = null;
                                }
                            }
                    );
                }
                break;
            case R.id.hm_tour_details_cancel_my_tour:
                if (getBaseActivity() != null
                    && getBaseActivity().checkNetworkAndShowError()) {
                  break;
                }
                // Asks for confirmation first, and only Yes, after another network check, sends
                // the cancel request.
                mDialog = getBaseActivity().showAlertDialog(
                        getString(R.string.hm_manage_tours),
                        getString(R.string.hm_cancel_tour_message),
                        getString(R.string.hm_yes),
                        getString(R.string.hm_no),
                        new HmStandardAlertDialog.OnDialogClick() {
                            @Override
                            public void onClick() {
                              if (getBaseActivity() == null
                                  || !getBaseActivity().checkNetworkAndShowError()) {
                                mDialog = null;
                                cancelTour(getListing());
                                if (getActivity() != null
                                    && !getActivity().isDestroyed()
                                    && getActivity().isFinishing()) {
                                }
                              }
                            }
                        },
                        new HmStandardAlertDialog.OnDialogClick() {
                            @Override
                            public void onClick() {
                                mDialog = null;
                            }
                        });
                break;
        }
    }

    /**
     * If the tour has no alarm yet, it checks for an existing calendar event or starts creating
     * one. Otherwise it offers Edit, which changes the reminder, or Remove, which deletes the
     * event.
     */
    private void promptAndCreateAlert() {
        final HmTour appointment = getListing().getTour();

        if (appointment != null && !appointment.isAlarmSet()) {
            checkReminderExistOrCreateEvent(appointment);
        } else {
              mDialog = getBaseActivity().showAlertDialog(
                  getString(R.string.hm_calendar_event),
                  getString(R.string.hm_modify_this_alert),
                  getString(R.string.hm_edit),
                  getString(R.string.hm_remove),
                  new HmStandardAlertDialog.OnDialogClick() {
                    @Override
                    public void onClick() {
                      // Editing is allowed only when Helper.getMinutesDifferenceFromTargetTime for
                      // the tour time is more than 5. Otherwise TimeTooProximal is posted, and
                      // this fragment's onEvent shows it as a dialog.
                      if (Helper.getMinutesDifferenceFromTargetTime(
                          appointment.getTour_datetime()) > 5) {
                        mDialog = null;
                        if (getActivity() != null
                            && !getActivity().isDestroyed()
                            && !getActivity().isFinishing()) {
                              Intent intent = HmRemindersDialogActivity.getIntent(
                                  getActivity(),
                                  appointment.getTour_datetime()
                              );
                              startActivityForResult(intent, REMINDERS_REQUEST_CODE);
                        }
                      } else {
                        EventBus
                            .getDefault()
                            .post(new GenericEvent("TimeTooProximal")
                            );
                      }
                    }
                  },
                  new HmStandardAlertDialog.OnDialogClick() {
                    @Override
                    public void onClick() {
                      mDialog = null;
                      // Remove deletes the stored calendar event and resets the alarm state
                      // through removeCalendarEvent.
                      removeCalendarEvent();
                    }
                  });
        }
    }

    /**
     * A null answer means the check could not be made, so nothing happens. True shows the
     * already-set dialog. False opens the reminder picker, whose choice onActivityResult turns
     * into a calendar event.
     */
    private void checkReminderExistOrCreateEvent(HmTour appointment) {
        Boolean eventExists = calendarEventExists(appointment.getTour_datetime());
        if (eventExists != null) {
            if (eventExists) {

                mDialog = getBaseActivity().showAlertDialog(
                    HmApplication.getInstance().getString(R.string.hm_alarm_already_set),
                    HmApplication.getInstance().getString(R.string.hm_your_alarm_for_this_tour_has_already_been_set),
                    HmApplication.getInstance().getString(R.string.hm_ok),
                    new HmStandardAlertDialog.OnDialogClick() {
                      @Override
                      public void onClick() {
                        mDialog = null;
                      }
                    }
                );
            } else {
                if(getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                    Intent intent = HmRemindersDialogActivity.getIntent(
                        getActivity(),
                        appointment.getTour_datetime()
                    );
                    startActivityForResult(intent, REMINDERS_REQUEST_CODE);
                }
            }
        }
    }

    /**
     * Acts only when the tour has a stored event id. It deletes that event through the content
     * resolver, clears the alarm flag and id, hides the icon, and posts EventRemoved, which
     * onEvent shows as a confirmation.
     */
    private void removeCalendarEvent() {
        HmTour appointment = getListing().getTour();

        if (appointment != null && appointment.getEventId() != null) {
            HmTourManager.removeCalendarEvent(
                HmApplication.getInstance()
                    .getApplicationContext()
                    .getContentResolver(),
                appointment.getEventId()
            );

            appointment.setAlarmSet(false);
            appointment.setEventId(null);
            displayAlertText();
            alarmImageView.setVisibility(View.GONE);

            EventBus.getDefault().post(
                new GenericEvent("EventRemoved")
            );
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers for bus events here, and onStop unregisters, so onEvent only runs while the
        // fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    @Subscribe
    public void onEvent(GenericEvent event) {
        // Signals not listed here are ignored. Each listed signal shows one OK dialog, except
        // RatingComplete.
        switch (event.signalText) {
            case "EventRemoved":
                mDialog = getBaseActivity().showAlertDialog(
                        HmApplication.getInstance().getString(R.string.hm_calendar_event),
                        HmApplication.getInstance().getString(R.string.hm_event_and_reminder_removed),
                        HmApplication.getInstance().getString(R.string.hm_ok),
                        new HmStandardAlertDialog.OnDialogClick() {
                            @Override
                            public void onClick() {
                                mDialog = null;
                            }
                        }
                );
                break;
            case "NonExistentCalendar":
                mDialog = getBaseActivity().showAlertDialog(
                        HmApplication.getInstance().getString(R.string.hm_calendar_event),
                        HmApplication.getInstance().getString(R.string.hm_calendar_non_existent),
                        HmApplication.getInstance().getString(R.string.hm_ok),
                        new HmStandardAlertDialog.OnDialogClick() {
                            @Override
                            public void onClick() {
                                mDialog = null;
                            }
                        }
                );
                break;
          case "TimeTooProximal":
            mDialog = getBaseActivity().showAlertDialog(
              getString(R.string.hm_were_sorry),
              getString(R.string.hm_time_too_proximal),
              getString(R.string.hm_ok),
              new HmStandardAlertDialog.OnDialogClick() {
                @Override
                public void onClick() {
                  mDialog = null;
                }
              }
            );
            break;
          case "RatingComplete":
            // Removes this sticky event so it is not delivered again, then clears the progress
            // indicator that onResume started while waiting for the rating.
            EventBus.getDefault().removeStickyEvent(event);

            clearProcessing();
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs for every result code, so any progress indicator still showing is cleared whenever
        // an activity returns.
        clearProcessing();

        if (requestCode == REMINDERS_REQUEST_CODE
            && resultCode == Activity.RESULT_OK) {

            HmTour appointment = getListing().getTour();
            if (appointment == null) return;
            // The reminder offset defaults to 0 when the extra is missing. The span type is
            // whatever string the reminder dialog returned, possibly null.
            Integer timeSpan = data.getIntExtra(HmRemindersDialogActivity.KEY_TIME_SPAN, 0);
            String timeSpanType = data.getStringExtra(HmRemindersDialogActivity.KEY_TIME_SPAN_TYPE);

            HmLog.d(TAG, "onActivityResult", "time span: " + timeSpan);
            HmLog.d(TAG, "onActivityResult", "time span type: " + timeSpanType);

            ContentResolver contentResolver =
                    HmApplication.getInstance()
                            .getApplicationContext()
                            .getContentResolver();

            List<Helper.CalendarEntry> calendarEntryList =
                    Helper.getCalendars(contentResolver);

            // With no calendar on the device, NonExistentCalendar is posted for onEvent to
            // explain, and nothing is created.
            if(calendarEntryList.size() == 0) {
                EventBus.getDefault().post(new GenericEvent("NonExistentCalendar"));
                return;
            }

            // An existing event keeps its id, and only its reminders are replaced with the new
            // span. Without an alarm, a new event is created in the first calendar returned by
            // Helper.getCalendars.
            if (appointment.isAlarmSet()) {
                if (appointment.getEventId() != null) {
                  HmTourManager.removeReminders(contentResolver, appointment.getEventId());

                    HmApplication.getInstance()
                        .getTourManager()
                        .createReminderForEvent(
                            contentResolver,
                            appointment,
                            appointment.getEventId(),
                            timeSpan,
                            timeSpanType);
                }
            } else {
                String calendarId = calendarEntryList.get(0).mId.toString();

              if(getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing()) {
                return;
              }

              // Creation needs a live activity. The returned id is stored on the appointment even
              // when it is null, and the reminder is added only for a non-null id.
              Long eventId = HmApplication.getInstance().getTourManager().createCalendarEvent(
                            getActivity(),
                            calendarId,
                            appointment);
                appointment.setEventId(eventId);

                if (eventId != null) {
                    HmApplication.getInstance()
                        .getTourManager()
                        .createReminderForEvent(
                        contentResolver,
                        appointment,
                        eventId,
                        timeSpan,
                        timeSpanType);
                }
            }

            alarmImageView.setVisibility(appointment.isAlarmSet()
                                         ? View.VISIBLE : View.GONE);
            displayAlertText();

            // The alarm-set confirmation is left for onResume, which shows it once and clears the
            // flag.
            mResumeShowAlarmSet = true;
        }

        if(requestCode == RATING_REQUEST_CODE) {
          HmLog.d(TAG, "onResume", "txcall - requestCode == RATING_REQUEST_CODE");
          if(resultCode == Activity.RESULT_OK) {
            // The rating counts as changed only when the result is RESULT_OK and KEY_RATED is
            // true. The star count from KEY_TOUR_RATING defaults to 0 and is applied in onResume.
            mRatingModified =
              data != null && data.getBooleanExtra("KEY_RATED", false);
            if(mRatingModified) {
                mRating = data.getIntExtra("KEY_TOUR_RATING", 0);
            }
          }
        }
    }

    /**
     * A null date returns false without querying. Otherwise the tour manager's instance method
     * answers, and its Boolean may itself be null.
     */
    public Boolean calendarEventExists(Calendar eventDateTime) {
        if (eventDateTime == null) {
            return false;
        }
        return HmApplication
            .getInstance()
            .getTourManager()
            .calendarEventExists(eventDateTime);
    }

  /**
   * Returns null after asking for the permission, because the answer arrives later in
   * onRequestPermissionsResult. Returns false when the activity is unusable, and the calendar
   * lookup result when the permission is already held. Callers in this class ignore the return
   * value.
   */
  @Nullable
  private Boolean checkWritePermission(Calendar eventDateTime) {
    HmLog.d(TAG, "checkWritePermission", "Entering");

    Boolean eventOrAlert = null;

    if(getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing()) {
      return false;
    }

    boolean permissionExist = hasWritePermission();

    if (!permissionExist) {
      HmLog.d(TAG, "checkWritePermission", "Checking");

      String[] permissions = new String[]{Manifest.permission.WRITE_CALENDAR};

        // Request for permission. Result is captured in onRequestPermissionsResult.
        HmLog.d(TAG, "checkWritePermission", "requestPermissions");

        if(getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing()) {
          return false;
        }

        ActivityCompat.requestPermissions(getActivity(), permissions, WRITE_PERMISSIONS_REQUEST_CODE);
    } else {
      eventOrAlert = HmTourManager.calendarEventExists(eventDateTime);
    }

    return eventOrAlert;
  }

  private boolean hasWritePermission(){
      // Checks against the hosting activity, so it must only be called while the fragment is
      // attached.
      return ContextCompat.checkSelfPermission(
        getActivity(), Manifest.permission.WRITE_CALENDAR) ==
             PackageManager.PERMISSION_GRANTED;
    }

  /**
   * Read-permission version of checkWritePermission, with the same null, false and lookup results.
   */
  @Nullable
  private Boolean checkReadPermission(Calendar eventDateTime) {
    HmLog.d(TAG, "checkReadPermission", "Entering");

    Boolean eventOrAlert = null;

    if(getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing()) {
      return false;
    }

    boolean permissionExist = hasReadPermission();

    if (!permissionExist) {
      HmLog.d(TAG, "checkReadPermission", "Checking");

      String[] permissions = new String[]{Manifest.permission.READ_CALENDAR};

        // Request for permission. Result is captured in onRequestPermissionsResult.
        HmLog.d(TAG, "checkReadPermission", "requestPermissions");

        if(getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing()) {
          return false;
        }

        ActivityCompat.requestPermissions(getActivity(), permissions, READ_PERMISSIONS_REQUEST_CODE);
    } else {
      eventOrAlert = HmTourManager.calendarEventExists(eventDateTime);
    }

    return eventOrAlert;
  }

  private boolean hasReadPermission(){
      return ContextCompat.checkSelfPermission(
        getActivity(), Manifest.permission.READ_CALENDAR) ==
             PackageManager.PERMISSION_GRANTED;
    }

  /**
   * Only the first grant result is checked, since each request asks for one permission. An empty
   * array counts as a denial.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {

    HmLog.d(TAG, "onRequestPermissionsResult", "txcall - Entered");
    switch (requestCode) {
      case WRITE_PERMISSIONS_REQUEST_CODE:

        HmLog.d(TAG, "onRequestPermissionsResult", "txcall - write permission - In Switch");

        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          HmLog.d(TAG, "onRequestPermissionsResult", "txcall - write permission - permissions available");

          // The grant only sets a flag, and the next onResume runs promptAndCreateAlert.
          mResumePromptAndCreate = true;
        } else {

          if(getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing()) {
            return;
          }

          // A rationale means a later request can still show the system prompt, so the explanation
          // dialog is used. Otherwise the denial dialog is shown instead.
          if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_CALENDAR)) {
          // User denied WRITE_CALENDAR permission without checking "Never ask me again". Explain
          // why the permissions is needed and allow the user to try again.

            HmLog.d(TAG, "onRequestPermissionsResult", "txcall - write permission - shouldShowRequestPermissionRationale = true");

            mShowWriteExplanation = true;
          } else {

            HmLog.d(TAG, "onRequestPermissionsResult", "txcall - write permission - shouldShowRequestPermissionRationale = false");

            mShowWriteDenial = true;
          }

        }
        break;
      case READ_PERMISSIONS_REQUEST_CODE:

        HmLog.d(TAG, "onRequestPermissionsResult", "txcall - read permission - In Switch");

        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // A read grant only logs. The calendar indicator picks up the permission the next time
          // setCalendarIndicator runs.
          HmLog.d(TAG, "onRequestPermissionsResult", "txcall - read permission - permissions available");
        } else {
          if(getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing()) {
            return;
          }

          if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CALENDAR)) {
            // User denied READ_CALENDAR permission without checking "Never ask me again".
            // Explain why the permissions is needed and allow the user to try again.

            HmLog.d(TAG, "onRequestPermissionsResult", "txcall - read permission - shouldShowRequestPermissionRationale = true");

            mShowReadExplanation = true;
          } else {
            HmLog.d(TAG, "onRequestPermissionsResult", "txcall - read permission - shouldShowRequestPermissionRationale = false");

            mShowReadDenial = true;
          }
        }
        break;
      }
    }

  /**
   * Shows a loading indicator until GetTourListener clears it on success or through
   * handleException on failure.
   */
  private void getTour(Long tourId) {
    HmLog.d(TAG, "getTour", "u1357 -  Tour id: " + tourId);

    startProcessing(getString(R.string.hm_loading_data));

    HmApplication.getInstance().getTourManager().getTourDetail(tourId, getTourListener, TAG);
  }

  /**
   * The tour is handed to the listener before the request so onSuccess can delete that tour's
   * rating alert. Long.parseLong throws NumberFormatException if the listing id is not numeric.
   * Without a listing or tour, nothing is sent.
   */
  private void cancelTour(HmListing listing) {
    if(listing != null && listing.getTour() != null){

      startProcessing(getString(R.string.hm_updating_information));
      cancelTourListener.setTour(listing.getTour());
      HmApplication.getInstance()
          .getTourManager()
          .cancelListingAppointment(Long.parseLong(listing.getId()),
                                    listing.getTour().getId(),
                                    "android_cancel",
                                    cancelTourListener);
    }
  }

  /**
   * Hides the guide section, refills the header from the current listing, and fetches the tour
   * detail again when a tour is present.
   */
  public void reloadDetailData() {
    HmLog.d(TAG, "reloadDetailData", "u1357 - clearLeasaData");
    clearLeasaData();

    HmLog.d(TAG, "reloadDetailData", "u1357 - setData");
    setData();

    if(getListing() != null && getListing().getTour() != null) {
      HmLog.d(TAG, "reloadDetailData", "u1357 - TourId: " + getListing().getTour().getId());
      getTour(getListing().getTour().getId());
    }
  }

  /**
   * Each view is null-checked so this can run before onCreateView has bound them. INVISIBLE keeps
   * the layout space, while GONE removes it.
   */
  private void clearLeasaData() {
    HmLog.d(TAG, "clearLeasaData", "i9876 - managerSubTitle == null" + (managerSubTitle == null));

    if(managerSubTitle != null){
      managerSubTitle.setVisibility(View.INVISIBLE);
    }

    if(tourCancelMessage != null){
      tourCancelMessage.setVisibility(View.INVISIBLE);
    }

    if(yourTourGuideText != null) {
      yourTourGuideText.setVisibility(View.GONE);
    }

    if(managerSubTitle != null && participantLayout != null){
      participantLayout.setVisibility(View.INVISIBLE);
    }

    if(managerName != null){
      managerName.setVisibility(View.GONE);
    }

  }


  /**
   * Skipped when the fragment has no activity. Otherwise the view updates run through
   * runOnUiThread in a runnable that holds the fragment weakly.
   */
  private void setLeasaData() {
    if(getActivity() != null) {
      runOnUiThread(new SetLeasaDataRunnable(HmTourDetailsFragment.this));
    }
  }

  /**
   * Clears processing immediately and again on the UI thread, then hands the error to the
   * fragment's own handleException.
   */
  private static void handleException(final HmException ex,
                                      final HmTourDetailsFragment fragment) {
    if(fragment != null) {
      fragment.clearProcessing();
      fragment.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          fragment.clearProcessing();
          fragment.handleException(ex);
        }
      });
    }
  }

  /**
   * Fills the tour guide section from mTourDetail. It holds the fragment weakly and does nothing
   * once the fragment is collected, detached, or has no detail.
   */
  private static class SetLeasaDataRunnable implements Runnable {

    private WeakReference<HmTourDetailsFragment> wFragment;

    public SetLeasaDataRunnable(HmTourDetailsFragment activity) {
      wFragment = new WeakReference<>(activity);
    }

    @Override
    public void run() {
      HmLog.d(TAG, "setLeasaData", "t1357 - checking is added");

      HmTourDetailsFragment fragment = wFragment.get();
      if (fragment != null) {
        if (fragment.isAdded() && fragment.mTourDetail != null) {
          final HmParticipant leasa = fragment.mTourDetail.getParticipant();

          HmLog.d(TAG, "setLeasaData", "t1357 - is added");

          // The subtitle shows only for tours not cancelled, and the cancel message only for
          // cancelled tours.
          fragment.managerSubTitle.setVisibility(
            !fragment.mTourDetail.getAppointment().isCancelled()
              ? View.VISIBLE : View.INVISIBLE);
          fragment.tourCancelMessage.setVisibility(
            fragment.mTourDetail.getAppointment().isCancelled()
              ? View.VISIBLE : View.INVISIBLE);

          fragment.yourTourGuideText.setVisibility(View.GONE);

          // The toolbar is shown first and hidden again only for cancelled tours that have a
          // participant.
          fragment.mTourToolbar.setVisibility(View.VISIBLE);
          fragment.mTourToolbarDivider.setVisibility(View.VISIBLE);

          // With no participant, the name is hidden and the participant layout shown.
          if (leasa == null) {

            HmLog.d(TAG, "setLeasaData", "t1357 - leasa == null");

            fragment.managerName.setVisibility(View.GONE);
            fragment.participantLayout.setVisibility(View.VISIBLE);
          } else {

            HmLog.d(TAG, "setLeasaData", "t1357 - leasa != null");

            fragment.managerName.setVisibility(View.VISIBLE);

            // For a cancelled tour with a participant, participantLayout is not changed here and
            // keeps the visibility clearLeasaData or an earlier run gave it.
            if (!fragment.mTourDetail.getAppointment().isCancelled()) {
              fragment.participantLayout.setVisibility(View.VISIBLE);
              fragment.yourTourGuideText.setVisibility(View.VISIBLE);
            } else {
                // cancelled
              fragment.mTourToolbar.setVisibility(View.GONE);
              fragment.mTourToolbarDivider.setVisibility(View.GONE);
            }

            // A missing full name falls back to the not-available manager name string.
            if (leasa.getFull_name() != null) {
                fragment.managerName.setText(leasa.getFull_name());
            } else {
                fragment.managerName.setText(fragment.getString(R.string.hm_manager_name_na));
            }

            String url = leasa.getPrimaryDeviceSpecificUrl();

            if (url != null && fragment.isAdded()) {

              // The profile photo is drawn with a 1 dp border in the white background color, and
              // only while the fragment is still added.
              int radiusInDp = 1;
              int color = UiHelper.getColor(R.color.hm_background_white);

              UiHelper.setProfileImageView(HmApplication.getInstance().getApplicationContext(),
                                  fragment.mProfileFaceImageView,
                                  url,
                                  radiusInDp,
                                  color);

            }
          }
        }
      }
    }
  }

  /**
   * Handles the cancel request's response. On success it removes the tour's pending rating alert,
   * records a tracking event, deletes any calendar event, and posts ShowCancelDialog and Reload.
   */
  public static class CancelTourListener extends HmBaseActivity.GenericNullReturnFragmentListener<HmTourDetailsFragment> {
    /**
     * Must be set through setTour before each cancel request, because onSuccess reads its id.
     */
    private HmTour mTour;
    public CancelTourListener(HmTourDetailsFragment fragment) {
      super(fragment);
    }

    public void setTour(HmTour tour) {
      mTour = tour;
    }

    @Override public void onSuccess(HmNull result, String tag, int maxAge) {

      HmTourDetailsFragment fragment = wFragment.get();

      if (fragment != null) {
        fragment.clearProcessing();

        // remove the pending rating alert for the cancelled tour
        if(HmApplication.getUserId_2() != null && mTour.getId() != null) {
          HmApplication.getInstance().getTourManager()
                              .deleteAlert(HmApplication.getUserId_2(),
                                           mTour.getId(),
                                           "rating",
                                           null);
        }

        HmListing listing = fragment.getListing();

        // Tracking fields default to N/A and are replaced only when the listing has a property.
        // The tour id is replaced only when the tour and its id are also present.
        String propertyId = "N/A";
        String propertyName = "N/A";
        String tourId = "N/A";

        if (listing != null) {
          if (listing.getProperty() != null) {
            propertyId = listing.getProperty().getId();
            propertyName = listing.getPropertyName();

            if (listing.getTour() != null && listing.getTour().getId() != null) {
              tourId = listing.getTour().getId().toString();
            }
          }
        }

        // A subcategory of TOURS gives CANCELLED_SUCCESS, and any other gives
        // TOUR_CANCELLED_SUCCESS.
        String event = (fragment.subCategory.equals("TOURS"))
            ? "" : "TOUR_";
        event += "CANCELLED_SUCCESS";
        HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder(event, fragment.category, fragment.subCategory)
                              .propertyId(propertyId)
                              .propertyName(propertyName)
                              .tourId(tourId)
                              .build());

        if (fragment != null) {
            // Deletes the device calendar event for the cancelled tour, which only happens when
            // the tour has a stored event id.
            fragment.removeCalendarEvent();
        }

        // These events let bus subscribers show the cancel confirmation and reload their data.
        EventBus.getDefault().post(new GenericEvent("ShowCancelDialog"));
        EventBus.getDefault().post(new GenericEvent("Reload"));
      }
    }

    @Override public void onNotModified() {
    }

    /**
     * Records the failed cancel with the same N/A-defaulted fields and the CANCELLED_FAILED
     * suffix, then shows the error through handleException.
     */
    @Override public void onFailure(HmException ex) {
      HmLog.d(TAG, "CancelAppointmentListener", "onFailure");

      HmTourDetailsFragment fragment = wFragment.get();

      if (fragment != null) {
        HmListing listing = fragment.getListing();

        String propertyId = "N/A";
        String propertyName = "N/A";
        String tourId = "N/A";

        if (listing != null) {
          if (listing.getProperty() != null) {
            propertyId = listing.getProperty().getId();
            propertyName = listing.getPropertyName();

            if (listing.getTour() != null && listing.getTour().getId() != null) {
              tourId = listing.getTour().getId().toString();
            }
          }
        }

        // A subcategory of TOURS gives CANCELLED_FAILED, and any other gives
        // TOUR_CANCELLED_FAILED.
        String event = (fragment.subCategory.equals("TOURS"))
            ? "" : "TOUR_";
        event += "CANCELLED_FAILED";
        HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder(event, fragment.category, fragment.subCategory)
                              .propertyId(propertyId)
                              .propertyName(propertyName)
                              .tourId(tourId)
                              .build());
        HmTourDetailsFragment.handleException(ex, fragment);
      }
    }
  }

  /**
   * Receives the tour detail for getTour and holds the fragment weakly, so a finished fragment is
   * not kept alive by a pending request.
   */
  public static class GetTourListener implements HmHttpManager.Listener<HmTourDetail> {
    private WeakReference<HmTourDetailsFragment> wFragment;
    public GetTourListener(HmTourDetailsFragment fragment) {
      wFragment = new WeakReference<>(fragment);
    }

    @Override public void onSuccess(HmTourDetail result, String tag, int maxAge) {

      HmLog.d(TAG, "GetTourListener.onSuccess", "u1357 - Entering ");

      if (wFragment != null) {

        HmTourDetailsFragment fragment = wFragment.get();

        if (fragment != null) {
          fragment.clearProcessing();

          // The detail must be stored before setLeasaData, because SetLeasaDataRunnable reads
          // mTourDetail and skips when it is null.
          fragment.mTourDetail = result;

          HmLog.d(TAG, "GetTourListener.onSuccess", "u1357 - calling setLeasaData ");

          fragment.setLeasaData();
        }
      }
    }

    @Override public void onNotModified() {
    }

    @Override public void onFailure(HmException ex) {
      HmLog.d(TAG, "GetTourListener.onFailure", "u1357 - entering");
      if (wFragment != null) {
        HmTourDetailsFragment fragment = wFragment.get();
        if (fragment != null) {
          // The failure is passed to the static handleException, which clears the loading
          // indicator started in getTour.
          HmTourDetailsFragment.handleException(ex, fragment);
        }
      }
    }
  }

  /**
   * Returns true after forwarding the back key to an open dialog and clearing mDialog. Returns
   * false when no dialog is tracked, so the host handles back itself.
   */
  @Override
  public boolean onBackPressed() {
    boolean handled = false;

    if (mDialog != null) {
      mDialog.onBackPressed();
      mDialog = null;
      handled = true;
    }

    return handled;
  }
}
