/*
 * Stand-in for the Maps SDK's map fragment (a framework fragment): its view is a MapView; a map
 * asked for before the view exists is handed over once it does.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {
    private MapView mMapView;
    private final List<OnMapReadyCallback> mWaiting = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMapView = new MapView(getActivity());
        mMapView.onCreate(savedInstanceState);
        for (OnMapReadyCallback callback : mWaiting) mMapView.getMapAsync(callback);
        mWaiting.clear();
        return mMapView;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (mMapView != null) {
            mMapView.getMapAsync(callback);
        } else {
            mWaiting.add(callback);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMapView != null) mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMapView = null;
    }
}
