/*
 * Builds an Appsee event from two parts: a key joined with underscores from category, subcategory
 * and event name, and a property map. The builder's constructor fills the map with device, user
 * and build values read from HmApplication and Helper. Chained setters then add or overwrite
 * entries before build() hands everything to HmTrackAs, which HmAppSee.addEvent sends.
 */
package com.ixvero.android.lib.tracker;

import com.ixvero.android.HmApplication;
import com.ixvero.android.managers.utils.Helper;

import java.io.Serializable;
import java.util.HashMap;

/**
 * HmTrackAs is a utility class that simplifies AppSee tracking for the App.
 */
public class HmTrackAs implements Serializable {

    static final long serialVersionUID = 312873592864622632L;

    public String key;
    public HashMap<String, Object> map;

    public HmTrackAs(HmTrackBuilder mHmTrackBuilder) {
        // Null parts are skipped, and an underscore goes only between parts that are present.
        // Category Tour, no subcategory and key Open give Tour_Open, and all three null give an
        // empty key.
        String key = "";
        if (mHmTrackBuilder.category != null)
            key = mHmTrackBuilder.category;

        if (mHmTrackBuilder.subCategory != null)
            key += (key.isEmpty()? "" : "_" ) + mHmTrackBuilder.subCategory;

        if (mHmTrackBuilder.key != null)
            key += (key.isEmpty()? "" : "_" ) + mHmTrackBuilder.key;

        this.key = key;
        // Only the reference is assigned, so the event and its builder share one map, and later
        // builder calls change this event's properties too.
        this.map = mHmTrackBuilder.map;
    }

    public String toString() {
        return   "Key: " + this.key;
    }

    public static class HmTrackBuilder {
        private String key;
        private String category;
        private String subCategory;
        public HashMap<String, Object> map;

        public HmTrackBuilder (String key) {
            this(key, null, null);
        }

        public HmTrackBuilder(String key, String category, String subCategory) {
            this.category = category;
            this.subCategory = subCategory;
            this.map = new HashMap<String, Object>();
            
            // The GCM token serves as device_id, with fallback text when it is null. It is read
            // once, when the builder is created.
            this.map.put("device_id", HmApplication.getInstance().getUserManager().mGcmToken != null ? HmApplication.getInstance().getUserManager().mGcmToken : "device_id not available");
            // user_id is set only when known, and userId or add can replace it later.
            if (HmApplication.getUserId_2() != null) { this.map.put("user_id", HmApplication.getUserId_2().toString()); }

            // build_number is added only when Helper reports data for the version code.
            String code = Helper.getVersionCode();
            if(Helper.hasData(code))
            {
                this.map.put("build_number", code);
            }
            this.key = key;
        }

        public HmTrackBuilder setKey(String key)
        {
            this.key = key;
            return this;
        }

        /**
         * Puts any pair, so a key such as device_id or user_id overwrites the default the
         * constructor set.
         */
        public HmTrackBuilder add(String key, String val) {
            this.map.put(key, val);
            return this;
        }

        public HmTrackBuilder userId (String val) {
            this.map.put("user_id", val);
            return this;
        }

        public HmTrackBuilder propertyId (String val) {
            this.map.put("property_id", val);
            return this;
        }

        /**
         * Stores the Long itself rather than text, so property_id keeps the type of whichever
         * overload ran last.
         */
        public HmTrackBuilder propertyId (Long val) {
            this.map.put("property_id", val);
            return this;
        }

        public HmTrackBuilder listingId (String val) {
            this.map.put("listing_id", val);
            return this;
        }

        public HmTrackBuilder tourId (String val) {
            this.map.put("tour_id", val);
            return this;
        }

        public HmTrackBuilder tourId (Long val) {
            this.map.put("tour_id", val);
            return this;
        }

        public HmTrackBuilder propertyName (String val) {
            this.map.put("property_name", val);
            return this;
        }

        public HmTrackAs build() {
            return new HmTrackAs(this);
        }
    }
}
