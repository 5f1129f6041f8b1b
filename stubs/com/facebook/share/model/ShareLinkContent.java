/*
 * Stand-in for the Facebook SDK's link share content.
 */
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent {
    private final Uri mUrl;

    private ShareLinkContent(Builder builder) {
        mUrl = builder.mUrl;
    }

    public Uri getContentUrl() {
        return mUrl;
    }

    public static final class Builder {
        private Uri mUrl;

        /**
         * Title and description are dropped here; the SDK's builder keeps them.
         */
        public Builder setContentTitle(String title) {
            return this;
        }

        public Builder setContentDescription(String description) {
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
