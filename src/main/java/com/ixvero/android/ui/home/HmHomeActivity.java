/*
 * Drives the home screen: once the base activity reports network and Play Services available, it
 * checks for a stored user and access token, refreshes the current user, and routes on to
 * onboarding, the dashboard or listings; otherwise it reveals a signup button that opens the
 * getting-started flow. Control runs onResume or onNetworkAvailable → initialize → setState, then
 * through RefreshUserListener to the success or failure runnable, and from success through
 * navigate and launchNonReservation to LoadTourFavoritesListener. The nested listeners hold the
 * activity weakly and do nothing once it has been collected. The base activity's processing
 * spinner is started in setState or launchNonReservation and cleared by whichever callback ends
 * that request.
 */
package com.ixvero.android.ui.home;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.preloader.LoaderType;
import com.ixvero.android.lib.tracker.HmAppSee;
import com.ixvero.android.lib.tracker.HmTrackAs;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.likes.HmLikeTourSet;
import com.ixvero.android.managers.login.HmAccessToken;
import com.ixvero.android.managers.login.HmSelf;
import com.ixvero.android.managers.login.HmUser;
import com.ixvero.android.managers.onboarding.HmOnboardingManager;
import com.ixvero.android.managers.store.HmStoreManager;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.HmBaseActivity;
import com.ixvero.android.ui.common.interfaces.INetworkRestoredListener;
import com.ixvero.android.ui.controls.HmTrackingButton;
import com.ixvero.android.ui.dashboard.HmDashBoardActivity;
import com.ixvero.android.ui.listings.HmSearchListingsActivity;
import com.ixvero.android.ui.login.HmGettingStartedActivity;
import com.ixvero.android.ui.onboarding.HmOnboardingActivity;
import com.ixvero.android.ui.util.misc.IMMLeaks;
import com.ixvero.android.utils.HmAppseeListener;
import com.ixvero.android.utils.HmIntercomHelper;

import java.lang.ref.WeakReference;

@SuppressWarnings({"ImplicitCallToSuper", "AccessToStaticFieldLockedOnInstance"})

public class HmHomeActivity extends HmBaseActivity implements View.OnClickListener, INetworkRestoredListener {
	// Shared as the log tag by the static nested listeners as well as the activity.
	private static String TAG = HmHomeActivity.class.getSimpleName();

	// Extra key under which getIntent(Context, boolean) stores the navigate flag.
	private static final String KEY_NAVIGATE = "Navigate";

	// Matched in onActivityResult to pick out the getting-started result; every other request code
	// goes to the base class.
	private static final int REQUEST_CODE_GETTING_STARTED = 321;

	// Static, so one listener is shared by all instances of this activity, and each onCreate
	// replaces it.
	private static HmAppseeListener mAppseeListener;

	private HmHomeWalkthroughFragment mFragment;
	// Set once getting-started returns RESULT_OK, so the onResume that can run before finish()
	// takes effect does not start a refresh.
	private boolean mIgnoreInit;

	// These three are created only in the non-exiting branch of onCreate; the runnables are reused
	// for every refresh.
	private RefreshUserListener refreshUserListener;
	private RefreshUserSuccessRunnable refreshUserSuccessRunnable;
	private RefreshUserFailureRunnable refreshUserFailureRunnable;
	private HmTrackingButton signupButton;

	private HmStoreManager store = HmApplication.getInstance().getStoreManager();

	// Passed to setTrackingKey in onCreate.
	private String CATEGORY = "APPLICATION";
	// Built at construction; it holds this activity through a weak reference, so a pending likes
	// request does not keep a destroyed activity alive.
	private LoadTourFavoritesListener loadTourFavoritesListener = new LoadTourFavoritesListener(this);

	@SuppressWarnings({"CodeBlock2Expr", "ReturnOfInnerClass"})
	public static Intent getIntent(Context context) {
		// Uses the application context and adds no extras, so the activity starts without the
		// navigate flag.
		Intent intent = new Intent(context.getApplicationContext(), HmHomeActivity.class);

		return intent;
	}

	@SuppressWarnings({"CodeBlock2Expr", "ReturnOfInnerClass"})
	public static Intent getIntent(Context context, boolean navigate) {
		Intent intent = new Intent(context.getApplicationContext(), HmHomeActivity.class);

		intent.putExtra(KEY_NAVIGATE, navigate);

		return intent;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		HmLog.d(TAG, "onNewIntent", "jjjjj - Entered" + " - class: " + this.getClass().getSimpleName());
	}

	@SuppressWarnings({"CallToDeprecatedMethod", "ConstantConditions"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		HmLog.d(TAG, "onCreate", "zyxwv - HmHomeActivity entered - check task root");
		if (isTaskRoot()) {
			HmLog.d(TAG, "onCreate", "zyxwv - this is the task root");
		}

		mAppseeListener = new HmAppseeListener();

		HmLog.d(TAG, "onCreate", "jjjjj - fixFocusedViewLeak: ");
		IMMLeaks.fixFocusedViewLeak(getApplication());

		// Registered before super.onCreate so that a network-restored callback reaches
		// onNetworkAvailable and reruns initialize.
		addRestoreNetworkListener(this);

		HmLog.d(TAG, "onCreate", "jjjjj - super onCreate: ");
		super.onCreate(savedInstanceState);

		// mExiting is read only after super.onCreate; when it is set the activity finishes without
		// inflating the layout, so the views and refresh fields stay unset.
		if (mExiting) {
			HmLog.d(TAG, "onCreate", "jjjjj - in mExiting - calling finish: ");
			finish();
			HmLog.d(TAG, "onCreate", "jjjjj - in mExiting - returning ");
		} else {

			HmLog.d(TAG, "onCreate", "jjjjj - Entered" + " - class: " + this.getClass().getSimpleName());
			HmLog.d(TAG, "onCreate", "jjjjj - Is task root" + " - class: " + this.getClass().getSimpleName());

			setContentView(R.layout.activity_home);

			refreshUserListener = new RefreshUserListener(this);
			refreshUserSuccessRunnable = new RefreshUserSuccessRunnable();
			refreshUserFailureRunnable = new RefreshUserFailureRunnable();

			setTrackingKey(CATEGORY);

			signupButton = (HmTrackingButton) findViewById(R.id.home_register_button);
			signupButton.setOnClickListener(this);
			// Kept hidden until setLoginState shows it, which happens only when no refresh is
			// started or a refresh fails.
			signupButton.setVisibility(View.INVISIBLE);

			setFragment();

		}

	}

	@SuppressWarnings("ImplicitCallToSuper")
	@Override
	protected void onResume() {
		HmLog.d(TAG, "onResume", "rstuv - HmHomeActivity entered");
		super.onResume();

		// Without both flags nothing starts here; onNetworkAvailable starts initialization later
		// instead.
		if((mNetworkAvailable) && (mPlayServicesAvailable)) {
			if (!mIgnoreInit) {
				HmLog.d(TAG, "onResume", "rstuv - not ignoring initialization");
				initialize();
			}
		}


	}

	@SuppressWarnings("CallToDeprecatedMethod")
	private void initialize() {
		setState();

	}


	@Override
	public void onNetworkAvailable() {
		// Unlike onResume, this path checks neither mIgnoreInit nor Play Services availability.
		initialize();
	}

	@Override
	protected void onStart() {
		super.onStart();

		HmLog.d(TAG, "onStart", "zyxwv - HmHomeActivity entered");

	}

	@Override
	protected void onStop() {
		super.onStop();

		HmLog.d(TAG, "onStop", "zyxwv - HmHomeActivity entered");

	}

	@SuppressWarnings("ImplicitCallToSuper")
	@Override
	protected void onPause() {

		HmLog.d(TAG, "onStop", "zyxwv - HmHomeActivity entered");

		super.onPause();

	}

	@SuppressWarnings("ImplicitCallToSuper")
	@Override
	protected void onPostResume() {
		HmLog.d(TAG, "onPostResume", "zyxwv - HmHomeActivity entered");

		super.onPostResume();

	}


	private void setFragment() {

		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		// Reuses an existing fragment instance and replaces the container's content under a fixed
		// tag.
		if (mFragment == null) {
			mFragment = HmHomeWalkthroughFragment.newInstance();
		}

		transaction.replace(R.id.hm_home_container, mFragment, "WalkthroughFragment");
		transaction.commit();

	}

	private void navigate() {
		HmLog.d(TAG, "navigate", "entering");


		HmUser user = HmApplication.getUser_2();
		// With no user, nothing happens and the screen stays as it is.
		if (user != null) {

			HmLog.d(TAG, "navigate", "zcall - reservation null - launchNonReservation");
			launchNonReservation();

		}

	}

	private void launchNonReservation() {

		HmLog.d(TAG, "navigate", "zcall - launchNonReservation" + 

			" - isOnboardingComplete: " + HmApplication.getInstance().getOnboardingManager().isOnboardingComplete());
		HmLog.d(TAG, "navigate", "zcall - launchNonReservation" + 

			" - canSubmitCreditCheck: " + HmApplication.getUser_2().canSubmitCreditCheck());
		HmLog.d(TAG, "navigate", "zcall - launchNonReservation" +

				" - HmApplication.getUserId(): " + HmApplication.getUserId_2());
		HmLog.d(TAG, "navigate", "zcall - launchNonReservation" +

				" - Onboarding is null: " + (HmApplication.getInstance().getStoreManager().getOnboarding(Long.toString(HmApplication.getUserId_2().longValue())) == null));

		// True leads to the likes fetch; false starts onboarding with NEW_TASK and CLEAR_TASK,
		// which clears the current task, this activity included.
		if (HmOnboardingManager.shouldNavigateToListings()) {

			HmLog.d(TAG, "navigate", "zcall - Starting HmSearchListingsActivity ");


			// If restoreToolbar returns true, no request is made and no spinner is shown here;
			// otherwise the spinner stays up until LoadTourFavoritesListener clears it.
			if (!getStateManager().restoreToolbar(this)) {
				setProcessing(true, HmApplication.getInstance().getResources().getString(R.string.hm_loading_data));
					//Grab their favorites to see if they have tours already.
					HmApplication.getInstance().getLikesManager().getLikesAndTours(HmApplication.getUserId_2(), loadTourFavoritesListener, TAG);

			}

		} else {

			HmLog.d(TAG, "navigate", "zcall - Starting HmOnboardingActivity ");

			Intent intent = HmOnboardingActivity.getIntent(this);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}

	}

	@SuppressWarnings("ConstantConditions")
	private void setState() {
		HmLog.d(TAG, "setState", "rstuv - HmApplication.getUser() == null: " + (HmApplication.getUser_2() == null));
		// An unrecoverable failure from the previous refresh diverts to the else branch, which
		// clears the flag so the following setState call can try again.
		if ((HmApplication.getUser_2() != null) && (!mUnrecoverableFailure)) {
			Helper.executeLoginTasks(HmApplication.getUser_2(), this);

			// Update the user's values with whatever we've got from the login
			HmAccessToken login = HmApplication.getInstance().getStoreManager().getLogin();
			// With no stored login or no access token, no refresh is started. The spinner is not
			// shown and the signup button is shown instead.
			if ((login != null) && (login.getAccess_token() != null)) {
					HmLog.d(TAG, "setState", "rstuv - have a token  - refreshing user");
					// Cleared by RefreshUserSuccessRunnable or RefreshUserFailureRunnable when
					// getCurrentUser reports back.
					startProcessing(getResources().getString(R.string.getting_user_information_processing_message), LoaderType.SNAKE_3D);

					HmApplication.getInstance().getUserManager().
						getCurrentUser(refreshUserListener, TAG);
			} else {
				setLoginState();
			}

		} else {
			HmLog.d(TAG, "setState", "zcall - calling setLoginState ");
			mUnrecoverableFailure = false;
			// Getting-started opens directly only when targetActivity names it and the state
			// manager's mGettingInitialized is still false; the else branch sets that flag, so
			// later calls show the signup button instead of launching.
			if ((targetActivity != null) && (!HmApplication.getInstance().getStateManager().mGettingInitialized) &&
				targetActivity.activityName.equals("HmGettingStartedActivity")) {
				startGettingStartedActivity();
			} else {
				HmApplication.getInstance().getStateManager().mGettingInitialized = true;
				setLoginState();
			}
		}

	}

	private void startGettingStartedActivity() {
		// Started for a result so onActivityResult can finish this activity once getting-started
		// succeeds.
		startActivityForResult(HmGettingStartedActivity.getIntent(this), REQUEST_CODE_GETTING_STARTED);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

	}

	private void setLoginState() {

		signupButton.setVisibility(View.VISIBLE);

	}

	@Override
	public void onClick(View view) {

		// Clicks are handled only when checkNetworkAndShowError returns false.
		if (!checkNetworkAndShowError()) {
			switch (view.getId()) {

				case R.id.home_register_button:
					HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("START_GETSTARTED_CLICKED").build());
					startGettingStartedActivity();
					break;

				default:
					break;

			}
		}

	}

	@SuppressWarnings("ImplicitCallToSuper")
	@Override
	protected void onDestroy() {


		HmLog.d(TAG, "onDestroy", "zyxwv - HmHomeActivity entered");

		super.onDestroy();
		HmLog.d(TAG, "onDestroy", "zyxwv - HmHomeActivity calling unbindDrawables");
		// Runs after super.onDestroy, releasing drawables held by the content view before an
		// explicit collection request.
		Helper.unbindDrawables(getContentView());

		HmLog.d(TAG, "onDestroy", "zyxwv - HmHomeActivity calling gc");
		Runtime.getRuntime().gc();
		HmLog.d(TAG, "onDestroy", "zyxwv - HmHomeActivity completed gc and destroy");

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		HmLog.d(TAG, "onActivityResult", "rstuv - entering");

		switch (requestCode) {
			case REQUEST_CODE_GETTING_STARTED:
				HmLog.d(TAG, "onActivityResult", "rstuv - REQUEST_CODE_GETTING_STARTED");
				// Only RESULT_OK finishes this activity; any other result leaves it in place, and
				// its next onResume runs initialize again.
				if (resultCode == RESULT_OK) {
					HmLog.d(TAG, "onActivityResult", "rstuv - RESULT_OK");
					// Reports RESULT_CANCELED to whichever activity started this one, then blocks
					// re-initialization before finishing.
					setResult(RESULT_CANCELED);

					mIgnoreInit = true;

					finish();
				}
				break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	// Static, so it reaches the activity only through the inherited weak reference wContext; each
	// outcome is posted through runOnUiThread using the runnables the activity owns.
	private static class RefreshUserListener extends HmBaseActivity.GenericSelfReturnListener {

		RefreshUserListener(HmBaseActivity context) {
			super(context);
		}

		@Override
		public void onSuccess(HmSelf result, String tag, int maxAge) {
			super.onSuccess(result, tag, maxAge);

			HmHomeActivity context = (HmHomeActivity) wContext.get();
			if (context != null) {

				HmLog.d(TAG, "RefreshUserListener", "rstuv - onSuccess");

				context.runOnUiThread(context.refreshUserSuccessRunnable);
			}

		}

		@Override
		public void onNotModified() {
			super.onNotModified();
		}

		@SuppressWarnings("OverridableMethodCallInConstructor")
		@Override
		public void onFailure(HmException ex) {
			super.onFailure(ex);

			HmHomeActivity context = (HmHomeActivity) wContext.get();
			if (context != null) {
				// Recorded before the failure runnable is posted; setState reads it on the next
				// initialize and skips the refresh.
				context.mUnrecoverableFailure = Helper.isUnrecoverable(ex);

				HmLog.d(TAG, "RefreshUserListener", "onFailure");
				// The exception is stored on the shared runnable first, then the runnable is
				// posted.
				context.refreshUserFailureRunnable.setData(ex);
				context.runOnUiThread(context.refreshUserFailureRunnable);
			}

		}



	}


	private class RefreshUserSuccessRunnable implements Runnable {

		@Override
		public void run() {

			// Clears the spinner, marks the user logged in on both the user manager and the
			// application, registers crash and Intercom user details, then routes the user.
			HmHomeActivity.this.clearProcessing();
			HmApplication.getInstance().getUserManager().setLoggedIn(true);
			HmApplication.getInstance().isLoggedIn = true;
			HmApplication.getInstance().getUserManager().setCrashLyticsUserInfo(HmApplication.getUser_2());
			HmIntercomHelper.registerIntercom(HmApplication.getUser_2());
			HmLog.d(TAG, "RefreshUserSuccessRunnable", "zcall - calling navigate");
			navigate();

			HmLog.d(TAG, "RefreshUserSuccessRunnable", "runOnUiThread");
		}
	}

	private class RefreshUserFailureRunnable implements Runnable {
		private HmException ex;

		public void setData(HmException ex) {
			this.ex = ex;
		}

		@Override
		public void run() {
			HmLog.d(TAG, "RefreshUserFailureRunnable", "onFailure");

			HmHomeActivity.this.clearProcessing();
			// A failed refresh falls back to showing the signup button.
			setLoginState();

		}
	}


	// Public and static, holding the activity weakly; it picks the next screen from the user's
	// tours and likes.
	public static class LoadTourFavoritesListener implements HmHttpManager.Listener<HmLikeTourSet> {
		private WeakReference<HmHomeActivity> activity;

		LoadTourFavoritesListener(HmHomeActivity activity) {
			this.activity = new WeakReference<HmHomeActivity>(activity);
		}

		@Override
		public void onSuccess(HmLikeTourSet result, String tag, int maxAge) {
			HmLog.d(TAG, "LoadTourFavoritesListener", "y2222 - onSuccess");
			Intent intent;
			if (activity.get() != null) {

				final HmHomeActivity activity = this.activity.get();
				activity.clearProcessing();
				// A user with tours or likes goes to the dashboard, and anyone else to listings;
				// both start with NEW_TASK and CLEAR_TASK, which ends this task.
				if (result.hasToursOrLikes()) {
					HmLog.d(TAG, "LoadTourFavoritesListener.success", "y2222 - setting intent HmDashBoardActivity");
					intent = HmDashBoardActivity.getIntent(activity);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				} else {
					intent = HmSearchListingsActivity.getIntent(activity);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				}

				activity.startActivity(intent);
				activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

			}
		}

		@Override
		public void onNotModified() {

		}

		@Override
		public void onFailure(HmException ex) {

			HmLog.d(TAG, "LoadTourFavoritesListener", "y2222 - onFailure");
			final HmHomeActivity activity = this.activity.get();

			if (activity != null) {
				HmLog.d(TAG, "LoadAllFavoritesListener", "y2222 - onFailure -= has fragment");
				// Stored on the activity so the next setState skips the user refresh when the
				// error is unrecoverable.
				activity.mUnrecoverableFailure = Helper.isUnrecoverable(ex);

				// Unlike onSuccess, which clears the spinner and starts the next activity
				// directly, the failure path posts that work through runOnUiThread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.clearProcessing();
						activity.handleException(ex);
					}
				});
			}
		}

	}


}
