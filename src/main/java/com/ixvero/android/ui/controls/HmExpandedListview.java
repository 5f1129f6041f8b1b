/*
 * Sizes a ListView to the full height of all its rows so it can sit inside a scroll container
 * without scrolling itself. Each size change reruns setListViewHeightBasedOnChildren, which
 * measures every adapter row and writes the total plus the dividers into the layout params. The
 * static method also works on any other ListView.
 */
package com.ixvero.android.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;

import com.ixvero.android.lib.error.HmLog;

/**
 * This ListView supports wrapping inside of a ScrollView
 */
public class HmExpandedListview extends ListView {

    private static String TAG = HmExpandedListview.class.getSimpleName();
    public HmExpandedListview(Context context) {
        super(context);
    }

    public HmExpandedListview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        HmLog.d(TAG, "onSizeChanged", "x7777 - calling setListViewHeightBasedOnChildren: ");
        setListViewHeightBasedOnChildren(this);
    }

    public static void setListViewHeightBasedOnChildren(ListView listView) {
        Adapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        HmLog.d(TAG, "setListViewHeightBasedOnChildren", "x7777 - has listAdapter: " );
        int totalHeight = 0;
        // Rows are measured with at most the list's current width and unbounded height, so before
        // the first layout a width of 0 measures rows at zero width.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // A fresh row view is created for each position with no recycling, so the cost grows
            // with the row count.
            View listItem = listAdapter.getView(i, null, listView);
            if (listItem != null) {
                listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

                totalHeight += listItem.getMeasuredHeight();
            }
        }

        HmLog.d(TAG, "setListViewHeightBasedOnChildren", "x7777 - listAdapter.getCount(): " + listAdapter.getCount());
        HmLog.d(TAG, "setListViewHeightBasedOnChildren", "x7777 - totalHeight: " + totalHeight);

        // getLayoutParams is null until the view has a parent, so this needs an attached view.
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // For example, three rows of 100, 120 and 80 px with a 2 px divider give 300 + 2 × 2 =
        // 304; Math.max keeps an empty adapter at 0 instead of subtracting a divider.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));

        HmLog.d(TAG, "setListViewHeightBasedOnChildren", "x7777 - params.height: " + params.height);

        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
