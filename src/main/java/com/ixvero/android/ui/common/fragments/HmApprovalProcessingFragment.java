/*
 * Runs the pre-approval screening screen: a Handler-driven Runnable moves a saved
 * HmApprovalProcessingState through income, credit and filtering stages, pulsing the image of the
 * current stage and marking the others with a check. The state is written to the store manager on
 * every tick, on pause and on cleanup, so onStart can resume at the saved step, or finish at once
 * when the saved step is past filtering. In the credit stage, when approval info is complete, the
 * task submits one credit check, ticks every second and re-fetches the user every seventh tick
 * until a listener marks it complete, or raises a timeout once more than 60000 ms have
 * accumulated. Failures and timeouts travel as EventBus events back to this fragment, which shows
 * the matching dialog on the UI thread. Every exit posts ClearProcessingFragment and
 * BaseClearProcessingFragment events carrying "Continue" or "Back".
 */
package com.ixvero.android.ui.common.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.tracker.HmAppSee;
import com.ixvero.android.lib.tracker.HmAppsFlyer;
import com.ixvero.android.lib.tracker.HmTrackAs;
import com.ixvero.android.managers.core.HmNull;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.login.HmSelf;
import com.ixvero.android.managers.login.HmUser;
import com.ixvero.android.managers.onboarding.HmOnboardingManager;
import com.ixvero.android.ui.HmBaseActivity;
import com.ixvero.android.ui.HmBaseFragment;
import com.ixvero.android.ui.common.HmApprovalProcessingState;
import com.ixvero.android.ui.common.interfaces.HmApprovalActivityInterface;
import com.ixvero.android.ui.renter_status.HmCreditScrollableAlertDialog;
import com.ixvero.android.ui.util.dialog.HmStandardAlertDialog;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The lifecycle drives the task: onStart registers for events and starts the timer, onPause saves
 * state and stops the pulse sets, and onStop unregisters, cleans up and drops the handler, so a
 * later onStart builds a new handler but keeps the same task.
 */
public class HmApprovalProcessingFragment extends HmBaseFragment{

    private static String TAG = HmApprovalProcessingFragment.class.getSimpleName();

    /**
     * Bundle keys for the arguments that newInstance writes and onCreate reads back; KEY_APPROVAL
     * holds the approval-info-complete flag even though its string says COMPLETE.
     */
    private static final String KEY_APPROVAL_STATE = "KEY_APPROVAL_STATE";
    private static final String KEY_APPROVAL = "KEY_APPROVAL_COMPLETE";
    private static final String KEY_CATEGORY = "KEY_CATEGORY";
    private static final String KEY_CREATING = "KEY_CREATING";
    private static final String KEY_FROM_ONBOARDING = "KEY_FROM_ONBOARDING";

    /**
     * Values of HmApprovalProcessingState.step: 0 is income, 1 is credit and 2 is filtering. Any
     * value above 2 counts as finished in onStart (step > 2), in processStep (default branch) and
     * in the task's default branch.
     */
    private static final int COMPLETE_STEP = 10;
    private static final int INCOME_STEP = 0;
    private static final int CREDIT_STEP = 1;
    private static final int FILTERING_STEP = 2;
    private static final int VIEW_COUNT = 3;

    /**
     * Subcategory passed with every tracking event sent from this class, alongside the category
     * and an event name such as SUBMIT_FAILED or TIMEOUT_ERROR.
     */
    private static final String SUBCATEGORY = "PREAPPROVAL_SCREENING";


    private String mCategory;
    /**
     * Id of the inflated root view, passed to showAlertDialog as the container for the failure and
     * timeout dialogs; onConfigurationChanged refreshes it when it re-inflates.
     */
    private int mContainerId;
    private boolean mFromOnboarding;

    private boolean mCreating;
    /**
     * When false, the background layout is hidden, the credit image is never turned into a check,
     * and the task skips the credit stage in the same tick it reaches it.
     */
    private boolean mApprovalComplete;
    /**
     * Filled from the arguments in onCreate, but onStart overwrites it with the state stored for
     * the user, which can be null.
     */
    private HmApprovalProcessingState mApprovalState;

    /**
     * Created in onStart and set to null in onStop; the task reschedules itself through this
     * field, so a null here ends the tick chain.
     */
    private TimerHandler mHandler;
    /**
     * Three copies of the same pulse animator, one per stage image, so each can carry its own
     * target and listener; mCurrentAnimatorSet points at the one the task last selected, and
     * cleanUp cancels it.
     */
    private AnimatorSet mIncomeAnimatorSet;
    private AnimatorSet mFilterAnimatorSet;
    private AnimatorSet mCreditAnimatorSet;
    private AnimatorSet mCurrentAnimatorSet;

    /**
     * Stage duration read from an integer resource in onCreate.
     */
    public int processingMs;

    private RelativeLayout mainLayout;
    private ImageView incomeImageView;
    private ImageView creditImageView;
    private ImageView filterImageView;

    /**
     * Created in the first onStart and reused across later stop/start cycles; it holds the live
     * processing state that onPause and cleanUp persist.
     */
    private UpdateTimeTask mUpdateTimeTask;

    private HmOnboardingManager onboardingManager = HmApplication.getInstance().getOnboardingManager();

    private boolean isViewShown = false;

    public HmApprovalProcessingFragment(){

    }

    /**
     * All five values go into the argument bundle so they are restored when the system recreates
     * the fragment; approvalState is stored with putSerializable and read back with a cast in
     * onCreate.
     */
    public static HmApprovalProcessingFragment newInstance(boolean approvalInfoComplete, boolean creating, HmApprovalProcessingState approvalState, String category, boolean fromOnboarding) {
        final HmApprovalProcessingFragment fragment = new HmApprovalProcessingFragment();
        final Bundle args = new Bundle();

        args.putSerializable(KEY_APPROVAL_STATE, approvalState);
        args.putBoolean(KEY_CREATING, creating);
        args.putBoolean(KEY_APPROVAL, approvalInfoComplete);
        args.putString(KEY_CATEGORY, category);
        args.putBoolean(KEY_FROM_ONBOARDING, fromOnboarding);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing boolean keys default to false. mCategory may be null; it is used only as the
        // category of tracking events and for the credit check listener.
        mApprovalComplete = getArguments().getBoolean(KEY_APPROVAL, false);
        mCreating = getArguments().getBoolean(KEY_CREATING, false);
        mApprovalState = (HmApprovalProcessingState) getArguments().getSerializable(KEY_APPROVAL_STATE);
        mCategory = getArguments().getString(KEY_CATEGORY);
        mFromOnboarding = getArguments().getBoolean(KEY_FROM_ONBOARDING, false);

        HmLog.d(TAG, "onCreate", "iiiii - mCreating: " + mCreating);
        processingMs = getResources().getInteger(R.integer.hm_onboarding_processing_stage_ms);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_approval_processing, container, false);
        // Root id is kept for showAlertDialog; because onConfigurationChanged calls this method
        // again, it is overwritten with the id of the new root.
        mContainerId = view.getId();

        final RelativeLayout mBackgroundLayout = (RelativeLayout) view.findViewById(R.id.hm_ob_proc_background_layout);
        // The background is shown only when approval info is complete, the same case in which the
        // task runs the credit stage.
        mBackgroundLayout.setVisibility(!mApprovalComplete ? View.GONE : View.VISIBLE);

        mainLayout = (RelativeLayout) view.findViewById(R.id.hm_approval_core_info_layout);
        incomeImageView = (ImageView) view.findViewById(R.id.hm_ob_proc_income_image);
        creditImageView = (ImageView) view.findViewById(R.id.hm_ob_proc_credit_image);
        filterImageView = (ImageView) view.findViewById(R.id.hm_ob_proc_filter_image);

        // The pulse sets load only while the activity is alive; otherwise the fields keep their
        // previous values, which are null on first creation, and stopAnimatorSet ignores nulls.
        if(getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
            mIncomeAnimatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.animator.animator_ob_processing_image_pulse);
            mCreditAnimatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.animator.animator_ob_processing_image_pulse);
            mFilterAnimatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.animator.animator_ob_processing_image_pulse);
        }
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // code to refresh the fragment layout goes here
        ViewGroup v = (ViewGroup) getView();
        if(v!=null)
        {
            v.removeAllViewsInLayout();
            // The old root is passed only as the parent for layout params; onCreateView inflates
            // without attaching, so the view is added by hand on the next line.
            View view = onCreateView(getActivity().getLayoutInflater(), (ViewGroup) v, null);
            v.addView(view);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        HmLog.d(TAG, "onViewCreated", "iiiii - mCreating: " + mCreating);
    }

    @Override
    public void onStart() {
        super.onStart();
        HmLog.d(TAG, "onStart", "jjjjj - entered");
        HmApprovalProcessingState state = null;
        // Registration happens on every start, matching the unconditional unregister in onStop.
        EventBus.getDefault().register(this);
        // Saved state is keyed by user id; with no user id, state stays null and startTimer begins
        // from a fresh state at step 0.
        if(HmApplication.getUserId_2() != null) {
            state = getStoreManager().getApprovalProcessingState(HmApplication.getUserId_2());
        }

        // A saved step above 2 means an earlier run already passed filtering. The stored state is
        // cleared, any task is stopped, and the Continue clear events tell listeners to move on
        // without replaying the animation.
        if (state != null && state.step > 2) {
            HmLog.d(TAG, "onStart", "jjjjj - state.step > 2 - calling terminateProcessing: ");
            HmApplication.getInstance().getStoreManager().setApprovalProcessingState(null);
            terminateProcessing();

            HmLog.d(TAG, "onStart", "jjjjj - state.step > 2 - sending event to clear this fragment ");
            EventBus.getDefault().post(new GenericEvent("ClearProcessingFragment", "Continue"));
            EventBus.getDefault().post(new GenericEvent("BaseClearProcessingFragment","Continue"));

        }
        else {
            HmLog.d(TAG, "onStart", "jjjjj - state == null: " + (state == null));
            if(state != null) {
                HmLog.d(TAG, "onStart", "jjjjj - state.step: " + state.step);
            }
            // The handler is recreated after each onStop while the task survives, so after a
            // stop/start the same task continues with its polling counter and flags.
            if (mHandler == null) {
                mHandler = new TimerHandler();
            }
            if (mUpdateTimeTask == null) {
                mUpdateTimeTask = new UpdateTimeTask(this, mHandler, state);
            }
            // The stored state replaces the one from the arguments; when the store returns null,
            // the run restarts from step 0.
            mApprovalState = state;

            startTimer(mApprovalState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        HmLog.d(TAG, "onResume", "jjjjj - entered");
    }

    /**
     * Saves the task's live state so a restart resumes at the same step and elapsed time, then
     * stops all three pulse sets. stopAnimatorSet also clears their targets and listeners, and
     * processStep sets them again on the next animated tick.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mUpdateTimeTask != null) {
            HmApplication.getInstance().getStoreManager().setApprovalProcessingState(mUpdateTimeTask.mProcessingState);
        }

        stopAnimatorSet(mCreditAnimatorSet);
        stopAnimatorSet(mIncomeAnimatorSet);
        stopAnimatorSet(mFilterAnimatorSet);
    }

    @Override
    public void onStop() {
        HmLog.d(TAG, "onStop", "jjjjj - entered - calling cleanUp");

        // Unregistering first means no failure or timeout event reaches this fragment after it
        // stops. cleanUp then halts the task and removes pending ticks, and the null handler makes
        // a run already in progress skip its reschedule.
        EventBus.getDefault().unregister(this);

        cleanUp();
        mHandler = null;

        super.onStop();
        HmLog.d(TAG, "onStop", "jjjjj - complete");
    }

    @Override
    public void onDestroyView() {
        HmLog.d(TAG, "onDestroyView", "jjjjj - entered");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        HmLog.d(TAG, "onDestroy", "jjjjj - entered");

        super.onDestroy();
    }

    @Override
    @SuppressWarnings("UnusedDeclaration")
    @Subscribe
    public void onEvent(GenericEvent event) {
        HmLog.d(TAG, "onEvent", "GenericEvent - event.signalText = " + event.signalText);
        switch (event.signalText) {
            case "CreditCheckFailure":
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new CreditCheckFailureRunnable(this, (HmUser) event.object, mFromOnboarding));
                }
                break;
            case "CreditCheckTimeout":
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new CreditCheckTimeoutRunnable(this));
                }
                break;
        }
    }
    /**
     * Listeners are removed before end() so the pulse listener does not fire during the forced end
     * and set the duration to 0. Clearing the target drops the set's reference to the image view.
     * A null set, as left when onCreateView skipped loading, is ignored.
     */
    private void stopAnimatorSet(AnimatorSet animatorSet) {
        HmLog.d(TAG, "stopAnimatorSet", "iiiii - animatorSet != null :  " + (animatorSet != null));
        if (animatorSet != null) {
            HmLog.d(TAG, "stopAnimatorSet", "iiiii - removeAllListeners - end - cancel");
            animatorSet.removeAllListeners();
            animatorSet.end();
            animatorSet.cancel();
            animatorSet.setTarget(null);
            HmLog.d(TAG, "stopAnimatorSet", "iiiii - complete");
        }
    }

    /**
     * Removes any pending post of the task first so two tick chains never run at once, then clears
     * the flags cleanUp set and installs the state, using a fresh one at step 0 for null. Requires
     * mHandler to be set, which onStart does before calling this.
     */
    private void startTimer(HmApprovalProcessingState state) {
        mHandler.removeCallbacks(mUpdateTimeTask);

        if(mUpdateTimeTask != null){
            mUpdateTimeTask.mCancel = false;
            HmLog.d(TAG, "startTimer", "jjjjj - mDone = false: ");
            mUpdateTimeTask.mDone = false;
            HmApprovalProcessingState workingState = state;
            if(workingState == null) {
                workingState = new HmApprovalProcessingState();
            }
            HmLog.d(TAG, "startTimer", "jjjjj - : ");
            mUpdateTimeTask.setState(workingState);
            // After the first credit tick mRunCreditAnimation is false, so resuming at the credit
            // step re-arms it; otherwise the credit image would not pulse after a stop/start.
            if (mUpdateTimeTask.mProcessingState != null && mUpdateTimeTask.mProcessingState.step == CREDIT_STEP) {
                mUpdateTimeTask.mRunCreditAnimation = true;
            }
        }
        // An immediate post: the first tick runs on the next pass of the main loop, not after
        // mDuration.
        mHandler.post(mUpdateTimeTask);
    }

    /**
     * Redraws the three stage images for the given step. Each image becomes a check at normal
     * scale (the credit image only when approval info is complete), then the current stage's image
     * is swapped to the pulse drawable and the given set is started on it. For example, step 1
     * leaves income and filtering checked and pulses the credit image, while step 3 returns after
     * the reset with no pulse.
     */
    private void processStep(int step, AnimatorSet animatorSet) {

        if(!isDetached()) {
            HmLog.d(TAG, "processStep", "jjjjj - Step:  " + step);
            incomeImageView.setScaleX(1f);
            incomeImageView.setScaleY(1f);
            incomeImageView.setImageResource(R.drawable.hm_green_overlay_check);
            if (mApprovalComplete) {
                creditImageView.setScaleX(1f);
                creditImageView.setScaleY(1f);
                creditImageView.setImageResource(R.drawable.hm_green_overlay_check);
            }
            filterImageView.setScaleX(1f);
            filterImageView.setScaleY(1f);
            filterImageView.setImageResource(R.drawable.hm_green_overlay_check);

            ImageView imageView;
            switch (step) {
                case INCOME_STEP:
                    imageView = incomeImageView;
                    break;
                case CREDIT_STEP:
                    imageView = creditImageView;
                    break;
                case FILTERING_STEP:
                    imageView = filterImageView;
                    break;
                default:
                    //this will include complete step
                    filterImageView.setScaleX(1f);
                    filterImageView.setScaleY(1f);
                    return;
            }

            imageView.setImageResource(R.drawable.hm_prog_pulse);
            animatorSet.setTarget(imageView);

            final int fStep = step;
            //remove previous listeners
            animatorSet.removeAllListeners();
            HmLog.d(TAG, "onAnimationEnd", "jjjjj - adding listener  " + fStep);
            // When the set ends, or is cancelled (cancel also reports end), the listener removes
            // itself and sets the duration to 0, so a later start of the same set jumps straight
            // to its end values.
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    HmLog.d(TAG, "onAnimationEnd", "jjjjj - fStep = " + fStep);
                    animatorSet.removeListener(this);
                    animatorSet.setDuration(0);
                }
            });
            animatorSet.start();
        }
    }


    /**
     * Nulls the task's state before cleanUp, so cleanUp writes null to the store and the saved
     * progress is erased; calling cleanUp alone keeps the progress for a later resume.
     */
    private void terminateProcessing() {
        if (mUpdateTimeTask != null) {
            mUpdateTimeTask.mProcessingState = null;
        }
        cleanUp();

    }

    /**
     * Stops processing but keeps progress. It cancels the running pulse while attached and sets
     * both task flags: mCancel makes a queued run return at once, and mDone stops a run already
     * under way from reposting. It then saves the task state and clears every pending message on
     * the handler.
     */
    private void cleanUp() {
        HmLog.d(TAG, "cleanUp", "jjjjj - cleanUp:  ");
        if(isAdded() && mCurrentAnimatorSet != null && mCurrentAnimatorSet.isRunning()) {
            HmLog.d(TAG, "cleanUp", "jjjjj - cancel animations:  ");
            mCurrentAnimatorSet.cancel();
            mCurrentAnimatorSet.end();
        }
        if (mUpdateTimeTask != null) {
            HmLog.d(TAG, "cleanUp", "jjjjj - cleanUp - mDone and mCancel = true:  ");
            mUpdateTimeTask.mDone = true;
            mUpdateTimeTask.mCancel = true;
            HmApplication.getInstance().getStoreManager().setApprovalProcessingState(mUpdateTimeTask.mProcessingState);
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Hides only the core info layout; the background layout and the tick chain are left as they
     * are.
     */
    public void hideLayout() {
        mainLayout.setVisibility(View.GONE);
    }

    /**
     * Fetches the current user; GetCurrentUserListener uses the credit score and verified flag to
     * decide whether the task completes, keeps polling or fails.
     */
    private void refreshUser() {
        HmApplication.getInstance().getUserManager().getCurrentUser(new GetCurrentUserListener(mUpdateTimeTask, mCategory, this), TAG);
    }


    /**
     * Back leaves the flow: the activity is finished, processing stops with its progress saved,
     * and the Back clear events are posted before returning true.
     */
    @Override
    public boolean onBackPressed() {
        //cleanUp with processing
        HmLog.d(TAG, "onBackPressed", "jjjjj -  - calling cleanUp: ");

        if (getActivity() != null) {
            getActivity().finish();
        }
        cleanUp();
        EventBus.getDefault().post(new GenericEvent("ClearProcessingFragment", "Back"));
        EventBus.getDefault().post(new GenericEvent("BaseClearProcessingFragment", "Back"));

        return true;
    }

    /**
     * Callback for the single credit check submission made in the task's credit stage; it reaches
     * the fragment through the inherited wFragment, whose get() may return null.
     */
    public static class CreditCheckListener extends HmBaseActivity.GenericNullReturnFragmentListener<HmApprovalProcessingFragment> {
        private String category;

        public CreditCheckListener(HmApprovalProcessingFragment fragment, String category) {
            super(fragment);
            this.category = category;
        }

        @Override
        public void onSuccess(HmNull result, String tag, int maxAge) {
            HmAppsFlyer.trackEvent("Pre-Appr");
            final HmApprovalProcessingFragment fragment = wFragment.get();

            if (fragment != null) {
                HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("SUBMIT_SUCCESS", category, SUBCATEGORY).build());

                // The activity must exist and be neither destroyed nor finishing before it is cast
                // and used.
                if (fragment.getActivity() != null && !fragment.getActivity().isDestroyed() && !fragment.getActivity().isFinishing()) {
                    final HmBaseActivity context = (HmBaseActivity) fragment.getActivity();
                    if (context != null) {
                        HmLog.d(TAG, "CreditCheckListener", "jjjjj - onSuccess");
                        try{
                            final HmApprovalActivityInterface approvalActivity = (HmApprovalActivityInterface) fragment.getActivity();
                            if (approvalActivity != null) {
                                approvalActivity.setApprovalCompleted(true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        context.getHmApplication().getUserManager().getCurrentUser(new GetCreditCurrentUserListener(fragment), TAG);
                    }
                }
            }
        }

        @Override
        public void onNotModified() {
            super.onNotModified();
        }

        @Override
        public void onFailure(HmException ex) {
            super.onFailure(ex);
            HmLog.d(TAG, "CreditCheckListener", "jjjjj - onFailure");

            final HmApprovalProcessingFragment fragment = wFragment.get();
            if (fragment != null) {
                HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("SUBMIT_FAILED", fragment.mCategory, SUBCATEGORY).build());

                if (fragment.getActivity() != null && !fragment.getActivity().isDestroyed() && !fragment.getActivity().isFinishing()) {
                    final HmBaseActivity context = (HmBaseActivity) fragment.getActivity();

                    if (context != null) {
                        context.clearProcessing();
                        // Processing is stopped so the failure dialog is handled through the
                        // posted event.
                        fragment.mUpdateTimeTask.setComplete();
                        fragment.terminateProcessing();
                        EventBus.getDefault().post(new GenericEvent("CreditCheckFailure", ex.getDescription(), null));
                    }
                }
            }
        }
    }

    /**
     * Handles the periodic user refresh in the credit stage; it holds the task directly and the
     * fragment only weakly, so a late response does not keep the fragment alive.
     */
    private static class GetCurrentUserListener implements HmHttpManager.Listener<HmSelf> {
        private UpdateTimeTask mUpdateTimeTask;
        private String category;
        private WeakReference<HmApprovalProcessingFragment> wFragment;

        public GetCurrentUserListener(UpdateTimeTask updateTimeTask, String category, HmApprovalProcessingFragment fragment) {
            mUpdateTimeTask = updateTimeTask;
            this.category = category;
            wFragment = new WeakReference<HmApprovalProcessingFragment>(fragment);
        }

        @Override
        public void onSuccess(HmSelf self, String tag, int maxAge) {
            HmLog.d(TAG, "getCurrentUser", "jjjjj - onSuccess");
            if (self != null) {
                final HmUser user = self.getUser();
                if (user == null) {
                    onFailure(new HmException(HmApplication.getInstance().getResources().getString(R.string.hm_error_completing_your_request)));
                } else if (user.getCredit_score() == null) {
                    HmLog.d(TAG, "getCurrentUser", "jjjjj - result is not back yet");
                } else {
                    if (user.isVerified()) {
                        HmLog.d(TAG, "getCurrentUser", "jjjjj - isVerified");
                        mUpdateTimeTask.setComplete();

                    } else {
                        HmLog.d(TAG, "getCurrentUser", "jjjjj - isCreditFailed");
                        mUpdateTimeTask.setComplete();
                        // Setting mCancel as well as mComplete makes the next queued tick return
                        // at once instead of advancing to filtering; the failure dialog takes over
                        // from here.
                        mUpdateTimeTask.mCancel = true;
                        HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("REPORT_ERROR", category, SUBCATEGORY).build());
                        final HmApprovalProcessingFragment fragment = wFragment.get();
                        if (fragment != null) {
                            fragment.terminateProcessing();
                        }
                        EventBus.getDefault().post(new GenericEvent("CreditCheckFailure", "Invalid credit report returned.", user));
                        HmLog.d(TAG, "getCurrentUser", "jjjjj - still not complete - not verified or credit failed");
                    }
                }
            } else {
                onFailure(new HmException(HmApplication.getInstance().getResources().getString(R.string.hm_error_completing_your_request)));
            }
        }

        @Override
        public void onNotModified() {
        }

        /**
         * Cancels the task and, if the fragment is still alive, terminates its processing, erasing
         * saved progress. It then tracks SUBMIT_FAILED and posts the failure with no user, so the
         * standard dialog appears.
         */
        @Override
        public void onFailure(HmException ex) {
            HmLog.d(TAG, "getCurrentUser", "jjjjj - onFailure");
            mUpdateTimeTask.mCancel = true;
            if(wFragment != null) {
                final HmApprovalProcessingFragment fragment = wFragment.get();
                if(fragment != null) {
                    fragment.terminateProcessing();
                }
            }

            HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("SUBMIT_FAILED", category, SUBCATEGORY).build());
            EventBus.getDefault().post(new GenericEvent("CreditCheckFailure", ex.getDescription(), null));
            mUpdateTimeTask.setComplete();
        }
    }

    /**
     * Follow-up fetch after a successful submission; on success it only calls the fragment's
     * clearProcessing and leaves ending the credit stage to the polling refresh.
     */
    private static class GetCreditCurrentUserListener implements HmHttpManager.Listener<HmSelf> {
        private WeakReference<HmApprovalProcessingFragment> wFragment;
        public GetCreditCurrentUserListener(HmApprovalProcessingFragment fragment) {
            this.wFragment = new WeakReference<HmApprovalProcessingFragment>(fragment);
        }

        @Override
        public void onSuccess(HmSelf self, String tag, int maxAge) {
            HmLog.d(TAG, "getCurrentUser", "jjjjj - onSuccess");
            if(wFragment != null) {
                final HmApprovalProcessingFragment fragment = wFragment.get();
                if(fragment != null) {
                    fragment.clearProcessing();
                }
            }
        }

        @Override
        public void onNotModified() {

        }

        @Override
        public void onFailure(HmException ex) {
            HmLog.d(TAG, "getCurrentUser", "jjjjj - onFailure");

            EventBus.getDefault().post(new GenericEvent("CreditCheckFailure", ex.getDescription(), null));
            if(wFragment != null) {
                final HmApprovalProcessingFragment fragment = wFragment.get();
                if(fragment != null) {
                    fragment.mUpdateTimeTask.setComplete();
                    fragment.clearProcessing();
                }
            }
        }
    }

    /**
     * Created in onStart, which runs on the main thread, so it binds to the main Looper, and every
     * tick with its view updates and store writes runs there.
     */
    private static class TimerHandler extends Handler {}

    /**
     * A self-rescheduling tick. Each run does one stage action, saves the state, checks the time
     * limit, then posts itself again after mDuration ms unless it is done or cancelled. It holds
     * the fragment weakly, so the chain stops once the fragment is gone.
     */
    private static class UpdateTimeTask implements Runnable {

        /**
         * POLLING_TIMER_MS is the credit-stage tick and TIMER_MS the income and filtering tick.
         * MAX_MS limits the accumulated elapsedSeconds, which counts milliseconds, and
         * USER_POLLING_COUNT is the number of credit ticks between user refreshes.
         */
        private static final int POLLING_TIMER_MS = 1000;
        private static final int MAX_MS = 60000;
        private static final int USER_POLLING_COUNT = 7;
        private static final int TIMER_MS = 2000;

        /**
         * Delay before the next run, chosen by the stage just handled: 2000 ms after income or
         * filtering, 1000 ms during credit.
         */
        private int mDuration;
        /**
         * Counts credit ticks and resets to 0 when it reaches 7, so refreshes happen at credit
         * ticks 7, 14, 21 and so on.
         */
        private int mPollingCtr = 0;
        /**
         * Set by the listeners once the credit result is known; the credit stage advances on the
         * first tick that sees it, and setState clears it.
         */
        private boolean mComplete = false;
        WeakReference<HmApprovalProcessingFragment> wFragment;
        /**
         * Stored here, but run reschedules through fragment.mHandler, so after a stop/start it
         * uses the handler that onStart recreated.
         */
        private final Handler mHandler;
        HmApprovalProcessingState mProcessingState;

        /**
         * mCancel makes run return before doing anything, while mDone only blocks the reschedule
         * at the end of run; cleanUp sets both and startTimer clears both.
         */
        boolean mDone = false;
        boolean mCancel = false;
        /**
         * True until the first credit tick starts the credit pulse, so the later one-second ticks
         * do not restart it.
         */
        boolean mRunCreditAnimation = true;

        private int staticTracker;

        /**
         * A null state is replaced with a fresh one at step 0, so mProcessingState is non-null
         * after construction.
         */
        public UpdateTimeTask(HmApprovalProcessingFragment fragment, Handler handler, HmApprovalProcessingState state) {
            this.wFragment = new WeakReference<HmApprovalProcessingFragment>(fragment);
            this.mHandler = handler;
            this.mProcessingState = state;

            HmLog.d(TAG, "UpdateTimeTask-constructor", "jjjjj - state != null: " + (state != null));
            if (mProcessingState == null) {
                mProcessingState = new HmApprovalProcessingState();
            }

            HmLog.d(TAG, "UpdateTimeTask-constructor", "jjjjj - mStep: " + mProcessingState.step);

            staticTracker += 1;
            HmLog.d(TAG, "UpdateTimeTask-run", "jjjjj - staticTracker: " + staticTracker);

        }

        public void setComplete() {
            this.mComplete = true;
        }

        /**
         * Replaces the state and clears mComplete and mDone, so a resumed run waits for a new
         * credit result; mCancel is left to the caller, and startTimer clears it.
         */
        public void setState(HmApprovalProcessingState state) {
            this.mProcessingState = state;
            mComplete = false;
            this.mDone = false;
            HmLog.d(TAG, "UpdateTimeTask-setState", "jjjjj - mDone: false");
            HmLog.d(TAG, "UpdateTimeTask-setState", "jjjjj - state != null: " + (state != null));
            if (mProcessingState != null) {
                HmLog.d(TAG, "UpdateTimeTask-setState", "jjjjj - mStep: " + mProcessingState.step);
            }
        }

        @Override
        public void run() {

            HmLog.d(TAG, "UpdateTimeTask-run", "jjjjj - entered: ");

            if (mCancel) {
                //updateTimeTask was cancelled - probably shutting down
                return;
            }

            final HmApprovalProcessingFragment fragment = wFragment.get();
            if (fragment != null) {
                // A null state, as left by terminateProcessing, is replaced with a fresh one at
                // step 0.
                if (mProcessingState == null) {
                    mProcessingState = new HmApprovalProcessingState();
                }

                HmLog.d(TAG, "UpdateTimeTask-run", "jjjjj - mStep: " + mProcessingState.step);
                HmLog.d(TAG, "UpdateTimeTask-run", "jjjjj - mDone: " + mDone);
                // The previous set is captured before the switch reassigns mCurrentAnimatorSet, so
                // the cancel below stops the old pulse, not the new one.
                AnimatorSet currentAnimatorSet = fragment.mCurrentAnimatorSet;
                boolean cancelExistingAnimation = false;
                boolean runAnimation = true;

                // step is the stage shown this tick, read before the switch advances the state.
                // For example, at step 0 the income image pulses and the state moves to 1.
                int step = mProcessingState.step;
                switch (mProcessingState.step) {
                    // Income is a single tick: it moves to credit, adds 2000 to elapsedSeconds,
                    // and the next run comes 2000 ms later.
                    case INCOME_STEP:
                        HmLog.d(TAG, "UpdateTimeTask-run", "jjjjj - in income step - polling counter: " + mPollingCtr);
                        cancelExistingAnimation = true;
                        fragment.mCurrentAnimatorSet = fragment.mIncomeAnimatorSet;
                        mDuration = TIMER_MS;
                        mProcessingState.step += 1;
                        mProcessingState.elapsedSeconds += TIMER_MS;
                        break;
                    case CREDIT_STEP:
                        // With approval info complete, the credit stage polls every second and
                        // adds 1000 per tick. The submission happens once, because submitted
                        // persists in the saved state and a resume does not resubmit. Trace: after
                        // income (2000), 58 credit ticks reach 60000, which is not over the limit,
                        // so the timeout fires on tick 59 at 61000, after eight refreshes at ticks
                        // 7 through 56.
                        if (fragment.mApprovalComplete) {
                            HmLog.d(TAG, "UpdateTimeTask-run", "jjjjj - in credit step - approval complete ");
                            //tick down credit animation
                            mDuration = POLLING_TIMER_MS;
                            mPollingCtr += 1;
                            mProcessingState.elapsedSeconds += POLLING_TIMER_MS;

                            HmLog.d(TAG, "UpdateTimeTask-run", "jjjjj - in credit step - polling counter: " + mPollingCtr);
                            if (mRunCreditAnimation) {
                                HmLog.d(TAG, "UpdateTimeTask-run", "jjjjj - mRunCreditAnimation");
                                cancelExistingAnimation = true;
                                fragment.mCurrentAnimatorSet = fragment.mCreditAnimatorSet;
                                mRunCreditAnimation = false;
                            } else {
                                runAnimation = false;
                            }

                            if (!mProcessingState.submitted) {
                                HmLog.d(TAG, "UpdateTimeTask-run","jjjjj - submitting credit check");
                                HmApplication.getInstance().getRenterStatusManager().submitCreditCheck(new CreditCheckListener(fragment, fragment.mCategory));
                                mProcessingState.submitted = true;
                            }

                            // The state advances during this tick, but this tick still shows the
                            // credit step; filtering runs on the next tick, 1000 ms later.
                            if (mComplete) {
                                HmLog.d(TAG, "UpdateTimeTask-run", "jjjjj - mComplete: true");
                                mProcessingState.step += 1;
                            }

                            // The refresh answers asynchronously; its listener may set mComplete
                            // or mCancel, which a later tick then acts on.
                            if (mPollingCtr == USER_POLLING_COUNT) {
                                HmLog.d(TAG, "UpdateTimeTask-run", "jjjjj - calling refreshUser(): ");
                                fragment.refreshUser();
                                mPollingCtr = 0;
                            }
                            break;
                        } else {
                            // Without complete approval info, step becomes 2 in this tick and
                            // control falls into filtering, so the filter image pulses and the
                            // state ends the tick at 3.
                            HmLog.d(TAG, "UpdateTimeTask-run", "jjjjj - in credit step (bypass) -  approval incomplete ");
                            //bypass credit step
                            mProcessingState.step += 1;
                            step = mProcessingState.step;
                        }
                    case FILTERING_STEP:
                        //intentional fall through if not complete
                        HmLog.d(TAG, "UpdateTimeTask-run", "jjjjj - filtering step: ");
                        // Filtering is one 2000 ms tick that moves the state past 2; the tick
                        // after it lands in the default branch.
                        mDuration = TIMER_MS;
                        fragment.mCurrentAnimatorSet = fragment.mFilterAnimatorSet;
                        cancelExistingAnimation = true;
                        mProcessingState.step += 1;
                        mProcessingState.elapsedSeconds += TIMER_MS;
                        break;
                    default:
                        // Any step above 2 finishes: the store is cleared, processing is
                        // terminated and the Continue clear events are posted. Returning skips the
                        // save below, which would otherwise write the finished state back.
                        HmLog.d(TAG, "UpdateTimeTask-run", "jjjjj - default -  - calling terminateProcessing mDone = true: ");

                        mDone = true;
                        HmApplication.getInstance().getStoreManager().setApprovalProcessingState(null);
                        fragment.terminateProcessing();
                        EventBus.getDefault().post(new GenericEvent("ClearProcessingFragment", "Continue"));
                        EventBus.getDefault().post(new GenericEvent("BaseClearProcessingFragment","Continue"));
                        return;
                }

                // Only stage changes cancel the old pulse; the quiet credit ticks leave it
                // running.
                if (cancelExistingAnimation && currentAnimatorSet != null && currentAnimatorSet.isRunning()) {
                    currentAnimatorSet.cancel();
                    currentAnimatorSet.end();
                }

                HmLog.d(TAG, "UpdateTimeTask-run", "jjjjj - processStep: ");

                // runAnimation is false only on credit ticks after the first, so the credit pulse
                // starts once per entry into the stage.
                if (runAnimation) {fragment.processStep(step, fragment.mCurrentAnimatorSet);}
                // Saved every tick so onStart can resume from the latest step and elapsed time.
                HmApplication.getInstance().getStoreManager().setApprovalProcessingState(mProcessingState);

                final HmApprovalProcessingFragment newFragment = wFragment.get();
                HmLog.d(TAG, "UpdateTimeTask-run", "jjjjj - rechecking fragment == null : " + (newFragment == null));

                if (newFragment != null) {
                    HmLog.d(TAG, "UpdateTimeTask-run", "jjjjj - calling postDelayed : ");
                    HmLog.d(TAG, "UpdateTimeTask-run", "jjjjj - mHandler == null : " + (mHandler == null));
                    HmLog.d(TAG, "UpdateTimeTask-run", "jjjjj - fragment.mUpdateTimeTask == null : " + (fragment.mUpdateTimeTask == null));

                    if (mProcessingState != null) {
                        HmLog.d(TAG, "UpdateTimeTask-run", "jjjjj - mProcessingState.elapsedSeconds : " + mProcessingState.elapsedSeconds);
                        // Once accumulated ms exceed 60000, the run is marked done, tracked as
                        // TIMEOUT_ERROR and terminated, which erases saved progress. A
                        // CreditCheckTimeout event then makes the fragment show the timeout
                        // dialog.
                        if (mProcessingState.elapsedSeconds > MAX_MS) {
                            mDone = true;
                            HmLog.d(TAG, "UpdateTimeTask-run", "jjjjj - elapsedSeconds - calling cleanUp - mDone: true");

                            HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("TIMEOUT_ERROR", fragment.mCategory, SUBCATEGORY).build());
                            fragment.terminateProcessing();
                            EventBus.getDefault().post(new GenericEvent("CreditCheckTimeout"));
                        }

                        HmLog.d(TAG, "UpdateTimeTask-run", "jjjjj - before postDelay - mDone: " + mDone);
                        // No reschedule once done, or after onStop has nulled the handler;
                        // otherwise the fragment's task is posted again after mDuration, for
                        // example 1000 ms in the credit stage.
                        if (!mDone && fragment.mHandler != null) {
                            fragment.mHandler.postDelayed(fragment.mUpdateTimeTask, mDuration);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the credit failure dialog. With no user or an empty credit_report_errors list it uses
     * the standard two-button alert; otherwise it uses the scrollable dialog built from the user.
     * In both, skip terminates processing and posts Continue, and cancel terminates and posts
     * Back; the scrollable variant also attaches the user to the ClearProcessingFragment event.
     */
    private static class CreditCheckFailureRunnable implements Runnable {
        private WeakReference<HmApprovalProcessingFragment> wFragment;
        private final boolean mFromOnboarding;
        private HmUser mUser;

        public CreditCheckFailureRunnable(HmApprovalProcessingFragment fragment, HmUser user, boolean fromOnboarding) {
            this.wFragment = new WeakReference<HmApprovalProcessingFragment>(fragment);
            this.mFromOnboarding = fromOnboarding;
            this.mUser = user;
        }

        @Override
        public void run() {
            HmLog.d(TAG, "CreditCheckFailureRunnable", "t1357 - entering");

            final HmApprovalProcessingFragment fragment = wFragment.get();
            // No dialog once the fragment is no longer added to its activity; ClearInterrupt is
            // posted before either dialog is shown.
            if (fragment != null && fragment.isAdded()) {
                EventBus.getDefault().post(new GenericEvent("ClearInterrupt"));

                if (fragment != null) {
                    final Activity activity = fragment.getBaseActivity();
                    if (activity != null) {
                        // For example, the unverified-user path with two report errors gets the
                        // scrollable dialog, while failures raised from request errors carry a
                        // null user and always get the standard one.
                        if (mUser == null || mUser.getCredit_report_errors() == null || mUser.getCredit_report_errors().size() <= 0) {
                            fragment.showAlertDialog(fragment.mContainerId,HmApplication.getInstance().getString(R.string.hm_were_sorry),
                                    fragment.getString(R.string.hm_credit_check_failure_error_message),
                                    HmApplication.getInstance().getString(R.string.hm_skip),
                                    HmApplication.getInstance().getString(R.string.hm_cancel),
                                    new HmStandardAlertDialog.OnDialogClick() {
                                        @Override
                                        public void onClick() {
                                            fragment.terminateProcessing();

                                            EventBus.getDefault().post(new GenericEvent("ClearProcessingFragment", "Continue"));
                                            EventBus.getDefault().post(new GenericEvent("BaseClearProcessingFragment","Continue"));
                                        }
                                    }, new HmStandardAlertDialog.OnDialogClick() {
                                        @Override
                                        public void onClick() {
                                            fragment.terminateProcessing();

                                            EventBus.getDefault().post(new GenericEvent("ClearProcessingFragment", "Back"));
                                            EventBus.getDefault().post(new GenericEvent("BaseClearProcessingFragment","Back"));
                                        }
                                    }
                            );
                        } else {
                            HmCreditScrollableAlertDialog.newInstance(HmApplication.getInstance().getString(R.string.hm_were_sorry),
                                    mUser,
                                    HmApplication.getInstance().getString(R.string.hm_skip),
                                    HmApplication.getInstance().getString(R.string.hm_cancel),
                                    mFromOnboarding
                            ).setPositiveClick(new HmCreditScrollableAlertDialog.OnDialogClick() {
                                @Override
                                public void onClick() {
                                    fragment.terminateProcessing();

                                    EventBus.getDefault().post(new GenericEvent("ClearProcessingFragment", "Continue", mUser));
                                    EventBus.getDefault().post(new GenericEvent("BaseClearProcessingFragment", "Continue"));
                                }
                            }).setNegativeClick(new HmCreditScrollableAlertDialog.OnDialogClick() {
                                @Override
                                public void onClick() {
                                    fragment.terminateProcessing();

                                    EventBus.getDefault().post(new GenericEvent("ClearProcessingFragment", "Back", mUser));
                                    EventBus.getDefault().post(new GenericEvent("BaseClearProcessingFragment", "Back"));

                                }
                            }).show(activity);

                        }
                    }
                }
            }
        }
    }

    /**
     * Timeout dialog with a single OK button that terminates processing and posts Continue, so
     * after a timeout the flow moves forward, not back.
     */
    private static class CreditCheckTimeoutRunnable implements Runnable {
        private WeakReference<HmApprovalProcessingFragment> wFragment;
        public CreditCheckTimeoutRunnable(HmApprovalProcessingFragment fragment) {
            this.wFragment = new WeakReference<HmApprovalProcessingFragment>(fragment);
        }

        @Override
        public void run() {
            HmLog.d(TAG, "CreditCheckTimeoutRunnable", "t1357 - entering");
            final HmApprovalProcessingFragment fragment = wFragment.get();
            if (fragment != null && fragment.isAdded()) {
                EventBus.getDefault().post(new GenericEvent("ClearInterrupt"));
                fragment.showAlertDialog(fragment.mContainerId,HmApplication.getInstance().getString(R.string.hm_were_sorry),
                        "There was an error processing your information. Please try again later. (Or you can skip and browse based on your income.)",
                        HmApplication.getInstance().getString(R.string.hm_ok), new HmStandardAlertDialog.OnDialogClick() {
                            @Override
                            public void onClick() {
                                fragment.terminateProcessing();

                                EventBus.getDefault().post(new GenericEvent("ClearProcessingFragment", "Continue"));
                                EventBus.getDefault().post(new GenericEvent("BaseClearProcessingFragment","Continue"));
                            }
                        });
            }
        }
    }

}
