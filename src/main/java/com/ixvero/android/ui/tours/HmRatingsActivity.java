/*
 * Shows a screen where the user rates a toured property and the tour itself with two rows of
 * stars, then submits both ratings through the tour manager. The data arrives in one of two ways:
 * a serialized listing in the intent, or a tour id that starts a chain of requests, tour detail
 * and then listing, handled by static listener classes. Those listeners hold the activity weakly
 * and write its fields directly. When the network is available or the screen resumes, initialize
 * loads the property and fills the header. Star taps record the rating values, rate-now posts
 * them, and a successful post returns them in the result intent and finishes. A static helper also
 * schedules a rating alert a fixed time after a tour.
 */
package com.ixvero.android.ui.tours;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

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
import com.ixvero.android.lib.tracker.HmTrackerHelperInterface;
import com.ixvero.android.managers.core.HmNull;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.managers.listing.HmProperty;
import com.ixvero.android.managers.listing.HmPropertySet;
import com.ixvero.android.managers.listing.HmSingleListingSet;
import com.ixvero.android.managers.tours.HmTour;
import com.ixvero.android.managers.tours.HmTourDetail;
import com.ixvero.android.managers.tours.HmTourManager;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.HmBaseActivity;
import com.ixvero.android.ui.common.interfaces.INetworkRestoredListener;
import com.ixvero.android.ui.controls.HmTextView;
import com.ixvero.android.ui.util.UiHelper;
import com.ixvero.android.ui.util.dialog.HmAlertDialog;
import com.ixvero.android.ui.util.dialog.HmStandardAlertDialog;
import com.ixvero.android.ui.widgets.HmSmallImageViewWithPlaceholder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The nested listener classes read and write this activity's fields (mListing, mProperty, mTour,
 * mTourDetail, deepLink, mReturnIntent) directly, so those fields form state shared between the UI
 * and the network callbacks.
 */
@SuppressLint("Registered")
public class HmRatingsActivity extends HmBaseActivity implements HmTrackerHelperInterface, View.OnClickListener, INetworkRestoredListener {

    /**
     * Used as the log tag and also passed as the request tag to the tour and listing managers.
     */
    private final static String TAG = HmRatingsActivity.class.getSimpleName();
    /**
     * Request code used when the missed-tour dialog opens HmTourActivity to reschedule.
     */
    private static final int TOUR_REQUEST_CODE = 313;
    /**
     * Intent extra keys for the tracking category and subcategory, read in onCreate and passed to
     * tracking events.
     */
    private static final String KEY_CATEGORY = "KEY_CATEGORY";
    private static final String KEY_SUBCATEGORY = "KEY_SUBCATEGORY";

    /**
     * Intent extra key holding the serialized HmListing for the non-deep-link entry.
     */
    private static final String KEY_LISTING = "key_listing";
    /**
     * Keys under which onClick stores the rated flag and both ratings in mReturnIntent, which
     * AddRatingsListener returns with RESULT_OK.
     */
    public static final String KEY_RATED = "KEY_RATED";
    public static final String KEY_PROPERTY_RATING = "KEY_PROPERTY_RATING";
    public static final String KEY_TOUR_RATING = "KEY_TOUR_RATING";

    private HmProperty mProperty;
    private HmListing mListing;
    private HmTourDetail mTourDetail;
    /**
     * Filled when rate-now is accepted, and delivered to the caller only after the rating request
     * succeeds.
     */
    private Intent mReturnIntent;
    /**
     * Zero means no tour id was supplied; a nonzero value read from the intent selects the
     * deep-link flow in onCreate.
     */
    private long mTourId;
    private HmTour mTour;
    private HmTextView propertyNameTextView;
    private HmTextView propertyAddressTextView;
    private HmSmallImageViewWithPlaceholder heroImageView;
    private List<ImageView> propertyImageViewList;
    private List<ImageView> toursImageViewList;
    private LinearLayout fullPanel;
    /**
     * While true, a back press slides fullPanel by the screen width instead of leaving the screen.
     */
    private boolean showingApply;
    private boolean exitOnNoNetwork = true;
    private boolean eventsEnabled = true;
    /**
     * Set only when the activity was opened with a tour id; it changes how PropertyListener treats
     * an empty result.
     */
    private boolean deepLink;
    private String mCategory;
    private String mSubCategory;
    private AddRatingsListener addRatingsListener;
    /**
     * Minutes added to the tour time to get the alert time, e.g. a tour at 14:00 yields an alert
     * at 15:30.
     */
    private static final int RATINGS_ALERT_MINUTES_OFFSET = 90;
    /**
     * Measured once in onCreate and used as the slide distance in onBackPressed.
     */
    private float mScreenWidth;
    /**
     * Zero means not yet rated; a tap sets it to the tapped star's index plus one, so with five
     * stars the range is 1 to 5.
     */
    private Integer mPropertyRatingValue = 0;
    private Integer mTourRatingValue = 0;


    public void setCategory(String category) {
        mCategory = category;
    }

    /**
     * With no extras, onCreate finds neither a listing nor a tour id and shows the invalid-tour
     * dialog, which finishes the activity.
     */
    public static Intent getIntent (Context context) {
        return new Intent(context, HmRatingsActivity.class);
    }

    public boolean isExitOnNoNetwork() {
        return exitOnNoNetwork;
    }

    public void setExitOnNoNetwork(boolean exitOnNoNetwork) {
        this.exitOnNoNetwork = exitOnNoNetwork;
    }

    @Override
    public boolean isEventsEnabled() {
        return eventsEnabled;
    }

    @Override
    public void setEventsEnabled(boolean eventsEnabled) {
        this.eventsEnabled = eventsEnabled;
    }

    /**
     * Category and subcategory are added only when non-null, so onCreate reads null for either one
     * when it is left out.
     */
    public static Intent getIntent (Context context, HmListing listing, String category, String subCategory) {
        Intent intent = new Intent(context, HmRatingsActivity.class);
        HmLog.d(TAG, "getIntent", "ijjjj -  listing intent");
        intent.putExtra(KEY_LISTING, listing);
        if (category != null) intent.putExtra(KEY_CATEGORY, category);
        if (subCategory != null) intent.putExtra(KEY_SUBCATEGORY, subCategory);
        return intent;
    }

    /**
     * The tour id is stored only if Helper.isLong accepts the string; otherwise onCreate reads 0
     * and, lacking a listing, shows the invalid-tour dialog.
     */
    public static Intent getIntent (Context context, String tourId, String category, String subCategory) {
        Intent intent = new Intent(context, HmRatingsActivity.class);
        HmLog.d(TAG, "getIntent", "ijjjj -  tourId (string) intent");
        if (Helper.isLong(tourId)) intent.putExtra("TourID", Long.parseLong(tourId));
        if (category != null) intent.putExtra(KEY_CATEGORY, category);
        if (subCategory != null) intent.putExtra(KEY_SUBCATEGORY, subCategory);
        return intent;
    }

    /**
     * Stores the boxed id under the same "TourID" key that onCreate reads with getLongExtra.
     */
    public static Intent getIntent (Context context, Long tourId, String category, String subCategory) {
        Intent intent = new Intent(context, HmRatingsActivity.class);
        HmLog.d(TAG, "getIntent", "ijjjj -  tourId (Long) intent");
        intent.putExtra("TourID", tourId);
        if (category != null) intent.putExtra(KEY_CATEGORY, category);
        if (subCategory != null) intent.putExtra(KEY_SUBCATEGORY, subCategory);
        return intent;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this call comes
        // ahead of super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        HmLog.d(TAG, "onCreate", "iiiii - class: " + this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ratings);

        // A network-restored callback runs initialize, the same step onResume runs when the
        // network is already up.
        addRestoreNetworkListener(this);

        mCategory = getIntent().getStringExtra(KEY_CATEGORY);
        mSubCategory = getIntent().getStringExtra(KEY_SUBCATEGORY);
        // Defaults to 0 when the extra is absent, which routes to the listing branch below.
        mTourId = getIntent().getLongExtra("TourID", 0L);

        // Deep-link flow: the progress shown here stays up while GetTourDetailListener fetches the
        // tour and then GetListingListener fetches the listing, and the listing step clears it.
        if (mTourId != 0) {
            deepLink = true;
            startProcessing();
            HmApplication.getInstance().getTourManager().getTourDetail(mTourId, new GetTourDetailListener(this), TAG);

        } else {
            mListing = (HmListing)getIntent().getSerializableExtra(KEY_LISTING);
            if (mListing != null) {
                // Called on the deserialized listing before its property and tour are read from
                // it.
                mListing.recreateTransient();
                mProperty = mListing.getProperty();
                mTour = mListing.getTour();
                // Copies the tour's id so the validity check below passes for a listing that
                // carries a tour.
                if (mTour != null) mTourId = mTour.getId();
            }
        }

        // Created before any click can occur, since rate-now writes its extras here.
        mReturnIntent = new Intent();

        fullPanel = (LinearLayout) findViewById(R.id.hm_ratings_full_panel);

        mScreenWidth = UiHelper.getScreenWidth(this);

        addRatingsListener = new AddRatingsListener(this);

        propertyNameTextView = (HmTextView) findViewById(R.id.hm_move_in_property_name);
        propertyAddressTextView = (HmTextView) findViewById(R.id.hm_move_in_address_line);
        heroImageView = (HmSmallImageViewWithPlaceholder) findViewById(R.id.hm_reserve_summary_hero_image_view);

        findViewById(R.id.hm_rating_rate_now_button).setOnClickListener(this);
        findViewById(R.id.hm_rating_missed_tour_button).setOnClickListener(this);

        LinearLayout propertyStarLinearLayout = (LinearLayout) findViewById(R.id.hm_ratings_property_stars_layout);
        LinearLayout toursStarLinearLayout = (LinearLayout) findViewById(R.id.hm_ratings_tours_stars_layout);

        // Each star gets its index as a tag keyed by its own row's layout id, so onClick can tell
        // which row was tapped and at which position.
        propertyImageViewList = getImageList(propertyStarLinearLayout, R.id.hm_ratings_property_stars_layout);
        toursImageViewList = getImageList(toursStarLinearLayout, R.id.hm_ratings_tours_stars_layout);


        // Neither a listing nor a tour id was supplied; the dialog's OK finishes the activity, and
        // the progress indicator is cleared.
        if(mListing == null && mTourId == 0L) {
            showAlertDialog(getString(R.string.hm_were_sorry), getString(R.string.hm_encountered_invalid_tour_info), getString(R.string.hm_ok), new HmStandardAlertDialog.OnDialogClick() {
                @Override public void onClick() { finish(); } });
            clearProcessing();
        }

    }

    @Override public void onNetworkAvailable() {
        initialize();
    }

    /**
     * Does nothing until mListing is set. In the deep-link flow it stays null until
     * GetListingListener succeeds, so the first onResume skips this. Because it runs on both
     * resume and network restore, the property may be requested more than once.
     */
    private void initialize() {
        if (mListing != null) {
            if (mListing.getProperty_id() != null) {
                loadPropertyData(mListing.getProperty_id());
            }
            // Shows the property already held right away; PropertyListener calls setData again
            // when the fresh property arrives.
            setData();
        }
    }

    /**
     * Casts every child of the row to ImageView, so each child must be one; null children are
     * skipped. Each star's click listener is this activity, so star taps reach the default branch
     * of onClick.
     */
    private List<ImageView> getImageList(LinearLayout starsLayout, int resId) {
        List<ImageView> list = new ArrayList<>();
        for (int i = 0; i < starsLayout.getChildCount(); i++){
            ImageView imageView = (ImageView) starsLayout.getChildAt(i);
            if (imageView != null) {
                imageView.setTag(resId, i);
                list.add(imageView);
                imageView.setOnClickListener(this);
            }
        }
        return list;
    }

    /**
     * Runs only when the listing has a property and a tour with an id and a date-time; otherwise
     * it returns without calling the listener. It stores an alert of type "rating" for the current
     * user at tour time plus RATINGS_ALERT_MINUTES_OFFSET. RatingAlertListener forwards the
     * outcome to the caller's listener.
     */
    public static void postRatingAlertData(HmListing listing, String category, String subCategory, final HmHttpManager.Listener<HmNull> listener) {
        HmLog.d(TAG, "postRatingAlertData", "bcdef - entering");
        if (listing != null && listing.getProperty() != null && listing.getTour() != null && listing.getTour().getId() != null && listing.getTour().getTour_datetime() != null) {
            HmLog.d(TAG, "postRatingAlertData", "bcdef - has listing, property and tour");
            // Works on a clone so adding the offset does not shift the tour's own date-time.
            GregorianCalendar calendar = (GregorianCalendar) listing.getTour().getTour_datetime().clone();
            calendar.add(Calendar.MINUTE, RATINGS_ALERT_MINUTES_OFFSET);
            HmTourManager manager = HmApplication.getInstance().getTourManager();
            manager.storeAlert(HmApplication.getUserId_2(), listing.getTour().getId(), "rating", calendar, null, category, subCategory, new RatingAlertListener(listener));
        }
    }

    /**
     * Clamps pos to the range 0 to size-1 and selects every star up to and including it. For
     * example, five stars and pos 2 select the first three, and pos 9 selects all five. With an
     * empty list pos ends at -1 and the loop does not run.
     */
    private void setStarsForPosition(List<ImageView> imageViewList, int pos) {
        if (pos < 0) pos = 0;
        if (pos > imageViewList.size() - 1) pos = imageViewList.size() - 1;
        for (int i = 0; i < imageViewList.size(); i++) {
            ImageView imageView = imageViewList.get(i);
            if (imageView != null) {
                imageView.setSelected(i <= pos);
            }
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        HmLog.d(TAG, "onNewIntent", "yyyyy - entering");
    }
    @Override
    protected void onResume() {
        super.onResume();
        HmLog.d(TAG, "onResume", "yyyyy - entering");
        // Resumes the image requests paused in onPause.
        Glide.with(this).resumeRequests();

        // Both flags come from the base activity; when either is false, initialize waits for
        // onNetworkAvailable.
        if (mNetworkAvailable && mPlayServicesAvailable) {
            initialize();
        }
    }
    @Override
    protected void onPause() {
        Glide.with(this).pauseRequests();
        super.onPause();
    }


    /**
     * Shows a loading message that PropertyListener clears on success or failure.
     */
    private void loadPropertyData(String propertyId) {
        startProcessing(getResources().getString(R.string.hm_loading_property_data));
        HmApplication.getInstance().getListingManager().getProperty(propertyId, new PropertyListener(this), TAG);
    }

    @Override
    public void onClick(View v) {
        // Any click, star taps included, is ignored when the network check reports an error.
        if (checkNetworkAndShowError()) return;

        switch (v.getId()) {
            case R.id.hm_rating_rate_now_button:
                // Both rows must be rated, since zero means unrated; otherwise a dialog asks for
                // both.
                if (mPropertyRatingValue != 0 && mTourRatingValue != 0) {
                    // Submits only when the tour and its id are known, since the rating is posted
                    // against that id.
                    if (mTour != null && mTour.getId() != null) {
                        mReturnIntent.putExtra(KEY_RATED, true);
                        mReturnIntent.putExtra(KEY_PROPERTY_RATING, mPropertyRatingValue);
                        mReturnIntent.putExtra(KEY_TOUR_RATING, mTourRatingValue);
                        // Marks success without data for now; AddRatingsListener sets RESULT_OK
                        // again with mReturnIntent once the server accepts the rating.
                        setResult(RESULT_OK);
                        postRatings(mTour.getId(), mPropertyRatingValue, mTourRatingValue);
                    }
                } else showAlertDialog(getString(R.string.hm_were_sorry), getString(R.string.hm_both_must_be_rated), getString(R.string.hm_ok), new HmStandardAlertDialog.OnDialogClick() {
                    @Override public void onClick() {  }
                });
                break;
            case R.id.hm_rating_missed_tour_button:
                // Placeholders sent in the no-show tracking event when the listing lacks a
                // property or a tour id.
                String propName = "Property Name NA";
                String propId = "Property Id NA";
                String tourId = "Tour ID NA";
                if (mListing != null) {
                    if (mListing.getProperty() != null) {
                        propId = mListing.getProperty().getId();
                        propName = mListing.getPropertyName();
                    }
                    if (mListing.getTour() != null && mListing.getTour().getId() != null) tourId = mListing.getTour().getId().toString();
                }

                HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("RATING_NOSHOW", mCategory, mSubCategory)
                        .propertyId(propId).propertyName(propName).tourId(tourId).build());
                // show alert
                showAlertDialog(getString(R.string.hm_reschedule), getString(R.string.hm_like_to_reschedule), getString(R.string.hm_yes), getString(R.string.hm_no),
                        new HmStandardAlertDialog.OnDialogClick() {
                            @Override public void onClick() {
                                // Opens the tour screen with the current listing, tagging the
                                // source as "PUSH" and "RATINGS".
                                startActivityForResult(HmTourActivity.getIntent(HmRatingsActivity.this, mListing, "PUSH", "RATINGS"), TOUR_REQUEST_CODE );
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            }
                        }, new HmStandardAlertDialog.OnDialogClick() { @Override public void onClick() { } });
                break;
            default:
                // Each star carries only its own row's tag, so exactly one of the two branches
                // below runs. For example, tapping the fourth property star reads tag 3, selects
                // stars 0 to 3 and sets mPropertyRatingValue to 4.
                ImageView o = (ImageView) v;
                if (o != null) {
                    Integer propPos = (Integer) o.getTag(R.id.hm_ratings_property_stars_layout);
                    if (propPos != null) {
                        setStarsForPosition(propertyImageViewList, propPos);
                        mPropertyRatingValue = propPos + 1;
                    }
                    Integer tourPos = (Integer) o.getTag(R.id.hm_ratings_tours_stars_layout);
                    if (tourPos != null) {
                        setStarsForPosition(toursImageViewList, tourPos);
                        mTourRatingValue = tourPos + 1;
                    }
                }
        }
    }


    /**
     * The result goes to addRatingsListener, which is created once in onCreate and shared by every
     * submission.
     */
    private void postRatings(long apptId, int propertyRating, int tourRating) {
        HmApplication.getInstance().getTourManager().addRating(apptId, propertyRating, tourRating, addRatingsListener);
    }

    /**
     * Only non-empty name and address values overwrite the text views. The hero image shows an
     * animated preloader while Glide loads the primary URL into a custom target. On success the
     * target shows the drawable's current frame, and on failure it shows a fixed fallback image;
     * both stop the preloader.
     */
    private void setData() {
        if (mProperty != null) {
            if (Helper.hasData(mProperty.getName())) propertyNameTextView.setText(mProperty.getName());
            if (Helper.hasData(mProperty.getFullAddress())) propertyAddressTextView.setText(mProperty.getFullAddress());

            String primaryUrl = mProperty.getPrimaryDeviceSpecificUrl();
            if (Helper.hasData(primaryUrl)) {
                heroImageView.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The preloader is started before it is set as the placeholder, so it animates
                // while the load runs.
                AnimationDrawable preloader = UiHelper.getPreloaderDrawable(HmApplication.getInstance().getApplicationContext());
                preloader.start();
                heroImageView.setPlaceholderImage(preloader);

                Glide.with(this).load(primaryUrl).crossFade().into(new ViewTarget<HmSmallImageViewWithPlaceholder, GlideDrawable>(heroImageView) {
                    @Override
                    public void onResourceReady(GlideDrawable glideDrawable, GlideAnimation<? super GlideDrawable> glideAnimation) {
                        HmRatingsActivity.this.heroImageView.setImage(glideDrawable.getCurrent());
                        HmRatingsActivity.this.heroImageView.stopAnimation();
                    }
                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        HmRatingsActivity.this.heroImageView.setFailImageResource(R.drawable.hm_coming_soon);
                        HmRatingsActivity.this.heroImageView.stopAnimation();
                    }
                });
            }
        }
    }



    @Override
    protected void onDestroy() {

        HmLog.d(TAG, "onDestroy", "iiiii - class: " + this.getClass().getName());
        super.onDestroy();
        // After super.onDestroy, drawables are unbound from the content view.
        Helper.unbindDrawables(getContentView());
        System.gc();
    }

    @Override
    public void onBackPressed() {
        HmLog.d(TAG, "onBackPressed", "yyyyy - entered: ");
        if (showingApply) {
            showingApply = false;
            // Slides the panel right by the full screen width over 350 ms rather than leaving the
            // screen.
            fullPanel.animate().setDuration(350).translationXBy(mScreenWidth);
            HmLog.d(TAG, "onBackPressed", "yyyyy - applyPanel visible ");
        } else {
            HmLog.d(TAG, "onBackPressed", "yyyyy - applyPanel gone ");
            // Leaving by back reports RESULT_CANCELED to the caller.
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }


    /**
     * Handles the "ShowError" events that the tour and listing listeners post on failure: the
     * dialog's OK finishes the activity. Any other signal is ignored.
     */
    @Subscribe @Override
    public void onEvent(final GenericEvent event) {
        HmLog.d(TAG, "onEvent", "q1234 - signalText: " + event.signalText);
        switch(event.signalText) {
            case "ShowError":
                // A finishing activity gets no dialog.
                if (this == null || isFinishing()) return;
                HmAlertDialog.newInstance(getString(R.string.hm_were_sorry), event.messageText)
                        .setPositiveText(getString(R.string.hm_ok)).setPositiveClick(new HmAlertDialog.OnDialogClick() { @Override public void onClick() {
                    finish();
                } }).show(this);

                break;
            default:

        }
    }

    /**
     * Holds the activity weakly so a pending request does not keep a closed screen alive; when the
     * reference is cleared, the callback does nothing.
     */
    public static class PropertyListener implements HmHttpManager.Listener<HmPropertySet> {
        private final WeakReference<HmRatingsActivity> wContext;

        PropertyListener(HmRatingsActivity context) {
            this.wContext = new WeakReference<>(context);
        }

        @Override
        public void onSuccess(final HmPropertySet result, String tag, int maxAge) {
            final HmRatingsActivity context = wContext.get();
            if (context != null) {
                // Clears the progress started by loadPropertyData before the result is examined.
                context.clearProcessing();

                // In the deep-link flow an empty result counts as an error, and its dialog
                // restarts the app. Otherwise a null result gets a plain error dialog in the
                // Runnable below.
                if (context.deepLink) {
                    if (result == null || result.getListing() == null) {
                        // The OK button shows a loading message and then restarts the app through
                        // UiHelper.
                        context.showAlertDialog(HmApplication.getInstance().getString(R.string.hm_were_sorry), HmApplication.getInstance().getString(R.string.hm_error_completing_your_request), HmApplication.getInstance().getString(R.string.hm_ok), new HmStandardAlertDialog.OnDialogClick() {
                            @Override public void onClick() {
                                context.startProcessing(context.getString(R.string.hm_loading));
                                UiHelper.restart(context);
                            }
                        });
                        return;
                    } else {
                        // the listing of a property has no tour, so clone it and attach the loaded property
                        context.mListing = result.getListing().clone();
                        context.mListing.setProperty(result.getProperty());

                    }

                }

                // The field updates and setData run on the UI thread because setData touches
                // views.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        HmLog.d(TAG, "loadPropertyData", "runOnUiThread");
                        // Only a non-deep-link call can reach this with a null result, since the
                        // deep-link branch above returns on null.
                        if (result == null) {
                            context.showAlertDialog(context.getString(R.string.hm_were_sorry), context.getString(R.string.hm_error_completing_your_request), context.getString(R.string.hm_ok), new HmStandardAlertDialog.OnDialogClick() {
                                @Override public void onClick() { }
                            });
                            return;
                        }
                        // Replaces the property taken from the listing with the freshly loaded one
                        // before the header is redrawn.
                        context.mProperty = result.getProperty();
                        context.setData();
                    }
                });
            }
        }

        @Override
        public void onNotModified() {
            // Not needed
        }

        /**
         * A failure only clears the progress and shows no dialog, so the header keeps whatever
         * data the listing already gave.
         */
        @Override
        public void onFailure(HmException ex) {
            final HmRatingsActivity context = wContext.get();
            if (context != null) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        HmLog.d(TAG, "loadPropertyData", "runOnUiThread");
                        context.clearProcessing();
                    }
                });
            }
        }
    }

    /**
     * The base listener also receives the activity; this subclass keeps its own weak reference to
     * reach the activity's fields.
     */
    public static class AddRatingsListener extends GenericNullReturnListener<HmRatingsActivity> {

        WeakReference<HmRatingsActivity> wContext;
        AddRatingsListener(HmRatingsActivity context) {
            super(context);
            this.wContext = new WeakReference<>(context);
        }
        @Override
        public void onSuccess(HmNull result, String verb, int maxAge) {
            HmRatingsActivity context = wContext.get();
            if (context != null) {
                context.clearProcessing();
                // Returns mReturnIntent, which rate-now filled with KEY_RATED and both ratings.
                context.setResult(Activity.RESULT_OK, context.mReturnIntent);

                HmLog.d(TAG, "AddRatingsListener", "yyyyy - onSuccess");
                // The success event is tracked only when both the property and the tour are known.
                if (context.mProperty != null && context.mTour != null) {
                    HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("RATING_SUBMIT_SUCCESS", context.mCategory, context.mSubCategory)
                            .propertyId(context.mProperty.getId()).propertyName(context.mProperty.getName()).tourId(context.mTour.getId().toString()).build());
                }
                // Clears the tour manager's cache once the rating is saved.
                HmApplication.getInstance().getTourManager().invalidateCache();

                // Posted as sticky so a subscriber that registers after this activity finishes
                // still receives "RatingComplete".
                EventBus.getDefault().postSticky(new GenericEvent("RatingComplete"));

                HmLog.d(TAG, "AddAppointmentListener", "x5555 - onSuccess");
                // Finishing here ends the screen only after the server accepted the rating.
                context.finish();

            }
        }

        @Override
        public void onNotModified() {
            super.onNotModified();
        }


        @Override
        public void onFailure(HmException ex) {
            // The base listener handles the failure first, then this screen clears progress,
            // tracks the failure and shows the save-failed dialog.
            super.onFailure(ex);
            final HmRatingsActivity context = wContext.get();
            if (context != null) {
                context.clearProcessing();
                if (context.mProperty != null && context.mTour != null) {
                    HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("RATING_SUBMIT_FAILED", context.mCategory, context.mSubCategory)
                            .propertyId(context.mProperty.getId()).propertyName(context.mProperty.getName()).tourId(context.mTour.getId().toString()).build());
                }
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        context.showAlertDialog(context.getString(R.string.hm_were_sorry), context.getString(R.string.hm_unable_to_save_rating), context.getString(R.string.hm_ok), new HmStandardAlertDialog.OnDialogClick() {
                            @Override
                            public void onClick() { }
                        });
                    }
                });
                HmLog.d(TAG, "AddAppointmentListener", "x5555 - onFailure");
                // The exception is also passed to the base activity's handler after the dialog is
                // queued.
                context.handleException(ex);
            }
        }
    }

    /**
     * Final step of the deep-link chain: it receives the listing for the tour's listing id and
     * fills the header. A missing listing becomes a "ShowError" event that onEvent turns into a
     * dialog that finishes the screen.
     */
    public static class GetListingListener implements HmHttpManager.Listener<HmSingleListingSet> {

        private WeakReference<HmRatingsActivity> wActivity;

        GetListingListener(HmRatingsActivity activity) {
            setData(activity);
        }

        private void setData (HmRatingsActivity activity) {
            this.wActivity = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(HmSingleListingSet result, String verb, int maxAge) {
            HmLog.d(TAG, "GetListingListener", "y2222 - Success - entered");
            final HmRatingsActivity activity = wActivity.get();
            if (activity != null) {
                // Clears the progress shown since onCreate started the chain.
                activity.clearProcessing();
                if (result == null || result.getListing() == null) {
                    if (activity == null || activity.isFinishing()) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new GenericEvent("ShowError", activity.getString(R.string.hm_tour_could_not_be_loaded)));
                        }
                    });
                } else {

                    if (result.getListing() != null) {

                        activity.mListing = result.getListing();

                        // Uses the listing's own property when present, otherwise the property
                        // from the tour detail that GetTourDetailListener stored.
                        if (activity.mListing.getProperty() != null) activity.mProperty = activity.mListing.getProperty();
                        else if (activity.mTourDetail != null) activity.mProperty = activity.mTourDetail.getProperty();

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                HmLog.d(TAG, "loadPropertyData", "runOnUiThread");
                                activity.setData();
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void onNotModified() { }

        @Override
        public void onFailure(HmException ex) {
            HmLog.d(TAG, "GetListingListener", "y2222 - Failure - entered");
            final HmRatingsActivity activity = wActivity.get();
            // Clears progress without a dialog.
            if (activity != null) activity.clearProcessing();
        }
    }

    /**
     * First step of the deep-link chain. It stores the tour detail and its appointment as mTour,
     * then requests the listing by the appointment's listing id. Without a tour or listing id it
     * posts "ShowError" instead. Progress stays up across the listing request.
     */
    public static class GetTourDetailListener implements HmHttpManager.Listener<HmTourDetail> {

        private WeakReference<HmRatingsActivity> wActivity;

        GetTourDetailListener(HmRatingsActivity activity) {
            setData(activity);
        }

        private void setData (HmRatingsActivity activity) {
            this.wActivity = new WeakReference<HmRatingsActivity>(activity);
        }

        @Override
        public void onSuccess(HmTourDetail result, String verb, int maxAge) {
            HmLog.d(TAG, "GetTourDetailListener", "y2222 - Success - entered");
            final HmRatingsActivity activity = wActivity.get();
            if (activity != null) {
                activity.mTourDetail = result;
                activity.mTour = result.getAppointment();

                // A listing id is needed to continue the chain, so its absence ends the flow with
                // the error dialog.
                if (activity.mTour == null || activity.mTour.getListing_id() == null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new GenericEvent("ShowError", activity.getString(R.string.hm_tour_could_not_be_loaded)));
                        }
                    });
                    return;
                }

                HmApplication.getInstance().getListingManager().getListing(activity.mTour.getListing_id(), new GetListingListener(activity), TAG);
            }
        }

        @Override
        public void onNotModified() { }

        @Override
        public void onFailure(HmException ex) {
            // Clears progress and posts "ShowError", so onEvent shows a dialog that finishes the
            // screen.
            HmLog.d(TAG, "GetAppointmentsListener", "y2222 - Failure - entered");
            final HmRatingsActivity activity = wActivity.get();
            if (activity != null) {
                activity.clearProcessing();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new GenericEvent("ShowError", activity.getString(R.string.hm_tour_could_not_be_loaded)));
                    }
                });
            }
        }
    }

    /**
     * Adapts the alert request's Long result to the caller's HmNull listener. The stored alert's
     * id is discarded and an empty verb with a max age of 0 is passed on. A null listener is
     * allowed, and then the outcome is only logged.
     */
    public static class RatingAlertListener implements HmHttpManager.Listener<Long> {
        private HmHttpManager.Listener<HmNull> listener;

        public RatingAlertListener(HmHttpManager.Listener<HmNull> listener) {
            this.listener = listener;
        }

        @Override
        public void onSuccess(Long result, String verb, int maxAge) {
            HmLog.d(TAG, "postRatingAlertData", "bcdef - storeAlert onSuccess");
            if (listener != null) {
                listener.onSuccess(new HmNull(),"", 0);
            }
        }

        @Override
        public void onNotModified() {
        }

        @Override
        public void onFailure(HmException ex) {
            HmLog.d(TAG, "postRatingAlertData", "bcdef - storeAlert onFailure");
            if (listener != null) {
                listener.onFailure(ex);
            }
        }
    }

}
