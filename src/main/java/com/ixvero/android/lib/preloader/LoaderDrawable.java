/*
 * AnimationDrawable that shows the given bitmaps in array order, each for the same delay in
 * milliseconds. It loops endlessly; an empty array gives no frames.
 */
package com.ixvero.android.lib.preloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

public class LoaderDrawable extends AnimationDrawable
{
    public LoaderDrawable(Context context, Bitmap[] tiles, int delay)
    {

        for (Bitmap tile : tiles)
        {
            this.addFrame(new BitmapDrawable(context.getResources(),
                    tile), delay);
        }
        this.setOneShot(false);

    }

}
