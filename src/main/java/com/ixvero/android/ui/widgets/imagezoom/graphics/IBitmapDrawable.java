package com.ixvero.android.ui.widgets.imagezoom.graphics;

import android.graphics.Bitmap;

/**
 * Represents an element that supports returning the Bitmap associated with it.
 */
public interface IBitmapDrawable {

    /**
     * @return Bitmap associated with this element
     */
    Bitmap getBitmap();

}
