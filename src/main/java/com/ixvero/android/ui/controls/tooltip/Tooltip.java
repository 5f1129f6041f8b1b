package com.ixvero.android.ui.controls.tooltip;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixvero.android.R;

/**
 * A small popup with a text next to an anchor view, styled by a style resource (background, text
 * colour, padding). The first touch, inside or outside, dismisses it.
 */
public class Tooltip {

    private static final String TAG = Tooltip.class.getSimpleName();

    /** Turns on the debug logging of Utils.log. */
    public static boolean dbg;

    /** Style attributes read from the style, in ascending id order as obtainStyledAttributes needs. */
    private static final int[] STYLE_ATTRS = {android.R.attr.textColor, android.R.attr.background, android.R.attr.padding};

    public enum Gravity { TOP, BOTTOM, LEFT, RIGHT, CENTER }

    public static class Builder {
        private final Context mContext;
        private View mAnchor;
        private Gravity mGravity = Gravity.TOP;
        private CharSequence mText;
        private int mStyleId = R.style.HmToolTipLayoutDefaultStyle;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder anchor(View anchor, Gravity gravity) {
            mAnchor = anchor;
            mGravity = gravity;
            return this;
        }

        public Builder text(CharSequence text) {
            mText = text;
            return this;
        }

        /** 0 keeps the default style. */
        public Builder withStyleId(int styleId) {
            if (styleId != 0) mStyleId = styleId;
            return this;
        }

        /** Nothing is shown while the anchor is not attached to a window or its activity is finishing. */
        public void show() {
            Activity activity = Utils.getActivity(mContext);
            if (mAnchor == null || mAnchor.getWindowToken() == null || (activity != null && activity.isFinishing())) {
                Utils.log(TAG, Log.WARN, "show: no attached anchor");
                return;
            }
            TextView textView = new TextView(mContext);
            textView.setText(mText);
            TypedArray a = mContext.obtainStyledAttributes(mStyleId, STYLE_ATTRS);
            ColorStateList textColor = a.getColorStateList(0);
            if (textColor != null) textView.setTextColor(textColor);
            textView.setBackground(a.getDrawable(1));
            int padding = a.getDimensionPixelSize(2, 0);
            a.recycle();
            textView.setPadding(padding, padding, padding, padding);

            Rect frame = new Rect();
            mAnchor.getWindowVisibleDisplayFrame(frame);
            textView.measure(View.MeasureSpec.makeMeasureSpec(frame.width() * 4 / 5, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int w = textView.getMeasuredWidth(), h = textView.getMeasuredHeight();

            // On the asked side, or on the opposite one when it does not fit there; then kept inside the frame.
            Rect r = place(mGravity, w, h);
            if (!Utils.rectContainsRectWithTolerance(frame, r, 0)) {
                Rect flipped = place(opposite(mGravity), w, h);
                if (Utils.rectContainsRectWithTolerance(frame, flipped, 0)) r = flipped;
            }
            int x = Math.max(frame.left, Math.min(r.left, frame.right - w));
            int y = Math.max(frame.top, Math.min(r.top, frame.bottom - h));

            final PopupWindow popup = new PopupWindow(textView, w, h, false);
            popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popup.setOutsideTouchable(true);
            popup.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    popup.dismiss();
                    return true;
                }
            });
            popup.showAtLocation(mAnchor, android.view.Gravity.NO_GRAVITY, x, y);
            Utils.log(TAG, Log.DEBUG, "show: %s at %d,%d", mGravity, x, y);
        }

        /** The popup's screen rectangle on the given side of the anchor. */
        private Rect place(Gravity gravity, int w, int h) {
            int[] loc = new int[2];
            mAnchor.getLocationOnScreen(loc);
            int aw = mAnchor.getWidth(), ah = mAnchor.getHeight();
            int x = loc[0] + (aw - w) / 2, y = loc[1] + (ah - h) / 2;
            switch (gravity) {
                case TOP: y = loc[1] - h; break;
                case BOTTOM: y = loc[1] + ah; break;
                case LEFT: x = loc[0] - w; break;
                case RIGHT: x = loc[0] + aw; break;
                default: break;
            }
            return new Rect(x, y, x + w, y + h);
        }

        private static Gravity opposite(Gravity gravity) {
            switch (gravity) {
                case TOP: return Gravity.BOTTOM;
                case BOTTOM: return Gravity.TOP;
                case LEFT: return Gravity.RIGHT;
                case RIGHT: return Gravity.LEFT;
                default: return gravity;
            }
        }
    }
}
