/*
 * Shows a full-screen translucent dialog that offers camera capture, gallery pick or cancel, and
 * hands the chosen image to listeners the caller supplies. A caller builds it through newInstance
 * or on, then chains the set* methods; creating the dialog also checks storage and camera
 * permissions. The camera path writes into the given output file through a FileProvider content
 * URI, and the gallery path turns the returned content URI into a path. onActivityResult wraps
 * either pick in an ImageChooserData and passes a LocalFileRunnable or RemoteFileRunnable to the
 * HTTP manager's executeAsync; the runnable dismisses the dialog and calls the listeners. Failures
 * set a flag that the next onResume turns into an alert on the host activity.
 */
package com.ixvero.android.ui.common.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v13.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.HmBaseActivity;
import com.ixvero.android.ui.common.interfaces.IPickResult;
import com.ixvero.android.ui.util.UiHelper;
import com.ixvero.android.ui.util.UiHelper.ImageChooserData;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;

/**
 * Dialog to let user select between selecting a image from camera or existing photo
 */

public class HmImageChooserFragment extends DialogFragment implements View.OnClickListener {

    private static final String TAG = HmImageChooserFragment.class.getSimpleName();

    // Weak Reference to Activity
    private WeakReference<Context> mContext;

    /**
     * Request code sent with the combined storage and camera permission request in
     * checkPermissions.
     */
    private static final int MY_PERMISSIONS_REQUEST_GET_LOCATIONS = 201;

    /**
     * Bundle key under which newInstance stores the output file and onCreate reads it back.
     */
    private static final String ARG_OUTPUT_FILE = "outputFile";

    // Output image
    private File mOutputFile;

    // Output image URI
    private Uri mOutputFileUri;

    // Attach Listeners
    private IPickResult.IPickResultData onPickResultData;
    /**
     * Every listener is optional. onActivityResult starts work only when at least one of the three
     * result listeners is set, and OnError is called only for exceptions caught inside
     * onActivityResult.
     */
    private IPickResult.IPickBitmapData onBitmapData;
    private IPickResult.IPickAllData onPickAllData;
    private IPickResult.IPickError OnError;

    /**
     * Set when a gallery pick yields no usable path or onActivityResult throws; the next onResume
     * shows an alert and clears it.
     */
    private boolean mShowErrorOnResume;

    /*
    Attach ImageChooserData Event
     */
    public HmImageChooserFragment setPickResultData(IPickResult.IPickResultData resultData) {
        // Each setter returns this, so setters can be chained on the fragment returned by on or
        // newInstance.
        onPickResultData = resultData;
        return this;
    }

    /*
    Attach Bitmap Image Event
     */
    public HmImageChooserFragment setPickBitmapData(IPickResult.IPickBitmapData bitmapData) {
        onBitmapData = bitmapData;
        return this;
    }

    /*
   Attach All data Event
    */
    public HmImageChooserFragment setPickAllData(IPickResult.IPickAllData allData){
        this.onPickAllData =allData;
        return this;
    }

    /*
    Attach Error listener Event
     */
    public HmImageChooserFragment setOnError(IPickResult.IPickError error) {
        OnError = error;
        return this;
    }

    /*
    Instance of Image Chooser
     */
    public static HmImageChooserFragment newInstance(Context context, File outputFile) {
        HmImageChooserFragment dialog = new HmImageChooserFragment();
        // The activity is held weakly so the dialog cannot keep it alive. The output file is also
        // kept in the arguments bundle, from which onCreate restores a fragment the system
        // recreated.
        dialog.mContext = new WeakReference<>(context);
        HmLog.d(TAG, "newInstance", "m1234 - outputFile: " + outputFile.getAbsolutePath());
        dialog.mOutputFile = outputFile;

        // The authority must match a FileProvider the app declares, and getUriForFile throws
        // IllegalArgumentException if the file lies outside that provider's configured paths. This
        // content URI, not a file path, is what the camera app receives in onClick.
        dialog.mOutputFileUri = FileProvider.getUriForFile(context, "com.ixvero.android.provider", outputFile);

        HmLog.d(TAG, "newInstance", "m1234 - outputUri: " + dialog.mOutputFileUri.toString());

        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_OUTPUT_FILE, outputFile);
        dialog.setArguments(bundle);

        return dialog;
    }

    /*
    Helper Method
     */
    public static HmImageChooserFragment on(HmBaseActivity fragmentActivity,
                                            File outputFile) {
        HmImageChooserFragment fragment = newInstance(fragmentActivity, outputFile);

        // The dialog is shown under the tag imageChooserDialog before this method returns, so the
        // caller attaches listeners to a fragment whose show has already been requested.
        fragment.show(fragmentActivity.getFragmentManager(), "imageChooserDialog");

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment the system recreated gets its activity, output file and URI back here. The
        // result listeners are the caller's code and are not restored.
        if (mOutputFile == null) {
            mContext = new WeakReference<>(getActivity());
            mOutputFile = (File) getArguments().getSerializable(ARG_OUTPUT_FILE);
            mOutputFileUri = FileProvider.getUriForFile(getActivity(), "com.ixvero.android.provider", mOutputFile);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // No dialog is built when the activity is missing, destroyed or finishing. That null
        // result is why onStart checks getDialog for null.
        if (getActivity() == null) {
            return null;
        }

        if (getActivity().isDestroyed() || getActivity().isFinishing()) {
            return null;
        }

        Dialog mInteractiveDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);

        // inflate layout
        View v = getActivity().getLayoutInflater().inflate(R.layout.hm_image_chooser_dialog, null);

        ColorDrawable backgroundColor = new ColorDrawable(Color.BLACK);
        // Alpha 130 out of 255 makes the black background about 51 percent opaque, dimming the
        // screen behind the options.
        backgroundColor.setAlpha(130);

        if (mInteractiveDialog.getWindow() == null) {
            return null;
        }

        mInteractiveDialog.getWindow().setBackgroundDrawable(backgroundColor);
        mInteractiveDialog.getWindow().setContentView(v);

        v.findViewById(R.id.hm_image_chooser_camera_layout).setOnClickListener(this);
        v.findViewById(R.id.hm_image_chooser_gallery_layout).setOnClickListener(this);
        v.findViewById(R.id.hm_image_chooser_cancel).setOnClickListener(this);

        // Runs on every dialog creation and its boolean result is ignored here. If either
        // permission is missing, both are requested, and the click handlers set above stay active
        // while the request is pending.
        checkPermissions();

        return mInteractiveDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // safety check
        if (getDialog() == null)
            return;

        // Sizes the window to the full screen width and height from UiHelper, so the dimmed
        // background covers the whole screen.
        if (getDialog().getWindow()!=null)
            getDialog().getWindow().setLayout(UiHelper.getScreenWidth(getActivity()), UiHelper.getScreenHeight(getActivity()));

        // cancel when touched outside
        if (getDialog() != null)
            getDialog().setCanceledOnTouchOutside(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        HmBaseActivity baseActivity = null;

        // The flag is cleared on every resume, even when no activity is left to show the alert, so
        // each error is reported at most once.
        if (mShowErrorOnResume) {
            if (mContext!=null)
                baseActivity = (HmBaseActivity) mContext.get();
            if (baseActivity!=null) {
                // clearProcessing runs before the alert in case onActivityResult had already
                // called startProcessing before the failure.
                baseActivity.clearProcessing();
                baseActivity.showAlertDialog(HmApplication.getInstance().getString(R.string.hm_were_sorry),
                        HmApplication.getInstance().getString(R.string.hm_problem_loading_image_type),
                        HmApplication.getInstance().getString(R.string.hm_ok));
            }
        }
        mShowErrorOnResume = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        // get intent from type selected, camera
        final Intent intent;
        switch (v.getId()) {
            case R.id.hm_image_chooser_camera_layout:
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                HmBaseActivity activity = null;
                if (mContext!=null)
                    activity = (HmBaseActivity) mContext.get();
                if (activity!=null) {
                    // resolveActivity returns null when no installed app handles image capture,
                    // and then the tap does nothing.
                    if (null != intent.resolveActivity(activity.getPackageManager())) {

                        // Take photo
                        String packageName = intent.resolveActivity(activity.getPackageManager()).getPackageName();
                        // The camera app receives only a content URI, so it needs read and write
                        // grants on it to save the photo into mOutputFile.
                        activity.grantUriPermission(packageName, mOutputFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutputFileUri);
                        // Request code 101 marks a camera result and 102 a gallery result;
                        // onActivityResult branches on these two values.
                        startActivityForResult(intent, 101);
                    }
                }
                break;

            case R.id.hm_image_chooser_gallery_layout:
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");

                startActivityForResult(intent, 102);
                break;

            case R.id.hm_image_chooser_cancel:
                // dismissAllowingStateLoss avoids the IllegalStateException that dismiss can raise
                // after the activity has saved its state.
                dismissAllowingStateLoss();
                break;

            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A single denied permission finishes the whole host activity, not just the dialog. An
        // empty grantResults array, which Android delivers when the request is interrupted,
        // finishes nothing.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
                break;
            }
        }
    }

    /**
     * Returns true only when both WRITE_EXTERNAL_STORAGE and CAMERA are already granted. Otherwise
     * it requests both together and returns false without waiting for the answer; with no activity
     * it also returns false.
     */
    private boolean checkPermissions() {
        HmLog.d(TAG, "checkPermissions", "y2222 - Entering");

        boolean granted = false;

        if (getActivity() != null) {
            if ((ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) ||
                    (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED)
                    )
                {
                    HmLog.d(TAG, "checkPermissions", "y2222 - Checking");

                    HmLog.d(TAG, "checkPermissions", "y2222 - requestPermissions");
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.CAMERA},
                            MY_PERMISSIONS_REQUEST_GET_LOCATIONS);
                } else {
                granted = true;
            }
        }
        return granted;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // animation of the dialog windows
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogFadeAnimation;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed pick returns silently, with no error flag and no listener call.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        try {
            // The sticky event is posted before any result handling, so subscribers that register
            // later still receive it. It is posted even when no listener is attached or the
            // gallery path turns out empty.
            EventBus.getDefault().postSticky(new HmImageChooserEvent());

            ImageChooserData ImageChooserData = new ImageChooserData(true);

            if (requestCode == 101) {
                ImageChooserData.fromCamera = true;
                // For the camera, the image is the file passed to newInstance, because
                // EXTRA_OUTPUT pointed the capture there; the result intent is not read.
                ImageChooserData.path = mOutputFile.getAbsolutePath();

                // Work starts only if some result listener is set and a context reference exists.
                // With no listener set, the dialog stays open and nothing else happens.
                if (((null != onPickResultData) || (null != onBitmapData) || (null != onPickAllData)) && mContext != null) {
                    HmBaseActivity activity = (HmBaseActivity) mContext.get();

                    if (activity != null) {
                        // In this class, clearProcessing is called only on the error path in
                        // onResume.
                        activity.startProcessing();
                    }

                    // Helper.isLocalFile picks the runnable: a local path is read directly, and
                    // any other path goes through a Volley image request.
                    if (Helper.isLocalFile(ImageChooserData.path)) {
                        LocalFileRunnable workerThread = new LocalFileRunnable(this, ImageChooserData);
                        HmApplication.getInstance().getHttpManager().executeAsync(workerThread);
                    } else {
                        RemoteFileRunnable workerThread = new RemoteFileRunnable(this, ImageChooserData);
                        HmApplication.getInstance().getHttpManager().executeAsync(workerThread);
                    }
                }
            } else if (requestCode == 102) {
                ImageChooserData.fromCamera = false;
                // The original content URI is kept alongside the resolved path.
                ImageChooserData.contentUriPath = data.getData();

                // When Helper.isNullorEmptyTrimmed rejects the resolved path, the method sets the
                // error flag and returns. No listener or OnError is told, and the dialog stays
                // open.
                String filePath = Helper.getPath(HmApplication.getInstance().getApplicationContext(), data.getData());

                ImageChooserData.path = filePath;

                if (Helper.isNullorEmptyTrimmed(filePath)) {
                    mShowErrorOnResume = true;
                    return;
                }

                ImageChooserData.stream = Helper.isGoogleDriveUri(data.getData());

                // Same listener check and runnable choice as the camera branch.
                if (((null != onPickResultData) || (null != onBitmapData) || (null != onPickAllData)) && mContext != null) {
                    HmBaseActivity activity = (HmBaseActivity) mContext.get();

                    if (activity != null) {
                        activity.startProcessing();
                    }

                    if (Helper.isLocalFile(ImageChooserData.path)) {
                        LocalFileRunnable workerThread = new LocalFileRunnable(this, ImageChooserData);
                        HmApplication.getInstance().getHttpManager().executeAsync(workerThread);
                    } else {
                        RemoteFileRunnable workerThread = new RemoteFileRunnable(this, ImageChooserData);
                        HmApplication.getInstance().getHttpManager().executeAsync(workerThread);
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception from the steps above, including one thrown while reading a null result
            // intent, sets the error flag and is passed to OnError if one is set.
            mShowErrorOnResume = true;

            if (OnError != null) {
                OnError.onPickError(ex);
            }
        }
    }

    /**
     * Handles a path that is not local. It dismisses the dialog and reports the ImageChooserData
     * at once, then queues a Volley ImageRequest for result.path and calls the bitmap listeners
     * when the image arrives. Passing 0 for both maximum sizes asks Volley not to scale the image.
     * The fragment is held weakly, so if it was collected before run, nothing is done.
     */
    private static class RemoteFileRunnable implements Runnable {
        private long listingId;
        private long userId;
        private final WeakReference<HmImageChooserFragment> wFragment;

        // Result
        private final ImageChooserData result;

        public RemoteFileRunnable(HmImageChooserFragment fragment, ImageChooserData result) {

            wFragment = new WeakReference<>(fragment);

            this.result = result;
        }

        @Override
        public void run() {
            if (wFragment!=null) {
                final HmImageChooserFragment fragment = wFragment.get();
                if (fragment!=null) {
                    fragment.dismissAllowingStateLoss();

                    if (null != fragment.onPickResultData) {
                        fragment.onPickResultData.onPickResult(result);
                    }

                    // image request for remote file from the URL
                    HmApplication.getInstance().getHttpManager().addRequest(new ImageRequest(result.path, new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {

                            ExifInterface ei = null;

                            try {
                                // EXIF data is read from result.path as a file; if that throws, ei
                                // stays null and the listeners receive null.
                                ei = new ExifInterface(result.path);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            if (null != fragment.onBitmapData) {
                                // The bitmap handed on comes from Helper.getBitmapFromContentPath
                                // rather than from the downloaded response, and it is built
                                // separately for each listener that is set.
                                fragment.onBitmapData.onPickBitmap(Helper.getBitmapFromContentPath(result),
                                                                   ei);
                            }

                            if (null != fragment.onPickAllData) {
                                fragment.onPickAllData.onPickResult(result, Helper.getBitmapFromContentPath(result), ei);
                            }
                        }
                    }, 0, 0, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
                        // A failed download calls none of the listeners and leaves the processing
                        // state unchanged.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }

                    }));
                }
            }
        }
    }

    /**
     * Handles a local path. It dismisses the dialog, reads EXIF data from the path, then calls
     * each listener that is set in a fixed order: the result listener, then the bitmap listener,
     * then the combined listener. The fragment is held weakly, and run does nothing if it has been
     * collected.
     */
    private static class LocalFileRunnable implements Runnable {
        private long listingId;
        private long userId;
        private final WeakReference<HmImageChooserFragment> wFragment;

        // Result
        private final ImageChooserData result;

        public LocalFileRunnable(HmImageChooserFragment fragment, ImageChooserData result) {

            wFragment = new WeakReference<>(fragment);

            this.result = result;
        }

        @Override
        public void run() {
            if (wFragment!=null) {
                HmImageChooserFragment fragment = wFragment.get();
                if (fragment!=null) {
                    fragment.dismissAllowingStateLoss();

                    ExifInterface ei = null;

                    try {
                        HmLog.d(TAG, "LocalFileRunnable.run", "m1234 - result.path: " + result.path);
                        // If EXIF reading throws, ei stays null and the bitmap listeners receive
                        // null for it.
                        ei = new ExifInterface(result.path);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (null != fragment.onPickResultData) {
                        fragment.onPickResultData.onPickResult(result);
                    }

                    if (null != fragment.onBitmapData) {
                        // Helper.getBitmapFromContentPath is called once per bitmap listener, so
                        // two separate bitmaps are built when both listeners are set.
                        fragment.onBitmapData.onPickBitmap(Helper.getBitmapFromContentPath(result), ei);
                    }

                    if (null != fragment.onPickAllData) {
                        fragment.onPickAllData.onPickResult(result, Helper.getBitmapFromContentPath(result), ei);
                    }
                }
            }
        }
    }
}
