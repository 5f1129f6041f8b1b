/*
 * A base activity that hosts every subclass screen inside a shared layout, activity_base. Subclass
 * content goes into base_container, with left and right drawers, a counted processing overlay, and
 * alert dialogs that replace the container's content as back-stack fragments. Each resume runs a
 * chain of checks: network, then Play services, then the app version against the stored config. It
 * then requests a fresh config and may push an approval-processing fragment or update the user's
 * advertising id. onStart and onStop pair the EventBus and connectivity-receiver registrations,
 * and onResume and onPause toggle the application's foreground flag. The nested static listeners
 * hold the activity only through weak references.
 */
package com.ixvero.android.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmErrorDelegate;
import com.ixvero.android.lib.error.HmErrorManager;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.preloader.LoaderType;
import com.ixvero.android.lib.preloader.LoaderView;
import com.ixvero.android.lib.tracker.HmTrack;
import com.ixvero.android.lib.tracker.HmTracker;
import com.ixvero.android.lib.tracker.HmTrackerHelperInterface;
import com.ixvero.android.managers.config.HmConfig;
import com.ixvero.android.managers.config.HmConfigClient;
import com.ixvero.android.managers.core.HmNull;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.managers.login.HmSelf;
import com.ixvero.android.managers.login.HmUser;
import com.ixvero.android.managers.login.HmUserManager;
import com.ixvero.android.managers.state.HmActivityElement;
import com.ixvero.android.managers.state.HmStateManager;
import com.ixvero.android.managers.store.HmStoreManager;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.common.HmApprovalProcessingState;
import com.ixvero.android.ui.common.fragments.HmApprovalProcessingFragment;
import com.ixvero.android.ui.common.fragments.HmContactDialogFragment;
import com.ixvero.android.ui.common.interfaces.INetworkRestoredListener;
import com.ixvero.android.ui.common.interfaces.IPlayServicesRestoredListener;
import com.ixvero.android.ui.controls.HmTextView;
import com.ixvero.android.ui.controls.HmTrackingTextView;
import com.ixvero.android.ui.util.UiHelper;
import com.ixvero.android.ui.util.dialog.HmAlertDialog;
import com.ixvero.android.ui.util.dialog.HmStandardAlertDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implements the selected-fragment accessors of HmBackHandlerInterface and the tracking accessors
 * of HmTrackerHelperInterface. The fragment lives in a field here, while the tracking values live
 * on the HmApplication singleton, so they carry over between activities.
 */
@SuppressLint("Registered")
public class HmBaseActivity extends AppCompatActivity implements HmBackHandlerInterface, HmTrackerHelperInterface
{
  private static final String TAG = HmBaseActivity.class.getSimpleName();
  private static final int CUSTOMER_SERVICE_REQUEST_CODE = 1001;
  private static final int SETTINGS_LOGOUT_REQUEST_CODE = 975;
  public static final String LOGGING_OUT_KEY = "SETTINGS_LOGGING_OUT_KEY";
  private static final int PINCODE_REQUEST_CODE = 801;
  /**
   * Passed to showErrorDialogFragment in checkPlayServices as the request code for the Play
   * services resolution dialog.
   */
  private static final int PLAY_SERVICES_REQUEST_CODE = 753;
  /**
   * clearProcessingFragment pops with POP_BACK_STACK_INCLUSIVE, which stops at the most recent
   * entry with this name. If alerts shared the name, popping would stop at an alert entry rather
   * than at the processing fragment.
   */
  private static final String PROCESSING_TAG = "PROCESSING_TAG"; //specifically not ALERT_FRAGMENT_TAG
  /**
   * Every showAlertDialog variant uses this as both the fragment tag and the back-stack name, and
   * each one replaces whatever base_container currently holds.
   */
  public static final String ALERT_FRAGMENT_TAG = "ALERT_FRAGMENT_TAG";
  private static final String TAG_MENU_FRAGMENT = "menu fragment";
  /**
   * Only read in onCreate, where true skips binding every view field. A subclass must set it
   * before calling super.onCreate, and later calls that touch the drawer, loader or processing
   * views need those views bound.
   */
  protected boolean mExiting;
  private RelativeLayout mTopLayout;
  /**
   * Set by handleException to the dialog returned from the error manager, and cleared by
   * onFatalClickListener when the failure is recoverable.
   */
  private HmAlertDialog mFatalAlertDialog;
  protected LoaderView mLoaderView;

  /**
   * Read when the fatal dialog is clicked: true finishes the activity, false only dismisses the
   * dialog.
   */
  public boolean mUnrecoverableFailure;
  /**
   * The confirmation shown when back is pressed during approval processing; the ClearInterrupt
   * event or clearProcessingFragment dismisses it.
   */
  private HmAlertDialog mInterruptDialog;
  /**
   * Filled by handleNewActivity from the state manager's waiting entry, if there is one; otherwise
   * it keeps its previous value.
   */
  public HmActivityElement targetActivity;

  /**
   * Each listener is called on every successful resume check that follows a recorded network
   * failure. Listeners added here stay in the list for the life of the activity.
   */
  public final List<INetworkRestoredListener> networkListenerList = new ArrayList<>();
  public final List<IPlayServicesRestoredListener> playServicesListenerList = new ArrayList<>();
  protected RelativeLayout mProcessingLayout;
  private HmApprovalProcessingFragment mProcessingFragment;
  private FrameLayout mLeftMenuContainer;
  private FrameLayout mRightMenuContainer;
  private DrawerLayout mDrawerLayout;
  private HmBaseFragment selectedFragment;
  protected HmTextView mProcessingMessage;
  /**
   * Set whenever a network failure dialog is built, and reset after a resume check finds the
   * network up. This is what turns a later success into a restore notification.
   */
  private boolean mHadNetworkFailure;
  /**
   * Same role as mHadNetworkFailure, for Play services: set by showPlayServicesFailure, reset once
   * checkPlayServices returns -1.
   */
  private boolean mHadPlayServicesFailure;
  private HmAlertDialog mNetworkDialog;
  private HmAlertDialog mPlayServicesDialog;
  /**
   * True while the approval processing fragment is on the back stack; onBackPressed uses it to ask
   * for confirmation instead of leaving.
   */
  private boolean mShowingProcessing;
  private boolean mShowingInterrupt;
  /**
   * Set when the mandatory update dialog is shown. Nothing here resets it, so later config checks
   * skip the version test and onBackPressed finishes the activity.
   */
  private boolean mShowingVersionDialog;
  private int activityCount = 0;
  /**
   * Written by each resume and network check, and also by NetworkReceiver whenever a connectivity
   * broadcast arrives while the activity is started.
   */
  protected boolean mNetworkAvailable = true;
  /**
   * True only when checkPlayServices returned -1; the resolvable (0) and failed (1) results both
   * leave it false.
   */
  protected boolean mPlayServicesAvailable = true;
  /**
   * The application context, captured in onCreate and passed to the tracker by logEvent; it is
   * null until onCreate runs.
   */
  protected Context mCtx;
  /**
   * Taken from the application in onCreate; finish and handleNewActivity both dereference it, so
   * neither may run before onCreate.
   */
  public HmStateManager stateManager;
  /**
   * Appends without checking for duplicates; a listener added twice is notified twice on each
   * restore.
   */
  public void addRestoreNetworkListener(INetworkRestoredListener listener)
  {
    networkListenerList.add(listener);

  }

  /**
   * Appends without duplicate checks; every entry is called when Play services return after a
   * recorded failure.
   */
  public void addRestorePlayServicesListener(IPlayServicesRestoredListener listener)
  {
    playServicesListenerList.add(listener);
  }

  /**
   * onResume sets this back to true, so a subclass that disables events must do so again after
   * each resume.
   */
  private boolean eventsEnabled = true;
  /**
   * Replaced by a fresh instance in every onStart; onStop unregisters whichever instance is
   * current.
   */
  private NetworkReceiver receiver = new NetworkReceiver(this);

  public HmErrorManager.OnFatalClickListener getOnFatalClickListener()
  {
    return onFatalClickListener;
  }

  public void setOnFatalClickListener(HmErrorManager.OnFatalClickListener onFatalClickListener)
  {
    this.onFatalClickListener = onFatalClickListener;
  }

  /**
   * The default handler that handleException passes to the fatal dialog. On an unrecoverable
   * failure it finishes the activity. Otherwise it dismisses the dialog and drops the reference,
   * so dismissFatal has nothing left to act on.
   */
  private HmErrorManager.OnFatalClickListener onFatalClickListener = new HmErrorManager.OnFatalClickListener() {
    @Override
    public void OnClick() {
      if (mUnrecoverableFailure)
      {
        finish();
      }
      else{
        if(mFatalAlertDialog != null){
          mFatalAlertDialog.dismiss();
          mFatalAlertDialog = null;
        }
      }
    }
  };
  /**
   * When a subclass sets this to false, onResume and onPause leave the application's mInForeground
   * flag untouched.
   */
  public boolean mUpdateForegroundingFlag = true;

  @Override
  public void setSelectedFragment(HmBaseFragment selectedFragment)
  {
    this.selectedFragment = selectedFragment;
  }

  @Override
  public HmBaseFragment getSelectedFragment()
  {
    return selectedFragment;
  }

  // methods to retrieve tracking info from the application, so they may be
  // accessed from all activities and tracking works regardless of how
  // a page is entered
  @Override
  public String getTrackingKey()
  {
    return HmApplication.getInstance().getTrackingKey();
  }

  @Override
  public void setTrackingKey(String key)
  {
    HmApplication.getInstance().setTrackingKey(key);

  }

  @Override
  public String getTrackingPrefix()
  {
    return HmApplication.getInstance().getTrackingPrefix();
  }

  @Override
  public String getTrackingName(String prefix, String match)
  {
    return HmApplication.getInstance().getTrackingName(prefix, match);
  }

  @Override
  public String getTrackingName(String compositeName)
  {
    return HmApplication.getInstance().getTrackingName(compositeName);
  }


  public boolean isEventsEnabled()
  {
    return eventsEnabled;
  }

  public void setEventsEnabled(boolean enabled)
  {
    eventsEnabled = enabled;
  }

  /**
   * Sets up the shared frame before any subclass layout exists. A subclass that calls
   * setContentView after super.onCreate has its layout inflated into base_container, which exists
   * only once activity_base is set here. If the base layout were set through this class's
   * override, there would be no container to look up and the frame would be null.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    HmLog.d(TAG, "onCreate", "zyxwv - baseActivity entered");
    // Records the concrete subclass name, not HmBaseActivity, so crash reports identify the
    // screen.
    Crashlytics.setString("activity", getClass().getSimpleName());
    stateManager = HmApplication.getInstance().getStateManager();
    mCtx = HmApplication.getInstance().getApplicationContext();
    // Window features must be requested before any content view is set, so this call has to come
    // before the base layout is set.
    supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    HmLog.d(TAG, "onCreate", "zyxwv - in onCreate - calling setContent: ");
    super.setContentView(R.layout.activity_base); // preempt the setContentView because it's overridden within this class
    HmLog.d(TAG, "onCreate", "zyxwv - in onCreate - mExiting: ");
    if (!mExiting)
    {
      HmLog.d(TAG, "onCreate", "zyxwv - baseActivity - Entered" + " - class: " + this.getClass().getSimpleName());
      mProcessingLayout = (RelativeLayout) findViewById(R.id.hm_base_processing);
      mTopLayout = (RelativeLayout) findViewById(R.id.hm_base_top_container);
      mLoaderView = (LoaderView) findViewById(R.id.imageLoader);

      mLoaderView.initWithLoader(this);
      mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
      mLeftMenuContainer = (FrameLayout) findViewById(R.id.main_menu_container);
      mRightMenuContainer = (FrameLayout) findViewById(R.id.right_menu_container);
      // The drawers start locked closed; a subclass must call unlockMenu before either one can be
      // swiped open.
      mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

      mProcessingMessage = (HmTextView) findViewById(R.id.hm_processing_message);
      LayoutInflater inflator = LayoutInflater.from(this);

      View v = inflator.inflate(R.layout.titleview, null);

      // ================================================================
      // Get the text box reference and put the title into it
      HmTrackingTextView tv = (HmTrackingTextView)v.findViewById(R.id.action_bar_title);
      tv.setText(this.getTitle());

      // The page name comes from the manifest label of this activity. If the component lookup
      // fails, the exception is printed, pageName stays null, and logPage still runs with null.
      ActivityInfo activityInfo = null;
      try
      {
        activityInfo = getPackageManager().getActivityInfo(
                getComponentName(), PackageManager.GET_META_DATA);

      } catch (PackageManager.NameNotFoundException e)
      {
        e.printStackTrace();
      }

      String pageName = null;
      if (activityInfo != null)
      {
        pageName = activityInfo.loadLabel(getPackageManager()).toString();
      }
      // Runs on every create, so each new instance of a subclass logs a page view, including
      // re-creation after a configuration change.
      getTracker().logPage(this, pageName);

      mProcessingMessage = (HmTextView) findViewById(R.id.hm_processing_message);
      mDrawerLayout.addDrawerListener(drawerListener);
    }
  }

  /**
   * All four callbacks are empty, so attaching this listener in onCreate does not change how the
   * drawers behave.
   */
  DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener()
  {
    @Override
    public void onDrawerSlide(View drawerView, float slideOffset)
    {

    }

    @Override
    public void onDrawerOpened(View drawerView)
    {

    }

    @Override
    public void onDrawerClosed(View drawerView)
    {

    }

    @Override
    public void onDrawerStateChanged(int newState)
    {

    }
  };

  /**
   * Registration here pairs with the unregister in onStop. EventBus throws if the same subscriber
   * registers twice, so the two calls must stay balanced across start and stop.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    HmLog.d(TAG, "onStart", "zyxwv - baseActivity - Entered" + " - class: " + this.getClass().getSimpleName());
    HmApplication.getInstance().getStateManager().starting(getClass().getSimpleName());
    EventBus.getDefault().register(this);
    IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);    //accessing current network status
    // A new receiver is created on each start so that the instance registered here is the one
    // onStop unregisters.
    receiver = new NetworkReceiver(this);
    registerReceiver(receiver, filter);

  }

  /**
   * Dismisses any network or Play services dialog before the state is saved, so that no stale
   * dialog fragment is restored. The next resume re-runs the checks and shows a fresh dialog if
   * the problem remains.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    HmLog.d(TAG, "onSaveInstanceState", "yyyyy - Entered ");

    if (mNetworkDialog != null)
    {
      clearNetworkFailure();
    }

    if (mPlayServicesDialog != null)
    {
      clearPlayServicesFailure();
    }
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onStop()
  {
    HmLog.d(TAG, "onStop", "zyxwv - baseActivity - Entered" + " - class: " + this.getClass().getSimpleName());
    EventBus.getDefault().unregister(this);
    // TAG is the static HmBaseActivity name, so this cancels every request tagged with it,
    // including getConfig calls started by handleBaseOnResume in any subclass instance.
    HmApplication.getInstance().getHttpManager().cancelRequests(TAG);
    HmApplication.getInstance().getStateManager().stopping(getClass().getSimpleName());
    if (receiver != null)
    {
      unregisterReceiver(receiver);
    }
    super.onStop();
  }

  /**
   * handleNewActivity runs first so that targetActivity and the state manager are updated before
   * the checks, which may push fragments or show dialogs.
   */
  @Override
  protected void onResume()
  {
    super.onResume();
    HmLog.d(TAG, "onResume", "zyxwv - baseActivity entered");
    handleNewActivity();
    if ((HmApplication.getInstance() != null) && (mUpdateForegroundingFlag))
    {
      HmApplication.getInstance().mInForeground = true;
    }
    eventsEnabled = true;
    handleBaseOnResume();
  }

  /**
   * Runs the resume checks in order and stops at the first failure. With no network it shows the
   * retry dialog, whose Retry re-enters this method. Once connected, it notifies network listeners
   * if a failure was recorded, then checks Play services. Only when those are available does it
   * check the version, fetch the config and handle processing state and the advertising id, in
   * that order.
   */
  private void handleBaseOnResume()
  {
    HmLog.d(TAG, "handleBaseOnResume", "zyxwv - entered");
    mNetworkAvailable = Helper.isNetworkConnected();
    if (!mNetworkAvailable)
    {
      HmLog.d(TAG, "handleBaseOnResume", "zyxwv - mExitOnNoNetwork && !mNetworkAvailable");
      showBaseNetworkFailure();
    }
    else
    {
      // Listeners are notified only on the transition from a recorded failure to connected, not on
      // every resume.
      if (mHadNetworkFailure && (networkListenerList.size() > 0))
      {
        for (INetworkRestoredListener listener : networkListenerList)
        {
          listener.onNetworkAvailable();
        }
      }
      mHadNetworkFailure = false;
      HmLog.d(TAG, "OnResume", "zyxwv - before checking play services");
      int playStatus = checkPlayServices();
      // checkPlayServices returns -1 for success; 0 means Google's resolution dialog is showing
      // and 1 means our failure dialog is showing, so both are treated as unavailable.
      mPlayServicesAvailable = (playStatus == -1);
      HmLog.d(TAG, "OnResume", "zyxwv - play service status = " + playStatus);
      HmLog.d(TAG, "OnResume", "zyxwv - mPlayServicesAvailable = " + mPlayServicesAvailable);
      if (mPlayServicesAvailable)
      {
        if (mHadPlayServicesFailure && (playServicesListenerList.size() > 0))
        {
          for (IPlayServicesRestoredListener listener : playServicesListenerList)
          {
            listener.onPlayServicesRestored();
          }
        }
        mHadPlayServicesFailure = false;
        HmLog.d(TAG, "OnResume", "zyxwv - passed play services");
        // Checks against the cached config first. With no cached config, checkVersionAndInitialize
        // returns true and initializes nothing, so the flow continues and waits for the fresh
        // config.
        HmConfig config = getHmApplication().getStoreManager().getConfig();
        boolean versionOk = checkVersionAndInitialize(config, this);

        // Fetches a fresh config asynchronously. ConfigListener runs the version check again with
        // that result, so a newly raised minimum version can still block this resume after the
        // cached check passed.
        getHmApplication().getUserManager().getConfig(new ConfigListener(this), TAG);
        HmLog.d(TAG, "OnResume", "zyxwv - config called");
        if (versionOk)
        {
          String sClass = this.getClass().getSimpleName();
          HmLog.d(TAG, "OnResume", "zyxwv - check sub class for credit processing: " + sClass);
          // These screens are matched by simple class name and never get the processing fragment
          // or the advertising id update. Renaming one of those classes silently changes which
          // screens are excluded.
          if (!sClass.equals("HmHomeActivity") && !sClass.equals("HmGettingStartedActivity") && !sClass.equals("HmDispatcherActivity") && !sClass.equals("HmPushHandlerActivity") && !sClass.equals("HmOnboardingActivity") && !sClass.equals("HmProfileActivity"))
          {
            HmApprovalProcessingState state = null;
            HmUser user=HmApplication.getUser_2();
            HmLog.d(TAG, "OnResume", "zyxwv - baseActivity - getApprovalProcessingState");
            // Without a user id no stored state is read, so state stays null and the method moves
            // on to the advertising id check.
            if (HmApplication.getUserId_2() != null)
            {
              state = getStoreManager().getApprovalProcessingState(HmApplication.getUserId_2());
            }
            if (state != null)
            {

              // A step above 2 (for example 3) clears the stored state and returns early, which
              // also skips the advertising id update on this resume. Step 2 or lower shows the
              // processing fragment.
              if (state.step > 2)
              {
                HmApplication.getInstance().getStoreManager().setApprovalProcessingState(null);
                return;
              }
              else
              {
                HmLog.d(TAG, "onResume", "jjjjj - starting processing fragment");
                mShowingProcessing = true;
                mProcessingFragment = HmApprovalProcessingFragment.newInstance(true, true, state, "POPUP", false);

                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Replaces the base_container content with the processing fragment and records the
                // transaction under PROCESSING_TAG, so clearProcessingFragment can pop back to it.
                transaction.replace(R.id.base_container, mProcessingFragment, PROCESSING_TAG);
                transaction.addToBackStack(PROCESSING_TAG);
                transaction.commit();
              }
            }
            if(user!=null){
              HmLog.d(TAG, "OnResume", "xad12 - has user");
              String advertisingId = getUserManager().mAdvertisingId;
              HmLog.d(TAG, "OnResume", "xad12 - advertising id: "+advertisingId);
              // If the id is already known, a new HmUser carrying only the device id is sent as
              // the update, with a null listener. Otherwise acquireAdvertisingId is handed this
              // activity, and a later resume can then send the update.
              if(advertisingId!=null){
                HmUser userToUpdate = new HmUser();
                userToUpdate.setAndroid_device_id(advertisingId);
                HmLog.d(TAG, "OnResume", "xad12 - updating user");
                getUserManager().updateUser(userToUpdate, null);
              }
              else{
                getUserManager().acquireAdvertisingId(this);
              }
            }
            else{
              HmLog.d(TAG, "OnResume", "xad12 - no user available");
            }
          }
        }
      }
    }
  }

  /**
   * Retry drops the reference and reruns the full resume chain, which shows this dialog again if
   * Play services are still missing. Quit moves the whole task to the background without
   * finishing, and a back press inside the dialog finishes the activity.
   */
  private void showPlayServicesFailure(int playMessage)
  {
    mHadPlayServicesFailure = true;
    mPlayServicesDialog = HmAlertDialog.newInstance(getString(R.string.hm_were_sorry), getString(playMessage))
            .setPositiveText(getString(R.string.hm_retry))
            .setPositiveClick(new HmAlertDialog.OnDialogClick()
            {
              @Override
              public void onClick()
              {
                mPlayServicesDialog = null;
                handleBaseOnResume();
              }
            })
            .setNegativeText(getString(R.string.hm_quit))
            .setNegativeClick(new HmAlertDialog.OnDialogClick()
            {
              @Override
              public void onClick()
              {
                moveTaskToBack(true);
              }
            })
            .setDialogBackPressed(new HmAlertDialog.OnDialogBackPressed()
            {
              @Override
              public void backPressed()
              {
                finish();
              }
            })
            .show(this);
  }

  /**
   * Retry target for showNetworkFailure. It checks again and shows the same dialog with the same
   * options while the network is still down; once connected it does nothing, and restore listeners
   * are not called from here.
   */
  private void handleNetworkFailure(final boolean retry, final boolean showQuit, final boolean finishOnBackPressed)
  {
    HmLog.d(TAG, "handleNetworkFailure", "yyyyy - entered");
    mNetworkAvailable = Helper.isNetworkConnected();
    if (!mNetworkAvailable)
    {
      HmLog.d(TAG, "handleNetworkFailure", "yyyyy - mExitOnNoNetwork && !mNetworkAvailable");
      showNetworkFailure(retry, showQuit, finishOnBackPressed);
    }
  }


  /**
   * Shown only from handleBaseOnResume. Unlike showNetworkFailure, Retry reruns the whole resume
   * chain, so a successful retry notifies the restore listeners and continues to the Play services
   * and version checks.
   */
  private void showBaseNetworkFailure()
  {
    mHadNetworkFailure = true;
    mNetworkDialog = HmAlertDialog.newInstance(getString(R.string.hm_were_sorry), getString(R.string.hm_make_sure_you_are_connected))
            .setPositiveText(getString(R.string.hm_retry))
            .setPositiveClick(new HmAlertDialog.OnDialogClick()
            {
              @Override
              public void onClick()
              {
                mNetworkDialog = null;
                handleBaseOnResume();
              }
            })
            .setNegativeText(getString(R.string.hm_quit))
            .setNegativeClick(new HmAlertDialog.OnDialogClick()
            {
              @Override
              public void onClick()
              {
                moveTaskToBack(true);
              }
            })
            .setDialogBackPressed(new HmAlertDialog.OnDialogBackPressed()
            {
              @Override
              public void backPressed()
              {
                finish();
              }
            })
            .show(this);
  }


  /**
   * Returns true when the device is offline, meaning failure, after showing the network dialog;
   * returns false and shows nothing when connected.
   */
  public boolean checkNetworkAndShowError(boolean retry, boolean showQuit, boolean finishOnBackPressed)
  {
    boolean failure = false;
    mNetworkAvailable = Helper.isNetworkConnected();
    if (!mNetworkAvailable)
    {
      HmLog.d(TAG, "handleBaseOnResume", "yyyyy - mExitOnNoNetwork && !mNetworkAvailable");
      showNetworkFailure(retry, showQuit, finishOnBackPressed);
      failure = true;
    }

    return failure;
  }

  /**
   * The shorter overloads default showQuit to true. finishOnBackPressed defaults to false, and so
   * does retry when it is not given.
   */
  public boolean checkNetworkAndShowError()
  {
    return checkNetworkAndShowError(false, true, false);
  }

  public boolean checkNetworkAndShowError(boolean retry, boolean finishOnBackPressed)
  {
    return checkNetworkAndShowError(retry, true, finishOnBackPressed);
  }

  public boolean checkNetworkAndShowError(boolean retry)
  {
    return checkNetworkAndShowError(retry, true, false);
  }


  /**
   * The positive button reads Retry or Continue. With retry it rechecks and reshows until
   * connected; with Continue it only drops the reference. Quit is added only when showQuit is set.
   * A back press finishes the activity when finishOnBackPressed is set, and otherwise dismisses
   * the dialog.
   */
  private void showNetworkFailure(final boolean paramRetry, final boolean showQuit, final boolean finishOnBackPressed)
  {
    mHadNetworkFailure = true;
    mNetworkDialog = HmAlertDialog.newInstance(getString(R.string.hm_were_sorry), getString(R.string.hm_make_sure_you_are_connected));
    // the button reads 'retry' when retrying, otherwise 'continue'
    final int positiveStrId = paramRetry ? R.string.hm_retry : R.string.hm_continue;
    mNetworkDialog.setPositiveText(getString(positiveStrId))
            .setPositiveClick(new HmAlertDialog.OnDialogClick()
            {
              @Override
              public void onClick()
              {
                mNetworkDialog = null;
                if (paramRetry)
                {
                  handleNetworkFailure(paramRetry, showQuit, finishOnBackPressed);
                }
              }
            });
    if (showQuit)
    {
      mNetworkDialog.setNegativeText(getString(R.string.hm_quit))
              .setNegativeClick(new HmAlertDialog.OnDialogClick()
              {
                @Override
                public void onClick()
                {
                  moveTaskToBack(true);
                }
              });
    }
    mNetworkDialog.setDialogBackPressed(new HmAlertDialog.OnDialogBackPressed()
    {
      @Override
      public void backPressed()
      {
        if (finishOnBackPressed)
        {
          finish();
        }
        else
        {
          mNetworkDialog.dismissAllowingStateLoss();
        }
      }
    })
            .show(this);
  }

  /**
   * Returns false and does nothing when the processing fragment isn't showing. Otherwise it first
   * dismisses any open interrupt dialog, then pops the back stack inclusively to PROCESSING_TAG.
   * That pop also removes any entries added after the processing fragment, such as alerts.
   */
  private boolean clearProcessingFragment()
  {
    boolean returnValue = true;
    if(mShowingProcessing){
      if (mShowingInterrupt)
      {
        if (mInterruptDialog != null)
        {
          mInterruptDialog.dismissAllowingStateLoss();
        }
        mShowingInterrupt = false;
      }
      getFragmentManager().popBackStack(PROCESSING_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
      mShowingProcessing = false;
      mProcessingFragment = null;
    }
    else{
      returnValue = false;
    }
    return returnValue;
  }

  /**
   * Mirrors onResume: the foreground flag is cleared and failure dialogs are dismissed, so the
   * next resume decides afresh whether to show them.
   */
  @Override
  protected void onPause()
  {
    HmLog.d(TAG, "onPause", "zyxwv - Entered" + " - class: " + this.getClass().getSimpleName());
    if ((HmApplication.getInstance() != null) && (mUpdateForegroundingFlag))
    {
      HmApplication.getInstance().mInForeground = false;
    }
    HmLog.d(TAG, "onPause", "zyxwv - mNetworkDialog != null: " + (mNetworkDialog != null));
    HmLog.d(TAG, "onPause", "yxwvu - LocalBroadcastManager unregisterReceiver");
    if (mNetworkDialog != null)
    {
      clearNetworkFailure();
    }

    if (mPlayServicesDialog != null)
    {
      clearPlayServicesFailure();
    }

    super.onPause();
  }

  /**
   * Popping inclusively to the id of the first entry empties the entire back stack. With no
   * entries, nothing happens.
   */
  public void clearBackStack(){
    FragmentManager fragmentManager = this.getFragmentManager();
    if(fragmentManager.getBackStackEntryCount()>0){
      FragmentManager.BackStackEntry firstEntry = fragmentManager.getBackStackEntryAt(0);
      int id = firstEntry.getId();
      fragmentManager.popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
  }
  /**
   * Looks the dialog up by the fragment tag "alertDialog", not through mNetworkDialog. Returns
   * true only when such a fragment exists, and clears mNetworkDialog only in that case.
   * clearPlayServicesFailure uses the same tag, so either method dismisses whichever fragment
   * currently carries it.
   */
  private boolean clearNetworkFailure()
  {
    HmLog.d(TAG, "clearNetworkFailure", "yyyyy - mNetworkDialog != null: " + (mNetworkDialog != null));
    boolean dialogCleared = true;
    FragmentManager fragmentManager = getFragmentManager();
    DialogFragment alert = (DialogFragment) fragmentManager.findFragmentByTag("alertDialog");
    if (alert != null)
    {
      HmLog.d(TAG, "clearNetworkFailure", "yyyyy - popping network dialog off stack");
      alert.dismissAllowingStateLoss();
      mNetworkDialog = null;
    }
    else
    {
      dialogCleared = false;
    }

    return dialogCleared;
  }

  /**
   * Same lookup as clearNetworkFailure; returns false and leaves mPlayServicesDialog set when no
   * fragment is tagged "alertDialog".
   */
  private boolean clearPlayServicesFailure()
  {
    HmLog.d(TAG, "clearPlayServicesFailure", "yyyyy - mPlayServicesDialog != null: " + (mPlayServicesDialog != null));
    boolean dialogCleared = true;
    FragmentManager fragmentManager = getFragmentManager();
    DialogFragment alert = (DialogFragment) fragmentManager.findFragmentByTag("alertDialog");
    if (alert != null)
    {
      HmLog.d(TAG, "clearPlayServicesFailure", "yyyyy - popping play services dialog off stack");
      alert.dismissAllowingStateLoss();
      mPlayServicesDialog = null;
    }
    else
    {
      dialogCleared = false;
    }

    return dialogCleared;
  }


  /**
   * Returns -1 when Play services are available. It returns 0 when the error is user-resolvable
   * and Google's dialog was actually shown; cancelling that dialog then shows our own failure
   * dialog. It returns 1 after showing the failure dialog for every other case. Subclasses may
   * override it, and handleBaseOnResume treats only -1 as available.
   */
  protected int checkPlayServices()
  {
    HmLog.d(TAG, "checkPlayServices", "yyyyy - Checking play services");
    int status;
    GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
    int resultCode = googleAPI.isGooglePlayServicesAvailable(getApplicationContext());
    if (resultCode == ConnectionResult.SUCCESS)
    {
      HmLog.d(TAG, "checkPlayServices", "yyyyy - Checking play services - succeeded");
      status = -1; // we're good
    }
    else if (googleAPI.isUserResolvableError(resultCode) && googleAPI.showErrorDialogFragment(this, resultCode, PLAY_SERVICES_REQUEST_CODE, new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialogInterface)
      {
        showPlayServicesFailure(R.string.hm_play_services_required);
      }
    }))
    {
      HmLog.d(TAG, "checkPlayServices", "yyyyy - Checking play services - succeeded");
      status = 0;//this means we pass
    }
    else
    {
      HmLog.d(TAG, "checkPlayServices", "yyyyy - Checking play services - failed");
      showPlayServicesFailure(R.string.hm_play_services_failure);
      status = 1;
    }

    return status;
  }

  /**
   * Replaces the whole activity_base layout, not just the container. The view fields bound in
   * onCreate still point at views from the replaced layout.
   */
  public void setBaseContentView(int layoutResID)
  {
    super.setContentView(layoutResID);
  }

  /**
   * Inflates into base_container and attaches the result there, so a second call adds another
   * layout beside the first rather than replacing it.
   */
  @Override
  public void setContentView(int layoutResID)
  {

    FrameLayout frame = (FrameLayout) findViewById(R.id.base_container);
    getLayoutInflater().inflate(layoutResID, frame);
  }

  /**
   * Appends to base_container; the view must not already have a parent, or Android throws
   * IllegalStateException.
   */
  @Override
  public void setContentView(View view)
  {

    FrameLayout frame = (FrameLayout) findViewById(R.id.base_container);
    frame.addView(view);
  }

  public FrameLayout getContentView()
  {
    return (FrameLayout) findViewById(R.id.base_container);
  }

  public RelativeLayout getTopLayout()
  {
    return mTopLayout;
  }

  /**
   * prepareForActivityPause is empty in this class, so these overrides start activities exactly as
   * the superclass does.
   */
  @Override
  public void startActivity(Intent intent)
  {
    prepareForActivityPause();
    super.startActivity(intent);
  }

  /**
   * Uses a thumbnail scale-up animation only when the view already has a drawing cache; a null
   * view or missing cache falls back to a plain start. The two-argument startActivity is not
   * overridden here, which is why prepareForActivityPause is called explicitly at the top.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public void startActivityWithView(View view, Intent intent)
  {
    prepareForActivityPause();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && view != null && view.getDrawingCache() != null)
    {
      view.setDrawingCacheEnabled(true);
      Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
      Bundle bundle = ActivityOptions.makeThumbnailScaleUpAnimation(view, bitmap, 0, 0).toBundle();
      view.setDrawingCacheEnabled(false);
      startActivity(intent, bundle);
    }
    else
    {
      startActivity(intent);
    }
  }

  @Override
  public void startActivityForResult(Intent intent, int requestCode)
  {
    prepareForActivityPause();
    super.startActivityForResult(intent, requestCode);


  }

  private void prepareForActivityPause()
  {

  }

  /**
   * Same scheme as startActivityWithView. The three-argument startActivityForResult is not
   * overridden, so the hook is called here before either path.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public void startActivityForResultWithView(View view, Intent intent, int requestCode)
  {
    prepareForActivityPause();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && view != null && view.getDrawingCache() != null)
    {
      view.setDrawingCacheEnabled(true);
      Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
      Bundle bundle = ActivityOptions.makeThumbnailScaleUpAnimation(view, bitmap, 0, 0).toBundle();
      view.setDrawingCacheEnabled(false);
      startActivityForResult(intent, requestCode, bundle);
    }
    else
    {
      startActivityForResult(intent, requestCode);
    }
  }

  public void preventClicks(View view)
  {

  }

  /**
   * Events arrive only between onStart and onStop, on the posting thread under EventBus's default
   * mode. signalText must be non-null, since a switch on a null String throws
   * NullPointerException; unknown signals are ignored.
   */
  @Subscribe
  public void onEvent(final GenericEvent event)
  {
    switch (event.signalText)
    {
      case "ClearInterrupt":
      {
        if (mShowingInterrupt)
        {
          if (mInterruptDialog != null)
          {
            mInterruptDialog.dismissAllowingStateLoss();
          }
          mShowingInterrupt = false;
        }
        break;
      }
      case "BaseClearProcessingFragment":
      {
        clearProcessingFragment();
        break;
      }
      default:
      {
        break;
      }
    }
  }

  /**
   * LayoutInflater.inflate with a non-null root attaches the layout and returns the root. The
   * value returned here is therefore mLeftMenuContainer itself, not the inflated layout, and the
   * same holds for setRightMenuView.
   */
  public View setLeftMenuView(int resId)
  {
    View view = getLayoutInflater().inflate(resId, mLeftMenuContainer);
    return view;
  }

  public View setRightMenuView(int resId)
  {
    View view = getLayoutInflater().inflate(resId, mRightMenuContainer);
    return view;
  }

  /**
   * Unlocks both drawers at once; there is no per-side lock here.
   */
  public void unlockMenu()
  {
    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
  }

  protected DrawerLayout getDrawerLayout()
  {
    return mDrawerLayout;
  }

  /**
   * Each side is checked separately, so either drawer, or both, can be closed by one call.
   */
  public void closeDrawer()
  {
    if (mDrawerLayout.isDrawerOpen(Gravity.START))
    {
      mDrawerLayout.closeDrawer(Gravity.START);
    }

    if (mDrawerLayout.isDrawerOpen(Gravity.END))
    {
      mDrawerLayout.closeDrawer(Gravity.END);
    }
  }

  /**
   * Returns -1 when either version is missing or unparseable, 0 when the app is older than the
   * server minimum, and 1 when it is equal or newer. Up to four dot-separated parts are compared,
   * with missing parts treated as 0.
   */
  @SuppressLint("DefaultLocale")
  private int isMinimumVersionOk(String serverMinimumVersion, String appVersion)
  {
    int result;

    if (Helper.isNullorEmpty(serverMinimumVersion) || Helper.isNullorEmpty(appVersion))
    {
      result = -1;
    }
    else
    {
      // The app version must contain a space, so "2.9.1 (123)" passes but a bare "2.9.1" yields
      // -1. Only the text before the first space is compared.
      String[] versionName = appVersion.split(" "); //get rid of everything after white space
      if (versionName.length < 2)
      {
        result = -1;
      }
      else
      {
        String[] serverValues = serverMinimumVersion.split("\\.");
        String[] appValues = versionName[0].split("\\.");
        int atoms = 4;
        String adjustedServerVersion = "";
        String adjustedAppVersion = "";
        for (int x = 0; x < atoms; x++)
        {
          String serverVal;
          String appVal;
          if (x < serverValues.length)
          {
            serverVal = serverValues[x];
          }
          else
          {
            serverVal = "0";
          }

          if (x < appValues.length)
          {
            appVal = appValues[x];
          }
          else
          {
            appVal = "0";
          }

          if (!Helper.isInteger(serverVal) || !Helper.isInteger(appVal))
          {
            return -1;
          }

          // Each part is zero-padded to six digits so that string order matches numeric order. For
          // example, server "2.10" becomes 000002000010000000000000 and app "2.9.1" becomes
          // 000002000009000001000000. This holds only while every part fits in six digits.
          adjustedServerVersion += String.format("%06d", Integer.parseInt(serverVal));
          adjustedAppVersion += String.format("%06d", Integer.parseInt(appVal));

        }
        HmLog.d(TAG, "isMinimumVersionOk", "CVER1 - App version: " + adjustedAppVersion);
        HmLog.d(TAG, "isMinimumVersionOk", "CVER1 - Server version: " + adjustedServerVersion);
        // In the example above, the app string sorts lower at the second part, 000009 against
        // 000010, so the result is 0 and the update is mandatory.
        if(adjustedAppVersion.compareTo(adjustedServerVersion)<0){
          result = 0;
        }
        else{
          result = 1;
        }

      }
    }

    return result;
  }

  /**
   * Returns false only when this call shows the mandatory update dialog. Any result below 1
   * triggers it, including -1 for an unparseable version, while a null config returns true
   * untouched. Exceptions during the version test are swallowed and the return stays true. For any
   * non-null config, the three initializers run even when the dialog was just shown.
   */
  private boolean checkVersionAndInitialize(HmConfig config, final HmBaseActivity context)
  {
    boolean returnValue = true;
    if(config!=null)
    {
      // Because mShowingVersionDialog is never reset, the second call per resume (from
      // ConfigListener) skips the test after the first one has shown the dialog, but still re-runs
      // the initializers.
      if(!mShowingVersionDialog){
        try{
          HmConfigClient client = config.getEnvironment().getClient();
          String currentVersion = HmApplication.getInstance().getAppVersionName();
          if(context.isMinimumVersionOk(client.getMinimum_version(), currentVersion)<1){
            mShowingVersionDialog = true;
            // Goes through the five-argument overload, which commits with commit() rather than
            // allowing state loss. Update opens the store and finishes, and back also finishes, so
            // the user can't continue past this dialog.
            context.showAlertDialog(HmApplication.getInstance().getString(R.string.hm_were_sorry),
                context.getString(R.string.hm_mandatory_update),
                context.getString(R.string.hm_update), new HmStandardAlertDialog.OnDialogClick()
                {
                  @Override
                  public void onClick()
                  {
                    HmBaseActivity.launchPlayStore(context);
                    HmLog.d(TAG, "checkVersionAndInitialize", "CVER1 - calling finish");
                    context.finish();
                  }
                },
                new HmStandardAlertDialog.OnDialogBackPressed()
                {
                  @Override
                  public void backPressed()
                  {
                    HmLog.d(TAG, "checkVersionAndInitialize", "CVER1 - calling finish from backpressed");
                    context.finish();
                  }
                }
            );
            returnValue = false;
          }
        }
        catch(Exception e)
        {
        }
      }
      HmApplication.getInstance().getOnboardingManager().initializeMarkets();
      HmApplication.getInstance().getRenterStatusManager().initializeVerificationRequired();
      HmApplication.getInstance().getStoreManager().initializeDefinitions(false);
    }
    return returnValue;
  }

  protected static void launchPlayStore(HmBaseActivity baseActivity)
  {
    String playLink = Helper.getRateLink(baseActivity);
    launchStore(playLink, baseActivity);
  }

  /**
   * Opens the link in a new task without a history entry. The call goes through this class's
   * startActivity override, so the pause hook runs as it does for any other start.
   */
  protected static void launchStore(String link, HmBaseActivity baseActivity)
  {
    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    baseActivity.startActivity(browserIntent);
  }



  public HmApplication getHmApplication()
  {
    return ((HmApplication) HmApplication.getInstance());
  }

  /**
   * Reports the exception to the application, then asks the error manager for a fatal dialog wired
   * to onFatalClickListener. Any exception from presenting the dialog is printed rather than
   * rethrown. Each call overwrites mFatalAlertDialog.
   */
  public void handleException(Exception ex)
  {
    handleException(ex, null);
  }

  public void handleException(Exception ex, String additionalMessage)
  {
    if (getHmApplication() != null)
    {
      getHmApplication().handleException(ex);
      try
      {
        mFatalAlertDialog = getHmApplication().getErrorManager().presentFatalDialog(HmBaseActivity.this, ex, additionalMessage, onFatalClickListener);
      }catch(Exception e){
        e.printStackTrace();
      }
    }
  }

  /**
   * Dismisses without clearing the reference, so a later call dismisses the same dialog object
   * again.
   */
  protected void dismissFatal(){
    if(mFatalAlertDialog != null){
      mFatalAlertDialog.dismiss();
    }
  }

  // put in back arrow here for now
  public void onNavigationPressed()
  {
    // Goes through the finish override, so the state manager entry for this class is popped as
    // well.
    finish();
  }

  /**
   * These getters cast getApplication(), so the manifest application must be an HmApplication or
   * they throw ClassCastException.
   */
  protected HmStoreManager getStoreManager()
  {
    return ((HmApplication) getApplication()).getStoreManager();
  }



  protected HmStateManager getStateManager()
  {
    return ((HmApplication) getApplication()).getStateManager();
  }


  protected HmUserManager getUserManager()
  {
    return ((HmApplication) getApplication()).getUserManager();
  }

  // hooks for activity-level progress handling; no behaviour in the base class

  public void showActivityProgress(boolean showPreviouslyActiveProgress)
  {

  }

  public void clearActivityProgress()
  {

  }

  /**
   * Does nothing when the view is null or not attached to a window, since there is then no window
   * token to hide against.
   */
  public void hideKeyboard(View v)
  {
    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    if (v != null && v.getWindowToken() != null)
    {
      imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

  }

  /**
   * Counts outstanding processing requests: the overlay appears on the first start and hides when
   * the count returns to zero. It is public, so callers outside this class can change it directly.
   */
  public int processingCount = 0;
  private final Object processingLock = new Object();

  /**
   * Forces the count to zero and hides the overlay regardless of how many starts are outstanding;
   * later clears clamp at zero instead of going negative.
   */
  public void restartProcessing()
  {
    processingCount = 0;
    HmLog.d(TAG, "restartProcessing", "y2222 - set processing count to 0: ");
    mProcessingLayout.setVisibility(View.INVISIBLE);
    if (mLoaderView != null)
    {
      if (mLoaderView.getBackground() != null){
        ((AnimationDrawable) (mLoaderView.getBackground())).stop();
      }
    }
  }

  /**
   * Does nothing once the activity is finishing or destroyed, leaving the count unchanged.
   * Example: start, start, clear leaves the count at 1 and the overlay visible. A second clear
   * reaches 0 and hides it, and an extra clear would give -1, which is clamped back to 0.
   */
  public void setProcessingOnMainThread(final boolean value, final String message, LoaderType loaderType)
  {
    if (!isDestroyed() && !isFinishing()) {
      if (value)
      {
        AnimationDrawable animationDrawable = UiHelper.getPreloaderDrawable(this, loaderType);
        // The count rises only when the loader view and the drawable both exist, so a start that
        // gets no drawable has no matching increment, though its clear still decrements.
        if ((mLoaderView != null) && (animationDrawable != null))
        {
          HmLog.d(getClass().getSimpleName(), "setProcessingOnMainThread", "y2222 - showing - processing count: " + processingCount);
          processingCount++;
          HmLog.d(getClass().getSimpleName(), "setProcessingOnMainThread", "y2222 - processing count after increment: " + processingCount);
          // Only the first start sets the drawable and message; nested starts just increase the
          // count, and their messages are never displayed.
          if (processingCount <= 1)
          {
            mLoaderView.setBackground(animationDrawable);
            animationDrawable.start();
            mProcessingMessage.setText((message));
            mProcessingLayout.setVisibility(View.VISIBLE);
          }
        }
      }
      else
      {

        HmLog.d(getClass().getSimpleName(), "setProcessingOnMainThread", "y2222 - processing count before decrement: " + processingCount);
        processingCount--;
        HmLog.d(getClass().getSimpleName(), "setProcessingOnMainThread", "y2222 - processing count after decrement: " + processingCount);
        if (processingCount <= 0)
        {
          processingCount = 0;
          HmLog.d(getClass().getSimpleName(), "setProcessingOnMainThread", "y2222 - hiding - processing count: " + processingCount);
          mProcessingLayout.setVisibility(View.INVISIBLE);
          if (mLoaderView != null)
          {
            if (mLoaderView.getBackground() != null){
              ((AnimationDrawable) (mLoaderView.getBackground())).stop();
            }
          }
        }
      }
    }
  }


  // we need to make sure we're on the UI thread before setting progress
  public void setProcessing(boolean value, String message, LoaderType loaderType)
  {
    // View changes must happen on the UI thread, so calls from other threads are posted through
    // runOnUiThread and take effect later, not before this method returns.
    if (Looper.getMainLooper().getThread() == Thread.currentThread())
    {
      setProcessingOnMainThread(value, message, loaderType);
    }
    else
    {
      ProcessingRunnable processingRunnable = new ProcessingRunnable(this, value, message, loaderType);
      runOnUiThread(processingRunnable);
    }
  }

  public void setProcessing(boolean value, String message)
  {
    setProcessing(value, message, LoaderType.SPIN_AND_FADE);
  }

  public void startProcessing(String message, LoaderType loaderType)
  {
    setProcessing(true, message, loaderType);
  }

  public void startProcessing(String message)
  {
    startProcessing(message, LoaderType.SPIN_AND_FADE);
  }

  public void startProcessing()
  {
    startProcessing(getString(R.string.hm_loading), LoaderType.SPIN_AND_FADE);
  }

  /**
   * A null message and loaderType are fine here, because the hide branch reads neither.
   */
  public void clearProcessing()
  {
    setProcessing(false, null, null);
  }

  /**
   * Replacing base_container removes its current fragments, such as the processing fragment, and
   * records them on the back stack, so back brings them back. commit() throws
   * IllegalStateException after onSaveInstanceState, unlike the other variants. Returns null when
   * the activity is finishing or destroyed.
   */
  public HmStandardAlertDialog showAlertDialog(String title, String message, String positiveButtonText, String negativeButtonText, HmStandardAlertDialog.OnDialogClick positiveButtonClick, HmStandardAlertDialog.OnDialogClick negativeButtonClick, HmStandardAlertDialog.OnDialogBackPressed onDialogBackPressed)
  {
    HmStandardAlertDialog dialog = null;
    if (!isDestroyed() && !isFinishing()) {
      FragmentManager fragmentManager = getFragmentManager();
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      dialog = HmStandardAlertDialog.newInstance(title, message, positiveButtonText, negativeButtonText);
      dialog.setPositiveClick(positiveButtonClick);
      dialog.setNegativeClick(negativeButtonClick);
      dialog.setDialogBackPressed(onDialogBackPressed);
      transaction.setCustomAnimations(R.animator.hm_oa_fade_in, R.animator.hm_oa_fade_out);
      transaction.replace(R.id.base_container, dialog, ALERT_FRAGMENT_TAG);
      if (!isDestroyed() && !isFinishing()) {
        transaction.addToBackStack(ALERT_FRAGMENT_TAG);
        transaction.commit();
      } else {
        dialog = null;
      }
    }
    return dialog;
  }

  /**
   * Same as the seven-argument form, but with no back-press handler and committing with
   * commitAllowingStateLoss, so it also works after state is saved.
   */
  public HmStandardAlertDialog showAlertDialog(String title, String message, String positiveButtonText, String negativeButtonText, HmStandardAlertDialog.OnDialogClick positiveButtonClick, HmStandardAlertDialog.OnDialogClick negativeButtonClick)
  {
    HmStandardAlertDialog dialog = null;
    if (!isDestroyed() && !isFinishing()) {
      FragmentManager fragmentManager = getFragmentManager();
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      dialog = HmStandardAlertDialog.newInstance(title, message, positiveButtonText, negativeButtonText);
      dialog.setPositiveClick(positiveButtonClick);
      dialog.setNegativeClick(negativeButtonClick);
      transaction.setCustomAnimations(R.animator.hm_oa_fade_in, R.animator.hm_oa_fade_out);
      transaction.replace(R.id.base_container, dialog, ALERT_FRAGMENT_TAG);
      if (!isDestroyed() && !isFinishing()) {
        transaction.addToBackStack(ALERT_FRAGMENT_TAG);
        transaction.commitAllowingStateLoss();
      } else {
        dialog = null;
      }
    }
    return dialog;
  }

  /**
   * Same body as the six-argument showAlertDialog: both commit allowing state loss and both return
   * null once the activity is finishing or destroyed.
   */
  public HmStandardAlertDialog showAlertDialogAllowingDataLoss(String title, String message, String positiveButtonText, String negativeButtonText, HmStandardAlertDialog.OnDialogClick positiveButtonClick, HmStandardAlertDialog.OnDialogClick negativeButtonClick)
  {
    HmStandardAlertDialog dialog = null;
    if (!isDestroyed() && !isFinishing()) {
      FragmentManager fragmentManager = getFragmentManager();
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      dialog = HmStandardAlertDialog.newInstance(title, message, positiveButtonText, negativeButtonText);
      dialog.setPositiveClick(positiveButtonClick);
      dialog.setNegativeClick(negativeButtonClick);
      transaction.setCustomAnimations(R.animator.hm_oa_fade_in, R.animator.hm_oa_fade_out);
      transaction.replace(R.id.base_container, dialog, ALERT_FRAGMENT_TAG);
      if (!isDestroyed() && !isFinishing()) {
        transaction.addToBackStack(ALERT_FRAGMENT_TAG);
        transaction.commitAllowingStateLoss();
      } else {
        dialog = null;
      }
    }
    return dialog;
  }

  /**
   * The convenience overloads pass null for the negative text and click. Only the overload with
   * onDialogBackPressed reaches the commit() variant.
   */
  public HmStandardAlertDialog showAlertDialog(String title, String message, String positiveButtonText, HmStandardAlertDialog.OnDialogClick positiveButtonClick)
  {
    return showAlertDialog(title, message, positiveButtonText, null, positiveButtonClick, null);
  }

  public HmStandardAlertDialog showAlertDialog(String title, String message, String positiveButtonText, HmStandardAlertDialog.OnDialogClick positiveButtonClick, HmStandardAlertDialog.OnDialogBackPressed onDialogBackPressed)
  {
    return showAlertDialog(title, message, positiveButtonText, null, positiveButtonClick, null, onDialogBackPressed);
  }

  public HmStandardAlertDialog showAlertDialog(String title, String message, String positiveButtonText)
  {
    return showAlertDialog(title, message, positiveButtonText, null, null, null);
  }

  public HmStandardAlertDialog showAlertDialogAllowingDataLoss(String title, String message, String positiveButtonText, HmStandardAlertDialog.OnDialogClick positiveButtonClick)
  {
    return showAlertDialogAllowingDataLoss(title, message, positiveButtonText, null, positiveButtonClick, null);
  }

  /**
   * Shown as a DialogFragment under the tag "ContactFragment", outside base_container and the back
   * stack.
   */
  protected void launchContactDialog(Context context, HmListing listing, boolean fromTour, String category, String subCategory, boolean showTour)
  {
    FragmentManager fm = getFragmentManager();
    HmContactDialogFragment.newInstance(context, listing, fromTour, category, subCategory, showTour)
            .show(fm, "ContactFragment");
  }

  public HmTracker getTracker()
  {
    return HmApplication.getInstance().getTracker();
  }

  /**
   * Uses mCtx, which is set in onCreate; a call before that passes a null context to the tracker.
   */
  public void logEvent(HmTrack event)
  {
    HmApplication.getInstance().getTracker().logEvent(mCtx, event);
  }

  /**
   * Each returning result calls clearProcessing once, which decrements the processing count by one
   * rather than resetting it.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    super.onActivityResult(requestCode, resultCode, intent);
    // clear any processing indicator still showing when returning from another activity
    HmLog.d(TAG, "onActivityResult", "zyxwv - entering: ");
    clearProcessing();
  }

  /**
   * The window ignores all touches until restoreTouchEvents clears the flag; nothing here restores
   * it automatically.
   */
  public void blockTouchEvents()
  {
    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
  }

  public void restoreTouchEvents()
  {
    this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
  }

  /**
   * Holds the activity weakly so a registered receiver doesn't keep it alive. It only updates
   * mNetworkAvailable and shows no dialog, treating any non-null active network as available even
   * if it isn't connected yet.
   */
  public static class NetworkReceiver extends BroadcastReceiver
  {
    private WeakReference<HmBaseActivity> wActivity;

    public NetworkReceiver(HmBaseActivity activity)
    {
      wActivity = new WeakReference<>(activity);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      if(wActivity != null)
      {
        HmBaseActivity activity = wActivity.get();
        if(activity != null){
          ConnectivityManager conn = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
          NetworkInfo networkInfo = conn.getActiveNetworkInfo();
          // no active network means no connection
          activity.mNetworkAvailable = (networkInfo != null);
        }
      }
    }
  }

  @Override
  public void onTrimMemory(int level)
  {
    super.onTrimMemory(level);
    HmLog.d(TAG, "onTrimMemory", "eeeee - level: " + level);
    HmLog.d(TAG, "onTrimMemory", "eeeee - glide clear - level: " + level);

    // Passes the system's trim level straight to Glide, which decides how much of its cache to
    // release.
    Glide.get(this).trimMemory(level);
  }

  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
    HmLog.d(TAG, "onLowMemory", "eeeee - clearing glide ");
    Glide.get(this).clearMemory();
    HmLog.d(TAG, "onLowMemory", "eeeee - clearing requestQueue ");
    // Besides clearing Glide's memory cache, this drops every queued HTTP request, not only this
    // activity's.
    HmApplication.getInstance().getHttpManager().clearAllRequestQueue();
  }

  /**
   * Cancels requests keyed by this activity instance, whereas onStop cancels by the shared TAG. It
   * then unbinds drawables under base_container and asks for a collection, which the runtime may
   * ignore.
   */
  @Override
  protected void onDestroy()
  {
    HmLog.d(TAG, "onDestroy", "zyxwv - baseActivity - Entered");
    HmLog.d(TAG, "onDestroy", "class: " + this.getClass().getName());
    super.onDestroy();
    (((HmApplication) getApplication()).getHttpManager()).cancelRequests(this);
    Helper.unbindDrawables(getContentView());
    Runtime.getRuntime().gc();
  }

  /**
   * Checks in priority order: the network dialog, then the version dialog, then the Play services
   * dialog, then the processing fragment, and finally default back handling. The first three
   * finish the activity. During processing, a confirmation appears where No keeps processing and
   * Yes finishes. A new confirmation is built on every press while processing.
   */
  @Override
  public void onBackPressed()
  {
    // If no fragment is tagged "alertDialog", clearNetworkFailure returns false and the press
    // falls through to the later checks even though mNetworkDialog is set.
    if ((mNetworkDialog != null) && clearNetworkFailure())
    { // check this first.
      HmLog.d(TAG, "onBackPressed", "yyyyy - clearNetworkFailure was true - finish");
      finish();
    }
    else if (mShowingVersionDialog)
    {
      HmLog.d(TAG, "onBackPressed", "yyyyy - showing version dialog - finish");
      finish();
    }
    else if ((mPlayServicesDialog != null) && clearPlayServicesFailure())
    {
      HmLog.d(TAG, "onBackPressed", "yyyyy - clearPlayServicesFailure was true - finish");
      finish();
    }
    else if (mShowingProcessing)
    {
      mShowingInterrupt = true;
      mInterruptDialog = HmAlertDialog.newInstance(getString(R.string.hm_pre_approval_processing), getString(R.string.hm_preapproval_processing_exit_message))
              .setPositiveText(getString(R.string.hm_no))
              .setPositiveClick(new HmAlertDialog.OnDialogClick()
              {
                @Override
                public void onClick()
                {
                  mShowingInterrupt = false;
                }
              })
              .setNegativeText(getString(R.string.hm_yes))
              .setNegativeClick(new HmAlertDialog.OnDialogClick()
              {
                @Override
                public void onClick()
                {
                  finish();
                }
              })
              .show(this);
    }
    else
    {
      HmLog.d(TAG, "onBackPressed", "efghi - calling super.onBackPressed");
      super.onBackPressed();
    }
  }

  /**
   * Every finish, including those from dialog handlers, pops this class's entry from the state
   * manager before the activity ends.
   */
  @Override
  public void finish()
  {
    popOffStack();
    super.finish();
  }

  private void popOffStack(){
    // Entries are identified by simple class name, so two live instances of the same subclass
    // share one key.
    stateManager.popActivity(getClass().getSimpleName());
  }
// Manage activities so we always have their startup parameters

  public void handleNewActivity()
  {
    //If there is an activity already waiting, use it.
    HmActivityElement peekActivity  = stateManager.peekActivity();
    if(peekActivity != null){
      targetActivity = peekActivity;
    }
    // The peek comes first, so targetActivity holds whatever entry was waiting before this call
    // hands over the class name and launch intent.
    stateManager.handleNewActivity(getClass().getSimpleName(), getIntent());
  }

  /**
   * Posted by setProcessing from background threads. If the activity has been collected by the
   * time it runs, the update is skipped and the count stays unchanged.
   */
  private static class ProcessingRunnable implements Runnable
  {
    private final WeakReference<HmBaseActivity> mActivity;
    private final boolean processing;
    private final String message;
    private final LoaderType loaderType;

    public ProcessingRunnable(HmBaseActivity activity, boolean processing, String message, LoaderType loaderType)
    {
      mActivity = new WeakReference<>(activity);
      this.processing = processing;
      this.message = message;
      this.loaderType = loaderType;
    }

    public void run()
    {
      HmBaseActivity baseActivity = mActivity.get();
      if (baseActivity != null)
      {
        baseActivity.setProcessingOnMainThread(processing, message, loaderType);
      }
    }

  }

    /**
     * Supplies error text to the error manager: a fixed title, mMessage as the body (null until a
     * caller sets it) and an OK button. Every code-based lookup returns null and the dialog view
     * id is 0. Resources are read from the application instance when the delegate is constructed.
     */
    public static class ExceptionDelegate implements HmErrorDelegate
    {
      Resources resources = HmApplication.getInstance().getResources();
      public String mMessage;

      @Override
      public void exceptionPresented(HmErrorManager mgr, HmException exception)
      {
      }

      @Override
      public String stringForKey(HmErrorManager mgr, String key)
      {
        return null;
      }

      @Override
      public String titleForException(HmErrorManager mgr, HmException exception)
      {
        return resources.getString(R.string.hm_were_sorry);
      }

      @Override
      public String messageForException(HmErrorManager mgr, HmException exception)
      {
        return mMessage;
      }

      @Override
      public String buttonTextForException(HmErrorManager mgr, HmException exception)
      {
        return resources.getString(R.string.hm_ok);
      }

      @Override
      public String titleForCode(HmErrorManager mgr, int code)
      {
        return null;
      }

      @Override
      public String descriptionforCode(HmErrorManager mgr, int code)
      {
        return null;
      }

      @Override
      public String recoverySuggestionForCode(HmErrorManager mgr, int code)
      {
        return null;
      }

      @Override
      public int dialogViewForException(HmErrorManager mgr, HmException exception)
      {
        return 0;
      }
    }


  /**
   * All callbacks are empty; subclasses override them and read wContext, which returns null once
   * the activity has been collected.
   */
  public static class GenericSelfReturnListener<XActivityType extends HmBaseActivity> implements HmHttpManager.Listener<HmSelf>
  {
    protected final WeakReference<XActivityType> wContext;



    public GenericSelfReturnListener(XActivityType context)
    {
      this.wContext = new WeakReference<>(context);
    }

    @Override
    public void onSuccess(HmSelf object, String causeId, int statusCode)
    {
    }

    @Override
    public void onNotModified()
    {

    }

    @Override
    public void onFailure(HmException ex)
    {

    }
  }


  /**
   * Same empty-callback pattern for requests that return HmNull; overrides must null-check
   * wContext.get().
   */
  public static class GenericNullReturnListener<XActivityType extends HmBaseActivity> implements HmHttpManager.Listener<HmNull>
  {
    protected final WeakReference<XActivityType> wContext;

    public GenericNullReturnListener(XActivityType context)
    {
      this.wContext = new WeakReference<>(context);
    }

    @Override
    public void onSuccess(HmNull object, String causeId, int statusCode)
    {

    }

    @Override
    public void onNotModified()
    {

    }

    @Override
    public void onFailure(HmException ex)
    {

    }

  }

  /**
   * Fragment counterpart of GenericNullReturnListener; wFragment.get() may be null once the
   * fragment is gone.
   */
  public static class GenericNullReturnFragmentListener<XFragmentType extends HmBaseFragment> implements HmHttpManager.Listener<HmNull>
  {
    protected final WeakReference<XFragmentType> wFragment;

    public GenericNullReturnFragmentListener(XFragmentType fragment)
    {
      this.wFragment = new WeakReference<>(fragment);
    }

    @Override
    public void onSuccess(HmNull object, String causeId, int statusCode)
    {

    }

    @Override
    public void onNotModified()
    {

    }

    @Override
    public void onFailure(HmException ex)
    {

    }

  }

  /**
   * Receives the fresh config requested on every resume and does nothing if the activity has been
   * collected.
   */
  public static class ConfigListener implements HmUserManager.Listener<HmConfig>
  {
    private final WeakReference<HmBaseActivity> wContext;

    public ConfigListener(HmBaseActivity context)
    {
      this.wContext = new WeakReference<>(context);
    }

    @Override
    public void onSuccess(HmConfig object)
    {
      HmBaseActivity context = wContext.get();
      if (context != null)
      {
        // Runs the version check again with the server's config; the initializers run a second
        // time within this resume when the cached config was also non-null.
        context.checkVersionAndInitialize(object, context);
      }
    }

    @Override
    public void onFailure(HmException ex)
    {
      HmBaseActivity context = wContext.get();
      if (context != null)
      {
        //can't hold up the pipeline, so initialize here even without a config
        HmApplication.getInstance().getOnboardingManager().initializeMarkets();
        HmApplication.getInstance().getRenterStatusManager().initializeVerificationRequired();
        HmApplication.getInstance().getStoreManager().initializeDefinitions(false);
        // After initializing, the failure is routed to handleException, which shows the fatal
        // dialog on this activity.
        context.handleException(ex);

      }
    }
  }
}
