/*
 * Stand-in for Play services' location settings request: the location requests whose settings
 * would be checked.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class LocationSettingsRequest {
    private final List<LocationRequest> mRequests;

    private LocationSettingsRequest(List<LocationRequest> requests) {
        mRequests = requests;
    }

    public static final class Builder {
        private final List<LocationRequest> mRequests = new ArrayList<>();

        public Builder addLocationRequest(LocationRequest request) {
            mRequests.add(request);
            return this;
        }

        /** Whether the settings dialog would offer no "never" choice; nothing here reads it. */
        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(new ArrayList<>(mRequests));
        }
    }
}
