/*
 * Abstract base for the app's fragments, which must live in an activity that implements
 * HmBackHandlerInterface. onCreate captures the application context and casts the host to that
 * interface, and onDetach clears the child fragment manager through a reflected field. Progress,
 * processing, tracking and error helpers forward to HmBaseActivity only while one is attached.
 * Most showAlertDialog overloads fill in defaults and call the nine-argument version. That version
 * places an HmStandardAlertDialog into a container, tagged "alert", and adds it to the back stack.
 * The data-loss variants use the child fragment manager and commitAllowingStateLoss instead.
 */
package com.ixvero.android.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;

import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.tracker.HmTrack;
import com.ixvero.android.lib.tracker.HmTracker;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.store.HmStoreManager;
import com.ixvero.android.ui.util.dialog.HmStandardAlertDialog;
import com.ixvero.android.ui.util.dialog.HmStandardAlertDialog.OnDialogClick;

import java.lang.reflect.Field;

import org.greenrobot.eventbus.Subscribe;

public abstract class HmBaseFragment extends Fragment {
	/**
	 * Log tag used by the reflection error messages below.
	 */
	private static String TAG = HmBaseFragment.class.getSimpleName();
	protected Context mCtx;
	public HmBackHandlerInterface mBackHandlerInterface;
	/**
	 * Public flags that start true; nothing in this class reads or changes them.
	 */
	public boolean mNetworkAvailable = true;
	public boolean mPlayServicesAvailable = true;

	public HmBaseActivity getBaseActivity() {
		return (HmBaseActivity) getActivity();
	}	
	
	
    /**
     * Null when the lookup in the static block fails, in which case onDetach skips the reset.
     */
    private static final Field sChildFragmentManagerField;

	// Reflective handle to Fragment's child fragment manager, reset to null on detach
    static 
    {
        // Runs once per class load; a missing field is only logged, never thrown.
        Field f = null;
        try {
            f = Fragment.class.getDeclaredField("mChildFragmentManager");
            f.setAccessible(true);
        } catch (NoSuchFieldException e) {
        	HmLog.d(TAG, "Error getting mChildFragmentManager field", e.getMessage());
        }
        sChildFragmentManagerField = f;
    }	
	
	/**
	 * Subclasses report through this whether they handled a back press.
	 */
	public abstract boolean onBackPressed();			

	@Override
	public void onDetach() 
	{
		super.onDetach();

		// After the superclass detach, this sets this instance's private child manager reference
		// to null. Any failure during the set is only logged, so detaching never throws from here.
		if (sChildFragmentManagerField != null) 
		{
			try 
			{
				sChildFragmentManagerField.set(this, null);
			} 
			catch (Exception e) 
			{
			    HmLog.d(TAG, "Error getting mChildFragmentManager field", e.getMessage());
			}
		}
	}
	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Uses the application context rather than the activity, so mCtx stays valid after the
		// activity goes away; logEvent depends on it being set here.
		mCtx = HmApplication.getInstance().getApplicationContext();
		
		// When the host is missing, destroyed or finishing, the cast is skipped and
		// mBackHandlerInterface stays null.
		if (getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing())
		{
			
		}		
		else
		{
			// A live host that does not implement HmBackHandlerInterface makes creation fail
			// immediately.
			if (!(getActivity() instanceof HmBackHandlerInterface)) {
				throw new ClassCastException("Hosting activity must implement BackHandlerInterface");
			}	
			
			mBackHandlerInterface = (HmBackHandlerInterface)getActivity();				
			
		}


	    
	}		
	
	@Override
    public void onStart() 
    {
        super.onStart();
    }	

	public void restorePriorFragment() {

	}	

	@Subscribe
	public void onEvent(GenericEvent event) {}

	/**
	 * When the fragment is not attached, getBaseActivity() returns null and the resulting
	 * NullPointerException is swallowed, so the call becomes a no-op. Any NullPointerException
	 * from inside the activity method is swallowed too.
	 */
	protected void showActivityProgress(boolean shown) {
		try {
			getBaseActivity().showActivityProgress(shown);
		} catch (NullPointerException e) {

		}
	}

	protected void clearActivityProgress() {
		try {
			getBaseActivity().clearActivityProgress();
		} catch (NullPointerException e) {

		}
	}

	/**
	 * Returns null instead of throwing if the application instance is not available.
	 */
	protected HmStoreManager getStoreManager() {
		HmApplication app = getApp();
		return (app == null) ? null : app.getStoreManager();
	}

	protected HmHttpManager getHttpManager() {
		HmApplication app = getApp();
		return (app == null) ? null : app.getHttpManager();
	}

	/**
	 * Reads the tracker from the host activity and gives null when detached, whereas logEvent goes
	 * through the application's tracker and works without an activity.
	 */
	public HmTracker getTracker()
	{
		return (getBaseActivity() == null) ? null : getBaseActivity().getTracker();
	}

	public void logEvent(HmTrack event) {
		HmApplication.getInstance().getTracker().logEvent(mCtx, event);
	}

	private HmApplication getApp() {
		return HmApplication.getInstance();
	}

	/**
	 * The helpers from here down forward to the host activity only while one is attached;
	 * otherwise they do nothing.
	 */
	protected void handleException(Exception error) {
		if (getBaseActivity() != null) {
			getBaseActivity().handleException(error);
		}
	}

	public void setProcessing(boolean loading, String message) {
		if (getBaseActivity() != null) {
			getBaseActivity().setProcessing(loading, message);
		}
	}

	public void restartProcessing() {
		if (getBaseActivity() != null) {
			getBaseActivity().restartProcessing();
		}
	}

	public void startProcessing() {
		if (getBaseActivity() != null) {
			getBaseActivity().startProcessing();
		}
	}

	public void startProcessing(String message) {
		if (getBaseActivity() != null) {
			getBaseActivity().startProcessing(message);
		}
	}

	public void clearProcessing() {
		if (getBaseActivity() != null) {
			getBaseActivity().clearProcessing();
		}
	}

	public HmStandardAlertDialog showAlertDialog(int id, String title, String message,
			String buttonTextPositive, String buttonTextNegative, OnDialogClick positiveClick,
			OnDialogClick negativeClick, HmStandardAlertDialog.OnDialogBackPressed backPressedClick, boolean horizontal) {
		// Returns null when the host is gone, either before the dialog is built or before the
		// commit.
		HmStandardAlertDialog dialog = null;
		if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {

			// Uses the manager this fragment belongs to, so id must be a container in that
			// manager's hierarchy.
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction transaction = fragmentManager
					.beginTransaction();

			String tag = "alert";

			dialog = HmStandardAlertDialog.newInstance(title, message,
					buttonTextPositive, buttonTextNegative, horizontal);

			dialog.setPositiveClick(positiveClick);
			dialog.setNegativeClick(negativeClick);
			dialog.setDialogBackPressed(backPressedClick);
			transaction.setCustomAnimations(R.animator.hm_oa_fade_in,
					R.animator.hm_oa_fade_out);

			// Replace removes whatever is in the container. The same "alert" tag names both the
			// fragment and the back-stack entry, so popping the stack removes the dialog.
			transaction.replace(id, dialog, tag);
			// The host is checked again right before committing. If it has started finishing in
			// the meantime, the transaction is never committed and the caller gets null.
			if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
				transaction.addToBackStack(tag);
				// A plain commit throws if the activity has already saved its state; the
				// AllowingDataLoss variants avoid that.
				transaction.commit();
			}
			else
			{
				dialog = null;
			}


		}
		return dialog;
	}
	
	public void showAlertDialogAllowingDataLoss(
			String title, String message,
			String buttonTextPositive, String buttonTextNegative, OnDialogClick positiveClick,
			OnDialogClick negativeClick) 
	{
		// Defaults the container to R.id.base_container, which must exist in this fragment's own
		// view for the child manager to find it.
		showAlertDialogAllowingDataLoss(R.id.base_container, title, message, buttonTextPositive, buttonTextNegative,
				positiveClick, negativeClick);
	}

	public void showAlertDialogAllowingDataLoss(int id,
			String title, String message,
			String buttonTextPositive, String buttonTextNegative, OnDialogClick positiveClick,
			OnDialogClick negativeClick) 
	{
		if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {

			// Uses this fragment's child manager and shows in container id, with no back-press
			// handler.
			FragmentManager fragmentManager = getChildFragmentManager();
			FragmentTransaction transaction = fragmentManager
					.beginTransaction();

			String tag = "alert";

			// Built without the horizontal flag, and nothing is returned, so callers cannot keep a
			// handle on this dialog.
			HmStandardAlertDialog dialog = HmStandardAlertDialog.newInstance(title, message,	buttonTextPositive
					, buttonTextNegative );

			dialog.setPositiveClick(positiveClick);
			dialog.setNegativeClick(negativeClick);
			transaction.setCustomAnimations(R.animator.hm_oa_fade_in, R.animator.hm_oa_fade_out);
			transaction.replace(id, dialog, tag);
			if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing())
			{
				transaction.addToBackStack(tag);
				// Commits even after state has been saved; the dialog is then lost if the activity
				// is recreated.
				transaction.commitAllowingStateLoss();
			}
		}
	}	

	/**
	 * Shortcut with no back-press handler and a horizontal layout.
	 */
	public HmStandardAlertDialog showAlertDialog(int id, String title, String message,
			String buttonTextPositive, String buttonTextNegative, OnDialogClick positiveClick,
			OnDialogClick negativeClick) {
		return showAlertDialog(
				id, 
				title, 
				message, 
				buttonTextPositive, 
				buttonTextNegative, 
				positiveClick, 
				negativeClick,
				null, 
				true
				);
	}	

	public HmStandardAlertDialog showAlertDialog(int id, String title, String message,
			String buttonTextPositive, String buttonTextNegative, OnDialogClick positiveClick,
			OnDialogClick negativeClick, boolean horizontal) {
		return showAlertDialog(
				id, 
				title, 
				message, 
				buttonTextPositive, 
				buttonTextNegative, 
				positiveClick, 
				negativeClick, 
				null, 
				horizontal
				);
	}	

	/**
	 * The single-button overloads below pass null for the negative text and click. If no
	 * back-press handler is given, none is set, and horizontal defaults to true unless it is
	 * passed.
	 */
	public HmStandardAlertDialog showAlertDialog(int id, String title, String message,
			String buttonTextPositive, OnDialogClick positiveClick) {
		return showAlertDialog(id, title, message, buttonTextPositive, null, positiveClick, null, null, true);
	}

	public HmStandardAlertDialog showAlertDialog(int id, String title, String message,
			String buttonTextPositive, OnDialogClick positiveClick, boolean horizontal) {
		return showAlertDialog(id, title, message, buttonTextPositive, null, positiveClick, null, null, horizontal);
	}

	public HmStandardAlertDialog showAlertDialog(int id, String title, String message,
			String buttonTextPositive, OnDialogClick positiveClick, HmStandardAlertDialog.OnDialogBackPressed backPressedClick) {
		return showAlertDialog(id, title, message, buttonTextPositive, null, positiveClick, null, backPressedClick, true);
	}

	public HmStandardAlertDialog showAlertDialog(int id, String title, String message,
			String buttonTextPositive, OnDialogClick positiveClick, HmStandardAlertDialog.OnDialogBackPressed backPressedClick, boolean horizontal) {
		return showAlertDialog(id, title, message, buttonTextPositive, null, positiveClick, null, backPressedClick, horizontal);
	}

	public HmStandardAlertDialog showAlertDialog(int id, String title, String message,
			String buttonTextPositive) {
		return showAlertDialog(id, title, message, buttonTextPositive, null, null, null, null, true);
	}

	public HmStandardAlertDialog showAlertDialog(int id, String title, String message,
			String buttonTextPositive, boolean horizontal) {
		return showAlertDialog(id, title, message, buttonTextPositive, null, null, null, null, horizontal);
	}

	/**
	 * Single-button data-loss variant; the negative text and click are null.
	 */
	public void showAlertDialogAllowingDataLoss(int id, String title, String message,
			String buttonTextPositive, OnDialogClick positiveClick) {
		showAlertDialogAllowingDataLoss(id, title, message, buttonTextPositive, null, positiveClick, null);
	}

}
