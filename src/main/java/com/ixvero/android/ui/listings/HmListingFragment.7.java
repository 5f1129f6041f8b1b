package com.ixvero.android.ui.listings;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.HmDuration;
import com.ixvero.android.managers.core.HmBoundingBox;
import com.ixvero.android.managers.core.HmLatLngBounds;
import com.ixvero.android.managers.core.HmMarket;
import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.managers.listing.HmSearchCriteria;
import com.ixvero.android.managers.location.HmLocationManager;
import com.ixvero.android.managers.tours.HmTourSet;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.managers.utils.HmImage;
import com.ixvero.android.ui.HmBaseFragment;
import com.ixvero.android.ui.common.hzimageview.HmHeroImageAdapter;
import com.ixvero.android.ui.util.TouchableMapFragment;
import com.ixvero.android.ui.util.UiHelper;
import com.ixvero.android.ui.util.dialog.HmAlertDialog;
import com.ixvero.android.ui.util.pull_to_refresh.bounce.BounceScroller;
import com.ixvero.android.ui.widgets.HmImageViewWithPlaceholder;
import com.ixvero.android.ui.widgets.HmLargeImageViewWithPlaceholder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HmListingFragment extends HmBaseFragment implements TouchableMapFragment.TappedListener,
												View.OnClickListener,
												AdapterView.OnItemClickListener,
												GoogleMap.OnCameraMoveStartedListener,
												GoogleMap.OnCameraIdleListener,
												GoogleMap.OnCameraMoveListener,
												GoogleMap.OnCameraMoveCanceledListener,
												GoogleMap.OnMarkerClickListener,
												OnMapReadyCallback,
												LocationListener
{

	private static String TAG = HmListingFragment.class.getSimpleName();

	private GoogleApiClient mGoogleApiClient;

	private HmSearchCriteria mSearchCriteria;
	private List<HmListing> mListings;
	private Boolean mLocationEnabled;

	private GoogleMap mMap;
	private boolean mFirstMapLoad;
	private ListView listingListView;
	private FrameLayout mMainLayout;
	private float mMapAspectRatio;

	private HmSearchListingsAdapter mAdapter;

	private BounceScroller mScroller;

	private ImageView currentLocationImageView;

	private AutoCompleteTextView locationListingsEditText;
	private AutoCompleteTextView locationMapEditText;

	private HmBoundingBox marketBounds;
	private ScrollTopRunnable mScrollTopRunnable;

	private final ScrollTopHandler mScrollHandler;

	// -- Page Logic
	private HmLatLngBounds mMainBoundingLatLng;
	private HmLatLngBounds mBoundingLatLng;
	private int mPadding;

	private void getLocationByPlaceId(final HmPlaceAdapter.PlaceAutocomplete place) {
		// list/map state 1 is the map
		final boolean listSelected = getListMapState() != 1;
		HmLog.d(TAG, "getLocationByPlaceId", "w1234 - entered");
		PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
				.getPlaceById(mGoogleApiClient, place.placeId.toString());
		// The callback runs later, so listSelected is captured when the place is picked; the
		// result goes to the list or map bounds as they were then, even if the user has switched
		// views meanwhile.
		placeResult.setResultCallback(new ResultCallback<PlaceBuffer>() {
			@Override
			public void onResult(@NonNull PlaceBuffer places) {
				HmLog.d(TAG, "getLocationByPlaceId", "w1234 - callback entered - setting default bounds");
				Float zoomLevel = null;
				if (places.getStatus().isSuccess() && places.getCount() > 0) {
					// The market bounds are set first as the default; a later branch may overwrite
					// them, and the route branch returns leaving them in place.
					if(listSelected){
						mMainBoundingLatLng = marketBounds.getHmBoundingLatLng();
					}
					else{
						mBoundingLatLng = marketBounds.getHmBoundingLatLng();
					}
					HmLog.d(TAG, "getLocationByPlaceId", "w1234 - has a place");
					final Place myPlace = places.get(0);
					clearSearchControls();
					HmMarket market = HmApplication.getInstance().getOnboardingManager().findMarketInList(myPlace.getName().toString());
					HmLog.d(TAG, "getLocationByPlaceId", new StringBuilder().append("w1234 - viewPort: ").append(myPlace.getViewport() != null ? myPlace.getViewport().toString() : "null").toString());
					// hasBounds is false when the helper reports the viewport coordinates as
					// equal; such places take the synthesized-bounds path below.
					boolean hasBounds = !HmLocationManager.boundingCoordinatesAreEqual(myPlace.getViewport());
					boolean overrideViewPort = false;
					// A place whose name matches a known market wins over its own viewport and
					// uses the market's bounding box instead.
					if (market != null) {
						if(listSelected){

							mMainBoundingLatLng = market.getBounding_box().getHmBoundingLatLng();
							clearSearchLocation();
							loadFromApi();

						}
						else{
							mBoundingLatLng = market.getBounding_box().getHmBoundingLatLng();
							mFirstMapLoad = true;
							moveInitialZoom();
						}
					}
					else {
						boolean isRoute = HmLocationManager.isRoute(myPlace.getPlaceTypes());
						if(isRoute){
							HmLog.d(TAG, "getLocationByPlaceId", "w1234 - is a route");
							String searchString;
							searchString = !Helper.hasData(place.toString()) ? null : place.toString();
							// For a route only the text before the first comma is searched, e.g.
							// "Main St, Springfield" becomes "Main St". split drops trailing empty
							// strings, so a string of only commas gives length 0 and keeps the
							// whole text.
							String searchStringArray[] = searchString.split(",");
							if(searchStringArray.length > 0){
								searchString = searchStringArray[0];
							}
							searchByLocationAndLoadFromApi(searchString);
							// The shared release at the end is skipped by this return, so the
							// buffer is released here.
							places.release();
							return;
						}
						if (hasBounds) {
							HmLog.d(TAG, "getLocationByPlaceId", "w1234 - viewport has bounds");
							HmLatLngBounds myLatLngBounds = new HmLatLngBounds(myPlace.getViewport());
							Float distance = myLatLngBounds.distanceTo();
							HmLog.d(TAG, "getLocationByPlaceId", "w1234 - viewport distance: " + Float.toString(distance.floatValue()));
							boolean isGoodDistance = HmLocationManager.isReasonablePlaceTypeDistance(myPlace.getPlaceTypes(), distance);
							HmLog.d(TAG, "getLocationByPlaceId", new StringBuilder().append("w1234 - isGoodDistance: ").append(isGoodDistance).toString());
							// The viewport is stored even when its distance is rejected; the
							// override branch then replaces it.
							if (!listSelected) {
								mBoundingLatLng = myLatLngBounds;
							}
							else{
								mMainBoundingLatLng = myLatLngBounds;
							}
							// A viewport that suits the place type is fitted with mPadding;
							// otherwise bounds are built from the place center.
							if (isGoodDistance) {
								clearSearchLocation();
								loadFromApi();
								HmLog.d(TAG, "getLocationByPlaceId", "w1234 - loadFromApi");
								HmLog.d(TAG, "getLocationByPlaceId", "w1234 - moveCamera by bounds");
								mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(myLatLngBounds.getLatLngBounds(), mPadding));
							}
							else {
								overrideViewPort = true;
							}
						}
						else {
							overrideViewPort = true;
						}
						if (overrideViewPort) {
							HmLog.d(TAG, "getLocationByPlaceId", "w1234 - overrideViewPort is true");
							mFirstMapLoad = false;
							HmLog.d(TAG, "getLocationByPlaceId", new StringBuilder().append("w1234 - zoomLevel: ").append(zoomLevel).toString());
							HmLog.d(TAG, "getLocationByPlaceId", new StringBuilder().append("w1234 - myPlace.getPlaceTypes(): ").append(myPlace.getPlaceTypes() != null ? myPlace.getPlaceTypes().toString() : "null").toString());
							// The height comes from the place type and the width follows the
							// layout's shape. For example, a 1080x1920 layout gives a ratio of
							// 0.5625, so a height of 0.02 gives a width of 0.01125.
							double height = HmLocationManager.getSplitHeightByPlaceType(myPlace.getPlaceTypes());
							HmLog.d(TAG, "getLocationByPlaceId", new StringBuilder().append("w1234 - height: ").append(height).toString());
							LatLng center = myPlace.getLatLng();
							HmLog.d(TAG, "initialize", "yyyyy - map width: " + mMainLayout.getWidth());
							HmLog.d(TAG, "initialize", "yyyyy - map height: " + mMainLayout.getHeight());
							// This is recomputed on every call from the layout's current size,
							// which must already be measured.
							mMapAspectRatio = ((float) mMainLayout.getWidth()) / ((float) mMainLayout.getHeight());
							double width = height * ((double) mMapAspectRatio);
							HmLog.d(TAG, "getLocationByPlaceId", new StringBuilder().append("w1234 - height: ").append(height).toString());
							HmLog.d(TAG, "getLocationByPlaceId", new StringBuilder().append("w1234 - width: ").append(width).toString());
							HmLog.d(TAG, "getLocationByPlaceId", "w1234 - center: " + center.toString());
							HmLatLngBounds myLatLngBounds = new HmLatLngBounds(center, width, height);

							HmLog.d(TAG, "getLocationByPlaceId", "w1234 - homemade bounds: " + myLatLngBounds.getLatLngBounds().toString());
							if (listSelected) {
								mMainBoundingLatLng = myLatLngBounds;
							}
							else{
								mBoundingLatLng = myLatLngBounds;
							}
							HmLog.d(TAG, "getLocationByPlaceId", "w1234 - moveCamera by newLatLngBounds for override");
							mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(myLatLngBounds.getLatLngBounds(), mPadding));
							clearSearchLocation();
							loadFromApi();
						}
					}
				}
				else {
					// A failed lookup or an empty buffer falls back to a plain text search on the
					// suggestion.
					HmLog.d(TAG, "getLocationByPlaceId", "w1234 - no list of places - search by location");
					String searchString = !Helper.hasData(place.toString()) ? null : place.toString();
					searchByLocationAndLoadFromApi(searchString);
				}
				// Every path that does not return early releases the buffer here.
				places.release();
			}
		});
	}

	/**
	 * Clears the search UI, then stores the query in mSearchCriteria and makes it the manager's
	 * current criteria; mSearchCriteria must be non-null.
	 */
	public void searchByLocation(String value) {
		clearSearchControls();
		HmApplication.getInstance().getListingManager().getCurrentSearchCriteria();
		mSearchCriteria.setQ(value);
		HmApplication.getInstance().getListingManager().setCurrentSearchCriteria(mSearchCriteria);
	}

	private void clearSearchControls() {
		clearAutoCompleteText();
		disableLocation();
	}

	public void clearAutoCompleteText() {
		// Acts on the field of the view now shown: state 1 is the map, any other state the list.
		AutoCompleteTextView autoCompleteTextView = getListMapState() != 1 ? locationListingsEditText : locationMapEditText;
		UiHelper.hideKeyboard(autoCompleteTextView);

		autoCompleteTextView.dismissDropDown();
	}

	public void setCurrentLocationControls(boolean currentLocation) {
		checkPermissions(105, currentLocation);
	}

	private void disableLocation() {
		mLocationEnabled = false;
		HmLog.d(TAG, "disableLocation", "setting MyLocation to false ");

		try {
			// setMyLocationEnabled throws SecurityException without location permission; the flag
			// and the icon are cleared either way.
			mMap.setMyLocationEnabled(false);
		}
		catch (SecurityException e) {
			e.printStackTrace();
		}
		currentLocationImageView.setSelected(false);
	}

	/**
	 * Sticky, so an event posted before this fragment registered is still delivered. It is removed
	 * only when it names this class, so events meant for other screens stay for them.
	 */
	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onEvent(HmToursLoadedEvent event) {
		HmLog.d(TAG, "onEvent", "y2222 - HmToursLoadedEvent");
		if (event.sourceActivity.equals(this.getClass().getSimpleName())) {
			EventBus.getDefault().removeStickyEvent(HmToursLoadedEvent.class);
			HmLog.d(TAG, "onEvent", "y2222 - Matches: " + this.getClass().getSimpleName());

			// This assumes the host activity is an HmSearchListingsActivity; any other host throws
			// ClassCastException here.
			HmSearchListingsActivity context = ((HmSearchListingsActivity) getActivity());

			if (context != null) {
				// refresh the listings' appointment data
				if (mAdapter != null && isAdded()) {
					// The listing-to-appointment map is rebuilt before the set is handed to the
					// adapter, so the rows read fresh appointment data.
					HmApplication.getInstance().getTourManager().getCurrentAppointmentSet().createListingAppointmentMap();
					mAdapter.setCurrentAppointmentSet(HmApplication.getInstance().getTourManager().getCurrentAppointmentSet());
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onEvent(GenericEvent event) {
		super.onEvent(event);

		switch (event.signalText) {
			// Only the favorite-save failure is handled here; the base class sees every event
			// first. The dialog is shown only while a base activity exists.
			case "FavoriteError":
				if (getBaseActivity() != null) {
					HmAlertDialog.newInstance(getString(R.string.hm_were_sorry), getString(R.string.hm_unable_to_save_favorite))
							.setPositiveText(getString(R.string.hm_ok))
							.setPositiveClick(new HmAlertDialog.OnDialogClick() {
								@Override
								public void onClick() {
								}
							}).show(getBaseActivity());
				}
				break;
		}
	}

	@Override
	public boolean onBackPressed() {

		// Returning false leaves back handling to the host.
		return false;
	}

	/**
	 * Polls every 40 ms whether the list is at the top and enables the bounce scroller's events
	 * only then. The weak reference keeps queued runnables from holding the fragment, and polling
	 * stops once the fragment is gone or detached.
	 */
	private static class ScrollTopRunnable implements Runnable {

		private final WeakReference<HmListingFragment> wFragment;

		public ScrollTopRunnable(HmListingFragment fragment) {
			wFragment = new WeakReference<HmListingFragment>(fragment);
		}

		@Override
		public void run() {
			HmListingFragment fragment = wFragment.get();

			if (fragment == null || !fragment.isAdded()) return;
			boolean enabled = fragment.listIsAtTop(fragment.listingListView);

			fragment.mScroller.setEnableEvents(enabled);

			// Each run posts a new runnable and keeps the field pointing at the pending one.
			fragment.mScrollTopRunnable = new ScrollTopRunnable(fragment);
			fragment.mScrollHandler.postDelayed(fragment.mScrollTopRunnable, 40);
		}
	}

	private static class ScrollTopHandler extends Handler {
	}

	/**
	 * Pager adapter for listing photos; it holds the activity weakly and skips the Glide load once
	 * the activity is gone.
	 */
	public static class HmMapListingImagesAdapter extends HmHeroImageAdapter {

		private WeakReference<Activity> mActivity;

		HmMapListingImagesAdapter(Activity activity, ArrayList<HmImage> imageArrayList) {
			super(activity, imageArrayList);
			mActivity = new WeakReference<>(activity);
			HmLog.d(TAG, "HmMapListingImagesAdapter - constructor", "Entered");
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			HmLog.d(TAG, "HmMapListingImagesAdapter - instantiateItem", "Entered");
			LayoutInflater inflater = (LayoutInflater) HmApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View contentView;
			contentView = inflater.inflate(R.layout.item_map_property_image, null, false);
			String imageUrl = imageArrayList.get(position).getUrl();
			if (imageUrl != null) {
				final HmLargeImageViewWithPlaceholder preloaderImageView = (HmLargeImageViewWithPlaceholder) contentView.findViewById(R.id.hm_map_property_image_view);
				preloaderImageView.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);

				preloaderImageView.getImageView().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if (onPagerClickListener != null) {
							onPagerClickListener.onClick();
						}

					}
				});

				if (mActivity.get() != null) {
					Glide.with(mActivity.get())
							.load(imageUrl)
							.crossFade()
							.into(new ViewTarget<HmImageViewWithPlaceholder, GlideDrawable>(preloaderImageView) {
								@Override
								public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
									preloaderImageView.setImage(resource.getCurrent());
									preloaderImageView.stopAnimation();
								}

								@Override
								public void onLoadFailed(Exception e, Drawable errorDrawable) {
									// do nothing
								}
							});
				}
			}
			container.addView(contentView, 0);
			return contentView;
		}

	}

	/**
	 * Rows come in three view types. getItemViewType must return a value below getViewTypeCount,
	 * so a row without an id must carry a view type of 0, 1 or 2.
	 */
	public static class HmSearchListingsAdapter extends ArrayAdapter<HmListing> {

		private String TAG = HmSearchListingsAdapter.class.getSimpleName();

		static final int VIEW_TYPE_LISTING = 0;
		static final int VIEW_TYPE_HIDDEN = 1;
		static final int VIEW_TYPE_INDICATOR = 2;

		int mScrollState;
		int mScrollMode;
		private List<HmListing> mListings;
		private HmSortEnum mSort;
		boolean mInitialized;
		private OnListingClickListener listingClickListener;
		private OnFavoriteListingClickListener favoriteListingClickListener;
		private WeakReference<HmListingFragment> wFragment;
		HmTourSet currentAppointmentSet = null;

		HmSearchListingsAdapter(HmListingFragment fragment, List<HmListing> objects, OnListingClickListener listingClickListener, OnFavoriteListingClickListener favoriteListingClickListener) {
			super(fragment.getActivity(), 0, objects);
			mListings = objects;
			this.listingClickListener = listingClickListener;
			this.favoriteListingClickListener = favoriteListingClickListener;
			wFragment = new WeakReference<>(fragment);
			// mSort has no initializer, so this always sets the default sort.
			if (mSort == null) {
				mSort = HmSortEnum.HM_SORT_NONE_ENUM;
			}

		}

		void setCurrentAppointmentSet(HmTourSet hmTourSet) {
			this.currentAppointmentSet = hmTourSet;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}
		@Override
		public int getItemViewType(int position) {

			HmListing data = getItem(position);
			// Any row with an id is drawn as a listing, whatever view type it carries.
			if (data.getId() != null) {

				return VIEW_TYPE_LISTING;
			}
			else {

				return data.getViewType();
			}

		}

		@NonNull
		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {

			HmDuration callTime = new HmDuration();

			HmListingFragment fragment = wFragment.get();
			// Returns no view once the fragment or its activity is gone.
			if (fragment == null) return null;

			Activity activity = fragment.getActivity();
			if (activity == null) return null;

			int viewType = getItemViewType(position);

			switch (viewType) {
				case VIEW_TYPE_LISTING: {
					ViewHolder holder;

					if (convertView == null) {

						LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						convertView = inflater.inflate(R.layout.item_listview_listing, parent, false);

						callTime.reset();
						holder = new ViewHolder(convertView, getItem(position), wFragment, this);
						convertView.setTag(holder);

					}
					else {

						holder = (ViewHolder) convertView.getTag();
					}

					callTime.reset();

					// Forced on every bind, including recycled rows, so a recycled row reloads
					// images for its new item.
					holder.mRefreshImages = true;
					holder.setData(this.getItem(position));
					callTime.reset();

					break;
				}

				case VIEW_TYPE_HIDDEN: {
					// Hidden rows get a fresh empty View each time; nothing is reused from
					// convertView.
					convertView = new View(activity);
					break;
				}

				case VIEW_TYPE_INDICATOR: {

					IndicatorViewHolder h;

					if (convertView == null) {

						LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						convertView = inflater.inflate(R.layout.item_listing_footer, parent, false);

						ImageView iView = (ImageView) convertView.findViewById(R.id.listing_footer_loading_indicator);

						h = new IndicatorViewHolder(iView);
						iView.setTag(h);

					}
					else {

						h = (IndicatorViewHolder) convertView.getTag();
					}

					break;

				}

				default:
					break;
			}
			return convertView;
		}

		private class IndicatorViewHolder {

			ImageView indicatorImageView;
			public int page;

			IndicatorViewHolder(ImageView view) {
				indicatorImageView = view;
			}

		}

	}

	public interface OnListingClickListener {
		void onListingClick(View view, HmListing evt);
	}

	public interface OnFavoriteListingClickListener {
		void onFavoriteListingClick(View view, HmListing evt, boolean fromGuestNow);
	}


}
