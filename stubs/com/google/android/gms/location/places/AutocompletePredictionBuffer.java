/*
 * Stand-in for Play services' prediction buffer: the predictions of one autocomplete answer; it
 * is empty once released.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AutocompletePredictionBuffer implements Result, Iterable<AutocompletePrediction> {
    private final List<AutocompletePrediction> mItems;

    AutocompletePredictionBuffer(List<AutocompletePrediction> items) {
        mItems = new ArrayList<>(items);
    }

    @Override
    public Status getStatus() {
        return new Status(0);
    }

    public int getCount() {
        return mItems.size();
    }

    public AutocompletePrediction get(int position) {
        return mItems.get(position);
    }

    @Override
    public Iterator<AutocompletePrediction> iterator() {
        return new ArrayList<>(mItems).iterator();
    }

    public void release() {
        mItems.clear();
    }
}
