/*
 * Provides the city vote form of onboarding. An AutoCompleteTextView is backed by
 * VotePlacesAdapter, whose Filter fetches Google Places autocomplete predictions on the filter's
 * worker thread. It does this through a GoogleApiClient that the fragment builds in onCreate,
 * connects in onStart and disconnects in onStop; the adapter is handed the client only once it
 * reports connected. The vote button checks the typed text and posts GenericEvent signals,
 * "CityVoted" with the text or "CityVoteCancelled" from the alert, and HmOnboardingMarketFragment
 * switches pages in response. An analytics event records the city at most once, either on submit
 * or on back press.
 */
package com.ixvero.android.ui.onboarding;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.Toast;

import com.appsee.Appsee;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.tracker.HmAppSee;
import com.ixvero.android.lib.tracker.HmTrackAs;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.HmBaseFragment;
import com.ixvero.android.ui.controls.HmTextView;
import com.ixvero.android.ui.util.UiHelper;
import com.ixvero.android.ui.util.dialog.HmStandardAlertDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class HmOnboardingMarketVoteFragment extends HmBaseFragment implements GoogleApiClient
        .ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, AdapterView.OnItemClickListener {
    private static final int WELCOME_REQUEST_CODE = 975;
    private static String TAG = HmOnboardingMarketVoteFragment.class.getSimpleName();
    /**
     * Passed to getFullText so that the parts of a prediction that match the typed text come back
     * as bold spans.
     */
    private static final CharacterStyle STYLE_BOLD = new StyleSpan(Typeface.BOLD);
    /**
     * Id of the current root view, passed to showAlertDialog as its container.
     */
    private int mContainerId;

    private GoogleApiClient mGoogleApiClient;
    private VotePlacesAdapter mPlacesAdapter;

    private AutoCompleteTextView locationAutoComplete;
    /**
     * Set after the first analytics event and never cleared, so later submits or back presses on
     * the same instance log nothing.
     */
    private boolean mEventLogged;

    public static HmOnboardingMarketVoteFragment newInstance() {
        HmOnboardingMarketVoteFragment fragment = new HmOnboardingMarketVoteFragment();
        final Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Clears the search text. It needs locationAutoComplete, so it works only after onCreateView;
     * the host calls it on "CityNotFound".
     */
    public void initialize() {
        locationAutoComplete.setText("");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built once per fragment creation. Connecting waits for onStart.
        mGoogleApiClient = new GoogleApiClient.Builder(this.getActivity())
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_onboarding_market_vote, container, false);

        // A fresh id is generated each time the view is built, so after a configuration rebuild
        // mContainerId points at the new root.
        view.setId(UiHelper.generateViewId());
        mContainerId = view.getId();

        // A new adapter is made for each view, with null bounds so predictions are not limited to
        // an area. It has no client until onConnected or onConfigurationChanged hands it one.
        mPlacesAdapter = new VotePlacesAdapter(HmApplication.getInstance().getApplicationContext(), android.R.layout.simple_list_item_1, null);
        locationAutoComplete = (AutoCompleteTextView) view.findViewById(R.id.hm_market_search_autocomplete);
        Appsee.unmarkViewAsSensitive(locationAutoComplete);
        locationAutoComplete.setAdapter(mPlacesAdapter);
        locationAutoComplete.setOnItemClickListener(HmOnboardingMarketVoteFragment.this);

        view.findViewById(R.id.hm_market_vote_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Proceeds when there is no base activity, or when checkNetworkAndShowError
                // returns false.
                if (getBaseActivity() == null || !getBaseActivity().checkNetworkAndShowError()) {
                    final String locationText = locationAutoComplete.getText().toString().trim();
                    // When Helper.hasData rejects the trimmed text, an alert offers two choices.
                    // Retry does nothing, so the user stays on the form. Cancel posts
                    // "CityVoteCancelled", which sends the host pager back to page 0.
                    if (!Helper.hasData(locationText)) {
                        showAlertDialog(mContainerId, getString(R.string.hm_no_city_selected),
                                "Please vote for a city by entering it in the edit box.",
                                getString(R.string.dialog_retry), getString(R.string.hm_cancel), new
                                        HmStandardAlertDialog.OnDialogClick() {
                                            @Override
                                            public void onClick() {
                                                // intentionally empty
                                            }
                                        }, new HmStandardAlertDialog.OnDialogClick() {
                                            @Override
                                            public void onClick() {
                                                EventBus.getDefault().post(new GenericEvent("CityVoteCancelled"));
                                            }
                                        });
                        return;
                    }

                    // The host reacts by showing page 2 and giving this same trimmed text to the
                    // completion page.
                    EventBus.getDefault().post(new GenericEvent("CityVoted", locationText));
                    if (!mEventLogged && locationText.length() > 0) {
                        HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("MYCITY_VOTE_SUBMIT_SUCCESS")
                                .add("city_name", locationText)
                                .build());
                        mEventLogged = true;
                    }
                }
            }
        });

        locationAutoComplete.setOnFocusChangeListener(UiHelper.getOnFocusChangeListener());

        // Each newly built view starts with an empty search field.
        initialize();

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ViewGroup viewGroup = (ViewGroup) HmOnboardingMarketVoteFragment.this.getView();
        if (viewGroup != null) {
            viewGroup.removeAllViewsInLayout();
            View view = HmOnboardingMarketVoteFragment.this.onCreateView(
                    HmOnboardingMarketVoteFragment.this.getActivity().getLayoutInflater(), viewGroup, null);
            viewGroup.addView(view);
            mPlacesAdapter.setGoogleApiClient(mGoogleApiClient);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UiHelper.hideKeyboard(locationAutoComplete);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mGoogleApiClient != null) {
            // Each onStart connects, and onStop undoes it.
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onStop() {
        // Disconnects a connected client or cancels a pending connection.
        if (mGoogleApiClient != null && (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting())) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Until this runs, getPredictions logs that the client is not connected and returns null,
        // so no suggestions appear.
        mPlacesAdapter.setGoogleApiClient(mGoogleApiClient);
        HmLog.d(TAG, "onConnected", "connectionResult: ");
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Only logs; the adapter keeps whatever client reference it already holds.
        HmLog.d(TAG, "onConnectionSuspended", "connectionResult: ");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        HmLog.d(TAG, "onConnectionFailed", "connectionResult: " + connectionResult.toString());
    }

    @Override
    public boolean onBackPressed() {
        // Logs the same submit event as the vote button, but with the untrimmed text. Returns
        // false so the back press is still handled elsewhere, for example by the host returning to
        // page 0.
        if (!mEventLogged && locationAutoComplete.getText().toString().length() > 0) {
            HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("MYCITY_VOTE_SUBMIT_SUCCESS")
                    .add("city_name", locationAutoComplete.getText().toString())
                    .build());
            mEventLogged = true;
        }
        return false;
    }

    /**
     * The adapter's item type. toString returns the description, and that text is what appears in
     * the field when an item is picked.
     */
    private static class PlaceAutocomplete {
        public CharSequence placeId;
        public CharSequence description;

        PlaceAutocomplete(CharSequence placeId, CharSequence description) {
            this.placeId = placeId;
            this.description = description;
        }

        @Override
        public String toString() {
            return description.toString();
        }
    }

    /**
     * Keeps its own result list and overrides getCount, getItem and getView to read from it,
     * instead of the items ArrayAdapter itself stores.
     */
    public static class VotePlacesAdapter extends ArrayAdapter<PlaceAutocomplete> implements Filterable {
        /**
         * Null while there is no connected client, and getPredictions checks for that.
         */
        private WeakReference<GoogleApiClient> mGoogleApiClient;
        private ArrayList<PlaceAutocomplete> mResultList;
        private final String TAG = VotePlacesAdapter.class.getSimpleName();
        /**
         * A prediction is kept if any of its place types equals one of these values.
         */
        List<Integer> mFilters = new ArrayList<>();

        private LatLngBounds mBounds;
        private AutocompleteFilter mAutocompleteFilter;
        private WeakReference<Context> wContext;

        VotePlacesAdapter(Context context, int resource, LatLngBounds bounds) {
            super(context, resource);
            mBounds = bounds;
            wContext = new WeakReference<>(context);
            // Place types a prediction must have to be listed
            mFilters.add(1009);
            mFilters.add(1003);
            // The request is limited to cities, and mFilters then checks the place types of each
            // returned prediction.
            mAutocompleteFilter = new AutocompleteFilter.Builder().setTypeFilter(AutocompleteFilter.TYPE_FILTER_CITIES)
                    .build();
        }

        void setGoogleApiClient(GoogleApiClient googleApiClient) {
            // A null or unconnected client clears the reference, so no query is sent through it.
            if (googleApiClient == null || !googleApiClient.isConnected()) {
                mGoogleApiClient = null;
            } else {
                mGoogleApiClient = new WeakReference<>(googleApiClient);
            }
        }

        @Override
        public int getCount() {
            // Zero until the first non-empty result has been published.
            return mResultList == null ? 0 : mResultList.size();
        }

        @Override
        public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (wContext.get() == null) {
                return null;
            }

            final LayoutInflater vi = (LayoutInflater) wContext.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View view = vi.inflate(R.layout.item_market_autocomplete, parent, false);
            final PlaceAutocomplete place = getItem(position);

            if (view != null) {
                HmTextView textView = (HmTextView) view.findViewById(R.id.hm_autcomplete_textview);
                if (textView != null && place != null) {
                    textView.setText(place.description);
                }
            }

            return view;
        }

        @Override
        public PlaceAutocomplete getItem(int position) {
            // An out-of-range position is clamped to the last item. With 3 results, position 5
            // reads index 2; with no results it returns null.
            if (mResultList == null || mResultList.size() == 0) {
                return null;
            } else {
                return mResultList.get(Math.min(position, mResultList.size() - 1));
            }
        }

        /**
         * Blocks for up to 60 seconds on the request, so it must run off the main thread, as it
         * does from performFiltering. Returns null when there is no client or the request fails;
         * otherwise it returns the matching predictions. The buffer is released on both the
         * success and the failure path.
         */
        private ArrayList<PlaceAutocomplete> getPredictions(CharSequence constraint) {
            HmLog.d(TAG, "getPredictions - start", "Current Thread: " + Thread.currentThread());
            HmLog.d(TAG, "getPredictions - start", "On main thread: " + (Looper.getMainLooper().getThread() ==
                    Thread.currentThread()));

            ArrayList<PlaceAutocomplete> resultList = null;

            if (mGoogleApiClient != null && mGoogleApiClient.get() != null) {
                Log.i(TAG, "Executing autocomplete query for: " + constraint);
                PendingResult<AutocompletePredictionBuffer> results =
                        Places.GeoDataApi.getAutocompletePredictions(mGoogleApiClient.get(), constraint.toString(),
                                mBounds, mAutocompleteFilter);

                // Wait for predictions, set the timeout.
                AutocompletePredictionBuffer autocompletePredictions = results.await(60, TimeUnit.SECONDS);
                final Status status = autocompletePredictions.getStatus();
                if (!status.isSuccess()) {
                    Toast.makeText(getContext(), "Error: " + status.toString(), Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "Error getting place predictions: " + status.toString());
                    autocompletePredictions.release();
                } else {
                    Log.i(TAG, "Query completed. Received " + autocompletePredictions.getCount() + " " +
                            "predictions.");
                    Iterator<AutocompletePrediction> iterator = autocompletePredictions.iterator();
                    resultList = new ArrayList<>(autocompletePredictions.getCount());
                    while (iterator.hasNext()) {
                        AutocompletePrediction prediction = iterator.next();
                        if (prediction != null) {
                            List<Integer> types = prediction.getPlaceTypes();
                            typeLoop:
                            for (Integer type : types) {
                                for (int filterType : mFilters) {
                                    if (type != null && type.intValue() == filterType) {
                                        resultList.add(new PlaceAutocomplete(prediction.getPlaceId(), prediction
                                                .getFullText(STYLE_BOLD)));
                                        // Leaves both loops at once, so a prediction is added once
                                        // even if several of its types match. For example, types
                                        // containing both 1009 and 1003 add it a single time, at
                                        // the first match.
                                        break typeLoop;
                                    }
                                }
                            }
                        }
                    }
                    autocompletePredictions.release();
                }
            } else {
                Log.e(TAG, "Google API client is not connected.");
            }

            return resultList;
        }

        @Override
        public Filter getFilter() {
            // A new Filter is created on each call.
            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();

                    if (constraint != null) {
                        HmLog.d(TAG, "performFiltering", "Current Thread: " + Thread.currentThread());
                        HmLog.d(TAG, "performFiltering", "On main thread: " + (Looper.getMainLooper().getThread() ==
                                Thread.currentThread()));
                        // Retrieve the autocomplete results.
                        ArrayList<PlaceAutocomplete> resultList = getPredictions(constraint);
                        if (resultList != null) {
                            for (PlaceAutocomplete autoComp : resultList) {
                                autoComp.description = autoComp.description.toString().trim().replace(", United " +
                                        "States", "");
                            }

                            results.values = resultList;
                            results.count = resultList.size();
                        }
                    }

                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread. With no results it only invalidates the data set, and
                    // mResultList keeps its previous contents.
                    if (results != null && results.count > 0) {
                        mResultList = (ArrayList<PlaceAutocomplete>) results.values;
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
            return filter;
        }
    }
}
