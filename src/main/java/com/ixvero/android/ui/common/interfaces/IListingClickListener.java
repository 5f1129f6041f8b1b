/*
 * Callback for a click on a listing, passing the fragment where the click happened.
 */
package com.ixvero.android.ui.common.interfaces;

import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.ui.HmBaseFragment;

public interface IListingClickListener {
    void onListingClick(HmListing listing, HmBaseFragment fragment);
}
