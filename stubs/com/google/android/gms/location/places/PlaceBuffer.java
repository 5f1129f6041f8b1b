/*
 * Stand-in for Play services' place buffer: the places of one lookup; it is empty once released.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PlaceBuffer implements Result, Iterable<Place> {
    private final List<Place> mItems;

    PlaceBuffer(List<Place> items) {
        mItems = new ArrayList<>(items);
    }

    @Override
    public Status getStatus() {
        return new Status(0);
    }

    public int getCount() {
        return mItems.size();
    }

    public Place get(int position) {
        return mItems.get(position);
    }

    @Override
    public Iterator<Place> iterator() {
        return new ArrayList<>(mItems).iterator();
    }

    public void release() {
        mItems.clear();
    }
}
