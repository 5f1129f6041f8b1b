/*
 * Stand-in for Play services' location entry point: the fused location API, answered from
 * Android's own LocationManager (see FusedLocationProviderApi).
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
