/*
 * A ViewPager that can be locked against touch paging and that reports horizontal swipes by the
 * distance between finger down and finger up. The swipe start is recorded in both the intercept
 * path and the touch path, so a gesture that begins on a child still has its starting x when the
 * pager takes it over.
 */
package com.ixvero.android.ui.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class HmViewPager extends ViewPager{

	// when set, touch events neither page nor report swipes
	private boolean	mSwipingDisabled	= false;

	private float	x1;

	private float	x2;

	static final int				MIN_DISTANCE	= 150;

	public static int				SWIPE_LEFT		= 1;

	public static int				SWIPE_RIGHT		= 2;

	public static interface OnSwipe{

		public void swipe(int direction);
	}

	private OnSwipe	onSwipe;

	public HmViewPager(Context context){
		super(context);
	}

	public HmViewPager(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public OnSwipe getOnSwipe(){
		return onSwipe;
	}

	public void setOnSwipe(OnSwipe onSwipe){
		this.onSwipe = onSwipe;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev){
		try{
			if(ev.getAction() == MotionEvent.ACTION_DOWN){
				// A down event that a child goes on to handle never reaches onTouchEvent, so the
				// start point is also taken here.
				x1 = ev.getX();
			}
			// While disabled, the pager never intercepts and leaves touches to its children.
			return !mSwipingDisabled && super.onInterceptTouchEvent(ev);
		} catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		try{
			// Returning false while disabled declines the gesture, so no swipe is measured and no
			// page changes.
			if(mSwipingDisabled){
				return false;
			}
			switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					x1 = event.getX();
					break;
				case MotionEvent.ACTION_UP:
					x2 = event.getX();
					float deltaX = x2 - x1;

					// The threshold is strict: down at 50 and up at 201 gives deltaX 151 and
					// SWIPE_RIGHT, while up at 200 gives exactly 150 and nothing.
					if(Math.abs(deltaX) > MIN_DISTANCE){

						if(x2 > x1){
							if(onSwipe != null)
								onSwipe.swipe(SWIPE_RIGHT);
						} else{
							if(onSwipe != null)
								onSwipe.swipe(SWIPE_LEFT);
						}

					}
					break;
			}
			return super.onTouchEvent(event);
		} catch(Exception e){
			e.printStackTrace();
		}

		return false;

	}

	public boolean isSwipingDisabled(){
		return mSwipingDisabled;
	}

	public void setSwipingDisabled(boolean swipingDisabled){
		this.mSwipingDisabled = swipingDisabled;
	}
}
