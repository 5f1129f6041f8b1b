/*
 * Groups callback interfaces for an image-picking flow. They cover the picked bitmap with its EXIF
 * data, the UiHelper chooser result on its own or together with the bitmap and EXIF data, a pick
 * error, and the user's choice between camera and gallery.
 */
package com.ixvero.android.ui.common.interfaces;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.ixvero.android.ui.util.UiHelper;

/**
 * Serves only as a namespace for the nested interfaces and has no members of its own.
 */
public class IPickResult {

    public interface IPickBitmapData {
        void onPickBitmap(Bitmap bitmap, ExifInterface exif);
    }

    public interface IPickAllData {
        void onPickResult(UiHelper.ImageChooserData pickResultData, Bitmap bitmap, ExifInterface exif);
    }

    public interface IPickResultData {
        void onPickResult(UiHelper.ImageChooserData pickResult);
    }
    public interface IPickError {
        void onPickError(Exception exception);
    }

    public interface IPickClick {
        void onCameraClick();

        void onGalleryClick();
    }
}
