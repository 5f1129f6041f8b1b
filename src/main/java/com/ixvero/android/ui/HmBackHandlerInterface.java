/*
 * Host activities implement this so fragments can set and read the currently selected
 * HmBaseFragment.
 */
package com.ixvero.android.ui;

public interface HmBackHandlerInterface
{
	 public abstract void setSelectedFragment(HmBaseFragment selectedFragment);
	 
	 public abstract HmBaseFragment getSelectedFragment();
}
