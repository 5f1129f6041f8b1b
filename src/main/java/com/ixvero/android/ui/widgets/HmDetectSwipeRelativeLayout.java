/*
 * Reports horizontal swipes to one OnSwipe listener by comparing the x position at finger down
 * with the one at finger up. Only the two ends of the gesture count, so the path in between has no
 * effect.
 */
package com.ixvero.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class HmDetectSwipeRelativeLayout extends RelativeLayout{

	private float	x1;

	private float	x2;

	/**
	 * Swipe threshold in pixels; the distance must exceed it strictly, so exactly 150 is not a
	 * swipe.
	 */
	static final int				MIN_DISTANCE		= 150;
	public static int				SWIPE_LEFT			= 1;
	public static int				SWIPE_RIGHT			= 2;

	public static interface OnSwipe{

		public void swipe(int direction);
	}

	private OnSwipe	onSwipe;

	public HmDetectSwipeRelativeLayout(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	public HmDetectSwipeRelativeLayout(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public HmDetectSwipeRelativeLayout(Context context){
		super(context);
	}

	public void setOnSwipe(OnSwipe onSwipe){
		this.onSwipe = onSwipe;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		try{
			switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					x1 = event.getX();
					break;
				case MotionEvent.ACTION_UP:
					x2 = event.getX();
					float deltaX = x2 - x1;

					// Down at x=100 and up at x=300 gives deltaX 200 > 150 and SWIPE_RIGHT; up at
					// x=200 gives 100 and no callback.
					if(Math.abs(deltaX) > MIN_DISTANCE){
						// Left to Right swipe action
						if(x2 > x1){
							if(onSwipe != null)
								onSwipe.swipe(SWIPE_RIGHT);
						} else{
							// Right to left swipe action
							if(onSwipe != null)
								onSwipe.swipe(SWIPE_LEFT);
						}

					}
					break;
			}
			// Claiming ACTION_DOWN keeps the rest of the gesture, including ACTION_UP, coming to
			// this layout even when the superclass doesn't consume it.
			return super.onTouchEvent(event) || event.getAction() == MotionEvent.ACTION_DOWN;
		} catch(Exception e){
			e.printStackTrace();
		}

		return false;

	}
}
