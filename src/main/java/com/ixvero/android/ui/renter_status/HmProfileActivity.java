package com.ixvero.android.ui.renter_status;

import android.Manifest;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v13.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.tracker.HmAppSee;
import com.ixvero.android.lib.tracker.HmAppsFlyer;
import com.ixvero.android.lib.tracker.HmTrackAs;
import com.ixvero.android.lib.tracker.HmTrackerHelperInterface;
import com.ixvero.android.managers.config.HmConfig;
import com.ixvero.android.managers.core.HmAddress;
import com.ixvero.android.managers.core.HmNull;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.login.HmScoreError;
import com.ixvero.android.managers.login.HmSelf;
import com.ixvero.android.managers.login.HmUser;
import com.ixvero.android.managers.login.HmUserManager;
import com.ixvero.android.managers.onboarding.HmOnboardingManager;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.HmBackHandlerInterface;
import com.ixvero.android.ui.HmBaseActivity;
import com.ixvero.android.ui.HmBaseFragment;
import com.ixvero.android.ui.common.HmSlideUpFieldAnimate;
import com.ixvero.android.ui.common.HmUiRoommateManager;
import com.ixvero.android.ui.common.activities.HmToolbarActivity;
import com.ixvero.android.ui.common.adapters.StandardSpinnerAdapter;
import com.ixvero.android.ui.common.fragments.HmApprovalFragment;
import com.ixvero.android.ui.common.fragments.HmApprovalProcessingFragment;
import com.ixvero.android.ui.common.fragments.HmCustomAddressEntryFragment;
import com.ixvero.android.ui.common.fragments.HmImageChooserFragment;
import com.ixvero.android.ui.common.interfaces.HmApprovalActivityInterface;
import com.ixvero.android.ui.common.interfaces.INetworkRestoredListener;
import com.ixvero.android.ui.common.interfaces.IPickResult;
import com.ixvero.android.ui.controls.HmEditText;
import com.ixvero.android.ui.controls.HmSlideUpEditText;
import com.ixvero.android.ui.controls.HmTextView;
import com.ixvero.android.ui.controls.HmTrackingButton;
import com.ixvero.android.ui.controls.HmTrackingTextView;
import com.ixvero.android.ui.controls.tooltip.Tooltip;
import com.ixvero.android.ui.more.HmMoreActivity;
import com.ixvero.android.ui.util.HmCurrencyTextWatcher;
import com.ixvero.android.ui.util.HmPhoneTextWatcher;
import com.ixvero.android.ui.util.HmProfilePicture;
import com.ixvero.android.ui.util.UiHelper;
import com.ixvero.android.ui.util.dialog.HmAlertDialog;
import com.ixvero.android.ui.util.dialog.HmStandardAlertDialog;
import com.ixvero.android.ui.widgets.HmSmallImageViewWithPlaceholder;
import com.ixvero.android.ui.widgets.HmSpinner;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The activity is its own date-picker callback (onDateSet) and the approval fragment's host
 * through the approval-completed accessors. It also receives onNetworkAvailable once onCreate
 * registers it as a restore listener, and its onClick serves most of the buttons and layouts wired
 * in onCreate.
 */
@SuppressLint("Registered")
public class HmProfileActivity extends HmToolbarActivity implements HmBackHandlerInterface, HmTrackerHelperInterface,
        DatePickerDialog.OnDateSetListener, HmApprovalActivityInterface, INetworkRestoredListener {
    private static final String TAG = HmProfileActivity.class.getSimpleName();
    /**
     * Read once when the instance is built from the application singleton. onCreate uses it to
     * fill the market spinner's list.
     */
    private HmOnboardingManager onboardingManager = HmApplication.getInstance().getOnboardingManager();
    /**
     * Exposed only through isExitOnNoNetwork and setExitOnNoNetwork below; nothing else in this
     * class reads or writes it.
     */
    private boolean	exitOnNoNetwork = true;
    private boolean	eventsEnabled	= true;
    /**
     * Raised just before a one-button error dialog for a photo or contact failure is shown, and
     * lowered in that dialog's click handler together with mDialog.
     */
    private boolean dialogOpen = false;

    /**
     * Whatever is stored here lasts only until the next initialize or the next
     * "ClearProcessingFragment" event, because both overwrite mApprovalComplete from the cached
     * user's verified state.
     */
    @Override
    public void setApprovalCompleted(final boolean completed) {
        mApprovalComplete = completed;
    }

    @Override
    public boolean getApprovalCompleted() {
        return mApprovalComplete;
    }

    /**
     * Plain launch with no extras, so onCreate reads the approval flow as false and the roommate
     * request id as -1.
     */
    public static Intent getIntent(Context context) {
        return new Intent(context, HmProfileActivity.class);
    }

    @Override
    public boolean isExitOnNoNetwork() {
        return exitOnNoNetwork;
    }

    @Override
    public void setExitOnNoNetwork(boolean exitOnNoNetwork) {
        this.exitOnNoNetwork = exitOnNoNetwork;
    }

    @Override
    public boolean isEventsEnabled() {
        return eventsEnabled;
    }

    @Override
    public void setEventsEnabled(final boolean eventsEnabled) {
        this.eventsEnabled = eventsEnabled;
    }

    /**
     * With approvalFlow true, onCreate hides the toolbar, shows the approval panel, and uses the
     * flow's submit button. When the processing step ends with a verified user,
     * clearProcessingFragment finishes the activity with RESULT_OK.
     */
    public static Intent getIntent(Context context, final boolean approvalFlow) {
        final Intent intent = new Intent(context, HmProfileActivity.class);
        intent.putExtra(KEY_APPROVAL_FLOW, approvalFlow);
        return intent;
    }

    /**
     * The id travels through the extra into mRoommateRequestId, and initialize hands it to the
     * roommate UI manager's load call.
     */
    public static Intent getIntent(Context context, final long roommateRequestId) {
        final Intent intent = new Intent(context, HmProfileActivity.class);
        intent.putExtra(KEY_ROOMMATE_ID, roommateRequestId);
        return intent;
    }

    // region - Fields
    private static final String KEY_ROOMMATE_ID = "KEY_ROOMMATE_ID";
    /**
     * Request code for the combined camera and storage request. onRequestPermissionsResult matches
     * it to decide whether to open the image chooser.
     */
    public static final int PERMISSIONS_REQUEST_CODE = 96;
    /**
     * Request code for the contacts permission. A grant leads to openContactPicker; a refusal sets
     * one of the contacts dialog flags.
     */
    public static final int CONTACTS_PERMISSIONS_REQUEST_CODE = 48;
    private static final String KEY_APPROVAL_FLOW = "KEY_APPROVAL_FLOW";
    /**
     * Serves both as the fragment tag and as the back-stack entry name. popBackStack with
     * POP_BACK_STACK_INCLUSIVE can then remove the processing fragment by this name.
     */
    private static final String PROCESSING_TAG = "PROCESSING_TAG";
    /**
     * Same dual use as PROCESSING_TAG, for the custom address entry fragment that
     * clearAddressFragment pops.
     */
    private static final String ADDRESS_TAG = "ADDRESS_TAG";
    // endregion

    // region - Views/Layouts
    // region - TextView
    private HmTextView mUnapprovedMessage;
    private HmTextView mNameTextView;
    // endregion
    // region - Button
    private HmTrackingButton mAcceptButton;
    private HmTrackingButton mDeleteButton;
    private HmTrackingButton mCommandButton;
    private HmTrackingButton mUserCommandButton;
    private HmTextView mPhoneLink;
    private HmTextView mMoreLink;
    // endregion
    // region - RelativeLayout
    private RelativeLayout mMessageLayout;
    private RelativeLayout mBaseContainer;
    // endregion
    // region - FrameLayout
    private FrameLayout mFragmentLayout;
    // endregion
    // region - HmProfilePictureManager
    private HmProfilePicture profilePictureManager;
    /**
     * The standard alert currently on screen, if any. Every click handler attached to such a
     * dialog in this class sets it back to null.
     */
    private HmStandardAlertDialog mDialog;
    /**
     * Built once in onCreate and attached to the photo manager each time an image is picked. It
     * therefore survives the new HmProfilePicture that each initialize creates.
     */
    private PictureOnProcessComplete pictureOnProcessComplete;
    // endregion
    // region - ImageView
    private ImageView mApprovalImage;
    private ImageView mProfilePlusImageView;
    /**
     * Tapping it (id hm_profile_photo) runs the network check and then the camera and storage
     * permission check before the chooser opens.
     */
    private HmSmallImageViewWithPlaceholder mProfilePhoto;
    private ImageView mFirstTimeYesImageView;
    private ImageView mFirstTimeNoImageView;
    private ImageView mHasRoommatesYesImageView;
    private ImageView mHasRoommatesNoImageView;
    // endregion
    // region - HmSlideUpFieldAnimate
    private HmSlideUpFieldAnimate moveHelper;
    /**
     * Both helpers are built with mRequestFocus false, so the initial slide-in does not open a
     * spinner. The move and city layouts' clicks set it true.
     */
    private HmSlideUpFieldAnimate cityHelper;
    // endregion
    // region - AnimatorSet
    private AnimatorSet moveInAnimatorSet;
    private AnimatorSet moveOutAnimatorSet;
    private AnimatorSet cityInAnimatorSet;
    private AnimatorSet cityOutAnimatorSet;
    // endregion
    // region - ScrollView
    private ScrollView mScrollView;
    // endregion
    // region - LinearLayout
    private LinearLayout mApprovedMessages;
    /**
     * Points to the approval panel in the approval flow and to the main panel otherwise.
     * showProcessingFragment fades it in, and clearProcessingFragment makes it visible again.
     */
    private LinearLayout mCurrentPanel;
    // endregion
    // region - HmEditText
    private HmEditText emailEditText;
    private HmEditText phoneEditText;
    private HmEditText incomeEditText;
    private HmEditText firstNameEditText;
    private HmEditText lastNameEditText;
    // endregion
    // region - HmPhoneTextWatcher
    private HmPhoneTextWatcher mPhoneTextWatcher;
    // endregion
    // region - HmProfileFragment
    private HmCustomAddressEntryFragment mAddressFragment;
    /**
     * Found by id in initialize, never in onCreate. Until the first initialize it is null, and
     * setApprovalUi, CurrentUserListener and the submit checks all guard against that.
     */
    private HmApprovalFragment mApprovalFragment;
    private HmApprovalProcessingFragment mProcessingFragment;
    // endregion
    // region - Long
    private long mRoommateRequestId;
    // endregion
    private HmUiRoommateManager uiManager;
    // region - Flags
    private boolean mApprovalComplete;
    /**
     * True while the custom address fragment is on the back stack. It guards showAddressFragment
     * against a second add and tells clearAddressFragment whether there is anything to pop.
     */
    private boolean mShowingCustomAddress;
    private boolean mApprovalFlow;
    /**
     * While true, the back button asks before leaving instead of going back.
     * clearProcessingFragment resets it after it pops the processing fragment.
     */
    private boolean mShowingProcessing;
    private boolean mShowingInterrupt;
    /**
     * Set in onPause and cleared in onResume. setApprovalUi and showProcessingFragment do nothing
     * while it is set.
     */
    private boolean mPaused;
    /**
     * Become true only in the spinner listeners' user-choice branch. prepareProfileData then
     * writes the selected move text or market into the user it builds.
     */
    private boolean	mSpinnerUpdated;
    private boolean	mCitySpinnerUpdated;
    /**
     * Set when the image chooser opens. The first setProfileData after that leaves the plus badge
     * and the photo alone and clears the flag, so the image being processed is not overwritten by
     * a reload from the stored photo URL.
     */
    private boolean mIgnoreProfileImageSet;
    /**
     * Tracking category handed to tracking events, the approval and processing fragments and the
     * roommate UI manager.
     */
    private static String CATEGORY = "PROFILE";

    /**
     * The first onItemSelected after the adapter is attached is swallowed while this flag clears
     * itself. The spinner's initial selection therefore does not count as a user choice.
     */
    private boolean mFirstSpinnerLoad = true;
    private boolean mFirstCitySpinnerLoad = true;
    /**
     * The four dialog flags are set in onRequestPermissionsResult and consumed by the next
     * initialize. Because initialize tests them in an else-if chain, at most one of them is shown
     * and reset per pass.
     */
    private boolean mShowExplanation;
    private boolean mShowDenial;
    private boolean mShowContactsExplanation;
    private boolean mShowContactsDenial;
    /**
     * Set when setData starts a slide-out animation. The animation-end listener then skips opening
     * the spinner once and clears the flag.
     */
    private boolean	mIgnoreMove = false;
    private boolean	mIgnoreCity = false;
    // endregion
    // region - Strings
    private String mMoveText;
    /**
     * Value saved as the default market. A user pick in the city spinner or a matching market in
     * setData sets it; it is never cleared back to null.
     */
    private String mCityText;
    // endregion
    // region - GregorianCalendar
    private GregorianCalendar mMoveDate;
    // endregion
    // region - StandardSpinnerAdapter
    private StandardSpinnerAdapter moveDateAdapter;
    /**
     * Its item list is searched by setData to find the position of the user's default market.
     */
    private StandardSpinnerAdapter cityAdapter;
    // endregion
    // region - HmSlideUpEditText
    private HmSlideUpEditText incomeLayout;
    private HmSlideUpEditText firstNameLayout;
    private HmSlideUpEditText lastNameLayout;
    private HmSlideUpEditText emailLayout;
    private HmSlideUpEditText phoneLayout;
    // endregion
    // region - View
    private View mCityLine;
    private View mMoveLine;
    // endregion
    // region - HmUser
    private HmUser mCurrentUser;
    // endregion
    // region - HmTextView
    private HmTextView mMoveDateTextView;
    // endregion
    private ImageView 			mInfoImage;
    private HmAlertDialog		mInterruptDialog;
    private HmSpinner 			mMoveDateSpinner;
    private HmSpinner 			mCitySpinner;
    /**
     * Set while setData moves a spinner selection in code, and left set only when an
     * onItemSelected is still due. The spinner listener then swallows that one callback and clears
     * the flag.
     */
    private boolean				mUpdatingDate;
    private boolean				mUpdatingCityDate;
    // endregion

    public static class UpdateUserPhotoListener implements HmHttpManager.Listener<String> {
        /**
         * Weak references let the activity be collected if it is destroyed before the request
         * returns. Each callback checks for null and isFinishing before touching it.
         */
        private WeakReference<HmProfileActivity> wActivity;
        private HmUser user;

        UpdateUserPhotoListener(HmProfileActivity activity, HmUser user){
            wActivity 		= new WeakReference<>(activity);
            this.user 		= user;
        }

        @Override
        public void onSuccess(final String result, final String tag, final int maxAge) {
            HmLog.d(TAG, "UpdateUserPhotoListener", "vvvvv - success");
            HmApplication.getInstance().getStoreManager().setPhotoUploaded(true, HmApplication.getUserId_2());
            HmProfileActivity activity = wActivity.get();
            if (activity != null && !activity.isFinishing()) {
                activity.clearProcessing();
                HmLog.d(TAG, "UpdateUserPhotoListener", "vvvvv - refreshing user");
                HmApplication.getInstance().getUserManager().getCurrentUser(new CurrentUserListener(activity, false,
                        user), null);
            }
        }

        @Override
        public void onNotModified() {

        }

        @Override
        public void onFailure(HmException ex) {
            HmLog.d(TAG, "UpdateUserPhotoListener", "failure");
            HmProfileActivity activity = wActivity.get();
            if (activity != null && !activity.isFinishing()) {
                activity.clearProcessing();
                activity.handleException(ex);
            }
        }
    }

    /**
     * Wraps a profile or approval update. The submitted user is kept only to choose which tracking
     * events to send and to pass on to CurrentUserListener. The activity comes from the base
     * listener's wContext.
     */
    public static class UpdateUserListener extends HmBaseActivity.GenericNullReturnListener<HmProfileActivity> {
        private HmUser user;
        private boolean	mShowProcessing;

        /**
         * Tracks the outcome of a profile update and refreshes the current user on success
         */
        UpdateUserListener(HmProfileActivity activity, boolean showProcessing, HmUser user) {
            super(activity);
            this.user = user;
            mShowProcessing = showProcessing;
        }

        //region - Listener

        @Override
        public void onSuccess(HmNull result, String tag, int maxAge) {
            HmLog.d(TAG, "UpdateUserListener", "vvvvv - success");
            HmProfileActivity activity = wContext.get();
            if (activity != null && !activity.isFinishing()) {
                activity.clearProcessing();
                HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("UPDATES_SUCCESS", CATEGORY, "PERSONALDATA").build());
                if (user.getIncome() != null) {
                    HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("UPDATE_SAVED", CATEGORY, "INCOME").build());
                }
                if (user.getMove_in_text() != null) {
                    HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("UPDATE_SAVED", CATEGORY, "MOVEDATE").build());
                }
                HmLog.d(TAG, "UpdateUserListener", "vvvvv - refreshing user");
                // showProcessing is true only for the approval submit path. There
                // CurrentUserListener opens the processing fragment after the form is refreshed.
                HmApplication.getInstance().getUserManager().getCurrentUser(new CurrentUserListener(activity, mShowProcessing,
                        user), null);
            }
        }

        @Override
        public void onNotModified() {
            super.onNotModified();
        }

        @Override
        public void onFailure(HmException ex) {
            super.onFailure(ex);
            HmLog.d(TAG, "UpdateUserListener", "failure");
            HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("UPDATES_FAILED", CATEGORY, "PERSONALDATA").build());
            if (user.getIncome() != null) {
                HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("UPDATE_FAILED", CATEGORY, "ONBOARDING_INCOME").build());
            }
            if (user.getMove_in_text() != null) {
                HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("UPDATE_FAILED", CATEGORY, "MOVEDATE").build());
            }
            HmProfileActivity activity = wContext.get();
            if (activity != null && !activity.isFinishing()) {
                activity.clearProcessing();
                activity.handleException(ex);
            }
        }

        //endregion
    }

    /**
     * Handles the result of processing a picked image. It is static and holds the activity weakly,
     * so a late result after the screen closes changes nothing.
     */
    private static class PictureOnProcessComplete implements HmProfilePicture.OnProcessComplete {
        final WeakReference<HmProfileActivity> wActivity;

        PictureOnProcessComplete(HmProfileActivity activity) {
            wActivity = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess() {
            // The update user carries only the photo path, which points at the file name the store
            // keeps for the current user id. The progress text is swapped to the profile-update
            // message before the upload request starts.
            HmLog.d(TAG, "PictureOnProcessComplete", "vvvvv - onSuccess");
            HmProfileActivity activity = wActivity.get();
            if (activity != null) {
                HmUser user = new HmUser();
                HmLog.d(TAG, "PictureOnProcessComplete", "vvvvv - setPhotoPath");
                user.setPhotoPath(HmApplication.getInstance().getStoreManager().getProfileFilename(HmApplication.getUserId_2()));
                activity.clearProcessing();
                activity.setProcessing(true, activity.getResources().getString(R.string.updating_profile));
                HmLog.d(TAG, "PictureOnProcessComplete", "vvvvv - updateUser");
                HmApplication.getInstance().getUserManager().updateUserPhoto(user,
                        new UpdateUserPhotoListener(activity, user));
                // The plus badge is hidden as soon as the request is sent. The photo is marked
                // uploaded only once the server accepts it.
                activity.mProfilePlusImageView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onFailure(Exception ex) {
            // The dialog shows the exception's message when there is one. A null exception or a
            // null message falls back to the generic image-not-loaded string.
            HmLog.d(TAG, "PictureOnProcessComplete", "onFailure");
            HmProfileActivity activity = wActivity.get();
            if (activity != null) {
                String s = ex != null && ex.getMessage() != null ? ex.getMessage() : activity.getString(R.string.hm_image_not_loaded);
                activity.clearProcessing();
                activity.dialogOpen = true;
                activity.mDialog = activity.showAlertDialog(activity.getString(R.string.hm_were_sorry), s,
                        activity.getString(R.string.hm_ok), new HmStandardAlertDialog.OnDialogClick() {
                    @Override
                    public void onClick() {
                        activity.dialogOpen = false;
                        activity.mDialog = null;
                    }
                });
                return;
            }
        }

    }

    /**
     * Refreshes the current user after a profile update
     */
    public static class CurrentUserListener implements HmHttpManager.Listener<HmSelf> {
        /**
         * The refresh keeps the submitted user so that its email, when present, takes precedence
         * over the refreshed one for the stored username and the tracker identity.
         */
        private WeakReference<HmProfileActivity> wContext;
        private final boolean	mShowProcessing;
        private HmUser user;

        public CurrentUserListener(HmProfileActivity context, boolean showProcessing, HmUser user) {
            wContext 		= new WeakReference<>(context);
            mShowProcessing = showProcessing;
            this.user 		= user;
        }

        //region - HmHttpManager.Listener

        @Override
        public void onSuccess(final HmSelf userResult, String tag, int maxAge) {
            // Clearing progress happens on the calling thread. The view work is posted with
            // runOnUiThread, which runs it at once when already on the UI thread and queues it
            // otherwise.
            HmLog.d(TAG, "getCurrentUser", "onSuccess");
            if (wContext != null) {
                final HmProfileActivity activity = wContext.get();
                if (activity != null) {
                    activity.clearProcessing();
                    HmLog.d(TAG, "getCurrentUser", "vvvvv - onSuccess");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The refreshed user is extracted only for the logs below; a null
                            // result or user logs null instead of failing.
                            final HmUser refreshed = userResult != null ? userResult.getUser() : null;
                            HmLog.d(TAG, "getCurrentUser", "vvvvv - onSuccess - calling setdata - name = " +
                                    (refreshed != null ? refreshed.getFullName() : null));
                            HmLog.d(TAG, "getCurrentUser", "vvvvv - onSuccess - credit score = " +
                                    (refreshed != null ? refreshed.getCredit_score() : null));
                            // Nothing is applied while the activity is finishing or before
                            // initialize has found the approval fragment. A refresh that arrives
                            // earlier than that is dropped.
                            if (!activity.isFinishing() && activity.mApprovalFragment != null) {
                                if (userResult != null && userResult.getUser() != null) {
                                    // mCurrentUser becomes the baseline that
                                    // isDataCompleteAndDirty compares against. After a successful
                                    // save the form matches it, so the save button turns off
                                    // again.
                                    activity.mCurrentUser = userResult.getUser();
                                    HmLog.d(TAG, "getCurrentUser", "vvvvv - onSuccess - setApprovalUi");
                                    activity.setApprovalUi(userResult.getUser().isVerified());
                                    HmLog.d(TAG, "getCurrentUser", "vvvvv - onSuccess - setData");
                                    activity.setData(userResult.getUser());
                                    activity.mApprovalFragment.setLocalApprovalData();
                                }
                                // Only the approval submit path builds this listener with
                                // showProcessing true, so only that path shows the processing
                                // fragment.
                                if (mShowProcessing) {
                                    activity.showProcessingFragment();
                                }
                                HmUserManager.setAppBoyData(activity, userResult.getUser());
                                HmApplication.getInstance().getUserManager().setCrashLyticsUserInfo(HmApplication.getUser_2());
                                // The stored username and the tracker identity take their email
                                // from the submitted user, or from the refreshed user when the
                                // submitted one carries none.
                                String email = user.getEmail() != null ? user.getEmail() :
                                        (refreshed != null ? refreshed.getEmail() : null);
                                if (email != null) {
                                    HmAppsFlyer.updateAppsFlyer(email,
                                            HmApplication.getInstance().getStoreManager().getUser().getId());
                                    HmApplication.getInstance().getStoreManager().setUsername(email);
                                }
                                HmApplication.getInstance().getUserManager().setCrashLyticsUserInfo(HmApplication.getUser_2());
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onNotModified() {

        }

        @Override
        public void onFailure(HmException ex) {
            // A failed refresh only clears the progress indicator. The form keeps whatever it
            // showed, and mCurrentUser keeps its older value.
            if (wContext != null) {
                HmProfileActivity context = wContext.get();
                if (context != null) {
                    context.clearProcessing();
                    HmLog.d(TAG, "CurrentUserListener", "onFailure");
                }
            }
        }

        //endregion
    }

    /**
     * An approved user gets a read-only approval fragment, the approved messages, the green badge
     * and a command button with no click listener. An unapproved user gets the reverse. While
     * paused, or before the fragment is found, nothing changes; initialize applies the state again
     * on every resume.
     */
    private void setApprovalUi(boolean approval) {
        HmLog.d(TAG, "initialize", "APR01 - setApprovalUi (mApprovalFragment == null): " + (mApprovalFragment == null));
        HmLog.d(TAG, "initialize", "APR01 - setApprovalUi (mPaused): " + mPaused);
        if (mApprovalFragment != null && !mPaused) {

            mApprovalFragment.setReadonly(approval);

            HmLog.d(TAG, "initialize", "APR01 - approval: " + approval);
            mApprovedMessages.setVisibility(approval ? View.VISIBLE : View.GONE);
            mUnapprovedMessage.setVisibility(approval ? View.GONE : View.VISIBLE);
            mApprovalImage.setImageResource(approval ? R.drawable.hm_renter_badge_green_large :
                    R.drawable.hm_renter_badge_gray_large);
            mCommandButton.setOnClickListener(approval ? null : this);
        }
    }

    /**
     * Scrolls so the approval fragment's top sits 115 density units below the scroll view's top
     * edge. At density 2, a fragment top of 1000 px gives a target of 1000 - 230 = 770 px.
     */
    private void showSubmitButton() {
        if (mApprovalFragment != null && mApprovalFragment.getView() != null) {
            mScrollView.smoothScrollTo(0, mApprovalFragment.getView().getTop() - 115 * UiHelper.getDensity());
        }
    }

    /**
     * Set the display data
     */
    private void setData(HmUser user) {
        // Display data
        mNameTextView.setText(Helper.isNullorEmpty(user.getFullName()) ? getString(R.string.hm_user_name_na) :
                user.getFullName());
        // Each filled field has its hint slid out, and an empty field is left as the layout has
        // it. The last name reuses the first-name check, so its hint follows whether a first name
        // is present.
        firstNameEditText.setText(user.getFirst_name());
        boolean hasData = Helper.isNullorEmptyTrimmed(user.getFirst_name()) ? false : true;
        if (hasData) {
            firstNameLayout.slideOut();
        }
        lastNameEditText.setText(user.getLast_name());
        if (hasData) {
            lastNameLayout.slideOut();
        }
        emailEditText.setText(user.getEmail());
        hasData = Helper.isNullorEmptyTrimmed(user.getEmail()) ? false : true;
        if (hasData) {
            emailLayout.slideOut();
        }
        // The stored number is reformatted for display. mIgnore is raised only around this setText
        // and lowered right after it; HmPhoneTextWatcher reads that flag.
        String phone = HmPhoneTextWatcher.formatParensString(user.getPhone_number());
        HmLog.d(TAG, "setData", "h1234 - phone = " + phone);
        mPhoneTextWatcher.mIgnore = true;
        phoneEditText.setText(phone);
        mPhoneTextWatcher.mIgnore = false;

        // Outside beta debug builds the phone field is read-only on this screen, whatever the
        // user's data.
        if (!HmApplication.isBetaDebugBuild()) {
            phoneLayout.setEditable(false);
        }
        hasData = Helper.isNullorEmptyTrimmed(user.getPhone_number()) ? false : true;
        if (hasData) {
            phoneLayout.slideOut();
        }
        // A zero income counts as no income. For example, an income of 0 gives an empty field and
        // slides the hint back in, while 4500 is shown as text with the hint out.
        if (user.getIncome() == null || user.getIncome().longValue() == 0) {
            incomeEditText.setText("");
            incomeLayout.slideIn();
        } else {
            incomeEditText.setText(user.getIncome().toString());
            incomeLayout.slideOut();
        }
        // The position is taken before any change so the flag below can be kept only when the
        // selection really moved. For example, if the spinner is at 2 and the user's text also
        // matches item 2, no callback is due and the flag is cleared.
        int movePosition = mMoveDateSpinner.getSelectedItemPosition();
        // Based on the result from repository, either mark the date as N/A ...
        mUpdatingDate = true;
        // A missing move-in text selects the first entry.
        if (Helper.isNullorEmpty(user.getMove_in_text())) {
            mMoveDateSpinner.setSelection(0);
        } else {

            // ... or select a match in the list ...
            int index = moveDateAdapter.mItems.indexOf(user.getMove_in_text());

            // ... or select the "Other" and populate the date text box.
            if (index == -1) {
                // The last adapter entry is the "Other" choice. It is selected first, then the
                // stored date decides whether the date text is shown; a null date falls back to
                // the first entry.
                mMoveDateSpinner.setSelection(moveDateAdapter.getCount() - 1);
                mMoveDate = user.getMoveInDate();
                if (mMoveDate != null) {
                    mMoveDateTextView.setVisibility(View.VISIBLE);
                    UiHelper.displayDate(mMoveDateTextView, mMoveDate);
                    mMoveDateSpinner.setSelection(moveDateAdapter.getCount() - 1);
                    mMoveText = Helper.formatShortMonthDate(mMoveDate.getTime());
                    // Stops the slide-out started on the next line from opening the spinner when
                    // its animation ends.
                    mIgnoreMove = true;
                    moveHelper.performField(moveOutAnimatorSet, 1);
                } else {
                    mMoveDateTextView.setVisibility(View.GONE);
                    mMoveDateSpinner.setSelection(0);
                }
            } else {
                mMoveDateSpinner.setSelection(index);
                moveHelper.performField(moveOutAnimatorSet, 1);
                mMoveText = moveDateAdapter.mItems.get(index);
            }
        }
        // The flag stays set only when a selection callback is still due.
        mUpdatingDate = !mFirstSpinnerLoad && mMoveDateSpinner.getSelectedItemPosition() != movePosition;
        // The city follows the same pattern as the move date, with one difference. A market that
        // is not in the list leaves the selection and mCityText as they were.
        int cityPosition = mCitySpinner.getSelectedItemPosition();
        mUpdatingCityDate = true;
        if (Helper.isNullorEmpty(user.getDefault_market())) {
            mCitySpinner.setSelection(0);
        } else {

            // Select the matching market, if it is in the list
            int index = cityAdapter.mItems.indexOf(user.getDefault_market());
            if (index != -1) {
                mCitySpinner.setSelection(index);
                mCityText = cityAdapter.mItems.get(index);
                mIgnoreCity = true;
                cityHelper.performField(cityOutAnimatorSet, 1);
            }
        }
        mUpdatingCityDate = !mFirstCitySpinnerLoad && mCitySpinner.getSelectedItemPosition() != cityPosition;

        // The roommate and first-time answers come from the application's cached user, not from
        // the user passed in. When CurrentUserListener calls this with a refreshed user, these two
        // answers still come from the cache.
        Integer count = HmApplication.getUser_2().getTentative_roommate_count();
        HmLog.d(TAG, "setIncomeData", "h6666 - getTentative_roommate_count: " + count);
        // A null or zero count selects "no"; any other count, for example 2, selects "yes".
        setRoommateData(count != null && count.intValue() != 0);
        Boolean firstTime = HmApplication.getUser_2().getIs_first_time_renting();
        HmLog.d(TAG, "setIncomeData", "h6666 - getIs_first_time_renting: " + firstTime);
        // A null answer leaves both radios untouched, which can leave neither one selected.
        setFirstTimeData(firstTime);
        // Runs last so the save button reflects the fully filled form rather than a half-updated
        // one.
        setUserCommandEnabled(isDataCompleteAndDirty());
    }

    /**
     * Back handling is not delegated to a fragment here. The setter ignores its argument and the
     * getter always returns null.
     */
    @Override
    public void setSelectedFragment(HmBaseFragment backHandledFragment) {

    }

    @Override
    public HmBaseFragment getSelectedFragment() {
        return null;
    }

    //region - BaseActivity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this comes ahead of
        // super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // Registration makes onNetworkAvailable, and with it initialize, run when connectivity
        // returns.
        addRestoreNetworkListener(this);

        // Retrieve extras
        mApprovalFlow = getIntent().getBooleanExtra(KEY_APPROVAL_FLOW, false);
        if (mApprovalFlow) {
            showToolbar(false);
        }
        // A missing extra gives -1, which initialize passes unchanged to the roommate manager.
        mRoommateRequestId = getIntent().getLongExtra(KEY_ROOMMATE_ID, -1);
        HmLog.d(TAG, "onCreate", "d1234 - mRoommateRequestId = " + mRoommateRequestId);

        // Find views
        mScrollView = (ScrollView) findViewById(R.id.hm_renter_scroll_view);
        mNameTextView = (HmTrackingTextView) findViewById(R.id.hm_renter_users_name);
        pictureOnProcessComplete = new PictureOnProcessComplete(this);
        mMessageLayout = (RelativeLayout) findViewById(R.id.hm_renter_message_panel);
        mFragmentLayout = (FrameLayout) findViewById(R.id.hm_renter_pass_fragment_container);
        mProfilePhoto = (HmSmallImageViewWithPlaceholder) findViewById(R.id.hm_profile_photo);
        mProfilePhoto.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
        mProfilePhoto.setOnClickListener(this);
        mMoveDateSpinner = (HmSpinner) findViewById(R.id.hm_profile_move_date_spinner);
        mMoveDateSpinner.setAdapter(moveDateAdapter);
        mCitySpinner = (HmSpinner) findViewById(R.id.hm_profile_city_spinner);
        mCitySpinner.setAdapter(cityAdapter);
        mProfilePlusImageView = (ImageView) findViewById(R.id.hm_profile_image_plus);
        mBaseContainer = (RelativeLayout) findViewById(R.id.hm_renter_base_container);
        // Stays invisible until showProcessingFragment fades it in to host the processing
        // fragment.
        mBaseContainer.setVisibility(View.INVISIBLE);
        LinearLayout mMainPanel = (LinearLayout) findViewById(R.id.hm_renter_main_layout);
        LinearLayout mMainApprovalPanel = (LinearLayout) findViewById(R.id.hm_renter_approval_layout);
        // Exactly one of the two panels is visible, chosen by the approval-flow extra; the other
        // is set to GONE.
        mCurrentPanel = mApprovalFlow ? mMainApprovalPanel : mMainPanel;
        mMainApprovalPanel.setVisibility(mApprovalFlow ? View.VISIBLE : View.GONE);
        mMainPanel.setVisibility(mApprovalFlow ? View.GONE : View.VISIBLE);
        mApprovedMessages = (LinearLayout) findViewById(R.id.hm_profile_approved_messages);
        mUnapprovedMessage = (HmTextView) findViewById(R.id.hm_profile_unapproved_messages);
        mUnapprovedMessage.setVisibility(View.VISIBLE);
        mApprovedMessages.setVisibility(View.GONE);
        mCityLine = findViewById(R.id.hm_city_line);
        mMoveLine = findViewById(R.id.hm_moving_date_line);

        mMessageLayout = (RelativeLayout) findViewById(R.id.hm_renter_message_panel);

        mDeleteButton = (HmTrackingButton) findViewById(R.id.hm_renter_delete_reject_roommate);
        HmTrackingButton mCancelButton = (HmTrackingButton) findViewById(R.id.hm_renter_cancel_roommate);
        mAcceptButton = (HmTrackingButton) findViewById(R.id.hm_renter_accept_roommate);
        mUserCommandButton = (HmTrackingButton) findViewById(R.id.hm_renter_about_me_submit);
        // The flow layout and the main layout each have their own submit button. onClick handles
        // both ids in the same case.
        mCommandButton = (HmTrackingButton) findViewById(mApprovalFlow ? R.id.hm_renter_submit_flow :
                R.id.hm_renter_submit);
        mCommandButton.setOnClickListener(this);
        mApprovalImage = (ImageView) findViewById(R.id.hm_renter_pass_approval_image);

        incomeLayout = (HmSlideUpEditText) findViewById(R.id.hm_renter_income_layout);
        incomeEditText = incomeLayout.getSlideUpEditText();

        firstNameLayout = (HmSlideUpEditText) findViewById(R.id.hm_renter_first_name_layout);
        firstNameEditText = firstNameLayout.getSlideUpEditText();
        // Names are single-line with word capitalisation, and the alpha-name filter limits which
        // characters can be typed.
        firstNameEditText.setSingleLine();
        firstNameEditText.setInputType(
                InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new UiHelper.AlphaNameInputFilter();
        firstNameEditText.setFilters(filters);
        firstNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // A null key event means the action came from the soft keyboard's action button.
                // IME next, Enter or that action slide the last-name hint out if needed and move
                // focus there. Returning false lets the default handling continue.
                if (actionId == EditorInfo.IME_ACTION_NEXT || keyEvent == null
                        || keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // the user is done typing.
                    HmLog.d(TAG, "onEditorAction", "IME next");
                    if (!lastNameLayout.mExpanded) {
                        lastNameLayout.slideOut();
                    }
                    lastNameEditText.requestFocus();
                }
                return false;
            }
        });

        lastNameLayout = (HmSlideUpEditText) findViewById(R.id.hm_renter_last_name_layout);
        lastNameEditText = lastNameLayout.getSlideUpEditText();
        lastNameEditText.setSingleLine();
        lastNameEditText.setInputType(
                InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        filters = new InputFilter[1];
        filters[0] = new UiHelper.AlphaNameInputFilter();
        lastNameEditText.setFilters(filters);

        emailLayout = (HmSlideUpEditText) findViewById(R.id.hm_renter_email_layout);
        emailEditText = emailLayout.getSlideUpEditText();
        emailEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        phoneLayout = (HmSlideUpEditText) findViewById(R.id.hm_renter_phone_layout);
        phoneEditText = phoneLayout.getSlideUpEditText();

        // The move-in choices are copied into a fresh list before the adapter is built. setData
        // later looks up the user's move text in this list, and its last entry is treated as
        // "Other".
        List<String> list = new ArrayList<>();
        list.addAll(HmOnboardingManager.getMoveInList());
        RelativeLayout moveLayout = (RelativeLayout) findViewById(R.id.hm_renter_move_layout);
        moveLayout.setOnClickListener(this);
        moveDateAdapter = new StandardSpinnerAdapter(this, R.layout.spinner_profile,
                R.layout.spinner_profile_dropdown, list);
        mMoveDateSpinner = (HmSpinner) findViewById(R.id.hm_profile_move_date_spinner);
        // The first callback after the adapter loads and the one due after setData changes the
        // selection in code are both swallowed. Any other selection is a user choice: the last
        // entry opens the date picker, and any other entry hides the date text and recomputes the
        // move text.
        mMoveDateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long rowId) {
                // Filter out retargeting the date when restarting
                HmLog.d(TAG, "onItemSelected", "hhhhh - position = " + position);
                HmLog.d(TAG, "onItemSelected", "hhhhh - mUpdatingDate = " + mUpdatingDate);
                HmLog.d(TAG, "onItemSelected", "hhhhh - mFirstSpinnerLoad = " + mFirstSpinnerLoad);
                if (mFirstSpinnerLoad) {
                    mFirstSpinnerLoad = false;
                } else if (mUpdatingDate) {
                    mUpdatingDate = false;
                } else {
                    mSpinnerUpdated = true;
                    if (position == (moveDateAdapter.getCount() - 1)) {
                        HmLog.d(TAG, "onItemSelected", "hhhhh - calling setPickerDialog");
                        setPickerDialog();
                    } else {
                        HmLog.d(TAG, "onItemSelected", "hhhhh - calling processMovingDateSelectionChange = " + position);
                        mMoveDateTextView.setVisibility(View.GONE);
                        processMovingDateSelectionChange();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> view) {
            }
        });
        // On touch down the current focus is cleared, which keeps a keyboard from opening
        // alongside the spinner. Returning false lets the spinner still handle the touch.
        mMoveDateSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // clear the focus on the parent view so that the keyboard will not be opened
                    clearCurrentFocus();
                }
                return false;
            }
        });
        mMoveDateSpinner.setSpinnerEventsListener(new HmSpinner.OnSpinnerEventsListener() {

            @Override
            public void onSpinnerOpened() {
                UiHelper.hideKeyboard(incomeEditText);
            }

            @Override
            public void onSpinnerClosed() {
            }

        });
        HmLog.d(TAG, "onItemSelected", "hhhhh - setting adapter");
        mMoveDateSpinner.setAdapter(moveDateAdapter);
        mMoveDateTextView = (HmTextView) findViewById(R.id.hm_renter_moving_date_text_view);
        mMoveDateTextView.setOnClickListener(this);
        mMoveDateTextView.setVisibility(View.GONE);
        HmTextView moveHint = (HmTextView) findViewById(R.id.hm_renter_move_hint);
        HmTextView moveHintBack = (HmTextView) findViewById(R.id.hm_renter_move_hint_back);
        // One in and one out animator set per field. performField reuses the same sets each time,
        // and onPause cancels and ends all four.
        moveInAnimatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(this,
                R.animator.animator_slide_in_field);
        moveOutAnimatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(this,
                R.animator.animator_slide_out_field);
        // At the end of a slide-out, the spinner opens only if the move layout was tapped
        // (mRequestFocus) and setData did not start the animation (mIgnoreMove). mIgnoreMove is
        // reset on every end, so it suppresses at most one opening.
        moveHelper = new HmSlideUpFieldAnimate(mMoveDateSpinner, moveHint, moveHintBack, false);
        moveHelper.mRequestFocus = false;
        moveHelper.setOnOutAnimatorListener(new HmSlideUpFieldAnimate.OnOutAnimatorListener() {
            @Override
            public void onAnimatorEnd() {
                if (moveHelper.mRequestFocus && !mIgnoreMove) {
                    mMoveDateSpinner.performClick();
                }
                mIgnoreMove = false;
            }
        });
        moveHelper.performField(moveInAnimatorSet, 0);
        // Losing focus hides the keyboard and slides the hint back in. Gaining focus hides the
        // keyboard that the income field may have raised.
        mMoveDateSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    UiHelper.hideKeyboard(v);
                    moveHelper.performField(moveInAnimatorSet, 2);
                } else {
                    // prevent both keyboard and spinner from being activated
                    UiHelper.hideKeyboard(incomeEditText);
                }
            }
        });

        mPhoneLink = (HmTextView) findViewById(R.id.hm_profile_phone_link);
        // The link shows the support number with hyphens. The dial intent uses the raw string and
        // fills the dialer without placing the call. Dialing happens only when
        // checkNetworkAndShowError returns false.
        mPhoneLink.setText(HmPhoneTextWatcher.formatHyphensString(getString(R.string.hm_customer_phone)).trim());
        mPhoneLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (!checkNetworkAndShowError()) {
                    final Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + getString(R.string.hm_customer_phone)));
                    startActivity(intent);
                }
            }
        });

        mMoreLink = (HmTextView) findViewById(R.id.hm_profile_more_link);
        mMoreLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The more screen is started and this activity finishes, so going back from there
                // does not return here.
                if (!checkNetworkAndShowError()) {
                    Intent intent = HmMoreActivity.getIntent(HmProfileActivity.this);
                    startActivity(intent);
                    finish();
                }
            }
        });
        RelativeLayout cityLayout = (RelativeLayout) findViewById(R.id.hm_renter_city_layout);
        cityLayout.setOnClickListener(this);
        // The city adapter is built from the onboarding manager's market list. setData matches the
        // user's default market against the same list.
        cityAdapter = new StandardSpinnerAdapter(this, R.layout.spinner_profile,
                R.layout.spinner_profile_dropdown, onboardingManager.getMarketStringList(false));
        mCitySpinner = (HmSpinner) findViewById(R.id.hm_profile_city_spinner);
        // Mirrors the move-date listener. A user pick stores the chosen market text in mCityText
        // and re-evaluates the save button, and no dialog is involved.
        mCitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long rowId) {
                // Filter out retargeting the city when restarting
                HmLog.d(TAG, "onItemSelected", "hhhhh - position = " + position);
                HmLog.d(TAG, "onItemSelected", "hhhhh - mUpdatingDate = " + mUpdatingDate);
                HmLog.d(TAG, "onItemSelected", "hhhhh - mFirstSpinnerLoad = " + mFirstSpinnerLoad);
                if (mFirstCitySpinnerLoad) {
                    mFirstCitySpinnerLoad = false;
                } else if (mUpdatingCityDate) {
                    mUpdatingCityDate = false;
                } else {
                    mCitySpinnerUpdated = true;
                    mCityText = mCitySpinner.getSelectedItem().toString();
                    setUserCommandEnabled(isDataCompleteAndDirty());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> view) {
            }
        });
        mCitySpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // clear the focus on the parent view so that the keyboard will not be opened
                    clearCurrentFocus();
                }
                return false;
            }
        });
        mCitySpinner.setSpinnerEventsListener(new HmSpinner.OnSpinnerEventsListener() {

            @Override
            public void onSpinnerOpened() {
                UiHelper.hideKeyboard(incomeEditText);
            }

            @Override
            public void onSpinnerClosed() {
            }

        });
        HmLog.d(TAG, "onItemSelected", "hhhhh - setting adapter");
        mCitySpinner.setAdapter(cityAdapter);
        HmTextView cityHint = (HmTextView) findViewById(R.id.hm_renter_city_hint);
        HmTextView cityHintBack = (HmTextView) findViewById(R.id.hm_renter_city_hint_back);
        cityInAnimatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(this,
                R.animator.animator_slide_in_field);
        cityOutAnimatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(this,
                R.animator.animator_slide_out_field);
        cityHelper = new HmSlideUpFieldAnimate(mCitySpinner, cityHint, cityHintBack, false);
        cityHelper.mRequestFocus = false;
        // Same rule as the move helper: the city spinner opens at the end of a slide-out only
        // after a tap on the city layout, and not when setData started the animation.
        cityHelper.setOnOutAnimatorListener(new HmSlideUpFieldAnimate.OnOutAnimatorListener() {
            @Override
            public void onAnimatorEnd() {
                if (cityHelper.mRequestFocus && !mIgnoreCity) {
                    mCitySpinner.performClick();
                }
                mIgnoreCity = false;
            }
        });
        cityHelper.performField(cityInAnimatorSet, 0);
        mCitySpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    UiHelper.hideKeyboard(v);
                    cityHelper.performField(cityInAnimatorSet, 2);
                } else {
                    // prevent both keyboard and spinner from being activated
                    UiHelper.hideKeyboard(incomeEditText);
                }
            }
        });

        // Set text watchers
        incomeEditText.addTextChangedListener(new HmCurrencyTextWatcher(incomeEditText));
        // Text watchers run in the order they were added. The currency formatter runs first, and
        // this watcher then updates the income underline from the resulting text.
        incomeEditText.addTextChangedListener(new IncomeTextWatcher(this));
        incomeEditText.setOnFocusChangeListener(UiHelper.getOnFocusChangeListener());
        // Only the keyboard changes to a phone keypad; the raw input type leaves the field's text
        // handling as set.
        incomeEditText.setRawInputType(InputType.TYPE_CLASS_PHONE);

        mDeleteButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
        mAcceptButton.setOnClickListener(this);

        mMessageLayout.setVisibility(View.GONE);
        // When setTextWatchers takes its reservation branch, this instance stays in
        // mPhoneTextWatcher and is the one whose mIgnore flag setData toggles. Otherwise
        // setTextWatchers replaces it.
        mPhoneTextWatcher = new HmPhoneTextWatcher(phoneEditText,
                new HmPhoneTextWatcher.OnPhoneTextChangedListener() {
            @Override
            public void onTextChanged() {
                if (HmApplication.getUser_2().hasReservation()) {
                    showAlertDialog(getString(R.string.hm_were_sorry),
                            getString(R.string.hm_cannot_modify_because_lease_exists),
                            getString(R.string.hm_ok));
                } else {
                    phoneEditText.setTextColor(UiHelper.getColor(R.color.hm_guide_dark_gray));
                }
            }
        });
        // Reads the reservation state once, here. A user with a reservation gets locked fields;
        // any other user gets change watchers that drive the save button.
        setTextWatchers();
        final String toolTipText = getString(R.string.hm_income_reason);
        mInfoImage = (ImageView) findViewById(R.id.hm_renter_income_info_image);
        mInfoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UiHelper.showToolTip(HmProfileActivity.this, mInfoImage, toolTipText,
                        Tooltip.Gravity.TOP, R.style.HomeMeToolTipLayoutTealStyle);
            }
        });
        LinearLayout mHasRoommatesYesLayout = (LinearLayout)findViewById(R.id.hm_have_roommates_yes_layout);
        LinearLayout mHasRoommatesNoLayout = (LinearLayout)findViewById(R.id.hm_have_roommates_no_layout);
        mHasRoommatesYesImageView = (ImageView) findViewById(R.id.hm_have_roommates_yes_image);
        mHasRoommatesNoImageView = (ImageView) findViewById(R.id.hm_have_roommates_no_image);
        mHasRoommatesYesLayout.setOnClickListener(this);
        mHasRoommatesNoLayout.setOnClickListener(this);

        LinearLayout mFirstTimeYesLayout = (LinearLayout) findViewById(R.id.hm_first_time_yes_layout);
        LinearLayout mFirstTimeNoLayout = (LinearLayout) findViewById(R.id.hm_first_time_no_layout);
        mFirstTimeYesImageView = (ImageView) findViewById(R.id.hm_first_time_yes_image);
        mFirstTimeNoImageView = (ImageView) findViewById(R.id.hm_first_time_no_image);
        mFirstTimeYesLayout.setOnClickListener(this);
        mFirstTimeNoLayout.setOnClickListener(this);
        // The roommate list, invite and answers live in the profile panel, not in the approval flow.
        uiManager = new HmUiRoommateManager(this, mApprovalFlow ? null : findViewById(R.id.hm_renter_roommates_layout),
                CATEGORY);
    }

    @Override
    public void onResume() {
        // Any progress indicator left from before the pause is cleared. The form is reloaded only
        // when both network and play services are available; otherwise onNetworkAvailable does it
        // when the network returns.
        super.onResume();
        HmLog.d(TAG, "onResume", "Entering");
        getStateManager().mLastToolbarTab = 3;
        mPaused = false;
        clearProcessing();
        if (mNetworkAvailable && mPlayServicesAvailable) {
            initialize();
        }
    }

    private void initialize() {
        HmLog.d(TAG, "initialize", "Entering");
        // Runs on every resume and every network restore. Each run rewrites the form from the
        // cached user, so edits that were not saved are replaced.
        mApprovalComplete = HmApplication.getUser_2().isVerified();
        HmLog.d(TAG, "initialize", "APR01 - mApprovalComplete: " + mApprovalComplete);
        mCommandButton.setSelected(isApprovalComplete());
        mCurrentUser = HmApplication.getUser_2();
        // A new photo manager is bound to the photo view on each pass. The completion callback is
        // attached to it only when an image is picked.
        profilePictureManager = new HmProfilePicture(mProfilePhoto);
        setData(mCurrentUser);
        HmLog.d(TAG, "onCreateView", "calling set user data");
        // setData may have started work that ends the activity. The rest of the setup stops if the
        // activity is already finishing or destroyed.
        if (isDestroyed() || isFinishing()) {
            return;
        }

        // Obtain fragment
        mApprovalFragment = (HmApprovalFragment) getFragmentManager().findFragmentById(mApprovalFlow ?
                R.id.hm_renter_approval_fragment_flow : R.id.hm_renter_approval_fragment);
        // The fragment is looked up in whichever layout is active. The sticky event posted next
        // stays in the bus, so a subscriber that registers later still receives the read-only
        // state.
        mApprovalFragment.mCategory = CATEGORY;

        // Set the approval fragment and readonly state
        EventBus.getDefault().postSticky(new GenericEvent("SetApprovalReadOnlyState",
                HmApplication.getUser_2().isVerified()));
        HmLog.d(TAG, "initialize", "APR01 - calling setApprovalUi: ");
        setApprovalUi(mApprovalComplete);
        setProfileData();
        uiManager.load(mRoommateRequestId);
        // A pending refusal from the last permission request is reported here. Retry runs the
        // matching permission check again, which can open the chooser or picker directly if access
        // was granted meanwhile.
        if (mShowExplanation) {
            mDialog = showAlertDialog(getString(R.string.hm_choose_image),
                    getString(R.string.hm_camera_and_read_storage_required),
                    getString(R.string.hm_retry), getString(R.string.hm_cancel),
                    new HmStandardAlertDialog.OnDialogClick() {
                        @Override
                        public void onClick() {
                            checkPermission();
                            mDialog = null;
                        }
                    }, new HmStandardAlertDialog.OnDialogClick() {
                        @Override
                        public void onClick() {
                            mDialog = null;
                        }
                    });
            mShowExplanation  = false;
        } else if (mShowDenial) {
            mDialog = showAlertDialog(getString(R.string.hm_choose_image),
                    getString(R.string.hm_check_for_read_storage_permission),
                    getString(R.string.hm_retry), getString(R.string.hm_cancel),
                    new HmStandardAlertDialog.OnDialogClick() {
                        @Override
                        public void onClick() {
                            checkPermission();
                            mDialog = null;
                        }
                    }, new HmStandardAlertDialog.OnDialogClick() {
                        @Override
                        public void onClick() {
                            mDialog = null;
                        }
                    });
            mShowDenial = false;
        } else if (mShowContactsExplanation) {
            mDialog = showAlertDialog(getString(R.string.hm_choose_contact),
                    getString(R.string.hm_read_contacts_required), getString(R.string.hm_retry),
                    getString(R.string.hm_cancel),
                    new HmStandardAlertDialog.OnDialogClick() {
                        @Override
                        public void onClick() {
                            checkContactsPermission();
                            mDialog = null;
                        }
                    }, new HmStandardAlertDialog.OnDialogClick() {
                        @Override
                        public void onClick() {
                            mDialog = null;
                        }
                    });
            mShowContactsExplanation = false;
        } else if (mShowContactsDenial) {
            mDialog = showAlertDialog(getString(R.string.hm_choose_contact),
                    getString(R.string.hm_check_for_read_contacts_permission),
                    getString(R.string.hm_retry), getString(R.string.hm_cancel),
                    new HmStandardAlertDialog.OnDialogClick() {
                        @Override
                        public void onClick() {
                            checkContactsPermission();
                            mDialog = null;
                        }
                    }, new HmStandardAlertDialog.OnDialogClick() {
                        @Override
                        public void onClick() {
                            mDialog = null;
                        }
                    });
            mShowContactsDenial = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, setApprovalUi and showProcessingFragment do nothing. Each animator set is
        // cancelled and then ended so none keeps running.
        mPaused = true;
        moveInAnimatorSet.cancel();
        moveInAnimatorSet.end();
        moveOutAnimatorSet.cancel();
        moveOutAnimatorSet.end();
        cityInAnimatorSet.cancel();
        cityInAnimatorSet.end();
        cityOutAnimatorSet.cancel();
        cityOutAnimatorSet.end();
    }

    /*
     * Permissions Subsection
     */

    // region - Permissions
    /**
     * Permissions management
     */
    private boolean checkPermission() {
        // Returns true and opens the chooser when camera and storage are both granted. Otherwise
        // it requests both and returns false, and the answer arrives in
        // onRequestPermissionsResult.
        boolean result = true;
        HmLog.d(TAG, "checkPermission", "Entering");
        // Check for required permissions

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            // Permission is available
            selectImageFromChooser();
        } else {
            HmLog.d(TAG, "checkPermission", "Checking");
            HmLog.d(TAG, "checkPermission", "requestPermissions");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST_CODE);
            result = false;
        }
        return result;
    }

    /**
     * Set the camera picker
     */
    public void selectImageFromChooser() {
        // The picked image is written to one fixed file in the app's image directory, so each new
        // pick overwrites the last.
        String mImageFile = "UserPhotoTemp.png";
        File root = Helper.getImagesStorageDir(HmApplication.getInstance().getApplicationContext());
        final File outputFile = new File(root, mImageFile);
        HmLog.d(TAG, "selectImageFromChooser", "vvvvv - setOnProcessComplete - setting");
        mIgnoreProfileImageSet = true;
        // After a pick, the shared completion callback is attached and the image at the picked
        // path is processed into the output file. PictureOnProcessComplete then uploads it.
        HmImageChooserFragment.on(this, outputFile).setPickResultData(new IPickResult.IPickResultData() {
            @Override
            public void onPickResult(UiHelper.ImageChooserData result) {
                HmLog.d(TAG, "selectImageFromChooser", "vvvvv - calling - processImage");
                profilePictureManager.setOnProcessComplete(pictureOnProcessComplete);
                profilePictureManager.processImage(HmProfileActivity.this, result.path,
                        outputFile.getAbsolutePath());
            }
        });
    }

    private void setProfileData() {
        // The plus badge shows unless the store says the photo was uploaded; a null answer counts
        // as not uploaded. The remote photo is loaded only when the cached user has photo URLs.
        if (mIgnoreProfileImageSet) {
            mIgnoreProfileImageSet = false;
        } else {
            HmLog.d(TAG, "setProfileData", "vvvvv - setProfileData");
            Boolean photoUpdated = getStoreManager().getPhotoUploaded(HmApplication.getUserId_2());
            mProfilePlusImageView.setVisibility(photoUpdated != null && photoUpdated ? View.GONE : View.VISIBLE);
            if (HmApplication.getUser_2().getPhoto_urls() != null) {
                HmLog.d(TAG, "setProfileData", "vvvvv - UiHelper.setProfileImageView");
                UiHelper.setProfileImageView(HmApplication.getInstance().getApplicationContext(),
                        mProfilePhoto, HmApplication.getUser_2().getPhoto_urls().getDeviceSpecificUrl());
            }
        }
    }

    /**
     * The camera request must get two grants, in the order requested: camera first, then storage.
     * A refusal only sets a flag; the matching dialog appears on the next initialize, which runs
     * from onResume.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        HmLog.d(TAG, "onRequestPermissionsResult", "Entered");
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE:
                HmLog.d(TAG, "onRequestPermissionsResult", "PERMISSIONS_REQUEST_CODE");
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    HmLog.d(TAG, "onRequestPermissionsResult", "permissions available");
                    // permission available
                    selectImageFromChooser();
                } else {
                    // A true rationale answer for either permission leads to the explanation
                    // dialog. Otherwise, for example after the user chose not to be asked again,
                    // the denial dialog is shown.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        HmLog.d(TAG, "checkPermission", "shouldShowRequestPermissionRationale = true");
                        mShowExplanation = true;
                    } else {
                        HmLog.d(TAG, "checkPermission", "shouldShowRequestPermissionRationale = false");
                        mShowDenial = true;
                    }
                }
                return;
            case CONTACTS_PERMISSIONS_REQUEST_CODE:
                HmLog.d(TAG, "onRequestPermissionsResult", "CONTACTS_PERMISSIONS_REQUEST_CODE");
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    HmLog.d(TAG, "onRequestPermissionsResult", "permissions available");
                    // permission available
                    openContactPicker();
                } else {
                    // The contacts branch works like the camera branch, but with a single
                    // permission, so one grant is enough.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                        HmLog.d(TAG, "checkPermission", "shouldShowRequestPermissionRationale = true");
                        mShowContactsExplanation = true;
                    } else {
                        HmLog.d(TAG, "checkPermission", "shouldShowRequestPermissionRationale = false");
                        mShowContactsDenial = true;
                    }
                }
                return;
        }
    }
    /**
     * End Permissions Subsection
     */
    // endregion

    public class OnFailureRunnable implements Runnable {
        /**
         * setData must be called before the runnable runs. run clears the progress indicator and
         * passes the stored exception to handleException.
         */
        private Exception ex;

        @Override
        public void run() {
            clearProcessing();
            handleException(ex);
        }

        public void setData(final Exception ex) {
            this.ex = ex;
        }
    }

    private void openContactPicker() {
        // Request code 55 is the one onActivityResult matches to read the picked contact.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, 55);
    }

    /**
     * Network has been restored
     */
    @Override
    public void onNetworkAvailable() {
        // Called when connectivity returns. It reloads the form and the approval state in the same
        // way onResume does.
        HmLog.d(TAG, "onNetworkAvailable", "APR01 - Entering");
        initialize();
    }

    @Subscribe
    @Override
    public void onEvent(GenericEvent event) {
        HmLog.d(TAG, "onEvent", "GenericEvent - event.signalText = " + event.signalText);
        switch (event.signalText) {
            // After the processing step, the approval state is recomputed from the cached user and
            // the fragment data is refreshed. Then, for a recoverable credit report, each
            // recoverable "ssn" or "address" error becomes a hint on the matching field; other
            // error types are ignored.
            case "ClearProcessingFragment":
                clearProcessingFragment();
                mApprovalComplete = HmApplication.getUser_2().isVerified();
                mCommandButton.setSelected(isApprovalComplete());
                displayToolbarIndicators();
                if (mApprovalFragment != null) {
                    mApprovalFragment.setApprovalData();
                }
                HmUser user = (HmUser) event.object;
                if (user != null) {
                    // A null error flag counts as no error.
                    Boolean hasError = user.getCredit_report_has_error() !=
                            null && user.getCredit_report_has_error();
                    if (hasError && !user.isCreditCheckUnrecoverable()) {
                        List<HmScoreError> scoreErrors = user.getCredit_report_errors();
                        if (scoreErrors != null && scoreErrors.size() != 0) {
                            for (HmScoreError scoreError : scoreErrors) {
                                if (scoreError.getRecoverable() && !isFinishing()) {
                                    switch (scoreError.getError_type()) {
                                        case "ssn":
                                            if (mApprovalFragment != null) {
                                                mApprovalFragment.setSsnErrorInfo(true,
                                                        scoreError.getDescription());
                                            }
                                            break;
                                        case "address":
                                            if (mApprovalFragment != null) {
                                                mApprovalFragment.setAddressErrorInfo(true,
                                                        scoreError.getDescription());
                                            }
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            // The interrupt dialog is dismissed allowing state loss, so dismissing it does not
            // fail after the activity's state has been saved.
            case "ClearInterrupt":
                if (mShowingInterrupt) {
                    if (mInterruptDialog != null) {
                        mInterruptDialog.dismissAllowingStateLoss();
                    }
                    mShowingInterrupt = false;
                }
                break;

            // Only the command button's selected state changes, and it is posted to the UI thread.
            case "DataChanged":
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCommandButton.setSelected(isApprovalComplete());
                    }
                });
                break;

            // The address is written only when the address fragment was really popped. The user
            // manager's current address then replaces the one clearAddressFragment copied from the
            // fragment.
            case "SaveCustomAddress":
                if (clearAddressFragment()) {
                    HmLog.d(TAG, "onEvent - GenericEvent", "hhhhh - SaveCustomAddress" +
                            " - mApprovalFragment not null " + (mApprovalFragment == null ? false : true));
                    if (mApprovalFragment != null) {
                        mApprovalFragment.getCurrentUserInfo().setCurrent_address(
                                HmApplication.getInstance().getUserManager().getCurrentAddress());
                    }
                }
                break;
            case "ShowCustomAddress":
                if (!mShowingCustomAddress) {
                    showAddressFragment();
                }
                break;
            // Moves the form on from the SSN field: the first-name hint slides out if needed, and
            // the page scrolls to the approval fragment.
            case "SsnNextKeyPressed":
                if (!firstNameLayout.mExpanded) {
                    firstNameLayout.slideOut();
                }
                showSubmitButton();
                break;
            case "RequestFocus":
                View view = getContentView();
                if (view != null) {
                    view.requestFocus();
                }
                break;
        }
    }

    /**
     * Show the previous screen
     */
    @Override
    public void onBackPressed() {
        // With the address fragment showing, only the flag is cleared, and the base back handling
        // below pops the fragment. While processing, the user is asked instead: "No" (the positive
        // button) keeps processing, and "Yes" finishes the activity.
        if (mShowingCustomAddress) {
            mShowingCustomAddress = false;
        }
        if (mShowingProcessing) {
            mShowingInterrupt = true;
            mInterruptDialog = HmAlertDialog.newInstance(getString(R.string.hm_pre_approval_processing),
                    getString(R.string.hm_preapproval_processing_exit_message))
                    .setPositiveText(getString(R.string.hm_no))
                    .setPositiveClick(new HmAlertDialog.OnDialogClick() {
                        @Override
                        public void onClick() {
                            mShowingInterrupt = false;
                        }
                    })
                    .setNegativeText(getString(R.string.hm_yes))
                    .setNegativeClick(new HmAlertDialog.OnDialogClick() {
                        @Override
                        public void onClick() {
                            finish();
                        }
                    }).show(this);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The progress indicator is cleared for every result, including cancelled ones.
        clearProcessing();
        HmLog.d(TAG, "onActivityResult", "Entering");
        switch (requestCode) {
            case 55:
                if (resultCode == Activity.RESULT_OK) {
                    // A negative error code from the contact read shows an error: -2 selects the
                    // permission message, and any other negative code selects the generic read
                    // error.
                    HmUser user = UiHelper.getContactInfoData(this, data, TAG);
                    if (user.getErrorCode() < 0) {
                        dialogOpen = true;
                        mDialog = showAlertDialog(getString(R.string.hm_were_sorry),
                                getString(user.getErrorCode() == -2 ? R.string.hm_check_for_read_contacts_permission
                                        : R.string.hm_check_for_read_contacts_error), getString(R.string.hm_ok),
                                new HmStandardAlertDialog.OnDialogClick() {
                                    @Override
                                    public void onClick() {
                                        dialogOpen = false;
                                        mDialog = null;
                                    }
                                });
                    } else {
                        /**
                         * Validate invitee information
                         */
                        String fields = Helper.getInviteeInvalidFields(user);
                        // A contact with no invalid fields is added as a roommate under a progress
                        // indicator. Otherwise the dialog lists the missing fields in the invitee
                        // message.
                        if (!Helper.hasData(fields)) {
                            startProcessing(getString(R.string.hm_updating_information));
                            uiManager.addRoommate(user);
                        } else {
                            dialogOpen = true;
                            mDialog = showAlertDialog(getString(R.string.hm_were_sorry),
                                    String.format(getString(R.string.hm_invitee_is_missing),
                                            fields),
                                    getString(R.string.hm_ok), new HmStandardAlertDialog.OnDialogClick() {
                                        @Override
                                        public void onClick() {
                                            dialogOpen = false;
                                            mDialog = null;
                                        }
                                    });
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.hm_renter_submit_flow:
            case R.id.hm_renter_submit:
                // The submit checks run in a fixed order: SSN present, SSN valid, date of birth
                // set, address valid. The first failing check shows its hint and nothing is sent.
                if (checkNetworkAndShowError()) {
                    return;
                }
                if (mApprovalFragment != null && !mApprovalFragment.ssnHasData()) {
                    mApprovalFragment.setSsnHint(true, getString(R.string.hm_please_enter_ssn));
                } else if (mApprovalFragment != null && !mApprovalFragment.isSsnValid()) {
                    mApprovalFragment.setSsnHint(true, getString(R.string.hm_invalid_ssn));
                } else if (mApprovalFragment != null && !mApprovalFragment.isDobSet()) {
                    mApprovalFragment.setDobHint(true, getString(R.string.hm_select_date));
                } else if (mApprovalFragment != null && !mApprovalFragment.isAddressValid()) {
                    mApprovalFragment.setAddressHint(true, getString(R.string.hm_please_enter_your_address));
                } else {
                    // The button is selected only when isApprovalComplete held at the last
                    // refresh. A submit is sent when the credit bureau is available and the user
                    // is still unverified, using a shallow copy of the fragment's user info with
                    // showProcessing true.
                    if (mCommandButton.isSelected()) {
                        if (!isBureauAvailable()) {
                            String message = "The credit evaluation system is undergoing maintenance and is currently unavailable";
                            showAlertDialog(getString(R.string.hm_were_sorry),
                                    message,
                                    getString(R.string.hm_ok));
                        } else {
                            boolean verified = HmApplication.getUser_2().isVerified();
                            if (!mApprovalComplete && mApprovalFragment != null && !verified) {
                                HmUser currentUser = mApprovalFragment.getCurrentUserInfo().cloneShallow();
                                mApprovalFragment.hideKeyboard();
                                updateProfileData(currentUser, true);
                            }
                        }
                    }
                }
                break;
            // Setting mRequestFocus makes the spinner open when this slide-out ends. Clearing
            // focus keeps a keyboard from opening with it.
            case R.id.hm_renter_move_layout:
                HmLog.d(TAG, "onClick", "jjjjj - animating move");
                moveHelper.mRequestFocus = true;
                moveHelper.performField(moveOutAnimatorSet, 1, false);
                clearCurrentFocus();
                break;
            case R.id.hm_renter_moving_date_text_view:
                setPickerDialog();
                break;
            case R.id.hm_renter_city_layout:
                HmLog.d(TAG, "onClick", "jjjjj - animating city");
                cityHelper.mRequestFocus = true;
                cityHelper.performField(cityOutAnimatorSet, 1, false);
                clearCurrentFocus();
                break;
            // Each radio choice updates the answer and re-evaluates the save button, since the
            // answer is part of the dirty check.
            case R.id.hm_first_time_yes_layout:
                setFirstTimeData(true);
                setUserCommandEnabled(isDataCompleteAndDirty());
                break;
            case R.id.hm_first_time_no_layout:
                setFirstTimeData(false);
                setUserCommandEnabled(isDataCompleteAndDirty());
                break;
            case R.id.hm_have_roommates_yes_layout:
                setRoommateData(true);
                setUserCommandEnabled(isDataCompleteAndDirty());
                break;
            case R.id.hm_have_roommates_no_layout:
                setRoommateData(false);
                setUserCommandEnabled(isDataCompleteAndDirty());
                break;
            // setUserCommandEnabled removes the click listener when the button is not enabled, and
            // the selected check guards again here. prepareProfileData returns null when no field
            // has data, and validate may stop the save or show a dialog.
            case R.id.hm_renter_about_me_submit:
                HmLog.d(TAG, "onClick", "jjjjj - save clicked");
                if (checkNetworkAndShowError()) {
                    return;
                }
                if (mUserCommandButton.isSelected()) {
                    HmUser user = prepareProfileData();
                    if (user != null && validate(user)) {
                        updateProfileData(user, false);
                    }
                }
                break;
            // After the network check, the permission check either opens the chooser at once or
            // requests access first.
            case R.id.hm_profile_photo:
                if (!checkNetworkAndShowError()) {
                    checkPermission();
                }
                break;
            // The accept, delete and cancel roommate buttons are handled by the roommate UI
            // manager.
            case R.id.hm_renter_accept_roommate:
            case R.id.hm_renter_delete_reject_roommate:
            case R.id.hm_renter_cancel_roommate:
                uiManager.onClick(view);
                break;
            default:
                super.onClick(view);
                break;
        }
    }
    /**
     * The stored user is captured once and used later to restore hints. With a reservation, each
     * field loses its key listener; a tap shows a red notice, and 3500 ms later DelayRunnable puts
     * the stored value, or a fallback, back into the hint.
     */
    private void setTextWatchers() {
        final HmUser user = HmApplication.getInstance().getStoreManager().getUser();
        if (HmApplication.getUser_2().hasReservation()) {
            firstNameEditText.setKeyListener(null);
            firstNameEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    firstNameEditText.setText(R.string.hm_cant_modify_with_lease_in_progress);
                    firstNameEditText.setTextColor(UiHelper.getColor(R.color.hm_red));
                    DelayRunnable runnable = new DelayRunnable(firstNameEditText,
                            firstNameEditText.getVisibility() == View.VISIBLE,
                            firstNameLayout.getSlideUpEditHint(), user.getFirst_name(), getString(R.string.hm_first_name_na));
                    firstNameEditText.postDelayed(runnable, 3500);
                }
            });
            lastNameEditText.setKeyListener(null);
            lastNameEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lastNameEditText.setText(R.string.hm_cant_modify_with_lease_in_progress);
                    lastNameEditText.setTextColor(UiHelper.getColor(R.color.hm_red));
                    DelayRunnable runnable = new DelayRunnable(lastNameEditText,
                            lastNameEditText.getVisibility() == View.VISIBLE,
                            lastNameLayout.getSlideUpEditHint(), user.getLast_name(), getString(R.string.hm_last_name_na));
                    lastNameEditText.postDelayed(runnable, 3500);
                }
            });
            incomeEditText.setKeyListener(null);
            incomeEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The income field behaves differently: the edit text is hidden and the notice
                    // goes into the hint. So the DelayRunnable sees the edit text as invisible,
                    // and after 3500 ms it leaves the field hidden and shows the formatted income
                    // in the hint.
                    incomeEditText.setVisibility(View.INVISIBLE);
                    incomeLayout.getSlideUpEditHint().setText(R.string.hm_cant_modify_with_lease_in_progress);
                    incomeLayout.getSlideUpEditHint().setTextColor(UiHelper.getColor(R.color.hm_red));
                    DelayRunnable runnable = new DelayRunnable(incomeEditText,
                            incomeEditText.getVisibility() == View.VISIBLE,
                            incomeLayout.getSlideUpEditHint(), Helper.currencyFormatNoDecimal(user.getIncome()), "");
                    incomeEditText.postDelayed(runnable, 3500);
                }
            });
            phoneEditText.setKeyListener(null);
            phoneEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    phoneEditText.setText(R.string.hm_cant_modify_with_lease_in_progress);
                    phoneEditText.setTextColor(UiHelper.getColor(R.color.hm_red));
                    DelayRunnable runnable = new DelayRunnable(phoneEditText,
                            phoneEditText.getVisibility() == View.VISIBLE,
                            phoneLayout.getSlideUpEditHint(), user.getPhone_number(), "");
                    phoneEditText.postDelayed(runnable, 3500);
                }
            });
            emailEditText.setKeyListener(null);
            emailEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    emailEditText.setText(R.string.hm_cant_modify_with_lease_in_progress);
                    emailEditText.setTextColor(UiHelper.getColor(R.color.hm_red));
                    DelayRunnable runnable = new DelayRunnable(emailEditText,
                            emailEditText.getVisibility() == View.VISIBLE,
                            emailLayout.getSlideUpEditHint(), user.getEmail(), "");
                    emailEditText.postDelayed(runnable, 3500);
                }
            });
        } else {
            firstNameEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // Every change to the first name re-evaluates the save button. An empty name
                    // marks the underline.
                    setUserCommandEnabled(isDataCompleteAndDirty());
                    firstNameLayout.setUnderlineSelection(firstNameEditText.getText().toString().length() == 0);
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            lastNameEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // The reservation is checked again on every change, because this branch was
                    // chosen only once, when the screen was created.
                    if (HmApplication.getUser_2().hasReservation()) {
                        showAlertDialog(getString(R.string.hm_were_sorry),
                                getString(R.string.hm_cannot_modify_because_lease_exists),
                                getString(R.string.hm_ok));
                        setUserCommandEnabled(isDataCompleteAndDirty());
                    } else {
                        lastNameLayout.setUnderlineSelection(lastNameEditText.getText().toString().length() == 0);
                        lastNameEditText.setHintTextColor(UiHelper.getColor(R.color.hm_guide_text_input_inactive));
                        setUserCommandEnabled(isDataCompleteAndDirty());
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            incomeEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    if (HmApplication.getUser_2().hasReservation()) {
                        showAlertDialog(getString(R.string.hm_were_sorry),
                                getString(R.string.hm_cannot_modify_because_lease_exists),
                                getString(R.string.hm_ok));
                    } else {
                        incomeLayout.setUnderlineSelection(incomeEditText.getText().toString().length() == 0);
                        incomeEditText.setHintTextColor(UiHelper.getColor(R.color.hm_guide_text_input_inactive));
                        setUserCommandEnabled(isDataCompleteAndDirty());
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            mPhoneTextWatcher = new HmPhoneTextWatcher(phoneEditText,
                    new HmPhoneTextWatcher.OnPhoneTextChangedListener() {
                        @Override
                        public void onTextChanged() {
                            if (HmApplication.getUser_2().hasReservation()) {
                                showAlertDialog(getString(R.string.hm_were_sorry),
                                        getString(R.string.hm_cannot_modify_because_lease_exists),
                                        getString(R.string.hm_ok));
                            } else {
                                // The phone underline is marked whenever the typed number fails
                                // phone validation, not only when it is empty.
                                phoneLayout.setUnderlineSelection(!Helper.isValidPhoneNumber(phoneEditText.getText().toString()));
                                phoneEditText.setTextColor(UiHelper.getColor(R.color.hm_guide_dark_gray));
                                setUserCommandEnabled(isDataCompleteAndDirty());
                            }
                        }
                    });
            phoneEditText.addTextChangedListener(mPhoneTextWatcher);
            emailEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    if (HmApplication.getUser_2().hasReservation()) {
                        showAlertDialog(getString(R.string.hm_were_sorry),
                                getString(R.string.hm_cannot_modify_because_lease_exists),
                                getString(R.string.hm_ok));
                    } else {
                        // The email underline is marked whenever the text is not a valid email,
                        // for example "a@b" while it is still being typed.
                        emailLayout.setUnderlineSelection(!Helper.isValidEmail(emailEditText.getText().toString()));
                        setUserCommandEnabled(isDataCompleteAndDirty());
                        emailEditText.setTextColor(UiHelper.getColor(R.color.hm_guide_dark_gray));
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }
    }

    /**
     * Restores a field's hint and visibility after the "can't modify" notice
     */
    private static class DelayRunnable implements Runnable {
        /**
         * The views are held weakly so the delayed post does not keep them alive. If either view
         * is gone, run does nothing. editVisible is captured at tap time and decides which of the
         * field and the hint ends up visible.
         */
        private WeakReference<HmEditText> wEditText;
        private WeakReference<HmTextView> wTextHint;
        private String	dataField;
        private String	literal;
        private boolean editVisible;

        DelayRunnable(HmEditText editText, boolean editVisible,
                      HmTextView hintField, String dataField, String literal) {
            wEditText = new WeakReference<>(editText);
            this.dataField = dataField;
            this.literal = literal;
            wTextHint = new WeakReference<>(hintField);
            this.editVisible = editVisible;
        }

        @Override
        public void run() {
            HmEditText editText = wEditText.get();
            if (editText != null) {
                HmTextView textHint = wTextHint.get();
                if (textHint != null) {
                    editText.setVisibility(editVisible ? View.VISIBLE : View.INVISIBLE);
                    // An empty stored value falls back to the literal, for example the first-name
                    // "N/A" string, or an empty string for email and phone.
                    textHint.setText(Helper.isNullorEmpty(dataField) ? literal : dataField);
                    textHint.setTextColor(UiHelper.getColor(R.color.hm_guide_text_input_inactive));
                    textHint.setVisibility(editVisible ? View.INVISIBLE : View.VISIBLE);
                }
            }
        }
    }

    private void showIncompleteFields(RenterUser vUser) {
        incomeLayout.setUnderlineSelection(!vUser.hasIncome());
        firstNameLayout.setUnderlineSelection(!vUser.hasFirstName());
        lastNameLayout.setUnderlineSelection(!vUser.hasLastName());
        phoneLayout.setUnderlineSelection(!vUser.hasPhone());
        firstNameLayout.setUnderlineSelection(!vUser.hasFirstName());
    }
    /**
     * The checks run on a RenterUser built fresh from the form, while the income checks use the
     * user passed in. Below the configured minimum income, the method returns false, and the
     * dialog's Save button sends the update anyway while Edit focuses the income field.
     */
    private boolean validate(HmUser user) {
        final HmUser fUser = user;
        boolean result;
        RenterUser vUser = prepareProfileData();
        /**
         * IF: data is not complete alert the user and return false
         */
        if (!isDataComplete(vUser)) {
            showAlertDialog(getString(R.string.hm_wait_a_minute),
                    getString(R.string.hm_please_supply_the_required_fields),
                    getString(R.string.hm_ok), new HmStandardAlertDialog.OnDialogClick() {
                        @Override
                        public void onClick() {
                            incomeEditText.requestFocus();
                        }
                    });
            result = false;
            /**
             * ELSE IF: income is not entered alert the user and return false
             */
        } else if (user.getIncome() == null ||
                user.getIncome() == 0) {
            showAlertDialog(getString(R.string.hm_wait_a_minute),
                    getString(R.string.hm_no_income_cant_preapprove),
                    getString(R.string.hm_ok), new HmStandardAlertDialog.OnDialogClick() {
                        @Override
                        public void onClick() {
                            incomeEditText.requestFocus();
                        }
                    });
            result = false;
            /**
             * ELSE IF: income is less than minimum allowable alert the user and return false
             */
        } else if (user.getIncome() < getResources().getInteger(R.integer.hm_minimum_income)) {
            showAlertDialog(getString(R.string.hm_were_sorry),
                    getString(R.string.hm_your_income_may_affect),
                    getString(R.string.hm_save),
                    getString(R.string.hm_edit),
                    new HmStandardAlertDialog.OnDialogClick() {
                        @Override
                        public void onClick() {
                            updateProfileData(fUser, false);
                        }
                    },
                    new HmStandardAlertDialog.OnDialogClick() {
                        @Override
                        public void onClick() {
                            incomeEditText.requestFocus();
                        }
                    });
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Clearing focus from whichever view holds it keeps the soft keyboard from opening when a
     * spinner is touched or its layout is tapped.
     */
    private void clearCurrentFocus() {
        View current = getCurrentFocus();
        if (current != null) {
            current.clearFocus();
        }
    }

    /**
     * Returns true when access is already granted and the picker opened directly. Otherwise it
     * requests access and returns false, and the answer arrives in onRequestPermissionsResult.
     */
    private boolean checkContactsPermission() {
        boolean result = false;
        // Check READ_CONTACTS permission
        HmLog.d(TAG, "checkContactsPermission", "Entering");
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            HmLog.d(TAG, "checkContactsPermission", "Checking");
            HmLog.d(TAG, "checkContactsPermission", "requestPermissions");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS},
                    CONTACTS_PERMISSIONS_REQUEST_CODE);
        } else {
            // permission available
            openContactPicker();
            result = true;
        }
        return result;
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
        mMoveDate.set(Calendar.YEAR, year);
        mMoveDate.set(Calendar.MONTH, monthOfYear);
        mMoveDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        if (mMoveDate == null) {
            mMoveDate = (GregorianCalendar) Calendar.getInstance();
        }
        mMoveDate.set(Calendar.YEAR, year);
        mMoveDate.set(Calendar.MONTH, monthOfYear);
        mMoveDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        // The chosen date is shown and the move text is recomputed. Since the "Other" entry is
        // selected, the text becomes the formatted date.
        UiHelper.displayDate(mMoveDateTextView, mMoveDate);
        mMoveDateTextView.setVisibility(View.VISIBLE);
        processMovingDateSelectionChange();
    }

    /**
     * The picker starts on the current move date, or on today when there is none. Its minimum date
     * is today, so past dates cannot be picked. It returns null without showing anything when the
     * activity is finishing or destroyed.
     */
    private DatePickerDialog setPickerDialog() {
        if (mMoveDate == null) {
            mMoveDate = (GregorianCalendar) Calendar.getInstance();
        }
        DatePickerDialog dialog = DatePickerDialog.newInstance(this,
                mMoveDate.get(Calendar.YEAR), mMoveDate.get(Calendar.MONTH),
                mMoveDate.get(Calendar.DAY_OF_MONTH));
        dialog.setMinDate(Calendar.getInstance());
        dialog.setThemeDark(false);
        if (isDestroyed() || isFinishing()) {
            return null;
        }
        dialog.show(getFragmentManager(), "Datepickerdialog");
        return dialog;
    }

    /**
     * Show the loading request on approval
     */
    private void showProcessingFragment() {

        // The toolbar is hidden, and the base container and the current panel fade in over 300 ms.
        // The processing fragment then replaces the base container's contents under
        // PROCESSING_TAG. mShowingProcessing makes the back button ask before leaving.
        if (!mPaused) {
            showToolbar(false);

            // Load the content
            mBaseContainer.setAlpha(0f);
            mBaseContainer.setVisibility(View.VISIBLE);

            // Fade in longer
            mBaseContainer.animate().alpha(1f).setDuration(300);
            mBaseContainer.setVisibility(View.VISIBLE);

            mCurrentPanel.setAlpha(0f);
            mCurrentPanel.setVisibility(View.VISIBLE);

            // Fade in longer
            mCurrentPanel.animate().alpha(1f).setDuration(300);
            mCurrentPanel.setVisibility(View.VISIBLE);

            // A fragment commit after the activity's state is saved throws an exception, so the
            // method stops when the activity is finishing or destroyed.
            if (isDestroyed() || isFinishing()) {
                return;
            }

            // Open processing
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            HmLog.d(TAG, "showProcessingFragment", "iiiii - Creating HmOnboardingProcessingFragment");
            mProcessingFragment = HmApprovalProcessingFragment.newInstance(true, true, null, CATEGORY, false);
            transaction.replace(R.id.hm_renter_base_container, mProcessingFragment, PROCESSING_TAG);
            transaction.addToBackStack(PROCESSING_TAG);

            // Commit the transaction
            if (isDestroyed() || isFinishing()) {
                return;
            }
            transaction.commit();
            if (mApprovalFragment != null) {
                mApprovalFragment.clearProcessingIndicators();
            }
            mShowingProcessing = true;
        }
    }

    /**
     * Set layout for custom address entry
     */
    private void showAddressFragment(){
        // The container is made visible before the commit. The showing flag is set only after a
        // successful commit, so an early return leaves it false.
        HmLog.d(TAG, "showAddressFragment", "iiiii - entering");
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        mAddressFragment = HmCustomAddressEntryFragment.newInstance();
        mFragmentLayout.setVisibility(View.VISIBLE);
        transaction.replace(R.id.hm_renter_pass_fragment_container, mAddressFragment, ADDRESS_TAG);
        transaction.addToBackStack(ADDRESS_TAG);

        if (isDestroyed() || isFinishing()) {
            return;
        }
        transaction.commit();
        mShowingCustomAddress = true;
    }

    /**
     * Clear custom address from back stack
     * @return true if the address fragment was removed
     */
    private boolean clearAddressFragment() {
        // Returns false when no address fragment is showing or the activity is finishing.
        // Otherwise it pops the fragment and copies any address it captured into the approval
        // fragment's user before dropping the reference.
        boolean result = true;
        if (mShowingCustomAddress) {
            FragmentManager fragmentManager = getFragmentManager();
            if (isDestroyed() || isFinishing()) {
                return false;
            }
            mShowingCustomAddress = false;
            fragmentManager.popBackStack(ADDRESS_TAG,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
            mFragmentLayout.setVisibility(View.INVISIBLE);
            if (mApprovalFragment != null && mAddressFragment != null) {
                HmAddress address = mAddressFragment.mAddress;
                if (address != null) {
                    mApprovalFragment.getCurrentUserInfo().setCurrent_address(address);
                    mApprovalFragment.setLocalApprovalData();
                }
            }
            mAddressFragment = null;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Whether the credit bureau is currently available
     */
    private boolean isBureauAvailable() {
        // A missing config counts as the bureau being unavailable, so the submit shows the
        // maintenance message.
        HmConfig config = HmApplication.getConfig();
        return config != null && config.getEnvironment().isCreditBureauAvailable();
    }

    /**
     * True only when the fragment reports verified() and the cached user is not yet verified.
     * Before initialize finds the fragment it is false, so the command button is not selected.
     */
    public boolean isApprovalComplete() {
        return mApprovalFragment != null && mApprovalFragment.verified() && !HmApplication.getUser_2().isVerified();
    }

    /**
     * Remove the processing fragment and restore the profile panel
     */
    private void clearProcessingFragment() {
        // In the approval flow, a verified user finishes the activity with RESULT_OK. Otherwise,
        // and always outside the flow, the processing fragment is popped by its tag and the
        // approval UI is refreshed. An interrupt dialog that is still open is dismissed first.
        mCommandButton.setVisibility(View.VISIBLE);
        showToolbar(true);

        // Close current processing fragment if there is one
        if (mShowingProcessing) {

            if (mShowingInterrupt) {
                if (mInterruptDialog != null) {
                    mInterruptDialog.dismissAllowingStateLoss();
                }
                mShowingInterrupt = false;
            }
            if (mApprovalFlow) {
                if (mProcessingFragment != null) {
                    mProcessingFragment.hideLayout();
                }
                if(HmApplication.getUser_2().isVerified()) {
                    startProcessing();
                    setResult(Activity.RESULT_OK);
                    HmLog.d(TAG, "clearProcessingFragment", "e1234 - completing");
                    this.finish();
                } else {
                    if (isDestroyed() || isFinishing()) {
                        return;
                    }
                    mCurrentPanel.setVisibility(View.VISIBLE);
                    getFragmentManager().popBackStack(PROCESSING_TAG,
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    mShowingProcessing = false;
                    setApprovalUi(HmApplication.getUser_2().isVerified());
                }
            } else {
                mCurrentPanel.setVisibility(View.VISIBLE);
                FragmentManager fragmentManager = getFragmentManager();
                if (isDestroyed() || isFinishing()) {
                    return;
                }
                fragmentManager.popBackStack(PROCESSING_TAG,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                mShowingProcessing = false;
                setApprovalUi(HmApplication.getUser_2().isVerified());
            }
        }
    }

    public void processIncomeSelectionChange() {
        // An empty income field marks its underline, and any text clears the mark.
        incomeLayout.setUnderlineSelection(incomeEditText.getText().toString().length() == 0);
    }

    /**
     * Static with a weak reference, so the watcher does not keep the activity alive. After the
     * activity is collected, changes are ignored.
     */
    private static class IncomeTextWatcher implements TextWatcher {
        final WeakReference<HmProfileActivity> wContext;

        IncomeTextWatcher(HmProfileActivity context) {
            this.wContext = new WeakReference<>(context);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {

            // Update the income underline state

            HmProfileActivity context = wContext.get();
            if (context != null) {
                context.processIncomeSelectionChange();
            }
        }
    }

    public void processMovingDateSelectionChange() {
        // For the last ("Other") entry, the move text is the formatted move date; with no date it
        // keeps its old value. Any other entry uses the item's own text and drops the date. An
        // empty move text marks the move line.
        if (mMoveDateSpinner.getSelectedItemPosition() == (moveDateAdapter.getCount() - 1)) {
            if (mMoveDate != null) {
                mMoveText = HmOnboardingManager.formatMoveInText(mMoveDate);
            }
        } else {
            HmLog.d(TAG, "processMovingDateSelectionChange",
                    "hhhhh - spinner text = " + mMoveDateSpinner.getSelectedItem().toString());
            mMoveText = mMoveDateSpinner.getSelectedItem().toString();
            mMoveDate = null;
        }
        setUserCommandEnabled(isDataCompleteAndDirty());
        mMoveLine.setSelected(Helper.isNullorEmpty(mMoveText));
    }

    /**
     * When disabled, the button is both unselected and has no click listener, so a tap on it does
     * nothing.
     */
    private void setUserCommandEnabled(boolean completeAndDirty) {
        mUserCommandButton.setSelected(completeAndDirty);
        mUserCommandButton.setOnClickListener(completeAndDirty ? this : null);
    }

    /**
     * Profile form data with completeness flags
     */
    private static class RenterUser extends HmUser {
        /**
         * dataComplete starts true in prepareProfileData and is cleared by any missing or invalid
         * field. hasData turns true as soon as one field holds usable data.
         */
        private boolean dataComplete;
        private boolean hasData;

        public boolean hasFirstName() {
            return Helper.isNullorEmptyTrimmed(getFirst_name());
        }

        public boolean hasLastName() {
            return Helper.isNullorEmptyTrimmed(getLast_name());
        }

        public boolean hasEmail() {
            return Helper.isValidEmail(getEmail());
        }

        public boolean hasPhone() {
            return Helper.isValidPhoneNumber(getPhone_number());
        }

        public boolean hasIncome() {
            return getIncome() == null || getIncome() == 0;
        }

        public boolean hasMarket() {
            return Helper.isNullorEmptyTrimmed(getDefault_market());
        }

        /**
         * Compares the form with the saved user field by field. The phone is unmasked before the
         * comparison because the form holds the formatted number. Two nulls are equal, while null
         * and a value are not.
         */
        public boolean dataEquals(HmUser user) {
            return user != null &&
                    dataEquals(getFirst_name(), user.getFirst_name()) &&
                    dataEquals(getLast_name(), user.getLast_name()) &&
                    dataEquals(getEmail(), user.getEmail()) &&
                    dataEquals(HmPhoneTextWatcher.unmaskPhoneData(getPhone_number()), user.getPhone_number()) &&
                    dataEquals(getMove_in_text(), user.getMove_in_text()) &&
                    dataEquals(getIncome(), user.getIncome()) &&
                    dataEquals(getDefault_market(), user.getDefault_market()) &&
                    dataEquals(getTentative_roommate_count(), user.getTentative_roommate_count()) &&
                    dataEquals(getIs_first_time_renting(), user.getIs_first_time_renting());
        }

        public boolean isDataComplete(HmUser user) {
            return user != null &&
                    !Helper.isNullorEmptyTrimmed(getFirst_name()) &&
                    !Helper.isNullorEmptyTrimmed(getLast_name()) &&
                    !Helper.isNullorEmptyTrimmed(getEmail()) &&
                    !Helper.isNullorEmptyTrimmed(getPhone_number()) &&
                    !Helper.isNullorEmptyTrimmed(getMove_in_text()) &&
                    !Helper.isNullorEmptyTrimmed(getDefault_market()) &&
                    user.getIncome() != null && user.getIncome() != 0;
        }

        /**
         * Strings are compared after trimming, so " Ann" equals "Ann". A null and an empty string
         * are different.
         */
        private boolean dataEquals(String thisData, String compareData) {
            return (thisData == null && compareData == null) ||
                    (thisData != null && compareData != null && thisData.trim().equals(compareData.trim()));
        }

        private boolean dataEquals(Long thisData, Long compareData) {
            return (thisData == null && compareData == null) ||
                    (thisData != null && compareData != null && thisData.equals(compareData));
        }

        private boolean dataEquals(Integer thisData, Integer compareData) {
            return (thisData == null && compareData == null) ||
                    (thisData != null && compareData != null && thisData.equals(compareData));
        }

        private boolean dataEquals(Boolean thisData, Boolean compareData) {
            return (thisData == null && compareData == null) ||
                    (thisData != null && compareData != null && thisData.equals(compareData));
        }
    }

    private boolean isDataComplete() {
        return isDataComplete(prepareProfileData());
    }

    /**
     * A null user, which prepareProfileData returns when no field has data, counts as incomplete.
     */
    private boolean isDataComplete(RenterUser user) {
        boolean dataComplete = user != null && user.dataComplete;
        HmLog.d(TAG, "isDataComplete", "a1234 - dataComplete = " + dataComplete);
        return dataComplete;
    }

    /**
     * The save button turns on only when the form is complete and differs from mCurrentUser. For
     * example, a complete form matching the last refreshed user is not dirty. A form with nothing
     * entered gives a null user and is neither complete nor dirty.
     */
    private boolean isDataCompleteAndDirty() {
        RenterUser user = prepareProfileData();
        boolean dataComplete = user != null && user.dataComplete;
        HmLog.d(TAG, "isDataComplete", "a1234 - dataComplete = " + dataComplete);
        boolean dirty = user != null && mCurrentUser != null && !user.dataEquals(mCurrentUser);
        HmLog.d(TAG, "isDataComplete", "a1234 - data dirty = " + dirty);
        return dataComplete && dirty;
    }

    /**
     * Validate and prepare the data for about me
     *
     * @return the entered profile data, or null if no field has data
     */
    private RenterUser prepareProfileData(){
        // Each field follows the same pattern. Usable data sets hasData and is later copied into
        // the user; missing or invalid data clears dataComplete and leaves that field null. For
        // example, with only a valid email, the result has the email set and dataComplete false.
        RenterUser currentUserInfo = new RenterUser();

        // Assume complete
        currentUserInfo.dataComplete = true;

        // Validate Data First Name
        String firstName = firstNameEditText.getText().toString().trim();
        // A first name must begin with a letter, so "9Ann" leaves the field unset and the form
        // incomplete.
        boolean hasFirst = Helper.startsWithAlpha(firstName);
        if (!hasFirst) {
            currentUserInfo.dataComplete = false;
        }
        // If we have any data, then start composing the object
        if (!currentUserInfo.hasData && hasFirst) {
            currentUserInfo.hasData = true;
        }

        // Validate Data Last Name
        String lastName = lastNameEditText.getText().toString().trim();
        boolean hasLast = Helper.startsWithAlpha(lastName);
        if (!hasLast) {
            currentUserInfo.dataComplete = false;
        }
        // If we have any data, then start composing the object
        if (!currentUserInfo.hasData && hasLast) {
            currentUserInfo.hasData = true;
        }

        //region - Validate Data Email
        String email = emailEditText.getText().toString().trim();
        boolean hasEmail = Helper.isValidEmail(email);
        HmLog.d(TAG, "prepareProfileData", "c1234 - email: " + email);
        HmLog.d(TAG, "prepareProfileData", "c1234 - isValidEmail: " + Helper.isValidEmail(email));
        if (!hasEmail) {
            currentUserInfo.dataComplete = false;
        }
        // If we have any data, then start composing the object
        if (!currentUserInfo.hasData && hasEmail) {
            currentUserInfo.hasData = true;
        }
        //endregion

        //region - Validate Data Phone
        String phone = phoneEditText.getText().toString().trim();
        boolean hasPhone = Helper.isValidPhoneNumber(phone);
        if (!hasPhone) {
            currentUserInfo.dataComplete = false;
        }
        // If we have any data, then start composing the object
        if (!currentUserInfo.hasData && hasPhone) {
            currentUserInfo.hasData = true;
        }
        //endregion

        //region - Validate Data Income
        String income = HmCurrencyTextWatcher.unmaskCurrencyData(incomeEditText.getText().toString().trim());
        // Only the unmasked income text is tested for emptiness here. Long.parseLong later turns
        // it into the value that is sent.
        boolean hasIncome = !Helper.isNullorEmpty(income);
        if (!hasIncome) {
            currentUserInfo.dataComplete = false;
        }
        // If we have any data, then start composing the object
        if (!currentUserInfo.hasData && hasIncome) {
            currentUserInfo.hasData = true;
        }
        //endregion

        //region - Validate Data Move Date
        currentUserInfo.setMove_in_text(mMoveText);
        // The move text is stored before it is checked, so an incomplete form still carries
        // whatever move text is held.
        boolean hasMoveIn = Helper.hasData(mMoveText);
        if (!hasMoveIn) {
            currentUserInfo.dataComplete = false;
        }
        // If we have any data, then start composing the object
        if (!currentUserInfo.hasData && hasMoveIn) {
            currentUserInfo.hasData = true;
        }
        //endregion

        //region - Validate City Data
        currentUserInfo.setDefault_market(mCityText);
        boolean hasCity = !Helper.isNullorEmpty(mCityText);
        if (!hasCity) {
            currentUserInfo.dataComplete = false;
        }
        // If we have any data, then start composing the object
        if (!currentUserInfo.hasData && hasCity) {
            currentUserInfo.hasData = true;
        }
        //endregion

        // if we have no data, there is no need to validate, everything is false
        if (!currentUserInfo.hasData) {
            // Returning null before the radio answers are read means a form with only radio
            // answers still counts as having no data.
            return null;
        }
        // A "yes" answer is sent as a count of 1 and a "no" as 0. setData shows "yes" for any
        // non-zero count.
        currentUserInfo.setTentative_roommate_count(mHasRoommatesYesImageView.isSelected() ? 1 : 0);
        if (mFirstTimeYesImageView.isSelected()) {
            currentUserInfo.setIs_first_time_renting(true);
        }
        if (mFirstTimeNoImageView.isSelected()) {
            currentUserInfo.setIs_first_time_renting(false);
        }
        // When neither first-time radio is selected, the answer stays null and the form is
        // incomplete.
        if (currentUserInfo.getIs_first_time_renting() == null) {
            currentUserInfo.dataComplete = false;
        }

        //region - Prepare HmUser for update
        // At this point we have a valid user object

        if (hasFirst) {
            currentUserInfo.setFirst_name(firstName);
        }

        if (hasLast) {
            currentUserInfo.setLast_name(lastName);
        }

        if (hasEmail) {
            currentUserInfo.setEmail(email);
        }

        if (hasPhone) {
            currentUserInfo.setPhone_number(phone);
        }

        if (hasIncome) {
            currentUserInfo.setIncome(Long.parseLong(income));
        }

        if (mSpinnerUpdated) {
            currentUserInfo.setMove_in_text(mMoveText);
        }

        if (mCitySpinnerUpdated) {
            currentUserInfo.setDefault_market(mCityText);
        }
        //endregion

        return currentUserInfo;
    }


    /**
     * Load call to update user's name, email, phone number and income
     *
     * @param user the user data to send
     */
    private void updateProfileData(final HmUser user, boolean showProcessing){
        // The progress indicator goes up before the request. A user carrying a current address, as
        // the approval fragment's copy can, goes through the address update; any other user goes
        // through the plain update.
        setProcessing(true, getResources().getString(R.string.hm_updating_profile_info));
        HmLog.d(TAG, "updateProfileData", "vvvvv - entering");
        if (user.getCurrent_address() == null) {
            getHmApplication().getUserManager().updateUser(user, new UpdateUserListener(this,
                    showProcessing, user));
        } else {
            getHmApplication().getUserManager().updateUserAddress(user, user.getCurrent_address(),
                    new UpdateUserListener(this, showProcessing, user));
        }
    }

    /**
     * The selected state carries the answer that prepareProfileData reads. The drawables only
     * mirror it, green for the chosen side and gray for the other.
     */
    public void setRoommateData(boolean hasRoommates) {
        mHasRoommatesYesImageView.setSelected(hasRoommates);
        mHasRoommatesYesImageView.setImageResource(hasRoommates ?
                R.drawable.hm_green_radio_dot_on : R.drawable.hm_gray_radio_dot_off);
        mHasRoommatesNoImageView.setSelected(!hasRoommates);
        mHasRoommatesNoImageView.setImageResource(hasRoommates ?
                R.drawable.hm_gray_radio_dot_off : R.drawable.hm_green_radio_dot_on);
    }

    /**
     * A null answer changes nothing. So when the saved user has never answered, neither radio is
     * selected and the form counts as incomplete.
     */
    public void setFirstTimeData(Boolean isFirstTime) {
        if (isFirstTime != null) {
            mFirstTimeYesImageView.setSelected(isFirstTime);
            mFirstTimeYesImageView.setImageResource(isFirstTime ?
                    R.drawable.hm_green_radio_dot_on : R.drawable.hm_gray_radio_dot_off);
            mFirstTimeNoImageView.setSelected(!isFirstTime);
            mFirstTimeNoImageView.setImageResource(isFirstTime ?
                    R.drawable.hm_gray_radio_dot_off : R.drawable.hm_green_radio_dot_on);
        }
    }
}
