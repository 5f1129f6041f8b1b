/*
 * Stand-in for Play services' data buffer base: the results of one answer, empty once released.
 */
package com.google.android.gms.common.data;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractDataBuffer<T> implements Result, Iterable<T> {
    private final List<T> mItems;

    protected AbstractDataBuffer(List<T> items) {
        mItems = new ArrayList<>(items);
    }

    /**
     * Always success here; Play services buffers report the status their answer carried.
     */
    @Override
    public Status getStatus() {
        return new Status(0);
    }

    public int getCount() {
        return mItems.size();
    }

    public T get(int position) {
        return mItems.get(position);
    }

    @Override
    public Iterator<T> iterator() {
        return new ArrayList<>(mItems).iterator();
    }

    public void release() {
        mItems.clear();
    }
}
