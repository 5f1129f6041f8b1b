/*
 * Stand-in for the Facebook SDK's photo share content; the app only asks whether it can be shown.
 */
package com.facebook.share.model;

public final class SharePhotoContent {
    private SharePhotoContent() {
    }
}
