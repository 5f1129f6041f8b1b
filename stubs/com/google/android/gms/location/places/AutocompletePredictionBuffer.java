/*
 * Stand-in for Play services' prediction buffer: the predictions of one autocomplete answer; it
 * is empty once released.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

public class AutocompletePredictionBuffer extends AbstractDataBuffer<AutocompletePrediction> {

    AutocompletePredictionBuffer(List<AutocompletePrediction> items) {
        super(items);
    }
}
