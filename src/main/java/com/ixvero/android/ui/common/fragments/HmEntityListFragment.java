/*
 * Lets the user attach notes and photos to the listing they are looking at, and remove them, from
 * a list screen; the concrete screens extend this class. It keeps the current listing, note or
 * photo and a weak reference to the view holder the user last acted on. Event bus signals and
 * context menu picks set these, and the likes manager callbacks read them back to reload that
 * holder and briefly show a success panel in the activity's top layout. Adding a photo runs
 * checkPermission, then the permission result (possibly replayed later by onResume), then
 * selectImageFromChooser, then saveImagePhotoPathAndUpdateDisplay, then SavePhotoListener. Events
 * arrive only between onStart and onStop, because the event bus registration is tied to those two
 * calls.
 */
package com.ixvero.android.ui.common.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v13.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.tracker.HmAppSee;
import com.ixvero.android.lib.tracker.HmTrackAs;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.likes.HmLikesManager;
import com.ixvero.android.managers.likes.HmNote;
import com.ixvero.android.managers.likes.HmPhoto;
import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.managers.utils.HmImage;
import com.ixvero.android.ui.HmBaseActivity;
import com.ixvero.android.ui.common.HmEntityViewHolder;
import com.ixvero.android.ui.common.HmUiRoommateManager;
import com.ixvero.android.ui.common.adapters.HmNoteAdapter;
import com.ixvero.android.ui.common.interfaces.IEntityFunctionClickListener;
import com.ixvero.android.ui.common.interfaces.IEntityListFragment;
import com.ixvero.android.ui.common.interfaces.IListingClickListener;
import com.ixvero.android.ui.common.interfaces.IPickResult;
import com.ixvero.android.ui.controls.HmEditText;
import com.ixvero.android.ui.favorites.HmPropertyListingClickListener;
import com.ixvero.android.ui.util.UiHelper;
import com.ixvero.android.ui.util.dialog.HmAlertDialog;
import com.ixvero.android.ui.util.dialog.HmStandardAlertDialog;
import com.ixvero.android.ui.widgets.HmSmallImageViewWithPlaceholder;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Holds the state that the many asynchronous callbacks share. Most of them read wCurrentViewHolder
 * with get() and never check the reference itself, so it must be set before any note or photo save
 * or delete finishes.
 */
public abstract class HmEntityListFragment extends HmGenericBaseFragment implements IEntityListFragment {

    protected static final int BOOKING_RENTER_STATUS_REQUEST_CODE = 901;
    private static final int RESERVE_RENTER_STATUS_REQUEST_CODE = 660;
    protected static String TAG = HmEntityListFragment.class.getSimpleName();
    public static final String CATEGORY = "HOME";
    public static String SUB_CATEGORY;
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult; onResume also uses
     * it when it replays a deferred result.
     */
    public static final int PERMISSIONS_REQUEST_CODE = 94;
    /**
     * When this is true, onResume clears it and passes mPermissions and mGrantResults to
     * onRequestPermissionsResult, delivering the stored result once.
     */
    public boolean mDeferredPermissionsExecution;
    public String[] mPermissions;
    public int[] mGrantResults;
    /**
     * Set by onRequestPermissionsResult after a denial and used up by the next onResume, which
     * shows a retry dialog and resets the flag; mShowExplanation wins if both flags are set.
     */
    protected boolean mShowExplanation;
    protected boolean mShowDenial;
    /**
     * Weak reference, so a recycled row can be collected while a request is in flight. It is set
     * by setCurrentViewHolder, the DeletePhoto event and onCreateContextMenu, and every later
     * callback uses whichever holder was set last.
     */
    public WeakReference<HmEntityViewHolder> wCurrentViewHolder;
    private HmListing mCurrentListing;
    private HmNote mCurrentNote;
    private Bitmap currentBitmap;
    private boolean mCanFireEvent;
    private boolean mNoInitialize;
    private static final int REQUEST_CODE = 864;
    /**
     * True while the note input panel is shown; onBackPressed checks it to close the panel instead
     * of leaving the screen.
     */
    protected boolean mShowingInput;
    public InputMethodManager imm;
    private View mBasePanel;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds the
     * fragment; ShowSuccessDataRunnable posts sRunnable here to end the success panel.
     */
    private final DelayHandler mHandler = new DelayHandler();
    /**
     * Holds the fragment only weakly, so the pending runnable does not keep a destroyed fragment
     * alive.
     */
    private final Runnable sRunnable = new DelayRunnable(this);
    /**
     * Photo that the next deletePhoto() call removes; onCreateContextMenu clears it and may set it
     * again, and the DeletePhoto event sets it.
     */
    private HmPhoto mCurrentPhoto;
    private HmStandardAlertDialog mDialog;
    /**
     * Kept in step with mDialog: true while the remove confirmation is open, so a back press is
     * sent to that dialog.
     */
    private boolean dialogOpen;
    /**
     * Note being edited; the GetNoteText event fills it, and saveNote writes the edited title and
     * body back into it before sending.
     */
    protected HmNote mNoteInfo;
    protected HmEditText mInputEdit;
    protected HmEditText mTitleEdit;
    protected boolean mPermissionErrorOnResume;
    private Uri outputFileUri;
    private HmLikesManager manager = HmApplication.getInstance().getLikesManager();
    protected boolean mInitOnce;
    /**
     * Absolute path of the JPEG most recently written by saveImagePhotoPathAndUpdateDisplay.
     */
    private String mImageFile;
    private static final int IMAGE_CHOOSER_REQUEST_CODE = 505;
    protected List<HmListing> mListings;
    public IEntityFunctionClickListener onFunctionClickListener;
    /**
     * Default click handling for listing rows; callers can replace it because the field is public.
     */
    public IListingClickListener onListingClickListener = new HmPropertyListingClickListener();
    public HmUiRoommateManager uiManager;
    public ListView listingsListView;
    protected HmStandardAlertDialog mSupportDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Holds the application context, not the activity, so it stays valid after the activity is
        // gone.
        mCtx = HmApplication.getInstance().getApplicationContext();

        // Taken from the application; the GetNoteText handler uses it to force the soft keyboard
        // open.
        imm = (InputMethodManager)HmApplication.getInstance().getSystemService(Activity.INPUT_METHOD_SERVICE);
    }

    @Override
    public void onResume() {

        HmLog.d(TAG, "onResume", "x3333 - Entering");

        super.onResume();

        // Paired with pauseRequests in onPause so image loads stop while the fragment is not
        // visible.
        Glide.with(this).resumeRequests();
        // At most one of the three branches runs on each resume: the explanation dialog wins over
        // the denial dialog, and a deferred permission result is replayed only when neither dialog
        // is pending.
        if (mShowExplanation) {
            mSupportDialog = getBaseActivity().showAlertDialog(getString(R.string.hm_choose_image),
                    getString(R.string.hm_camera_and_read_storage_required),
                    getString(R.string.hm_retry), getString(R.string.hm_cancel),
                    new HmStandardAlertDialog.OnDialogClick(){

                        @Override
                        public void onClick() {
                            // Retry runs the whole check again: it opens the chooser if both
                            // permissions are now granted, otherwise it asks the system again.
                            checkPermission();

                            // Cleared in both buttons so the fragment does not keep a reference to
                            // a dismissed dialog.
                            mSupportDialog = null;
                        }
                    },
                    new HmStandardAlertDialog.OnDialogClick(){

                        @Override
                        public void onClick() {
                            mSupportDialog = null;
                        }
                    });

            // Reset right away so each denial shows its dialog on one resume only.
            mShowExplanation = false;

        } else if (mShowDenial) {
            mSupportDialog = getBaseActivity().showAlertDialog(getString(R.string.hm_choose_image),
                    getString(R.string.hm_check_for_read_and_camera_storage_permission),
                    getString(R.string.hm_retry), getString(R.string.hm_cancel),
                    new HmStandardAlertDialog.OnDialogClick(){

                        @Override
                        public void onClick() {
                            checkPermission();

                            mSupportDialog = null;
                        }
                    },
                    new HmStandardAlertDialog.OnDialogClick(){

                        @Override
                        public void onClick() {
                            mSupportDialog = null;
                        }
                    });

            mShowDenial = false;

        } else {
            HmLog.d(TAG, "onResume", "Checking - mDeferredPermissionsExecution");

            if (mDeferredPermissionsExecution) {

                HmLog.d(TAG, "onResume", "mDeferredPermissionsExecution = true");

                // Cleared before the replay so that, if onRequestPermissionsResult leads to
                // another resume, the same result is not delivered twice.
                mDeferredPermissionsExecution = false;

                onRequestPermissionsResult(PERMISSIONS_REQUEST_CODE, mPermissions, mGrantResults);
            }
        }
    }


    /**
     * Static, with the fragment passed in explicitly. It writes the picked bitmap as a JPEG with a
     * random name (for example "Likes_" plus a UUID plus ".jpeg") in the app's image folder,
     * copies the source Orientation tag onto it so the copy shows with the same rotation, then
     * records the path for userId and listingId with the likes manager. SavePhotoListener handles
     * the reply.
     */
    private static void saveImagePhotoPathAndUpdateDisplay(HmEntityListFragment frag, Bitmap image,
                                                           ExifInterface exif, UiHelper.ImageChooserData result,
                                                           long userId, long listingId) {

        String imageFile = ("Likes_" + UUID.randomUUID().toString()) + ".jpeg";

        File folder = Helper.getImagesStorageDir(HmApplication.getInstance().getApplicationContext());
        File file = new File(folder, imageFile);

        // Stored on the fragment first, because every later step in this method, including the
        // likes manager call, reads the path back from frag.mImageFile.
        frag.mImageFile = file.getAbsolutePath();

        //Save it all to a file
        Helper.saveJpgToExternalStorage(HmApplication.getInstance().getApplicationContext(),
                image, frag.mImageFile);

        // With no source EXIF the JPEG is saved without an orientation tag and shows as stored.
        if (exif != null) {

            try {
                // The written file is reopened so that only the orientation tag is copied onto it;
                // saveAttributes rewrites the file's metadata.
                ExifInterface exif2 = new ExifInterface(frag.mImageFile);

                exif2.setAttribute("Orientation", exif.getAttribute("Orientation"));
                exif2.saveAttributes();

                ExifInterface exif3;

                HmLog.d(TAG, "saveImagePhotoPathAndUpdateDisplay", "x8888 - get tags: ");

                // A fresh read of the saved file, used only to log the orientation that was
                // actually stored.
                exif3 = new ExifInterface(frag.mImageFile);
                String orient = exif3.getAttribute("Orientation");

                HmLog.d(TAG, "saveImagePhotoPathAndUpdateDisplay", "x8888 - orient: " + orient);

            } catch (IOException e) {
                HmLog.d(TAG, "saveImagePhotoPathAndUpdateDisplay", "x9999 - Exif error: ");
            }
        }

        // The listener holds the fragment weakly, so a slow reply after the screen closes does
        // nothing.
        HmApplication.getInstance().getLikesManager().savePhotoPath(
                userId, listingId, null, 0, frag.mImageFile,
                new SavePhotoListener(frag));
    }

    /**
     * Called before a pick or save starts so the later callbacks know which holder to refresh; the
     * reference is stored as given, not copied.
     */
    @Override
    public void setCurrentViewHolder(WeakReference<HmEntityViewHolder > viewHolder) {

        wCurrentViewHolder = viewHolder;
    }

    /**
     * Read by the chooser pick callback, which parses its id as the listing number for the saved
     * photo.
     */
    @Override
    public void setCurrentListing(HmListing currentListing) {

        mCurrentListing = currentListing;
    }

    @Override
    public HmListing getCurrentListing() {

        return mCurrentListing;
    }

    @Override
    public void setListings(List<HmListing> listings) {

        mListings = listings;
    }

    public void setOnFunctionClickListener(IEntityFunctionClickListener onFunctionClickListener) {
        this.onFunctionClickListener = onFunctionClickListener;
    }

    /**
     * Runs only while registered, between onStart and onStop. The base class handles the event
     * first, then the switch here; signals not listed are ignored. With EventBus's default thread
     * mode the handler runs on the posting thread, so the view work below needs events posted from
     * the main thread.
     */
    @Override
    @Subscribe
    public void onEvent(GenericEvent event) {

        super.onEvent(event);

        HmLog.d(TAG, "onEvent", "x6666 - Entering: " + event.signalText);

        // A switch on a String throws NullPointerException when signalText is null.
        switch (event.signalText) {

            case "GetNoteText":

                HmLog.d(TAG, "onEvent", "x6666 - GetNoteText: ");

                // The event object must be an HmNote or null; any other type fails the cast.
                mNoteInfo = (HmNote) event.object;

                // Need to call the base activity to get the top layout of the activity
                // launch the notes screen here

                HmLog.d(TAG, "onEvent", "x6666 - NoteInfo != null: " + (mNoteInfo != null));

                // A null note leaves the screen unchanged.
                if (mNoteInfo != null) {
                    // inflate the notes alert view and popup the keyboard

                    HmLog.d(TAG, "onEvent", "x6666 - will inflate: ");

                    // The top layout hosts one overlay at a time, so any earlier input or success
                    // panel is removed first.
                    getBaseActivity().getTopLayout().removeAllViews();

                    // With attachToRoot true, inflate returns the root, so mBasePanel ends up
                    // pointing at the top layout itself, not at the inflated panel; the click
                    // listener below and the later hide in DelayRunnable therefore act on the
                    // whole top layout.
                    mBasePanel = getBaseActivity().getLayoutInflater().inflate(
                            R.layout.panel_note_input_panel,
                            getBaseActivity().getTopLayout(),
                            true);

                    // An empty listener still makes the overlay clickable, so taps on it never
                    // reach the list underneath.
                    mBasePanel.setOnClickListener(new View.OnClickListener() {
                        // consume the events so they don't continue down the stream

                        @Override
                        public void onClick(View view) {
                        }
                    });

                    mInputEdit = (HmEditText) mBasePanel.findViewById(R.id.hm_likes_note_edit_input);

                    mInputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        ///   here I can check for return and then save the note
                        ///   Check for errors - is there actual text

                        @Override
                        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                            boolean handled = false;

                            // Fires for the Done action, for an Enter key event, or for any action
                            // sent without a KeyEvent.
                            if (actionId == EditorInfo.IME_ACTION_DONE ||
                                    (keyEvent == null || keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                                HmLog.d(TAG, "onEditorAction", "IME done");

                                // If the activity is already gone, the action is marked as
                                // consumed and nothing is saved.
                                if (getBaseActivity() == null) {
                                    handled = true;
                                }
                                else if (!Helper.isNullorEmptyTrimmed(mInputEdit.getText().toString()) &&
                                        !Helper.isNullorEmptyTrimmed(mTitleEdit.getText().toString())) {

                                    // Reached only when both title and body hold non-blank text;
                                    // saveNote copies them into mNoteInfo, sends them and hides
                                    // the panel. handled stays false on this path.
                                    saveNote();

                                    // The keyboard is hidden only while the activity is alive, and
                                    // only if something in it has focus to give a window token.
                                    if (getActivity() != null &&
                                            !getActivity().isDestroyed() &&
                                            !getActivity().isFinishing()) {

                                        InputMethodManager inputManager = (InputMethodManager)
                                                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                                            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                                                    InputMethodManager.HIDE_NOT_ALWAYS);
                                        }
                                    }

                                }
                                else {
                                    // For example, a title of "Kitchen" with a body of only spaces
                                    // lands here: the user is told to add text and the panel stays
                                    // open.
                                    HmAlertDialog.newInstance(getString(R.string.hm_were_sorry),
                                            getString(R.string.hm_please_add_note_text))
                                            .setPositiveText(getString(R.string.hm_ok))
                                            .setPositiveClick(new HmAlertDialog.OnDialogClick() {
                                                @Override
                                                public void onClick() {
                                                }
                                            })
                                            .show(getBaseActivity());

                                    // Marked as consumed so the editor keeps the input open for
                                    // the user to fix.
                                    handled = true;
                                }
                            }

                            return handled;
                        }
                    });

                    mTitleEdit = (HmEditText) mBasePanel.findViewById(R.id.hm_likes_title_edit_input);
                    // Next or Enter on the title moves focus to the body; returning false leaves
                    // the event unconsumed.
                    mTitleEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                        @Override
                        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                            if (actionId == EditorInfo.IME_ACTION_NEXT ||
                                    (keyEvent == null || keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                                HmLog.d(TAG, "onEditorAction", "IME next");

                                mInputEdit.requestFocus();
                            }
                            return false;
                        }
                    });

                    // Both fields are filled from the event's note, so editing an existing note
                    // starts from its current text.
                    mInputEdit.setText(mNoteInfo.noteText);
                    mTitleEdit.setText(mNoteInfo.titleText);

                    mInputEdit.setOnFocusChangeListener(UiHelper.getOnFocusChangeListener());
                    mTitleEdit.setOnFocusChangeListener(UiHelper.getOnFocusChangeListener());

                    ///  pop up the keyboard so the user can edit the text

                    if (imm != null) {

                        HmLog.d(TAG, "onEvent", "bbbbb - GetNoteText - show keyboard");

                        // SHOW_FORCED keeps the keyboard up even though focus is being set in code
                        // rather than by a tap.
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                                InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }

                    // The overlay appears only after both fields are wired and filled;
                    // mShowingInput lets a back press close it.
                    getBaseActivity().getTopLayout().setVisibility(View.VISIBLE);
                    mShowingInput = true;

                    // Focus starts on the title, and the title's Next action then moves it to the
                    // body.
                    mTitleEdit.requestFocus();
                }

                break;
            case "DeletePhoto":

                HmLog.d(TAG, "onEvent - DeletePhoto", "h1234: in case");

                // This case only records the photo and holder; the removal itself happens later
                // through deletePhoto(), for example from onActivityResult. The event object must
                // be a non-null HmPhoto, because it is dereferenced right away for logging.
                mCurrentPhoto = (HmPhoto) event.object;

                HmLog.d(TAG, "onEvent - DeletePhoto", "h1234: photo listingId = " + mCurrentPhoto.listingId);
                HmLog.d(TAG, "onEvent - DeletePhoto", "h1234: photo photoId = " + mCurrentPhoto.photoId);

                // Unchecked cast; object2 must hold the WeakReference to the holder that shows the
                // photo.
                wCurrentViewHolder = (WeakReference<HmEntityViewHolder>) event.object2;

                break;

            case "ViewerRemoveImage":

                HmLog.d(TAG, "onEvent", "c9999 - ViewerRemoveImage");

                // object2 carries the image and object carries its position; the photo is found by
                // image id in the current holder and removed through the likes manager.
                HmImage deleteImage = (HmImage) event.object2;
                Integer position = (Integer) event.object;

                HmLog.d(TAG, "onEvent", "c9999 - ViewerRemoveImage - checking nulls");

                if (deleteImage != null && position != null && deleteImage.getId() != null) {

                    HmLog.d(TAG, "onEvent", "c9999 - ViewerRemoveImage - has image and ids");

                    // Only the holder inside the reference may be gone; the reference itself must
                    // already be set.
                    if (wCurrentViewHolder.get() != null) {

                        HmLog.d(TAG, "onEvent", "c9999 - ViewerRemoveImage - wCurrentViewHolder");

                        HmPhoto removePhoto = wCurrentViewHolder.get().getPhotoById(deleteImage.getId());

                        if (removePhoto != null) {

                            HmLog.d(TAG, "onEvent", "c9999 - ViewerRemoveImage - has photo");

                            deletePhoto(removePhoto);
                        }
                    }
                }
                break;

            case "TerminateImageViewer":   //// From the viewer dialog fragment

                // POP_BACK_STACK_INCLUSIVE pops the entry named "PhotoImageViewer" together with
                // everything added above it.
                this.getFragmentManager().popBackStack("PhotoImageViewer", FragmentManager.POP_BACK_STACK_INCLUSIVE);

                break;

            case "FavoriteError":

                // Tell user we couldn't favorite the listing and popup alert dialog

                if (getBaseActivity() != null) {

                    // Shown only while attached to a base activity; the OK button just dismisses
                    // the dialog.
                    HmAlertDialog.newInstance(getString(R.string.hm_were_sorry),
                            getString(R.string.hm_unable_to_save_favorite))
                            .setPositiveText(getString(R.string.hm_ok))
                            .setPositiveClick(new HmAlertDialog.OnDialogClick() {
                                @Override
                                public void onClick() {
                                }
                            })
                            .show(getBaseActivity());
                }
                break;
        }
    }

    /**
     * Network callbacks call this, so the panel work is sent to the UI thread.
     */
    protected void showSuccess() {

        runOnUiThread(new ShowSuccessDataRunnable(this));
    }

    /**
     * Static and holding the fragment weakly, so a queued success display does not keep a closed
     * screen alive.
     */
    private static class ShowSuccessDataRunnable implements Runnable {

        private WeakReference<HmEntityListFragment> wFragment;

        public ShowSuccessDataRunnable(HmEntityListFragment activity) {
            wFragment = new WeakReference<>(activity);
        }

        @Override
        public void run() {

            HmLog.d(TAG, "ShowSuccessDataRunnable", "t1357 - entered");

            HmEntityListFragment frag = wFragment.get();

            // Skips the panel if the fragment has been detached or its activity is gone by the
            // time the runnable runs.
            if (frag != null && frag.isAdded() && frag.getBaseActivity() != null) {

                frag.getBaseActivity().getTopLayout().removeAllViews();

                // As in the note input, attachToRoot makes mBasePanel the top layout itself.
                frag.mBasePanel = frag.getBaseActivity().getLayoutInflater().inflate(
                        R.layout.hm_panel_success,
                        frag.getBaseActivity().getTopLayout(),
                        true);

                frag.mBasePanel.setVisibility(View.VISIBLE);
                // saveNote hid the top layout, so it is shown again for the panel.
                frag.getBaseActivity().getTopLayout().setVisibility(View.VISIBLE);

                frag.mBasePanel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // consume the events so they don't continue down the stream
                    }
                });

                // The panel is taken down after 2000 ms. Each call queues another run of the same
                // runnable, so successes at 0 s and 1.5 s both get cleared by the first run at 2
                // s, and the second panel shows for only 0.5 s.
                frag.mHandler.postDelayed(frag.sRunnable, 2000);
            }
        }
    }

    /**
     * Copies the edited text into mNoteInfo and sends it with the current time. It hides the input
     * overlay at once, before the reply arrives. On success the holder reloads its notes and the
     * success panel shows; on failure an alert appears. When mNoteInfo is null, nothing is sent
     * but the overlay is still hidden.
     */
    private void saveNote() {

        if (mNoteInfo != null) {
            mNoteInfo.noteText = mInputEdit.getText().toString();
            mNoteInfo.titleText = mTitleEdit.getText().toString();

            HmApplication.getInstance().getLikesManager().saveNote(mNoteInfo.userId,
                    mNoteInfo.listingId, mNoteInfo.noteId, mNoteInfo.titleText, mNoteInfo.noteText,
                    (GregorianCalendar) Calendar.getInstance(),
                    new HmHttpManager.Listener<Long>() {
                        @Override
                        public void onSuccess(Long result, String tag, int maxAge) {

                            HmLog.d(TAG, "saveNote.onSuccess", "x9999 - entering: ");

                            HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder(
                                    "HOME_PROPERTYCARD_NOTE_ADDED").build());

                            // Read when the reply arrives, not when the save started, so it
                            // refreshes whichever holder was set last.
                            final HmEntityViewHolder viewHolder = wCurrentViewHolder.get();

                            if (viewHolder != null) {

                                HmLog.d(TAG, "saveNote.onSuccess", "x9999 - has viewHolder: ");

                                // Reloads the notes first, then the count, so both reflect the
                                // saved note.
                                viewHolder.loadNotes();
                                viewHolder.getNoteCount();

                                showSuccess();
                            }
                        }

                        @Override
                        public void onNotModified() {
                        }

                        @Override
                        public void onFailure(final HmException ex) {

                            // Failure replies are moved to the UI thread before the dialog is
                            // built.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // Checked inside the runnable because the fragment may have
                                    // detached while the request was running.
                                    if (isAdded() && getBaseActivity() != null) {

                                        HmAlertDialog.newInstance(getString(R.string.hm_were_sorry),
                                                getString(R.string.hm_unable_to_save_note))
                                                .setPositiveText(getString(R.string.hm_ok))
                                                .setPositiveClick(new HmAlertDialog.OnDialogClick() {
                                                    @Override
                                                    public void onClick() {
                                                    }
                                                })
                                                .show(getBaseActivity());
                                    }
                                }
                            });
                        }
                    });
        }

        // Runs whether or not mNoteInfo was set, and needs a live base activity.
        getBaseActivity().getTopLayout().setVisibility(View.GONE);

        mShowingInput = false;
    }

    /**
     * Static, so queued messages carry no hidden reference to the fragment.
     */
    private static class DelayHandler extends Handler {
    }

    /**
     * Ends the success panel that ShowSuccessDataRunnable put up two seconds earlier.
     */
    private static class DelayRunnable implements Runnable {

        private final WeakReference<HmEntityListFragment> wFragment;

        public DelayRunnable(HmEntityListFragment fragment) {

            wFragment = new WeakReference<>(fragment);
        }

        @Override
        public void run() {

            HmEntityListFragment frag = wFragment.get();

            // Checks only that the fragment is still added; getBaseActivity is used without a null
            // check.
            if (frag != null && frag.isAdded()) {

                frag.getBaseActivity().getTopLayout().removeAllViews();
                // mBasePanel is the top layout at this point (see the inflate call), so this hides
                // the whole overlay.
                frag.mBasePanel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Static and holding the fragment weakly. On success it logs the tracking event, reloads the
     * current holder's photos and count, and shows the success panel; success and failure both
     * call clearProcessing if the fragment still exists.
     */
    private static class SavePhotoListener implements HmHttpManager.Listener<Long> {

        private WeakReference<HmEntityListFragment> wFragment;

        public SavePhotoListener(HmEntityListFragment fragment) {

            wFragment = new WeakReference<>(fragment);
        }

        @Override
        public void onSuccess(Long result, String tag, int maxAge) {

            HmLog.d(TAG, "savePhotoPath.onSuccess", "r5432 - entering: ");

            HmEntityListFragment frag = wFragment.get();

            if (frag != null) {

                if (frag != null) {

                    HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder(
                            "HOME_PROPERTYCARD_PHOTO_ADDED").build());
                }

                // The reference must already be set; only its holder may have been collected.
                HmEntityViewHolder viewHolder = frag.wCurrentViewHolder.get();

                if (viewHolder != null) {

                    HmLog.d(TAG, "savePhotoPath.onSuccess", "r5432 - has viewHolder - loadPhotos: ");

                    viewHolder.loadPhotos();

                    HmLog.d(TAG, "savePhotoPath.onSuccess", "r5432 - has viewHolder - getPhotoCount: ");

                    viewHolder.getPhotoCount();

                    HmLog.d(TAG, "savePhotoPath.onSuccess", "r5432 - has viewHolder - showSuccess: ");

                    frag.showSuccess();
                }

                // Runs even when the holder is gone, so the processing state is always cleared
                // once the fragment still exists.
                frag.clearProcessing();
            }
        }

        @Override
        public void onNotModified() {
        }

        @Override
        public void onFailure(final HmException ex) {

            HmEntityListFragment frag = wFragment.get();

            if (frag != null) {
                frag.clearProcessing();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * HTTP requests under this class's TAG are cancelled here and again in onStop, so no reply
     * arrives while the screen is paused.
     */
    @Override
    public void onPause() {

        super.onPause();

        Glide.with(this).pauseRequests();

        HmApplication.getInstance().getHttpManager().cancelRequests(TAG);
    }

    @Override
    public void onStart() {

        super.onStart();

        HmLog.d(TAG, "onStart", "x3333 - Entering: ");

        Glide.with(this).onStart();
        // Paired with unregister in onStop; keeping the two balanced matters because EventBus
        // rejects a second registration of the same subscriber.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {

        super.onStop();

        Glide.with(this).onStop();
        EventBus.getDefault().unregister(this);

        HmApplication.getInstance().getHttpManager().cancelRequests(TAG);
    }

    /**
     * Returns true and opens the chooser straight away only when both CAMERA and
     * READ_EXTERNAL_STORAGE are already granted. Otherwise it asks for both at once with
     * PERMISSIONS_REQUEST_CODE and returns false. It also returns false, without asking, when the
     * activity is missing, destroyed or finishing.
     */
    @Nullable
    @Override
    public boolean checkPermission() {

        boolean result;

        HmLog.d(TAG, "checkPermission", "Entering");

        if (getActivity() == null || getActivity().isDestroyed() ||  getActivity().isFinishing()) {
            return false;   //------------------- Activity doesn't exist
        }

        // Both permissions must be granted; if one is missing, both are requested again.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            selectImageFromChooser();

            result = true;
        }
        else {
            result = false;

            HmLog.d(TAG, "checkPermission", "Checking");

            HmLog.d(TAG, "checkPermission", "requestPermissions");

            if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {

                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{
                                Manifest.permission.CAMERA,
                                Manifest.permission.READ_EXTERNAL_STORAGE},
                                PERMISSIONS_REQUEST_CODE);
            }
        }

        return result;
    }

    /**
     * Creates the target image file first; if that fails, it tracks an error event, shows an alert
     * and stops. Otherwise it opens the chooser for that file, and the pick callback saves the
     * image for the current listing.
     */
    public void selectImageFromChooser() {

        File imagePath = null;

        try {
            imagePath = Helper.createImageFile();
        }
        catch (IOException e) {

            HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder(
                    "HM_CREATE_IMAGE_ERROR").build());

            getBaseActivity().showAlertDialog(getString(R.string.hm_were_sorry),
                    getString(R.string.hm_unable_to_create_image_file),
                    getString(R.string.hm_ok));

            return;
        }

        HmBaseActivity activity = (HmBaseActivity) getActivity();

        if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {

            // Any bitmap from an earlier pick is dropped before a new chooser opens.
            currentBitmap = null;

            HmImageChooserFragment
                    .on(activity, imagePath)
                    .setPickAllData(new IPickResult.IPickAllData() {

                        @Override
                        public void onPickResult(UiHelper.ImageChooserData result, Bitmap image, ExifInterface exif) {

                            HmLog.d(TAG, "onPickResult", "r5432 - entering");

                            // The listing id goes through Long.parseLong, so a non-numeric id
                            // throws NumberFormatException inside the pick callback.
                            if (mCurrentListing != null) {

                                saveImagePhotoPathAndUpdateDisplay(HmEntityListFragment.this,
                                        image, exif, result, HmApplication.getUserId_2(),
                                        Long.parseLong(mCurrentListing.getId()));

                            } else {

                                // With no current listing, the picked image is thrown away; an
                                // error event is tracked and the user sees an alert.
                                HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder(
                                        "HM_ENTITY_ONPICK_NOLISTING_ERROR").build());

                                Activity activity = getActivity();

                                if (HmEntityListFragment.this != null && activity != null && !activity.isFinishing()) {

                                    getBaseActivity().showAlertDialog(getString(R.string.hm_were_sorry),
                                            getString(R.string.hm_unable_to_save_this_image),
                                            getString(R.string.hm_ok));
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Handles only PERMISSIONS_REQUEST_CODE. If every result is granted, the chooser opens;
     * otherwise one of two flags is set, and the next onResume turns it into a retry dialog. An
     * empty grantResults array leaves permissionsGranted true, so the loop finds no denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        HmLog.d(TAG, "onRequestPermissionsResult", "Entered");

        switch (requestCode) {

            case PERMISSIONS_REQUEST_CODE: {

                HmLog.d(TAG, "onRequestPermissionsResult", "In Switch");

                boolean permissionsGranted = true;

                // If request is cancelled, the result arrays are empty.
                for (int result : grantResults) {

                    if (result != PackageManager.PERMISSION_GRANTED) {
                        permissionsGranted = false;
                        break;
                    }
                }

                if (permissionsGranted) {

                    // All is well launch control panel for choosing image

                    HmLog.d(TAG, "onRequestPermissionsResult", "permissions available");

                    selectImageFromChooser();

                } else {

                    // permission denied. Explain and keep the feature disabled

                    if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {

                        // If either permission can still show a rationale, mShowExplanation is
                        // set; if neither can, mShowDenial is set.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)
                                || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {

                            HmLog.d(TAG, "checkPermission", "shouldShowRequestPermissionRationale = true");

                            mShowExplanation = true;
                        }
                        else {
                            //  The dialog has been permanently rejected.

                            HmLog.d(TAG, "checkPermission", "shouldShowRequestPermissionRationale = false");

                            mShowDenial = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Only request codes 770 and 579 are handled here; any other result goes to super alone.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // For 770, processing is cleared whatever the result; only RESULT_OK then opens the
            // contact dialog for the current listing.
            case 770:

                clearProcessing();

                if (resultCode == Activity.RESULT_OK) {

                    HmLog.d(TAG, "onActivityResult", "yyyyy - launchContactDialog");

                    if (getActivity() != null) {
                        launchContactDialog(getActivity(), getCurrentListing(), false, false);
                    }
                }
                break;

            // For 579 with RESULT_OK, data must be non-null. The photo removed is mCurrentPhoto,
            // not the returned "Image" extra; the extra only has to be present, together with a
            // current photo and a live holder.
            case 579:

                if (resultCode == Activity.RESULT_OK) {

                    boolean removeImage = data.getBooleanExtra("DeleteImage", false);

                    if (removeImage) {
                        HmLog.d(TAG, "onActivityResult", "setting mImage resource");

                        HmImage deleteImage = (HmImage) data.getSerializableExtra("Image");

                        if (deleteImage != null && mCurrentPhoto != null && wCurrentViewHolder.get() != null) {

                            deletePhoto();
                        }
                    }
                }
                break;
        }

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

    }

    /**
     * Both selections are cleared first, then one is set from the pressed view. A photo thumbnail
     * supplies the photo from its image view's tag and the holder from its placeholder's tag; any
     * other view must carry an HmNoteAdapter.ViewHolder as its tag. Edit is offered only for
     * notes.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        mCurrentNote = null;
        mCurrentPhoto = null;

        if (v instanceof HmSmallImageViewWithPlaceholder) {

            // Both tags must be set by whoever builds the thumbnail, or these casts fail.
            mCurrentPhoto = ((HmPhoto) ((HmSmallImageViewWithPlaceholder) v).getImageView().getTag()).clone();
            wCurrentViewHolder = (WeakReference<HmEntityViewHolder>) ((HmSmallImageViewWithPlaceholder) v).getPlaceholderImage().getTag();

        } else {
            HmNoteAdapter.ViewHolder holder = (HmNoteAdapter.ViewHolder) v.getTag();
            mCurrentNote = holder.note;
            wCurrentViewHolder = (WeakReference<HmEntityViewHolder>) holder.mNoteText.getTag();
        }

        if (mCurrentNote != null) {
            menu.add(Menu.NONE, v.getId(), 1, getString(R.string.hm_edit));
        }

        // Both items share v.getId() as their id, so onContextItemSelected tells them apart by
        // title.
        menu.add(Menu.NONE, v.getId(), 2, getString(R.string.hm_remove));
    }

    /**
     * Matches on the item's title because both menu items share one id. Remove asks for
     * confirmation before deleting the note or photo. Edit posts GetNoteText with the current
     * note, which reopens the input panel through onEvent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean result;

        HmLog.d(TAG, "onContextItemSelected", "x4444 - entering: ");

        if (mCurrentNote != null || mCurrentPhoto != null) {

            // Fixed when the item is picked, so the confirm button removes the same kind of item
            // even if the selection changes while the dialog is open.
            final boolean removeNote = mCurrentNote != null;

            if (item.getTitle().toString().equals(getString(R.string.hm_remove))) {

                // Set together with mDialog so onBackPressed can pass a back press to this dialog.
                dialogOpen = true;

                HmLog.d(TAG, "onContextItemSelected", "x4444 - Removing: ");

                mDialog = getBaseActivity().showAlertDialog(getString(R.string.hm_are_you_sure),
                        getString(removeNote
                                ? R.string.hm_sure_remove_note
                                : R.string.hm_sure_remove_photo),
                        getString(R.string.hm_yes), getString(R.string.hm_no),
                        new HmStandardAlertDialog.OnDialogClick() {
                            @Override
                            public void onClick() {

                                if (removeNote) {

                                    // The listener gets the same holder reference object, so it
                                    // refreshes the holder the note was removed from.
                                    HmApplication.getInstance().getLikesManager().removeNote(
                                            mCurrentNote.userId, mCurrentNote.listingId,
                                            mCurrentNote.noteId, new RemoveNoteListener(
                                            HmEntityListFragment.this, wCurrentViewHolder));
                                }
                                else {
                                    deletePhoto();
                                }

                                mDialog = null;
                                dialogOpen = false;
                            }
                        },
                        new HmStandardAlertDialog.OnDialogClick() {
                            @Override
                            public void onClick() {

                                mDialog = null;
                                dialogOpen = false;
                            }
                        });

                result = true;
            } else if (item.getTitle().toString().equals(getString(R.string.hm_edit))) {

                HmLog.d(TAG, "onContextItemSelected", "x4444 - Editing: ");

                // The event goes to this fragment's own onEvent, which opens the input panel
                // filled from mCurrentNote.
                EventBus.getDefault().post(new GenericEvent("GetNoteText", mCurrentNote));

                result = true;
            }
            else {
                result = super.onContextItemSelected(item);
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Holds the fragment and holder only weakly. A successful removal reloads the holder's notes
     * and count; a failure changes nothing on screen.
     */
    public static class RemoveNoteListener implements HmHttpManager.Listener<Long> {

        private WeakReference<HmEntityListFragment> wFragment;
        private WeakReference<HmEntityViewHolder> wCurrentViewHolder;

        public RemoveNoteListener(HmEntityListFragment fragment,
                                  WeakReference<HmEntityViewHolder> viewHolder) {

            wFragment = new WeakReference<>(fragment);
            wCurrentViewHolder = viewHolder;
        }

        @Override
        public void onSuccess(Long result, String tag, int maxAge) {

            HmLog.d(TAG, "removeNote.onSuccess", "x9999 - entering: ");

            HmEntityListFragment frag = wFragment.get();

            // Nothing is refreshed if the fragment or the holder has been collected.
            if (frag != null && wCurrentViewHolder.get() != null) {

                HmLog.d(TAG, "removeNote.onSuccess", "x9999 - has viewHolder: ");

                wCurrentViewHolder.get().loadNotes();
                wCurrentViewHolder.get().getNoteCount();
            }
        }

        @Override
        public void onNotModified() {
        }

        @Override
        public void onFailure(final HmException ex) {

            HmEntityListFragment frag = wFragment.get();
        }
    }

    /**
     * Removes the photo through the likes manager; the listener keeps the photo so the local file
     * can be deleted once the removal succeeds.
     */
    private void deletePhoto(HmPhoto deletePhoto) {

        HmApplication.getInstance().getLikesManager().removePhotoPath(deletePhoto.userId,
                deletePhoto.listingId, 0, deletePhoto.photoId,
                new DeletePhotoListener(this, wCurrentViewHolder, deletePhoto));
    }

    /**
     * Uses mCurrentPhoto, which must have been set by the context menu or the DeletePhoto event.
     */
    private void deletePhoto() {

        deletePhoto(mCurrentPhoto);

    }

    /**
     * On success it refreshes the holder and deletes the photo's local file, then updates the
     * media store so the gallery drops it; a failure leaves everything as it was.
     */
    private static class DeletePhotoListener implements HmHttpManager.Listener<Long> {

        private WeakReference<HmEntityListFragment> wFragment;
        private WeakReference<HmEntityViewHolder> wCurrentViewHolder;
        private HmPhoto deletePhoto;

        public DeletePhotoListener(HmEntityListFragment fragment,
                                   WeakReference<HmEntityViewHolder> wViewHolder,
                                   HmPhoto photo) {

            wFragment = new WeakReference<>(fragment);
            wCurrentViewHolder = wViewHolder;
            deletePhoto = photo;
        }

        @Override
        public void onSuccess(Long result, String tag, int maxAge) {

            HmLog.d(TAG, "removePhotoPath.onSuccess", "x9999 - entering: ");

            HmEntityListFragment frag = wFragment.get();

            if (frag != null) {

                if (wCurrentViewHolder.get() != null) {

                    HmLog.d(TAG, "removePhotoPath.onSuccess", "x9999 - has viewHolder: ");

                    wCurrentViewHolder.get().loadPhotos();
                    wCurrentViewHolder.get().getPhotoCount();
                }

                File file = null;

                // photoUrl is treated as a local file path; the boolean from delete is ignored,
                // and any exception is printed and skipped.
                try {
                    file = new File(deletePhoto.photoUrl);
                    file.delete();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                // The media store entry is removed and the file rescanned so gallery apps no
                // longer list the deleted image.
                Helper.deleteFileFromMediaStore(HmApplication.getInstance().getContentResolver(), file);
                Helper.simpleScanFile(file);
            }
        }

        @Override
        public void onNotModified() {
        }

        @Override
        public void onFailure(final HmException ex) {

            HmEntityListFragment frag = wFragment.get();
        }
    }

    /**
     * Checked in order: an open confirmation dialog, then the note input panel. Returning false
     * lets the caller do the normal back action.
     */
    @Override
    public boolean onBackPressed() {

        boolean result;

        if (dialogOpen) {

            // mDialog is non-null here because dialogOpen is only set when the dialog is shown.
            mDialog.onBackPressed();

            dialogOpen = false;

            result = true;
        }
        else if (mShowingInput) {

            // Hides the input overlay without saving, so the text typed so far is dropped.
            getBaseActivity().getTopLayout().setVisibility(View.GONE);

            mShowingInput = false;

            result = true;
        }
        else {
            result = false;
        }

        return result;
    }
}
