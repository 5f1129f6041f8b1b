/*
 * Base for fragments that react to becoming visible. When setUserVisibleHint reports the fragment
 * visible and its view exists, it sets isViewShown and calls the optional shown listener. It also
 * offers helpers that refresh or read the current user through application managers. Other helpers
 * open HmContactDialogFragment through the base activity's fragment manager and run work on the UI
 * thread only while the activity is alive.
 */
package com.ixvero.android.ui.common.fragments;

import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;

import com.ixvero.android.HmApplication;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.managers.login.HmUser;
import com.ixvero.android.ui.HmBaseFragment;

public abstract class HmGenericBaseFragment extends HmBaseFragment {

	private static String TAG = HmGenericBaseFragment.class.getSimpleName();
	private String currentUser;
	private String fragmentTag;
    private String mId;

	/**
	 * True only after a visible hint arrived while the view existed. Subclasses can use a false
	 * value to defer work until the view is created.
	 */
	protected boolean isViewShown;

	public String getFragmentTag() {
		return fragmentTag;
	}

	public void setFragmentTag(String fragmentTag) {
		this.fragmentTag = fragmentTag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	public interface OnFragmentShownListener {
	    void fragmentShown();
    }

    private OnFragmentShownListener onFragmentShownListener;

    public void setOnFragmentShownListener(OnFragmentShownListener onFragmentShownListener) {
        this.onFragmentShownListener = onFragmentShownListener;
    }



	/**
	 * Returns true unless a subclass overrides it.
	 */
	public boolean verified() {
		return true;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		HmLog.d(TAG, "setUserVisibleHint", "Class: " + this.getClass().getSimpleName());
		// A hint of false leaves isViewShown unchanged, so it keeps its last value after the
		// fragment is hidden.
		if (isVisibleToUser) {
			// we check that the fragment is becoming visible
			HmLog.d(TAG, "setUserVisibleHint", "Visible - Class: " + getClass().getSimpleName());
			// The hint can arrive before the view is created. In that case the listener is not
			// called and isViewShown is set to false.
			if (getView() != null) {
				isViewShown = true;
				HmLog.d(TAG, "setUserVisibleHint", "getView() != null - Class: " + getClass().getSimpleName());
                if (onFragmentShownListener != null) {
                    HmLog.d(TAG, "setUserVisibleHint", "onFragmentShownListener set - Class: " + getClass().getSimpleName());
                    onFragmentShownListener.fragmentShown();
                }
			} else {
				HmLog.d(TAG, "setUserVisibleHint", "isViewShown = false - Class: " + getClass().getSimpleName());
				isViewShown = false;
			}
		}
	}

	public void refreshUser() {
        HmApplication.getInstance().getUserManager().refreshUser(TAG);
	}

	public HmUser getUser() {
		return HmApplication.getInstance().getStoreManager().getCurrentUser().getUser();
	}

    /**
     * Shows the dialog under the tag "ContactFragment" without category or subcategory, so no
     * category lead is counted on off-hook.
     */
    protected void launchContactDialog(Context context, HmListing listing, boolean fromTour, boolean showTour){
        FragmentManager fm = getBaseActivity().getFragmentManager();

        HmContactDialogFragment.newInstance(context, listing, fromTour, showTour).show(fm, "ContactFragment");
    }

    public void launchContactDialog(Context context, HmListing listing, boolean fromTour, String category, String subCategory, boolean showTour) {
        FragmentManager fm = getBaseActivity().getFragmentManager();

        HmContactDialogFragment.newInstance(context, listing, fromTour, category, subCategory, showTour).show(fm, "ContactFragment");
    }


    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * The runnable is dropped when there is no activity or it is finishing or destroyed.
     */
    public void runOnUiThread(Runnable runnable){
        if(getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()){
            getActivity().runOnUiThread(runnable);
        }
    }
}
