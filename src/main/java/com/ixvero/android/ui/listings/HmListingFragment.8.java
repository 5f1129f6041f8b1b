package com.ixvero.android.ui.listings;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.tracker.HmAppSee;
import com.ixvero.android.lib.tracker.HmTrackAs;
import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.managers.tours.HmTour;
import com.ixvero.android.managers.utils.HmImage;
import com.ixvero.android.ui.HmBaseFragment;
import com.ixvero.android.ui.common.hzimageview.HmHeroImageAdapter;
import com.ixvero.android.ui.controls.HmTextView;
import com.ixvero.android.ui.controls.tooltip.Tooltip;
import com.ixvero.android.ui.util.TouchableMapFragment;
import com.ixvero.android.ui.util.UiHelper;
import com.ixvero.android.ui.widgets.HmCustomImageViewWithPlaceholder;
import com.ixvero.android.ui.widgets.HmViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class HmListingFragment extends HmBaseFragment
    implements TouchableMapFragment.TappedListener,
    View.OnClickListener,
    AdapterView.OnItemClickListener,
    GoogleMap.OnCameraMoveStartedListener,
    GoogleMap.OnCameraIdleListener,
    GoogleMap.OnCameraMoveListener,
    GoogleMap.OnCameraMoveCanceledListener,
    GoogleMap.OnMarkerClickListener,
    OnMapReadyCallback,
    LocationListener {

   private static String TAG = HmListingFragment.class.getSimpleName();
   private static String CATEGORY = "SEARCH";

   private List<HmListing> mListings;
   private HmListing mListing;

   private boolean mLikesModified = false;


   /**
    * Listings adapter.  Responsible for converting listings into something
    * the UI can interface with.
    */

   public static class HmSearchListingsAdapter extends ArrayAdapter<HmListing> {

      private String TAG = HmSearchListingsAdapter.class.getSimpleName();


      private List<HmListing> mListings;
      private WeakReference<HmListingFragment> wFragment;
      private OnListingClickListener listingClickListener;
      private OnFavoriteListingClickListener favoriteListingClickListener;
      int mScrollState;
      boolean mInitialized;

      void updateFavorite(HmListing listing) {
         HmLog.d(TAG, "updateFavorite", "XHEART - entered ");
         for (HmListing lst : mListings) {
            // Listings with a null id are skipped. Every entry with a matching id is updated, not
            // just the first.
            if (lst.getId() != null && lst.getId().equals(listing.getId())) {
               HmLog.d(TAG, "updateFavorite", "ttttt - found match - setting favorite ");
               lst.setFavorite(listing.isFavorite());
            }
         }
         // Redraws visible cells so their favorite buttons show the new state.
         notifyDataSetChanged();
      }




      /**
       * Call listing star updates.
       */

      static class OnAdapterFavoriteUpdate implements HmListing.OnFavoriteUpdated {

          private static final String TAG = OnAdapterFavoriteUpdate.class.getSimpleName();

         /**
          * Weak references, so a pending favorite request does not keep the cell views or the
          * listener alive.
          */
         WeakReference<ImageButton> wListingFavorite;
         private WeakReference<OnFavoriteListingClickListener> wOnFavoriteListingClickListener;
         private WeakReference<View> wHoldView;
         private HmListing mListing;

         OnAdapterFavoriteUpdate(ImageButton listingFavorite,
                                 OnFavoriteListingClickListener onFavoriteListingClickListener,
                                 View holdView, HmListing inListing) {
            HmLog.d(TAG, "Constructor", "XHEART - entered");
            wListingFavorite = new WeakReference<>(listingFavorite);
            wOnFavoriteListingClickListener = new WeakReference<>(onFavoriteListingClickListener);
            wHoldView = new WeakReference<>(holdView);
            mListing = inListing;
         }

         @Override
         public void favoriteUpdated(HmListing inListing, boolean isFavorite) {
            HmLog.d(TAG, "favoriteUpdated", "XHEART - entered");
            // The tracking event is sent only when the listing and its property are present. The
            // button and listener updates below still run without them.
            if (inListing != null && inListing.getProperty() != null) {
               String like;
               if (isFavorite) {
                  like = "PROPERTY_FAVORITED";
               } else {
                  like = "PROPERTY_UNFAVORITED";
               }

               HmTrackAs.HmTrackBuilder trackBuilder
                       = new HmTrackAs.HmTrackBuilder(like, CATEGORY, "LIST")
                       .listingId(inListing.getId())
                       .propertyId(inListing.getProperty_id())
                       .propertyName(inListing.getPropertyName());

               HmAppSee.addEvent(trackBuilder.build());
            }

            // The button may already be collected if the cell went away while the request ran;
            // then only tracking and the listener run.
            ImageButton listingFavorite = wListingFavorite.get();
            if (listingFavorite != null) {
               HmLog.d(TAG, "favoriteUpdated", "XHEART - has weak ref to listing favorite - setSelected");
               listingFavorite.setSelected(isFavorite);
            }
            OnFavoriteListingClickListener onFavoriteListingClickListener = wOnFavoriteListingClickListener.get();
            View holdView = wHoldView.get();

            if (onFavoriteListingClickListener != null && mListing != null && holdView != null) {
               HmLog.d(TAG, "favoriteUpdated", "XHEART - has onFavoriteListingClickListener and holdview - call listener");
               // Passes mListing.isFavorite(), not the isFavorite argument. The listing object's
               // own state is what the listener receives.
               onFavoriteListingClickListener.onFavoriteListingClick(holdView, mListing, mListing.isFavorite());
            }

         }

         @Override
         public void favoriteFailed(HmListing inListing, boolean isFavorite, HmException exception) {
            // On failure, only a generic event is posted. The button keeps the state it had before
            // the click.
            EventBus.getDefault().post(new GenericEvent("FavoriteError"));
         }
      }


      /**
       * Image indicator view holder.
       */

      private class IndicatorViewHolder {
         ImageView indicatorImageView;
         public int page;

         IndicatorViewHolder(ImageView imageView) {
            indicatorImageView = imageView;
         }
      }


      /**
       * View holder for a listing cell.
       */

      public static class ViewHolder {

         final TextView listingName;
         final TextView listingLocation;
         final TextView listingImageCounter;
         final ImageButton listingFavorite;
         final ImageView listingStatus;
         final View hitArea;
         final TextView listingRentRange;
         final TextView listingBedRange;
         final HmCustomImageViewWithPlaceholder loaderImageView;
         final RelativeLayout loaderLayout;

         HmViewPager imagesContainer;
         private HmListing mListing;
         private Timer loadTimer = null;

         public HmHeroImageAdapter adapter;
         private WeakReference<HmListingFragment> wFragment;
         private WeakReference<HmSearchListingsAdapter> wAdapter;

         private final HmTextView tourBooked;

         boolean mTouched;

         private GlideTimerTask mLoadTask = null;
         private LoadData mLoadData;

         boolean mRefreshImages;

         public View share;
         public ImageView logo;


         public ViewHolder(View view,
                           HmListing inListing,
                           WeakReference<HmListingFragment> inFragment,
                           HmSearchListingsAdapter inSearchAdapter) {

            mListing = inListing;

            wFragment = inFragment;
            wAdapter = new WeakReference<>(inSearchAdapter);

            imagesContainer = (HmViewPager) view.findViewById(R.id.hm_listing_cell_image_list);
            listingName = (TextView) view.findViewById(R.id.hm_listing_cell_name);
            listingLocation = (TextView) view.findViewById(R.id.hm_listing_cell_address);
            listingImageCounter = (TextView) view.findViewById(R.id.hm_listing_cell_image_counter);

            listingFavorite = (ImageButton) view.findViewById(R.id.hm_listing_cell_favorites);
            listingStatus = (ImageView) view.findViewById(R.id.hm_listing_cell_approval);
            hitArea = view.findViewById(R.id.hm_listing_item_badge_hit_area);

            loaderImageView = (HmCustomImageViewWithPlaceholder) view.findViewById(R.id.hm_listing_cell_imageview);
            loaderLayout = (RelativeLayout) view.findViewById(R.id.hm_listing_cell_main);
            tourBooked = (HmTextView) view.findViewById(R.id.hm_listing_cell_tour_booked);

            listingBedRange = (TextView) view.findViewById(R.id.hm_listing_cell_bed_range);
            listingRentRange = (TextView) view.findViewById(R.id.hm_listing_cell_rent_range);

            HmListingFragment fragment = inFragment.get();
            if (fragment != null) {
               Activity activity = fragment.getActivity();
               if (activity != null) {
                  // The hero adapter and all click, page and touch listeners exist only if the
                  // fragment and its activity were present when the holder was built.
                  adapter = new HmHeroImageAdapter(activity, new ArrayList<HmImage>(),
                      UiHelper.getColor(R.color.hm_guide_button_gray));

                  View.OnClickListener onClickListener = new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                        // A true result ends the click here, before any favorite request is made.
                        if (fragment.getBaseActivity().checkNetworkAndShowError()) {
                           return;
                        }
                        HmLog.d(HmListingFragment.TAG, "ViewHolder.OnClickListener", "XHEART - entered ");
                        HmLog.d(HmListingFragment.TAG, "ViewHolder.OnClickListener", "XHEART - creating onAdapterFavoriteUpdate ");
                        HmSearchListingsAdapter adapter = wAdapter.get();
                        if (adapter != null) {
                           OnAdapterFavoriteUpdate onAdapterFavoriteUpdate =
                               new OnAdapterFavoriteUpdate(
                                   listingFavorite,
                                   adapter.favoriteListingClickListener,
                                   v,
                                   ViewHolder.this.mListing);
                           HmLog.d(HmListingFragment.TAG, "ViewHolder.OnClickListener", "XHEART - setting setOnFavoriteUpdated ");
                           // Registers the callback before the request on the next lines starts,
                           // so the result is delivered to this cell's button and listener.
                           ViewHolder.this.mListing.setOnFavoriteUpdated(onAdapterFavoriteUpdate);
                           if (fragment != null) {
                              fragment.mLikesModified = true;
                           }
                           HmLog.d(HmListingFragment.TAG, "ViewHolder.OnClickListener", "XHEART - calling setFavoriteUpdate ");
                           HmLog.d(HmListingFragment.TAG, "ViewHolder.OnClickListener", "XHEART - setting to " + !ViewHolder.this.mListing.isFavorite());
                           // Requests the opposite of the current state. The button's selected
                           // state changes only when the result reaches
                           // OnAdapterFavoriteUpdate.favoriteUpdated.
                           ViewHolder.this.mListing.setFavoriteUpdate(activity, !ViewHolder.this.mListing.isFavorite());
                        }
                     }
                  };

                  hitArea.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                        HmListingFragment fragment = wFragment.get();
                        if (fragment != null) {
                           Activity activity = fragment.getActivity();
                           if (activity != null) {
                              UiHelper.showToolTip(activity,
                                  listingStatus,
                                  UiHelper.getRenterStatusToolTipText(mListing.getApprovalStatus()),
                                  Tooltip.Gravity.TOP);
                           }
                        }
                     }
                  });

                  listingFavorite.setOnClickListener(onClickListener);
                  imagesContainer.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                     @Override
                     public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

                     @Override
                     public void onPageSelected(int position) {
                        // Position is zero-based, so with 5 images, page 2 shows "3/5". A null
                        // image list shows "0/0".
                        int current = mListing.getImages() == null ? 0 : position + 1;
                        int total = mListing.getImages() == null ? 0 : mListing.getImages().size();
                        listingImageCounter.setText(current + "/" + total);
                     }

                     @Override
                     public void onPageScrollStateChanged(int state) { }
                  });
                  imagesContainer.setOnTouchListener(new View.OnTouchListener() {
                     @Override
                     public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                           case MotionEvent.ACTION_DOWN:
                              mTouched = true;
                              break;
                        }
                        // Returns false so the pager still gets the event and can swipe. The
                        // listener only records that a touch began.
                        return false;
                     }
                  });
                  adapter.setOnPagerClickListener(new HmHeroImageAdapter.OnPagerClickListener() {
                     @Override
                     public void onClick() {
                        HmSearchListingsAdapter adapter = wAdapter.get();
                        if (adapter != null && adapter.listingClickListener != null) {
                           adapter.listingClickListener.onListingClick(imagesContainer, mListing);
                        }
                     }
                  });
               }
            }

         }

         public void setData() {
            if (mListing != null) {
               setData(mListing);
            }
         }

         public void setData(HmListing inListing) {
            mTouched = false;
            mListing = inListing;

            // Resets a recycled cell before binding. This clears the previous listing's image,
            // spinner and pager adapter, so they never show under the new text.
            loaderImageView.setVisibility(View.INVISIBLE);
            imagesContainer.setVisibility(View.GONE);
            loaderImageView.getImageView().setImageDrawable(null);
            loaderImageView.stopAnimation();
            loaderImageView.getPlaceholderImage().setImageDrawable(null);
            imagesContainer.setAdapter(null);

            listingName.setText(inListing.getPropertyName());
            listingLocation.setText(inListing.getCityState());
            imagesContainer.setVisibility(View.VISIBLE);

            listingFavorite.setSelected(inListing.isFavorite());

            // set up custom formatted info
            listingBedRange.setText(inListing.mListingBedRange);
            listingRentRange.setText(inListing.mListingRentRange);
            listingImageCounter.setText(inListing.mImageCounterText);
            listingStatus.setImageResource(inListing.mStatusResource);


            HmTour tour = mListing.getTour();
            boolean shouldShowTourBooked = tour != null;
            if (shouldShowTourBooked) {
               Resources res = HmApplication.getInstance().getResources();
               if (tour.isCancelled()) {
                  tourBooked.setText(res.getString(R.string.hm_tour_cancelled));
                  tourBooked.setBackgroundColor(UiHelper.getColor(R.color.hm_guide_red_50));
               } else {

                  tourBooked.setText(res.getString(R.string.hm_property_notified));
                  // Resource 0 clears the background, so a recycled cell does not keep the red
                  // "cancelled" color.
                  tourBooked.setBackgroundResource(0);
               }

               tourBooked.setVisibility(View.VISIBLE);
            } else {
               // INVISIBLE rather than GONE keeps the cell layout the same whether or not a tour
               // exists.
               tourBooked.setVisibility(View.INVISIBLE);
            }

            /**
             * View target to manage image loading when adapter reloads.
             */

            ViewTarget<HmCustomImageViewWithPlaceholder, GlideDrawable> viewTarget =
                new ViewTarget<HmCustomImageViewWithPlaceholder, GlideDrawable>(loaderImageView) {
                   @Override
                   public void onLoadFailed(Exception e, Drawable errorDrawable) {
                      // A failed first image shows the fallback drawable and stops the spinner.
                      // The pager is never given an adapter for this bind.
                      loaderImageView.setFailImageResource(R.drawable.hm_coming_soon);
                      loaderImageView.setVisibility(View.VISIBLE);
                      loaderImageView.setBackgroundColor(UiHelper.getColor(R.color.hm_background_white));
                      loaderImageView.stopAnimation();
                   }

                   @Override
                   public void onResourceReady(GlideDrawable resource,
                                               GlideAnimation<? super GlideDrawable> glideAnimation) {
                      loaderImageView.setImage(resource.getCurrent());
                      // The pager is filled only after the first image has loaded. Until then, the
                      // loader view covers the cell.
                      setAdapter(mListing);
                      loaderImageView.setVisibility(View.INVISIBLE);
                      imagesContainer.setVisibility(View.VISIBLE);
                      loaderImageView.stopAnimation();
                   }
                };


            // Cancels any deferred load from an earlier bind of this recycled holder. Without
            // this, an old timer could still be polling and fire a second load after this bind
            // already ran runGlide directly.
            killTimer();


            // With no images, no load starts. The pager stays visible with no adapter, and the
            // counter keeps the listing's precomputed text.
            if (inListing.mImageList.size() > 0) {
               // Only the first image URL is loaded up front. The rest load through the pager
               // adapter after setAdapter.
               mLoadData = new LoadData(inListing.mImageList.get(0).getUrl(), null, viewTarget);
               HmSearchListingsAdapter adapter = wAdapter.get();
               if (adapter != null) {
                  // While the list is flinging, the image load is deferred. GlideTimerTask starts
                  // it once the scroll state becomes idle, so fast scrolling does not start a
                  // request for every cell it passes.
                  if (adapter.mScrollState == OnScrollListener.SCROLL_STATE_FLING) {
                     getLoadTimer();
                     adapter.mInitialized = true;
                  } else {
                     runGlide(mLoadData);
                  }
               }
            }
         }

         private class GlideTimerTask extends TimerTask {
            @Override
            public void run() {
               HmListingFragment fragment = wFragment.get();
               if (fragment != null) {
                  Activity activity = fragment.getActivity();
                  // The activity is gone, so no load can start; polling stops for good.
                  if (activity == null) {
                     ViewHolder.this.killTimer();
                  } else {
                     HmSearchListingsAdapter adapter = wAdapter.get();
                     if (adapter != null && adapter.mScrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                        // The timer runs on its own thread, so the Glide request and view changes
                        // are posted to the UI thread.
                        activity.runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                              // Reads mLoadData when it runs, not when it is posted, so it loads
                              // the image from the most recent setData.
                              runGlide(mLoadData);
                           }
                        });
                        // Stops polling after one load is posted. If the scroll state is not idle,
                        // the task leaves the timer running and checks again 50 ms later.
                        ViewHolder.this.killTimer();
                     }
                  }
               }
            }
         }

         private void setAdapter(HmListing inListing) {

            // The pager is detached before its adapter's contents change, then reattached. It
            // never sees the list mid-update.
            imagesContainer.setAdapter(null);
            adapter.clear();
            adapter.addAll(inListing.mImageList);
            imagesContainer.setAdapter(adapter);
         }

         private void runGlide(LoadData loadData) {
            HmListingFragment fragment = wFragment.get();
            if (fragment != null) {
               Activity activity = fragment.getActivity();
               // Nothing is shown or loaded once the fragment or its activity is gone.
               if (activity != null && loadData != null && loadData.mViewTarget != null) {
                  loaderImageView.setVisibility(View.VISIBLE);
                  loaderImageView.setBackgroundColor(UiHelper.getColor(R.color.hm_guide_button_gray));
                  AnimationDrawable loadAnimation = UiHelper.getPreloaderDrawable(activity);
                  loaderImageView.setPlaceholderImage(loadAnimation);
                  loadAnimation.start();

                  // With a null URL, the spinner is shown but no request is made, so it keeps
                  // animating.
                  if (loadData.mUrl != null) {
                     Glide.with(activity)
                         .load(loadData.mUrl)
                         .centerCrop()
                         .crossFade()
                         .into(loadData.mViewTarget);
                  }
               }
            }
         }

         private class LoadData {
            protected boolean loaded;
            private ViewTarget<HmCustomImageViewWithPlaceholder, GlideDrawable> mViewTarget;
            private WeakReference<HmTextView> wTourText;
            private HmListing mListing;
            private String mUrl;
            private HmImage mImage;

            LoadData(String url, HmImage loadImage,
                     ViewTarget<HmCustomImageViewWithPlaceholder, GlideDrawable> viewTarget) {
               mUrl = url;
               mImage = loadImage;
               mViewTarget = viewTarget;
            }
         }


         /**
          * Cancel, purge and clear the field. The next getLoadTimer then builds a fresh Timer
          * instead of returning a cancelled one.
          */
         void killTimer() {
            if (loadTimer != null) {
               loadTimer.cancel();
               loadTimer.purge();
               loadTimer = null;
            }
         }

         /**
          * Only one timer per holder: while one exists, it is returned unchanged and no second
          * task is scheduled.
          */
         Timer getLoadTimer() {
            if (loadTimer == null) {
               mLoadTask = new GlideTimerTask();
               loadTimer = new Timer();
               // Polls every 50 ms with no initial delay until the list stops scrolling. A
               // cancelled Timer cannot be scheduled again, so each deferral needs a new Timer.
               loadTimer.schedule(mLoadTask, 0L, 50L);
            }
            return loadTimer;
         }

      }

   }

   public interface OnListingClickListener {
      void onListingClick(View view, HmListing listing);
   }

   public interface OnFavoriteListingClickListener {
      void onFavoriteListingClick(View view, HmListing listing, boolean favorite);
   }

}
