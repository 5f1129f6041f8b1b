/*
 * Callback for a favourite click on a listing, passing the clicked view and a load-more flag.
 */
package com.ixvero.android.ui.common.interfaces;

import android.view.View;

import com.ixvero.android.managers.listing.HmListing;

public interface IFavoriteListingClickListener {
    void onFavoriteListingClick(View v, HmListing listing, boolean isLoadMore);
}
