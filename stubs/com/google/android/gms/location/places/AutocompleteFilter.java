/*
 * Stand-in for Play services' autocomplete filter: a place type filter and a country.
 */
package com.google.android.gms.location.places;

public final class AutocompleteFilter {
    public static final int TYPE_FILTER_CITIES = 5;

    final int mTypeFilter;
    final String mCountry;

    private AutocompleteFilter(int typeFilter, String country) {
        mTypeFilter = typeFilter;
        mCountry = country;
    }

    public static final class Builder {
        private int mTypeFilter;
        private String mCountry;

        public Builder setTypeFilter(int typeFilter) {
            mTypeFilter = typeFilter;
            return this;
        }

        public Builder setCountry(String country) {
            mCountry = country;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(mTypeFilter, mCountry);
        }
    }
}
