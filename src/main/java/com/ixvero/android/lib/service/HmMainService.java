/*
 * A started service that polls for due rating alerts on a timer. onStartCommand caches the store
 * manager and creates the timer once; onDestroy cancels it. On each tick with a user present and
 * databases ready, it fetches the user's "rating" alerts, marks the first overdue, uncompleted one
 * complete, and on success opens the ratings flow, directly in the foreground or behind the
 * dashboard otherwise. mStoreManager is shared with the callbacks and must be set by
 * onStartCommand before the first tick, which the 40-second delay allows for.
 */
package com.ixvero.android.lib.service;

import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.os.IBinder;

import com.crashlytics.android.Crashlytics;
import com.ixvero.android.HmApplication;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.tracker.HmAppSee;
import com.ixvero.android.lib.tracker.HmTrackAs;
import com.ixvero.android.managers.core.HmAlert;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.store.HmStoreManager;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.common.activities.HmPushHandlerActivity;
import com.ixvero.android.ui.dashboard.HmDashBoardActivity;
import com.ixvero.android.ui.tours.HmRatingsActivity;

import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HmMainService extends Service {

	private static final String TAG = "HmMainService";
	private HmStoreManager mStoreManager;


	public HmMainService() {
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, never bound.
		return null;
	}

	@Override
	public void onDestroy() {
		// Without this the timer thread would keep polling after the service is gone.
		killTimer();
		HmLog.i(TAG, "onDestroy", "edcba - entered");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mStoreManager = HmApplication.getInstance().getStoreManager();
		HmLog.i(TAG, "onStartCommand", "edcba - entered");
		getLoadTimer();
		// START_STICKY asks the system to recreate a killed service, which calls onStartCommand
		// again and restarts polling.
		return START_STICKY;
	}


	private void launchNextRatingIfAvailable() {

		if (HmApplication.getInstance().getStoreManager().isDatabasesInitializationComplete()) {
			Long userId = HmApplication.getUserId_2();
			// Without a user id this tick is skipped; the next tick, 30 seconds later, tries
			// again.
			if (userId == null)
				return;

			mStoreManager.getAllAlerts(userId, "rating",
					new HmHttpManager.Listener<List<HmAlert>>() {
						@Override
						public void onSuccess(List<HmAlert> alerts, String rawBody, int maxAge) {
							HmLog.d(TAG, "launchNextRatingIfAvailable", "edcba - getAllAlerts success - alert count: " + ((alerts == null) ? "0" : alerts.size()));

							processAlerts(alerts);
						}

						@Override
						public void onNotModified() {

						}

						@Override
						public void onFailure(HmException error) {
							HmLog.d(TAG, "launchNextRatingIfAvailable", "edcba - onFailure: ");
							// -- just log it
							Crashlytics.logException(error);
						}
					});
		}	
	}

	private void processAlerts(List<HmAlert> alerts) {
		if (alerts == null)
			return;
		for (HmAlert alert: alerts) {
			// For example, an alert dated yesterday with no completedDate qualifies, while one
			// dated tomorrow, or one already completed, is skipped.
			if (alert.alertDate != null && Calendar.getInstance().after(alert.alertDate) && alert.completedDate == null) {
				// The callback runs later, so it captures this final copy rather than the loop
				// variable.
				final HmAlert fAlert = alert;
				// The alert is completed on the server first, and a screen opens only when that
				// call succeeds.
				mStoreManager.completeAlert(alert.userId, alert.tableId, "rating", Helper.formatSqlDate(alert.alertDate), 
						new HmHttpManager.Listener<Long>() {
							@Override
							public void onSuccess(Long result, String rawBody, int maxAge) {
								HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("APPLICATION_RECV_LOCAL_NOTIFICATION")
										.build());

								// -- pop live saved activity if in foreground
								if (HmApplication.getInstance().getStateManager().isInForeground()) {
									// -- get alert and proceed to ratings
									HmLog.d(TAG, "processAlerts", "edcba - showDialog - start rating activity");
									Intent i = HmPushHandlerActivity.getIntent(HmApplication.getContext(), fAlert.tableId, "PUSH", "RATINGS");
									i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(i);
								} else {

									// -- start dashboard activity
									HmLog.d(TAG, "processAlerts", "edcba - background - start rating activity");
									// The back stack puts the dashboard beneath the ratings
									// screen, so leaving ratings lands on the dashboard.
									TaskStackBuilder stackBuilder = TaskStackBuilder.create(HmApplication.getContext());
									Intent i = HmDashBoardActivity.getIntent(HmApplication.getContext(), 1);
									i.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
									stackBuilder.addNextIntent(i);
									Intent i2 = HmRatingsActivity.getIntent(HmApplication.getContext(), fAlert.tableId, "PUSH", "RATINGS");							
									stackBuilder.addNextIntent(i2);
									stackBuilder.startActivities();
								}
							}
							@Override
							public void onNotModified() {
							}
							@Override
							public void onFailure(HmException error) {
								HmLog.d(TAG, "processAlerts", "edcba - alert completeAlert onFailure: ");
									// -- just log it
							}
						});
				// Only one alert is handled per tick; any other due alerts wait for later ticks.
				break;
			}
		}
	}

	/**
	 * Null means polling is stopped; getLoadTimer and killTimer keep this field in step with the
	 * timer's state.
	 */
	private Timer loadTimer = null;

	private class MainTimerTask extends TimerTask {

		@Override
		public void run() {
			// This runs on the Timer's own background thread, not the main thread.
			if (HmApplication.getUser_2() != null) {
				HmLog.i(TAG, "MainTimerTask-run", "edcba - has user object");
				launchNextRatingIfAvailable();
			}
		}
	}


	public void killTimer() {
		if (loadTimer != null) {
			loadTimer.cancel();
			// It is set to null because a cancelled Timer cannot be scheduled again, so
			// getLoadTimer must create a new one.
			loadTimer.purge();
			loadTimer = null;
		}
	}


	public Timer getLoadTimer() {
		if (loadTimer == null) {
			// -- wait 40 seconds, then repeat every 30 seconds
			MainTimerTask mLoadTask = new MainTimerTask();
			loadTimer = new Timer();
			// With schedule, the period counts from each run's actual start, so a late run pushes
			// later ones back instead of bunching them.
			loadTimer.schedule(mLoadTask, 1000 * 40, 1000 * 30);
		}
		return loadTimer;
	}

}
