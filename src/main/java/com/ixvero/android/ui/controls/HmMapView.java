/*
 * MapView subclass that adds no behaviour. Each of its three constructors hands its arguments
 * straight to the matching MapView constructor.
 */
package com.ixvero.android.ui.controls;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.gms.maps.MapView;

/**
 * The property screen's map view, declared in its layout.
 */
public class HmMapView extends MapView {

    public HmMapView(Context context) {
        super(context);
    }

    public HmMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HmMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
