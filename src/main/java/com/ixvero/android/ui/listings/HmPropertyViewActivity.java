/*
 * Shows the detail screen for one rental property, opened either with a serialized listing or with
 * a bare numeric property id from a deep link. onCreate checks the id and binds views. Each
 * resume, or each time the network returns, initialize reloads tours and the property, and
 * PropertyListener then fills the text sections, the image pager, the static map and the
 * floor-plan rows on the UI thread. In parallel, a Play services client guarded by a one-count
 * latch feeds a background last-location lookup, and the result is shown as the distance to the
 * property. Contact-bar taps (call, message, tour), favorite toggles and child-activity results
 * update the shared mListing, and onBackPressed reports back whether the favorite state changed.
 */
package com.ixvero.android.ui.listings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v13.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.task.HmAbortableCountDownLatch;
import com.ixvero.android.lib.tracker.HmAppSee;
import com.ixvero.android.lib.tracker.HmTrackAs;
import com.ixvero.android.managers.core.HmNull;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.http.HmHttpRequest;
import com.ixvero.android.managers.listing.HmFloorPlanAggregate;
import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.managers.listing.HmListingManager;
import com.ixvero.android.managers.listing.HmNamedImages;
import com.ixvero.android.managers.listing.HmPets;
import com.ixvero.android.managers.listing.HmProperty;
import com.ixvero.android.managers.listing.HmPropertySet;
import com.ixvero.android.managers.listing.HmUnit;
import com.ixvero.android.managers.tours.HmTour;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.managers.utils.HmImage;
import com.ixvero.android.ui.common.activities.HmToolbarActivity;
import com.ixvero.android.ui.common.hzimageview.HmHeroImageAdapter;
import com.ixvero.android.ui.common.interfaces.INetworkRestoredListener;
import com.ixvero.android.ui.controls.HmMapView;
import com.ixvero.android.ui.controls.HmTextView;
import com.ixvero.android.ui.controls.tooltip.Tooltip;
import com.ixvero.android.ui.image.HmImageViewActivity;
import com.ixvero.android.ui.messages.HmMessagingActivity;
import com.ixvero.android.ui.renter_status.HmProfileActivity;
import com.ixvero.android.ui.share.HmShareHelper;
import com.ixvero.android.ui.tours.HmTourActivity;
import com.ixvero.android.ui.util.HmPhoneTextWatcher;
import com.ixvero.android.ui.util.UiHelper;
import com.ixvero.android.ui.util.dialog.HmAlertDialog;
import com.ixvero.android.ui.util.dialog.HmStandardAlertDialog;
import com.ixvero.android.ui.util.misc.IMMLeaks;
import com.ixvero.android.ui.widgets.HmSmallImageViewWithPlaceholder;
import com.ixvero.android.ui.widgets.HmViewPager;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the click listener for every view registered in onCreate and setData, and gets
 * connectivity callbacks through onNetworkAvailable. Views not matched in onClick fall through to
 * the superclass handler.
 */
public class HmPropertyViewActivity extends HmToolbarActivity implements View.OnClickListener, INetworkRestoredListener
{
  /**
   * Request codes passed to startActivityForResult and matched in onActivityResult. The tour
   * screen uses the literal 642 at both ends instead of a named constant.
   */
  private static final int CONTACT_RENTER_STATUS_REQUEST_CODE = 770;
  private static final int FLOOR_PLAN_REQUEST_CODE = 864;
  private static final int BOOKING_RENTER_STATUS_REQUEST_CODE = 660;
  private static final int SHARE_REQUEST_CODE = 123;
  private static final int IMAGE_VIEWER_REQUEST_CODE = 990;
  /**
   * TAG is the log tag and also the HTTP request tag, so onStop's cancelRequests(TAG) drops this
   * screen's pending property load.
   */
  private static String TAG = HmPropertyViewActivity.class.getSimpleName();
  /**
   * CATEGORY and SUB_CATEGORY label the tracking events and are passed to the messaging and tour
   * screens so those screens can label their own events.
   */
  private static String CATEGORY = "SEARCH";
  private static String SUB_CATEGORY = "PROPERTYDETAILS";
  /**
   * Key for the map view's own state bundle, written in onSaveInstanceState and read back in
   * onCreate before mapView.onCreate.
   */
  private static final String KEY_BUNDLE_MAP_STATE = "KEY_BUNDLE_MAP_STATE";
  /**
   * Intent extra keys. KEY_LISTING and KEY_MODIFIED are also used in the result intent built by
   * onBackPressed.
   */
  public static String KEY_LISTING = "Listing";
  public static String KEY_UNIT = "Unit";
  public static String KEY_PROPERTY_ID = "PropertyId";
  public static final String KEY_MODIFIED = "KEY_MODIFIED";
  /**
   * Request codes for the runtime location permission prompt and for the location-settings
   * resolution result.
   */
  private static final int MY_PERMISSIONS_REQUEST_GET_LOCATIONS = 101;
  private static final int REQUEST_CHECK_SETTINGS = 796;

  /**
   * The client is built once in onStart, connected on every start and disconnected on every stop.
   * mLocation is filled by the background last-location lookup or by PropertyLocationListener, and
   * is cleared before each lookup.
   */
  private GoogleApiClient mGoogleApiClient;
  private LocationSettingsRequest mLocationSettingsRequest;
  private Location mLocation;
  private LocationRequest mLocationRequest;

  /**
   * Set when the tour screen returns with a modification, and only cleared in initialize.
   */
  private boolean mDeferredToolbarUpdate;
  /**
   * Favorite state captured when the property loads. onBackPressed compares the button's current
   * selection against it to decide whether anything changed.
   */
  private boolean mFavoriteState;
  private HmListing mListing;
  private HmProperty mProperty;

  /**
   * Comes from the deep-link extra or from the passed listing, and must parse as a long for the
   * screen to proceed.
   */
  private String mPropertyId;
  /**
   * Set when the floor-plan screen returns a favorite state, so onBackPressed reports a
   * modification even if the button ends up back at its loaded state.
   */
  private boolean mFloorFavoriteChanged = false;
  private HmViewPager imagesContainer;
  private ImageButton favoriteImageView;
  private HmSmallImageViewWithPlaceholder mapImageView;
  private HmMapView mapView;

  private HmTextView propertyNameText;
  private HmTextView propertyAddressText;
  private HmTextView propertyCszText;
  private HmTextView descriptionNone;
  private HmTextView descriptionDataText;
  private LinearLayout descriptionReadLinkLayout;
  private HmTextView descriptionReadText;
  private LinearLayout petsReadLinkLayout;
  private LinearLayout petsLayout;
  private HmTextView petsPolicyTextView;
  private HmTextView petsCatsTextView;
  private HmTextView petsDogsTextView;
  private ImageView catsImageView;
  private ImageView dogsImageView;
  private HmTextView petsReadText;
  private LinearLayout amenitiesDataLayout;
  private LinearLayout amenitiesReadLinkLayout;
  private HmTextView amenitiesReadText;
  private HmTextView amenitiesNone;
  /**
   * Expand/collapse toggles for the pets, description and amenities sections. Each one flips on
   * every tap of its read-more link.
   */
  private boolean mPetsSelected;
  private boolean mDescriptionSelected;
  private boolean mAmenitiesSelected;
  private TextView propertyImageCounter;

  /**
   * True only when the activity was started with a property id extra. It changes how
   * PropertyListener treats a null result.
   */
  private boolean deepLink;
  /**
   * Number handed to the dialer. EndCallListener compares the off-hook number against it to decide
   * whether the call is a lead for this property.
   */
  private String mPhone;
  private HmListingManager listingManager;
  /**
   * One dp converted to pixels. It is added to the amenity table height in both the collapsed and
   * the expanded state.
   */
  private int onePixel;

  /**
   * Created once per activity and holding the activity only weakly, so a slow property request
   * does not keep a finished screen alive.
   */
  private PropertyListener propertyListener = new PropertyListener(this);
  private PostCallListener postCallListener;
  /**
   * The phone-state listener currently registered with the telephony service. It is kept so it can
   * be unregistered before a new call replaces it and in onDestroy.
   */
  private PhoneStateListener mPhoneStateListener;
  private OnPropertyFavoriteUpdate onPropertyFavoriteUpdate;
  private PropertyOnMapReadyCallback mPropertyOnMapReadyCallback;
  private RelativeLayout distanceLayout;
  private HmTextView distanceText;
  private HmPropertySet mPropertySet;
  private HmTextView directionsAddressText;
  private HmTextView poweredByApartmentDataText;
  /**
   * mHasLocationPermission and mIsLocationEnabled pick the distance placeholder text. The three
   * dialog flags are set elsewhere and consumed by the next initialize, which shows at most one
   * dialog and clears its flag.
   */
  private boolean mHasLocationPermission;
  private boolean mIsLocationEnabled;
  private boolean mShowLocationExplanation;
  private boolean mShowLocationDenial;
  private boolean mLocationErrorOnResume;
  public HmTextView mTourButtonText;
  public HmHeroImageAdapter mAdapter;
  /**
   * Receives fused location updates requested by UpdateLocationRunnable, holding the activity
   * weakly.
   */
  private PropertyLocationListener propertyLocationListener = new PropertyLocationListener(this);

  /**
   * Builds the normal launch intent with a serialized listing and unit. onCreate derives the
   * property id and property from the listing.
   */
  public static Intent getIntent(Context context, HmListing listing, HmUnit unit)
  {
    Intent intent = new Intent(context, HmPropertyViewActivity.class);
    intent.putExtra(KEY_LISTING, listing);
    intent.putExtra(KEY_UNIT, unit);

    return intent;
  }

  /**
   * Builds the deep-link launch intent. With only a property id, onCreate sets deepLink and the
   * listing is obtained later from the listing manager or from the loaded property set.
   */
  public static Intent getIntent(Context context, String propertyId)
  {
    Intent intent = new Intent(context, HmPropertyViewActivity.class);
    intent.putExtra(KEY_PROPERTY_ID, propertyId);

    return intent;
  }

  /**
   * Resolves and checks the property id, then binds views and click handlers. No data is fetched
   * here: loading happens in initialize, which onResume and onNetworkAvailable call only once
   * mapView has been bound.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_property_view_detail);

    listingManager = HmApplication.getInstance().getListingManager();

    if (isTaskRoot())
    {
      HmLog.d(TAG, "onCreate", "zyxwv - this is the task root");
    }

    HmLog.d(TAG, "onCreate", "jjjjj - fixFocusedViewLeak: ");
    IMMLeaks.fixFocusedViewLeak(getApplication());

    // Registers for connectivity restoration so onNetworkAvailable can rerun initialize once the
    // network comes back.
    addRestoreNetworkListener(this);

    // Kept in a field and handed to the messaging manager whenever a dialed call to this property
    // goes off-hook.
    postCallListener = new PostCallListener(this);
    HmLog.d(TAG, "onCreate", "y2222 - Entering");
    onePixel = (int) getResources().getDimension(R.dimen.hm_one_dp);
    // The deep-link extra is checked first. When it is present, any listing extra is ignored and
    // mListing stays null until initialize or PropertyListener supplies one.
    mPropertyId = (String) getIntent().getSerializableExtra(HmPropertyViewActivity.KEY_PROPERTY_ID);
    if (mPropertyId != null)
    {
      deepLink = true;
    } else
    {
      mListing =
          (HmListing) getIntent().getSerializableExtra(HmPropertyViewActivity.KEY_LISTING);
      if (mListing != null)
      {
        // Called on the listing read back from the intent before its property id and property are
        // taken.
        mListing.recreateTransient();
        mPropertyId = mListing.getProperty_id();
        mProperty = mListing.getProperty();
      }
    }

    // An id such as "12345" passes, while null or "abc" shows a dialog whose OK button finishes
    // the screen. On that path no views are bound, so mapView stays null and both onResume and
    // onNetworkAvailable skip initialize.
    if (mPropertyId == null || !Helper.isLong(mPropertyId))
    {
      // No valid property id - nothing we can do but stop
      showAlertDialog(getString(R.string.hm_were_sorry), getString(R.string.hm_encountered_invalid_property),
          getString(R.string.hm_ok), new HmStandardAlertDialog.OnDialogClick()
          {
            @Override
            public void onClick()
            {
              finish();
            }
          });
    } else
    {
      imagesContainer = (HmViewPager) findViewById(R.id.hm_property_image_list);
      mTourButtonText = (HmTextView) findViewById(R.id.hm_contact_bar_tour_text);
      mapView = (HmMapView) findViewById(R.id.hm_property_map_view);
      // The callback captures mListing as it is now. On a deep link this is null, so onMapReady
      // neither moves the camera nor adds a marker.
      mPropertyOnMapReadyCallback = new PropertyOnMapReadyCallback(mListing);
      mapView.getMapAsync(mPropertyOnMapReadyCallback);

      // mapView.onCreate must receive the map's saved bundle, or null on a first launch, before
      // onResume forwards lifecycle calls to it.
      Bundle mapBundle = null;
      if (null != savedInstanceState)
      {
        mapBundle = savedInstanceState.getBundle(KEY_BUNDLE_MAP_STATE);
      }
      mapView.onCreate(mapBundle);

      favoriteImageView = (ImageButton) findViewById(R.id.property_favorite_image);
      favoriteImageView.setOnClickListener(this);

      propertyNameText = (HmTextView) findViewById(R.id.detail_property_name_text);
      propertyAddressText = (HmTextView) findViewById(R.id.detail_property_address_text);
      propertyCszText = (HmTextView) findViewById(R.id.detail_property_csz_text);
      directionsAddressText = (HmTextView) findViewById(R.id.detail_directions_address_text);
      distanceText = (HmTextView) findViewById(R.id.hm_property_detail_distance_from_location);
      distanceLayout = (RelativeLayout) findViewById(R.id.hm_property_detail_distance_layout);
      distanceLayout.setOnClickListener(this);

      propertyImageCounter = (TextView) findViewById(R.id.hm_property_cell_image_counter);

      mapImageView = (HmSmallImageViewWithPlaceholder) findViewById(R.id.hm_property_map_image_view);
      mapImageView.setOnClickListener(this);

      poweredByApartmentDataText = (HmTextView) findViewById(R.id.hm_property_powered_by_text);

      descriptionReadLinkLayout = (LinearLayout) findViewById(R.id.hm_listing_description_read_more);
      descriptionReadText = (HmTextView) findViewById(R.id.hm_listing_detail_description_read_more_text);
      descriptionDataText = (HmTextView) findViewById(R.id.detail_description_data_textview);
      descriptionNone = (HmTextView) findViewById(R.id.detail_no_description_textview);

      petsPolicyTextView = (HmTextView) findViewById(R.id.detail_pets_policy_textview);
      petsCatsTextView = (HmTextView) findViewById(R.id.detail_pets_cats_textview);
      petsDogsTextView = (HmTextView) findViewById(R.id.detail_pets_dogs_textview);
      catsImageView = (ImageView) findViewById(R.id.detail_cats_image_view);
      dogsImageView = (ImageView) findViewById(R.id.detail_dogs_image_view);

      petsLayout = (LinearLayout) findViewById(R.id.hm_listing_detail_pets_layout);
      petsReadLinkLayout = (LinearLayout) findViewById(R.id.hm_listing_pets_read_more);
      petsReadText = (HmTextView) findViewById(R.id.hm_listing_detail_pets_read_more_text);
      petsReadLinkLayout.setOnClickListener(this);


      amenitiesDataLayout = (LinearLayout) findViewById(R.id.hm_detail_amenities_data_layout);
      amenitiesReadLinkLayout = (LinearLayout) findViewById(R.id.hm_listing_amenities_read_more);
      amenitiesReadText = (HmTextView) findViewById(R.id.hm_listing_detail_amenities_read_more_text);
      amenitiesNone = (HmTextView) findViewById(R.id.detail_no_amenities_textview);

      // Call, message and tour buttons in the contact bar, plus the share and directions views,
      // all go through onClick.
      findViewById(R.id.hm_contact_bar_call_layout).setOnClickListener(this);
      findViewById(R.id.hm_contact_bar_email_layout).setOnClickListener(this);
      findViewById(R.id.hm_contact_bar_tour_layout).setOnClickListener(this);

      findViewById(R.id.hm_property_view_cell_share).setOnClickListener(this);
      final LinearLayout propertyViewContainer = (LinearLayout) findViewById(R.id.hm_property_view_container);
      // The content container is made visible only on the valid-id path; after the invalid-id
      // dialog it keeps whatever visibility the layout gives it.
      propertyViewContainer.setVisibility(View.VISIBLE);
      findViewById(R.id.hm_property_direction_layout).setOnClickListener(this);
    }
  }

  /**
   * Runs on the UI thread right after setData when a property has loaded. It wires the hero image
   * pager and its counter, restores the favorite button from the listing or property, and starts
   * the static map image load.
   */
  private void setListingData()
  {
    if (mProperty != null)
    {
      imagesContainer.addOnPageChangeListener
          (new ViewPager.OnPageChangeListener()
          {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
              // The counter is one-based. Page index 0 of 5 images reads "1/5", and a property
              // with no image list reads "0/0".
              int num = (mProperty.getImages() == null) ? 0 : position + 1;
              int total = (mProperty.getImages() == null) ? 0 : mProperty.getImages().size();
              propertyImageCounter.setText(num + "/" + total);
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
          }
          );

      List<String> srcUrls = mProperty.getDeviceSpecificUrls();
      mAdapter = new HmHeroImageAdapter(this, new ArrayList<HmImage>());
      // A tap on a hero image opens the full-screen viewer at the current page, provided the
      // network check passes. An empty URL list opens nothing. The loading indicator started here
      // is cleared by onActivityResult when the viewer returns.
      mAdapter.setOnPagerClickListener(new HmHeroImageAdapter.OnPagerClickListener()
      {
        @Override
        public void onClick()
        {
            if (!checkNetworkAndShowError())
            {
              List<String> urls = mProperty.getDeviceSpecificUrls();
              if (urls.size() != 0)
              {
                ArrayList<HmImage> images = new ArrayList<HmImage>();
                for (String url : urls)
                {
                  images.add(new HmImage(url));
                }
                Intent intent = HmImageViewActivity.getIntent(HmPropertyViewActivity.this, images, imagesContainer.getCurrentItem());
                startProcessing(getString(R.string.hm_loading));
                startActivityForResult(intent, IMAGE_VIEWER_REQUEST_CODE);
              }
              HmLog.d(TAG, "setOnItemClickListener", "Clicked - position: " + imagesContainer.getCurrentItem());
            }
          }
      });
      mAdapter.addAllUrls(srcUrls);
      imagesContainer.setAdapter(mAdapter);

      // The listing's favorite flag wins. The property's own favorited field is used only when no
      // listing is known.
      boolean fav = false;
      if (mListing != null)
      {
        fav = mListing.isFavorite();
      }
      else if (mProperty != null)
      {
        fav = mProperty.favorited;
      }
      favoriteImageView.setSelected(fav);
      LatLng latlng = mProperty.getLatLng();
      // Requests a square image, both sides equal to the screen width, at zoom 18, centered on the
      // property.
      showMap(latlng, UiHelper.getScreenWidth(this), UiHelper.getScreenWidth(this), 18);
    }
  }

  /**
   * Builds a Static Maps URL centered on the coordinates, with one marker at the same point whose
   * icon URL is assembled by HmHttpRequest from the app's domain and icon path. It then loads the
   * URL with Glide into the placeholder view. For (40.5, -74.2), zoom 18 and a 1080 width, the
   * query reads center=40.5,-74.2&zoom=18&size=1080x1080. A null coordinate loads nothing, and the
   * map preview stays as the layout shows it.
   */
  private void showMap(LatLng latlng, int width, int height, int zoom)
  {
    if (latlng != null)
    {
      HmHttpRequest req = new HmHttpRequest(getString(R.string.http_protocol), getString(R.string.api_subdomain), HmApplication.getDomain(), getString(R.string.icons_path), "/map_marker-38aa78c094fa5f57fb15f57f2d683cf0e15df54b49fc219e1694b47b9b54b616.png", 0, null);

      String src = String.format("https://maps.googleapis.com/maps/api/staticmap?center=" +
              latlng.latitude + "," + latlng.longitude +
              "&zoom=%d&size=%dx%d&sensor=false&key=%s&markers=icon:%s|" +
              latlng.latitude + "," + latlng.longitude + "|",
          zoom, width, height,
          getString(R.string.google_api_key), req.toUriString());

      if (src != null)
      {
        // The preloader animation is started before it becomes the placeholder, and both Glide
        // callbacks stop it, so it never keeps spinning after a load either succeeds or fails.
        final AnimationDrawable animationDrawable = UiHelper.getPreloaderDrawable(HmApplication.getInstance().getApplicationContext());
        animationDrawable.start();
        mapImageView.setPlaceholderImage(animationDrawable);
        mapImageView.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A ViewTarget is used because the target is a wrapper view rather than an ImageView. The
        // loaded drawable is passed in through setImage, and a failed load swaps in the
        // coming-soon image.
        Glide.with(this).load(src)
            .crossFade()
            .into(new ViewTarget<HmSmallImageViewWithPlaceholder, GlideDrawable>(mapImageView)
            {
                        @Override
                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation)
                        {
                          mapImageView.setImage(resource.getCurrent());
                          mapImageView.stopAnimation();
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable)
                        {
                          mapImageView.setFailImageResource(R.drawable.hm_coming_soon);
                          mapImageView.stopAnimation();
                        }
                      });
      }
    }
  }

  /**
   * Only logs. Since setIntent is not called, getIntent keeps returning the extras of the original
   * launch.
   */
  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    HmLog.d(TAG, "onNewIntent", "y2222 - Entering");
  }

  /**
   * Reloads once connectivity returns, but only when onCreate got past the id check and bound the
   * map view.
   */
  @Override
  public void onNetworkAvailable()
  {
    if (mapView != null)
    {
      initialize();
    }
  }

  /**
   * The map view is resumed before super and the Glide requests paused in onPause or onStop are
   * resumed. The network and Play services flags, which this method reads, gate the reload.
   */
  @Override protected void onResume()
  {
    if (mapView != null)
    {
      mapView.onResume();
    }
    super.onResume();
    HmLog.d(TAG, "onResume", "y2222 - Entering");
    Glide.with(this).resumeRequests();

    if (mNetworkAvailable && mPlayServicesAvailable && mapView != null)
    {
      initialize();
    }
  }

  /**
   * Makes sure a listing and property are known, asks for tours, syncs the favorite button, then
   * does one of two things. It either shows a single pending location dialog, or it reloads the
   * property and starts the distance lookup. Because this runs on every resume, each return to the
   * screen issues a fresh property request.
   */
  private void initialize()
  {
    boolean fav = false;
    if (mListing == null)
    {
      // Fallback for deep links and recreated screens: the listing manager's current listing is
      // adopted when the intent gave none.
      HmListing listing = HmApplication.getInstance().getListingManager().getCurrentListing();
      if (null != listing)
      {
        mListing = listing;
        mProperty = mListing.getProperty();
      }
    } else
    {
      mProperty = mListing.getProperty();
    }
    // Tour results come back asynchronously as the sticky HmToursLoadedEvent handled in onEvent.
    getTours();

    if (mListing != null)
    {
      fav = mListing.isFavorite();
    } else if (mProperty != null)
    {
      fav = mProperty.favorited;
    }

    if (favoriteImageView != null)
    {
      favoriteImageView.setSelected(fav);
    }

    if (mDeferredToolbarUpdate)
    {
      mDeferredToolbarUpdate = false;
    }

    // Precedence is location error, then permission explanation, then denial, then the normal
    // load. When any dialog is shown, loadPropertyData is skipped on this pass and runs on the
    // next resume.
    if (mLocationErrorOnResume)
    {
      showAlertDialog(getString(R.string.hm_maps),
          getString(R.string.hm_problem_accessing_location),
          getString(R.string.hm_ok),
          new HmStandardAlertDialog.OnDialogClick()
          {
            @Override public void onClick()
            {
            }
          }
      );
      mLocationErrorOnResume = false;
    }
    else if (mShowLocationExplanation)
    {
      // Retry runs checkPermissions, which raises the system permission prompt again when either
      // permission is still missing.
      showAlertDialog(getString(R.string.hm_maps),
          getString(R.string.hm_location_permission_is_required),
          getString(R.string.hm_retry),
          getString(R.string.hm_cancel),
          new HmStandardAlertDialog.OnDialogClick()
          {
            @Override public void onClick()
            {
              checkPermissions();
            }
          },
          new HmStandardAlertDialog.OnDialogClick()
          {
            @Override public void onClick()
            {
              /* do nothing */
            }
          }
      );
      mShowLocationExplanation = false;
    }
    else if (mShowLocationDenial)
    {
      showAlertDialog(getString(R.string.hm_maps),
          getString(R.string.hm_location_access_denied),
          getString(R.string.hm_retry),
          getString(R.string.hm_cancel),
          new HmStandardAlertDialog.OnDialogClick()
          {
            @Override public void onClick()
            {
            }
          },
          new HmStandardAlertDialog.OnDialogClick()
          {
            @Override public void onClick()
            {
            }
          }
      );
      mShowLocationDenial = false;
    }
    else
    {
      // restartProcessing resets the progress indicator before loadPropertyData starts it again
      // with the property-loading message.
      HmLog.d(TAG, "onResume", "y2222 - call loadPropertyData");
      restartProcessing();
      loadPropertyData(mPropertyId);

      // Both flags are reset before rechecking so updateLocationText reflects the current state
      // rather than the one from the previous resume.
      mHasLocationPermission = false;
      mIsLocationEnabled = false;

      HmLog.d(TAG, "onResume", "y2222 - calling checkPermissions");
      // Both fine and coarse permission are required. If either one is missing, only the
      // "permission required" placeholder is shown, and no prompt is raised from here.
      if (ContextCompat.checkSelfPermission(this,
          android.Manifest.permission.ACCESS_FINE_LOCATION)
          == PackageManager.PERMISSION_GRANTED
          && ContextCompat.checkSelfPermission(this,
          android.Manifest.permission.ACCESS_COARSE_LOCATION)
          == PackageManager.PERMISSION_GRANTED)
      {
        HmLog.d(TAG, "onResume", "y2222 - mHasLocationPermission = true");
        mHasLocationPermission = true;

        if (Helper.areLocationServicesEnabled())
        {
          mIsLocationEnabled = true;
          HmLog.d(TAG, "onResume", "y2222 - calling updateLocation");
          updateLocation();
        }
        else
        {
          updateLocationText();
        }
      }
      else
      {
        updateLocationText();
      }
    }
  }

  /**
   * Placeholder text for the distance row. Missing permission wins over disabled location
   * services, and with both in place it shows a waiting message until showDistance replaces it.
   */
  private void updateLocationText()
  {
    if (!mHasLocationPermission)
    {
      distanceText.setText(R.string.hm_cant_calc_loc_permissions_reqd);
    }
    else
    {
      if (!mIsLocationEnabled)
      {
        distanceText.setText(R.string.hm_cant_calc_enable_loc_svcs);
      }
      else
      {
        distanceText.setText(R.string.hm_retrieving_location_wait);
      }
    }
  }

  /**
   * Fills the name, address, pets, description, amenities and floor-plan sections from the loaded
   * set. The pets and description sections are finished by runnables posted to their text views,
   * because getLineCount only has a value after the text has been laid out.
   */
  private void setData(final HmPropertySet set)
  {
    final HmProperty property = set.getProperty();
    if (property != null)
    {
      if (property.getName() != null)
      {
        propertyNameText.setText(property.getName());
      }
      if (property.getAddress() != null)
      {
        propertyAddressText.setText(property.getAddress().getStreet_address());
        propertyCszText.setText(property.getAddress().getCityStateZip());
        directionsAddressText.setText(property.getFullAddress());
      }
      if (property.getPets() != null)
      {
        HmPets pets = property.getPets();
        // A pet icon is selected when that pet is not allowed, so the drawable's selected state
        // marks the refusal.
        catsImageView.setSelected(!pets.getAllows_cats());
        dogsImageView.setSelected(!pets.getAllows_dogs());
        petsCatsTextView.setText(pets.getAllows_cats() ? R.string.hm_cats_ok : R.string.hm_no_cats);
        petsDogsTextView.setText(pets.getAllows_dogs() ? R.string.hm_dogs_ok : R.string.hm_no_dogs);
      }
      // A missing or blank agreement, such as "   " after trimming, hides the policy text and its
      // link and resets the pets layout height to wrap_content.
      String agreement = ((property.getPets() != null) && (property.getPets().getAgreement() != null))
          ? property.getPets().getAgreement() : "";
      agreement = agreement.trim();
      if (!Helper.isNullorEmpty(agreement))
      {
        petsPolicyTextView.setText(agreement);
        petsPolicyTextView.post(new PetsRunnable(this));
      }
      else
      {
        petsPolicyTextView.setVisibility(View.GONE);
        petsReadLinkLayout.setVisibility(View.GONE);
        setLayout(petsLayout, 0);
      }
      // The description's read-more link starts invisible. DescriptionRunnable reveals it only
      // when the text runs past three lines.
      if (Helper.isNullorEmpty(property.getDescription()))
      {
        descriptionNone.setVisibility(View.VISIBLE);
        descriptionDataText.setVisibility(View.INVISIBLE);
        descriptionReadLinkLayout.setVisibility(View.INVISIBLE);
      }
      else
      {
        descriptionDataText.setText(property.getDescription().trim());
        descriptionNone.setVisibility(View.INVISIBLE);
        descriptionReadLinkLayout.setVisibility(View.INVISIBLE);
        descriptionDataText.post(new DescriptionRunnable(this));

      }
      // With no amenities the empty message shows. With more than three, the read-more link is
      // wired and shown, and fillTableLayoutFromAmenityList clips the table to three rows.
      if ((null == set.getProperty().getPropertyAmenities()) || (set.getProperty().getPropertyAmenities().size() == 0))
      {
        amenitiesNone.setVisibility(View.VISIBLE);
        amenitiesDataLayout.setVisibility(View.GONE);
        amenitiesReadLinkLayout.setVisibility(View.GONE);
      }
      else
      {
        fillTableLayoutFromAmenityList(amenitiesDataLayout, set.getProperty().getPropertyAmenities());
        amenitiesNone.setVisibility(View.INVISIBLE);

        if (set.getProperty().getPropertyAmenities().size() > 3)
        {
          amenitiesReadLinkLayout.setOnClickListener(this);
          amenitiesReadLinkLayout.setVisibility(View.VISIBLE);
        }
        else
        {
          amenitiesReadLinkLayout.setVisibility(View.INVISIBLE);
        }
      }
      // Floor-plan rows are rebuilt only when the property has at least one aggregate. Otherwise
      // any rows already in the table stay.
      LinearLayout availabilityLayout = (LinearLayout) findViewById(R.id.hm_listing_detail_availability_table);
      if (property.getFloorPlanAggregates() != null && property.getFloorPlanAggregates().size() != 0)
      {
        fillTableLayoutFromListingGroups(availabilityLayout, property.getFloorPlanAggregates());
      }

      if (mProperty != null)
      {
        // Initial counter for the first page: "1/N" when images exist, "0/0" when the image list
        // is null.
        int num = (mProperty.getImages() == null) ? 0 : 1;
        int total = (mProperty.getImages() == null) ? 0 : mProperty.getImages().size();

        propertyImageCounter.setText(num + "/" + total);

        // The powered-by label is only ever made visible here, never hidden again.
        if (mProperty.hasApartmentDataId())
        {
          poweredByApartmentDataText.setVisibility(View.VISIBLE);
        }
      }
    }
  }

  /**
   * Appends a full-width divider one dp tall, in the light guide stroke color.
   */
  private void addHorizontalLine(LinearLayout parentLayout)
  {
    View view = new View(this);
    view.setBackgroundColor(UiHelper.getColor(R.color.hm_guide_light_gray_stroke_and_lines));
    view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        (int) getResources().getDimension(R.dimen.hm_one_dp)));
    parentLayout.addView(view);
  }

  /**
   * Rebuilds the amenity table: one fixed-height row per entry, with the last row inflated from
   * the layout without a bottom line. It then clips the parent height to at most three rows plus
   * onePixel. With a 48px row and a 3px onePixel, five amenities give 147px and two give 99px.
   * This call always passes amenitiesDataLayout as the parent, so the rows and the clipped height
   * belong to the same view.
   */
  private void fillTableLayoutFromAmenityList(LinearLayout parentLayout, List<HmNamedImages> groups)
  {
    amenitiesDataLayout.removeAllViews();
    if (groups != null)
    {
      RelativeLayout chld;
      RelativeLayout.LayoutParams rl;
      int cnt = 1;

      for (final HmNamedImages group : groups)
      {
        int resource = R.layout.item_amenity;
        // cnt is one-based, so it equals groups.size() exactly on the last entry.
        if (groups.size() == cnt)
        {
          resource = R.layout.item_amenity_no_line;
        }
        chld = (RelativeLayout) getLayoutInflater().inflate(resource, null);
        final HmSmallImageViewWithPlaceholder availabilityImageview =
            (HmSmallImageViewWithPlaceholder) chld.findViewById(R.id.hm_item_amenity_icon);
        HmTextView availabilityTextView = (HmTextView) chld.findViewById(R.id.hm_item_amenity_text);

        availabilityImageview.getImageView().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // With no device-specific icon URL the row keeps an empty icon and only its name is shown.
        String src = group.getIcon_urls().getDeviceSpecificUrl();
        if (src != null)
        {
          final AnimationDrawable animationDrawable = UiHelper.getPreloaderDrawable(HmApplication.getInstance().getApplicationContext());
          animationDrawable.start();
          availabilityImageview.setPlaceholderImage(animationDrawable);
          availabilityImageview.getImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);
          Glide.with(this).load(src)
              .crossFade()
              .into(new ViewTarget<HmSmallImageViewWithPlaceholder, GlideDrawable>(availabilityImageview)
              {
                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation)
                {
                  availabilityImageview.setImage(resource.getCurrent());
                  availabilityImageview.stopAnimation();
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable)
                {
                  availabilityImageview.setFailImageResource(R.drawable.hm_coming_soon);
                  availabilityImageview.stopAnimation();
                }
              });
        }
        availabilityTextView.setText(group.getName());
        // Each row gets the same fixed height, which the three-row clip here and the expand math
        // in onClick both depend on.
        rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.hm_item_property_amenity_height));
        amenitiesDataLayout.addView(chld, rl);
        cnt += 1;
      }
      rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
          ((int) getResources().getDimension(R.dimen.hm_item_property_amenity_height) * Math.min(groups.size(), 3) + onePixel));
      // 3 shown, rest hidden
      parentLayout.setLayoutParams(rl);
    }
  }

  /**
   * Rebuilds the floor-plan rows under the table's first child, which is kept, so repeated loads
   * do not stack duplicate rows. Dividers go before the first row and after every row, and null
   * aggregates are skipped.
   */
  private void fillTableLayoutFromListingGroups(LinearLayout parentLayout, List<HmFloorPlanAggregate> groups)
  {
    if (groups != null)
    {
      while (parentLayout.getChildCount() > 1)
      {
        parentLayout.removeViewAt(1);
      }
      addHorizontalLine(parentLayout);

      for (final HmFloorPlanAggregate group : groups)
      {
        if (group != null)
        {
          LinearLayout row = (LinearLayout) getLayoutInflater()
              .inflate(R.layout.item_listing_property_availability_row, null);
          // The aggregate is stored as the row's tag, and the click handler reads it back from the
          // clicked view to open that floor plan.
          row.setTag(group);
          row.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View v)
            {
              if (!checkNetworkAndShowError())
              {
                HmFloorPlanAggregate group = (HmFloorPlanAggregate) v.getTag();
                Intent intent = HmFloorPlanViewActivity.getIntent(HmPropertyViewActivity.this, mListing, group);
                startProcessing();
                startActivityForResult(intent, FLOOR_PLAN_REQUEST_CODE);
              }
            }
          });

          HmTextView bedroomText = (HmTextView) row.findViewById(R.id.hm_detail_listing_availability_row_beds);
          HmTextView priceText = (HmTextView) row.findViewById(R.id.hm_detail_listing_availability_row_rent);
          ImageView bedroomStatus = (ImageView) row.findViewById(R.id.hm_property_bedroom_status);
          final RelativeLayout bedroomHitArea = (RelativeLayout) row.findViewById(R.id.hm_property_badge_hit_area);
          // The status badge has its own hit area that shows a tooltip explaining the status,
          // separate from the row click that opens the floor plan.
          bedroomHitArea.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View v)
            {
              UiHelper.showToolTip(HmPropertyViewActivity.this,
                  bedroomHitArea,
                  UiHelper.getRenterStatusToolTipText(group.getStatus()),
                  Tooltip.Gravity.TOP);
            }
          });
          bedroomStatus.setImageResource
              (UiHelper.getRenterStatusResource(group.getStatus()));

          // Bedroom-type definitions are initialized before the title map is read for each row.
          HmApplication.getInstance().getStoreManager().initializeDefinitions(false);

          Map<Integer, String> mBedroomTypeTitleMap = getStoreManager().mBedroomTypeTitleMap;
          boolean bed_Key = ((mBedroomTypeTitleMap != null) && (group != null))
              ? mBedroomTypeTitleMap.containsKey(group.getBedroom_count()) : false;

          HmLog.d(TAG, "onCreate", "mBedroomTypeTitleMap == null:  " + (mBedroomTypeTitleMap == null));
          HmLog.d(TAG, "onCreate", "listingGroup == null:  " + (group == null));

          // When the map has a title for the bedroom count it becomes the row label. Otherwise the
          // label keeps its inflated text, and a tracking event records whether the map or the
          // group was missing.
          if ((null != mBedroomTypeTitleMap) && (null != group) && bed_Key)
          {
            String text = mBedroomTypeTitleMap.get(group.getBedroom_count());
            bedroomText.setText(text);
          } else
          {
            Map<Integer, String> m = null;
            boolean checkListingGroupKey = ((m != null) && (null != group))
                ? mBedroomTypeTitleMap.containsKey(group.getBedroom_count()) : false;
            HmTrackAs track = new HmTrackAs.HmTrackBuilder("HM_PROPERTY_BEDROOM_MAP_ERROR")
                .add("BEDROOM_MAP_NULL", Boolean.toString((mBedroomTypeTitleMap == null)))
                .add("BEDROOM_MGROUP_NULL", Boolean.toString((group == null)))
                .add("BEDROOM_CONTAINS_KEY", Boolean.toString(checkListingGroupKey))
                .build();
            HmAppSee.addEvent(track);
          }

          // Rent shows the minimum, and when the maximum differs, " - " and the maximum. A minimum
          // of 1200 and maximum of 1450 render both values; equal values render one. intValue
          // drops any cents before formatting. With no price the rent text stays as inflated.
          if (group.getPrice() != null)
          {
            String rentText = Helper.currencyFormatNoDecimal(group.getPrice().getMin().intValue());
            boolean rangeBool = !group.getPrice().getMin().equals(group.getPrice().getMax());
            rentText +=
                (rangeBool)
                    ? " - " + Helper.currencyFormatNoDecimal(group.getPrice().getMax().intValue()) : "";
            priceText.setText(rentText);
          }
          parentLayout.addView(row);
          addHorizontalLine(parentLayout);
        }
      }
    }
  }

  /**
   * Each action that needs the server goes ahead only when checkNetworkAndShowError returns false.
   * The read-more toggles, tour booking and the distance row work without that check.
   */
  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
      case R.id.property_favorite_image:
        if (!checkNetworkAndShowError())
        {
          // The new state is the inverse of the listing's current flag, not of the button's
          // selection.
          boolean isLiked = !mListing.isFavorite();
          setFavorite(isLiked);
        }
        break;

      case R.id.hm_property_view_cell_share:
        if (!checkNetworkAndShowError())
        {
          // Share and directions use the loaded property, falling back to the listing's property.
          // With neither, the tap does nothing.
          HmProperty property = (mProperty != null)
              ? mProperty : ((mListing == null) ? null : mListing.getProperty());
          if (property != null)
          {
            HmShareHelper.shareProperty(this, property);
          }
        }
        break;

      // Toggles between three lines and unlimited lines and swaps the link text to match.
      case R.id.hm_listing_description_read_more:
        mDescriptionSelected = !mDescriptionSelected;
        descriptionDataText.setMaxLines((mDescriptionSelected) ? Integer.MAX_VALUE : 3);
        descriptionReadText.setText((mDescriptionSelected) ? getResources().getString(R.string.hm_read_less)
            : getResources().getString(R.string.hm_read_more));
        break;

      // Collapsed height is 3 rows plus onePixel. Expanded height is max(3, count) rows plus
      // onePixel. With 7 amenities, 48px rows and a 3px onePixel, that gives 147px and 339px.
      case R.id.hm_listing_amenities_read_more:
      {
        if (null != mProperty)
        {
          int height;
          int itemHeight;
          // All rows are of the same height
          itemHeight = (int) getResources().getDimension(R.dimen.hm_item_property_amenity_height);
          HmLog.d(TAG, "onClick", "r6666 - hm_listing_amenities_read_more - item height  = " + itemHeight);
          mAmenitiesSelected = !mAmenitiesSelected;
          HmLog.d(TAG, "onClick", "r6666 - mAmenitiesSelected = " + mAmenitiesSelected);
          if (!mAmenitiesSelected)
          {
            height = (int) ((3 * itemHeight) + onePixel);
            HmLog.d(TAG, "onClick", "r6666 - height = " + height);
          } else
          {
            height = (int) ((Math.max(3, mProperty.getPropertyAmenities().size()) * itemHeight) + onePixel);
            HmLog.d(TAG, "onClick", "r6666 - height = " + height);
          }
          setRelativeLayout(amenitiesDataLayout, height);
          amenitiesReadText.setText((mAmenitiesSelected) ? getResources().getString(R.string.hm_view_less)
              : getResources().getString(R.string.hm_view_more));
        }
      }
      break;

      case R.id.hm_listing_pets_read_more:
        mPetsSelected = !mPetsSelected;
        petsPolicyTextView.setMaxLines((mPetsSelected) ? Integer.MAX_VALUE : 3);
        petsReadText.setText((mPetsSelected) ? getResources().getString(R.string.hm_hide_policy)
            : getResources().getString(R.string.hm_view_policy));
        break;

      case R.id.hm_property_direction_layout:
        if (!checkNetworkAndShowError())
        {
          HmProperty property = (mProperty != null)
              ? mProperty : ((mListing == null) ? null : mListing.getProperty());
          if (property != null)
          {
            UiHelper.launchDrivingDirections(property);
          }
        }
        break;

      case R.id.hm_contact_bar_tour_layout:
        processBooking();
        break;

      // Tapping the distance row prompts for location permission when missing. When permission is
      // already granted, it only sets the flag and does not start a new lookup.
      case R.id.hm_property_detail_distance_layout:
        checkPermissions();
        break;

      // Swaps the static preview image for the interactive map view.
      case R.id.hm_property_map_image_view:
        if (!checkNetworkAndShowError())
        {
          mapView.setVisibility(View.VISIBLE);
          mapImageView.setVisibility(View.INVISIBLE);
        }
        break;

      // Calling requires the listing's property, or else the dialog finishes the screen. The
      // number is the property's unmasked phone number, or the customer-service number when the
      // property has none. Before dialing, a fresh EndCallListener replaces any earlier one. After
      // dialing, the property is marked a favorite.
      case R.id.hm_contact_bar_call_layout:
        if (!checkNetworkAndShowError())
        {
          HmProperty property = null;
          if (mListing != null && mListing.getProperty() != null)
          {
            property = mListing.getProperty();
          }
          if (property == null)
          {
            showAlertDialog(HmApplication.getInstance().getString(R.string.hm_were_sorry), getString(R.string.hm_problem_accessing_listing),
                HmApplication.getInstance().getString(R.string.hm_ok), new HmStandardAlertDialog.OnDialogClick()
                {
                  @Override
                  public void onClick()
                  {
                    finish();
                  }
                });
            break;
          } else if (property != null && !Helper.isNullorEmpty(property.getPhone_number()))
          {
            mPhone = HmPhoneTextWatcher.unmaskPhoneData(property.getPhone_number());
          } else
          {
            mPhone = HmApplication.getInstance().getString(R.string.hm_customer_phone);
          }

          Intent intent = new Intent(Intent.ACTION_DIAL);
          intent.setData(Uri.parse("tel:" + mPhone));
          // Each tap replaces the previously registered listener.
          PhoneStateListener phoneStateListener = new EndCallListener();
          TelephonyManager mTM = (TelephonyManager) HmApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
          if (mPhoneStateListener != null)
          {
            mTM.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
          }
          mPhoneStateListener = phoneStateListener;
          mTM.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
          Helper.trackLead();

          String propName = "Property Name NA";
          String propId = "Property Id NA";
          String apptId = "Tour ID NA";
          if (property != null)
          {
            propId = property.getId();
            propName = mListing.getPropertyName();
          }

          // The same lead event is recorded twice, once with category and sub-category and once
          // without.
          HmTrackAs track = new HmTrackAs.HmTrackBuilder("LEAD_CALL_ATTEMPTED", CATEGORY, SUB_CATEGORY)
              .propertyId(propId)
              .propertyName(propName)
              .tourId(apptId)
              .build();
          HmAppSee.addEvent(track);

          track = new HmTrackAs.HmTrackBuilder("LEAD_CALL_ATTEMPTED")
              .propertyId(propId)
              .propertyName(propName)
              .tourId(apptId)
              .build();
          HmAppSee.addEvent(track);

          startActivity(intent);
          // Starting a call or a message also favorites the listing, through the same path as the
          // heart button.
          setFavorite(true);
        }
        break;

      // Messaging needs a listing. Without one, the dialog finishes the screen.
      case R.id.hm_contact_bar_email_layout:
        if (!checkNetworkAndShowError())
        {
          if (mListing == null)
          {
            showAlertDialog(HmApplication.getInstance().getString(R.string.hm_were_sorry), getString(R.string.hm_problem_accessing_listing),
                HmApplication.getInstance().getString(R.string.hm_ok), new HmStandardAlertDialog.OnDialogClick()
                {
                  @Override
                  public void onClick()
                  {
                    finish();
                  }
                });
          } else
          {
            Intent intent = HmMessagingActivity.getIntent(this, mListing,
                false, CATEGORY, SUB_CATEGORY);
            startActivity(intent);
            setFavorite(true);
          }
        }
        break;

      default:
        super.onClick(v);
    }
  }

  /**
   * Precondition: mListing is non-null. A new callback holding the button weakly is attached
   * before the asynchronous update starts, so the button reflects the server's answer. Tour and
   * like caches are invalidated, and the listing becomes the manager's current listing.
   */
  private void setFavorite(boolean isLiked)
  {
    onPropertyFavoriteUpdate = new OnPropertyFavoriteUpdate(favoriteImageView);
    mListing.setOnFavoriteUpdated(onPropertyFavoriteUpdate);
    mListing.setFavoriteUpdate(this, isLiked);
    invalidateCache();
    HmApplication.getInstance().getListingManager().setCurrentListing(mListing);
  }

  /**
   * Tracks the favorite change and updates the button only if it still exists. A failure is turned
   * into a "FavoriteError" GenericEvent, which onEvent shows as a dialog.
   */
  private static class OnPropertyFavoriteUpdate implements HmListing.OnFavoriteUpdated
  {
    private WeakReference<ImageButton> wFavoriteImageView;

    OnPropertyFavoriteUpdate(ImageButton favoriteImageView)
    {
      wFavoriteImageView = new WeakReference<>(favoriteImageView);
    }

    @Override
    public void favoriteUpdated(HmListing listing, boolean favState)
    {
      if (listing != null && listing.getProperty() != null)
      {
        String actionText = (favState) ? "FAVORITED" : "UNFAVORITED";
        HmTrackAs track = new HmTrackAs.HmTrackBuilder(actionText, CATEGORY, SUB_CATEGORY)
          .listingId(listing.getId())
          .propertyId(listing.getProperty_id())
          .propertyName(listing.getPropertyName())
          .build();
        HmAppSee.addEvent(track);
      }
      ImageButton view = wFavoriteImageView.get();
      if (null != view)
      {
        view.setSelected(favState);
      }
    }

    @Override
    public void favoriteFailed(HmListing listing, boolean intendedFavState, HmException ex)
    {
      EventBus.getDefault().post(new GenericEvent("FavoriteError"));
    }
  }

  /**
   * Reports a call for the listing id. PostCallListener clears the indicator and, on success,
   * finishes the screen.
   */
  private void postCall(long listingId)
  {
    HmApplication.getInstance().getMessagingManager().postCall(listingId, postCallListener);
  }

  /**
   * Opens the profile screen with its flag set to true, starting the loading indicator that
   * onActivityResult clears when the profile returns.
   */
  private void launchRenterPassActivity(int request_code)
  {
    startProcessing();
    Intent intent = HmProfileActivity.getIntent(this, true);
    startActivityForResult(intent, request_code);
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
  }

  /**
   * When tours require verification and the user is not verified, the user goes to the profile
   * screen. Debug beta builds first offer a bypass dialog, where Yes opens the tour screen and No
   * opens the profile. Otherwise the tour screen opens directly.
   */
  private void processBooking()
  {
    if (HmApplication.getInstance().getRenterStatusManager().mVerifyTour && !(HmApplication.getUser_2().isVerified()))
    {
      if (HmApplication.isBetaDebugBuild())
      {
        showAlertDialog("Booking Bypass", "Debug mode bypass. Would you like to bypass all requirement checks and launch tours?",
            getString(R.string.hm_yes), getString(R.string.hm_no),
            new HmStandardAlertDialog.OnDialogClick()
            {
              @Override
              public void onClick()
              {
                if (!checkNetworkAndShowError())
                {
                  launchAppointmentActivity();
                }
              }
            },
            new HmStandardAlertDialog.OnDialogClick()
            {
              @Override
              public void onClick()
              {
                if (!checkNetworkAndShowError())
                {
                  launchRenterPassActivity(BOOKING_RENTER_STATUS_REQUEST_CODE);
                }
              }
            }
        );
      } else
      {
        if (!checkNetworkAndShowError())
        {
          launchRenterPassActivity(BOOKING_RENTER_STATUS_REQUEST_CODE);
        }
      }
    } else
    {
      launchAppointmentActivity();
    }
  }

  /**
   * Inner class, so it reads mPhone and mListing live. Only the off-hook state matters. If the
   * unmasked number equals mPhone, the call is reported for the listing and counted as a lead.
   * Precondition: the listing id parses as a long.
   */
  private class EndCallListener extends PhoneStateListener
  {
    @Override
    public void onCallStateChanged(int state, String incomingNumber)
    {
      if (TelephonyManager.CALL_STATE_RINGING == state)
      {
        HmLog.d(HmPropertyViewActivity.TAG, "EndCallListener - ", "r1234 - RINGING, number: " + incomingNumber);
      }
      if (TelephonyManager.CALL_STATE_OFFHOOK == state)
      {
        String phoneNumber = HmPhoneTextWatcher.unmaskPhoneData(incomingNumber);
        if (mPhone.equals(phoneNumber))
        {
          if (mListing != null && mListing.getId() != null)
          {
            postCall(Long.parseLong(mListing.getId()));
          }
          Helper.trackLead();
        }
        HmLog.d(HmPropertyViewActivity.TAG, "EndCallListener - ", "r1234 - OFFHOOK, number: " + incomingNumber);
      }
      if (state == TelephonyManager.CALL_STATE_IDLE)
      {
        HmLog.d(HmPropertyViewActivity.TAG, "EndCallListener - ", "r1234 - IDLE, number: " + incomingNumber);
      }
    }
  }

  /**
   * Handles the call report: success clears the indicator and finishes the screen; failure only
   * clears the indicator.
   */
  public static class PostCallListener implements HmHttpManager.Listener<HmNull>
  {
    WeakReference<HmPropertyViewActivity> wActivity;

    public PostCallListener(HmPropertyViewActivity fragment)
    {
      wActivity = new WeakReference<>(fragment);
    }

    @Override
    public void onSuccess(HmNull result, String tag, int maxAge)
    {
      final HmPropertyViewActivity activity = wActivity.get();
      if (activity != null)
      {
        activity.clearProcessing();
        HmLog.d(TAG, "PostCallListener", "yyyyy - onSuccess");
        activity.finish();
      }
    }

    @Override
    public void onNotModified()
    {
    }

    @Override
    public void onFailure(HmException ex)
    {
      final HmPropertyViewActivity activity = wActivity.get();
      if (activity != null)
      {
        HmLog.d(TAG, "PostCallListener", "yyyyy - onFailure");
        if (activity != null)
        {
          activity.clearProcessing();
        }
      }
    }
  }

  /**
   * Opens the tour screen under request code 642, which onActivityResult handles. With no listing
   * it does nothing.
   */
  private void launchAppointmentActivity()
  {
    if (mListing != null)
    {
      overridePendingTransition(R.anim.hm_fade_in, R.anim.hm_fade_out);
      Intent intent = HmTourActivity.getIntent(this, mListing, CATEGORY, SUB_CATEGORY);
      startProcessing(getString(R.string.hm_loading));
      startActivityForResult(intent, 642);
      overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
  }

  /**
   * A height of 0 means wrap_content. The cast requires the view to sit inside a LinearLayout.
   */
  private void setLayout(LinearLayout linearLayout, int height)
  {
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
    params.height = (height == 0) ? ViewGroup.LayoutParams.WRAP_CONTENT : height;
    linearLayout.setLayoutParams(params);
  }

  /**
   * Same convention as setLayout, but the cast requires the view's parent to be a RelativeLayout.
   */
  private void setRelativeLayout(LinearLayout linearLayout, int height)
  {
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) linearLayout.getLayoutParams();
    params.height = (height == 0) ? ViewGroup.LayoutParams.WRAP_CONTENT : height;
    linearLayout.setLayoutParams(params);
  }

  /**
   * Runs after the description has been laid out. Text of five lines is clamped to three and the
   * read-more link is wired and shown. Three lines or fewer leaves the link invisible.
   */
  private static class DescriptionRunnable implements Runnable
  {
    private WeakReference<HmPropertyViewActivity> wActivity;

    public DescriptionRunnable(HmPropertyViewActivity activity)
    {
      wActivity = new WeakReference<>(activity);
    }

    @Override
    public void run()
    {
      if (wActivity != null)
      {
        HmPropertyViewActivity activity = wActivity.get();
        if (activity != null)
        {
          int lineCount = activity.descriptionDataText.getLineCount();
          HmLog.d(TAG, "setData - post - runnable ", "t1234 - Line count: " + lineCount);
          if (lineCount > 3)
          {
            activity.descriptionDataText.setMaxLines(3);
            activity.descriptionReadLinkLayout.setOnClickListener(activity);
            activity.descriptionReadLinkLayout.setVisibility(View.VISIBLE);
          }
        }
      }
    }
  }

  /**
   * Runs after the pets policy has been laid out. Fewer than four lines hides and unwires the
   * link; four or more shows and wires it.
   */
  private static class PetsRunnable implements Runnable
  {
    private WeakReference<HmPropertyViewActivity> wActivity;

    public PetsRunnable(HmPropertyViewActivity activity)
    {
      wActivity = new WeakReference<>(activity);
    }

    @Override
    public void run()
    {
      if (wActivity != null)
      {
        HmPropertyViewActivity activity = wActivity.get();
        if (activity != null)
        {
          int lineCount = activity.petsPolicyTextView.getLineCount();
          HmLog.d(TAG, "setData - post - runnable ", "t1234 - Line count: " + lineCount);
          if (lineCount < 4)
          {
            activity.petsReadLinkLayout.setOnClickListener(null);
            activity.petsReadLinkLayout.setVisibility(View.GONE);
          } else
          {
            activity.petsReadLinkLayout.setOnClickListener(activity);
            activity.petsReadLinkLayout.setVisibility(View.VISIBLE);
          }
        }
      }
    }
  }

  /**
   * The request is tagged with TAG so onStop can cancel it, and the result arrives in
   * PropertyListener.
   */
  private void loadPropertyData(String propertyId)
  {
    HmLog.d(TAG, "loadPropertyData", "y2222 - entering - startProcessing");
    startProcessing(getResources().getString(R.string.hm_loading_property_data));
    HmApplication.getInstance().getListingManager().getProperty(propertyId, propertyListener, TAG);
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    HmLog.d(TAG, "onRestart", "y2222 - Entering");
  }

  @Override
  protected void onStart()
  {
    HmLog.d(TAG, "onStart", "y2222 - Entering");
    // A fresh one-count latch is set on every start. The client is only built while
    // mGoogleApiClient is null, so its callbacks count down whichever latch is current when they
    // fire.
    listingManager.propertyLocationLatch = new HmAbortableCountDownLatch(1);

    if (mGoogleApiClient == null)
    {
      mGoogleApiClient = new GoogleApiClient.Builder(this)
        .addConnectionCallbacks(new PropertyOnConnectionCallbacks(listingManager.propertyLocationLatch))
        .addOnConnectionFailedListener(new PropertyOnFailedCallbacks(this, listingManager.propertyLocationLatch))
        .addApi(LocationServices.API)
        .build();
    }
    mGoogleApiClient.connect();
    // The location request is rebuilt on every start; UpdateLocationRunnable reads it when asking
    // for updates.
    createLocationRequest();
    super.onStart();
  }

  /**
   * Disconnecting here pairs with the connect in onStart. Pending property requests and image
   * loads are cancelled or paused so they do not land on a stopped screen.
   */
  @Override
  protected void onStop()
  {
    HmLog.d(TAG, "onStop", "y2222 - Entering");
    mGoogleApiClient.disconnect();
    HmApplication.getInstance().getHttpManager().cancelRequests(TAG);
    Glide.with(this).pauseRequests();
    super.onStop();
  }

  /**
   * Drops the tour and like caches so other screens refetch after a favorite or tour change.
   */
  private void invalidateCache()
  {
    HmApplication.getInstance().getTourManager().invalidateCache();
    HmApplication.getInstance().getLikesManager().invalidateCache();
  }

  /**
   * Location updates stop before the activity pauses, and the map view pauses after super,
   * mirroring the order in onResume.
   */
  @Override
  protected void onPause()
  {
    HmLog.d(TAG, "onPause", "y4444 - Entering");
    Glide.with(this).pauseRequests();
    stopLocationUpdates();
    super.onPause();
    if (mapView != null)
    {
      mapView.onPause();
    }
  }

  /**
   * Reads the listing manager's latch at call time, so it counts down the latch set by the latest
   * onStart. A null latch is ignored.
   */
  private static void countDownPropertyLocationLatch()
  {
    HmAbortableCountDownLatch latch = HmApplication.getInstance().getListingManager().propertyLocationLatch;
    if (latch != null)
    {
      latch.countDown();
    }
  }

  /**
   * Updates are removed only when permission is held, a location has arrived and the client is
   * connected. showDistance also calls this once a distance has been computed.
   */
  protected void stopLocationUpdates()
  {
    if (mHasLocationPermission && (mLocation != null))
    {
      HmLog.d(TAG, "stopLocationUpdates", "y4444 - Entering");
      if (mGoogleApiClient != null)
      {
        if (mGoogleApiClient.isConnected())
        {
          LocationServices.FusedLocationApi.removeLocationUpdates(
            mGoogleApiClient, propertyLocationListener);
        }
      }
    }
  }

  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
    if (mapView != null)
    {
      mapView.onLowMemory();
    }
  }

  /**
   * Sticky, so a tours result posted before this screen registered is still delivered. Only events
   * whose source is this class are handled, and the sticky copy is removed once consumed. The
   * latest tour for the listing is attached to it, and the tour button reads "view" or "book"
   * accordingly.
   */
  @SuppressWarnings("unused")
  @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
  public void onEvent(HmToursLoadedEvent event)
  {
    HmLog.d(TAG, "onEvent", "y2222 - HmToursLoadedEvent");
    if (event.sourceActivity.equals(HmPropertyViewActivity.this.getClass().getSimpleName()))
    {
      EventBus.getDefault().removeStickyEvent(HmToursLoadedEvent.class);

      HmLog.d(TAG, "onEvent", "y2222 - Matches: " + HmPropertyViewActivity.this.getClass().getSimpleName());
      if (!isFinishing())
      {
        mCurrentTourSet = HmApplication.getInstance().getTourManager().getCurrentAppointmentSet();
        if (mCurrentTourSet != null && mListing != null)
        {
          HmLog.d(TAG, "onEvent", "y2222 - calling findTourByListingId");
          HmTour tour = mCurrentTourSet.findLatestTourByListingId(mListing.getId());
          mListing.setAppointment(tour);
          HmApplication.getInstance().getListingManager().setCurrentListing(mListing);

          HmLog.d(TAG, "onEvent", "y2222 - called findTourByListingId");
          mTourButtonText.setText(getString((tour != null) ? R.string.hm_view_tour : R.string.hm_book_tour));
        }

      }
    }
  }

  /**
   * "ProcessTour" starts booking, "ShowApprovalPending" shows a notice, and "FavoriteError",
   * posted by OnPropertyFavoriteUpdate, shows the favorite-failed dialog.
   */
  @SuppressWarnings("unused")
  @Override
  @Subscribe
  public void onEvent(GenericEvent event)
  {
    super.onEvent(event);
    HmLog.d(TAG, "onEvent", "y2222 -  " + event.signalText);
    switch (event.signalText)
    {
      case "ProcessTour":
        processBooking();
        break;

      case "ShowApprovalPending":
        showAlertDialog(getString(R.string.hm_were_sorry),
            getString(R.string.hm_your_approval_is_still_pending),
            getString(R.string.hm_ok));
        break;

      case "FavoriteError":
      {
        HmAlertDialog dialog = HmAlertDialog.newInstance(getString(R.string.hm_were_sorry),
            getString(R.string.hm_unable_to_save_favorite));
        dialog.setPositiveText(getString(R.string.hm_ok));
        dialog.setPositiveClick(new HmAlertDialog.OnDialogClick()
        {
          @Override
          public void onClick()
          {
          }
        });
        dialog.show(this);
        break;
      }
    }
  }

  /**
   * Every result clears the loading indicator, because each startActivityForResult here starts
   * one.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    HmLog.d(TAG, "onActivityResult", "y2222 - Entering");

    clearProcessing();
    switch (requestCode)
    {
      case SHARE_REQUEST_CODE:
        break;
      // After the profile screen returns OK from the contact path, the contact dialog opens for
      // the listing.
      case CONTACT_RENTER_STATUS_REQUEST_CODE:
        if (resultCode == RESULT_OK)
        {
          launchContactDialog(this, mListing, false, CATEGORY, SUB_CATEGORY, true);
        }
        break;
      case BOOKING_RENTER_STATUS_REQUEST_CODE:
        if (resultCode == RESULT_OK)
        {
          launchAppointmentActivity();
        }
        break;

      case IMAGE_VIEWER_REQUEST_CODE:
        break;

      // When the user accepts the location-settings prompt, the last-location lookup starts.
      // Cancelling leaves the distance text as it is.
      case REQUEST_CHECK_SETTINGS:
        switch (resultCode)
        {
          case RESULT_OK:
            updateLocationWithPermissions();
            break;

          case RESULT_CANCELED:
            break;
        }
        break;

      // Tour screen result. A modification sets the deferred flag, and the KEY_REFRESH_TOURS extra
      // also invalidates the caches. A RESULT_OK here is expected to carry a data intent.
      case 642:
      {
        if (resultCode == RESULT_OK)
        {
          boolean modified = data.getBooleanExtra(KEY_MODIFIED, false);
          if (modified)
          {
            boolean refresh = data.getBooleanExtra("KEY_REFRESH_TOURS", false);
            mDeferredToolbarUpdate = true;
            if (refresh)
            {
              invalidateCache();
            }
          }
        }
        break;
      }

      // The floor-plan screen may have toggled the favorite. Its state is copied to the listing
      // and the button and is remembered for the back result.
      case FLOOR_PLAN_REQUEST_CODE:
        if (resultCode == RESULT_OK)
        {
          boolean floorPlanFavoriteState = data.getBooleanExtra("KEY_FAVORITES_STATE", false);
          mListing.setFavorite(floorPlanFavoriteState);
          favoriteImageView.setSelected(floorPlanFavoriteState);
          mFloorFavoriteChanged = true;
        }
        break;

      default:
        break;
    }
  }

  /**
   * Requests high-accuracy updates every 30 s, accepting them as often as every 5 s, and builds a
   * settings request that always shows its prompt.
   */
  protected void createLocationRequest()
  {
    mLocationRequest = LocationRequest.create();
    mLocationRequest.setInterval(30000);
    mLocationRequest.setFastestInterval(5000);
    mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
        .addLocationRequest(mLocationRequest);
    builder.setAlwaysShow(true);
    mLocationSettingsRequest = builder.build();
  }

  /**
   * Clears the old location and hands the lookup to the HTTP manager's executor. The runnable
   * blocks on the latch, so this must not run on the UI thread.
   */
  @SuppressWarnings({"MissingPermission"})
  private void updateLocationWithPermissions()
  {
    HmLog.d(TAG, "updateLocationWithPermissions", "y2222 - Entering");
    mLocation = null;
    WeakReference<HmPropertyViewActivity> wActivity = new WeakReference<>(this);
    HmApplication.getInstance().getHttpManager().executeNormalAsync(new UpdateLocationExecuteRunnable(wActivity));
  }

  /**
   * Waits until the client has either connected or failed, reads the last known location if
   * connected, then posts UpdateLocationRunnable to the UI thread. A collected activity or a
   * missing latch ends the lookup with no UI change.
   */
  private static class UpdateLocationExecuteRunnable implements Runnable
  {
    private WeakReference<HmPropertyViewActivity> wActivity;

    public UpdateLocationExecuteRunnable(WeakReference<HmPropertyViewActivity> wActivity)
    {
      this.wActivity = wActivity;
    }

    @Override
    public void run()
    {
      if (wActivity != null)
      {
        HmPropertyViewActivity activity = null;
        try
        {
          HmLog.d(TAG, "updateLocationWithPermissions", "y4444 - getLastKnownLocation");
          activity = wActivity.get();
          if (activity == null)
          {
            return;
          }

          HmAbortableCountDownLatch latch = HmApplication.getInstance().getListingManager().propertyLocationLatch;
          if (null == latch)
          {
            return;
          }

          // Blocks until onConnected or onConnectionFailed counts the latch down.
          latch.await();
          if (activity.mGoogleApiClient != null)
          {
            if (activity.mGoogleApiClient.isConnected())
            {
              activity.mLocation = LocationServices.FusedLocationApi.getLastLocation(activity.mGoogleApiClient);
            }
          }
          if (activity != null)
          {
            HmLog.d(TAG, "updateLocationWithPermissions", "y4444 - mLocation is null " + (activity.mLocation == null));
            activity.runOnUiThread(new UpdateLocationRunnable(activity));
          }
        }
        catch (SecurityException e)
        {
          HmLog.d(TAG, "updateLocationWithPermissions", "y4444 - SecurityException");
          if (activity != null)
          {
            HmAlertDialog dialog = HmAlertDialog.newInstance(
                activity.getString(R.string.hm_were_sorry),
                "We were unable to retrieve your current location.");
            dialog.setPositiveText(activity.getString(R.string.hm_ok));
            dialog.show(activity);
            e.printStackTrace();
          }
        }
        catch (Exception ex)
        {
          HmLog.d(TAG, "updateLocationWithPermissions", "y4444 - Exception");
          ex.printStackTrace();
          if (activity != null)
          {
            HmAlertDialog dialog = HmAlertDialog.newInstance(
                activity.getString(R.string.hm_were_sorry),
                "We were unable to retrieve your current location."
            );
            dialog.setPositiveText(activity.getString(R.string.hm_ok));
            dialog.show(activity);
          }
        }
      }
    }
  }

  /**
   * On the UI thread, a known location goes straight to showDistance. Otherwise, live updates are
   * requested on a connected client, and PropertyLocationListener calls showDistance when the
   * first fix arrives.
   */
  private static class UpdateLocationRunnable implements Runnable
  {
    private WeakReference<HmPropertyViewActivity> wActivity;

    public UpdateLocationRunnable(HmPropertyViewActivity activity)
    {
      HmLog.d(TAG,"UpdateLocationRunnable","y4444 - constructor");
      wActivity = new WeakReference<HmPropertyViewActivity>(activity);
    }

    @Override public void run()
    {
      if (wActivity != null)
      {
        HmPropertyViewActivity activity = wActivity.get();
        if (activity != null)
        {
          if (activity.mLocation != null)
          {
            HmLog.d(TAG, "UpdateLocationRunnable", "y4444 - run - calling show distance");
            activity.showDistance();
          }
          else
          {
            try
            {
              HmLog.d(TAG, "UpdateLocationRunnable", "y4444 - run - request fused location");
              if (activity.mGoogleApiClient.isConnected())
              {
                LocationServices.FusedLocationApi.requestLocationUpdates(
                    activity.mGoogleApiClient,
                    activity.mLocationRequest,
                    activity.propertyLocationListener);
              }
            }
            catch (SecurityException e)
            {
              HmAlertDialog dialog = HmAlertDialog.newInstance(
                  activity.getString(R.string.hm_were_sorry),
                  "We were unable to request your updates to your current location.");
              dialog.setPositiveText(activity.getString(R.string.hm_ok));
              dialog.show(activity);
              e.printStackTrace();
            }
          }
        }
      }
    }
  }

  /**
   * Starts the lookup only when permission is already held; otherwise the prompt's answer
   * continues in onRequestPermissionsResult.
   */
  private void updateLocation()
  {
    if (checkPermissions())
    {
      updateLocationWithPermissions();
    }
  }

  /**
   * Returns true when both location permissions are granted. Otherwise it raises the system prompt
   * and returns false, and the answer arrives in onRequestPermissionsResult.
   */
  private boolean checkPermissions()
  {
    boolean permissionAvailable = true;
    HmLog.d(TAG, "checkPermissions", "y2222 - Entering");
    if (ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED
        && ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED)
    {
      mHasLocationPermission = true;
    } else
    {
      HmLog.d(TAG, "checkPermissions", "y2222 - Checking");
      HmLog.d(TAG, "checkPermissions", "y2222 - requestPermissions");

      ActivityCompat.requestPermissions(this,
          new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
              android.Manifest.permission.ACCESS_COARSE_LOCATION},
          MY_PERMISSIONS_REQUEST_GET_LOCATIONS);
      mHasLocationPermission = false;
      permissionAvailable = false;
    }

    return permissionAvailable;

  }

  /**
   * Great-circle distance in meters times Helper.METERS_TO_MILES, formatted with one decimal. A
   * product of 4.96 shows "5.0", and 0.04 shows "0.0". Updates stop after the first computed
   * distance. A missing property coordinate or location shows the unavailable message instead.
   */
  private void showDistance()
  {
    HmLog.d(TAG, "showDistance", "y4444 - Entered");
    String distanceString;
    if (distanceText != null && mProperty != null)
    {
      if (mProperty.getLatLng() != null && mLocation != null)
      {
        HmLog.d(TAG, "showDistance", "y4444 - Compute distance");
        LatLng start = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
        double distanceInMeters = SphericalUtil.computeDistanceBetween(start, mProperty.getLatLng());
        NumberFormat formatter = new DecimalFormat("#0.0");
        distanceString = formatter.format(Helper.METERS_TO_MILES.doubleValue() * distanceInMeters) + " " + getResources().getString(R.string.hm_miles_away_from_current_location);
        stopLocationUpdates();
      }
      else
      {
        HmLog.d(TAG, "showDistance", "y4444 - Unknown distance");
        distanceString = getString(R.string.hm_unknown_location_distance_unavailable);
      }
      distanceText.setText(distanceString);
    }
  }

  /**
   * A grant starts the lookup at once. A refusal sets the explanation flag when the platform
   * suggests a rationale, and the denial flag otherwise. The next initialize shows the matching
   * dialog.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults)
  {
    HmLog.d(TAG, "onRequestPermissionsResult", "y2222 - Entered");
    switch (requestCode)
    {
      case MY_PERMISSIONS_REQUEST_GET_LOCATIONS:
      {
        HmLog.d(TAG, "onRequestPermissionsResult", "y2222 - In Switch");
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED
          && grantResults[1] == PackageManager.PERMISSION_GRANTED)
        {
          HmLog.d(TAG, "onRequestPermissionsResult", "y2222 - permissions available");
          updateLocationWithPermissions();
        }
        else
        {
          if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION))
          {
            HmLog.d(TAG, "checkPermissions", "y2222 - shouldShowRequestPermissionRationale is true");
            mShowLocationExplanation = true;
          }
          else
          {
            HmLog.d(TAG, "checkPermissions", "y2222 - shouldShowRequestPermissionRationale is false");
            // Permission was denied or request was cancelled
            mShowLocationDenial = true;
          }
        }
      }
    }
  }

  /**
   * Stores each fix on the activity and recomputes the distance, which also stops further updates.
   */
  private static class PropertyLocationListener implements LocationListener
  {
    private WeakReference<HmPropertyViewActivity> wActivity;

    public PropertyLocationListener(HmPropertyViewActivity activity)
    {
      HmLog.d(TAG,"PropertyLocationListener","y4444 - constructor");
      wActivity = new WeakReference<HmPropertyViewActivity>(activity);
    }

    @Override
    public void onLocationChanged(Location location)
    {
      HmLog.d(TAG, "onLocationChanged", "y4444 - Entering");

      if (wActivity != null)
      {
        HmPropertyViewActivity activity = wActivity.get();
        if (activity != null)
        {
          activity.mLocation = location;
          activity.showDistance();
        }
      }
    }
  }

  /**
   * Counts down the current latch so the background lookup does not wait forever, then tells the
   * user that location is unavailable.
   */
  private static class PropertyOnFailedCallbacks implements GoogleApiClient.OnConnectionFailedListener
  {
    private HmAbortableCountDownLatch locationLatch;
    private WeakReference<HmPropertyViewActivity> wActivity;

    public PropertyOnFailedCallbacks(HmPropertyViewActivity activity, HmAbortableCountDownLatch locationLatch)
    {
      HmLog.d(TAG, "PropertyOnFailedCallbacks", "y4444 - constructor");
      this.locationLatch = locationLatch;
      wActivity = new WeakReference<HmPropertyViewActivity>(activity);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
    {
      HmLog.d(TAG, "PropertyOnFailedCallbacks", "y4444 - onConnectionFailed");
      countDownPropertyLocationLatch();

      HmLog.d(HmPropertyViewActivity.TAG, "onLocationChanged", "y2222 - Entering");

      if (wActivity != null)
      {
        HmPropertyViewActivity activity = wActivity.get();
        if (activity != null)
        {
          HmLog.d(TAG, "onConnectionFailed", "Entered");
          activity.showAlertDialog(activity.getString(R.string.hm_were_sorry),
              "Unable to connect to Google Location Services. Location will not be available",
              activity.getString(R.string.hm_ok), new HmStandardAlertDialog.OnDialogClick()
              {
                @Override
                public void onClick()
                {
                }
              });
        }
      }

    }
  }

  /**
   * A successful connection releases the waiting lookup through the current latch. A suspension is
   * ignored.
   */
  private static class PropertyOnConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks
  {
    private HmAbortableCountDownLatch locationLatch;

    public PropertyOnConnectionCallbacks(HmAbortableCountDownLatch locationLatch)
    {
      HmLog.d(TAG, "PropertyOnConnectionCallbacks", "y4444 - constructor");
      this.locationLatch = locationLatch;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle)
    {
      HmLog.d(TAG, "PropertyOnConnectionCallbacks", "y4444 - onConnected");
      countDownPropertyLocationLatch();

      HmLog.d(HmPropertyViewActivity.TAG, "onConnected", "Entered");
    }

    @Override
    public void onConnectionSuspended(int i)
    {
    }
  }

  /**
   * Hides the my-location button. When the listing has coordinates, it centers the camera at zoom
   * 10 and adds a marker with the green icon. If loading the icon throws, markerIcon stays null
   * and is passed to the marker as it is.
   */
  private static class PropertyOnMapReadyCallback implements OnMapReadyCallback
  {
    private HmListing mListing;

    public PropertyOnMapReadyCallback(HmListing listing)
    {
      HmLog.d(TAG, "PropertyOnMapReadyCallback", "y4444 - constructor");
      mListing = listing;

    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
      HmLog.d(TAG, "onMapReady", "y4444 - onMapReady");
      googleMap.getUiSettings().setMyLocationButtonEnabled(false);

      if (null != mListing && null != mListing.getLatLng())
      {
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mListing.getLatLng(), 10));
        BitmapDescriptor markerIcon = null;
        try
        {
          markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.hm_single_marker_green);
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
        MarkerOptions markerOptions = new MarkerOptions();
        googleMap.addMarker(markerOptions.position(mListing.getLatLng()).icon(markerIcon));
      }
    }
  }

  /**
   * A deep link with a null result shows a dialog that restarts the app. A null result in the
   * normal flow does nothing more. Otherwise the listing is taken from the result if none is
   * known, its favorite baseline is captured, and the latest upcoming tour is attached when tours
   * are loaded. The sections are then filled on the UI thread.
   */
  public static class PropertyListener implements HmHttpManager.Listener<HmPropertySet>
  {
    private final WeakReference<HmPropertyViewActivity> wContext;

    PropertyListener(HmPropertyViewActivity context)
    {
      wContext = new WeakReference<HmPropertyViewActivity>(context);
    }

    @Override
    public void onSuccess(final HmPropertySet result, String tag, int maxAge)
    {
      HmLog.d(HmPropertyViewActivity.TAG, "PropertyListener.onSuccess", "y2222 - entering");
      final HmPropertyViewActivity context = wContext.get();
      if (context != null)
      {
        context.clearProcessing();
        context.mPropertySet = result;
        if (null != result || context.deepLink)
        {
          if (context.deepLink && result == null)
          {
            context.showAlertDialog(
                HmApplication.getInstance().getString(R.string.hm_were_sorry),
                HmApplication.getInstance().getString(R.string.hm_error_completing_your_request),
                HmApplication.getInstance().getString(R.string.hm_ok),
                new HmStandardAlertDialog.OnDialogClick()
                {
                  @Override
                  public void onClick()
                  {
                    context.startProcessing(context.getString(R.string.hm_loading));
                    UiHelper.restart(context);
                  }
                }
            );
          }
          else
          {
            if (context.mListing == null)
            {
              context.mListing = result.getListing() != null ? result.getListing().clone() : null;
              context.mProperty = result.getProperty();
              if (context.mListing != null)
              {
                context.mListing.setProperty(result.getProperty());
              }
            }

            if (context.mListing != null)
            {
              // This baseline is what onBackPressed compares with the button's state.
              context.mFavoriteState = context.mListing.isFavorite();
              context.mListing.setFavorite(context.mFavoriteState);
              context.mListing.setProperty(result.getProperty());

              if (context.mCurrentTourSet != null)
              {
                HmTour appointment = context.mCurrentTourSet.findLatestUpcomingTourByListingId(context.mListing.getId());
                context.mListing.setAppointment(appointment);
                HmApplication.getInstance().getListingManager().setCurrentListing(context.mListing);
              }
            }

            context.runOnUiThread(new Runnable()
            {
              @Override
              public void run()
              {
                HmLog.d(HmPropertyViewActivity.TAG, "PropertyListener.onSuccess", "y2222 - runOnUiThread");
                context.setData(result);
                context.setListingData();
              }
            });
          }
        }
      }
    }

    @Override
    public void onNotModified()
    {
    }

    /**
     * A failed load only clears the indicator; the sections keep what they last showed.
     */
    @Override
    public void onFailure(HmException ex)
    {
      HmLog.d(HmPropertyViewActivity.TAG, "PropertyListener.onFailure", "y2222 - entering");
      final HmPropertyViewActivity context = wContext.get();
      if (null != context)
      {
        context.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            HmLog.d(HmPropertyViewActivity.TAG, "PropertyListener.onFailure", "y2222 - runOnUiThread");
            context.clearProcessing();
          }
        });
      }
    }
  }

  /**
   * The map state goes in its own bundle under KEY_BUNDLE_MAP_STATE. An empty bundle is stored
   * when the map was never bound.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    Bundle mapViewSaveState = new Bundle();
    if (mapView != null)
    {
      mapView.onSaveInstanceState(mapViewSaveState);
    }
    outState.putBundle(KEY_BUNDLE_MAP_STATE, mapViewSaveState);

    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * The phone-state listener is unregistered so the telephony service stops calling into this
   * destroyed activity. The map view is destroyed after super, as with pause.
   */
  @Override
  protected void onDestroy()
  {
    mListing = null;
    if (mPhoneStateListener != null)
    {
      ((TelephonyManager) HmApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE))
          .listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
      mPhoneStateListener = null;
    }
    super.onDestroy();
    if (mapView != null)
    {
      mapView.onDestroy();
    }
  }

  /**
   * Returns RESULT_OK with the listing and a modified flag. For example, loaded unfavorited and
   * then tapped to favorite gives selected true against a baseline of false, so modified is true
   * and the caches are invalidated. A floor-plan favorite change also sets the flag.
   */
  @Override
  public void onBackPressed()
  {
    Intent intent = new Intent();
    boolean modified = (mFavoriteState != favoriteImageView.isSelected());
    intent.putExtra(KEY_MODIFIED, modified || mFloorFavoriteChanged);
    intent.putExtra(KEY_LISTING, mListing);
    if (modified)
    {
      invalidateCache();
    }
    setResult(RESULT_OK, intent);
    super.onBackPressed();
  }
}
