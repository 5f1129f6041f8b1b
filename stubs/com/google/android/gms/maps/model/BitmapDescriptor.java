/*
 * Stand-in for the Maps SDK's marker image: a bitmap, or a drawable resource read when drawn.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptor {
    private Bitmap mBitmap;
    private final int mResourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        mBitmap = bitmap;
        mResourceId = resourceId;
    }

    /** Stand-in only: the image as a bitmap, for the map renderer; read once. */
    public Bitmap getBitmap(Context context) {
        if (mBitmap != null) return mBitmap;
        Drawable drawable = context.getResources().getDrawable(mResourceId, context.getTheme());
        int density = (int) context.getResources().getDisplayMetrics().density;
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 24 * Math.max(1, density);
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 24 * Math.max(1, density);
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(new Canvas(mBitmap));
        return mBitmap;
    }
}
