package com.ixvero.android.ui.dashboard;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmErrorManager;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.ui.HmBackHandlerInterface;
import com.ixvero.android.ui.HmBaseFragment;
import com.ixvero.android.ui.common.activities.HmToolbarActivity;
import com.ixvero.android.ui.common.interfaces.INetworkRestoredListener;
import com.ixvero.android.ui.favorites.HmLikesFragment;
import com.ixvero.android.ui.listings.HmSearchListingsActivity;
import com.ixvero.android.ui.tours.HmToursFragment;
import com.ixvero.android.ui.util.UiHelper;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.Subscribe;

/**
 * The main activity for Home Me App's dashboard.
 */
public class HmDashBoardActivity extends HmToolbarActivity implements
        View.OnClickListener, HmBackHandlerInterface, INetworkRestoredListener {
    private static final String TAG = HmDashBoardActivity.class.getSimpleName();

    /**
     * An indicator type value for the My Likes page (currently unused).
     */
    public final static int INDICATOR_TYPE_MY_LIKES = 1;

    /**
     * An indicator type value for the My Tours page (currently unused).
     */
    public final static int INDICATOR_TYPE_MY_TOURS = 2;
    /**
     * A key that HmDashBoardActivity#getIntent() uses to associate an int, specifying which
     * fragment to display when DashBoard opens. This key is used inside HmDashBoardActivity.
     */
    private static final String KEY_INITIAL_PAGE = "KEY_INITIAL_PAGE";
    /**
     * A fragment for user's Likes.
     */
    private HmLikesFragment mLikesFragment;

    /**
     * A fragment for user's Tours.
     */
    private HmToursFragment mToursFragment;

    /**
     * Identify the page of that DashBoard should display at the moment. It will be assigned
     * LIKES_PAGE or TOURS_PAGE.
     */
    private int mPage;

    /**
     * The view for the top underline for Likes tab.
     */
    private View mLikesSelector;
    /**
     * The view for the top underline for Tours tab.
     */
    private View mToursSelector;

    /**
     * The view for the color of the "Likes" text. It indicates if the text is selected.
     */
    private View mLikesTextSelector;
    /**
     * The view for the color of the "Tour" text. It indicates if the text is selected.
     */
    private View mToursTextSelector;


    /**
     * Whether or not to skip initializing the fragments when the class is resuming. This is
     * set to true after camera/gallery results were passed to the fragments in onActivityResult.
     */
    private boolean mNoInitialize;

    /**
     * Indicates which index, LIKES_PAGE or TOURS_PAGE.
     */
    public final static int LIKES_PAGE = 0;
    /**
     * Indicates which index, LIKES_PAGE or TOURS_PAGE.
     */
    public final static int TOURS_PAGE = 1;

    /**
     * The currently active fragment.
     */
    private HmBaseFragment currentFragment;

    /**
     * A fragment tag for the likes fragment.
     */
    private static final String LIKES_DETAILS_TAG = "TOUR_DETAILS_TAG";

    /**
     * A fragment tag for the tours fragment.
     */
    private static final String TOURS_DETAILS_TAG = "TOURS_DETAILS_TAG";

    /**
     * A key for a listing extra.
     */
    public static final String KEY_LISTING = "KEY_LISTING";

    private final String CATEGORY = "HOME";

    /**
     * Get Intent to start this activity, and arguments accompanying this intent. The opened view
     * will be the first view, the likes page, which is the first page ID: LIKES_PAGE.
     *
     * @param context context
     * @return Intent
     */
    public static Intent getIntent(final Context context) {
        // No initial page extra, so onCreate falls back to 0, the Likes page.
        Intent intent = new Intent(context, HmDashBoardActivity.class);
        return intent;
    }

    /**
     * Get Intent to start this activity, and arguments accompanying this intent. The opened view
     * will be specified by the page ID.
     *
     * @param context     context
     * @param initialPage The page ID of the initial page this Activity will display, either
     *                    LIKES_PAGE or TOURS_PAGE
     * @return Intent
     */
    public static Intent getIntent(final Context context, final int initialPage) {
        Intent intent = new Intent(context, HmDashBoardActivity.class);
        // Read back in onCreate. Values other than LIKES_PAGE or TOURS_PAGE still open with the
        // Likes tab highlighted.
        intent.putExtra(KEY_INITIAL_PAGE, initialPage);
        return intent;
    }

    @Override
    public void setSelectedFragment(HmBaseFragment f) {
        mSelectedFragment = f;
    }

    @Override
    public HmBaseFragment getSelectedFragment() {
        return null;
    }

    private HmBaseFragment mSelectedFragment;

    /**
     * onCreate is called when the Activity is first created. This is where you should do all of
     * your normal static set up, unlike
     * {@link com.ixvero.android.ui.dashboard.HmDashBoardActivity#onResume} where you should do
     * everything that needs to be done every time the Activity could be resumed, such as
     * constantly refreshing data.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HmLog.d(TAG, "onCreate", "jjjjj - Entering");

        setContentView(R.layout.activity_dashboard);

        if (isTaskRoot()) {
            HmLog.d(TAG, "onCreate", "zyxwv - this is the task root");
        }

        // Get the intent and extract the initial page
        Intent intent = getIntent();
        // A missing extra gives 0, which is LIKES_PAGE. Any value other than LIKES_PAGE or
        // TOURS_PAGE highlights the Likes tab below, while initialize() treats every value other
        // than LIKES_PAGE as tours.
        mPage = intent.getIntExtra(KEY_INITIAL_PAGE, 0);

        HmLog.d(TAG, "onCreate", "sssss - page = " + mPage);
        HmLog.d(TAG, "onCreate", "sssss - setContentView");

        // On an unrecoverable failure the login is cleared and the dashboard closes; otherwise
        // only the fatal error is dismissed.
        setOnFatalClickListener(new HmErrorManager.OnFatalClickListener() {
            @Override
            public void OnClick() {
                if (mUnrecoverableFailure) {
                    UiHelper.clearLogin(HmDashBoardActivity.this);
                    finish();
                } else {
                    dismissFatal();
                }
            }
        });

        // Add a listener to listen for network coming back
        addRestoreNetworkListener(this);

        // Registering the tab buttons and remembering its references.
        RelativeLayout likesLayout = (RelativeLayout) findViewById(R.id.hm_dash_toolbar_likes_layout);
        likesLayout.setOnClickListener(this);

        RelativeLayout toursLayout = (RelativeLayout) findViewById(R.id.hm_dash_toolbar_tours_layout);
        toursLayout.setOnClickListener(this);

        mLikesSelector = (View) findViewById(R.id.hm_dash_toolbar_likes_selector);
        mToursSelector = (View) findViewById(R.id.hm_dash_toolbar_tours_selector);

        mLikesTextSelector = (View) findViewById(R.id.hm_dash_toolbar_likes_text);
        mToursTextSelector = (View) findViewById(R.id.hm_dash_toolbar_tours_text);

        // Select the tab according to the initial page
        switch (mPage) {
            case LIKES_PAGE:
                mLikesSelector.setSelected(true);
                mLikesTextSelector.setSelected(true);
                break;
            case TOURS_PAGE:
                mToursSelector.setSelected(true);
                mToursTextSelector.setSelected(true);
                break;
            default:
                mLikesSelector.setSelected(true);
                mLikesTextSelector.setSelected(true);
                break;
        }

        // Instantiate the fragments
        mLikesFragment = HmLikesFragment.newInstance(false, null);
        mToursFragment = HmToursFragment.newInstance();
    }

    /**
     * Change the currently shown fragment to the fragment specified by the fragmentID.
     *
     * @param fragmentID An ID identifying which fragment you'd like to get.
     */
    private void setFragment(final int fragmentID) {

        // Remember the active fragment so we can reference it later.
        mPage = fragmentID;

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Deselect all the tabs first, and then we'll select the appropriate one
        mLikesSelector.setSelected(false);
        mToursSelector.setSelected(false);
        mToursTextSelector.setSelected(false);
        mLikesTextSelector.setSelected(false);

        switch (fragmentID) {
            case LIKES_PAGE:
                // Get this fragment
                fragmentTransaction.replace(R.id.hm_dash_fragment_container, mLikesFragment, LIKES_DETAILS_TAG);

                // Select the corresponding label red
                mLikesSelector.setSelected(true);
                mLikesTextSelector.setSelected(true);

                currentFragment = mLikesFragment;
                break;
            case TOURS_PAGE:
                // Get this fragment
                fragmentTransaction.replace(R.id.hm_dash_fragment_container, mToursFragment, TOURS_DETAILS_TAG);

                // Select the corresponding label red
                mToursSelector.setSelected(true);
                mToursTextSelector.setSelected(true);

                currentFragment = mToursFragment;
                break;

            // An unknown id replaces nothing, leaves every tab unhighlighted and keeps the
            // previous currentFragment.
            default:
                break;
        }


        // Finish up and commit the fragment changes
        fragmentTransaction.commit();

        // This keeps mSelectedFragment on the shown page, so back presses and permission results
        // reach it.
        setSelectedFragment(currentFragment);
    }


    /**
     * Sets the indicator value of a tab. No indicator type is handled at the moment.
     *
     * @param value Value to set as the message count.
     * @param type  An indicator type. That is, the category that this indicator count belongs to.
     *              This must be one of the INDICATOR_XXXXX constants.
     */
    public void setDashIndicatorValue(String value, int type) {
        // No type has a case, so every call does nothing.
        switch (type) {
            default:
                break;
        }
    }

    /**
     * Handle the GenericEvents sent over the EventBus.
     *
     * @param event GenericEvent
     */
    @Override
    @Subscribe
    public void onEvent(GenericEvent event) {
        super.onEvent(event);

        switch (event.signalText) {
            case "SetIndicator":
                // These casts throw ClassCastException if a "SetIndicator" event carries anything
                // other than an Integer and a String.
                Integer type = (Integer) event.object;
                String value = (String) event.object2;
                HmLog.d(TAG, "onEvent", "x1111 - event - SetIndicator - type: " + type + "    :  " + value);
                if (type != null) {
                    HmLog.d(TAG, "onEvent", "x1111 - event - SetIndicator - starting runnable");
                    // The views are touched on the main thread. Null is filtered first because
                    // passing a null Integer to the int parameter would throw a
                    // NullPointerException while unboxing.
                    runOnUiThread(new IndicatorRunnable(this, value, type));
                }
                break;

            case "StartSearch":
                // A true result ends handling here: the progress state is cleared and no search
                // starts.
                if (checkNetworkAndShowError()) {
                    clearProcessing();
                    return;
                }
                startProcessing();
                Intent intent = HmSearchListingsActivity.getIntent(this);
                startActivity(intent);
                overridePendingTransition(R.anim.hm_fade_in, R.anim.hm_fade_out);
                // Finishing removes the dashboard from the back stack once search opens.
                finish();
                break;
        }
    }

    /**
     * onResume gets called when the Activity is being resumed. Here is a good place to do things
     * that need to be done every time the activity is shown, like refreshing the contents of a
     * list.
     */
    @Override
    protected void onResume() {
        super.onResume();

        HmLog.d(TAG, "onResume", "jjjjj - Entered");

        getStateManager().mLastToolbarTab = 1;

        clearProcessing();

        // Without network or Play services nothing is shown here; onNetworkAvailable calls
        // initialize() once the network returns.
        if (mNetworkAvailable && mPlayServicesAvailable) {
            if (!mNoInitialize) {
                initialize();
            }
            // The reset happens only when network and Play services are both available, so
            // otherwise the skip flag survives into a later resume.
            mNoInitialize = false;
        }
    }

    /**
     * Called by the base activity when network connectivity is re-established.
     */
    @Override
    public void onNetworkAvailable() {
        // When network comes back, show the current page
        initialize();
    }

    /**
     * Initialize the fragments
     */
    private void initialize() {
        // The container swap comes before the fragment's own initialize(), and the tab highlight
        // follows mPage.
        setFragment(mPage);

        if (mPage == LIKES_PAGE) {
            // Display the page
            if (mLikesFragment != null) {
                mLikesFragment.mRefreshOnResume = true;
                mLikesFragment.initialize();
            }
        } else {
            if (mToursFragment != null) {
                mToursFragment.mRefreshOnResume = true;
                mToursFragment.initialize();
            }
        }
    }

    /**
     * Handle click events for anything registered with this object as a listener, such as the
     * Likes and Tours tabs.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view) {
        // While offline the error is shown and nothing else happens: no tab switch and no call to
        // super.onClick.
        if (checkNetworkAndShowError()) {
            return;
        }

        switch (view.getId()) {
            case R.id.hm_dash_toolbar_likes_layout:
                // The comparison is by reference. currentFragment stays null until setFragment
                // first runs, so the first tap always goes through.
                if (currentFragment == mLikesFragment) {
                    return;
                }

                setFragment(LIKES_PAGE);
                if (mLikesFragment != null) {
                    mLikesFragment.mRefreshOnResume = true;
                    mLikesFragment.initialize();
                }
                break;
            case R.id.hm_dash_toolbar_tours_layout:
                if (currentFragment == mToursFragment) {
                    return;
                }

                setFragment(TOURS_PAGE);
                if (mToursFragment != null) {
                    mToursFragment.mRefreshOnResume = true;
                    mToursFragment.initialize();
                }
                break;
            default:
                super.onClick(view);
                return;
        }
        super.onClick(view);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     * Just add the results to the fragment pages.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        clearProcessing();

        HmLog.d(TAG, "onActivityResult", "r5432 - Entering - results code: " + resultCode);

        // Reset the cache on these managers
        HmApplication.getInstance().getTourManager().invalidateCache();
        // Both caches are cleared for every request code, including ones passed to super, so any
        // later reload fetches fresh data.
        HmApplication.getInstance().getLikesManager().invalidateCache();

        switch (requestCode) {
            case 101:
            case 102:
                HmLog.d(TAG, "onActivityResult", "r5432 - from camera/gallery");
                // Flag the onResume that follows this result to skip initialize(), so the
                // fragments that were just handed the camera/gallery result are not replaced and
                // reloaded straight away.
                mNoInitialize = true;
                if (mToursFragment != null) {
                    HmLog.d(TAG, "onActivityResult", "r5432 - call mToursFragment.onActivityResult");
                    mToursFragment.onActivityResult(requestCode, resultCode, data);
                }
                if (mLikesFragment != null) {
                    HmLog.d(TAG, "onActivityResult", "r5432 - call mLikesFragment.onActivityResult");
                    mLikesFragment.onActivityResult(requestCode, resultCode, data);
                }
                break;
            case 642:
            // 719 is the request code HmPropertyListingClickListener uses to open a property view.
            // Both lists are reloaded whichever tab is showing.
            case 719:
                // Reload the tours and likes lists
                if (mToursFragment != null) {
                    mToursFragment.mRefreshOnResume = true;
                    mToursFragment.initialize();
                }
                if (mLikesFragment != null) {
                    mLikesFragment.mRefreshOnResume = true;
                    mLikesFragment.initialize();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Let the selected fragment handle the back press first
        if (mSelectedFragment == null || !mSelectedFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {

        // Permission results go only to the selected fragment and are dropped when none is
        // selected.
        if (mSelectedFragment != null) {
            mSelectedFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * A helper class for setting the indicator, utilizing a WeakReference.
     */
    private static class IndicatorRunnable implements Runnable {
        /**
         * Weakly held, so a runnable still queued on the main thread does not keep a finished
         * activity alive; run() then does nothing.
         */
        private WeakReference<HmDashBoardActivity> wActivity;
        private String indicatorValue;
        private int indicatorType;

        public IndicatorRunnable(HmDashBoardActivity activity, String indicatorValue, int indicatorType) {
            this.wActivity = new WeakReference<>(activity);
            this.indicatorValue = indicatorValue;
            this.indicatorType = indicatorType;
        }

        @Override
        public void run() {
            if (wActivity != null) {
                HmDashBoardActivity activity = wActivity.get();
                if (activity != null) {
                    HmLog.d(TAG, "onEvent", "x1111 - event - calling");
                    activity.setDashIndicatorValue(this.indicatorValue, this.indicatorType);
                }
            }
        }

    }
}
