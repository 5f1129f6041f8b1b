/*
 * Stand-in for Play services' fused location provider: the real one fuses GPS, Wi-Fi and cell
 * data in the Play services app; this one hands on what Android's own LocationManager reports
 * (gps, network and passive providers). As in Play services, the client must be connected and
 * the app must hold a location permission (else SecurityException). Updates stop when the client
 * disconnects.
 */
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER};
    private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<>();

    FusedLocationProviderApi() {
    }

    private static LocationManager manager(GoogleApiClient client, boolean needsPermission) {
        if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        Context context = client.getContext();
        if (needsPermission && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission.");
        }
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest fix any provider has, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = manager(client, true);
        Location best = null;
        for (String provider : PROVIDERS) {
            Location location = manager.getAllProviders().contains(provider) ? manager.getLastKnownLocation(provider) : null;
            if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
        }
        return best;
    }

    /** Registers with the gps and network providers; their fixes go to the listener on the main looper. */
    public PendingResult<Status> requestLocationUpdates(final GoogleApiClient client, LocationRequest request,
                                                       final LocationListener listener) {
        LocationManager manager = manager(client, true);
        removeLocationUpdates(client, listener);
        final android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (client.isConnected()) {
                    listener.onLocationChanged(location);
                } else {
                    remove(manager, listener);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        synchronized (mListeners) {
            mListeners.put(listener, forward);
        }
        for (int i = 0; i < 2; i++) {
            if (manager.getAllProviders().contains(PROVIDERS[i])) {
                manager.requestLocationUpdates(PROVIDERS[i], request.mFastestInterval, 0, forward, Looper.getMainLooper());
            }
        }
        return new PendingResult<>(new Status(0));
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        remove(manager(client, false), listener);
        return new PendingResult<>(new Status(0));
    }

    private void remove(LocationManager manager, LocationListener listener) {
        android.location.LocationListener forward;
        synchronized (mListeners) {
            forward = mListeners.remove(listener);
        }
        if (forward != null) manager.removeUpdates(forward);
    }
}
