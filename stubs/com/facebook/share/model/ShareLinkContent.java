/*
 * Stand-in for the Facebook SDK's link share content.
 */
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent {
    private final String mTitle, mDescription;
    private final Uri mUrl;

    private ShareLinkContent(Builder builder) {
        mTitle = builder.mTitle;
        mDescription = builder.mDescription;
        mUrl = builder.mUrl;
    }

    public String getContentTitle() {
        return mTitle;
    }

    public String getContentDescription() {
        return mDescription;
    }

    public Uri getContentUrl() {
        return mUrl;
    }

    public static final class Builder {
        private String mTitle, mDescription;
        private Uri mUrl;

        public Builder setContentTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setContentDescription(String description) {
            mDescription = description;
            return this;
        }

        public Builder setContentUrl(Uri url) {
            mUrl = url;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
