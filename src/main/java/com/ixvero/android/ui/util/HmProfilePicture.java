/*
 * Lets the user pick a profile photo and turns it into a circular image shown in an
 * HmSmallImageViewWithPlaceholder. initialize first creates a PNG file URI with a random name in
 * the images storage directory, then launches the image chooser with IMAGE_CHOOSER_REQUEST_CODE.
 * The caller then passes the chosen path to processImage. processImage reads the view size,
 * applies the optional ring, and runs a background task that scales and rotates the image, crops
 * it to a circle, saves it to outPath and records outPath as the current user's profile filename.
 * It then shows the image and reports success on the UI thread; a failed step logs a tracking
 * event and reports failure from the background task.
 */
package com.ixvero.android.ui.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.tracker.HmAppSee;
import com.ixvero.android.lib.tracker.HmTrackAs;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.HmBaseActivity;
import com.ixvero.android.ui.HmBaseFragment;
import com.ixvero.android.ui.widgets.HmSmallImageViewWithPlaceholder;

import java.io.File;
import java.util.UUID;

/**
 * This class processes profile pictures so that they can easily be displayed on the screen.
 */
public class HmProfilePicture {

    private final static String TAG = HmProfilePicture.class.getSimpleName();

    /**
     * Request code handed to startActivityForResult, to be matched in the caller's result
     * handling.
     */
    public static final int IMAGE_CHOOSER_REQUEST_CODE = 500;



    private int mRingWidth;
    private int mRingColor;
    /**
     * Target URI given to the chooser intent; each fileInitialize call replaces it with a new
     * random name, so earlier picks are not reused.
     */
    private Uri outputFileUri;
    private boolean mShowRing;
    /**
     * Written by the background task and read on the UI thread; stays null until a run gets past
     * the encircling step.
     */
    private Bitmap encircledBitmap;
    private OnProcessComplete onProcessComplete;
    private HmSmallImageViewWithPlaceholder profileImageView;

    public HmProfilePicture(HmSmallImageViewWithPlaceholder p_profileImageView) {
        profileImageView = p_profileImageView;
    }

    public void setOnProcessComplete(OnProcessComplete p_onProcessComplete) {
        onProcessComplete = p_onProcessComplete;
    }

    /**
     * Use this method if you need to get a circular bitmap of the image.
     *
     * @return The circular bitmap that was selected.
     */
    public Bitmap getEncircledBitmap() {
        return encircledBitmap;
    }

    public void initialize(HmBaseActivity activity) {
        fileInitialize();
        Intent chooserIntent = UiHelper.getImageIntent(activity, outputFileUri);
        activity.startActivityForResult(chooserIntent, IMAGE_CHOOSER_REQUEST_CODE);
    }

    public void initialize(HmBaseFragment fragment) {

        fileInitialize();

        // The chooser is not launched when the fragment has no live activity, but a new file URI
        // has still been generated.
        if (fragment.getActivity() != null && !fragment.getActivity().isDestroyed() && !fragment.getActivity().isFinishing()) {
            Intent chooserIntent = UiHelper.getImageIntent(fragment.getActivity(), outputFileUri);
            fragment.startActivityForResult(chooserIntent, IMAGE_CHOOSER_REQUEST_CODE);
        }
    }

    public void fileInitialize() {
        File root = Helper.getImagesStorageDir(HmApplication.getContext());
        String fname = "UserPhoto_" + UUID.randomUUID().toString() + ".png";
        File sdImageMainDirectory = new File(root, fname);
        outputFileUri = Uri.fromFile(sdImageMainDirectory);
    }

    public void useRing(int p_ringWidth, int p_ringColor) {
        mShowRing = true;
        mRingWidth = p_ringWidth;
        mRingColor = p_ringColor;
    }

    private void setRing() {
        if (mShowRing && mRingWidth != 0) {
            // Padding is the ring width times UiHelper's integer density; e.g. width 2 at density
            // 3 gives 6 px on each side, and the background color fills that border.
            int width = mRingWidth * UiHelper.getDensity();
            profileImageView.setPadding(width, width, width, width);
            profileImageView.setBackgroundColor(UiHelper.getColor(mRingColor));
        }
    }

    public void processImage(final Activity activity, final String inPath, final String outPath) {

        // The size is read here before the work moves off this thread; it bounds the scaled
        // bitmap.
        final int width = profileImageView.getWidth();
        final int height = profileImageView.getHeight();

        setRing();

        HmLog.d(TAG, "selectImageFromChooser", "vvvvv - processImage - executeAsync");

        // Run this on a background thread so we don't slow down the UI
        HmApplication.getInstance().getHttpManager().executeAsync(new Runnable() {

            @Override
            public void run() {

                // A missing input path fails at once, before any decoding or file writing.
                if (Helper.isNullorEmptyTrimmed(inPath)) {

                    HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("HM_PROFILE_IMAGE_PROCESSING_ERROR")
                            .add("IN_PATH_MISSING", inPath)
                            .build());

                    if (onProcessComplete != null) {
                        onProcessComplete.onFailure(new Exception(activity.getString(R.string.hm_unable_to_process_image)));
                    }
                }
                else {

                    HmLog.d(TAG, "selectImageFromChooser", "vvvvv - scaleAndRotateBitmap");

                    // reduce the size of the image so the processing goes fast
                    Bitmap imageBitmap = Helper.scaleAndRotateBitmap(inPath, width, height, true);

                    // Each null result from a step below ends the run with the same generic
                    // failure message.
                    if (imageBitmap == null) {

                        HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("HM_PROFILE_IMAGE_PROCESSING_ERROR")
                                .add("SCALE_AND_ROTATE_FAILED", "NO_BITMAP")
                                .build());

                        if (onProcessComplete != null) {
                            onProcessComplete.onFailure(new Exception(activity.getString(R.string.hm_unable_to_process_image)));
                        }
                    }
                    else {

                        HmLog.d(TAG, "selectImageFromChooser", "vvvvv - createEncircledBitmap");

                        // The whole scaled bitmap is encircled, with zero offsets.
                        encircledBitmap = UiHelper.createEncircledBitmap(imageBitmap, imageBitmap.getWidth(), imageBitmap.getHeight(), 0, 0);

                        if (encircledBitmap == null) {

                            HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("HM_PROFILE_IMAGE_PROCESSING_ERROR")
                                    .add("ENCIRCLE_BITMAP_FAILED", "NO_BITMAP")
                                    .build());

                            if (onProcessComplete != null) {
                                onProcessComplete.onFailure(new Exception(activity.getString(R.string.hm_unable_to_process_image)));
                            }
                        }
                        else {

                            HmLog.d(TAG, "selectImageFromChooser", "vvvvv - Helper.saveImageToStorage");

                            // Saved before the filename is stored, so the stored name points at
                            // the file just written by this run.
                            Helper.saveImageToStorage(
                                    HmApplication.getInstance().getApplicationContext(),
                                    encircledBitmap,
                                    outPath
                            );

                            HmLog.d(TAG, "selectImageFromChooser", "vvvvv - setProfileFilename");

                            // Store the new profile filename for the current user
                            HmApplication.getInstance().getStoreManager().setProfileFilename(outPath, HmApplication.getUserId_2());

                            // View updates and onSuccess go through runOnUiThread; the failure
                            // callbacks above run on the background thread instead.
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    HmLog.d(TAG, "selectImageFromChooser", "vvvvv - profileImageView.setImage");

                                    profileImageView.setImage(new BitmapDrawable(HmApplication.getInstance().getApplicationContext().getResources(), encircledBitmap));

                                    if (onProcessComplete != null) {
                                        HmLog.d(TAG, "selectImageFromChooser", "vvvvv - onProcessComplete.onSuccess");
                                        onProcessComplete.onSuccess();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Result callback for processImage: onSuccess comes on the UI thread after the image is shown;
     * onFailure carries the hm_unable_to_process_image message.
     */
    public interface OnProcessComplete {
        void onSuccess();
        void onFailure(Exception e);
    }
}
