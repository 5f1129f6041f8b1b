/*
 * Keeps a menu button's icon in step with a DrawerLayout and lets the button toggle the drawer. As
 * the drawer slides, the second layer of the button's LayerDrawable fades out: it is fully opaque
 * when the drawer is closed and fully transparent when it is open. A click closes any open end
 * drawer, then toggles the start drawer. The button's drawable is cast to LayerDrawable, so it
 * must be a layered drawable with an index-1 layer.
 */
package com.ixvero.android.ui.util;

import android.graphics.drawable.LayerDrawable;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;

import com.ixvero.android.lib.error.HmLog;

public class EMSActionBarDrawerToggle implements DrawerLayout.DrawerListener, View.OnClickListener {

    private final DrawerLayout mDrawerLayout;
    /**
     * Null when no button was passed; every drawer callback checks it, so the object still works
     * as a plain drawer listener.
     */
    private LayerDrawable mDrawable = null;

    public EMSActionBarDrawerToggle(DrawerLayout drawerLayout, ImageButton menuButton) {
        mDrawerLayout = drawerLayout;
        if (menuButton != null) {
            mDrawable = (LayerDrawable) menuButton.getDrawable();
            menuButton.setOnClickListener(this);
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        if (mDrawable != null) {
            // Maps slideOffset 0..1 onto alpha 255..0; e.g. offset 0.5 gives 255 - 127.5,
            // truncated to 127.
            mDrawable.getDrawable(1).setAlpha((int) (255 - (255 * slideOffset)));
        }
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        HmLog.d(EMSActionBarDrawerToggle.class.getSimpleName(), "onDrawerOpened", "");
        if (mDrawable != null) {
            mDrawable.getDrawable(1).setAlpha(0);
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        HmLog.d(EMSActionBarDrawerToggle.class.getSimpleName(), "onDrawerClosed", "");
        if (mDrawable != null) {
            mDrawable.getDrawable(1).setAlpha(255);
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        HmLog.d(EMSActionBarDrawerToggle.class.getSimpleName(), "onDrawerStateChanged", "" + newState);
    }


    @Override
    public void onClick(View v) {
        if (mDrawerLayout != null) {
            // The end drawer is closed first, so after a click at most the start drawer can be
            // open.
            if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
                mDrawerLayout.closeDrawer(Gravity.END);
            }

            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                mDrawerLayout.closeDrawer(Gravity.START);
            } else {
                mDrawerLayout.openDrawer(Gravity.START);
            }
        }
    }
}
