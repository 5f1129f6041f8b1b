/*
 * Runs the listing search screen. A listing fragment shows results as a list or a map, and a
 * right-hand flyout drawer edits a shared HmSearchCriteria through filter, sort and saved-search
 * panels. onCreate picks the criteria (intent extra, then the listing manager's current criteria,
 * then a new one), adds the fragment, wires the flyout controls and builds the min/max choice
 * lists. When network and Play Services are available, onResume calls initialize, which copies the
 * criteria back into those lists and labels. Tapping a filter row opens a dual min/max picker
 * backed by two ChoiceAdapters; its Done button writes the choice into the criteria, while Apply,
 * sort changes and bus events reload the fragment. Saving a filter first fetches the saved
 * searches, so an existing name is updated rather than added again.
 */
package com.ixvero.android.ui.listings;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.HmIntegerKeyValue;
import com.ixvero.android.managers.config.HmConfig;
import com.ixvero.android.managers.config.HmConfigDefinitions;
import com.ixvero.android.managers.core.HmNull;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.managers.listing.HmSavedSearches;
import com.ixvero.android.managers.listing.HmSearchCriteria;
import com.ixvero.android.managers.onboarding.HmOnboardingManager;
import com.ixvero.android.managers.state.HmStateManager;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.HmBackHandlerInterface;
import com.ixvero.android.ui.HmBaseFragment;
import com.ixvero.android.ui.common.activities.HmToolbarActivity;
import com.ixvero.android.ui.common.interfaces.INetworkRestoredListener;
import com.ixvero.android.ui.controls.HmFontButton;
import com.ixvero.android.ui.controls.HmTextView;
import com.ixvero.android.ui.controls.HmTrackingTextView;
import com.ixvero.android.ui.util.StandardListViewAdapterObject;
import com.ixvero.android.ui.util.UiHelper;
import com.ixvero.android.ui.util.dialog.HmAlertDialog;
import com.ixvero.android.ui.util.dialog.HmInputDialog;
import com.ixvero.android.ui.util.misc.IMMLeaks;
import com.ixvero.android.ui.widgets.HmSmallImageViewWithPlaceholder;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

/**
 * The activity itself is the click listener for most flyout and toolbar views and the
 * checked-change listener for the pet switches, and onClick and onCheckedChanged dispatch on the
 * view id.
 */
@SuppressWarnings("SameParameterValue")
public class HmSearchListingsActivity extends HmToolbarActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, HmBackHandlerInterface, INetworkRestoredListener
{
	/**
	 * Serves as both the log tag and the request tag passed to the HTTP manager, so onPause and
	 * onStop can cancel every request issued under it.
	 */
	private static String TAG = HmSearchListingsActivity.class.getSimpleName();

	private String CATEGORY = "SEARCH";

	private DrawerLayout mDrawerLayout;

	public static final int INPUT_DIALOG_REQUEST_CODE = 111;
	private static final int SAVED_SEARCH_REQUEST_CODE = 1005;

	/**
	 * Static and set only in onCreate. areOptionsSelected and indexOfNumeric use it to skip the
	 * header row at index 0 of each choice list, so those helpers need onCreate to have run first:
	 * startsWith(null) throws a NullPointerException.
	 */
	private static String SELECT_PREFIX;
	/**
	 * Header texts for index 0 of every min and max list. They are uppercased the same way as
	 * SELECT_PREFIX so that the header rows start with that prefix.
	 */
	private String 		  SELECT_MIN;
	private String 		  SELECT_MAX;

	/**
	 * Generated afresh each time the options menu is built. The menu item's click listener
	 * compares against it to recognise the Filter item.
	 */
	private int mFilterId;
	public static String KEY_SEARCH_CRITERIA = "SearchCriteria";
	public static String KEY_EDIT_SEARCH_CRITERIA = "EditSearchCriteria";

	private HmListingFragment mFragment;
	private HmSavedSearchFragment mSavedSearchFragment;

	private HmFontButton applyButton;
	private HmFontButton clearButton;
	private HmTextView commandTextView;

	private RelativeLayout filterContainer;
	private FrameLayout  savedSearchContainer;
	private LinearLayout sortContainer;

	private RelativeLayout bedroomLayout;
	private RelativeLayout bathroomLayout;
	private RelativeLayout footageLayout;
	private RelativeLayout rentLayout;

	private HmTextView filterSortTitle;

	private LinearLayout listItemsContainer;
	private LinearLayout dualListItemsContainer;

	private HmFontButton singleListDone;
	private HmFontButton dualListDone;
	private HmTrackingTextView dualTitle;

	private HmTextView   bedroomTextView;
	private HmTextView   bathroomTextView;
	private HmTextView   rentTextView;
	private HmTextView   footageTextView;

	private SwitchCompat catSwitch;
	private SwitchCompat dogSwitch;

	private RelativeLayout flyoutTitle;

	private CheckBox sortNoneCheckBox;
	private CheckBox sortHighLowCheckBox;
	private CheckBox sortLowHighCheckBox;
	private CheckBox sortHomeMeDaysCheckBox;
	
	private LinearLayout sortNoneLayout;
	private LinearLayout sortHighLowLayout;
	private LinearLayout sortLowHighLayout;
	private LinearLayout sortHomeMeDaysLayout;

	private ListView choiceLeftListView;
	private ListView choiceRightListView;

	/**
	 * Choice lists for the dual picker. Index 0 is always the SELECT header with a null value, and
	 * the values follow. Selection lives on the items themselves, and ChoiceAdapter copies these
	 * same item references, so whatever the picker selects is still set here when setInitialData
	 * or getRange reads it.
	 */
	private List<StandardListViewAdapterObject> mFootageMin = new ArrayList<>();
	private List<StandardListViewAdapterObject> mFootageMax = new ArrayList<>();
	private List<StandardListViewAdapterObject> mRentMin = new ArrayList<>();
	private List<StandardListViewAdapterObject> mRentMax = new ArrayList<>();
	private List<StandardListViewAdapterObject> mBedMin = new ArrayList<>();
	private List<StandardListViewAdapterObject> mBedMax = new ArrayList<>();
	private List<StandardListViewAdapterObject> mBathMin = new ArrayList<>();
	private List<StandardListViewAdapterObject> mBathMax = new ArrayList<>();

	/**
	 * Last sort chosen through updateSort; null until then. Pull-to-refresh and
	 * ReturnSearchCriteria pass it on, and a null tells the fragment to keep its own sort.
	 */
	private HmSortEnum mSort = null;

	private LinearLayout sortFilterContainer;

	/**
	 * Set by each filter row click before the picker opens, so the shared Done handler knows which
	 * criteria field to write.
	 */
	private ListTypeEnum listTypeEnum;

	/**
	 * True while the dual picker is on screen. Back press and switching to a non-filter panel
	 * close the picker first.
	 */
	private boolean isShowingListItems;

	/**
	 * The criteria being edited. The same object is registered as the listing manager's current
	 * criteria, and the pet switches and the picker's Done handler change it at once, before Apply
	 * reloads anything.
	 */
	private HmSearchCriteria mSearchCriteria;

	private boolean mShowingSaveFilter;

	private ImageView filterImageView;

	private LinearLayout nonFavoritesLayout;

	private TextView toggleListText;
	private TextView toggleMapText;

	private ImageView menuFilterImageView;
	private ImageView menuSortImageView;
	private ImageView menuSavedSearchImageView;

	/**
	 * One of the FLYOUT_PANEL_* values. It is used directly as an index into titles and commands,
	 * and it decides what the command text does when tapped.
	 */
	private int mCurrentPanel = 0;
	
	private View drawerRoot;
	
	/**
	 * Set to true by onActivityResult and reset to false at the start of onResume.
	 */
	private boolean mClearOnResume;

	/**
	 * Set by onResume when the network or Play Services is missing. The next initialize then
	 * re-initializes both fragments and clears the flag.
	 */
	public boolean mHadNetworkFailure = false;

	/**
	 * The Done handler in showDualListContainer acts on SQUARE_FOOTAGE, RENT, BEDROOM and
	 * BATHROOM; any other value falls to its default branch and writes nothing.
	 */
	private enum ListTypeEnum
	{
		MOVE_IN,
		PROPERTY_TYPE,
		FEATURE,
		AMENITY,
		SQUARE_FOOTAGE,
		RENT,
		BEDROOM,
		BATHROOM
	}

	private final NotifyHandler  mHandler = new NotifyHandler();
	private       HmStateManager mStateManager;

	/**
	 * These three values index titles and commands directly, so they must stay 0, 1 and 2 in step
	 * with those arrays.
	 */
	public static final int FLYOUT_PANEL_FILTER = 0;
	public static final int FLYOUT_PANEL_SORT = 1;
	public static final int FLYOUT_PANEL_SAVED_SEARCH = 2;

	/**
	 * titles holds the flyout header text per panel (empty for the filter panel). commands holds
	 * the command label per panel: Save for filter, Cancel for sort, and empty for saved searches,
	 * where the command view is hidden.
	 */
	String[] titles;
	String[] commands;

	/**
	 * Kept as a field so the positive-click callback can read the text the user typed from the
	 * dialog instance it belongs to.
	 */
	private HmInputDialog  mFilterNameDialog;

	/**
	 * Registered in onStart and unregistered in onStop for the local "homeme-log-out" broadcast.
	 * Any such broadcast finishes the activity; the "message" extra is only logged.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Extract data included in the Intent
			String message = intent.getStringExtra("message");
			HmLog.d(TAG, "receiver", "Got message: " + message);
			finish();
		}
	};

	/**
	 * Builds a launch intent carrying the criteria as a serializable extra, which onCreate reads
	 * back under the same key.
	 */
	public static Intent getIntent(Context context, HmSearchCriteria searchCriteria)
	{
		Intent intent = new Intent(context, HmSearchListingsActivity.class);
		intent.putExtra(KEY_SEARCH_CRITERIA, searchCriteria);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		HmApplication.getInstance().getTourManager().invalidateCache();

		super.onCreate(savedInstanceState);
		HmLog.d(TAG, "OnCreate", "zyxwv - HmSearchListingsActivity entered");

		// Without a login, the method returns before setContentView, so every view field stays
		// null and no fragment is added.
		if (getStoreManager().getLogin() == null)
		{
			UiHelper.clearLogin(HmSearchListingsActivity.this);
			return;
		}

		// SELECT_PREFIX is static, so every instance overwrites it with the same resource text.
		SELECT_MIN    = getString(R.string.hm_select_min).toUpperCase();
		SELECT_MAX    = getString(R.string.hm_select_max).toUpperCase();
		SELECT_PREFIX = getString(R.string.hm_select_prefix).toUpperCase();

		mStateManager = HmApplication.getInstance().getStateManager();

		setContentView(R.layout.activity_listing_list);

		IMMLeaks.fixFocusedViewLeak(this.getApplication());

		// Registers this activity for network-restored callbacks, which arrive in
		// onNetworkAvailable.
		addRestoreNetworkListener(this);

        /*
            Return if we can't use Play Services
         */
		HmLog.d(TAG, "OnCreate", "yyyyy - Testing Play Services");
		// If Play Services is unavailable, the method returns after the layout is set but before
		// the criteria, fragment and flyout controls are set up.
		GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
		if (availability.isGooglePlayServicesAvailable(getApplicationContext()) != ConnectionResult.SUCCESS)
		{
			return;
		}
		HmLog.d(TAG, "OnCreate", "yyyyy - Passed Play Services Test");

		titles = new String[] { "", getString(R.string.hm_sort), getString(R.string.hm_saved_searches) };
		commands = new String[] { getString(R.string.hm_save), getString(R.string.hm_cancel), "" };

		// Resolves the criteria in order: the intent extra, then the listing manager's current
		// criteria, then a fresh empty HmSearchCriteria. The result is always registered back with
		// the manager, so the flyout and the manager share one object.
		mSearchCriteria = (HmSearchCriteria) getIntent().getSerializableExtra(KEY_SEARCH_CRITERIA);

		if (mSearchCriteria == null)
		{
			mSearchCriteria = HmApplication.getInstance().getListingManager().getCurrentSearchCriteria();
			if (mSearchCriteria == null)
				mSearchCriteria = new HmSearchCriteria();
		}
		HmApplication.getInstance().getListingManager().setCurrentSearchCriteria(mSearchCriteria);

		HmOnboardingManager onboardingManager = HmApplication.getInstance().getOnboardingManager();
		// Reaching this screen marks onboarding as complete.
		onboardingManager.setOnboardingComplete(true);

		FragmentManager     fragmentManager     = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		HmLog.d(TAG, "OnCreate", "yyyyy - Checking listing activity");
		// After a recreation, the fragment manager already holds the listing fragment, and reusing
		// it avoids adding a second copy into the same container.
		mFragment = (HmListingFragment) fragmentManager.findFragmentById(R.id.hm_search_listings_layout);
		if (mFragment == null)
		{
			HmLog.d(TAG, "OnCreate", "yyyyy - Creating listing activity");
			mFragment = HmListingFragment.newInstance(mSearchCriteria);

			fragmentTransaction.add(R.id.hm_search_listings_layout, mFragment);
			fragmentTransaction.commit();

			HmLog.d(TAG, "OnCreate", "yyyyy - Committed listing activity");
		}

		mDrawerLayout = getDrawerLayout();

		// The flyout layout is inflated into the drawer. findControls must run before
		// setListeners, because setListeners attaches to the views it found.
		drawerRoot = setRightMenuView(R.layout.flyout_listings_filter);
		findControls(drawerRoot);
		setListeners();

		// Swallow touches so they don't reach the views behind the flyout
		drawerRoot.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});

		unlockMenu();

        // Starts with the filter panel visible and the sort, saved-search and dual-picker
        // containers hidden.
        sortFilterContainer.setVisibility(View.VISIBLE);
        filterContainer.setVisibility(View.VISIBLE);

        sortContainer.setVisibility(View.INVISIBLE);
        savedSearchContainer.setVisibility(View.INVISIBLE);
        dualListItemsContainer.setVisibility(View.INVISIBLE);

		// Must run after SELECT_MIN and SELECT_MAX are set, because every list begins with a
		// header row built from them.
		buildTypeLists();

		// Posting defers the width change until the view's message queue runs, after the drawer
		// view has been attached.
		DrawerRunnable drawerRunnable = new DrawerRunnable(this);
		drawerRoot.post(drawerRunnable);

		// A stored state of -1 means no choice yet and defaults to 0, the list view. 1 means the
		// map view.
		if (getListMapState() == -1)
			HmApplication.getInstance().getStateManager().setListMapState(0);
	}

	/**
	 * Most controls are looked up inside the flyout root. The more image and the list/map toggle
	 * texts come from the activity layout through findViewById. The saved-search fragment is found
	 * by id and may be null.
	 */
	private void findControls(View drawerRoot)
	{
		filterContainer      = (RelativeLayout) drawerRoot.findViewById(R.id.flyout_filter_container);
		sortContainer        = (LinearLayout) drawerRoot.findViewById(R.id.flyout_sort_container);
		savedSearchContainer = (FrameLayout) drawerRoot.findViewById(R.id.flyout_saved_search_container);

		sortFilterContainer = (LinearLayout) drawerRoot.findViewById(R.id.sort_filter_container);

		listItemsContainer = (LinearLayout) drawerRoot.findViewById(R.id.list_items_container);
		dualListItemsContainer = (LinearLayout) drawerRoot.findViewById(R.id.dual_list_items_container);

		flyoutTitle = (RelativeLayout) drawerRoot.findViewById(R.id.hm_flyout_title_bar);
		commandTextView = (HmTextView) drawerRoot.findViewById(R.id.hm_filter_command_textview);
		
		clearButton = (HmFontButton) drawerRoot.findViewById(R.id.hm_listing_flyout_reset_button);
		applyButton = (HmFontButton) drawerRoot.findViewById(R.id.hm_listing_flyout_apply_button);

		dualListDone = (HmFontButton) drawerRoot.findViewById(R.id.hm_filter_dual_list_header_done);
		dualTitle = (HmTrackingTextView) drawerRoot.findViewById(R.id.hm_filter_dual_list_header_text);
		singleListDone = (HmFontButton) drawerRoot.findViewById(R.id.hm_filter_single_list_header_done);

		sortNoneCheckBox = (CheckBox) drawerRoot.findViewById(R.id.hm_sort_none_checkBox);
		sortHighLowCheckBox = (CheckBox) drawerRoot.findViewById(R.id.hm_sort_rent_highest_to_lowest_checkBox);
		sortLowHighCheckBox = (CheckBox) drawerRoot.findViewById(R.id.hm_sort_rent_lowest_to_highest_checkBox);
		sortHomeMeDaysCheckBox = (CheckBox) drawerRoot.findViewById(R.id.hm_sort_days_on_homeme_checkBox);

		sortNoneLayout = (LinearLayout) drawerRoot.findViewById(R.id.hm_sort_none_layout);
		sortHighLowLayout = (LinearLayout) drawerRoot.findViewById(R.id.hm_sort_rent_highest_to_lowest_layout);
		sortLowHighLayout = (LinearLayout) drawerRoot.findViewById(R.id.hm_sort_rent_lowest_to_highest_layout);
		sortHomeMeDaysLayout = (LinearLayout) drawerRoot.findViewById(R.id.hm_sort_days_on_homeme_layout);

		footageLayout = (RelativeLayout) drawerRoot.findViewById(R.id.hm_filter_square_footage_layout);
		footageTextView = (HmTextView) drawerRoot.findViewById(R.id.hm_filter_flyout_footage_text);
		
		rentLayout = (RelativeLayout) drawerRoot.findViewById(R.id.hm_filter_rent_layout);
		rentTextView = (HmTextView) drawerRoot.findViewById(R.id.hm_filter_flyout_rent_text);
		
		bedroomLayout = (RelativeLayout) drawerRoot.findViewById(R.id.hm_filter_bedroom_layout);
		bedroomTextView = (HmTextView) drawerRoot.findViewById(R.id.hm_filter_flyout_bedrooms_text);
		
		bathroomLayout = (RelativeLayout) drawerRoot.findViewById(R.id.hm_filter_bathroom_layout);
		bathroomTextView = (HmTextView) drawerRoot.findViewById(R.id.hm_filter_flyout_bathrooms_text);
		
		catSwitch = (SwitchCompat) drawerRoot.findViewById(R.id.hm_filter_flyout_cat_switch);
		dogSwitch = (SwitchCompat) drawerRoot.findViewById(R.id.hm_filter_flyout_dog_switch);

		choiceLeftListView = (ListView) drawerRoot.findViewById(R.id.flyout_left_choice_listview);
		choiceRightListView = (ListView) drawerRoot.findViewById(R.id.flyout_right_choice_listview);

		filterSortTitle = (HmTextView) drawerRoot.findViewById(R.id.hm_filter_sort_title);
		
		filterImageView = (ImageView) findViewById(R.id.hm_listing_more_image);

		nonFavoritesLayout = (LinearLayout) drawerRoot.findViewById(R.id.hm_listing_flyout_filter_non_favorites_layout);

		toggleListText = (TextView) findViewById(R.id.hm_listing_toggle_list_text);
		UiHelper.underlineText(toggleListText);

		toggleMapText  = (TextView) findViewById(R.id.hm_listing_toggle_map_text);
		UiHelper.underlineText(toggleMapText, false);

		// The colour state list reacts to the selected state, so setListMapView only has to toggle
		// setSelected to recolour the two toggles.
		toggleListText.setTextColor(getResources().getColorStateList(R.color.hm_listings_list_map_selector));
		toggleMapText.setTextColor (getResources().getColorStateList(R.color.hm_listings_list_map_selector));
		
		toggleListText.setSelected(true);

		menuFilterImageView   = (ImageView) drawerRoot.findViewById(R.id.hm_listing_menu_filter_image);
		menuSortImageView     = (ImageView) drawerRoot.findViewById(R.id.hm_listing_menu_sort_image);
		menuSavedSearchImageView  = (ImageView) drawerRoot.findViewById(R.id.hm_listing_menu_saved_search_image);

		// Tapping the transparent gap to the left of the flyout closes the drawer.
		drawerRoot.findViewById(R.id.hm_flyout_left_gap).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				closeDrawer();
			}
		});

		mSavedSearchFragment = (HmSavedSearchFragment) getFragmentManager().findFragmentById(R.id.hm_saved_search_fragment);
	}

	/**
	 * filterContainer is non-null only when findControls ran, that is, when onCreate passed the
	 * login and Play Services checks.
	 */
	@Override
	public void onNetworkAvailable()
	{
		if (filterContainer != null)
			initialize();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		HmLog.d(TAG, "onResume", "zyxwv - HmSearchListingsActivity entered");

		// Records this screen's tab index on the state manager.
		getStateManager().mLastToolbarTab = 2;

		clearProcessing();

		mClearOnResume = false;
		if (getStoreManager().getLogin() == null)
		{
			UiHelper.clearLogin(HmSearchListingsActivity.this);
		}
		
		// When the network is down, or Play Services is missing, the fragments are flagged and
		// mHadNetworkFailure is set; initialize is skipped until a later resume or
		// onNetworkAvailable.
		if (!mNetworkAvailable)
		{
			if (mFragment != null)
				mFragment.mNetworkAvailable = false;
			if (mSavedSearchFragment != null)
				mSavedSearchFragment.mNetworkAvailable = false;

			mHadNetworkFailure = true;
		}
		else if (!mPlayServicesAvailable)
		{
			if (mFragment != null)
				mFragment.mPlayServicesAvailable = false;
			if (mSavedSearchFragment != null)
				mSavedSearchFragment.mPlayServicesAvailable = false;

			mHadNetworkFailure = true;
		}
		else
		{
			HmLog.d(TAG, "onResume", "yyyyy - setting tab: " + (getListMapState() == 1 ? "Map" : "List"));
			initialize();
		}
	}

	/**
	 * Fetches tours and copies the criteria into the flyout. After an earlier failure it
	 * re-initializes both fragments once and clears the flag. Finally it applies the stored
	 * list/map state, which also reaches the listing fragment.
	 */
	private void initialize()
	{
		getTours();
		setInitialData();

		if (mHadNetworkFailure)
		{
			if (mFragment != null)
				mFragment.initialize();
			if (mSavedSearchFragment != null)
				mSavedSearchFragment.initialize();

			mHadNetworkFailure = false;
		}

		setListMapView(getListMapState());
	}

	@Override
	protected void onPause()
	{
		HmLog.d(TAG, "onPause", "zyxwv - HmSearchListingsActivity entered");

		// Cancels pending HTTP requests tagged with TAG before the activity pauses; onStop does
		// the same.
		HmApplication.getInstance().getHttpManager().cancelRequests(TAG);
		super.onPause();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		HmLog.d(TAG, "onStart", "zyxwv - HmSearchListingsActivity entered");

		// The receiver is active only between onStart and onStop, so a logout broadcast sent while
		// the activity is stopped does not finish it.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("homeme-log-out"));
	}

	@Override
	protected void onStop()
	{
		HmLog.d(TAG, "onStop", "zyxwv - HmSearchListingsActivity entered");

		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		HmApplication.getInstance().getHttpManager().cancelRequests(TAG);
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		HmLog.d(TAG, "onDestroy", "zyxwv - HmSearchListingsActivity entered");

		// Drops the fragment references held for event forwarding and back handling.
		mFragment = null;

		selectedFragment = null;
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		HmLog.d(TAG, "onSaveInstanceState", "zyxwv - HmSearchListingsActivity entered");

		super.onSaveInstanceState(outState);
	}

	/**
	 * Returns 0 for list, 1 for map, or -1 when no state has been stored yet.
	 */
	public int getListMapState()
	{
		return mStateManager.getListMapState();
	}

	private void setListeners()
	{
		// dualListDone gets this activity as its listener here, but showDualListContainer replaces
		// that listener each time the picker opens.
		applyButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);

		commandTextView.setOnClickListener(this);

		dualListDone.setOnClickListener(this);
		singleListDone.setOnClickListener(this);

		footageLayout.setOnClickListener(this);
		rentLayout.setOnClickListener(this);
		bedroomLayout.setOnClickListener(this);
		bathroomLayout.setOnClickListener(this);
		
		sortNoneLayout.setOnClickListener(this);
		sortHighLowLayout.setOnClickListener(this);
		sortLowHighLayout.setOnClickListener(this);
		sortHomeMeDaysLayout.setOnClickListener(this);

		catSwitch.setOnCheckedChangeListener(this);
		dogSwitch.setOnCheckedChangeListener(this);

		filterImageView.setOnClickListener(this);

		toggleListText.setOnClickListener(this);
		toggleMapText.setOnClickListener(this);

		menuFilterImageView.setOnClickListener(this);
		menuSortImageView.setOnClickListener(this);
		menuSavedSearchImageView.setOnClickListener(this);
	}

	/**
	 * Fills the eight choice lists. Bedroom and bathroom values come from the config definitions;
	 * when that leaves only the header row (size below 2), the store manager's lists are used
	 * instead. Rent and footage are generated as numeric ranges, from the config's min and max
	 * when present, otherwise from built-in defaults.
	 */
	private void buildTypeLists()
	{
		Integer rentMin = null;
		Integer rentMax = null;

		Integer footageMin = null;
		Integer footageMax = null;

		mBedMin.add(new StandardListViewAdapterObject(SELECT_MIN, (String) null));
		mBedMax.add(new StandardListViewAdapterObject(SELECT_MAX, (String) null));
		mBathMin.add(new StandardListViewAdapterObject(SELECT_MIN, (String) null));
		mBathMax.add(new StandardListViewAdapterObject(SELECT_MAX, (String) null));

		HmConfig definitions = HmApplication.getConfig();
		HmConfigDefinitions configDefinitions = null;

		if (definitions.getEnvironment() != null && definitions.getEnvironment().getDefinitions() != null)
			configDefinitions = (HmConfigDefinitions) definitions.getEnvironment().getDefinitions();

		if (configDefinitions != null)
		{
			if (configDefinitions.getBedroom() != null)
			{
				for(HmIntegerKeyValue value: configDefinitions.getBedroom())
				{
					mBedMin.add(new StandardListViewAdapterObject((String) value.getValue()));
					mBedMax.add(new StandardListViewAdapterObject((String) value.getValue()));
				}
			}

			if (configDefinitions.getBathroom() != null)
			{
				for(HmIntegerKeyValue value: configDefinitions.getBathroom())
				{
					mBathMin.add(new StandardListViewAdapterObject((String) value.getValue()));
					mBathMax.add(new StandardListViewAdapterObject((String) value.getValue()));
				}
			}

			if (configDefinitions.getRent() != null)
			{
				rentMin = configDefinitions.getRent().getMin();
				rentMax = configDefinitions.getRent().getMax();
			}

			if (configDefinitions.getSquare_footage() != null)
			{
				footageMin = configDefinitions.getSquare_footage().getMin();
				footageMax = configDefinitions.getSquare_footage().getMax();
			}
		}

		// Size below 2 means only the SELECT header was added, because the config had no bedroom
		// definitions.
		if ( mBedMax.size() < 2 )
		{
			for ( String beds : getStoreManager().getBedroomList() )
			{
				mBedMin.add( new StandardListViewAdapterObject( beds ) );
				mBedMax.add( new StandardListViewAdapterObject( beds ) );
			}
		}

		if ( mBathMax.size() < 2 )
		{
			for ( String baths : getStoreManager().getBathroomList() )
			{
				mBathMin.add( new StandardListViewAdapterObject( baths ) );
				mBathMax.add( new StandardListViewAdapterObject( baths ) );
			}
		}

		int rentPrice;

		int rentInterval = 100;

		// Without a configured minimum, rent runs from 100 to 25000. With a minimum, it starts one
		// interval above it, and rentMax comes from the config.
		if (rentMin == null)
		{
			rentPrice = 100;
			rentMax   = 25000;
		}
		else
		{
			rentPrice = rentMin + rentInterval;
		}

		mRentMin = new ArrayList<>();
		mRentMax = new ArrayList<>();

		mRentMin.add(new StandardListViewAdapterObject(SELECT_MIN, (String) null));
		mRentMax.add(new StandardListViewAdapterObject(SELECT_MAX, (String) null));

		int i = 0;
		
		// The step grows with the value: 100 below 2000, 200 from 2000, and 500 from 4000, always
		// checked after the increment. With the defaults this yields 100 to 1900 by 100, 2000 to
		// 3800 by 200, and 4000 to 25000 by 500. Min and max get identical entries, and the
		// do-while adds at least one value even when the start already exceeds the maximum.
		do
		{
			mRentMin.add(new StandardListViewAdapterObject(Helper.currencyFormatNoDecimal(rentPrice), i));
			mRentMax.add(new StandardListViewAdapterObject(Helper.currencyFormatNoDecimal(rentPrice), i));
			
			i++;
			rentPrice += rentInterval;
			
			if (rentPrice >= 2000)
				rentInterval = 200;
			if (rentPrice >= 4000)
				rentInterval = 500;
		}
		while (rentPrice <= rentMax);

		int footage;
		int footageInterval = 100;

		// Without a configured minimum, footage runs from 100 to 5000; otherwise it starts one
		// interval above the configured minimum.
		if (footageMin == null)
		{
			footage    = 100;
			footageMax = 5000;
		}
		else
		{
			footage    = footageMin + footageInterval;
		}

		mFootageMin = new ArrayList<>();
		mFootageMax = new ArrayList<>();

		mFootageMin.add(new StandardListViewAdapterObject(SELECT_MIN, (String) null));
		mFootageMax.add(new StandardListViewAdapterObject(SELECT_MAX, (String) null));

		i = 0;
		// Uses the same step rules as rent. With the defaults the max list holds 100 to 5000 and
		// the min list holds 100 to 4500. At 5000 the next value, 5500, exceeds the maximum, so
		// footageHold is added to the max list only. A value keeps the same index in both lists,
		// which the staggered picker relies on.
		do
		{
			int footageHold = footage;

			mFootageMax.add(new StandardListViewAdapterObject(NumberFormat.getIntegerInstance().format(footage), i));

			i++;
			footage += footageInterval;
			
			if (footage >= 2000)
				footageInterval = 200;
			if (footage >= 4000)
				footageInterval = 500;

			// the minimum list omits the largest value
			if (footage <= footageMax )
				mFootageMin.add(new StandardListViewAdapterObject(NumberFormat.getIntegerInstance().format(footageHold), i));
		}
		while (footage <= footageMax);
	}

	/**
	 * Handles bus events. PullToRefresh reloads with the current sort. ReturnSearchCriteria adopts
	 * the criteria, reloads the list or the map depending on which toggle is selected, refreshes
	 * the flyout and closes it. SetSearchCriteria adopts the criteria and shows the filter panel
	 * without reloading. Any other signal is forwarded to the listing fragment.
	 */
	@Override
	@Subscribe
	public void onEvent(GenericEvent event)
	{
		super.onEvent(event);

		HmLog.d(TAG, "onEvent", "GenericEvent: ");
		switch (event.signalText)
		{
			case "PullToRefresh":
				reloadListingsFromPull(mSort);
				break;

			case "ReturnSearchCriteria":
				HmSearchCriteria savedSearch = (HmSearchCriteria) event.object;

				if (savedSearch != null)
				{
					mSearchCriteria = savedSearch;
					HmApplication.getInstance().getListingManager().setCurrentSearchCriteria(savedSearch);

					if (toggleListText.isSelected())
						reloadListings(mSort);
					else
						reloadMap();

					setInitialData();
					closeDrawer();
				}
				break;

			case "SetSearchCriteria":
				savedSearch = (HmSearchCriteria) event.object;

				if (savedSearch != null)
				{
					mSearchCriteria = savedSearch;
					HmApplication.getInstance().getListingManager().setCurrentSearchCriteria(savedSearch);
					setInitialData();
					setFlyoutPanel(FLYOUT_PANEL_FILTER);
				}
				break;

			default:
				if (mFragment != null)
					mFragment.onEvent(event);
				break;
		}
    }

	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//  For hardware back button handling

	private HmBaseFragment selectedFragment;

	/**
	 * Supports the back-handler interface; the fragment that registers itself here is returned by
	 * getSelectedFragment.
	 */
	@Override
	public void setSelectedFragment(HmBaseFragment selectedFragment)
	{
		this.selectedFragment = selectedFragment;
	}


	@Override
	public HmBaseFragment getSelectedFragment()
	{
		return selectedFragment;
	}

	/**
	 * Finds the first non-header row whose label, reduced to its digits, equals the number; for
	 * example "1,500" becomes 1500. The header at index 0 is never matched, so the result is
	 * either at least 1 or -1, which is why callers test for > 0.
	 */
	private int indexOfNumeric(List<StandardListViewAdapterObject> list, int number)
	{
		for (int ndx = 0; ndx < list.size(); ndx++)
		{
			StandardListViewAdapterObject value = list.get(ndx);
			// Any entry other than a select row is reduced to its digits before parsing.
			String val = value.getText();
			
			if (!val.startsWith(SELECT_PREFIX))
			{
				int intVal = Integer.parseInt(val.replaceAll("[^0-9]", ""));
				if (number == intVal)
				{
					return ndx;
				}
			}
		}
		
		return -1;
	}

	/**
	 * The studio label matches the stored room "0". Every other label must equal the room string
	 * exactly, so a top value shown as "4+" is found only when the caller passes "4+".
	 */
	private int indexOfRoom(List<StandardListViewAdapterObject> list, String room)
	{
		for (int ndx = 0; ndx < list.size(); ndx++)
		{
			StandardListViewAdapterObject value = list.get(ndx);
			String val = value.getText();
			
			if (!val.toLowerCase().startsWith(SELECT_PREFIX))
			{
				if (val.toLowerCase().equals(getString(R.string.hm_studio).toLowerCase())) 
				{
					if (room.equals("0"))
					{
						return ndx;
					}
				}
				else
				{
					if (val.equals(room))
					{
						return ndx;
					}
				}
			}
		}
		
		return -1;
	}

	/**
	 * Rebuilds the filter panel from mSearchCriteria. For each of rent, footage, bedrooms and
	 * bathrooms it clears the list selections, resets the label, and reselects the stored pair
	 * only when both ends are found. A partly matching pair leaves that filter showing as
	 * unselected or Any.
	 */
	private void setInitialData()
	{
		if (filterContainer.getVisibility() != View.VISIBLE)
		{
			filterContainer.setVisibility(View.VISIBLE);

			sortContainer.setVisibility(View.INVISIBLE);
			savedSearchContainer.setVisibility(View.INVISIBLE);
		}
		
		clearSelected(mRentMin);
		clearSelected(mRentMax);
		
		rentTextView.setText(getResources().getString(R.string.hm_not_selected));
		
		// Price and footage must hold exactly two values, [min, max]; any other size leaves the
		// filter unselected.
		if ( mSearchCriteria.getPrice() != null && mSearchCriteria.getPrice().size() == 2 )
		{
			int minNdx = indexOfNumeric(mRentMin, mSearchCriteria.getPrice().get(0));
			int maxNdx = indexOfNumeric(mRentMax, mSearchCriteria.getPrice().get(1));

			if (minNdx > 0 && maxNdx > 0)
			{
				mRentMin.get(minNdx).setSelected(true);
				mRentMax.get(maxNdx).setSelected(true);

				rentTextView.setText(getRange(mRentMin, mRentMax, null));
			}
		}

		clearSelected(mFootageMin);
		clearSelected(mFootageMax);
		
		footageTextView.setText(getResources().getString(R.string.hm_not_selected));
		
		if (mSearchCriteria.getSquare_footage() != null && mSearchCriteria.getSquare_footage().size() == 2)
		{
			int minNdx = indexOfNumeric(mFootageMin, mSearchCriteria.getSquare_footage().get(0));
			int maxNdx = indexOfNumeric(mFootageMax, mSearchCriteria.getSquare_footage().get(1));

			if (minNdx > 0 && maxNdx > 0)
			{
				mFootageMin.get(minNdx).setSelected(true);
				mFootageMax.get(maxNdx).setSelected(true);

				footageTextView.setText(getRange(mFootageMin, mFootageMax, getString(R.string.hm_sqft)));
			}
		}

		clearSelected(mBedMin);
		clearSelected(mBedMax);
		
		bedroomTextView.setText(getResources().getString(R.string.hm_any));
		
		if (mSearchCriteria.getBedroom_count() != null && mSearchCriteria.getBedroom_count().size() == 2)
		{
			// A stored maximum of "4" bedrooms is looked up as "4+", the label indexOfRoom must
			// match exactly. Bathrooms do the same with "3".
			String valMax = mSearchCriteria.getBedroom_count().get(1);
			valMax += valMax.equals("4") ? "+" : "";
			
			int minNdx = indexOfRoom(mBedMin, mSearchCriteria.getBedroom_count().get(0));
			int maxNdx = indexOfRoom(mBedMax, valMax);

			if (minNdx > 0 && maxNdx > 0)
			{
				mBedMin.get(minNdx).setSelected(true);
				mBedMax.get(maxNdx).setSelected(true);

				bedroomTextView.setText(getRange(mBedMin, mBedMax, getString(R.string.hm_bdr)));
			}
		}

		clearSelected(mBathMin);
		clearSelected(mBathMax);
		bathroomTextView.setText(getResources().getString(R.string.hm_any));
		
		if (mSearchCriteria.getBathroom_count() != null && mSearchCriteria.getBathroom_count().size() == 2)
		{
			String valMax = mSearchCriteria.getBathroom_count().get(1);
			valMax += valMax.equals("3") ? "+" : "";
			
			int minNdx = indexOfRoom(mBathMin, mSearchCriteria.getBathroom_count().get(0));
			int maxNdx = indexOfRoom(mBathMax, valMax);

			if (minNdx > 0 && maxNdx > 0)
			{
				mBathMin.get(minNdx).setSelected(true);
				mBathMax.get(maxNdx).setSelected(true);

				bathroomTextView.setText(getRange(mBathMin, mBathMax, getString(R.string.hm_bath)));
			}
		}

		// setChecked notifies onCheckedChanged when the state changes, which writes the value back
		// into mSearchCriteria. A null pet flag can therefore become an explicit false.
		boolean catState = mSearchCriteria.getAllows_cats() != null && mSearchCriteria.getAllows_cats();
		catSwitch.setChecked(catState);

		boolean dogState = (mSearchCriteria.getAllows_dogs() != null) && mSearchCriteria.getAllows_dogs();
		dogSwitch.setChecked(dogState);
	}

	/**
	 * Builds an intent without criteria; onCreate then falls back to the listing manager's current
	 * criteria or a new one.
	 */
	public static Intent getIntent(Context context)
	{
		return new Intent(context.getApplicationContext(), HmSearchListingsActivity.class);
	}

	/**
	 * For request codes 401 and 402, a result flagged KEY_MODIFIED carries an updated listing. Its
	 * transient state is rebuilt before the fragment updates that listing's favourite state.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		HmLog.d(TAG, "onActivityResult", "Entering");

		if (mFragment != null)
			mFragment.mReturningToActivity = true;

		mClearOnResume = true;
		super.onActivityResult(requestCode, resultCode, data);
		
		if ((requestCode == 401 || requestCode == 402))
		{
			boolean modified = data != null && data.getBooleanExtra("KEY_MODIFIED", false);
			if (modified)
			{
				HmListing listing = (HmListing) data.getSerializableExtra(HmPropertyViewActivity.KEY_LISTING);
				if (listing != null)
					listing.recreateTransient();

				if (mFragment != null && listing != null)
					mFragment.updateFavorite(listing);
			}
		}
	}

    /**
     * Fetches the saved searches first, so the listener can update a search with the same name
     * instead of adding a duplicate. It passes the current criteria reference along.
     */
    private void UpdateOrAddSavedSearch(String savedSearchName)
    {
	    HmApplication.getInstance().getListingManager().getSavedSearches(new SavedSearchAddOrUpdateListener(this, savedSearchName, mSearchCriteria), TAG);
    }

	/**
	 * Names the current criteria and adds it as a new saved search. On success the saved-search
	 * fragment reloads.
	 */
	private void saveSearch(String searchName)
	{
		mSearchCriteria.setName(searchName);
		HmApplication.getInstance().getListingManager().addSavedSearch(mSearchCriteria, new SavedSearchCompletionListener(this));
	}

	private void closeDualListDrawer()
	{
		sortFilterContainer.setVisibility(View.VISIBLE);
		dualListItemsContainer.setVisibility(View.GONE);
		isShowingListItems = false;
	}

	/**
	 * Back closes the dual picker first, then the open drawer, and only then leaves the activity.
	 */
	@Override
	public void onBackPressed()
	{
		if (isShowingListItems)
			closeDualListDrawer();
		else if (mDrawerLayout.isDrawerOpen(GravityCompat.END))
			closeDrawer();
		else
			super.onBackPressed();
	}

	/**
	 * Toggles the end-side drawer; it does nothing if the drawer layout is null.
	 */
	private void handleFilterClick()
	{
		if (mDrawerLayout != null)
		{
			if (mDrawerLayout.isDrawerOpen(GravityCompat.END))
				closeDrawer();
			else
				mDrawerLayout.openDrawer(GravityCompat.END);
		}
	}

	/**
	 * Adds an always-visible Filter action whose id is generated here, so the click listener
	 * compares against mFilterId rather than a resource id.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        mFilterId = View.generateViewId();
		MenuItem item = menu.add(Menu.NONE, mFilterId, 50, "Filter");
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setIcon(R.drawable.hm_listing_filter_icon);

		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				if (item.getItemId() == mFilterId)
				{
					handleFilterClick();
					return true;
				}

				return false;
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The pet switches write into mSearchCriteria immediately; listings change only on the next
	 * Apply or other reload.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		switch (buttonView.getId())
		{
			case R.id.hm_filter_flyout_cat_switch:
				mSearchCriteria.setAllows_cats(isChecked);
				break;

			case R.id.hm_filter_flyout_dog_switch:
				mSearchCriteria.setAllows_dogs(isChecked);
				break;

			default:break;
		}
	}

	// 0 = list, 1 = map
	private void setListMapView(int listMapEnum)
	{
		// Exactly one toggle becomes selected and underlined (0 list, 1 map), and the listing
		// fragment switches its view to match.
		toggleListText.setSelected(listMapEnum == 0);
		toggleMapText.setSelected (listMapEnum == 1);

		UiHelper.underlineText(toggleListText, toggleListText.isSelected());
		UiHelper.underlineText(toggleMapText , toggleMapText .isSelected());

		if (mFragment != null)
			mFragment.setListMapView(listMapEnum);
	}

	@Override
	public void onClick(View v)
	{
		// Actions guarded by checkNetworkAndShowError run only when it returns false. The toggles,
		// Apply, the sort rows and Save all pass through it.
		switch (v.getId())
		{
			case R.id.hm_listing_toggle_list_text:
				if (!checkNetworkAndShowError())
					setListMapView(0);
				break;

			case R.id.hm_listing_toggle_map_text:
				if (!checkNetworkAndShowError())
					setListMapView(1);
				break;

			case R.id.hm_listing_more_image:
				setFlyoutPanel(FLYOUT_PANEL_FILTER);
				handleFilterClick();
				break;

			case R.id.hm_listing_menu_filter_image:
				HmLog.d(TAG, "onClick", "filter image");
				setFlyoutPanel(FLYOUT_PANEL_FILTER);
				break;

			case R.id.hm_listing_menu_sort_image:
				HmLog.d(TAG, "onClick", "sort image");
				setFlyoutPanel(FLYOUT_PANEL_SORT);
				break;

			case R.id.hm_listing_menu_saved_search_image:
				HmLog.d(TAG, "onClick", "sort image");
				setFlyoutPanel(FLYOUT_PANEL_SAVED_SEARCH);
				break;

			case R.id.hm_filter_command_textview:
				String name;

				// The command text depends on the panel: on the filter panel it prompts for a name
				// and saves; on the sort panel it closes the drawer; on the saved-search panel it
				// is hidden and does nothing.
				switch (mCurrentPanel)
				{
					case FLYOUT_PANEL_FILTER:
						name = (mSearchCriteria == null) ? "" : mSearchCriteria.getName();
						name = (name == null) ? "" : mSearchCriteria != null ? mSearchCriteria.getName() : null;
						if (!checkNetworkAndShowError())
							promptAndSaveFilter(name);
						break;

					case FLYOUT_PANEL_SORT:
						closeDrawer();
						break;

					case FLYOUT_PANEL_SAVED_SEARCH:
						break;
				}
				break;

			// Each filter row sets listTypeEnum and the picker title before opening the picker.
			// Footage and rent open staggered, so the chosen maximum must sit at least one index
			// above the minimum.
			case R.id.hm_filter_bedroom_layout:
				listTypeEnum = ListTypeEnum.BEDROOM;
				dualTitle.setText(getResources().getString(R.string.hm_bedrooms));
				showDualListContainer(mBedMin, mBedMax, false);
				break;

			case R.id.hm_filter_bathroom_layout:
				listTypeEnum = ListTypeEnum.BATHROOM;
				dualTitle.setText(getResources().getString(R.string.hm_bathrooms));
				showDualListContainer(mBathMin, mBathMax, false);
				break;

			case R.id.hm_filter_square_footage_layout:
				listTypeEnum = ListTypeEnum.SQUARE_FOOTAGE;
				dualTitle.setText(getResources().getString(R.string.hm_square_footage));
				showDualListContainer(mFootageMin, mFootageMax, true);
				break;

			case R.id.hm_filter_rent_layout:
				listTypeEnum = ListTypeEnum.RENT;
				dualTitle.setText(getResources().getString(R.string.hm_rent));
				showDualListContainer(mRentMin, mRentMax, true);
				break;

			// Reset keeps only the location query q, replaces and re-registers the criteria, and
			// refreshes the panel. Listings change only after Apply.
			case R.id.hm_listing_flyout_reset_button:
				String currentLocation = null;

				if (mSearchCriteria != null)
					currentLocation = mSearchCriteria.getQ();

				mSearchCriteria = new HmSearchCriteria();

				if (currentLocation != null)
					mSearchCriteria.setQ(currentLocation);

				HmApplication.getInstance().getListingManager().setCurrentSearchCriteria(mSearchCriteria);
				setInitialData();
				break;

			// Apply passes a null sort, so the list reload keeps the fragment's current sort. In
			// map mode the map is reloaded instead.
			case R.id.hm_listing_flyout_apply_button:
				if (!checkNetworkAndShowError())
				{
					if (toggleListText.isSelected())
						reloadListings(null);
					else
						reloadMap();

					closeDrawer();
				}
				break;

			case R.id.hm_sort_none_layout:
				if (!checkNetworkAndShowError())
					updateSort(HmSortEnum.HM_SORT_NONE_ENUM);
				break;

			case R.id.hm_sort_rent_lowest_to_highest_layout:
				if (!checkNetworkAndShowError())
					updateSort(HmSortEnum.HM_SORT_LOWEST_PRICE_ENUM);
				break;

			case R.id.hm_sort_rent_highest_to_lowest_layout:
				if (!checkNetworkAndShowError())
					updateSort(HmSortEnum.HM_SORT_HIGHEST_PRICE_ENUM);
				break;

			case R.id.hm_sort_days_on_homeme_layout:
				if (!checkNetworkAndShowError())
					updateSort(HmSortEnum.HM_SORT_DATE_LISTED_ENUM);
				break;

			default:
				super.onClick(v);
				break;
		}
	}

	/**
	 * A name that is empty after trimming opens an alert whose Continue button reopens this prompt
	 * with the original default name. Any other name goes to UpdateOrAddSavedSearch. The typed
	 * text is read from the stored dialog field.
	 */
	private void promptAndSaveFilter(final String name)
	{
		mFilterNameDialog = HmInputDialog.newInstance(getString(R.string.hm_save_search), "", getString(R.string.hm_save), getString(R.string.hm_cancel))
				.setPositiveClick(new HmInputDialog.OnDialogClick()
				{
					@Override
					public void onClick()
					{
						String savedSearchName = mFilterNameDialog.mInputText;

						HmLog.d(TAG, "onActivityResult", "Saved search name: " + savedSearchName);
						if (Helper.isNullorEmpty(savedSearchName.trim()))
						{
							HmAlertDialog.newInstance(getString(R.string.hm_saved_searches), getString(R.string.hm_saved_search_not_empty_message)).setPositiveText(getString(R.string.hm_continue)).setPositiveClick(new HmAlertDialog.OnDialogClick()
							{
								@Override
								public void onClick()
								{
									promptAndSaveFilter(name);
								}
							}).show(HmSearchListingsActivity.this);
						}
						else
						{
							UpdateOrAddSavedSearch(savedSearchName);
						}
					}
				})
				.setNegativeClick(new HmInputDialog.OnDialogClick()
				{
					@Override
					public void onClick()
					{
						// Do nothing
					}
				})
				.setHintText(getString(R.string.hm_enter_here))
				.setDefaultText(name)
				.show(this);
	}

	/**
	 * setCheckBox also closes the drawer, so choosing a sort ticks its box, closes the flyout and
	 * reloads the list with that sort.
	 */
	public void updateSort(HmSortEnum sort)
	{
		mSort = sort;
		setCheckBox(sort);

		reloadListings(sort);
	}

	public void reloadMap()
    {
	    if (mFragment != null)
		    mFragment.loadInitialMapListingsFromApi(false);
    }

	/**
	 * Clears the fragment's cache before loading. A null sort leaves the fragment's current sort
	 * unchanged.
	 */
	public void reloadListings(HmSortEnum sortSelected)
	{
		if (mFragment != null)
		{
			mFragment.clearCache();

			if (sortSelected != null)
				mFragment.setCurrentSort(sortSelected);

			HmLog.d(TAG, "reloadListings", "xasdf - loadInitialListingsFromApi");
			mFragment.loadInitialListingsFromApi();
		}
	}

	/**
	 * Blocks touch events and re-prepares the fragment for the API before loading. Unlike
	 * reloadListings, it does not clear the cache.
	 */
	public void reloadListingsFromPull(HmSortEnum sortSelected)
	{
		if (mFragment != null)
		{
			HmLog.d(TAG, "reloadListingsFromPull", "Entering");

			blockTouchEvents();
			mFragment.initForApi();

			if (sortSelected != null)
				mFragment.setCurrentSort(sortSelected);

			mFragment.loadListingsFromApi(1, false, true);
		}
	}

	/**
	 * panel must be 0, 1 or 2, because it indexes titles and commands directly; any other value
	 * throws at those lookups. The picker closes only when leaving the filter panel. Exactly one
	 * container and one menu icon end up visible or selected.
	 */
	public void setFlyoutPanel(int panel)
	{
        if (panel != FLYOUT_PANEL_FILTER && isShowingListItems)
            closeDualListDrawer();

		mCurrentPanel = panel;

		switch (panel)
		{
			case FLYOUT_PANEL_FILTER:
				commandTextView.setVisibility(View.VISIBLE);
				break;

			case FLYOUT_PANEL_SORT:
				commandTextView.setVisibility(View.VISIBLE);
				break;

			case FLYOUT_PANEL_SAVED_SEARCH:
				commandTextView.setVisibility(View.GONE);
				break;

			default:
				break;
		}

		menuFilterImageView.setSelected(panel == FLYOUT_PANEL_FILTER);
		menuSortImageView.setSelected(panel == FLYOUT_PANEL_SORT);
		menuSavedSearchImageView.setSelected(panel  == FLYOUT_PANEL_SAVED_SEARCH);

		filterContainer.setVisibility     (panel == FLYOUT_PANEL_FILTER ? View.VISIBLE : View.GONE);
		sortContainer.setVisibility       (panel == FLYOUT_PANEL_SORT ? View.VISIBLE : View.GONE);
		savedSearchContainer.setVisibility(panel == FLYOUT_PANEL_SAVED_SEARCH ? View.VISIBLE : View.GONE);

		filterSortTitle.setText(titles[panel]);
		commandTextView.setText (commands[panel]);
	}

	/**
	 * Builds a label from each list's selected index. If neither list has a selection, the result
	 * is "not selected"; if both headers are selected, it is "Any". Otherwise a missing or header
	 * side falls back to the first value (index 1) or the last value. For example, start 2 and end
	 * -1 gives the text at 2, " - ", the last text, then the suffix. Equal indexes show one value,
	 * and a studio end drops the suffix.
	 */
	private String getRange(List<StandardListViewAdapterObject> startList, List<StandardListViewAdapterObject> endList, String suffix)
	{
		int startPos = getPositionSelected(startList);
		int endPos   = getPositionSelected(endList);

		String text;

		if (startPos == -1 && endPos == -1)
		{
			text = getResources().getString(R.string.hm_not_selected);
		}
		else if (startPos == 0 && endPos == 0)
		{
			text = getResources().getString(R.string.hm_any);
		}
		else
		{
			if (startPos < 1)
				startPos = 1;
			if (endPos   < 1)
				endPos   = endList.size() - 1;
			
			String endText = endList.get(endPos).getText();
			
			if (endText.toLowerCase().equals(getString(R.string.hm_studio).toLowerCase()))
				suffix = null;

			text = startList.get(startPos).getText() + (startPos == endPos ? "" : " - " + endText) + (Helper.hasData(suffix) ? " " + suffix : "");
		}

		return text;
	}

	/**
	 * Hides the panels and shows the picker, with new adapters over the given lists each time. The
	 * adapters share item objects with these lists, so selections persist between openings. The
	 * Done listener set here replaces the one from setListeners, and it captures this call's lists
	 * and stagger flag.
	 */
	private void showDualListContainer(final List<StandardListViewAdapterObject> values1,
			final List<StandardListViewAdapterObject> values2,
			final boolean staggerLists)
	{
		isShowingListItems = true;

		sortFilterContainer.setVisibility(View.INVISIBLE);
		listItemsContainer.setVisibility (View.INVISIBLE);
		dualListItemsContainer.setVisibility(View.VISIBLE);

		final ChoiceAdapter leftAdapter = new ChoiceAdapter(this, R.id.hm_flyout_dual_item_textview, values1, R.layout.filter_dual_choice_listview_item);
		final ChoiceAdapter rightAdapter = new ChoiceAdapter(this, R.id.hm_flyout_dual_item_textview, values2, R.layout.filter_dual_choice_listview_item);

		choiceLeftListView.setAdapter (leftAdapter);
		choiceRightListView.setAdapter(rightAdapter);

		dualListDone.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				List<Integer> values = new ArrayList<>();
				List<String> rooms = new ArrayList<>();

				// Neither side picked (both below 1) clears the criteria field. Otherwise an
				// unpicked minimum falls back to the first value and an unpicked maximum to the
				// last. With the default footage lists, picking only a minimum of 500 stores [500,
				// 5000].
				switch (listTypeEnum)
				{
				case SQUARE_FOOTAGE:
					footageTextView.setText(getRange(values1, values2, getString(R.string.hm_sqft)));

					int val1Pos = getPositionSelected(values1);
					int val2Pos = getPositionSelected(values2);

					int val1;
					int val2;

					if (val1Pos < 1 && val2Pos < 1)
						mSearchCriteria.setSquare_footage(null);
					else
					{
						val1 = val1Pos > 0 ? Integer.parseInt(values1.get(val1Pos == 0 ? 1 : val1Pos).getText().replaceAll("[^0-9]", "")) : Integer.parseInt(values1.get(1).getText().replaceAll("[^0-9]", ""));
						val2 = val2Pos > 0 ? Integer.parseInt(values2.get(val2Pos == 0 ? values2.size() - 1 : val2Pos).getText().replaceAll("[^0-9]", "")) : Integer.parseInt(values2.get(values2.size() - 1).getText().replaceAll("[^0-9]", ""));

						values.add(val1);
						values.add(val2);

						mSearchCriteria.setSquare_footage(values);
					}
					break;

				case RENT:
					rentTextView.setText(getRange(values1, values2, null));

					int val1PosRent = getPositionSelected(values1);
					int val2PosRent = getPositionSelected(values2);

					int val1Rent;
					int val2Rent;

					if (val1PosRent < 1 && val2PosRent < 1)
						mSearchCriteria.setPrice(null);
					else
					{
						val1Rent = val1PosRent > 0 ? Integer.parseInt(values1.get(val1PosRent == 0 ? 1 : val1PosRent).getText().replaceAll("[^0-9]", "")) : Integer.parseInt(values1.get(1).getText().replaceAll("[^0-9]", ""));
						val2Rent = val2PosRent > 0 ? Integer.parseInt(values2.get(val2PosRent == 0 ? values2.size() - 1 : val2PosRent).getText().replaceAll("[^0-9]", "")) : Integer.parseInt(values2.get(values2.size() - 1).getText().replaceAll("[^0-9]", ""));

						values.add(val1Rent);
						values.add(val2Rent);

						mSearchCriteria.setPrice(values);
						
						rentTextView.setText(getRange(values1, values2, null));
					}
					break;

				case BEDROOM:
					bedroomTextView.setText(getRange(values1, values2, getString(R.string.hm_bdr)));

					int val1PosBed = getPositionSelected(values1);
					int val2PosBed = getPositionSelected(values2);

					String room1, room2;

					if (val1PosBed < 1 && val2PosBed < 1)
						mSearchCriteria.setBedroom_count(null);
					else
					{
						// Bedrooms are stored from positions, not labels: position n becomes n -
						// 1. With lists of header, Studio, 1, 2, 3, 4+, position 1 stores "0" and
						// position 3 stores "2". An unpicked minimum stores "0".
						room1 = val1PosBed > 0 ? Integer.toString(val1PosBed  == 0 ? 1 : val1PosBed  - 1) : Integer.toString(0);
						// An unpicked maximum is stored as the value of the last position.
						room2 = val2PosBed > 0 ? Integer.toString(val2PosBed  == 0 ? 1 : val2PosBed  - 1) : Integer.toString(values2.size() - 2);

						rooms.add(room1);
						rooms.add(room2);

						mSearchCriteria.setBedroom_count(rooms);
					}
					break;

				case BATHROOM:
					bathroomTextView.setText(getRange(values1, values2, getString(R.string.hm_bath)));

					int val1PosBath = getPositionSelected(values1);
					int val2PosBath = getPositionSelected(values2);

					String bath1, bath2;

					if (val1PosBath < 1 && val2PosBath < 1)
						mSearchCriteria.setBathroom_count(null);
					else
					{
						// Bathrooms are stored as the label text itself. An unpicked side falls
						// back to the first or last label.
						bath1 = val1PosBath > 0 ? values1.get(val1PosBath == 0 ? 1 : val1PosBath).getText() : values1.get(1).getText();
						bath2 = val2PosBath > 0 ? values2.get(val2PosBath == 0 ? 1 : val2PosBath).getText() : values2.get(values2.size() - 1).getText();

						rooms.add(bath1);
						rooms.add(bath2);

						mSearchCriteria.setBathroom_count(rooms);
					}
					break;

				default:
					break;
				}
				
				if (listTypeEnum == ListTypeEnum.SQUARE_FOOTAGE)
					footageTextView.setText(getRange(values1, values2, getString(R.string.hm_sqft)));
				else if (listTypeEnum == ListTypeEnum.RENT)
					rentTextView.setText(getRange(values1, values2, null));
				
				// Returns to the filter panel. The criteria already hold the new values, but
				// listings reload only on Apply.
				closeDualListDrawer();
			}
		});

		// Keeps the maximum from falling below the minimum. A header or empty selection on either
		// side imposes no rule. When the right index is below the left index plus the stagger, the
		// right selection moves to that position if it exists. For example, footage with the right
		// side at 3 and a left pick of 5 moves the right side to 6.
		leftAdapter.setOnItemSelected(new OnItemSelected()
		{
			@Override
			public void onSelected(String selectedText)
			{
			}

			@Override
			public void onSelectedObject(StandardListViewAdapterObject object)
			{
				HmLog.d(TAG, "leftAdapter.onSelectedObject", "SEL01 - entering");
				int pos = leftAdapter.getPositionSelected();
				HmLog.d(TAG, "leftAdapter.onSelectedObject", "SEL01 - leftPos: " + pos);

				if (pos < 1)
				{
				}
				else
				{
					int rPos = rightAdapter.getPositionSelected();
					HmLog.d(TAG, "leftAdapter.onSelectedObject", "SEL01 - rightPos: " + rPos);

					if (rPos < 1)
					{
					}
					else
					{
						// keep the right-hand selection at or above the left-hand one
						if (rPos < pos + (staggerLists ? 1 : 0))
						{
							HmLog.d(TAG, "leftAdapter.onSelectedObject", "SEL01 - rightPos < leftPos");

							if (rightAdapter.getItem(rPos) != null)
							{
								rightAdapter.getItem(rPos).setSelected(false);
								HmLog.d(TAG, "leftAdapter.onSelectedObject", "SEL01 - rightAdapter.getItem(rightPos).setSelected(false)");
							}

							if (pos + (staggerLists ? 1 : 0) < rightAdapter.getCount() && rightAdapter.getItem(pos + (staggerLists ? 1 : 0)) != null)
							{
								rightAdapter.getItem(pos + (staggerLists ? 1 : 0)).setSelected(true);
								HmLog.d(TAG, "leftAdapter.onSelectedObject", "SEL01 - rightAdapter.getItem(leftPos).setSelected(true)");
							}

							HmLog.d(TAG, "leftAdapter.onSelectedObject", "SEL01 - rightAdapter.notifyDataSetChanged()");
							rightAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		});

		// Mirrors the left rule: when the new right index is below the left index plus the
		// stagger, the left selection moves to the right index minus the stagger. With stagger and
		// a right pick of 1, that is the header row. The adapter that was clicked refreshes itself
		// afterwards, so only the other adapter is notified here.
		rightAdapter.setOnItemSelected(new OnItemSelected()
		{
			@Override
			public void onSelected(String selectedText)
			{
			}

			@Override
			public void onSelectedObject(StandardListViewAdapterObject object)
			{
				HmLog.d(TAG, "rightAdapter.onSelectedObject", "SEL01 - entering");
				int pos = leftAdapter.getPositionSelected();

				HmLog.d(TAG, "rightAdapter.onSelectedObject", "SEL01 - leftPos: " + pos);

				if (pos < 1)
				{
				}
				else
				{
					int rPos = rightAdapter.getPositionSelected();
					HmLog.d(TAG, "rightAdapter.onSelectedObject", "SEL01 - rightPos: " + rPos);

					if (rPos < 1)
					{
					}
					else
					{
						if (rPos < pos + (staggerLists ? 1 : 0))
						{
							HmLog.d(TAG, "rightAdapter.onSelectedObject", "SEL01 - rightPos < leftPos");

							if (leftAdapter.getItem(pos) != null)
							{
								leftAdapter.getItem(pos).setSelected(false);
								HmLog.d(TAG, "rightAdapter.onSelectedObject", "SEL01 - leftAdapter.getItem(leftPos).setSelected(false)");
							}

							if (leftAdapter.getItem(rPos - (staggerLists ? 1 : 0)) != null)
							{
								leftAdapter.getItem(rPos - (staggerLists ? 1 : 0)).setSelected(true);
								HmLog.d(TAG, "rightAdapter.onSelectedObject", "SEL01 - leftAdapter.getItem(rightPos).setSelected(true)");
							}

							leftAdapter.notifyDataSetChanged();
							HmLog.d(TAG, "rightAdapter.onSelectedObject", "SEL01 - leftAdapter.notifyDataSetChanged()");
						}
					}
				}
			}
		});
	}

	/**
	 * Returns the index of the first selected item, or -1 if none is selected. Index 0 means the
	 * header, that is, "Any".
	 */
	private int getPositionSelected(List<StandardListViewAdapterObject> list)
	{
		int ndx = 0;

		for (StandardListViewAdapterObject object : list)
		{
			if (object.isSelected())
				return ndx;

			ndx++;
		}

		return -1;
	}

	/**
	 * Adapts one choice list for a picker column. choiceList copies the item references, not the
	 * items, so selections reach the activity's lists. The constructor selects the header only
	 * when no value row is already selected, which needs at least one item in the list.
	 */
	private static class ChoiceAdapter extends ArrayAdapter<StandardListViewAdapterObject>
	{
		private final Object  choiceLock = new Object();
		private final String  TAG = ChoiceAdapter.class.getSimpleName();
		private ArrayList<StandardListViewAdapterObject> choiceList;

		private OnItemSelected onItemSelected;

		private int mLayout;
		private int mTextResourceId;

		/**
		 * Set during a click so that a nested click arriving while the listeners run is ignored.
		 */
		private boolean mUpdating;

		private WeakReference<HmSearchListingsActivity> wActivity;

		ChoiceAdapter(Context context, int textViewResourceId, List<StandardListViewAdapterObject> list, int layout)
		{
			super(context, textViewResourceId, list);

			wActivity = new WeakReference<>((HmSearchListingsActivity) context);

			mLayout = layout;
			mTextResourceId = textViewResourceId;

			choiceList = new ArrayList<>();
			choiceList.addAll(list);
			choiceList.get(0).setSelected(!areOptionsSelected(choiceList));
		}

		void setOnItemSelected(OnItemSelected onItemSelected)
		{
			this.onItemSelected = onItemSelected;
		}
		
		private int getPositionSelected()
		{
			int ndx = 0;
			
			synchronized (choiceLock)
			{
				for (StandardListViewAdapterObject choice : choiceList)
				{
					if (choice.isSelected())
						return ndx;

					ndx++;
				}
			}
			
			return -1;
		}

		/**
		 * Reuses the row's holder and installs a new click listener on every bind, capturing this
		 * position. A click inverts the row's state, clears every row, and applies the new state.
		 * For a value row, the header takes the opposite state, so deselecting a value falls back
		 * to Any. Clicking the header only toggles the header, so it can leave nothing selected.
		 */
		@NonNull
        @Override
		public View getView(final int position, View convertView, @NonNull ViewGroup parent)
		{
			HmLog.d(TAG, "getView", "SEL01 - position: " + position);

			ViewHolder holder;

			if (convertView == null)
			{
				LayoutInflater vi = (LayoutInflater) HmApplication.getInstance().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(mLayout, null);

				holder = new ViewHolder();

				holder.text	= (HmTextView) convertView.findViewById(mTextResourceId);
				holder.check = (CheckBox) convertView.findViewById(R.id.filter_flyout_listview_choice_checkBox);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			final ViewHolder fHolder = holder;

			convertView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (!mUpdating)
					{
						mUpdating = true;

						HmLog.d(TAG, "getView.onClick", "SEL01 - Entered");
						boolean selected = !choiceList.get(position).isSelected();

						HmLog.d(TAG, "getView.onClick", "SEL01 - selected: " + selected);

						HmLog.d(TAG, "getView.onClick", "SEL01 - calling clearSelected");
						clearSelected(choiceList);
						HmLog.d(TAG, "getView.onClick", "SEL01 - set selected at position");
						choiceList.get(position).setSelected(selected);

						if (position != 0)
							choiceList.get(0).setSelected(!selected);

						HmLog.d(TAG, "getView.onClick", "SEL01 - set min-max selected: " + (!selected));

						String text = "";

						// The partner list's rule runs before this adapter refreshes, so both
						// columns show consistent state after one click. The object passed is the
						// item bound to this row.
						if (onItemSelected != null)
						{
							HmLog.d(TAG, "getView.onClick", "SEL01 - calling onItemSelected.onSelectedObject");
							(onItemSelected).onSelected(text);
							(onItemSelected).onSelectedObject(fHolder.object);
						}

						HmLog.d(TAG, "getView.onClick", "SEL01 - calling notifyDataSetChanged");
						notifyDataSetChanged();

						mUpdating = false;
					}
				}
			});

			StandardListViewAdapterObject choice;

			// Reads the item for this position under the lock that getPositionSelected also takes.
			synchronized (choiceLock)
			{
				choice = choiceList.get(position);
			}

			holder.text.setText(choice.getText());
			HmLog.d(TAG, "getView", "SEL01 - setting checked for : " + choice.getText() + "   :    " + choice.isSelected());
			holder.check.setChecked(choice.isSelected());

			holder.object = choice;

			return convertView;
		}

		private class ViewHolder
		{
			CheckBox check;
			HmTextView text;
			HmSmallImageViewWithPlaceholder image;
			StandardListViewAdapterObject object;
		}
	}

	private static class NotifyHandler extends Handler
	{
	}

	@SuppressWarnings("unused")
	private static class NotifyRunnable implements Runnable
	{
		private ChoiceAdapter adapter;

		public NotifyRunnable(ChoiceAdapter adapter)
		{
			this.adapter = adapter;
		}

		@Override
		public void run()
		{
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Callback from ChoiceAdapter after a click: onSelected always receives an empty string, and
	 * onSelectedObject receives the clicked row's item.
	 */
	private interface OnItemSelected
	{
		void onSelected(String selectedText);
		void onSelectedObject(StandardListViewAdapterObject object);
	}

	/**
	 * Unchecks all four sort boxes, ticks the one for the given sort, then closes the drawer. The
	 * sort must be non-null, because a switch on a null enum throws a NullPointerException.
	 */
	private void setCheckBox(HmSortEnum mSort)
	{
		sortNoneCheckBox.setChecked(false);
		sortHighLowCheckBox.setChecked(false);
		sortLowHighCheckBox.setChecked(false);
		sortHomeMeDaysCheckBox.setChecked(false);
		
		switch (mSort)
		{
			case HM_SORT_NONE_ENUM:
				sortNoneCheckBox.setChecked(true);
				break;
			
			case HM_SORT_LOWEST_PRICE_ENUM:
				sortLowHighCheckBox.setChecked(true);
				break;
			
			case HM_SORT_HIGHEST_PRICE_ENUM:
				sortHighLowCheckBox.setChecked(true);
				break;

			case HM_SORT_DATE_LISTED_ENUM:
				sortHomeMeDaysCheckBox.setChecked(true);
				break;
	
			default: break;
		}

		closeDrawer();
	}

	public static void clearSelected(List<StandardListViewAdapterObject> values)
	{
		for (StandardListViewAdapterObject object: values)
			object.setSelected(false);
	}
	
	/**
	 * Returns true only when a non-header row is selected; the header is recognised by
	 * SELECT_PREFIX. ChoiceAdapter uses it to decide whether the header starts selected.
	 */
	public static boolean areOptionsSelected(List<StandardListViewAdapterObject> values)
	{
		for (StandardListViewAdapterObject object: values)
		{
			boolean any = object.getText().startsWith(SELECT_PREFIX);

			if (!any && object.isSelected())
			{
				return true;
			}
		}
		
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		HmLog.d(TAG, "onRequestPermissionsResult", "sssss - Entering");
		// Marks the fragment as returning and lets it handle the permission result before the base
		// class does.
		if (mFragment != null)
		{
			mFragment.mReturningToActivity = true;
			mFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	////
	////	Handle saved search API completion

	public static class SavedSearchCompletionListener implements HmHttpManager.Listener<HmNull>
	{
		/**
		 * Completion listener for adding or updating a saved search. A weak reference avoids
		 * keeping a finished activity alive; if the activity is gone, results are ignored.
		 */
		private final WeakReference<HmSearchListingsActivity> wContext;

		SavedSearchCompletionListener(HmSearchListingsActivity context)
		{
			wContext = new WeakReference<>(context);
		}

		@Override
		public void onSuccess(HmNull result, String tag, int maxAge)
		{
			final HmSearchListingsActivity context = wContext.get();

			if (context != null)
			{
				// Callbacks may arrive off the main thread, so the work hops to the UI thread. It
				// reloads the saved-search list when that fragment exists and ends the processing
				// state.
				context.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						HmLog.d(TAG, "SavedSearchCompletionListener.onSuccess", "a3333 - runOnUiThread");

						if (context.mSavedSearchFragment != null)
						{
							HmLog.d(TAG, "SavedSearchCompletionListener.onSuccess", "a3333 - has saved search fragment");
							context.mSavedSearchFragment.loadSavedSearches();
						}

						context.clearProcessing();
					}
				});
			}
		}

		@Override
		public void onNotModified()
		{
		}

		@Override
		public void onFailure(final HmException ex)
		{
			final HmSearchListingsActivity fContext = wContext.get();

			if (fContext != null)
			{
				// Ends the processing state before the base activity reports the error.
				fContext.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						HmLog.d(TAG, "SavedSearchCompletionListener.onFailure", "a3333 - runOnUiThread");
						fContext.clearProcessing();
						fContext.handleException(ex);
					}
				});
			}
		}
	}

	public static class SavedSearchAddOrUpdateListener implements HmHttpManager.Listener<HmSavedSearches>
	{
		private final WeakReference<HmSearchListingsActivity> wContext;

		private final String savedSearchName;
		private final HmSearchCriteria searchCriteria;

		/**
		 * Captures the name and the criteria object at lookup time, so the update sends the
		 * criteria as they were when Save was pressed, unless that same object was changed in the
		 * meantime.
		 */
		SavedSearchAddOrUpdateListener(HmSearchListingsActivity context, String savedSearchName, HmSearchCriteria criteria)
		{
			wContext = new WeakReference<>(context);
			this.savedSearchName = savedSearchName;
			this.searchCriteria = criteria;
		}

		@Override
		public void onSuccess(HmSavedSearches result, String tag, int maxAge)
		{
			final HmSearchListingsActivity context = wContext.get();

			if (context != null)
			{
				final HmSavedSearches fResult = result;

				context.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						HmLog.d(TAG, "SavedSearchAddOrUpdateListener.onSuccess", "a3333 - runOnUiThread");

						// A null result or an empty list leads straight to adding a new search
						// under the name.
						boolean noSavedSearches = (fResult == null || fResult.getSaved_searches().size() == 0);

						if (noSavedSearches)
						{
							context.saveSearch(savedSearchName);
							HmLog.d(TAG, "SavedSearchAddOrUpdateListener.onSuccess", "a3333 - no saved searches");
						}
						else
						{
							// update an existing search with the same name, otherwise add a new one
							boolean found = false;
							for (HmSearchCriteria search: fResult.getSaved_searches())
							{
								// Both names are trimmed before comparison. Each match sends its
								// own update with the criteria captured when the lookup started.
								if (search.getName().trim().equals(savedSearchName.trim()))
								{
									HmLog.d(TAG, "SavedSearchAddOrUpdateListener.onSuccess", "a3333 - found saved search: " + savedSearchName);
									found = true;

									// Names the activity's current criteria, while the update
									// request uses the captured criteria and the matched search's
									// id.
									context.mSearchCriteria.setName(savedSearchName);
									HmApplication.getInstance().getListingManager().updateSavedSearch(search.getId(), searchCriteria, new SavedSearchCompletionListener(context));
								}
							}

							if (!found)
							{
								HmLog.d(TAG, "SavedSearchAddOrUpdateListener.onSuccess", "a3333 - not found saved search: " + savedSearchName);
								context.saveSearch(savedSearchName);
							}
						}
					}
				});
			}
		}

		@Override
		public void onNotModified()
		{
		}

		@Override
		public void onFailure(final HmException ex)
		{
			final HmSearchListingsActivity fContext = wContext.get();

			if (fContext != null)
			{
				fContext.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						HmLog.d(TAG, "SavedSearchAddOrUpdateListener.onFailure", "a3333 - runOnUiThread");
						fContext.clearProcessing();
						fContext.handleException(ex);
					}
				});
			}
		}
	}

	// Stretches the flyout drawer to the full screen width once laid out
	private static class DrawerRunnable implements Runnable
	{
		/**
		 * Weak reference, so a queued runnable does not keep a destroyed activity alive; if the
		 * activity is gone when it runs, nothing happens.
		 */
		private final WeakReference<HmSearchListingsActivity> mActivity;

		DrawerRunnable(HmSearchListingsActivity activity)
		{
			mActivity = new WeakReference<>(activity);
		}

		@Override
		public void run()
		{
			HmSearchListingsActivity activity = mActivity.get();

			if (activity != null)
			{
				// Sets the flyout width to the full screen width; the cast assumes the flyout root
				// is a direct child of the DrawerLayout.
				float width = UiHelper.getScreenWidth(activity);
				DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) activity.drawerRoot.getLayoutParams();
				params.width = (int) width;
				activity.drawerRoot.setLayoutParams(params);
			}

		}
	}
}
