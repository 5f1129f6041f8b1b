/*
 * Handles the answer to a single favorite toggle from a list cell. favoriteUpdated first sends a
 * tracking event when the listing has a property, then selects or clears the heart button, and
 * finally calls the list's listener with the cell's held view. favoriteFailed only posts a
 * "FavoriteError" GenericEvent on the default EventBus. The category and subcategory are fixed
 * when the instance is built and go unchanged into every tracking event it sends.
 */
package com.ixvero.android.ui.common;

import android.view.View;
import android.widget.ImageButton;

import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.tracker.HmAppSee;
import com.ixvero.android.lib.tracker.HmTrackAs;
import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.ui.common.interfaces.IFavoriteListingClickListener;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;

/**
 * Result of a like/unlike from an entity cell (HmEntityViewHolder): tracks the change under the
 * cell's category and subcategory, sets the heart and tells the list's favorite listener.
 */
class OnAdapterFavoriteUpdate implements HmListing.OnFavoriteUpdated {
    private static final String TAG = OnAdapterFavoriteUpdate.class.getSimpleName();

    /**
     * Weak references, so a pending favorite request does not keep the cell views alive.
     */
    private final WeakReference<ImageButton> wListingFavorite;
    private final WeakReference<IFavoriteListingClickListener> wListener;
    private final WeakReference<View> wHoldView;
    /**
     * Passed as given to the tracking builder; a null value is forwarded as null.
     */
    private final String mCategory;
    private final String mSubcategory;

    OnAdapterFavoriteUpdate(ImageButton listingFavorite, IFavoriteListingClickListener listener,
                            View holdView, String category, String subcategory) {
        wListingFavorite = new WeakReference<>(listingFavorite);
        wListener = new WeakReference<>(listener);
        wHoldView = new WeakReference<>(holdView);
        mCategory = category;
        mSubcategory = subcategory;
    }

    @Override
    public void favoriteUpdated(HmListing listing, boolean isFavorite) {
        HmLog.d(TAG, "favoriteUpdated", "favorite: " + isFavorite);
        // A listing without a property sends no tracking event, but the heart and listener steps
        // below still run.
        if (listing != null && listing.getProperty() != null) {
            // The event name follows the new state: true gives "PROPERTY_FAVORITED" and false
            // gives "PROPERTY_UNFAVORITED".
            HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder(
                    isFavorite ? "PROPERTY_FAVORITED" : "PROPERTY_UNFAVORITED", mCategory, mSubcategory)
                    .listingId(listing.getId())
                    .propertyId(listing.getProperty_id())
                    .propertyName(listing.getPropertyName())
                    .build());
        }

        // Once the reference is cleared, the heart update is skipped.
        ImageButton listingFavorite = wListingFavorite.get();
        if (listingFavorite != null) {
            listingFavorite.setSelected(isFavorite);
        }

        IFavoriteListingClickListener listener = wListener.get();
        View holdView = wHoldView.get();
        // The listener is called only when the listing and both weak references are still present.
        // Otherwise the change may be tracked and shown on the heart, but it is not reported to
        // the list.
        if (listener != null && listing != null && holdView != null) {
            listener.onFavoriteListingClick(holdView, listing, isFavorite);
        }
    }

    @Override
    public void favoriteFailed(HmListing listing, boolean isFavorite, HmException exception) {
        // The heart keeps its state; the list fragment shows the error.
        EventBus.getDefault().post(new GenericEvent("FavoriteError"));
    }
}
