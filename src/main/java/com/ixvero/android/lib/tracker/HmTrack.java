/*
 * Builds tracking keys from a category, an optional subcategory and suffix, and an action code, or
 * takes an explicit key as is. HmTrackBuilder collects the parts, and build() passes it to the
 * constructor, which joins them after the static prefix shared by every instance. setPrefix has to
 * run before any key is composed, because an unset prefix is concatenated as the text null.
 */
package com.ixvero.android.lib.tracker;

import com.ixvero.android.managers.utils.Helper;

import java.io.Serializable;

/**
 * HmTrack is a utility class that simplifies building tracking keys for the App.
 */
public class HmTrack implements Serializable {

    static final long serialVersionUID = 412874582874622632L;

    public String category;
    public String subCategory;
    public String key;
    public String action;
    public String suffix;

    private static String prefix;

    public HmTrack(HmTrackBuilder mHmTrackBuilder) {
        this.category = mHmTrackBuilder.category;
        this.subCategory = mHmTrackBuilder.subCategory;
        this.suffix = mHmTrackBuilder.suffix;

        // A key that Helper.hasData accepts is used verbatim. Category, subcategory and suffix are
        // still copied, but action stays null.
        if(Helper.hasData(mHmTrackBuilder.key)) {
            this.key = mHmTrackBuilder.key;
        } else {
            // An action code with no mapped suffix, such as the builder's default of -1, yields an
            // empty action, so nothing is appended.
            this.action = HmTrackerUtil.getAction(mHmTrackBuilder.action);
            this.key = getCompositeKey();
        }

    }

    public static void setPrefix(String prefix) {
        HmTrack.prefix = prefix;
    }

    /**
     * Creates the composite key as: PREFIX + CATEGORY [_SUBCATEGORY] [_SUFFIX] [ACTION]
     */
    private String getCompositeKey()
    {
        // With prefix APP_, category Home, subcategory Map, no suffix and ACTION_CLICKED, the key
        // is APP_Home_Map_CLICKED. The action text already carries its own leading underscore.
        String key = this.prefix + this.category +
                (Helper.isNullorEmpty(this.subCategory)?"": "_" + this.subCategory) +
                (Helper.isNullorEmpty(this.suffix)?"": "_" + this.suffix) +
                (Helper.isNullorEmpty(this.action)?"": this.action);
        return key;
    }

    public String toString() {
        return   "Category: " + this.category + "  --  SubCategory: " + this.subCategory + "  --  Key: " + this.key;
    }

    public static class HmTrackBuilder {
        private String category;
        private String subCategory;
        private String key;
        private String suffix;
        private int action;

        public HmTrackBuilder(String category, String subCategory) {
            this.category = category;
            this.subCategory = subCategory;
            // -1 matches no entry in HmTrackerUtil, so getAction returns an empty string and a
            // composite key gets no action part.
            this.action = -1;
        }

        public HmTrackBuilder setAction(int action) {
            this.action = action;
            return this;
        }

        public HmTrackBuilder setKey(String key) {
            this.key = key;
            return this;
        }


        public HmTrackBuilder setCategory(String category) {
            this.category = category;
            return this;
        }

        public HmTrackBuilder setSubCategory(String subCategory) {
            this.subCategory = subCategory;
            return this;
        }

        public HmTrackBuilder setSuffix(String suffix) {
            this.suffix = suffix;
            return this;
        }

        public HmTrack build() {
            return new HmTrack(this);
        }
    }
}
