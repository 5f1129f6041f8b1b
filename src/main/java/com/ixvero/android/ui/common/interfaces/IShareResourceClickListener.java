/*
 * Callback for a share click, passing the listing to share.
 */
package com.ixvero.android.ui.common.interfaces;

import com.ixvero.android.managers.listing.HmListing;

public interface IShareResourceClickListener {
    public void onShareClick(final HmListing listing);
}
