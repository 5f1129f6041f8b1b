/*
 * Stand-in data, not part of the Places SDK: the small list of places that the Places stand-in
 * (autocomplete and place lookup) and the backend stand-in's Places details call answer from.
 */
package com.google.android.gms.location.places;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class StandInPlaceList {

    public static final class Entry {
        public final String placeId;
        public final String name;
        public final String streetNumber;
        public final String route;
        public final String city;
        public final String stateShort;
        public final String zip;
        public final String country;
        public final double lat;
        public final double lng;

        Entry(String placeId, String name, String streetNumber, String route, String city,
              String stateShort, String zip, double lat, double lng) {
            this.placeId = placeId;
            this.name = name;
            this.streetNumber = streetNumber;
            this.route = route;
            this.city = city;
            this.stateShort = stateShort;
            this.zip = zip;
            // Every entry's country is fixed to "US", so an autocomplete filter whose country is
            // any other code (GeoDataApi.passes compares it ignoring case) drops every place,
            // whereas Google's Places service also answers for places in other countries.
            this.country = "US";
            this.lat = lat;
            this.lng = lng;
        }

        public boolean isAddress() {
            return streetNumber != null;
        }

        /** The text after the name: "Austin, TX, USA" or "Austin, TX 78701, USA". */
        public String getSecondaryText() {
            if (isAddress()) {
                return city + ", " + stateShort + " " + zip + ", USA";
            }
            return stateShort + ", USA";
        }

        public String getFullText() {
            return name + ", " + getSecondaryText();
        }
    }

    private static final List<Entry> ALL;

    static {
        List<Entry> list = new ArrayList<>();
        list.add(new Entry("place-austin", "Austin", null, null, "Austin", "TX", null, 30.2672, -97.7431));
        list.add(new Entry("place-dallas", "Dallas", null, null, "Dallas", "TX", null, 32.7767, -96.7970));
        list.add(new Entry("place-houston", "Houston", null, null, "Houston", "TX", null, 29.7604, -95.3698));
        list.add(new Entry("place-denver", "Denver", null, null, "Denver", "CO", null, 39.7392, -104.9903));
        list.add(new Entry("place-portland", "Portland", null, null, "Portland", "OR", null, 45.5152, -122.6784));
        list.add(new Entry("place-100-congress", "100 Congress Ave", "100", "Congress Ave", "Austin", "TX", "78701", 30.2636, -97.7444));
        list.add(new Entry("place-500-main", "500 Main St", "500", "Main St", "Dallas", "TX", "75202", 32.7803, -96.8027));
        list.add(new Entry("place-1200-travis", "1200 Travis St", "1200", "Travis St", "Houston", "TX", "77002", 29.7544, -95.3661));
        ALL = Collections.unmodifiableList(list);
    }

    private StandInPlaceList() {
    }

    /** Places whose full text contains the typed text, ignoring case; empty text matches none. */
    public static List<Entry> match(String text) {
        List<Entry> result = new ArrayList<>();
        if (text == null || text.trim().isEmpty()) {
            return result;
        }
        String needle = text.trim().toLowerCase(Locale.US);
        for (Entry e : ALL) {
            if (e.getFullText().toLowerCase(Locale.US).contains(needle)) {
                result.add(e);
            }
        }
        return result;
    }

    public static Entry byId(String placeId) {
        for (Entry e : ALL) {
            if (e.placeId.equals(placeId)) {
                return e;
            }
        }
        return null;
    }
}
