/*
 * Takes a broadcast carrying a ready-built notification and a type code, and either opens a screen
 * or posts the notification, depending on whether the application instance reports itself in the
 * foreground. In the foreground, the ratings and impending-tour codes read a serialized listing
 * from the extras and start the ratings or tour activity. In the background, the carried
 * notification is posted with the type code as its id. The public string constants are the extra
 * keys that senders must use.
 */
package com.ixvero.android.lib.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvero.android.HmApplication;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.ui.tours.HmRatingsActivity;
import com.ixvero.android.ui.tours.HmTourActivity;

public class HmNotificationPublisher extends BroadcastReceiver {

	/**
	 * These codes also serve as notification ids when posting in the background.
	 */
	public final static int HM_NOTIFICATION_TYPE_RATINGS = 10;
	public final static int HM_NOTIFICATION_TYPE_IMPENDING_TOUR = 20;
	
	public static String HM_NOTIFICATION_TYPE = "HmNotificationType";
	public static String HM_NOTIFICATION_ID = "HmNotificationId";
	public static String HM_NOTIFICATION = "HmNotification";
	public static String HM_NOTIFICATION_LISTING = "HmNotificationListing";
	public static String HM_NOTIFICATION_TOUR = "HmNotificationTour";
	
	private static final String TAG = HmNotificationPublisher.class.getSimpleName();
	
    @Override
    public void onReceive(Context context, Intent intent) {
      
    	HmLog.d(TAG, "onReceive", "yyyyy - entering");
    	// With no application instance this stays false, so the broadcast falls to posting the
    	// notification rather than starting activities.
    	boolean isInForeground = false;
    	if (HmApplication.getInstance() != null) {
    		isInForeground = HmApplication.getInstance().mInForeground;
    	}
    	
    	NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	Notification notification = intent.getParcelableExtra(HmNotificationPublisher.HM_NOTIFICATION);
    	
    	// A missing type gives -1, which matches no case in the foreground and does nothing there;
    	// in the background it still becomes the notification id.
    	int typeId = intent.getIntExtra(HmNotificationPublisher.HM_NOTIFICATION_TYPE, -1);
    	HmLog.d(TAG, "onReceive", "yyyyy - typeId: " + typeId );
    	
    	if (isInForeground) {
    		switch (typeId) {
	    		case HM_NOTIFICATION_TYPE_RATINGS:
	        		HmLog.d(TAG, "onReceive", "yyyyy - in ratings: " );
	        		HmListing listing = (HmListing)intent.getSerializableExtra(HM_NOTIFICATION_LISTING);
	        		// Only a non-null listing gets recreateTransient; a null listing is still
	        		// passed on to getIntent unchanged.
	        		if (listing != null)
	        			listing.recreateTransient();
	        		
	        		Intent i = HmRatingsActivity.getIntent(HmApplication.getInstance(), listing, "PUSH", "RATINGS");
	        		// NEW_TASK is required because the activity is started from the application
	        		// context, not from an activity.
	        		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        		HmApplication.getInstance().startActivity(i);
	        		break;
	        	case HM_NOTIFICATION_TYPE_IMPENDING_TOUR:
	        		HmLog.d(TAG, "onReceive", "yyyyy - in tour: " );
	        		HmListing listing2 = (HmListing)intent.getSerializableExtra(HM_NOTIFICATION_LISTING);
	        		if (listing2 != null)
	        			listing2.recreateTransient();
	        		Intent i2 = HmTourActivity.getIntent(HmApplication.getInstance(), listing2, "PUSH", "RATINGS");
	        		i2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        		HmApplication.getInstance().startActivity(i2);
	        		break;	        		
    		}         
    	} else {
    			HmLog.d(TAG, "onReceive", "yyyyy -  notificationManager.notify");
    			// Reusing typeId as the id means a second notification of the same type replaces
    			// one still showing instead of adding another.
    			if (notificationManager != null && notification != null)
    				notificationManager.notify(typeId, notification);
    		
    	}
    }
}
