/*
 * Backs a place-search drop-down with Google Places autocomplete predictions. The Filter from
 * getFilter runs performFiltering on a worker thread. That calls getPredictions, which cancels any
 * pending Places request, starts one for the typed text and blocks up to ten seconds for the
 * buffer. Each prediction becomes a PlaceAutocomplete. publishResults then replaces mResultList on
 * the UI thread, where getCount, getItem and both row builders read it. A connected client must be
 * passed to setGoogleApiClient before queries return anything. The public mAborted flag stops
 * filtering and publishing at any stage.
 */
package com.ixvero.android.ui.listings;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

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
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.ui.HmBaseActivity;
import com.ixvero.android.ui.controls.HmTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HmPlaceAdapter
        extends ArrayAdapter<HmPlaceAdapter.PlaceAutocomplete>
        implements Filterable
{
    private static final String TAG = HmPlaceAdapter.class.getSimpleName();
    private static final CharacterStyle STYLE_BOLD = new StyleSpan(Typeface.BOLD);
    private OnFirstEntry onFirstEntry;
    /**
     * Current results returned by this adapter.
     */
    private ArrayList<PlaceAutocomplete> mResultList = new ArrayList<>();
    /**
     * Filter applied to autocomplete requests.
     */
    private AutocompleteFilter mPlaceFilter;
    /**
     * Serialises the cancel-and-remove pass over mPredictionResults when several getPredictions
     * calls overlap.
     */
    private final Object mResultsLock = new Object();
    /**
     * Requests not yet superseded. A request stays here after it completes and is cancelled and
     * removed by the next query.
     */
    public List<PendingResult<AutocompletePredictionBuffer>> mPredictionResults;
    private LatLngBounds mBounds;
    /**
     * Held weakly so the adapter does not keep the client alive; null means no usable client was
     * supplied.
     */
    private WeakReference<GoogleApiClient> wGoogleApiClient;
    public boolean mAborted;
    /**
     * First prediction of the latest filtering pass, or null when that pass found none or had no
     * text.
     */
    public Object mLastResult;
    /**
     * Incremented once per Places request and used only to label log lines.
     */
    private long mIndex;
    private Object mResults;
    private WeakReference<HmBaseActivity> wActivity;

    public HmPlaceAdapter(Context context, int resource, LatLngBounds bounds, AutocompleteFilter filter) {
        super(context, resource);
        // The context must be an HmBaseActivity, or this cast throws ClassCastException.
        wActivity = new WeakReference<>((HmBaseActivity) context);
        mBounds = bounds;
        mPlaceFilter = filter;
        // Synchronized because requests are added from the filtering thread while another call may
        // be clearing the list.
        mPredictionResults = Collections.synchronizedList(new ArrayList<PendingResult<AutocompletePredictionBuffer>>());
    }

    public OnFirstEntry getOnFirstEntry() {
        return onFirstEntry;
    }

    public void setOnFirstEntry(OnFirstEntry onFirstEntry) {
        this.onFirstEntry = onFirstEntry;
    }

    public void setGoogleApiClient(GoogleApiClient googleApiClient) {
        // A client that is not yet connected is stored as null, so getPredictions returns null
        // until a connected one is set.
        if (googleApiClient == null || !googleApiClient.isConnected()) {
            wGoogleApiClient = null;
        } else {
            wGoogleApiClient = new WeakReference<>(googleApiClient);
        }
    }

    @Override
    public int getCount() {
        return mResultList == null ? 0 : mResultList.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Inflates a fresh item_map_autocomplete row on every call, using the application context,
        // instead of reusing convertView.
        LayoutInflater inflater = (LayoutInflater) HmApplication.getInstance().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView2 = inflater.inflate(R.layout.item_map_autocomplete, parent, false);
        PlaceAutocomplete place = getItem(position);
        HmTextView textView = (HmTextView) convertView2.findViewById(R.id.hm_autcomplete_textview);
        if (place != null) {
            textView.setText(place.description);
        }
        return convertView2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) HmApplication.getInstance().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView2 = inflater.inflate(R.layout.item_map_autocomplete, parent, false);
        PlaceAutocomplete place = getItem(position);
        if (convertView2 == null) {
            convertView2 = null;
        } else {
            HmTextView textView = (HmTextView) convertView2.findViewById(R.id.hm_autcomplete_textview);
            if (textView != null && place != null) {
                textView.setText(place.description);
            }
        }
        return convertView2;
    }

    @Override
    public PlaceAutocomplete getItem(int position) {
        if (mResultList == null || mResultList.size() == 0) {
            return null;
        }
        // An out-of-range position is clamped to the last item: with 3 results, position 5 returns
        // index 2.
        return mResultList.get(Math.min(position, mResultList.size() - 1));
    }

    private ArrayList<PlaceAutocomplete> getPredictions(CharSequence constraint) {

        HmLog.d(TAG, "getPredictions", "q1234 ");
        HmLog.d(TAG, "getPredictions", "q1234 ");
        HmLog.d(TAG, "getPredictions", "q1234 ");
        HmLog.d(TAG, "getPredictions", "q1234 ");
        HmLog.d(TAG, "getPredictions", "q1234 ");
        HmLog.d(TAG, "getPredictions - start", "q1234 - Current Thread: " + Thread.currentThread());
        HmLog.d(TAG, "getPredictions - start", "q1234 - On main thread: " + (Looper.getMainLooper().getThread() == Thread.currentThread()));

        // Checked before any Places request is made, so an abort set earlier costs no network
        // call.
        if (mAborted) {
            return null;
        }

        // Also covers a client that has been garbage collected since it was set.
        if (wGoogleApiClient == null || wGoogleApiClient.get() == null) {
            Log.e(TAG, "q1234 - Google API client is not connected.");
            return null;
        }

        GoogleApiClient googleApiClient = wGoogleApiClient.get();

        HmLog.d(TAG, "getPredictions", "q1234 - mPredictionResult.size(): " + mPredictionResults.size());

        // Cancelling older requests makes a thread still awaiting one hit the isCanceled check
        // below and return null. Only the newest query then reaches publishing.
        synchronized (mResultsLock) {

            Iterator<PendingResult<AutocompletePredictionBuffer>> iter = mPredictionResults.iterator();
            while (iter.hasNext()) {
                HmLog.d(TAG, "getPredictions", "q1234 - has pending results in queue");

                PendingResult<AutocompletePredictionBuffer> promise = iter.next();

                HmLog.d(TAG, "getPredictions", "q1234 - cancelling");
                promise.cancel();

                HmLog.d(TAG, "getPredictions", "q1234 - cancelled - removing");
                iter.remove();
            }
        }

        HmLog.d(TAG, "getPredictions", "q1234 - Executing autocomplete query for: " + constraint);
        PendingResult<AutocompletePredictionBuffer> results =
                Places.GeoDataApi
                        .getAutocompletePredictions(googleApiClient, constraint.toString(),
                                mBounds, mPlaceFilter);

        final long ndx = ++mIndex;
        HmLog.d(TAG, "getPredictions", "q1234 - adding prediction result - index = "+ndx);
        // Registered before the blocking await, so a later query can cancel this request while
        // this thread waits.
        mPredictionResults.add(results);

        // Wait for predictions, set the timeout.
        AutocompletePredictionBuffer autocompletePredictions = results.await(10, TimeUnit.SECONDS);

        HmLog.d(TAG, "getPredictions", "q1234 - after adding prediction result - index = "+ndx);

        // A cancelled request still hands back a buffer, which is released before giving up.
        if (results.isCanceled()) {
            autocompletePredictions.release();
            return null;
        }


        final Status status = autocompletePredictions.getStatus();

        // Any other failure releases the buffer and yields null, which the filter publishes as
        // zero results.
        if (!status.isSuccess()) {
            Log.e(TAG, "q1234 - Error getting place predictions: " + status.toString());
            autocompletePredictions.release();
            return null;
        }

        HmLog.v(TAG, "getPredictions", "q1234 - Query completed. Received " + autocompletePredictions.getCount()
                + " predictions.");
        Iterator<AutocompletePrediction> iterator = autocompletePredictions.iterator();
        // Presized to the prediction count, so each prediction maps to exactly one
        // PlaceAutocomplete in buffer order.
        ArrayList<PlaceAutocomplete> resultList = new ArrayList<>(autocompletePredictions.getCount());
        while (iterator.hasNext()) {
            AutocompletePrediction prediction = iterator.next();
            // Get the details of this prediction and copy it into a new PlaceAutocomplete object.
            resultList.add(new PlaceAutocomplete(prediction.getPlaceId(),
                    prediction.getFullText(STYLE_BOLD)));
        }

        // Release the buffer now that all data has been copied.
        autocompletePredictions.release();
        return resultList;
    }

    @Override
    public Filter getFilter() {
        // Each call builds a new Filter, and all of them share this adapter's result fields.
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults filterResults = new FilterResults();

                mResults = filterResults;

                // Returning null skips the query. publishResults then returns early itself if
                // mAborted is still set, and otherwise invalidates the list.
                if (mAborted) {
                    return null;
                }

                if (constraint != null) {

                    HmLog.d(TAG, "performFiltering", "q1234 - Current Thread: " + Thread.currentThread());
                    HmLog.d(TAG, "performFiltering", "q1234 - On main thread: " + (Looper.getMainLooper().getThread() == Thread.currentThread()));

                    // Query the filter and get a list of predictions from the Places API
                    ArrayList<PlaceAutocomplete> result = getPredictions(constraint);

                    if (result != null && result.size() > 0) {

                        // Runs on the filtering thread with the top prediction, before the results
                        // are published to the list.
                        if (onFirstEntry != null) {
                            onFirstEntry.onFirstEntry(result.get(0));
                        }
                        mLastResult = result.get(0);
                    } else {
                        mLastResult = null;
                    }

                    // values may be null when the query failed or was cancelled; count is then 0.
                    filterResults.values = result;
                    filterResults.count = result == null ? 0 : result.size();
                } else {
                    // With no text, the FilterResults stay empty with count 0, so publishResults
                    // invalidates the list.
                    mLastResult = null;
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                HmLog.d(TAG, "publishResults", "q1234 - Current Thread: " + Thread.currentThread());
                HmLog.d(TAG, "publishResults", "q1234 - On main thread: " + (Looper.getMainLooper().getThread() == Thread.currentThread()));

                // Checked again because mAborted can be set while the worker thread was waiting on
                // the query.
                if (mAborted) {
                    return;
                }

                HmLog.d(TAG, "publishResults", "q1234 - not aborted - continue");

                // On zero results mResultList is not cleared, so getCount and getItem keep
                // returning the previous list after the invalidate.
                if (results != null && results.count > 0) {
                    // The API returned at least one result, update the data.
                    mResultList = (ArrayList<PlaceAutocomplete>) results.values;
                    HmLog.d(TAG, "publishResults", "q1234 - has results - notifyDataSetChanged");
                    notifyDataSetChanged();
                } else {
                    // The API did not return any results, invalidate the data set.
                    HmLog.d(TAG, "publishResults", "q1234 - has results - notifyDataSetInvalidated");
                    notifyDataSetInvalidated();
                }

            }
        };
        return filter;
    }

    /**
     * Called on the filtering thread with the first prediction of each query that returns at least
     * one result.
     */
    public interface OnFirstEntry {
        void onFirstEntry(PlaceAutocomplete place);
    }

    /**
     * Holder for Places Geo Data Autocomplete prediction objects.
     */
    public class PlaceAutocomplete {

        /**
         * placeId is the Places identifier; description is the full prediction text with matched
         * parts in bold, shown in each row. As an inner class, each instance holds a reference to
         * its adapter.
         */
        public CharSequence placeId;
        public CharSequence description;

        PlaceAutocomplete(CharSequence placeId, CharSequence description) {
            this.placeId = placeId;
            this.description = description;
        }

        @Override
        public String toString() {
            // Converting the styled text to a String drops the bold spans.
            return description.toString();
        }
    }
}
