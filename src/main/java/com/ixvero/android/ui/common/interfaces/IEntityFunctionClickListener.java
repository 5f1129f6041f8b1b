/*
 * Callback for two separate function actions on a listing; each also receives the entity list
 * fragment where the click happened.
 */
package com.ixvero.android.ui.common.interfaces;

import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.ui.common.fragments.HmEntityListFragment;

public interface IEntityFunctionClickListener {
    void onFunctionClick(HmListing listing, HmEntityListFragment fragment);
    void onFunction2Click(HmListing listing, HmEntityListFragment fragment);
}
