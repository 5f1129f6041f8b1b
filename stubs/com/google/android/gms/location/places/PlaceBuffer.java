/*
 * Stand-in for Play services' place buffer: the places of one lookup; it is empty once released.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

public class PlaceBuffer extends AbstractDataBuffer<Place> {

    PlaceBuffer(List<Place> items) {
        super(items);
    }
}
