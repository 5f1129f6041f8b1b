/*
 * Opens the property view for a tapped listing, but only while the calling fragment's activity is
 * still usable and the network check passes.
 */
package com.ixvero.android.ui.favorites;

import android.content.Intent;

import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.ui.HmBaseFragment;
import com.ixvero.android.ui.common.interfaces.IListingClickListener;
import com.ixvero.android.ui.listings.HmPropertyViewActivity;

/**
 * Handles clicking on a property listing by opening the property view.
 */
public class HmPropertyListingClickListener implements IListingClickListener {

    @Override
    public void onListingClick(HmListing listing, HmBaseFragment fragment) {

        // Any failed guard silently drops the click; when getBaseActivity() is null, only the
        // network check is skipped and the listing still opens.
        if (fragment == null ||
                fragment.getActivity() == null ||
                fragment.getActivity().isDestroyed() ||
                fragment.getActivity().isFinishing() ||
                (fragment.getBaseActivity() != null && fragment.getBaseActivity().checkNetworkAndShowError())) {
            return;
        }

        Intent intent = HmPropertyViewActivity.getIntent(fragment.getActivity(), listing, null);
        // The activity is started from the fragment so its result returns with request code 719.
        fragment.startActivityForResult(intent, 719);
    }
}
