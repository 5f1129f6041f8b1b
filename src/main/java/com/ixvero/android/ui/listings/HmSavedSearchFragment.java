/*
 * Shows the user's saved searches in a list and lets them pick, edit or delete one. On resume,
 * when the base class's network and Play services flags are both set, loadSavedSearches marks
 * processing and asks the listing manager for the searches under TAG. GetSavedSearchesListener
 * then hands the result to setData on the UI thread, which toggles the empty and data panels and
 * binds HmSavedSearchListAdapter. Tapping a row posts a ReturnSearchCriteria event. A long press
 * stores the row in mSavedSearch for the context menu, whose Edit posts SetSearchCriteria and
 * whose Remove confirms, deletes and reloads. Requests tagged TAG are cancelled on pause and on
 * stop.
 */
package com.ixvero.android.ui.listings;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.core.HmNull;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.listing.HmSavedSearches;
import com.ixvero.android.managers.listing.HmSearchCriteria;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.common.fragments.HmGenericBaseFragment;
import com.ixvero.android.ui.controls.HmTextView;
import com.ixvero.android.ui.util.UiHelper;
import com.ixvero.android.ui.util.dialog.HmAlertDialog;

import java.lang.ref.WeakReference;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class HmSavedSearchFragment extends HmGenericBaseFragment {

    /**
     * Used as the fragment tag, the log tag and the request tag, so it is also the key that
     * onPause and onStop cancel by.
     */
    private static String TAG = HmSavedSearchFragment.class.getSimpleName();

    private static final int DIALOG_REMOVE_SEARCH = 879;

    private HmSavedSearchListAdapter mSavedSearchesAdapter;
    private ListView searchesListView;
    private LinearLayout searchesDataPanel;
    private LinearLayout noSavedSearchesPanel;
    /**
     * Row picked by the most recent long press; it is set in onCreateContextMenu and read later
     * when a menu item or the removal dialog's button fires.
     */
    private HmSearchCriteria mSavedSearch;

    // [[ newInstance
    public static HmSavedSearchFragment newInstance() {
        HmSavedSearchFragment fragment = new HmSavedSearchFragment();

        // No arguments are passed; the bundle is empty.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    // ]]


    public HmSavedSearchFragment() {
        // Registers TAG with the base class as this fragment's tag.
        this.setFragmentTag(TAG);
    }


    // [[ onCreate
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HmLog.d(TAG, "a1111 - onCreate", "entering");
    }
    // ]]

    // [[ onCreateView
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View mRootView = inflater.inflate(R.layout.fragment_saved_searches, container, false);

        HmLog.d(TAG, "a1111 - onCreateView", "entering");

        // Gives each inflated root its own generated id, since onConfigurationChanged inflates a
        // new one inside the old root.
        mRootView.setId(UiHelper.generateViewId());
        mRootView.setBackground(null);

        // These fields are reassigned on every inflation, so after onConfigurationChanged they
        // point to the new views and no longer to the removed ones.
        searchesListView = (ListView) mRootView.findViewById(R.id.hm_saved_searches_listings_list_view);
        searchesDataPanel = (LinearLayout) mRootView.findViewById(R.id.hm_saved_searches_data_panel);
        noSavedSearchesPanel = (LinearLayout) mRootView.findViewById(R.id.hm_no_saved_searches_panel);

        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(searchesListView);

        if (getBaseActivity() == null) {
            return mRootView;
        }

        return mRootView;
    }
    // ]]

    // [[ onConfigurationChanged
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // recreate the layout inside the existing root view on configuration changes
        ViewGroup parent = (ViewGroup)getView();

        if (parent != null) {
            parent.removeAllViewsInLayout();
            View mRootView = onCreateView(getActivity().getLayoutInflater(), parent, null);
            parent.addView(mRootView);
            // The new list view has no adapter, so the data is loaded again under the same
            // availability check as onResume.
            if (mNetworkAvailable && mPlayServicesAvailable) {
                initialize();
            }
        }
    }
    // ]]


    // [[ onResume
    @Override
    public void onResume() {
        super.onResume();

        // If either flag is false nothing is requested, and the panels keep the visibility they
        // had when inflated.
        if (mNetworkAvailable && mPlayServicesAvailable) {
            initialize();
        }

    }
    // ]]


    public void initialize() {
        loadSavedSearches();
    }


    // [[ onCreateContextMenu
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The cast holds because the menu is registered only on the ListView, whose menu info
        // carries the long-pressed position.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // get the saved search for this position
        mSavedSearch = (HmSearchCriteria) searchesListView.getItemAtPosition(info.position);

        menu.setHeaderTitle("Saved Search Actions");
        // Both items share the list view's id and differ only in order and title, so
        // onContextItemSelected tells them apart by title.
        menu.add(0, v.getId(), 1, "Remove");
        menu.add(0, v.getId(), 2, "Edit");
    }
    // ]]

    // [[ onContextItemSelected
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // When no row has been stored, the item is reported as handled and nothing happens.
        if (mSavedSearch != null) {
            if (item.getTitle() == "Remove") {
                if (getBaseActivity() != null) {
                    // The button roles are reversed against their labels: the positive button
                    // reads No and does nothing, while the negative button reads Yes and runs the
                    // removal.
                    HmAlertDialog.newInstance(
                            getString(R.string.hm_saved_searches),
                            getString(R.string.hm_remove_saved_search))
                            .setPositiveText(getString(R.string.hm_no))
                            .setPositiveClick(new HmAlertDialog.OnDialogClick() {
                                @Override
                                public void onClick() {
                                }
                            })
                            .setNegativeText(getString(R.string.hm_yes))
                            .setNegativeClick(new HmAlertDialog.OnDialogClick() {
                                @Override
                                public void onClick() {
                                    HmLog.d(TAG, "onContextItemSelected", "a1111 - title = remove");
                                    // mSavedSearch is read when the button is pressed, not when
                                    // the dialog was shown.
                                    removeSavedSearch(mSavedSearch);
                                }
                            })
                            .show(getBaseActivity());
                }
                return true;
            } else if (item.getTitle() == "Edit") {
                HmLog.d(TAG, "onContextItemSelected", "a1111 - title = edit");
                // Edit only hands the row to whichever subscriber handles SetSearchCriteria; the
                // list here is left unchanged.
                EventBus.getDefault().post(new GenericEvent("SetSearchCriteria", mSavedSearch));
                return true;
            } else
                return super.onContextItemSelected(item);
        }

        return true;
    }
    // ]]

    // [[ removeSavedSearch
    private void removeSavedSearch(HmSearchCriteria savedSearch) {
        // A row without an id is skipped with no processing state and no request; otherwise
        // processing stays on until SavedSearchCompletionListener clears it.
        if (savedSearch.getId() != null) {
            startProcessing();
            HmApplication.getInstance().getListingManager()
                    .deleteSavedSearch(savedSearch.getId(),
                            new HmSavedSearchFragment.SavedSearchCompletionListener(this));
        }
    }
    // ]]

    // [[ HmSavedSearchListAdapter
    public static class HmSavedSearchListAdapter extends ArrayAdapter<HmSearchCriteria> {

        /**
         * The separator starts empty so the first piece of criteria text gets no prefix; after any
         * call to addSeparator it becomes SEPARATOR and stays so for the adapter's lifetime.
         */
        private final String SEPARATOR = "  ";
        private String separator = "";

        /**
         * May be null, since setData builds the adapter without one and sets it afterwards;
         * getView checks before calling it.
         */
        private OnSavedSearchClickListener onSavedSearchClickListener;

        interface OnSavedSearchClickListener {
            void onSavedSearchClick(View view, HmSearchCriteria savedSearch);
        }

        HmSavedSearchListAdapter(Context context, List<HmSearchCriteria> objects, OnSavedSearchClickListener listener) {
            super(context, 0, objects);
            onSavedSearchClickListener = listener;
        }

        // [[ setOnSavedSearchClickListener
        void setOnSavedSearchClickListener(OnSavedSearchClickListener onSavedSearchClickListener) {
            this.onSavedSearchClickListener = onSavedSearchClickListener;
        }
        // ]]

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            final HmSearchCriteria savedSearch = getItem(position);

            ViewHolder mHolder;

            // A cell is inflated only when no recycled view is given; its ViewHolder is kept in
            // the tag so reused cells skip the view lookups.
            if (convertView == null) {
                LayoutInflater mInflater =
                        (LayoutInflater) getContext()
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = mInflater.inflate(R.layout.item_saved_search_cell, parent, false);

                mHolder = new ViewHolder(convertView);
                convertView.setTag(mHolder);
            }
            else mHolder = (ViewHolder) convertView.getTag();

            if (savedSearch != null) {
                if (savedSearch.getName() != null)
                    mHolder.nameView.setText(savedSearch.getName());
                else
                    mHolder.nameView.setText("");

                mHolder.criteriaTextView.setText(getCriteriaText(savedSearch));

                // The listener is replaced on each bind so the captured savedSearch matches this
                // position and not the row a recycled view showed before.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onSavedSearchClickListener != null)
                            onSavedSearchClickListener.onSavedSearchClick(v, savedSearch);
                    }
                });
            }

            return convertView;
        }


        /**
         * Returns the separator plus the text for non-empty text and an empty string otherwise,
         * but turns the separator on in both cases, so an empty unit type still counts as an
         * earlier piece.
         */
        private String addSeparator(String text) {
            String mSeparator = Helper.isNullorEmpty(text) ? "" : separator + text;
            separator = SEPARATOR;
            return mSeparator;
        }


        // [[ getCriteriaText
        private String getCriteriaText(HmSearchCriteria searchCriteria) {
            // Pieces are appended in a fixed order: price, square footage, bedrooms, bathrooms,
            // unit type, then the dog and cat flags, each range only when it has data.
            Resources res = HmApplication.getInstance().getResources();
            String criteria = "";

            String priceRangeText = searchCriteria.getPriceRangeText(0);
            if (Helper.hasData(priceRangeText)) {
                criteria += addSeparator(res.getString(R.string.hm_rent) + ": " + priceRangeText);
            }

            String sqftRangeText = searchCriteria.getSquareFootageRangeText(0);
            if (Helper.hasData(sqftRangeText)) {
                criteria += addSeparator(res.getString(R.string.hm_sqft_cap) + ": " + sqftRangeText);
            }

            String bedroomRangeText = searchCriteria.getBedroomRangeText(0);
            if (Helper.hasData(bedroomRangeText)) {
                criteria += addSeparator(res.getString(R.string.hm_beds) + ": " + bedroomRangeText);
            }

            String bathroomRangeText = searchCriteria.getBathroomRangeText(0);
            if (Helper.hasData(bathroomRangeText)) {
                criteria += addSeparator(res.getString(R.string.hm_baths) + ": " + bathroomRangeText);
            }

            criteria += addSeparator(searchCriteria.getUnit_type());

            if (!Helper.isFalseorEmpty(searchCriteria.getAllows_dogs())) {
                criteria += addSeparator(res.getString(R.string.hm_dog_friendly));
            }

            if (!Helper.isFalseorEmpty(searchCriteria.getAllows_cats())) {
                criteria += addSeparator(res.getString(R.string.hm_cat_friendly));
            }

            // Since the separator stays two spaces once any row has been built, every later row
            // starts with it. For a search with only a price and a bedroom range, the first row
            // gives the rent label and price, two spaces, then the beds label and count; a later
            // row gives the same with two leading spaces, which trim removes.
            criteria = criteria.trim();

            return criteria;
        }
        // ]]


        public class ViewHolder {
            final HmTextView nameView;
            final HmTextView criteriaTextView;


            /**
             * Looks up the name and criteria views once per inflated cell.
             */
            public ViewHolder(View view) {
                nameView = (HmTextView) view.findViewById(R.id.hm_saved_search_cell_name);
                criteriaTextView = (HmTextView) view.findViewById(R.id.hm_saved_search_criteria);
            }
        }
    }
    // ]]

    private static void setData(HmSavedSearchFragment context, HmSavedSearches result) {
        // Static and given the fragment explicitly, so the listeners can call it with the instance
        // they hold. Once the fragment is detached or being removed, no view is touched and
        // processing is not cleared.
        if (!context.isDetached() && !context.isRemoving()) {
            // clear the processing state
            context.clearProcessing();

            boolean hasSavedSearches = false;

            // check if we have data
            if (result != null && result.getSaved_searches().size() != 0 )
                hasSavedSearches = true;

            context.noSavedSearchesPanel.setVisibility(hasSavedSearches ? View.GONE : View.VISIBLE);
            context.searchesDataPanel.setVisibility(hasSavedSearches ? View.VISIBLE : View.GONE);

            // The panels are already set at this point; the adapter is built only when there is
            // data and a host activity.
            if (!hasSavedSearches || context.getBaseActivity() == null) {
                return;
            }

            HmLog.d(TAG,"GetSavedSearchesListener","a1111 - success - has saved searches");

            // Each load creates a new adapter over the result's list instead of updating the old
            // one.
            context.mSavedSearchesAdapter = new HmSavedSearchListAdapter(
                    context.getBaseActivity(),
                    result.getSaved_searches(),
                    null);

            context.searchesListView.setAdapter(context.mSavedSearchesAdapter);

            context.mSavedSearchesAdapter.setOnSavedSearchClickListener(new HmSavedSearchListAdapter.OnSavedSearchClickListener() {
                @Override
                public void onSavedSearchClick(View view, HmSearchCriteria savedSearch) {
                    EventBus.getDefault().post(new GenericEvent("ReturnSearchCriteria", savedSearch));
                }
            });
        }
    }


    // [[ loadSavedSearches
    /** get the saved searches */
    public void loadSavedSearches() {
        startProcessing();
        HmApplication.getInstance().getListingManager()
                .getSavedSearches(
                        new GetSavedSearchesListener(this),
                        TAG);
    }
    // ]]

    // [[ GetSavedSearchesListener
    public static class GetSavedSearchesListener implements HmHttpManager.Listener<HmSavedSearches> {

        /**
         * Weak so a pending request does not keep the fragment alive; if it has been collected,
         * the result is dropped.
         */
        private final WeakReference<HmSavedSearchFragment> wFragment;


        GetSavedSearchesListener(HmSavedSearchFragment context) {
            this.wFragment = new WeakReference<>(context);
        }


        // [[ onSuccess
        @Override
        public void onSuccess(final HmSavedSearches result, String tag, int maxAge) {

            final HmSavedSearchFragment context = wFragment.get();

            if (context != null) {
                // executed on the UI thread
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        HmLog.d(TAG,"GetSavedSearchesListener","a1111 - success - runOnUiThread");
                        // setData changes view visibility and adapters, which is why this hop to
                        // the UI thread comes first.
                        setData(context, result);
                    }
                });
            }
        }
        // ]]

        @Override
        public void onNotModified() {
            // nothing to do
        }


        // [[ onFailure
        @Override
        public void onFailure(final HmException ex) {
            final HmSavedSearchFragment context = wFragment.get();

            if (context != null) {
                // executed on the UI thread
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        HmLog.d(TAG,"GetSavedSearchesListener","success - runOnUiThread");
                        // clear the processing state
                        context.clearProcessing();
                        // Processing is cleared before the base class handles the error.
                        context.handleException(ex);
                    }
                });
            }
        }
        // ]]
    }
    // ]]

    // [[ SavedSearchCompletionListener
    public static class SavedSearchCompletionListener implements HmHttpManager.Listener<HmNull> {

        /**
         * Weak for the same reason as GetSavedSearchesListener: a pending delete does not hold the
         * fragment.
         */
        private final WeakReference<HmSavedSearchFragment> wContext;


        SavedSearchCompletionListener(HmSavedSearchFragment context) {
            this.wContext = new WeakReference<>(context);
        }


        // [[ SavedSearchCompletionListener.onSuccess
        @Override
        public void onSuccess(HmNull result, String tag, int maxAge) {
            final HmSavedSearchFragment context = wContext.get();

            if (context != null) {
                // executed on the UI thread
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        HmLog.d(TAG,"SavedSearchCompletionListener.onSuccess","a3333 - runOnUiThread");

                        HmSavedSearchFragment mSavedSearchFragment = context;
                        if (mSavedSearchFragment != null) {
                            HmLog.d(TAG, "SavedSearchCompletionListener.onSuccess", "a3333 - has saved search fragment");
                            // After a deletion the whole list is fetched again, rather than the
                            // row being removed from the adapter.
                            mSavedSearchFragment.loadSavedSearches();
                            mSavedSearchFragment.clearProcessing();
                        }
                    }
                });
            }
        }
        // ]]

        @Override
        public void onNotModified() {
            // no-op
        }


        // [[ SavedSearchCompletionListener.onFailure
        @Override
        public void onFailure(final HmException ex) {
            final HmSavedSearchFragment context = wContext.get();

            if (context != null) {
                // executed on the UI thread
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        HmLog.d(TAG,"SavedSearchCompletionListener.onFailure","a3333 - runOnUiThread");
                        // clear the processing state
                        context.clearProcessing();
                        context.handleException(ex);
                    }
                });
            }
        }
        // ]]
    }
    // ]]


    // [[ onPause
    @Override
    public void onPause() {
        // Cancels any load or delete still tagged with TAG, so no callback arrives for a fragment
        // leaving the screen; onResume loads again.
        HmApplication.getInstance().getHttpManager().cancelRequests(TAG);
        super.onPause();
    }
    // ]]
    // [[ onStop
    @Override
    public void onStop() {
        HmApplication.getInstance().getHttpManager().cancelRequests(TAG);
        super.onStop();
    }
    // ]]

    // [[ onOptionsItemSelected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home is consumed with no action, so the base class never handles it.
            case android.R.id.home:
                return true;
        }

        // fall back on default implementation
        return super.onOptionsItemSelected(item);
    }
    // ]]

}
