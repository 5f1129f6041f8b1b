/*
 * Contract for a fragment that shows a list of listings, tracks the current listing and its view
 * holder, and can show likes or a favourite tour set.
 */
package com.ixvero.android.ui.common.interfaces;

import com.ixvero.android.managers.likes.HmLikeTourSet;
import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.ui.common.HmEntityViewHolder;
import com.ixvero.android.ui.common.adapters.IEntityListAdapter;

import java.lang.ref.WeakReference;
import java.util.List;

public interface IEntityListFragment {

    /**
     * Fields declared in an interface are implicitly public static final, so these six are shared
     * constants fixed at null and not per-implementation state.
     */
    WeakReference<HmEntityViewHolder> mCurrentViewHolder = null;
    HmListing mCurrentListing = null;
    IFavoriteListingClickListener onFavoriteListingClickListener = null;
    List<HmListing> mListings = null;
    IEntityListAdapter mAdapter = null;
    IListingClickListener onListingClickListener = null;

    boolean checkPermission();

    void setListings(List<HmListing> list);

    HmListing getCurrentListing();

    void setCurrentListing(HmListing currentListing);

    void setCurrentViewHolder(WeakReference<HmEntityViewHolder> currentViewHolder);

    void showLikesList();

    void setFavoriteTourSet(HmLikeTourSet tourSet);
}
